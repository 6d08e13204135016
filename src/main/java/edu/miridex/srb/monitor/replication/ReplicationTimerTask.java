/*
 * Runs once a minute under the timer that ReplicationContextListener creates, starting replication
 * for each collection that has never synced or whose last sync is older than checkTime days. Task
 * limits and check time are read from the ReplicationMonitor singleton.
 */
package edu.miridex.srb.monitor.replication;

import edu.miridex.srb.monitor.action.PersistUtil;
import edu.miridex.srb.monitor.resource.Collection;

import java.util.Date;
import java.util.List;
import java.util.TimerTask;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;

public class ReplicationTimerTask extends TimerTask {
    private static final Logger LOG =
            Logger.getLogger(ReplicationTimerTask.class);


    @Override
    public void run() {
        ReplicationMonitor rm = ReplicationMonitor.getReplicationMonitor();
        // All collections are compared against this single instant.
        Date d = new Date();
        int runningThreads = rm.getRunningThreads();

        // skip if max tasks is specified and no threads are available, or checks are disabled
        if (((rm.getMaxTasks() != 0) && (runningThreads >= rm.getMaxTasks())) ||
                (rm.getCheckTime() == 0)) {
            return;
        }

        // start tasks
        EntityManager em = PersistUtil.getEntityManager();

        try {
            Query query = em.createNamedQuery("Collection.listAllCollections");
            List<Collection> items = query.getResultList();

            for (Collection c : items) {
                // start only while under the task limit and the collection is due for sync
                if (((rm.getMaxTasks() == 0) || (rm.getRunningThreads() < rm.getMaxTasks())) &&
                        ((c.getLastSync() == null) ||
                        ((d.getTime() - c.getLastSync().getTime()) > (rm.getCheckTime() * 60L * 60 * 24 * 1000)))) {
                    LOG.info("Triggering timed replication of: " +
                            c.getName() + " last sync/current: " +
                            d.getTime() + "/" +
                            (c.getLastSync() == null ? "none" : c.getLastSync().getTime()));
                    // Returns without action if the collection is already replicating or its
                    // startup thread is alive.
                    rm.startupReplication(c);
                }
            }
        } finally {
            em.close();
        }
    }
}
