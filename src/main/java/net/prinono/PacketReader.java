/*
 * A background thread that reads framed messages from a DataInputStream and queues each payload
 * for pollMessage. startReading stores the stream and starts the thread; stop clears the running
 * flag, which the loop checks between reads. Frames are parsed one byte at a time by a state
 * machine kept in part, and each finished payload is added to a Vector that other threads drain
 * through pollMessage. End-of-stream reads and exceptions both add to one error count; once it
 * exceeds three, the owner is disconnected and reading ends.
 */
package net.prinono;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class PacketReader extends MrAn.WorkerThread {
    private NetClient owner;
    private DataInputStream input;
    private volatile boolean running;
    /**
     * Never reset, so the fourth error over the thread's whole life triggers the disconnect.
     */
    private int errorCount;
    /**
     * A Vector is synchronized, so pollMessage can be called from another thread; payloads are
     * kept in arrival order.
     */
    private Vector messages;

    public PacketReader(NetClient owner) {
        this.owner = owner;
        messages = new Vector();
    }

    public final void startReading(DataInputStream input) {
        this.input = input;
        start();
    }

    public final void stop() {
        running = false;
    }

    public final void run() {
        running = true;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream payload = new DataOutputStream(buffer);
        readLoop:
        while (running) {
            try {
                int part = 0;
                int received = 0;
                int length = 0;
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
                        int value;
                        // End of stream is counted and the read retried; the fourth such read
                        // disconnects the owner.
                        if ((value = input.read()) == -1) {
                            NetClient.log((new StringBuffer()).append("Receiver: stream error, byte: ").append(value).append(" available ").append(input.available()).toString());
                            errorCount++;
                            if (tooManyErrors()) {
                                break;
                            }
                            continue;
                        }
                        switch (part) {
                            case 0:
                                // The type byte is read but discarded, so queued payloads carry no
                                // type.
                                part++;
                                break;

                            case 1:
                                // Big-endian: bytes 0x01 then 0x02 give a length of 258.
                                length = (value & 0xff) << 8;
                                part++;
                                break;

                            case 2:
                                length |= value & 0xff;
                                received = 0;
                                part++;
                                // A zero length ends the frame here, with an empty payload.
                                if (length == 0) {
                                    part = 0;
                                    // buffer is reset after every frame, so this queues an empty
                                    // array.
                                    messages.addElement(buffer.toByteArray());
                                }
                                break;

                            case 3:
                                if (length > 0) {
                                    payload.writeByte(value & 0xff);
                                    received++;
                                }
                                // With a length of 3, the third payload byte completes the frame.
                                if (received >= length) {
                                    part = 0;
                                    messages.addElement(buffer.toByteArray());
                                }
                                break;

                            default:
                                break;
                        }
                        // Mid-frame the inner loop keeps reading; a finished frame, or a stop,
                        // falls through to reset the buffer for the next frame.
                        if (part != 0) {
                            continue;
                        }
                    }
                    // If stop ends the loop mid-frame, the partial frame is reset away and never
                    // queued.
                    if (running) {
                        NetClient.pause(50L);
                    }
                    payload.flush();
                    buffer.reset();
                    continue readLoop;
                }
            } catch (Exception exception) {
                // Exceptions share the error count; the 300 ms pause keeps a failing stream from
                // spinning.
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
            // Reached only when end-of-stream errors pass the limit; it leaves the loop so the
            // local streams below get closed.
            break;
        }
        try {
            payload.close();
        } catch (Exception exception1) {
            NetClient.logException(exception1);
        }
        try {
            buffer.close();
        } catch (Exception exception2) {
            NetClient.logException(exception2);
        }
    }

    /**
     * Calls owner.disconnect() as a side effect once the limit is passed; callers stop reading
     * when it returns true.
     */
    private boolean tooManyErrors() {
        if (errorCount > 3) {
            NetClient.log("Receiver: too many errors, disconnecting");
            NetClient.log("Server disconnected");
            owner.disconnect();
            return true;
        }
        return false;
    }

    /**
     * Returns the oldest payload and removes it, or null when none is waiting.
     */
    public final byte[] pollMessage() {
        if (messages == null || messages.isEmpty()) {
            return null;
        } else {
            Object obj = messages.firstElement();
            messages.removeElement(obj);
            return (byte[]) obj;
        }
    }
}
