package edu.miridex.srb.replication;

import edu.miridex.srb.connection.ConnectionException;
import edu.miridex.srb.connection.ConnectionPool;
import edu.sdsc.grid.io.srb.SRBAccount;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One replication of a master directory to a replica directory: a directory list thread finds
 * the files and queues those without a copy, and the queue's workers copy them. When the last of
 * these threads ends, the listeners are told whether the run finished, stopped or aborted.
 */
public class ReplicationContext {
    private final ConnectionPool pool;
    private final String masterDirectory;
    private final String replicaDirectory;
    private final String[] resources;
    private final List<ReplicationListener> listeners =
            new CopyOnWriteArrayList<ReplicationListener>();
    private final ReplicationQueue queue = new ReplicationQueue(this);
    private final DirectoryListThread directoryListThread;
    /**
     * Volatile because nonBlockingShutdown sets it on the caller's thread while the walking and
     * worker threads read it.
     */
    private volatile boolean stopped = false;
    /**
     * Guarded by this. It counts the list thread plus the workers that have not yet called
     * threadDone.
     */
    private int runningThreads;
    private String abortMessage;
    private Exception abortException;


    private ReplicationContext(ConnectionPool pool, String masterDirectory,
            String replicaDirectory, String[] resources) throws ConnectionException {
        this.pool = pool;
        this.masterDirectory = masterDirectory;
        this.replicaDirectory = replicaDirectory;
        this.resources = resources;
        // Takes a connection now, so a failure here surfaces from createReplicationContext.
        directoryListThread = new DirectoryListThread(this);
    }


    /**
     * @throws ConnectionException when the account cannot be reached
     */
    public static ReplicationContext createReplicationContext(SRBAccount account,
            String masterDirectory, String replicaDirectory, String[] resources)
            throws ConnectionException {
        // Each context gets its own pool, so runs never share connections.
        return new ReplicationContext(new ConnectionPool(account), masterDirectory,
                replicaDirectory, resources);
    }


    public void addListener(ReplicationListener listener) {
        listeners.add(listener);
    }


    public DirectoryListThread getDirectoryListThread() {
        return directoryListThread;
    }


    public ReplicationQueue getReplicationQueue() {
        return queue;
    }


    public void start() {
        synchronized (this) {
            // Counted before any thread starts, so a thread that ends early cannot bring the count
            // to zero while others are still to start. For example, 4 workers give 5.
            runningThreads = queue.getWorkerSize() + 1;
        }

        directoryListThread.start();

        for (ReplicationThread worker : queue.getWorkerTasks()) {
            worker.start();
        }
    }


    /**
     * Asks the threads to stop after their current file and returns at once; the listeners are
     * told once they have stopped
     */
    public void nonBlockingShutdown() {
        stopped = true;
        queue.close();
    }


    ConnectionPool getConnectionPool() {
        return pool;
    }


    String getMasterDirectory() {
        return masterDirectory;
    }


    String getReplicaDirectory() {
        return replicaDirectory;
    }


    String[] getResources() {
        return resources;
    }


    /**
     * @return the path a master file is copied to: the same relative path under the replica
     *         directory
     */
    String replicaPath(String masterFile) {
        // The master prefix is cut by length only, so masterFile must start with masterDirectory.
        // For example, /a/m/x/f with master /a/m and replica /b/r gives /b/r/x/f.
        return replicaDirectory + masterFile.substring(masterDirectory.length());
    }


    boolean isStopped() {
        return stopped;
    }


    /**
     * Only the latest abort is kept. Abort does not set stopped.
     */
    synchronized void abort(String message, Exception e) {
        abortMessage = message;
        abortException = e;
    }


    /**
     * Called by each thread as it ends; the last one tells the listeners how the run ended
     */
    void threadDone() {
        synchronized (this) {
            // Only the thread that brings the count to zero continues, and it calls the listeners
            // outside the lock.
            if (--runningThreads > 0) {
                return;
            }
        }

        for (ReplicationListener listener : listeners) {
            // Abort takes precedence over stop, and stop over finish.
            if (abortMessage != null) {
                listener.replicationAborted(queue, abortMessage, abortException);
            } else if (stopped) {
                listener.replicationStopped(queue);
            } else {
                listener.replicationFinished(queue);
            }
        }
    }
}
