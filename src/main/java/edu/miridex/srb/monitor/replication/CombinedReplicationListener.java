/*
 * Receives callbacks from the replication library for one replica's run and turns them into
 * monitored-item updates and log events. Directory-listing callbacks record master items and
 * existing replica copies. Copy callbacks mark a replica item offline before its copy and active
 * after it. End callbacks (finished, stopped, aborted) write a closing log event, update the
 * collection and call ReplicationMonitor.contextFinished to remove this listener. Each handler
 * that persists opens its own EntityManager and closes it in finally. The construction time serves
 * as the session id on every log event and as the cutoff for the sweep that runs at the end of a
 * finished run.
 */
package edu.miridex.srb.monitor.replication;

import edu.miridex.srb.monitor.CollectionCountContext;
import edu.miridex.srb.monitor.action.PersistUtil;
import edu.miridex.srb.monitor.items.MonitoredItem;
import edu.miridex.srb.monitor.items.MonitoredItemManager;
import edu.miridex.srb.monitor.log.LogEnum;
import edu.miridex.srb.monitor.log.LogEvent;
import edu.miridex.srb.monitor.log.LogEventManager;
import edu.miridex.srb.monitor.resource.Collection;
import edu.miridex.srb.monitor.resource.Replica;
import edu.miridex.srb.replication.DirectoryListListener;
import edu.miridex.srb.replication.ReplicationContext;
import edu.miridex.srb.replication.ReplicationCopyListener;
import edu.miridex.srb.replication.ReplicationListener;
import edu.miridex.srb.replication.ReplicationQueue;
import edu.miridex.srb.util.StringUtil;

import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;

/**
 * Main link between monitor and replication library
 * two-way
 * library perspective:
 *    file copy listener -> performs any CRUD operation that the monitor needs
 *    end listener -> handles the end of any library replication mission
 * monitor perspective
 *    executes new batch of replications
 *    abort thread
 *    shutdown thread
 */
