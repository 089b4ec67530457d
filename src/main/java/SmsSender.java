/*
 * Sends one SMS over a Wireless Messaging API connection and reports the outcome in success and
 * errorCode instead of throwing. run opens a connection to address only if none is held, lets
 * context.messageBuilder attach to it and build the message, sends it, then closes and forgets the
 * connection. Each failure stops the run with success false and its own code.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;

public final class SmsSender implements Runnable {
    public AppContext context;
    public MrAn.WorkerThread worker;
    private MessageConnection smsConnection;
    String address;
    public String messageText = "";
    public boolean success;
    int errorCode = 0;

    public final void run() {
        // After a failed send the connection is kept, so the next run reuses it; only a clean
        // close clears it.
        if (smsConnection == null) {
            try {
                smsConnection = (MessageConnection) Connector.open(address);
            } catch (ConnectionNotFoundException e) {
                // Codes 1 to 4 cover opening, 5 to 9 sending, and 11 closing.
                errorCode = 3;
                success = false;
                return;
            } catch (IllegalArgumentException e) {
                errorCode = 1;
                success = false;
                return;
            } catch (IOException e) {
                errorCode = 2;
                success = false;
                return;
            } catch (SecurityException e) {
                errorCode = 4;
                success = false;
                return;
            }
        }
        try {
            context.messageBuilder.attach(smsConnection);
            smsConnection.send(context.messageBuilder.build());
        } catch (IllegalArgumentException e) {
            errorCode = 5;
            success = false;
            return;
        } catch (InterruptedIOException e) {
            errorCode = 6;
            success = false;
            return;
        } catch (NullPointerException e) {
            errorCode = 7;
            success = false;
            return;
        } catch (SecurityException e) {
            errorCode = 8;
            success = false;
            return;
        } catch (IOException e) {
            errorCode = 9;
            success = false;
            return;
        }
        try {
            smsConnection.close();
            smsConnection = null;
        } catch (Exception e) {
            errorCode = 11;
            success = false;
            return;
        }
        // errorCode is not cleared on success, so it still holds the code of the last failure.
        success = true;
    }
}
