/*
 * Covers the replica form servlet: creating, editing and deleting a replica, refusing an
 * unresolvable host or a bad port, and throwing for a new replica whose collection id is not a
 * number. form fills every field with valid values, taking the owning record's key and the host
 * under test, so each test changes a single field.
 */
package edu.miridex.srb.monitor.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import edu.miridex.srb.monitor.MonitorTestCase;
import edu.miridex.srb.monitor.action.PersistUtil;
import edu.miridex.srb.monitor.items.MonitoredItemManager;
import edu.miridex.srb.monitor.log.LogEventManager;

import javax.persistence.EntityManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ManageReplicaServletTest extends MonitorTestCase {
    private final ManageReplicaServlet servlet = new ManageReplicaServlet();

    private HttpServletRequest form(String key, String value, String mcat) {
        // Single fields are overridden later by restubbing getParameter with when.
        return request(key, value, "username", "u", "password", "p", "domain", "d", "mcat", mcat,
                "port", "5544", "zone", "z", "destresource", "res1", "destdir", "/home/x/rep");
    }

    @Test
    public void createsEditsAndDeletesAReplica() throws Exception {
        Collection c = collection("/home/x/coll");
        HttpServletRequest create = form("collectionid", "" + c.getId(), "localhost");
        call(servlet, create);
        verify(create).getRequestDispatcher("replicafinish.jsp");
        long id = count("SELECT MAX(r.id) FROM Replica r WHERE r.collection.id = ?1", c.getId());
        // With no threads parameter given, the stored thread count is 2.
        assertEquals(2, find(Replica.class, id).getThreads());

        HttpServletRequest edit = form("id", "" + id, "localhost");
        // Restubbing the mock adds threads 5 to the edit.
        when(edit.getParameter("threads")).thenReturn("5");
        call(servlet, edit);
        assertEquals(5, find(Replica.class, id).getThreads());

        Replica r = find(Replica.class, id);
        EntityManager em = PersistUtil.getEntityManager();
        new MonitoredItemManager(em).addReplicaItem("/f", r, 'A');
        new LogEventManager(em).finishReplica(r, "/f", 1);
        em.close();
        // Deleting a replica redirects back to its collection's page and removes its items and
        // events as well.
        verify(call(servlet, request("id", "" + id, "remove", "yes"))).sendRedirect("ManageCollection?id=" + c.getId());
        assertNull(find(Replica.class, id));
        assertEquals(0, count("SELECT COUNT(m) FROM MonitoredItem m") + count("SELECT COUNT(e) FROM LogEvent e"));
    }

    @Test
    public void refusesAnUnreachableHostOrAMissingField() throws Exception {
        Collection c = collection("/home/x/coll");
        // Names under the reserved .invalid domain never resolve, so the connection check fails
        // and the error attribute names the host.
        HttpServletRequest unreachable = form("collectionid", "" + c.getId(), "nohost.invalid");
        call(servlet, unreachable);
        assertTrue(((String) unreachable.getAttribute("error")).contains("nohost.invalid"));
        verify(unreachable).getRequestDispatcher("replicamodify.jsp");
        HttpServletRequest badPort = form("collectionid", "" + c.getId(), "localhost");
        // A port of x is not a number, so the form is shown again.
        when(badPort.getParameter("port")).thenReturn("x");
        call(servlet, badPort);
        verify(badPort).getRequestDispatcher("replicamodify.jsp");
        // Neither refused request stored a replica.
        assertEquals(0, count("SELECT COUNT(r) FROM Replica r"));
    }

    @Test(expected = ServletException.class)
    public void refusesANewReplicaWithoutItsCollection() throws Exception {
        // A collection id of abc makes the servlet throw ServletException instead of showing the
        // form again.
        call(servlet, form("collectionid", "abc", "localhost"));
    }
}