public class CombinedReplicationListener implements ReplicationListener,
        ReplicationCopyListener, DirectoryListListener {
    private static final Logger LOG =
            Logger.getLogger(CombinedReplicationListener.class);
    /**
     * The replica this listener reports on; its directory and its collection's directory are the
     * prefixes stripped from incoming full paths.
     */
    private Replica replica;
    /**
     * Set once in the constructor; its millisecond value is passed as the session to every log
     * event, and as the cutoff date to the end-of-run item queries.
     */
    private Date startDate;
    private ReplicationContext context;
    /**
     * Incremented once per replicaCopyFinish call, before the item is marked active, so a copy is
     * counted even if that persistence step fails.
     */
    private long replicasCreated = 0;
    /**
     * Incremented by both replicaCopyException and directoryListException, whether or not the
     * error was fatal.
     */
    private long totalErrors = 0;
    /**
     * Stays 0 unless set from outside; the startup code sets it from a file count of the replica
     * directory, and a failed count leaves it at 0.
     */
    private long estimatedFiles = 0;


    public CombinedReplicationListener(Replica r, ReplicationContext rcContext) {
        context = rcContext;
        replica = r;
        startDate = new Date();
    }


    public long getEstimatedFiles() {
        return estimatedFiles;
    }


    public void setEstimatedFiles(long estimatedFiles) {
        this.estimatedFiles = estimatedFiles;
    }


    public long getTotalErrors() {
        return totalErrors;
    }


    public Date getStartDate() {
        return startDate;
    }


    public long getReplicasCreated() {
        return replicasCreated;
    }


    public ReplicationContext getContext() {
        return context;
    }


    /**
     * provides non-blocking shutdown
     */
    public void doNonBlockingShutdown() {
        context.nonBlockingShutdown();
    }


    /**
     * The start time in milliseconds, the same value every handler here passes as session, so
     * external log entries can be matched to this run.
     */
    public long getSession() {
        return startDate.getTime();
    }


    /*
    * ReplicationListener interface 
    */
    public void replicationAborted(ReplicationQueue abortedQueue,
            String message, Exception e) {
        LOG.info("Replication aborted " + replica.getMcat() +
                replica.getDirectory());
        EntityManager em = PersistUtil.getEntityManager();
        LogEventManager lem = new LogEventManager(em);

        try {
            // Unlike finished and stopped, an abort leaves the collection's last sync unchanged,
            // so the timer still sees the collection as due.
            lem.abortSite(replica, startDate.getTime(), message, e);
            ReplicationMonitor.getReplicationMonitor().contextFinished(replica);
            LOG.info("replication aborted on " + replica.getDirectory());
        } finally {
            em.close();
        }
    }


    public void replicationFinished(ReplicationQueue finishedQueue) {
        EntityManager em = PersistUtil.getEntityManager();
        MonitoredItemManager mim = new MonitoredItemManager(em);
        LogEventManager lem = new LogEventManager(em);

        try {
            EntityTransaction trans = em.getTransaction();
            trans.begin();

            // The replica sweep and the master sweep run in separate transactions, so a failure in
            // one is rolled back and logged without undoing the other.
            try {
                // Replica items returned for dates before the session start that are still active
                // 'A' are switched to offline 'O' with a missing-file event tied to this replica.
                for (MonitoredItem mi : mim.listReplicasBefore(replica, startDate)) {
                    if (mi.getState() == 'A') {
                        mi.setState('O');

                        LogEvent le = new LogEvent();
                        le.setCollection(replica.getCollection());
                        le.setDate(new Date());
                        le.setLogType(LogEnum.REPLICA_FILE_MISSING.getType());
                        le.setPath(mi.getPath());
                        le.setReplica(replica);
                        le.setSession(startDate.getTime());
                        em.persist(le);
                    }
                }

                trans.commit();
            } catch (Exception e) {
                trans.rollback();
                LOG.error("Error committing offline replica items", e);
            }

            trans = em.getTransaction();
            trans.begin();

            try {
                for (MonitoredItem mi : mim.listMastersBefore(replica.getCollection(),
                        startDate)) {
                    if (mi.getState() == 'A') {
                        // Master events carry the collection and path but no replica, because the
                        // master copy belongs to the collection.
                        mi.setState('O');

                        LogEvent le = new LogEvent();
                        le.setCollection(replica.getCollection());
                        le.setDate(new Date());
                        le.setLogType(LogEnum.MASTER_FILE_MISSING.getType());
                        le.setPath(mi.getPath());
                        le.setSession(startDate.getTime());
                        em.persist(le);
                    }
                }

                trans.commit();
            } catch (Exception e) {
                trans.rollback();
                LOG.error("Error committing offline master items", e);
            }

            CollectionCountContext.updateCollection(replica.getCollection());
            // update collection's last sync
            Collection parentColl = replica.getCollection();
            // The message holds the elapsed milliseconds, for example a start at 1000 and an end
            // at 61000 gives "time: 60000".
            lem.endReplication(replica,
                    "Replication finished, time: " +
                    ((new Date().getTime()) - startDate.getTime()),
                    startDate.getTime());
            // Setting last sync to now makes the timer wait checkTime days before the next run;
            // state 'A' is set only on a full finish.
            parentColl.setLastSync(new Date());
            parentColl.setState('A');
            trans = em.getTransaction();
            trans.begin();
            // The collection came with the replica rather than from this entity manager, so it is
            // merged to write its new last sync and state.
            em.merge(parentColl);
            trans.commit();
        } finally {
            em.close();
        }

        // Called after the collection is saved, so isReplicating stays true until the run's
        // results are stored.
        ReplicationMonitor.getReplicationMonitor().contextFinished(replica);
        LOG.info("replication finished to " + replica.getDirectory());
    }


    /**
     * Records the end and the last sync like a finish, but does no missing-item sweep and leaves
     * the collection state as it was.
     */
    public void replicationStopped(ReplicationQueue stoppedQueue) {
        EntityManager em = PersistUtil.getEntityManager();
        LogEventManager lem = new LogEventManager(em);

        try {
            lem.endReplication(replica, "Replication stopped, time: " +
                    ((new Date().getTime()) - startDate.getTime()),
                    startDate.getTime());
            CollectionCountContext.updateCollection(replica.getCollection());

            //update collection's last sync
            Collection parentColl = replica.getCollection();
            parentColl.setLastSync(new Date());

            EntityTransaction trans = em.getTransaction();
            trans.begin();
            em.merge(parentColl);
            trans.commit();
        } finally {
            em.close();
        }

        ReplicationMonitor.getReplicationMonitor().contextFinished(replica);
        LOG.info("replication stopped on" + replica.getDirectory());
    }


    /*
    * ReplicationCopyListener interface
    */
    public void replicaCopyStart(String file) {
        EntityManager em = PersistUtil.getEntityManager();
        LogEventManager lem = new LogEventManager(em);
        MonitoredItemManager mim = new MonitoredItemManager(em);
        String prefix = replica.getCollection().getDirectory();
        // Copy paths arrive under the collection directory; with directory "/home/coll" and file
        // "/home/coll/a/b.txt", the item key is "/a/b.txt". The file must start with that prefix.
        String trimmedFile = file.substring(prefix.length(), file.length());

        try {
            LOG.debug("Replication for file starting: " + file);
            boolean recopy;

            // A first copy adds the item offline; a recopy marks the existing item offline. Either
            // way it stays 'O' until replicaCopyFinish succeeds, so a failed copy leaves it
            // offline.
            if (mim.getReplicaItem(trimmedFile, replica) == null) {
                recopy = false;
                mim.addReplicaItem(trimmedFile, replica, 'O');
            } else {
                recopy = true;
                mim.setReplicaOffline(trimmedFile, replica);
            }

            lem.startReplica(replica, trimmedFile, recopy, startDate.getTime());
        } finally {
            em.close();
        }
    }


    public void replicaCopyFinish(String file) {
        EntityManager em = PersistUtil.getEntityManager();
        MonitoredItemManager mim = new MonitoredItemManager(em);
        String prefix = replica.getCollection().getDirectory();
        LogEventManager lem = new LogEventManager(em);
        String trimmedFile = file.substring(prefix.length(), file.length());

        try {
            LOG.debug("Replication for file finishing: " + file);
            replicasCreated++;
            mim.setReplicaActive(trimmedFile, replica);
            // Keyed by the same collection-relative path as replicaCopyStart, so the start and
            // finish events of one copy match.
            lem.finishReplica(replica, trimmedFile, startDate.getTime());
        } finally {
            em.close();
        }
    }


    public void replicaCopyException(String file, boolean copyAborted,
            Exception e) {
        EntityManager em = PersistUtil.getEntityManager();
        LogEventManager lem = new LogEventManager(em);

        try {
            String prefix = replica.getCollection().getDirectory();
            String trimmedFile = file.substring(prefix.length());
            totalErrors++;
            // The copyAborted flag marks whether the error stopped that file's copy, and it is
            // stored with the event.
            lem.errorCopying(replica, trimmedFile, copyAborted, e,
                    startDate.getTime());
            LOG.error("Replication copy exception, fatal: " + copyAborted, e);
        } finally {
            em.close();
        }
    }


    /*
    * DirectoryListListener interface
    */
    public void foundDirectory(String directory) {
        EntityManager em = PersistUtil.getEntityManager();
        MonitoredItemManager mim = new MonitoredItemManager(em);
        String prefix = replica.getCollection().getDirectory();
        // The parent is the relative part up to the last slash: prefix "/home/coll" and directory
        // "/home/coll/a/b" give "/a/b" with parent "/a". A top-level "/home/coll/a" gives an empty
        // parent, which becomes null.
        String parentPath = directory.substring(prefix.length(),
                directory.lastIndexOf("/"));
        String trimmedDir = directory.substring(prefix.length(),
                directory.length());

        LogEventManager lem = new LogEventManager(em);

        if (StringUtil.isEmpty(parentPath)) {
            parentPath = null;
        }

        try {
            LOG.debug("found directory: " + directory);

            MonitoredItem mi;

            // A new directory is added as an active master with the directory flag true. An
            // existing one logs an online event only if it was not already 'A', then is forced to
            // 'A'.
            if ((mi = mim.getMasterByPath(trimmedDir,
                    replica.getCollection())) == null) {
                LOG.debug("Adding to item list " + directory);
                mim.addMasterItem(trimmedDir, parentPath,
                        true, replica.getCollection(), 'A');
                lem.foundNewMasterFile(trimmedDir, replica.getCollection(),
                        startDate.getTime());
            } else {
                if (mi.getState() != 'A') {
                    lem.masterFileOnline(trimmedDir, replica.getCollection(),
                            startDate.getTime());
                }

                mim.setMasterState(trimmedDir, replica.getCollection(), 'A');
            }
        } finally {
            em.close();
        }
    }

    /**
     * Records a master file in the given state; called by foundFile(String)
     * and extraReplica
     * @param file full path of the master file
     * @param state state to set on the master item
     */
    private void foundFile(String file, char state) {
        EntityManager em = PersistUtil.getEntityManager();
        MonitoredItemManager mim = new MonitoredItemManager(em);
        String prefix = replica.getCollection().getDirectory();
        String trimmedFile = file.substring(prefix.length());
        // The parent path is derived as in foundDirectory, so a file directly under the collection
        // gets a null parent.
        String parentPath = file.substring(prefix.length(),
                file.lastIndexOf("/"));
        LogEventManager lem = new LogEventManager(em);

        if (StringUtil.isEmpty(parentPath)) {
            parentPath = null;
        }

        try {
            LOG.debug("found file: " + file);

            MonitoredItem mi;

            if ((mi = mim.getMasterByPath(trimmedFile,
                    replica.getCollection())) == null) {
                LOG.debug("Adding to item list " + file);
                mim.addMasterItem(trimmedFile, parentPath, false,
                        replica.getCollection(), state);

                // A new item logs "found new" only when added active. An offline addition from
                // extraReplica is silent, because existingReplica logs that case.
                if ('A' == state) {
                    lem.foundNewMasterFile(trimmedFile, replica.getCollection(),
                            startDate.getTime());
                }
            } else {
                // For an existing item, an event is logged only on a change of state. For example,
                // an active master passed 'O' logs masterFileOffline and becomes 'O'.
                if (mi.getState() != state) {
                    if ('A' == state) {
                        lem.masterFileOnline(trimmedFile, replica.getCollection(),
                                startDate.getTime());
                    } else if ('O' == state) {
                        lem.masterFileOffline(trimmedFile,
                                replica.getCollection(),
                                startDate.getTime());
                    }
                }

                mim.setMasterState(trimmedFile, replica.getCollection(), state);
            }
        } finally {
            em.close();
        }
    }

    public void foundFile(String file) {
        // The normal listing path, which records a master found on disk as active.
        foundFile(file, 'A');
    }


    /**
     * An existing replica copy of a master file is found
     * @param masterFile full path of the master file
     * @param replicaFile full path of the replica file
     */
    public void existingReplica(String masterFile, String replicaFile) {
        EntityManager em = PersistUtil.getEntityManager();
        MonitoredItemManager mim = new MonitoredItemManager(em);
        String prefix = replica.getCollection().getDirectory();
        LogEventManager lem = new LogEventManager(em);
        // The replica item is keyed by the master-relative path, the same key the copy callbacks
        // use. replicaFile is only logged.
        String trimmedFile = masterFile.substring(prefix.length());

        try {
            LOG.debug("Found existing copy for master file: " + masterFile +
                    " replica: " + replicaFile);

            MonitoredItem replicaItem;

            // A new replica item is added active with the recopy flag false. An existing one is
            // set active, and logs with the flag true only when it had been inactive.
            if ((replicaItem = mim.getReplicaItem(trimmedFile, replica)) == null) {
                mim.addReplicaItem(trimmedFile, replica, 'A');
                lem.existingReplica(replica, trimmedFile, false,
                        startDate.getTime());
                LOG.debug("Adding to replica item list " + trimmedFile);
            } else {
                mim.setReplicaActive(trimmedFile, replica);

                if (replicaItem.getState() != 'A') {
                    lem.existingReplica(replica, trimmedFile, true,
                            startDate.getTime());
                }
            }
        } finally {
            em.close();
        }
    }


    public void directoryListException(String affectedDirectory,
            boolean abortingDirectory, Exception e) {
        EntityManager em = PersistUtil.getEntityManager();
        LogEventManager lem = new LogEventManager(em);

        try {
            String prefix;
            boolean master;

            //replica ranges
            if (affectedDirectory.startsWith(replica.getDirectory())) {
                master = false;
                prefix = replica.getDirectory();
            } else {
                master = true;
                prefix = replica.getCollection().getDirectory();
            }

            String trimmedFile = affectedDirectory.substring(prefix.length());
            totalErrors++;
            lem.errorListing(replica, trimmedFile, abortingDirectory, master, e,
                    startDate.getTime());
            LOG.error("Replication copy exception, fatal: " + abortingDirectory,
                    e);
        } finally {
            em.close();
        }
    }

    /**
     * A replica w/o master is found
     * @param file full path of the replica file
     */
    public void extraReplica(String file) {
        LOG.debug("replica w/o master: " + file);
        String prefix = replica.getDirectory();
        String trimmedFile = file.substring(prefix.length());
        // Maps the replica path to its master path. With replica "/rep", file "/rep/a.txt" and
        // collection "/home/coll", this gives "/home/coll/a.txt".
        String masterFile = replica.getCollection().getDirectory() +
                trimmedFile;

        // The master is recorded first, as offline, so a missing master is marked 'O'.
        // existingReplica then records the replica copy as active.
        foundFile(masterFile, 'O');
        existingReplica(masterFile, file);
    }
}
