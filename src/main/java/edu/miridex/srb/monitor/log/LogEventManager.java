/*
 * Records sync events. Each public method fixes the LogEnum kind and builds the description text.
 * log then fills a LogEvent with that data and the current time, and persists it in its own
 * transaction on the caller's EntityManager. Replica events take their collection from the
 * replica, while master file events carry only the collection.
 */
package edu.miridex.srb.monitor.log;

import edu.miridex.srb.monitor.resource.Collection;
import edu.miridex.srb.monitor.resource.Replica;

import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Writes each event in its own transaction on the given EntityManager
 */
public class LogEventManager {
    private final EntityManager em;


    public LogEventManager(EntityManager em) {
        this.em = em;
    }


    /**
     * The description names the replica's target directory.
     */
    public void startReplication(Replica r, long session) {
        log(LogEnum.START_REPLICATION, r.getCollection(), r, null, session,
                "Replication started to " + r.getDirectory());
    }


    public void endReplication(Replica r, String message, long session) {
        log(LogEnum.END_REPLICATION, r.getCollection(), r, null, session, message);
    }


    /**
     * The exception's text follows the message, as "message: exception".
     */
    public void abortSite(Replica r, long session, String message, Exception e) {
        log(LogEnum.ABORT_SITE, r.getCollection(), r, null, session, message + ": " + e);
    }


    public void startReplica(Replica r, String path, boolean recopy, long session) {
        log(LogEnum.START_REPLICA, r.getCollection(), r, path, session,
                recopy ? "Recopying replica" : "Copying new replica");
    }


    public void finishReplica(Replica r, String path, long session) {
        log(LogEnum.FINISH_REPLICA, r.getCollection(), r, path, session, "Replica copied");
    }


    /**
     * aborted picks the prefix, e.g. "Copy aborted: " followed by the exception's text.
     */
    public void errorCopying(Replica r, String path, boolean aborted, Exception e,
            long session) {
        log(LogEnum.ERROR_COPYING, r.getCollection(), r, path, session,
                (aborted ? "Copy aborted: " : "Copy failed: ") + e);
    }


    /**
     * Builds e.g. "Cannot list master directory, skipped: " plus the exception's text when master
     * and aborting are both true, or "Cannot list replica directory: " when both are false.
     */
    public void errorListing(Replica r, String path, boolean aborting, boolean master,
            Exception e, long session) {
        log(LogEnum.ERROR_LISTING, r.getCollection(), r, path, session,
                "Cannot list " + (master ? "master" : "replica") + " directory" +
                (aborting ? ", skipped: " : ": ") + e);
    }


    public void foundNewMasterFile(String path, Collection c, long session) {
        log(LogEnum.NEW_MASTER_FILE, c, null, path, session, "New master file");
    }


    public void masterFileOnline(String path, Collection c, long session) {
        log(LogEnum.MASTER_FILE_ONLINE, c, null, path, session, "Master file back online");
    }


    public void masterFileOffline(String path, Collection c, long session) {
        log(LogEnum.MASTER_FILE_OFFLINE, c, null, path, session, "Master file offline");
    }


    public void existingReplica(Replica r, String path, boolean recovered, long session) {
        log(LogEnum.EXISTING_REPLICA, r.getCollection(), r, path, session,
                recovered ? "Replica recovered" : "Existing replica found");
    }


    /**
     * path is null for events about a whole replica. Since begin is called here, a transaction
     * already active on em makes it throw.
     */
    private void log(LogEnum type, Collection c, Replica r, String path, long session,
            String description) {
        LogEvent le = new LogEvent();
        le.setCollection(c);
        le.setReplica(r);
        le.setDate(new Date());
        le.setLogType(type.getType());
        le.setPath(path);
        le.setSession(session);
        le.setDescription(description);

        EntityTransaction trans = em.getTransaction();
        trans.begin();
        em.persist(le);
        trans.commit();
    }
}
