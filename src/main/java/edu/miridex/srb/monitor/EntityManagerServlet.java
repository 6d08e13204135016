package edu.miridex.srb.monitor;

import edu.miridex.srb.monitor.action.PersistUtil;

import java.io.IOException;

import javax.persistence.EntityManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Opens the EntityManager em for each request and closes it afterwards. Since em is a field of
 * the shared servlet, a servlet serves one request at a time.
 */
public abstract class EntityManagerServlet extends HttpServlet {

	/**
	 * Subclasses may use em only while processRequest runs. It is replaced on the next request.
	 */
	protected EntityManager em;

	protected abstract void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		handle(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		handle(request, response);
	}

	/**
	 * Synchronized because em is shared. Without this, one request could replace or close the
	 * EntityManager another is still using.
	 */
	private synchronized void handle(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		em = PersistUtil.getEntityManager();
		try {
			processRequest(request, response);
		} finally {
			// Closed even when processRequest throws, so a failing request leaves no EntityManager
			// open.
			em.close();
		}
	}
}
