/*
 * Serves the form that creates, edits and deletes replicas of a collection. An existing replica is
 * found by its positive id. Otherwise a new one is built and attached to the collection named by
 * collectionid, which must exist. In both cases request values are copied onto the bean first. The
 * bean is saved only if the required connection fields are present and a connection pool can be
 * built from the account derived from it; otherwise the modify page is shown again. Deletion
 * removes dependent rows and redirects to the owning collection.
 */
package edu.miridex.srb.monitor.resource;

import edu.sdsc.grid.io.srb.SRBAccount;
import edu.miridex.srb.connection.ConnectionException;
import edu.miridex.srb.connection.ConnectionPool;
import edu.miridex.srb.monitor.EntityManagerServlet;
import edu.miridex.srb.monitor.action.PersistUtil;
import edu.miridex.srb.monitor.replication.ReplicationMonitor;
import edu.miridex.srb.util.StringUtil;

import java.io.IOException;

import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Creates and modifies replica
 */
public class ManageReplicaServlet extends EntityManagerServlet {

	private static final Logger LOG = Logger.getLogger(ManageReplicaServlet.class);

	private static final String PARAM_COLLECTION = "collectionid";

	private static final String PARAM_ID = "id";

	private static final String PARAM_USER = "username";

	private static final String PARAM_PASS = "password";

	private static final String PARAM_MCAT = "mcat";

	private static final String PARAM_PORT = "port";

	private static final String PARAM_ZONE = "zone";

	private static final String PARAM_DOMAIN = "domain";

	private static final String PARAM_RESOURCE = "destresource";

	private static final String PARAM_DEST = "destdir";

	private static final String PARAM_REMOVE = "remove";

	private static final String PARAM_THREADS = "threads";

	private static final String PAGE_REPLICA = "replica";

	private static final String PAGE_COLLECTION = "collection";

