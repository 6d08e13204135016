/*
 * Serves the status page. It reads every collection through the request's EntityManager and
 * attaches the cached counts and the monitor's running flag for each collection id. When a valid
 * collection id is given, it also adds that collection's replicas and the listeners of those
 * replicating. It then forwards everything to status.jsp.
 */
package edu.miridex.srb.monitor;

import edu.miridex.srb.monitor.replication.CombinedReplicationListener;
import edu.miridex.srb.monitor.replication.ReplicationMonitor;
import edu.miridex.srb.monitor.resource.Collection;
import edu.miridex.srb.monitor.resource.Replica;
import edu.miridex.srb.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the collections with their counts and running syncs, and the replicas of the collection
 * chosen by collectionid with the progress of those replicating
 */
public class StatusServlet extends EntityManagerServlet {

	public static final String PARAM_COLLECTION = "collectionid";

	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		ReplicationMonitor rm = ReplicationMonitor.getReplicationMonitor();
		List<Collection> collections = em.createNamedQuery("Collection.listAllCollections", Collection.class)
				.getResultList();
		// Keyed by collection id, so the page can look up each collection's figures.
		Map<Long, long[]> counts = new HashMap<Long, long[]>();
		Map<Long, Boolean> running = new HashMap<Long, Boolean>();
		for (Collection c : collections) {
			counts.put(c.getId(), CollectionCountContext.getCounts(c));
			running.put(c.getId(), rm.isReplicating(c));
		}
		request.setAttribute("collections", collections);
		request.setAttribute("counts", counts);
		request.setAttribute("running", running);

		Collection collection;
		// A non-numeric parameter, or an id with no stored collection, skips the detail section;
		// the page then gets no collection, replicas or listeners attributes.
		if (StringUtil.isValidLong(request.getParameter(PARAM_COLLECTION))
				&& (collection = em.find(Collection.class, Long.parseLong(request.getParameter(PARAM_COLLECTION)))) != null) {
			List<Replica> replicas = rm.listReplicas(collection);
			Map<Long, CombinedReplicationListener> listeners = new HashMap<Long, CombinedReplicationListener>();
			for (Replica r : replicas) {
				// Only replicas being replicated now get a listener entry, so a missing key marks
				// an idle replica.
				if (rm.isReplicating(r)) {
					listeners.put(r.getId(), rm.getReplicationListener(r));
				}
			}
			request.setAttribute("collection", collection);
			request.setAttribute("replicas", replicas);
			request.setAttribute("listeners", listeners);
		}
		// The forward carries all attributes set above to the page.
		request.getRequestDispatcher("status.jsp").forward(request, response);
	}
}
