/*
 * Tests how the outbox posts queued chat messages over HTTP and turns the one-byte reply into
 * screen state, using a local HttpServer on a free port. Before each test the server records each
 * post as "type address text", can hold its reply while silent is set, and answers with the
 * current result; ServerConfig.host is pointed at it. An AppContext, a ChatScreen with both states
 * set to 1 and an OutboxScheduler with its RequestWorker are then wired together by hand. Tests
 * queue messages with send, start the scheduler thread with runFor and check the recorded posts
 * and the screen afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OutboxTest {
    private HttpServer server;
    /**
     * Filled by the server's handler thread and read by the test thread, so a synchronized Vector
     * is used.
     */
    private final Vector posts = new Vector();
    /**
     * Volatile because the test thread writes it while the handler thread reads it for each reply.
     */
    private volatile int result;
    /**
     * While true, the handler holds its reply in a sleep loop, so the outbox waits on a request
     * that gets no answer.
     */
    private volatile boolean silent;
    private OutboxScheduler outbox;
    private ChatScreen screen;

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        server.createContext("/srv/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                DataInputStream in = new DataInputStream(exchange.getRequestBody());
                int type = in.readInt();
                int address = in.readInt();
                // The body is the message id, then the target id, then raw text, so send("four",
                // 4) with target 42 is recorded as "4 42 four".
                posts.addElement(type + " " + address + " " + new String(StandInServer.readAll(in)));
                while (silent) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException exception) {
                    }
                }
                // Content length 1 because the reply is a single byte; write keeps only the low
                // eight bits of result, so -3 goes out as 0xFD.
                exchange.sendResponseHeaders(200, 1);
                OutputStream out = exchange.getResponseBody();
                out.write(result);
                out.close();
            }
        });
        server.start();
        net.prinono.ServerConfig.host = "127.0.0.1:" + server.getAddress().getPort();
        Phone.setUp();
        AppContext app = new AppContext();
        app.loadData();
        screen = new ChatScreen(app);
        screen.loginState = screen.connectionState = 1;
        outbox = new OutboxScheduler();
        outbox.state = screen;
        outbox.modem = new RequestWorker(outbox);
    }

    @AfterEach
    void stopServer() {
        // Cleared first so a handler still in its sleep loop can answer before the server stops.
        silent = false;
        outbox.running = false;
        outbox.modem.running = false;
        server.stop(0);
    }

    /**
     * Each call sets the message fields and target 42 and then enqueues, so the fields must be set
     * before enqueue reads them.
     */
    private void send(String text, int id) {
        outbox.messageText = text;
        outbox.messageId = id;
        screen.targetId = 42;
        outbox.enqueue();
    }

    /**
     * Each call starts a new scheduler thread that is never joined; the test only waits for the
     * given time.
     */
    private void runFor(long millis) throws Exception {
        new Thread(outbox).start();
        Thread.sleep(millis);
    }

    @Test
    void enqueuedMessageReachesTheStandInThenIsDropped() throws Exception {
        StandInServer standIn = new StandInServer();
        standIn.start(0, 0);
        AppContext app = Phone.start();
        try {
            // Set after start, so only requests made from here on go to the StandInServer's HTTP
            // port.
            net.prinono.ServerConfig.host = "127.0.0.1:" + standIn.http.getAddress().getPort();
            app.outbox.messageText = "hello";
            app.outbox.messageId = 7;
            app.chatScreen.targetId = 42;
            app.outbox.enqueue();
            Thread.sleep(3000);
            assertEquals(1, standIn.posts.size());
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream((byte[]) standIn.posts.elementAt(0)));
            assertEquals(7, in.readInt());
            assertEquals(42, in.readInt());
            assertEquals("hello", new String(StandInServer.readAll(in)));
            assertEquals(0, app.outbox.lastResult);
        } finally {
            app.destroyApp(true);
            standIn.stop();
        }
    }

    @Test
    void negativeResultShowsItsErrorCode() throws Exception {
        // A result of -3 should bring up screen 63 with the error code 3, the negated result.
        result = -3;
        send("hello", 7);
        runFor(3000);
        assertEquals(1, posts.size());
        assertEquals(63, screen.screenId);
        assertEquals(3, screen.errorCode);
    }

    @Test
    void busyResultsKeepTheMessageExceptWhenQuietOrListed() throws Exception {
        result = -5;
        send("hello", 7);
        runFor(6000);
        // With -5 the message is kept and posted again, so six seconds give at least two posts.
        assertTrue(posts.size() >= 2);
        outbox.reset();
        Thread.sleep(3500);
        posts.removeAllElements();
        screen.quiet = true;
        send("quiet", 7);
        Thread.sleep(4000);
        screen.quiet = false;
        result = -2;
        send("listed", 30);
        Thread.sleep(4000);
        // Each of the last two messages is posted once: with quiet set a -5 reply does not keep
        // "quiet", and with id 30 a -2 reply does not keep "listed".
        assertEquals(2, posts.size());
        assertEquals("7 42 quiet", posts.elementAt(0));
        assertEquals("30 42 listed", posts.elementAt(1));
    }

    @Test
    void replyThatNeverComesTimesOut() throws Exception {
        silent = true;
        screen.screenId = 14;
        send("hello", 7);
        send("other", 8);
        runFor(28000);
        // No reply within the 28 seconds ends on screen 63 with error code 9.
        assertEquals(63, screen.screenId);
        assertEquals(9, screen.errorCode);
        silent = false;
        Thread.sleep(3000);
        // The timeout cleared the whole queue: the second message is never posted.
        assertEquals(1, posts.size());
    }

    @Test
    void fourthMessageClearsTheFullQueue() throws Exception {
        send("one", 1);
        send("two", 2);
        send("three", 3);
        send("four", 4);
        runFor(3000);
        // Only the fourth message is posted, because adding it to a queue already holding three
        // clears the queue first.
        assertEquals(1, posts.size());
        assertEquals("4 42 four", posts.elementAt(0));
    }

    @Test
    void decodeStringsReadsSections161And162() {
        // Section n spans textOffsets[n] to textOffsets[n + 1], so section 161 is bytes 0 to 2
        // ("ok") and section 162 is bytes 2 to 5.
        screen.textOffsets = new short[164];
        screen.textOffsets[162] = 2;
        screen.textOffsets[163] = 5;
        screen.textData = new byte[]{'o', 'k', 'b', 'y', (byte) 0xe9};
        outbox.decodeStrings();
        assertEquals("ok", outbox.receivedStrings[0]);
        // Each byte becomes one char, so 0xe9 reads as é rather than as part of a multibyte
        // sequence.
        assertEquals("by\u00e9", outbox.receivedStrings[1]);
    }
}
