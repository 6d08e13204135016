package edu.miridex.srb.monitor.replication;

import edu.miridex.srb.util.StringUtil;

import java.util.Timer;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * ContextListener mainly for the initialization and setup of system-wide
 * replication threads.  The two servlet parameters read are checkPeriod
 * (in days)
 * which dictates how long to wait between synchronizations, and maxTasks which
 * indicates the maximum number of replication threads actively running. A
 * timer task calls the <code>startupReplication()</code> method of the
 * <code>ReplicationMonitor</code> object, which runs it in its own thread. By spawning a
 * separate thread of execution the jsp can be skipped back to and the
 * monitor can report on execution status.
 */
public class ReplicationContextListener implements ServletContextListener {
    private static final Logger LOG =
            Logger.getLogger(ReplicationContextListener.class);
    public static final String INIT_CHECKPERIOD = "checkPeriod";
    public static final String INIT_MAXTASKS = "maxTasks";
    private static Timer checkTimer = null;


    public void contextInitialized(ServletContextEvent event) {
        ServletContext ctx = event.getServletContext();

        // set max workers
        if (StringUtil.isValidInt(ctx.getInitParameter(INIT_MAXTASKS))) {
            int max = Integer.parseInt(ctx.getInitParameter(INIT_MAXTASKS));
            ReplicationMonitor.getReplicationMonitor().setMaxTasks(max);
        }

        // start the timer to begin replication
        if (StringUtil.isValidInt(ctx.getInitParameter(INIT_CHECKPERIOD))) {
            int checkTime = Integer.parseInt(ctx.getInitParameter(
                    INIT_CHECKPERIOD));
            checkTimer = new Timer();
            // The timer checks for due collections every 60000 ms, starting 60000 ms after startup.
            checkTimer.schedule(new ReplicationTimerTask(), 60000, 60000);
            ReplicationMonitor.getReplicationMonitor().setCheckTime(checkTime);
        } else {
            // A check time of 0 turns off the timed check in ReplicationTimerTask.
            ReplicationMonitor.getReplicationMonitor().setCheckTime(0);
        }
    }


    public void contextDestroyed(ServletContextEvent event) {
        if (checkTimer != null) {
            // Cancelling stops the pending timer task only; replications that are already running
            // are not shut down.
            checkTimer.cancel();
        }
    }
}
