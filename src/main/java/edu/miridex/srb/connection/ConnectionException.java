package edu.miridex.srb.connection;

/**
 * An SRB connection could not be opened
 */
public class ConnectionException extends Exception {

    /**
     * The cause is kept so the library's IOException stays reachable from the caught exception.
     */
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
