/*
 * Tests the server link. One test goes end to end, from a local server into the chat log. Others
 * check the frames that PacketWriter writes, frames read from a raw socket peer, and disconnection
 * when the peer closes or is lost.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import net.prinono.NetClient;
import net.prinono.PacketWriter;

import org.junit.jupiter.api.Test;

class LinkTest {
    @Test
    void textSentThroughTheStandInLandsInTheChatLog() throws Exception {
        StandInServer server = new StandInServer();
        server.start(0, 0);
        Phone.properties.put("Server-Host", "127.0.0.1");
        // Read back from the server's socket, so the test does not depend on a fixed port number.
        Phone.properties.put("Server-Port", "" + server.linkSocket.getLocalPort());
        AppContext app = Phone.start();
        try {
            app.netClient.send("hello", (byte) 1);
            for (int i = 0; i < 100 && app.chatScreen.segmentCount == 0; i++) {
                Thread.sleep(100);
            }
            assertEquals(1, app.chatScreen.segmentCount);
            // segmentStarts[1] ends the first segment. So this slice is the message text, without
            // the 2-byte length that addMessage strips.
            assertEquals("hello", new String(app.chatScreen.textBytes, 0, app.chatScreen.segmentStarts[1]));
            // Set by the game loop from isConnected.
            assertEquals(1, app.chatScreen.connectionState);
        } finally {
            app.destroyApp(true);
            server.stop();
            // Cleared so later tests start without these properties.
            Phone.properties.clear();
        }
    }

    @Test
    void writerFramesTextsAndEmptyTexts() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PacketWriter writer = new PacketWriter(new NetClient());
        writer.startWriting(new DataOutputStream(bytes));
        writer.enqueue("abc", (byte) 7);
        writer.enqueue("", (byte) 7);
        // Waits until both frames, 13 bytes, have been written.
        for (int i = 0; i < 100 && bytes.size() < 13; i++) {
            Thread.sleep(100);
        }
        writer.stop();
        // The first frame is type 7, 16-bit length 5, then a payload of 16-bit text length 3 and
        // "abc". The second frame's payload is just a text length of 0.
        assertArrayEquals(new byte[]{7, 0, 5, 0, 3, 'a', 'b', 'c', 0, 0, 2, 0, 0}, bytes.toByteArray());
    }

    /**
     * A client linked to peer, a socket on this machine.
     */
    private NetClient connect(ServerSocket peer) throws Exception {
        Phone.setUp();
        // ServerConfig.host is static and nothing reads the properties here, so it is set
        // directly.
        net.prinono.ServerConfig.host = "127.0.0.1";
        NetClient client = new NetClient();
        client.connect(peer.getLocalPort());
        return client;
    }

    private void waitForDisconnect(NetClient client) throws Exception {
        for (int i = 0; i < 100 && client.isConnected(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void peerFramesArriveWholeAndItsCloseDisconnects() throws Exception {
        ServerSocket peer = new ServerSocket(0);
        NetClient client = connect(peer);
        Socket accepted = peer.accept();
        // Two frames of type 1: one with a payload of length 0, then one with the 2-byte payload
        // "hi".
        accepted.getOutputStream().write(new byte[]{1, 0, 0, 1, 0, 2, 'h', 'i'});
        accepted.close();
        peer.close();
        waitForDisconnect(client);
        // Frames read before the disconnect can still be taken afterwards, oldest first.
        assertArrayEquals(new byte[0], client.receive());
        assertArrayEquals(new byte[]{'h', 'i'}, client.receive());
        assertFalse(client.isConnected());
    }

    @Test
    void lostPeerEndsInDisconnect() throws Exception {
        ServerSocket peer = new ServerSocket(0);
        NetClient client = connect(peer);
        Socket accepted = peer.accept();
        // A linger time of 0 makes close reset the TCP connection, so the client's later writes
        // fail.
        accepted.setSoLinger(true, 0);
        accepted.close();
        peer.close();
        for (int i = 0; i < 3; i++) {
            client.send("are you there", (byte) 1);
        }
        waitForDisconnect(client);
        assertFalse(client.isConnected());
    }
}
