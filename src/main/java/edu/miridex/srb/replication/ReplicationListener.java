package edu.miridex.srb.replication;

/**
 * Told how a replication ends
 */
public interface ReplicationListener {

    /** The master directory could not be listed at all. */
    void replicationAborted(ReplicationQueue abortedQueue, String message, Exception e);

    /** The listing is done and every queued file has been handled. */
    void replicationFinished(ReplicationQueue finishedQueue);

    /** The threads have stopped after a shutdown. */
    void replicationStopped(ReplicationQueue stoppedQueue);
}
