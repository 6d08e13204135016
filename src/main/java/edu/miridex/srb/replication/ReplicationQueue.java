package edu.miridex.srb.replication;

import edu.miridex.srb.connection.ConnectionException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The master files waiting to be copied, and the workers that copy them
 */
public class ReplicationQueue {
    private final ReplicationContext context;
    private final LinkedList<String> files = new LinkedList<String>();
    private final List<ReplicationThread> workers = new ArrayList<ReplicationThread>();
    /**
     * Workers call these listeners while addCopyListener may add more; copy-on-write lets them
     * iterate without a lock and without ConcurrentModificationException.
     */
    final List<ReplicationCopyListener> copyListeners =
            new CopyOnWriteArrayList<ReplicationCopyListener>();
    private boolean closed = false;


    ReplicationQueue(ReplicationContext context) {
        this.context = context;
    }


    public void addCopyListener(ReplicationCopyListener listener) {
        copyListeners.add(listener);
    }


    /**
     * Sets up n workers, each with its own connection; they start with the context
     */
    public void setWorkers(int n) throws ConnectionException {
        workers.clear();

        for (int i = 0; i < n; i++) {
            workers.add(new ReplicationThread(context, this));
        }
    }


    public int getWorkerSize() {
        return workers.size();
    }


    public List<ReplicationThread> getWorkerTasks() {
        return workers;
    }


    synchronized void add(String masterFile) {
        files.add(masterFile);
        // Wakes the workers blocked in next().
        notifyAll();
    }


    /**
     * No more files will be added; the workers end once the queue is empty
     */
    synchronized void close() {
        closed = true;
        // Wakes every waiting worker so each sees closed and returns null from next().
        notifyAll();
    }


    /**
     * @return the next file to copy, or null once the queue is closed and empty or the run is
     *         stopped
     */
    synchronized String next() throws InterruptedException {
        // A loop, not an if: after a wakeup another worker may have taken the file already.
        while (files.isEmpty() && !closed) {
            wait();
        }

        // Once stopped this returns null even with files left, so workers end without draining the
        // queue. Once closed and empty, poll gives null.
        return context.isStopped() ? null : files.poll();
    }
}
