/*
 * Stand-in for the SRB client's account, written for this project: the SRB grid and its client
 * library cannot be had here. It holds the connection details that SRBFileSystem uses.
 */
package edu.sdsc.grid.io.srb;

public class SRBAccount {
    private final String host;
    private final int port;
    private final String user;
    private final String defaultResource;

    public SRBAccount(String host, int port, String user, String password, String homeDirectory,
            String domain, String defaultResource, String zone) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.defaultResource = defaultResource;
    }

    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        return user + "@" + host + ":" + port + " (" + defaultResource + ")";
    }
}
