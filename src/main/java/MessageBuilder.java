import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Makes the text message that an SmsSender sends, on the connection attached to it.
 */
public class MessageBuilder {
    SmsSender sender;
    private MessageConnection connection;

    final void attach(MessageConnection connection) {
        this.connection = connection;
    }

    final Message build() {
        TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setPayloadText(sender.messageText);
        return message;
    }
}
