/*
 * Stops replication for one collection, then redirects to the status page. The redirect is sent
 * even when collectionid is missing or not a long, and in that case nothing is stopped.
 */
package edu.miridex.srb.monitor.replication;

import edu.miridex.srb.monitor.EntityManagerServlet;
import edu.miridex.srb.monitor.resource.Collection;
import edu.miridex.srb.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StopSyncServlet extends EntityManagerServlet {

	public static final String PARAM_COLLECTION = "collectionid";

	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (StringUtil.isValidLong(request.getParameter(PARAM_COLLECTION))) {
			long colId = Long.parseLong(request.getParameter(PARAM_COLLECTION));
			// For an id with no matching row, find returns null, which is passed to the shutdown
			// call as is.
			Collection c = em.find(Collection.class, colId);
			ReplicationMonitor.getReplicationMonitor().shutdownReplication(c);
		}
		response.sendRedirect("Status");
	}

}
