/*
 * Resets the open SRB connections of a running replication. The replica id selects that replica's
 * listener. A non-empty "dlt" parameter resets the directory-list thread's connection, and a valid
 * "worker" index resets that worker task's connection. The response always redirects to Status.
 */
package edu.miridex.srb.monitor.replication;

import edu.miridex.srb.monitor.EntityManagerServlet;
import edu.miridex.srb.monitor.resource.Replica;
import edu.miridex.srb.replication.ReplicationQueue;
import edu.miridex.srb.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResetConnectionServlet extends EntityManagerServlet {
    public final static String PARAM_REPLICA = "replica";
    public final static String PARAM_DLT = "dlt";
    public final static String PARAM_WORKER_THREAD = "worker";


    @Override
    protected void processRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // grab desired resources
        if (StringUtil.isValidLong(request.getParameter(PARAM_REPLICA))) {
            long repId = Long.parseLong(request.getParameter(PARAM_REPLICA));
            // em comes from EntityManagerServlet; an unknown id yields null, and the request then
            // does nothing.
            Replica r = em.find(Replica.class, repId);

            // Nothing is reset unless the monitor holds a listener for this replica.
            if ((r != null) &&
                    ReplicationMonitor.getReplicationMonitor().isReplicating(r)) {
                ReplicationMonitor rm = ReplicationMonitor.getReplicationMonitor();
                CombinedReplicationListener crl = rm.getReplicationListener(r);

                if (!StringUtil.isEmpty(request.getParameter(PARAM_DLT))) {
                    crl.getContext().getDirectoryListThread().resetOpenConnection();
                }

                if (StringUtil.isValidInt(request.getParameter(PARAM_WORKER_THREAD))) {
                    int workerInt = Integer.parseInt(request.getParameter(
                            PARAM_WORKER_THREAD));
                    ReplicationQueue queue = crl.getContext()
                            .getReplicationQueue();

                    // Out-of-range indexes are ignored; with 4 workers, only 0 to 3 are accepted,
                    // so "4" or "-1" does nothing.
                    if ((workerInt >= 0) && (workerInt < queue.getWorkerSize())) {
                        queue.getWorkerTasks().get(workerInt).resetOpenConnection();
                    }
                }
            }
        }

        // Redirects to Status whether or not anything was reset, so bad parameters are silently
        // ignored.
        response.sendRedirect("Status");
    }
}