	private static final String PAGE_ERROR = "error";

	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		long id = -1;
		Replica replica;
		RequestDispatcher dispatcher;
		// Short-circuiting means parseLong runs only on a valid long, and an id of 0 or below goes
		// to the create path.
		if (StringUtil.isValidLong(request.getParameter(PARAM_ID))
				&& (id = Long.parseLong(request.getParameter(PARAM_ID))) > 0 && /* id, try and find existing */
				(replica = em.find(Replica.class, id)) != null) {
			/*
			 * editing an existing replica
			 */
			populateReplica(request, replica);
			request.setAttribute(PAGE_REPLICA, replica);
			request.setAttribute(PAGE_COLLECTION, replica.getCollection());
			/*
			 * delete action
			 */
			if (!StringUtil.isEmpty(request.getParameter(PARAM_REMOVE))
					&& request.getParameter(PARAM_REMOVE).toLowerCase().equals("yes")) {
				LOG.debug("Removing replica");
				/*
				 * redirect user back to their collection
				 */
				response.sendRedirect("ManageCollection?id=" + replica.getCollection().getId());
				/*
				 * delete all events and monitored items before deleting the
				 * replica they reference
				 */
				EntityTransaction trans = em.getTransaction();
				// The redirect above is issued first. The deletion then clears the log events and
				// monitored items that reference the replica before removing it, all in one
				// transaction.
				trans.begin();
				Query q = em.createNamedQuery("LogEvent.deleteByReplica");
				q.setParameter("replica", replica);
				q.executeUpdate();
				q = em.createNamedQuery("MonitoredItem.deleteByReplica");
				q.setParameter("replica", replica);
				q.executeUpdate();
				em.remove(replica);
				trans.commit();
				// Return here so that the forward below is not attempted after the redirect.
				return;
			}
			/*
			 * updating action
			 */
			if (checkParameters(request) && checkConnection(request, replica)) {
				// Reached only when the required fields are present and the connection test
				// succeeded, and then the populated managed bean is merged.
				LOG.debug("Merging replica bean");
				EntityTransaction trans = em.getTransaction();
				trans.begin();
				em.merge(replica);
				trans.commit();
				dispatcher = request.getRequestDispatcher("replicafinish.jsp");
			} else {
				dispatcher = request.getRequestDispatcher("replicamodify.jsp");
			}
		} else {
			/*
			 * creating a new replica, find enclosing collection
			 */
			Replica newReplica = new Replica();
			populateReplica(request, newReplica);
			request.setAttribute(PAGE_REPLICA, newReplica);
			// get collection bean via parameter collectionid
			Collection collection;
			// The collection id must parse and match a row. Otherwise the request fails with a
			// ServletException instead of showing the form.
			if (!StringUtil.isValidLong(request.getParameter(PARAM_COLLECTION))
					|| (collection = em.find(Collection.class,
							Long.parseLong(request.getParameter(PARAM_COLLECTION)))) == null) {
				throw new ServletException("Invalid collection id supplied");
			}
			newReplica.setCollection(collection);
			request.setAttribute(PAGE_COLLECTION, collection);
			// The bean is linked to its collection before the connection test and the persist, so
			// the saved replica carries that reference.
			if (checkParameters(request) && checkConnection(request, newReplica)) {
				LOG.debug("Replica good, persisting");
				// persist the new bean
				PersistUtil.persist(newReplica);
				dispatcher = request.getRequestDispatcher("replicafinish.jsp");
			} else {
				LOG.debug("Bad replica, missing params or cannot connect");
				dispatcher = request.getRequestDispatcher("replicamodify.jsp");
			}
		}
		dispatcher.forward(request, response);

	}

	/**
	 * Requires user, password, domain, mcat, zone, resource and destination to be non-empty, and
	 * port to be a valid int. Threads is not required here.
	 */
	public boolean checkParameters(HttpServletRequest req) {
		return !StringUtil.isEmpty(req.getParameter(PARAM_USER))
				&& !StringUtil.isEmpty(req.getParameter(PARAM_PASS))
				&& !StringUtil.isEmpty(req.getParameter(PARAM_DOMAIN))
				&& !StringUtil.isEmpty(req.getParameter(PARAM_MCAT))
				&& StringUtil.isValidInt(req.getParameter(PARAM_PORT))
				&& !StringUtil.isEmpty(req.getParameter(PARAM_ZONE))
				&& !StringUtil.isEmpty(req.getParameter(PARAM_RESOURCE))
				&& !StringUtil.isEmpty(req.getParameter(PARAM_DEST));
	}

	/**
	 * Populates a replica using the values holding in the request
	 * 
	 * @param req
	 *            Request with replica vars
	 * @param res
	 *            Populated replica
	 */
	public void populateReplica(HttpServletRequest req, Replica res) {
		/*
		 * connection info
		 */
		if (!StringUtil.isEmpty(req.getParameter(PARAM_USER)))
			res.setUsername(req.getParameter(PARAM_USER));
		if (!StringUtil.isEmpty(req.getParameter(PARAM_PASS)))
			res.setPassword(req.getParameter(PARAM_PASS));
		if (!StringUtil.isEmpty(req.getParameter(PARAM_DOMAIN)))
			res.setDomain(req.getParameter(PARAM_DOMAIN));
		if (!StringUtil.isEmpty(req.getParameter(PARAM_MCAT)))
			res.setMcat(req.getParameter(PARAM_MCAT));
		// A valid port overrides the current one, and otherwise a value below 1 becomes 5544.
		// Example: a new replica with no port gets 5544, while an edited replica at 6000 keeps
		// 6000.
		if (StringUtil.isValidInt(req.getParameter(PARAM_PORT))) {
			res.setPort(Integer.parseInt(req.getParameter(PARAM_PORT)));
		} else if (res.getPort() < 1) {
			res.setPort(5544); // default port
		}
		// Threads follow the same rule and default to 2 when no valid value is given and the
		// current count is below 1.
		if (StringUtil.isValidInt(req.getParameter(PARAM_THREADS))) {
			res.setThreads(Integer.parseInt(req.getParameter(PARAM_THREADS)));
		} else if (res.getThreads() < 1) {
			res.setThreads(2);
		}
		if (!StringUtil.isEmpty(req.getParameter(PARAM_ZONE)))
			res.setZone(req.getParameter(PARAM_ZONE));
		/*
		 * replication specific info
		 */
		if (!StringUtil.isEmpty(req.getParameter(PARAM_RESOURCE)))
			res.setResource(req.getParameter(PARAM_RESOURCE));
		if (!StringUtil.isEmpty(req.getParameter(PARAM_DEST)))
			res.setDirectory(req.getParameter(PARAM_DEST));
	}

	/**
	 * Tests the replica's settings by building an SRB account from it and constructing a
	 * connection pool. The pool itself is discarded; only whether construction throws matters.
	 */
	public boolean checkConnection(HttpServletRequest req, Replica r) {
		SRBAccount account = ReplicationMonitor.createAccountFromReplica(r);
		try {
			new ConnectionPool(account);
		} catch (ConnectionException ex) {
			LOG.error("Cannot connect", ex);
			// The exception message is handed to the modify page under the error attribute.
			req.setAttribute(PAGE_ERROR, ex.getMessage());
			return false;
		}
		return true;
	}

}
