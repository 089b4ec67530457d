package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's messaging, found by Connector for "sms://". An SMS here is a payment,
 * so this is a billing stand-in: send refuses (unpaid) unless a test has called deliver(true), and
 * then it keeps the delivered address and text for that test to read. A closed connection sends
 * nothing.
 */
public class Connection implements MessageConnection, ClosedConnection {
    private static boolean delivering;
    public static String deliveredAddress;
    public static String deliveredText;
    private String address;
    private boolean closed;

    public static void deliver(boolean on) {
        delivering = on;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://") || name.length() == 6) {
            throw new IllegalArgumentException("Malformed address " + name);
        }
        for (int i = 6; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c < '0' || c > '9') && !(i == 6 && c == '+') && c != ':') {
                throw new IllegalArgumentException("Malformed address " + name);
            }
        }
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, final String to) {
        return new TextMessage() {
            private String text;
            private String where = to;

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }

            public String getAddress() {
                return where;
            }

            public Date getTimestamp() {
                return null;
            }

            public void setAddress(String where) {
                this.where = where;
            }
        };
    }

    /**
     * Always 1 here, whereas MessageConnection.numberOfSegments counts the segments the message
     * needs and gives 0 when it cannot be sent.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    /**
     * MessageConnection.receive blocks until a message arrives; this one throws IOException at
     * once.
     */
    public Message receive() throws IOException {
        throw new IOException("Nothing to receive");
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("Connection closed");
        }
        if (!delivering) {
            throw new IOException("Payment refused");
        }
        deliveredAddress = message.getAddress();
        deliveredText = ((TextMessage) message).getPayloadText();
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
        closed = true;
    }
}
