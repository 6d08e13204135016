/*
 * Copies master files taken from the shared ReplicationQueue onto the replica until next() returns
 * null, one file at a time per worker. Each copy is announced to the queue's copy listeners as a
 * start, then a finish or an exception. The worker takes its connection from the context's pool
 * when built, and another thread may swap it through resetOpenConnection. When the loop ends, for
 * whatever reason, the worker reports threadDone to the context.
 */
package edu.miridex.srb.replication;

import edu.miridex.srb.connection.ConnectionException;
import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A worker that copies queued master files to the same relative path under the replica
 * directory, onto each of the replica's resources
 */
public class ReplicationThread extends Thread {
    private static final Logger LOG = Logger.getLogger(ReplicationThread.class);
    private final ReplicationContext context;
    private final ReplicationQueue queue;
    /**
     * Volatile so that a connection swapped by resetOpenConnection on another thread is seen by
     * run.
     */
    private volatile SRBFileSystem connection;


    ReplicationThread(ReplicationContext context, ReplicationQueue queue)
            throws ConnectionException {
        this.context = context;
        this.queue = queue;
        // A ConnectionException here propagates out of the queue's setWorkers.
        connection = context.getConnectionPool().getConnection();
    }


    /**
     * Drops this worker's connection, failing the copy in progress, and takes a fresh one
     */
    public void resetOpenConnection() {
        connection = context.getConnectionPool().resetConnection(connection);
    }


    @Override
    public void run() {
        try {
            String masterFile;

            while ((masterFile = queue.next()) != null) {
                copy(masterFile);
            }
        } catch (InterruptedException e) {
            LOG.error("Worker interrupted", e);
        } finally {
            // In finally, so the context hears of every worker's end: queue drained, run stopped,
            // or thread interrupted.
            context.threadDone();
        }
    }


    private void copy(String masterFile) {
        String target = context.replicaPath(masterFile);

        queue.copyListeners.forEach(l -> l.replicaCopyStart(masterFile));

        try {
            // Read once, so mkdirs and every copy of this file use one connection; a reset that
            // closes it makes these calls throw IOException.
            SRBFileSystem fs = connection;
            // The target's parent folder, e.g. /rep/sub/b.txt gives /rep/sub.
            new SRBFile(fs, target.substring(0, target.lastIndexOf('/'))).mkdirs();

            for (String resource : context.getResources()) {
                // The same source and target are copied once per resource, so two resources mean
                // two copies.
                new SRBFile(fs, masterFile).copyTo(new SRBFile(fs, target), resource);
            }
        } catch (IOException e) {
            // Sent with copyAborted false, and the return skips the finish event; the worker then
            // goes on with the next file.
            queue.copyListeners.forEach(l -> l.replicaCopyException(masterFile, false, e));

            return;
        }

        queue.copyListeners.forEach(l -> l.replicaCopyFinish(masterFile));
    }
}
