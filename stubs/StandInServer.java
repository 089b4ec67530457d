import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's server, which is not part of this project. It listens on 127.0.0.1:
 * on the link port it sends every frame a client writes to every connected client unchanged, and
 * on the HTTP port it stores each POST to /srv/ and answers with the one-byte result 0.
 *
 * java StandInServer [linkPort [httpPort]]     serve (defaults 7000 and 80)
 * java StandInServer say linkPort text         send one text frame as another client
 */
public class StandInServer {
    final Vector clients = new Vector();
    final Vector posts = new Vector();
    ServerSocket linkSocket;
    HttpServer http;

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && args[0].equals("say")) {
            Socket socket = new Socket("127.0.0.1", Integer.parseInt(args[1]));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeByte(1);
            out.writeShort(args[2].length() + 2);
            out.writeShort(args[2].length());
            out.write(args[2].getBytes("ISO-8859-1"));
            out.flush();
            Thread.sleep(500);
            socket.close();
            return;
        }
        new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 7000, args.length > 1 ? Integer.parseInt(args[1]) : 80);
        System.out.println("Stand-in server running");
    }

    public void start(int linkPort, int httpPort) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        linkSocket = new ServerSocket(linkPort, 10, loopback);
        new Thread(new Runnable() {
            public void run() {
                accept();
            }
        }).start();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 10);
        http.createContext("/srv/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                posts.addElement(readAll(exchange.getRequestBody()));
                System.out.println("POST /srv/: " + ((byte[]) posts.lastElement()).length + " bytes");
                exchange.sendResponseHeaders(200, 1);
                OutputStream out = exchange.getResponseBody();
                out.write(0);
                out.close();
            }
        });
        http.start();
    }

    public void stop() throws Exception {
        linkSocket.close();
        http.stop(0);
        for (int i = 0; i < clients.size(); i++) {
            ((Socket) clients.elementAt(i)).close();
        }
    }

    void accept() {
        try {
            while (true) {
                final Socket client = linkSocket.accept();
                clients.addElement(client);
                new Thread(new Runnable() {
                    public void run() {
                        relay(client);
                    }
                }).start();
            }
        } catch (Exception closed) {
        }
    }

    /**
     * Reads frames (type byte, 16-bit length, payload) and writes each to every client.
     */
    void relay(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (true) {
                int type = in.readUnsignedByte();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                for (int i = 0; i < clients.size(); i++) {
                    try {
                        DataOutputStream out = new DataOutputStream(((Socket) clients.elementAt(i)).getOutputStream());
                        out.writeByte(type);
                        out.writeShort(payload.length);
                        out.write(payload);
                        out.flush();
                    } catch (Exception gone) {
                    }
                }
            }
        } catch (Exception closed) {
            clients.removeElement(client);
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            bytes.write(c);
        }
        return bytes.toByteArray();
    }
}
