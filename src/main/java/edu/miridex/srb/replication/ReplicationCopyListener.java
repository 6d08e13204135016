package edu.miridex.srb.replication;

/**
 * Told of each copy of a master file to the replica; files are full master paths
 */
public interface ReplicationCopyListener {

    void replicaCopyStart(String file);

    void replicaCopyFinish(String file);

    /**
     * ReplicationThread reports its copy failures with copyAborted false.
     */
    void replicaCopyException(String file, boolean copyAborted, Exception e);
}
