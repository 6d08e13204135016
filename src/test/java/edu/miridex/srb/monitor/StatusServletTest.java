/*
 * Syncs a two-file collection, then checks that the status servlet forwards to status.jsp and
 * leaves as request attributes the collections, counts keyed by collection id, and the chosen
 * collection's replicas.
 */
package edu.miridex.srb.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.verify;

import edu.miridex.srb.monitor.replication.StartSyncServlet;
import edu.miridex.srb.monitor.resource.Collection;
import edu.miridex.srb.monitor.resource.Replica;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class StatusServletTest extends MonitorTestCase {

    @Test
    @SuppressWarnings("unchecked")
    public void statusShowsTheCountsAndTheChosenCollectionsReplicas() throws Exception {
        write("/home/x/coll/a", "1");
        write("/home/x/coll/sub/b", "2");
        Collection c = collection("/home/x/coll");
        Replica r = replica(c, "/home/x/rep");
        call(new StartSyncServlet(), request("collectionid", "" + c.getId()));
        // Waits for the one run to end so the counts read below no longer change.
        awaitEnd(c, 1);
        HttpServletRequest status = request("collectionid", "" + c.getId());
        call(new StatusServlet(), status);
        verify(status).getRequestDispatcher("status.jsp");
        assertEquals(Collections.singletonList(c), status.getAttribute("collections"));
        // The counts for this collection, found under its id, must be 2, 2 and 0 after a sync of
        // two files.
        assertArrayEquals(new long[] {2, 2, 0}, ((Map<Long, long[]>) status.getAttribute("counts")).get(c.getId()));
        assertEquals(Collections.singletonList(r), status.getAttribute("replicas"));
    }
}
