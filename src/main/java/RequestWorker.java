import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import net.prinono.ServerConfig;

/**
 * The outbox's modem. Runs on its own MrAn.WorkerThread and does the stage the scheduler asks for:
 * 0 opens link, 1 posts the payload, 2 reads the one-byte result into the scheduler's lastResult.
 */
public class RequestWorker implements Runnable {
    OutboxScheduler outbox;
    int requestCount;
    int stage;
    volatile boolean busy;
    volatile boolean running;
    HttpConnection link;
    private int servedCount;

    public RequestWorker(OutboxScheduler outbox) {
        this.outbox = outbox;
        running = true;
        new MrAn.WorkerThread(this).start();
    }

    final synchronized void wake() {
        busy = true;
        notify();
    }

    public void run() {
        while (running) {
            int request;
            int current;
            synchronized (this) {
                // Read payloadText at build time, after attach(), so each message carries the
                // sender's current messageText.
                if (servedCount == requestCount) {
                    try {
                        wait(500L);
                    } catch (InterruptedException exception) {
                    }
                    continue;
                }
                // Read the count and stage under one lock, so a stage is never paired with an
                // older request's count.
                request = servedCount = requestCount;
                current = stage;
            }
            boolean done = true;
            try {
                if (current == 0) {
                    if (link != null) {
                        link.close();
                    }
                    link = (HttpConnection) Connector.open(new StringBuffer().append("http://").append(ServerConfig.host).append("/srv/").toString());
                    link.setRequestMethod(HttpConnection.POST);
                } else if (current == 1) {
                    DataOutputStream out = link.openDataOutputStream();
                    // Body is two ints, type then address, followed by the raw payload bytes.
                    out.writeInt(outbox.payloadType);
                    out.writeInt(outbox.payloadAddress);
                    out.write(outbox.payload);
                    out.close();
                } else {
                    InputStream in = link.openInputStream();
                    int result = in.read();
                    in.close();
                    // End of stream leaves busy set and the scheduler's timeout handles it.
                    if (result < 0) {
                        done = false;
                    } else {
                        outbox.lastResult = (byte) result;
                    }
                }
            } catch (Exception exception) {
                // A reply that fails to come is left to the scheduler's timeout.
                done = current != 2;
            }
            synchronized (this) {
                // A stage the scheduler gave up on does not clear a newer request.
                if (done && request == requestCount) {
                    busy = false;
                }
            }
        }
    }
}
