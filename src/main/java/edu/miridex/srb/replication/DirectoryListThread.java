/*
 * Runs one listing pass for a ReplicationContext, using a connection taken from the context's pool
 * at construction. The master tree is walked depth-first: listeners hear of every directory and
 * file, a file whose replica copy exists with equal length is reported, and any other file goes
 * onto the replication queue. Then, if the replica directory exists, its tree is walked to report
 * replica files whose master path no longer exists. However the run ends, the queue is closed and
 * the context is told the thread is done.
 */
package edu.miridex.srb.replication;

import edu.miridex.srb.connection.ConnectionException;
import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Walks the master directory, queueing each file that has no copy of the same length on the
 * replica, then walks the replica directory for files that have no master
 */
public class DirectoryListThread extends Thread {
    private final ReplicationContext context;
    /**
     * Copy-on-write, so listeners can be added while the walk iterates over them.
     */
    private final List<DirectoryListListener> listeners =
            new CopyOnWriteArrayList<DirectoryListListener>();
    /**
     * Volatile because resetOpenConnection can replace it from another thread while the walk keeps
     * reading it.
     */
    private volatile SRBFileSystem connection;


    /**
     * Throws ConnectionException when the pool cannot supply a connection.
     */
    DirectoryListThread(ReplicationContext context) throws ConnectionException {
        this.context = context;
        connection = context.getConnectionPool().getConnection();
    }


    public void addDirectoryListListener(DirectoryListListener listener) {
        listeners.add(listener);
    }


    /**
     * Drops the listing's connection, failing the step in progress, and takes a fresh one
     */
    public void resetOpenConnection() {
        connection = context.getConnectionPool().resetConnection(connection);
    }


    @Override
    public void run() {
        String masterDirectory = context.getMasterDirectory();
        String replicaDirectory = context.getReplicaDirectory();

        try {
            SRBFile[] top;

            try {
                // Only a failure of this top-level listing aborts the run; later failures go to
                // the listeners and the walk goes on.
                top = new SRBFile(connection, masterDirectory).listFiles();
            } catch (IOException e) {
                context.abort("Cannot list master directory " + masterDirectory, e);

                return;
            }

            // The master tree is walked before the replica tree, so every master file is queued or
            // reported before extra replicas are looked for.
            walk(top, true);

            try {
                if (new SRBFile(connection, replicaDirectory).exists()) {
                    walk(replicaDirectory, false);
                }
            } catch (IOException e) {
                // A failed existence check is reported as an aborted listing of the whole replica
                // directory.
                listeners.forEach(l -> l.directoryListException(replicaDirectory, true, e));
            }
        } finally {
            // Runs on every exit, including the early return after an abort, so the queue is
            // closed and this thread is counted as done.
            context.getReplicationQueue().close();
            context.threadDone();
        }
    }


    /**
     * A directory that cannot be listed is reported with aborting true, and its subtree is
     * skipped.
     */
    private void walk(String directory, boolean master) {
        try {
            walk(new SRBFile(connection, directory).listFiles(), master);
        } catch (IOException e) {
            listeners.forEach(l -> l.directoryListException(directory, true, e));
        }
    }


    private void walk(SRBFile[] entries, boolean master) {
        for (SRBFile entry : entries) {
            // Checked before each entry, so a stop ends the walk at the next entry rather than
            // partway through one.
            if (context.isStopped()) {
                return;
            }

            String path = entry.getAbsolutePath();

            try {
                // Each entry is reopened by its absolute path on the current connection, so a
                // reset connection takes effect from the next entry on.
                visit(new SRBFile(connection, path), master);
            } catch (IOException e) {
                // A failure on one entry is reported with aborting false, and the walk moves on to
                // the next sibling.
                listeners.forEach(l -> l.directoryListException(path, false, e));
            }
        }
    }


    private void visit(SRBFile f, boolean master) throws IOException {
        String path = f.getAbsolutePath();
        String masterDirectory = context.getMasterDirectory();
        String replicaDirectory = context.getReplicaDirectory();

        if (f.isDirectory()) {
            // Replica directories are descended without notifying listeners.
            if (master) {
                listeners.forEach(l -> l.foundDirectory(path));
            }

            walk(path, master);
        } else if (master) {
            listeners.forEach(l -> l.foundFile(path));

            String replicaPath = context.replicaPath(path);
            SRBFile copy = new SRBFile(connection, replicaPath);

            // A copy of equal length counts as present; a missing copy or any difference in length
            // queues the master path.
            if (copy.exists() && (copy.length() == f.length())) {
                listeners.forEach(l -> l.existingReplica(path, replicaPath));
            } else {
                context.getReplicationQueue().add(path);
            }
        } else if (!new SRBFile(connection,
                masterDirectory + path.substring(replicaDirectory.length())).exists()) {
            // The master counterpart swaps the replica directory prefix for the master one; e.g.
            // with master /m and replica /r, /r/a/b maps to /m/a/b, and if that does not exist the
            // replica file is extra.
            listeners.forEach(l -> l.extraReplica(path));
        }
    }
}
