package edu.miridex.srb.replication;

/**
 * Told what the listing of the master and replica directories finds; paths are full paths
 */
public interface DirectoryListListener {

    /**
     * Called only for master directories, before they are walked.
     */
    void foundDirectory(String directory);

    void foundFile(String file);

    /** A master file has a copy of the same length on the replica. */
    void existingReplica(String masterFile, String replicaFile);

    /**
     * abortingDirectory is true when a whole directory listing failed and its contents are
     * skipped, and false when only one entry failed.
     */
    void directoryListException(String affectedDirectory, boolean abortingDirectory,
            Exception e);

    /** A replica file has no master file. */
    void extraReplica(String file);
}
