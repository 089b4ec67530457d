package net.prinono;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Background thread that splits the input stream into frames and queues each payload for
 * pollMessage.
 */
public final class PacketReader extends MrAn.WorkerThread {
    private NetClient owner;
    private DataInputStream input;
    /**
     * This field is volatile so that a stop() call from another thread ends both loops.
     */
    private volatile boolean running;
    private int errorCount;
    private Vector messages;

    public PacketReader(NetClient owner) {
        this.owner = owner;
        messages = new Vector();
    }

    public final void startReading(DataInputStream datainputstream) {
        input = datainputstream;
        start();
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        running = true;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        readLoop:
        while (running) {
            try {
                int i = 0;
                int k = 0;
                int candidate = 0;
                int idle = 0;
                // Polls every 100 ms instead of blocking, so stop() is noticed while the stream is
                // idle. After a second it blocks in read(), the only call that sees the end of the
                // stream; disconnect() closes the stream, which frees it.
                while (input.available() == 0 && running && idle++ < 10) {
                    NetClient.pause(100L);
                }
                // Each frame: one type byte, a 16-bit length, then that many payload bytes
                while (true) {
                    if (running) {
                        int j;
                        if ((j = input.read()) == -1) {
                            NetClient.log((new StringBuffer()).append("Receiver: stream error, byte: ").append(j).append(" available ").append(input.available()).toString());
                            errorCount++;
                            if (tooManyErrors()) {
                                break;
                            }
                            continue;
                        }
                        switch (i) {
                            // The type byte is skipped. Only the payload is queued.
                            case 0:
                                i++;
                                break;

                            case 1:
                                // The length is big-endian, so bytes 0x01 and 0x02 give 258.
                                candidate = (j & 0xff) << 8;
                                i++;
                                break;

                            case 2:
                                candidate |= j & 0xff;
                                k = 0;
                                i++;
                                // A zero length ends the frame here, with an empty payload.
                                if (candidate == 0) {
                                    i = 0;
                                    messages.addElement(bytearrayoutputstream.toByteArray());
                                }
                                break;

                            case 3:
                                if (candidate > 0) {
                                    dataoutputstream.writeByte(j & 0xff);
                                    k++;
                                }
                                if (k >= candidate) {
                                    i = 0;
                                    messages.addElement(bytearrayoutputstream.toByteArray());
                                }
                                break;

                            default:
                                break;
                        }
                        if (i != 0) {
                            continue;
                        }
                    }
                    // After a frame the loop pauses 50 ms, then clears the buffer before the next
                    // frame.
                    if (running) {
                        NetClient.pause(50L);
                    }
                    dataoutputstream.flush();
                    bytearrayoutputstream.reset();
                    continue readLoop;
                }
            } catch (Exception exception) {
                // Read failures and exceptions share one counter. The owner is disconnected and
                // the thread ends once it passes three.
                errorCount++;
                if (running) {
                    NetClient.pause(300L);
                }
                NetClient.log((new StringBuffer()).append("Receiver Exception: ").append(exception).toString());
                if (tooManyErrors()) {
                    return;
                }
                continue;
            }
            break;
        }
        try {
            dataoutputstream.close();
        } catch (Exception exception1) {
            NetClient.logException(exception1);
        }
        try {
            bytearrayoutputstream.close();
        } catch (Exception exception2) {
            NetClient.logException(exception2);
        }
    }

    private boolean tooManyErrors() {
        // The count is never reset, so the fourth error in the thread's life ends the connection.
        if (errorCount > 3) {
            NetClient.log("Receiver: too many errors, disconnecting");
            NetClient.log("Server disconnected");
            owner.disconnect();
            return true;
        }
        return false;
    }

    /**
     * Returns the oldest queued payload, or null when none is waiting.
     */
    public final byte[] pollMessage() {
        if (messages == null || messages.isEmpty()) {
            return null;
        } else {
            Object obj = messages.firstElement();
            messages.removeElement(obj);
            return (byte[]) (byte[]) obj;
        }
    }
}
