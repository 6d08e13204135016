/*
 * Serves the form that creates, edits and deletes collections, using the entity manager inherited
 * from EntityManagerServlet. A positive id that matches a stored collection selects the edit path:
 * request values are copied onto the managed entity, its replicas are listed for the page, and
 * then a delete, a merge or a redisplay follows. Any other id goes to the create path, which
 * persists a new bean only when both name and directory are given. The form paths forward to a
 * JSP, while deletion redirects.
 */
package edu.miridex.srb.monitor.resource;

import edu.miridex.srb.monitor.EntityManagerServlet;
import edu.miridex.srb.monitor.action.PersistUtil;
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
 * Creates, modifies and deletes collection replication beans
 */
public class ManageCollectionServlet extends EntityManagerServlet {

	private static final Logger LOG = Logger.getLogger(ManageCollectionServlet.class);

	private static final String PARAM_REMOVE = "remove";

	private static final String PARAM_ID = "id";

	private static final String PARAM_NAME = "name";

	private static final String PARAM_DIR = "directory";

	private static final String PAGE_COLLECTION = "collection";

	private static final String PAGE_REPLICAS = "replicas";

	@Override
	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		long id = -1;
		Collection collection;
		RequestDispatcher dispatcher;
		// The parse runs only after isValidLong succeeds, and an id of 0 or below skips the
		// lookup, so id=-1 leads to the create path.
		if (StringUtil.isValidLong(request.getParameter(PARAM_ID))
				&& (id = Long.parseLong(request.getParameter(PARAM_ID))) > 0 && /* id, try and find existing */
				(collection = em.find(Collection.class, id)) != null) {
			populateCollection(request, collection);
			/*
			 * include bean and replicas that reference this collection
			 */
			request.setAttribute(PAGE_COLLECTION, collection);
			Query listQuery = em.createNamedQuery("Replica.listReplicasForCollection");
			listQuery.setParameter("coll", collection);
			request.setAttribute(PAGE_REPLICAS, listQuery.getResultList());
			/*
			 * delete collection action
			 */
			if (!StringUtil.isEmpty(request.getParameter(PARAM_REMOVE))
					&& request.getParameter(PARAM_REMOVE).toLowerCase().equals("yes")) {
				/*
				 * this will also remove log events, monitored items and
				 * replicas for the collection, all in one transaction
				 */
				LOG.debug("removing " + collection.getName());
				// Deletes run in one transaction with dependents first: log events, monitored
				// items and replicas that reference the collection are removed before the
				// collection row, so no remaining row points at it.
				EntityTransaction trans = em.getTransaction();
				trans.begin();
				// directly delete items for this collection
				Query q = em.createNamedQuery("LogEvent.deleteByCollection");
				q.setParameter("coll", collection);
				q.executeUpdate();
				q = em.createNamedQuery("MonitoredItem.deleteByCollection");
				q.setParameter("coll", collection);
				q.executeUpdate();
				q = em.createNamedQuery("Replica.deleteReplicasForCollection");
				q.setParameter("coll", collection);
				q.executeUpdate();
				em.remove(collection);
				trans.commit();
				/*
				 * redirect to existing status page
				 */
				response.sendRedirect("Status?collectionid=-1");
				// Return here so that the forward at the end is not attempted after the redirect.
				return;
			}
			/*
			 * update collection
			 */
			if (checkParameters(request)) {
				// Both name and directory were supplied, so the values already copied onto the
				// managed entity are merged and committed.
				LOG.debug("updating collection: " + collection.getName());
				EntityTransaction trans = em.getTransaction();
				trans.begin();
				em.merge(collection);
				trans.commit();
				dispatcher = request.getRequestDispatcher("collectionfinish.jsp");
			} else {
				// A bare id with no form values lands here, and the stored collection is shown for
				// editing.
				LOG.debug("loading existing collection: " + collection.getName());
				System.out.println("col name: " + collection.getName() + " dir " + collection.getDirectory());
				dispatcher = request.getRequestDispatcher("collectionmodify.jsp");
			}
		} else {
			/*
			 * creating a new collection
			 */
			Collection newCollection = new Collection();
			populateCollection(request, newCollection);
			request.setAttribute(PAGE_COLLECTION, newCollection);
			// Example: name=A with no directory fails this check and returns to the form with A
			// filled in, and nothing is persisted.
			if (checkParameters(request)) {
				LOG.debug("creating collection: " + newCollection.getName());
				// persist the new bean
				PersistUtil.persist(newCollection);
				dispatcher = request.getRequestDispatcher("collectionfinish.jsp");
			} else {
				dispatcher = request.getRequestDispatcher("collectionmodify.jsp");
			}
		}
		dispatcher.forward(request, response);

	}

	/**
	 * Populates a collection with the values holding in the request
	 * 
	 * @param req
	 *            Request with collection vars
	 * @param col
	 *            Populated collection
	 */
	public void populateCollection(HttpServletRequest req, Collection col) {
		// An empty parameter leaves the existing field unchanged, so a partial form does not blank
		// a stored value.
		if (!StringUtil.isEmpty(req.getParameter(PARAM_NAME))) {
			col.setName(req.getParameter(PARAM_NAME));
		}
		if (!StringUtil.isEmpty(req.getParameter(PARAM_DIR))) {
			col.setDirectory(req.getParameter(PARAM_DIR));
		}
	}

	/**
	 * Reports whether both name and directory are non-empty, and this decides between saving and
	 * redisplaying the form.
	 */
	public boolean checkParameters(HttpServletRequest req) {
		return !StringUtil.isEmpty(req.getParameter(PARAM_NAME))
				&& !StringUtil.isEmpty(req.getParameter(PARAM_DIR));
	}

}
