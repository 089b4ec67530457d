package net.prinono;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The link to the game server: a socket to ServerConfig.host at the given port, written by a
 * PacketWriter and read by a PacketReader.
 */
public final class NetClient {
    private StreamConnection connection;
    private DataInputStream input;
    private DataOutputStream output;
    private PacketReader reader;
    private PacketWriter writer;
    private boolean connected;

    public final void connect(int port) throws java.io.IOException {
        connection = (StreamConnection) Connector.open(new StringBuffer().append("socket://").append(ServerConfig.host).append(":").append(port).toString());
        input = connection.openDataInputStream();
        output = connection.openDataOutputStream();
        // This is set before the threads start, so a disconnect called from either thread can
        // never be undone by this assignment.
        connected = true;
        // A thread cannot be restarted, so each connection gets a new reader and writer.
        reader = new PacketReader(this);
        writer = new PacketWriter(this);
        reader.startReading(input);
        writer.startWriting(output);
    }

    public final boolean isConnected() {
        return connected;
    }

    public final void send(String text, byte type) {
        // Call this only after connect: before that the writer is null.
        writer.enqueue(text, type);
    }

    /**
     * The oldest payload received, or null.
     */
    public final byte[] receive() {
        // Before the first connect there is no reader, and this gives null.
        return reader == null ? null : reader.pollMessage();
    }

    /**
     * Stops the reader and the writer and closes the link. Either thread may call it, more than
     * once.
     */
    public final void disconnect() {
        // The check and the clear happen under one lock, so only the first caller goes on to stop
        // and close; later calls return at once.
        synchronized (this) {
            if (!connected) {
                return;
            }
            connected = false;
        }
        reader.stop();
        writer.stop();
        try {
            input.close();
            output.close();
            connection.close();
        } catch (Exception exception) {
            // A failing close skips the closes after it. The failure is only logged, never
            // rethrown.
            logException(exception);
        }
    }

    static void log(String s) {
        System.out.println(s);
    }

    static void logException(Exception exception) {
        log(exception.toString());
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
        }
    }

    /**
     * One byte a character, as the glyph table maps them: characters above 500 move down by 848.
     */
    static byte[] toBytes(String s) {
        byte[] bytes = new byte[s.length()];
        for (int i = 0; i < bytes.length; i++) {
            char c = s.charAt(i);
            // For example, 'A' (65) stays 65, while 1040 becomes 192 and is stored as the signed
            // byte -64. Results above 255 keep only their low 8 bits.
            bytes[i] = (byte) (c > 500 ? c - 848 : c);
        }
        return bytes;
    }
}
