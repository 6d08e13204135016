package edu.miridex.srb.monitor.action;

import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

/**
 * One EntityManagerFactory for the unit srbmonitor is built when the class loads. Each caller gets
 * its own EntityManager from it.
 */
public class PersistUtil {
    /** The system property db.url, when set, replaces the unit's database URL. */
    private static final EntityManagerFactory emf = Persistence.createEntityManagerFactory(
            "srbmonitor", System.getProperty("db.url") == null ? Collections.emptyMap()
                    : Collections.singletonMap("javax.persistence.jdbc.url", System.getProperty("db.url")));

    public static EntityManager getEntityManager() {
        // The caller must close the returned EntityManager.
        return emf.createEntityManager();
    }

    /**
     * Persists a new object in its own EntityManager and transaction
     */
    public static void persist(Object o) {
        EntityManager em = getEntityManager();

        try {
            EntityTransaction trans = em.getTransaction();
            trans.begin();
            em.persist(o);
            trans.commit();
        } finally {
            // Closed even when persist or commit fails, and in that case nothing is committed.
            em.close();
        }
    }
}
