package edu.miridex.srb.monitor.replication;

import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileSystem;
import edu.miridex.srb.connection.ConnectionException;
import edu.miridex.srb.monitor.action.PersistUtil;
import edu.miridex.srb.monitor.log.LogEventManager;
import edu.miridex.srb.monitor.resource.Collection;
import edu.miridex.srb.monitor.resource.Replica;
import edu.miridex.srb.replication.ReplicationContext;
import edu.miridex.srb.util.SrbUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * Important note: Collections and Replicas in the thread belong to a different
 * entity manager than the jsp pages requested by the user. Consider
 * putting all DAO objects in the same entity manager interaction as the ones
 * the jsp's retrieve or refresh them before sending stats to the jsp page.
 *
 * Access to <code>ReplicationMonitor</code> instance is controlled through mutual
 * exclusion. This is to ensure that the code after the check
 * <code>isReplicating()</code> is not interrupted. The reason this may be important
 * is as follows:
 *    Thread 1                    Thread 2
 * | isReplicating(A) = false
 *     -Thread Switch-
 * |                             isReplicating(A) = false
 * |                             isReplicating(B) = false
 * |                             startupSite(A) ...
 *     -Thread Switch-
 * |startupSite(B) ...
 * !
 *
 */
public class ReplicationMonitor {
    private static final Logger LOG =
            Logger.getLogger(ReplicationMonitor.class);
    private int maxTasks = 0;
    private int checkTime = 5;
    private static final ReplicationMonitor rm = new ReplicationMonitor();
    /**
     * Keyed by Replica, so lookups rely on Replica's equals and hashCode. Every access holds the
     * monitor lock.
     */
    private static final Map<Replica, CombinedReplicationListener> listeners =
            new HashMap<Replica, CombinedReplicationListener>();
    /** The last StartupRunnable thread of each collection; it registers the listeners */
    private static final Map<Collection, Thread> starting = new HashMap<Collection, Thread>();


    private ReplicationMonitor() {
    }


    /**
     * how many threads the monitor has running
     * @return number of running replications
     */
    public synchronized int getRunningThreads() {
        return listeners.size();
    }


    public static ReplicationMonitor getReplicationMonitor() {
        return rm;
    }


    /**
     * whether the specified collection is being replicated
     * @param c
     * @return true if any replica of the collection is replicating
     */
    public synchronized boolean isReplicating(Collection c) {
        for (Replica r : listeners.keySet()) {
            if (r.getCollection().equals(c)) {
                return true;
            }
        }

        return false;
    }


    /**
     * whether the specified replica is being replicated
     * @param r
     * @return true if the replica is replicating
     */
    public synchronized boolean isReplicating(Replica r) {
        return listeners.containsKey(r);
    }


    public synchronized CombinedReplicationListener getReplicationListener(Replica r) {
        // returns listener for given replica if it exists
        return listeners.get(r);
    }


    /**
     * maximum # of threads replication monitor will startup
     * @param maxTasks
     */
    public void setMaxTasks(int maxTasks) {
        this.maxTasks = maxTasks;
    }


    public int getMaxTasks() {
        return maxTasks;
    }


    /**
     * how long (in days) to wait between synchronizations
     * @param checkTime
     */
    public void setCheckTime(int checkTime) {
        this.checkTime = checkTime;
    }


    public int getCheckTime() {
        return checkTime;
    }


    /**
     * create SRBAccount for Replica r.  All values are taken from r
     * @param r
     * @return account for the replica's first resource
     */
    public static SRBAccount createAccountFromReplica(Replica r) {
        String[] resources = getResourceList(r.getResource());
        return new SRBAccount(r.getMcat(), r.getPort(),
                r.getUsername(), r.getPassword(), "/",
                r.getDomain(), resources[0], r.getZone());
    }


    public static String[] getResourceList(String resourceList) {
        return resourceList.split(",");
    }


