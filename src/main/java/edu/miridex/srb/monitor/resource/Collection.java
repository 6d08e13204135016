/*
 * Persistent master collection. Identity is by database id alone, so two loaded copies of the same
 * row compare equal and hash alike.
 */
package edu.miridex.srb.monitor.resource;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A master directory whose files are kept in step on its replicas
 */
@Entity
@NamedQuery(name = "Collection.listAllCollections", query = "SELECT c FROM Collection c ORDER BY c.name")
public class Collection {

	/**
	 * Generated on persist; stays 0 until then.
	 */
	@Id
	@GeneratedValue
	private long id;

	private String name;

	private String directory;

	@Temporal(TemporalType.TIMESTAMP)
	private Date lastSync;

	/** 'N' until a sync finishes, then 'A' */
	private char state = 'N';

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public Date getLastSync() {
		return lastSync;
	}

	public void setLastSync(Date lastSync) {
		this.lastSync = lastSync;
	}

	public char getState() {
		return state;
	}

	public void setState(char state) {
		this.state = state;
	}

	/**
	 * Compares ids only, so changes to name, directory or state do not affect equality or the
	 * hash.
	 */
	@Override
	public boolean equals(Object o) {
		return (o instanceof Collection) && ((Collection) o).id == id;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id);
	}
}
