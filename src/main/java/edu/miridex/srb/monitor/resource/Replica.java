/*
 * Persistent replication target belonging to one collection. It holds SRB connection settings
 * (mcat, port, user name, password, domain, zone), resource names, a directory and a thread count.
 * Equality and hashing use the database id only.
 */
package edu.miridex.srb.monitor.resource;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

/**
 * An SRB account, resource list and target directory that a collection is copied to
 */
@Entity
@NamedQueries({
		// One query lists a collection's replicas in id order; the other deletes all of them in
		// bulk.
		@NamedQuery(name = "Replica.listReplicasForCollection", query = "SELECT r FROM Replica r WHERE r.collection = :coll ORDER BY r.id"),
		@NamedQuery(name = "Replica.deleteReplicasForCollection", query = "DELETE FROM Replica r WHERE r.collection = :coll") })
public class Replica {

	@Id
	@GeneratedValue
	private long id;

	// The owning collection; the named queries of this class filter on this link.
	@ManyToOne
	private Collection collection;

	private String mcat;

	private int port;

	private String username;

	private String password;

	private String domain;

	private String zone;

	/** comma-separated resource names */
	private String resource;

	private String directory;

	// Stored as given; nothing in this class checks its range.
	private int threads;

	public long getId() {
		return id;
	}

	public Collection getCollection() {
		return collection;
	}

	public void setCollection(Collection collection) {
		this.collection = collection;
	}

	public String getMcat() {
		return mcat;
	}

	public void setMcat(String mcat) {
		this.mcat = mcat;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public int getThreads() {
		return threads;
	}

	public void setThreads(int threads) {
		this.threads = threads;
	}

	// Matches by id alone, like Collection, so a replica from another EntityManager with the same
	// id is equal; unsaved replicas share id 0.
	@Override
	public boolean equals(Object o) {
		return (o instanceof Replica) && ((Replica) o).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