    /**
     * begin replication on all replicas of the collection
     * @param c
     */
    public synchronized void startupReplication(Collection c) {
        // Checking and spawning under the monitor lock stops two callers from both seeing "not
        // replicating". The listeners are added later on the spawned thread, so a collection
        // whose startup thread is still alive counts as replicating too.
        Thread startup = starting.get(c);
        if (isReplicating(c) || ((startup != null) && startup.isAlive())) {
            return;
        }

        startup = new Thread(new StartupRunnable(c));
        starting.put(c, startup);
        startup.start();
    }


    /**
     * Removes the listener of a replication that was aborted, stopped or
     * finished
     * @param r
     */
    synchronized void contextFinished(Replica r) {
        listeners.remove(r);
    }


    /**
     * Initiate a shutdown on the specified collection's replications
     * @param c
     */
    public synchronized void shutdownReplication(Collection c) {
        // No entries are removed here; each removal comes later through contextFinished once the
        // library reports the stop.
        for (Replica r : listeners.keySet()) {
            if (r.getCollection().equals(c)) {
                listeners.get(r).doNonBlockingShutdown();
            }
        }
    }


    public List<Replica> listReplicas(Collection c) {
        EntityManager em = PersistUtil.getEntityManager();

        try {
            Query replicaQuery = em.createNamedQuery(
                    "Replica.listReplicasForCollection");
            replicaQuery.setParameter("coll", c);

            // A query failure returns null, which StartupRunnable treats the same as having no
            // replicas.
            return replicaQuery.getResultList();
        } catch (Exception e) {
            LOG.error("Cannot list replicas in collection, aborting replication",
                    e);

            return null;
        } finally {
            em.close();
        }
    }

    /* starting replication on each replica is long in runtime, don't want to lock
     * server up while progress is being made.  Note that lack of atomicity between
     * listeners and external operations is covered by the checks at the beginning
     * of startupReplication.
     */
    private class StartupRunnable implements Runnable {
        private Collection c;


        public StartupRunnable(Collection c) {
            this.c = c;
        }


        @Override
        public void run() {
            List<Replica> replicas = listReplicas(c);

            if ((replicas == null) || (replicas.size() == 0)) {
                LOG.info("No replicas for collection: " + c.getName() +
                        " found, aborting");

                return;
            }

            for (Replica r : replicas) {
                LOG.debug("Starting replication on site: " +
                        r.getDirectory());

                SRBAccount account = createAccountFromReplica(r);
                EntityManager em = null;

                try {
                    ReplicationContext rc = ReplicationContext.createReplicationContext(account,
                            c.getDirectory(),
                            r.getDirectory(), getResourceList(r.getResource()));
                    CombinedReplicationListener listener = new CombinedReplicationListener(r,
                            rc);
                    // Keeps consecutive listeners from sharing one millisecond startDate, which
                    // serves as the session id.
                    Thread.sleep(1);
                    rc.addListener(listener);
                    rc.getDirectoryListThread().addDirectoryListListener(listener);
                    rc.getReplicationQueue().addCopyListener(listener);
                    rc.getReplicationQueue().setWorkers(r.getThreads());

                    // log process started on Replica r
                    em = PersistUtil.getEntityManager();

                    LogEventManager lem = new LogEventManager(em);
                    // The start event and registration come before counting and rc.start, so the
                    // callbacks find the listener registered and the session logged.
                    lem.startReplication(r, listener.getSession());
                    synchronized (ReplicationMonitor.this) {
                        listeners.put(r, listener);
                    }

                    try {
                        SRBFileSystem sfs = new SRBFileSystem(account);
                        try {
                            SRBFile sf = new SRBFile(sfs, r.getDirectory());
                            listener.setEstimatedFiles(SrbUtil.getFileCount(sf));
                        } finally {
                            sfs.close();
                        }
                    } catch (Exception e) {
                        LOG.error("Could not count files using account: " +
                                account, e);
                    }

                    rc.start();
                } catch (InterruptedException ex) {
                    LOG.error("Interrupted", ex);
                } catch (ConnectionException e) {
                    LOG.error("cannot connect to replica ", e);
                } finally {
                    if (em != null) {
                        em.close();
                    }
                }
            }
        }
    }
}
