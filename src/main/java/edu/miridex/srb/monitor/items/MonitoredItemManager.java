/*
 * Reads and writes MonitoredItem rows through one EntityManager supplied by the caller. It offers
 * lookups by path, lists of items not seen since a date, inserts and state updates. A replica item
 * is matched by its replica, and a master item by its collection with a null replica. The caller
 * owns the EntityManager and closes it. Each write begins its own transaction, so no transaction
 * may be active on it when a write method is called.
 */
package edu.miridex.srb.monitor.items;

import edu.miridex.srb.monitor.resource.Collection;
import edu.miridex.srb.monitor.resource.Replica;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

/**
 * Finds and records monitored items. Each change stamps the item as seen now and commits in its
 * own transaction; state changes are bulk updates, so an item already loaded keeps the state it
 * was read with.
 */
public class MonitoredItemManager {
    /**
     * Shared WHERE fragments, used by both lookups and updates, so that a lookup and an update
     * with the same path and owner reach the same rows.
     */
    private static final String REPLICA_ITEM = "m.path = :path AND m.replica = :replica";
    private static final String MASTER_ITEM =
            "m.path = :path AND m.collection = :coll AND m.replica IS NULL";
    private final EntityManager em;


    public MonitoredItemManager(EntityManager em) {
        this.em = em;
    }


    /**
     * Returns the replica's items whose lastSeen is strictly earlier than date; any insert or
     * update sets lastSeen to now, which removes the item from the result for an earlier date.
     */
    public List<MonitoredItem> listReplicasBefore(Replica r, Date date) {
        return em.createQuery("SELECT m FROM MonitoredItem m WHERE m.replica = :replica" +
                " AND m.lastSeen < :date", MonitoredItem.class)
                .setParameter("replica", r).setParameter("date", date).getResultList();
    }


    public List<MonitoredItem> listMastersBefore(Collection c, Date date) {
        return em.createQuery("SELECT m FROM MonitoredItem m WHERE m.collection = :coll" +
                " AND m.replica IS NULL AND m.lastSeen < :date", MonitoredItem.class)
                .setParameter("coll", c).setParameter("date", date).getResultList();
    }


    /**
     * Returns the first match, or null when the path has no item for this replica.
     */
    public MonitoredItem getReplicaItem(String path, Replica r) {
        return first(em.createQuery("SELECT m FROM MonitoredItem m WHERE " + REPLICA_ITEM,
                MonitoredItem.class).setParameter("path", path).setParameter("replica", r)
                .getResultList());
    }


    public MonitoredItem getMasterByPath(String path, Collection c) {
        return first(em.createQuery("SELECT m FROM MonitoredItem m WHERE " + MASTER_ITEM,
                MonitoredItem.class).setParameter("path", path).setParameter("coll", c)
                .getResultList());
    }


    /**
     * The replica's collection is stored as well, so collection-wide deletes also reach replica
     * items; replica items are never directories and have no parent path.
     */
    public void addReplicaItem(String path, Replica r, char state) {
        add(new MonitoredItem(path, null, false, r.getCollection(), r, state));
    }


    public void addMasterItem(String path, String parentPath, boolean isDirectory,
            Collection c, char state) {
        add(new MonitoredItem(path, parentPath, isDirectory, c, null, state));
    }


    public void setReplicaOffline(String path, Replica r) {
        update(REPLICA_ITEM, 'O', path, "replica", r);
    }


    public void setReplicaActive(String path, Replica r) {
        update(REPLICA_ITEM, 'A', path, "replica", r);
    }


    /**
     * Unlike the replica setters, this takes any state the caller passes.
     */
    public void setMasterState(String path, Collection c, char state) {
        update(MASTER_ITEM, state, path, "coll", c);
    }


    /**
     * With no ORDER BY in the queries, which row is returned among duplicates is not fixed.
     */
    private static MonitoredItem first(List<MonitoredItem> items) {
        return items.isEmpty() ? null : items.get(0);
    }


    private void add(MonitoredItem item) {
        EntityTransaction trans = em.getTransaction();
        trans.begin();
        em.persist(item);
        trans.commit();
    }


    /**
     * Updates every row matching where, with path and owner bound. ownerParam must match the
     * fragment: "replica" for REPLICA_ITEM and "coll" for MASTER_ITEM. A path with no row changes
     * nothing and raises no error.
     */
    private void update(String where, char state, String path, String ownerParam,
            Object owner) {
        EntityTransaction trans = em.getTransaction();
        trans.begin();
        Query q = em.createQuery("UPDATE MonitoredItem m SET m.state = :state," +
                " m.lastSeen = :date WHERE " + where);
        q.setParameter("state", state).setParameter("date", new Date())
                .setParameter("path", path).setParameter(ownerParam, owner).executeUpdate();
        trans.commit();
    }
}
