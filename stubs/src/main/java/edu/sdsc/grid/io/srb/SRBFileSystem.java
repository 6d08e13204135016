/*
 * Stand-in for an SRB grid connection, written for this project: the SRB grid and its client
 * library cannot be had here. Connecting resolves the account's host, as a real connection
 * would; the SRB paths are then served from the local folder named by the system property
 * srb.root (default: the folder srb in java.io.tmpdir).
 */
package edu.sdsc.grid.io.srb;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

public class SRBFileSystem {
    private final File root;
    private volatile boolean closed;

    public SRBFileSystem(SRBAccount account) throws IOException {
        // Only resolves the host; the real one logs in.
        InetAddress.getByName(account.getHost());
        root = new File(System.getProperty("srb.root",
                new File(System.getProperty("java.io.tmpdir"), "srb").getPath()));
    }

    public void close() {
        closed = true;
    }

    File localFile(String path) throws IOException {
        if (closed) {
            throw new IOException("Connection closed");
        }
        return new File(root, path);
    }
}
