/*
 * Drives whole syncs through the start, stop and reset servlets and the timer task against the
 * temporary SRB folder, then checks copied files, collection state, item states and log events.
 * Copies run on worker threads, so each test waits on the monitor before asserting.
 */
package edu.miridex.srb.monitor.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import edu.miridex.srb.monitor.MonitorTestCase;
import edu.miridex.srb.monitor.action.PersistUtil;
import edu.miridex.srb.monitor.log.LogEnum;
import edu.miridex.srb.monitor.resource.Collection;
import edu.miridex.srb.monitor.resource.Replica;

import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;

public class SyncTest extends MonitorTestCase {

    private void start(Collection c) throws Exception {
        // Each start must redirect to Status.
        verify(call(new StartSyncServlet(), request("collectionid", "" + c.getId()))).sendRedirect("Status");
    }

    /** Starts a sync of 300 files and waits until it runs */
    private Replica startBigSync() throws Exception {
        // 300 files keep the run copying long enough to be stopped or reset partway.
        for (int i = 0; i < 300; i++) {
            write("/home/x/big/f" + i, "data");
        }
        Replica r = replica(collection("/home/x/big"), "/home/x/rep");
        start(r.getCollection());
        awaitStart(r.getCollection());
        return r;
    }

    @Test
    public void syncCopiesRecordsAndSweepsTheFilesNotSeen() throws Exception {
        write("/home/x/coll/a.txt", "one");
        write("/home/x/coll/sub/b.txt", "two");
        Collection c = collection("/home/x/coll");
        replica(c, "/home/x/rep");
        start(c);
        // A second start while the first runs; the single START_REPLICATION event asserted below
        // shows no second run began.
        start(c);
        awaitEnd(c, 1);
        assertEquals(1, events(LogEnum.START_REPLICATION));
        assertEquals("two", new String(Files.readAllBytes(file("/home/x/rep/sub/b.txt").toPath())));
        Collection synced = find(Collection.class, c.getId());
        assertEquals('A', synced.getState());
        assertNotNull(synced.getLastSync());
        // Two FINISH_REPLICA events, one per written file.
        assertEquals(2, events(LogEnum.FINISH_REPLICA));
        assertEquals(3, events(LogEnum.NEW_MASTER_FILE));
        assertEquals('A', itemState("/sub/b.txt", true));

        // a master file gone with its copy, and a copy with no master
        file("/home/x/coll/a.txt").delete();
        file("/home/x/rep/a.txt").delete();
        write("/home/x/rep/extra.txt", "x");
        start(c);
        awaitEnd(c, 2);
        // The total is still 2, so the second run logged no FINISH_REPLICA event.
        assertEquals(2, events(LogEnum.FINISH_REPLICA));
        assertEquals(1, events(LogEnum.MASTER_FILE_MISSING));
        assertEquals(1, events(LogEnum.REPLICA_FILE_MISSING));
        // Items gone from their side end in state O, while b.txt, still present, keeps A, and
        // extra.txt's replica item is A with its master item O.
        assertEquals('O', itemState("/a.txt", false));
        assertEquals('O', itemState("/a.txt", true));
        assertEquals('O', itemState("/extra.txt", false));
        assertEquals('A', itemState("/extra.txt", true));
        assertEquals('A', itemState("/sub/b.txt", true));
    }

    @Test
    public void syncOfAMissingMasterFolderAborts() throws Exception {
        Collection c = collection("/home/x/none");
        replica(c, "/home/x/rep");
        start(c);
        awaitEnd(c, 1);
        assertEquals(1, events(LogEnum.ABORT_SITE));
        // The aborted run leaves lastSync unset and the collection no longer replicating.
        assertNull(find(Collection.class, c.getId()).getLastSync());
        assertFalse(rm.isReplicating(c));
    }

    @Test
    public void stopSyncStopsARunningSync() throws Exception {
        Collection c = startBigSync().getCollection();
        // The stop arrives while the 300-file run is still copying.
        verify(call(new StopSyncServlet(), request("collectionid", "" + c.getId()))).sendRedirect("Status");
        awaitEnd(c, 1);
        Collection stopped = find(Collection.class, c.getId());
        // A stopped run sets state N yet still records lastSync; fewer than 300 finishes show it
        // ended early.
        assertEquals('N', stopped.getState());
        assertNotNull(stopped.getLastSync());
        assertEquals(1, count("SELECT COUNT(e) FROM LogEvent e WHERE e.description LIKE 'Replication stopped%'"));
        assertTrue(events(LogEnum.FINISH_REPLICA) < 300);
    }

    @Test
    public void resetConnectionKeepsTheSyncGoing() throws Exception {
        Replica r = startBigSync();
        Collection c = r.getCollection();
        assertTrue(rm.isReplicating(c));
        // Three reset requests in a row; each must redirect, and the run must still end in state A
        // with some copies done.
        for (String[] reset : new String[][] {{"worker", "-1"}, {"dlt", "yes"}, {"worker", "1"}}) {
            verify(call(new ResetConnectionServlet(), request("replica", "" + r.getId(), reset[0], reset[1])))
                    .sendRedirect("Status");
        }
        awaitEnd(c, 1);
        assertEquals('A', find(Collection.class, c.getId()).getState());
        assertTrue(events(LogEnum.FINISH_REPLICA) > 0);
    }

    @Test
    public void timerStartsOnlyACollectionThatIsDue() throws Exception {
        write("/home/x/due/a", "1");
        write("/home/x/fresh/a", "1");
        Collection due = collection("/home/x/due");
        replica(due, "/home/x/duerep");
        Collection fresh = new Collection();
        fresh.setDirectory("/home/x/fresh");
        // A lastSync of now keeps this collection from being due, while the other has never
        // synced.
        fresh.setLastSync(new Date());
        PersistUtil.persist(fresh);
        replica(fresh, "/home/x/freshrep");
        rm.setCheckTime(1);
        // Runs the timer task once on this thread instead of on a timer.
        new ReplicationTimerTask().run();
        awaitEnd(due, 1);
        assertTrue(file("/home/x/duerep/a").exists());
        assertFalse(file("/home/x/freshrep/a").exists());
    }

    @Test
    public void ignoresMissingOrMalformedIds() throws Exception {
        // A malformed or missing id still redirects to Status and starts no threads.
        verify(call(new StartSyncServlet(), request("collectionid", "abc"))).sendRedirect("Status");
        verify(call(new StopSyncServlet(), request())).sendRedirect("Status");
        verify(call(new ResetConnectionServlet(), request("replica", "x", "worker", "0"))).sendRedirect("Status");
        assertEquals(0, rm.getRunningThreads());
    }
}
