/*
 * Starts a manual replication of one collection chosen by id, then redirects to Status.
 */
package edu.miridex.srb.monitor.replication;

import edu.miridex.srb.monitor.EntityManagerServlet;
import edu.miridex.srb.monitor.resource.Collection;
import edu.miridex.srb.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StartSyncServlet extends EntityManagerServlet {
    public final static String PARAM_COLLECTION = "collectionid";


    @Override
    protected void processRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // grab desired resources
        if (StringUtil.isValidLong(request.getParameter(PARAM_COLLECTION))) {
            long colId = Long.parseLong(request.getParameter(PARAM_COLLECTION));
            // find returns null for an unknown id.
            Collection c = em.find(Collection.class, colId);
            if (c != null) {
                // Returns at once, because the work runs on a separate thread. It is ignored if
                // the collection is already replicating.
                ReplicationMonitor.getReplicationMonitor().startupReplication(c);
            }
        }

        response.sendRedirect("Status");
    }
}
