/*
 * Covers the collection form servlet: creating, renaming and deleting a collection, and showing
 * the form again when a name or directory is missing. Deleting must also remove the collection's
 * replica with its monitored items and log events.
 */
package edu.miridex.srb.monitor.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.verify;

import edu.miridex.srb.monitor.MonitorTestCase;
import edu.miridex.srb.monitor.items.MonitoredItemManager;
import edu.miridex.srb.monitor.action.PersistUtil;
import edu.miridex.srb.monitor.log.LogEventManager;

import javax.persistence.EntityManager;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ManageCollectionServletTest extends MonitorTestCase {
    private final ManageCollectionServlet servlet = new ManageCollectionServlet();

    @Test
    public void createsEditsAndDeletesACollection() throws Exception {
        HttpServletRequest create = request("name", "photos", "directory", "/home/x/photos");
        call(servlet, create);
        verify(create).getRequestDispatcher("collectionfinish.jsp");
        assertEquals(1, count("SELECT COUNT(c) FROM Collection c WHERE c.name = 'photos'"));
        // The new collection's id, taken as the highest since the table was emptied before the
        // test.
        long id = (Long) count("SELECT MAX(c.id) FROM Collection c");

        // With an id the request edits that row instead of adding one.
        call(servlet, request("id", "" + id, "name", "pictures", "directory", "/home/x/photos"));
        assertEquals("pictures", find(Collection.class, id).getName());

        // a replica with items and events must not block the delete
        Collection c = find(Collection.class, id);
        Replica r = replica(c, "/home/x/rep");
        EntityManager em = PersistUtil.getEntityManager();
        // An item for each side and an event, all made through one EntityManager that is closed
        // afterwards.
        new MonitoredItemManager(em).addReplicaItem("/f", r, 'A');
        new MonitoredItemManager(em).addMasterItem("/f", null, false, c, 'A');
        new LogEventManager(em).startReplication(r, 1);
        em.close();
        // After a delete the servlet redirects to Status with collectionid -1.
        verify(call(servlet, request("id", "" + id, "remove", "yes"))).sendRedirect("Status?collectionid=-1");
        assertNull(find(Collection.class, id));
        assertNull(find(Replica.class, r.getId()));
        assertEquals(0, count("SELECT COUNT(m) FROM MonitoredItem m") + count("SELECT COUNT(e) FROM LogEvent e"));
    }

    @Test
    public void keepsTheFormOpenWhenANameOrDirectoryIsMissing() throws Exception {
        HttpServletRequest noName = request("directory", "/home/x/photos");
        call(servlet, noName);
        verify(noName).getRequestDispatcher("collectionmodify.jsp");
        long id = collection("/home/x/c").getId();
        // A name of a single space counts as missing, so the form is shown again.
        HttpServletRequest edit = request("id", "" + id, "name", " ");
        call(servlet, edit);
        verify(edit).getRequestDispatcher("collectionmodify.jsp");
        // The create without a name stored nothing.
        assertEquals(0, count("SELECT COUNT(c) FROM Collection c WHERE c.directory = '/home/x/photos'"));
    }
}
