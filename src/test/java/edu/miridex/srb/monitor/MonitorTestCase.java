/*
 * Gives each monitor test a fresh temporary folder, used as the SRB root through the srb.root
 * property, and a database emptied of events, items, replicas and collections. Helpers write and
 * read files under that folder, persist a collection and a replica, fake servlet requests and
 * responses with Mockito, and query the database. Syncs run on other threads, so awaitStart and
 * awaitEnd poll the ReplicationMonitor with bounded sleeps instead of blocking.
 */
package edu.miridex.srb.monitor;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import edu.miridex.srb.monitor.action.PersistUtil;
import edu.miridex.srb.monitor.log.LogEnum;
import edu.miridex.srb.monitor.replication.ReplicationMonitor;
import edu.miridex.srb.monitor.resource.Collection;
import edu.miridex.srb.monitor.resource.Replica;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * An empty database and SRB stand-in folder for each test, with helpers to call servlets and
 * read what a sync left
 */
public abstract class MonitorTestCase {
    @Rule
    public TemporaryFolder srbRoot = new TemporaryFolder();
    protected final ReplicationMonitor rm = ReplicationMonitor.getReplicationMonitor();

    @Before
    public void cleanUp() throws Exception {
        // Set before any connection is opened in the test, since each SRBFileSystem reads the
        // property in its constructor.
        System.setProperty("srb.root", srbRoot.getRoot().getPath());
        // Lets threads from an earlier test's sync end before their rows are deleted; this wait
        // has no time limit.
        while (rm.getRunningThreads() > 0) {
            Thread.sleep(10);
        }
        EntityManager em = PersistUtil.getEntityManager();
        em.getTransaction().begin();
        for (String entity : new String[] {"LogEvent", "MonitoredItem", "Replica", "Collection"}) {
            em.createQuery("DELETE FROM " + entity).executeUpdate();
        }
        em.getTransaction().commit();
        em.close();
    }

    /** Writes an SRB file of the stand-in, with its folders */
    protected void write(String path, String content) throws Exception {
        File f = new File(srbRoot.getRoot(), path);
        // Creates any missing folders, so deep paths such as /home/x/coll/sub/b can be written
        // directly.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes());
    }

    protected File file(String path) {
        return new File(srbRoot.getRoot(), path);
    }

    protected Collection collection(String directory) {
        Collection c = new Collection();
        // Every collection gets the same name; tests tell them apart by id.
        c.setName("coll");
        c.setDirectory(directory);
        PersistUtil.persist(c);
        return c;
    }

    protected Replica replica(Collection c, String directory) {
        Replica r = new Replica();
        r.setCollection(c);
        // localhost resolves, so connections for this replica can be opened.
        r.setMcat("localhost");
        r.setUsername("u");
        r.setResource("res1,res2");
        r.setDirectory(directory);
        r.setThreads(2);
        PersistUtil.persist(r);
        return r;
    }

    /** A GET request with the given name and value pairs as parameters */
    protected HttpServletRequest request(String... params) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getMethod()).thenReturn("GET");
        when(request.getRequestDispatcher(anyString())).thenReturn(mock(RequestDispatcher.class));
        Map<String, Object> attributes = new HashMap<String, Object>();
        // Attributes the servlet sets are kept in a map and returned by getAttribute, so tests can
        // read what it left for its page.
        doAnswer(a -> attributes.put(a.getArgument(0), a.getArgument(1))).when(request)
                .setAttribute(anyString(), any());
        when(request.getAttribute(anyString())).thenAnswer(a -> attributes.get(a.getArgument(0)));
        // Arguments are name and value pairs; a parameter not given returns null from the mock,
        // and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            when(request.getParameter(params[i])).thenReturn(params[i + 1]);
        }
        return request;
    }

    protected HttpServletResponse call(HttpServlet servlet, HttpServletRequest request)
            throws Exception {
        // A mock, so redirects can only be checked afterwards with verify.
        HttpServletResponse response = mock(HttpServletResponse.class);
        servlet.service(request, response);
        return response;
    }

    protected <T> T find(Class<T> type, long id) {
        EntityManager em = PersistUtil.getEntityManager();
        try {
            // A new EntityManager for each lookup, so the row is read as committed, not from an
            // earlier cache.
            return em.find(type, id);
        } finally {
            em.close();
        }
    }

    protected long count(String jpql, Object... params) {
        EntityManager em = PersistUtil.getEntityManager();
        try {
            javax.persistence.Query q = em.createQuery(jpql);
            for (int i = 0; i < params.length; i++) {
                // JPQL positional parameters start at 1, so params[0] binds ?1.
                q.setParameter(i + 1, params[i]);
            }
            return (Long) q.getSingleResult();
        } finally {
            em.close();
        }
    }

    protected long events(LogEnum type) {
        return count("SELECT COUNT(e) FROM LogEvent e WHERE e.logType = ?1", type.getType());
    }

    /** The state of the master item (replica false) or the replica item at a path */
    protected char itemState(String path, boolean replica) {
        EntityManager em = PersistUtil.getEntityManager();
        try {
            // A null replica marks the master item; getSingleResult throws when no item, or more
            // than one, matches the path.
            return em.createQuery("SELECT m.state FROM MonitoredItem m WHERE m.path = :p AND m.replica IS "
                    + (replica ? "NOT NULL" : "NULL"), Character.class).setParameter("p", path).getSingleResult();
        } finally {
            em.close();
        }
    }

    protected void awaitStart(Collection c) throws Exception {
        // At most 1000 polls of 10 ms, about 10 seconds; on timeout it returns quietly and later
        // asserts fail.
        for (int i = 0; i < 1000 && !rm.isReplicating(c); i++) {
            Thread.sleep(10);
        }
    }

    /** Waits until the collection's syncs have ended, the given number of them in all */
    protected void awaitEnd(Collection c, long runs) throws Exception {
        // At most 2000 polls, about 20 seconds, while the collection still replicates or the ended
        // runs, counted as END_REPLICATION plus ABORT_SITE events in the whole table, are below
        // runs; e.g. runs 2 with one run ended keeps waiting.
        for (int i = 0; i < 2000 && (rm.isReplicating(c) || events(LogEnum.END_REPLICATION)
                + events(LogEnum.ABORT_SITE) < runs); i++) {
            Thread.sleep(10);
        }
    }
}
