package edu.miridex.srb.connection;

import edu.sdsc.grid.io.srb.SRBAccount;
import edu.sdsc.grid.io.srb.SRBFileSystem;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * Hands SRB connections of one account to the replication threads. The first connection is
 * opened at once, so an account that cannot be reached is refused when the pool is made.
 */
public class ConnectionPool {
    private static final Logger LOG = Logger.getLogger(ConnectionPool.class);
    private final SRBAccount account;
    private final LinkedList<SRBFileSystem> idle = new LinkedList<SRBFileSystem>();


    public ConnectionPool(SRBAccount account) throws ConnectionException {
        this.account = account;
        // This connection waits in idle for the first getConnection call.
        idle.add(connect());
    }


    /**
     * @return an idle connection, or a new one when none is idle
     */
    public synchronized SRBFileSystem getConnection() throws ConnectionException {
        // A new connection is opened only when idle is empty. The method is synchronized so two
        // threads never take the same idle connection.
        return idle.isEmpty() ? connect() : idle.removeFirst();
    }


    /**
     * Closes a connection and opens a fresh one in its place; when none can be opened, the
     * closed one is given back and the next operation on it fails
     */
    public SRBFileSystem resetConnection(SRBFileSystem old) {
        // The new connection is not added to idle. The caller keeps it in place of old.
        old.close();

        try {
            return connect();
        } catch (ConnectionException e) {
            LOG.error("Cannot reopen connection", e);
            return old;
        }
    }


    /**
     * The host is added to the message so the failing account can be seen in the log.
     */
    private SRBFileSystem connect() throws ConnectionException {
        try {
            return new SRBFileSystem(account);
        } catch (IOException e) {
            throw new ConnectionException("Cannot connect to " + account.getHost() + ": " + e, e);
        }
    }
}
