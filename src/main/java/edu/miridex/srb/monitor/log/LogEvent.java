/*
 * Persistent sync event, written through setters only. It holds a collection, an optional replica
 * and path, the time it was logged, its kind as a LogEnum number, the session it belongs to and a
 * description.
 */
package edu.miridex.srb.monitor.log;

import edu.miridex.srb.monitor.resource.Collection;
import edu.miridex.srb.monitor.resource.Replica;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One event of a sync; logType is a LogEnum type, session the sync's start time
 */
@Entity
@NamedQueries({
        // Bulk deletes: all events of a collection, including those of its replicas, or all events
        // of one replica.
        @NamedQuery(name = "LogEvent.deleteByCollection", query = "DELETE FROM LogEvent e WHERE e.collection = :coll"),
        @NamedQuery(name = "LogEvent.deleteByReplica", query = "DELETE FROM LogEvent e WHERE e.replica = :replica") })
public class LogEvent {
    @Id
    @GeneratedValue
    private long id;
    @ManyToOne
    private Collection collection;
    @ManyToOne
    private Replica replica;
    // Set by the manager to the moment the event is written.
    @Temporal(TemporalType.TIMESTAMP)
    private Date date;
    private int logType;
    private String path;
    // Every event written with the same session value shares it, so the value groups events by
    // run.
    private long session;
    // The column definition allows 4000 characters.
    @Column(length = 4000)
    private String description;


    public void setCollection(Collection collection) {
        this.collection = collection;
    }


    public void setReplica(Replica replica) {
        this.replica = replica;
    }


    public void setDate(Date date) {
        this.date = date;
    }


    public void setLogType(int logType) {
        this.logType = logType;
    }


    public void setPath(String path) {
        this.path = path;
    }


    public void setSession(long session) {
        this.session = session;
    }


    public void setDescription(String description) {
        this.description = description;
    }
}
