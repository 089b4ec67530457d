package MrAn;

/**
 * A worker that runs on a Thread of its own: its run(), overridden by a subclass, or the Runnable
 * handed to it. It does not extend Thread, so subclasses may declare their own stop().
 */
public class WorkerThread implements Runnable {
    private Runnable task;
    private Thread thread;

    public WorkerThread() {
    }

    public WorkerThread(Runnable task) {
        this.task = task;
    }

    /**
     * Each call makes a new Thread, and join() then waits only on the latest one.
     */
    public void start() {
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        if (task != null) {
            task.run();
        }
    }

    /**
     * Call start() first, since thread stays null until then.
     */
    public final void join() throws InterruptedException {
        thread.join();
    }

    public static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }
}
