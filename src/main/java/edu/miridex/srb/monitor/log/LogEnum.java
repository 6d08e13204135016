/*
 * Fixed event kinds, each with the integer stored in LogEvent rows.
 */
package edu.miridex.srb.monitor.log;

/**
 * The kinds of LogEvent; the type is what LogEvent.logType stores
 */
public enum LogEnum {
    START_REPLICATION(1),
    END_REPLICATION(2),
    ABORT_SITE(3),
    START_REPLICA(4),
    FINISH_REPLICA(5),
    ERROR_COPYING(6),
    ERROR_LISTING(7),
    NEW_MASTER_FILE(8),
    MASTER_FILE_ONLINE(9),
    MASTER_FILE_OFFLINE(10),
    EXISTING_REPLICA(11),
    REPLICA_FILE_MISSING(12),
    MASTER_FILE_MISSING(13);

    /**
     * Saved events refer to these numbers, so they must stay stable, and a new kind needs a new
     * number.
     */
    private final int type;


    LogEnum(int type) {
        this.type = type;
    }


    public int getType() {
        return type;
    }
}
