/*
 * Caches per-collection master file counts in a static map keyed by collection id. getCounts fills
 * an entry lazily and updateCollection replaces it; both compute the figures with one grouped
 * query in a short-lived EntityManager that is always closed.
 */
package edu.miridex.srb.monitor;

import edu.miridex.srb.monitor.action.PersistUtil;
import edu.miridex.srb.monitor.resource.Collection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

/**
 * Keeps, for each collection, the number of its master files: all, active and offline
 */
public class CollectionCountContext {
    private static final Map<Long, long[]> counts = new ConcurrentHashMap<Long, long[]>();


    /**
     * Recounts and replaces the cached figures, so callers see fresh totals after the collection's
     * items change.
     */
    public static void updateCollection(Collection c) {
        counts.put(c.getId(), count(c));
    }


    /**
     * @return {all, active, offline}, counted now if the collection has no figures yet
     */
    public static long[] getCounts(Collection c) {
        return counts.computeIfAbsent(c.getId(), id -> count(c));
    }


    private static long[] count(Collection c) {
        EntityManager em = PersistUtil.getEntityManager();

        try {
            long[] result = new long[3];

            // Only master files are counted: rows that have a replica or are marked as directories
            // are left out.
            for (Object[] row : em.createQuery("SELECT m.state, COUNT(m) FROM MonitoredItem m" +
                    " WHERE m.collection = :coll AND m.replica IS NULL AND m.directory = false" +
                    " GROUP BY m.state", Object[].class).setParameter("coll", c).getResultList()) {
                long n = (Long) row[1];
                result[0] += n;
                // Any state other than 'A' goes to the offline slot; e.g. rows ('A', 5) and ('O',
                // 2) give {7, 5, 2}.
                result[((Character) row[0] == 'A') ? 1 : 2] += n;
            }

            return result;
        } finally {
            em.close();
        }
    }
}
