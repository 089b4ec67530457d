/*
 * A background thread that writes queued texts as framed packets to a DataOutputStream. Callers
 * add texts with enqueue; run checks every 500 ms while the queue is empty, otherwise writes the
 * head entry, removes it after flushing, and pauses 100 ms. After more than three failed writes in
 * total it disconnects the owner and stops.
 */
package net.prinono;

import java.io.DataOutputStream;
import java.util.Vector;

public final class PacketWriter extends MrAn.WorkerThread {
    private NetClient owner;
    private Vector pendingTexts;
    private Vector pendingTypes;
    private DataOutputStream output;
    private volatile boolean running;
    private int errorCount;

    public PacketWriter(NetClient owner) {
        this.owner = owner;
        pendingTexts = new Vector();
        pendingTypes = new Vector();
        errorCount = 0;
    }

    public final void startWriting(DataOutputStream output) {
        this.output = output;
        start();
    }

    public final void stop() {
        running = false;
    }

    /**
     * Texts and types are kept in two parallel vectors that must stay the same length. The type
     * goes in first, so the writer never finds a text without its type.
     */
    public final void enqueue(String text, byte type) {
        pendingTypes.addElement(new Byte(type));
        pendingTexts.addElement(text);
    }

    public final void run() {
        running = true;
        do {
            if (!running) {
                break;
            }
            if (pendingTexts.isEmpty()) {
                NetClient.pause(500L);
            } else {
                if (!running) {
                    break;
                }
                try {
                    String text = (String) pendingTexts.firstElement();
                    Byte type = (Byte) pendingTypes.firstElement();
                    // Frame: a type byte (0 for empty text), a short of text length plus 2, a
                    // short of text length, then the text bytes. "hi" with type 7 starts 07, 00
                    // 04, 00 02.
                    output.writeByte(text.length() == 0 ? 0 : type.byteValue());
                    output.writeShort(text.length() + 2);
                    output.writeShort(text.length());
                    output.write(NetClient.toBytes(text));
                    output.flush();
                    // Removed only after a successful flush, so a failed write leaves the entry at
                    // the head to be retried.
                    pendingTexts.removeElement(text);
                    pendingTypes.removeElement(type);
                } catch (Exception exception) {
                    // The error count is never reset, so failures add up across messages.
                    if (++errorCount > 3) {
                        NetClient.log((new StringBuffer()).append("Sender: too many errors, disconnecting, ").append(exception).toString());
                        owner.disconnect();
                        break;
                    }
                }
                NetClient.pause(100L);
            }
        } while (true);
    }
}
