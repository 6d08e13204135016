/*
 * Persistent record of one monitored path. Master items have a null replica, while replica items
 * point at their replica and also carry its collection. The manager in this package creates them
 * with lastSeen stamped now and finds them by path plus owner.
 */
package edu.miridex.srb.monitor.items;

import edu.miridex.srb.monitor.resource.Collection;
import edu.miridex.srb.monitor.resource.Replica;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A file or directory of a collection's master (no replica) or a file of one replica, with the
 * state it was last seen in: 'A' active, 'O' offline
 */
@Entity
@NamedQueries({
        // Bulk deletes: one clears every item of a collection, masters and replicas alike; the
        // other clears the items of a single replica.
        @NamedQuery(name = "MonitoredItem.deleteByCollection", query = "DELETE FROM MonitoredItem m WHERE m.collection = :coll"),
        @NamedQuery(name = "MonitoredItem.deleteByReplica", query = "DELETE FROM MonitoredItem m WHERE m.replica = :replica") })
public class MonitoredItem {
    @Id
    @GeneratedValue
    private long id;
    /** relative to the collection directory */
    private String path;
    // Set for master items; replica items are created with null here.
    private String parentPath;
    private boolean directory;
    private char state;
    @ManyToOne
    private Collection collection;
    @ManyToOne
    private Replica replica;
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastSeen;


    // Needed by JPA to build loaded rows.
    protected MonitoredItem() {
    }


    // Package-private, so only code in this package, such as the manager, creates items; lastSeen
    // starts at creation time.
    MonitoredItem(String path, String parentPath, boolean directory,
            Collection collection, Replica replica, char state) {
        this.path = path;
        this.parentPath = parentPath;
        this.directory = directory;
        this.collection = collection;
        this.replica = replica;
        this.state = state;
        this.lastSeen = new Date();
    }


    public String getPath() {
        return path;
    }


    public char getState() {
        return state;
    }


    // Changes only this object; the database is changed only if the object is managed when its
    // transaction commits.
    public void setState(char state) {
        this.state = state;
    }
}
