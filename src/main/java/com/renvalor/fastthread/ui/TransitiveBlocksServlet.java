/*
 * Returns a JSON string built by depth-first traversal from one node of an analysis's transitive
 * lock chains. doProcess looks the analysis up in the session by dumpId and parses nId.
 * buildTranistiveNodeJSON then searches the root node list for that id. The content type is
 * text/html although the body is the JSON string.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.framework.tree.DepthFirstTraverser;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransitiveBlocksServlet extends HttpServlet
{
	private static final Logger s_logger = LogManager.getLogger(TransitiveBlocksServlet.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		doProcess(request, response);
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		doProcess(request, response);
	}


	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		// Creates a session if none exists before the analysis is read from it.
		request.getSession(true);
		response.setContentType("text/html");
		PrintWriter writer = response.getWriter();

		String dumpId = request.getParameter("dumpId");
		// A missing or non-numeric dumpId throws NumberFormatException here, outside any catch, so
		// it propagates out of doProcess.
		AnalysisResult result = SessionReportManager.getAnalysisResultFromSession(request,
				Integer.valueOf(dumpId));
		if (result == null) {
			writer.println("Error. Sorry, couldn't handle your request!");
			return;
		}

		String nodeId = request.getParameter("nId");
		Integer nId = null;
		// A missing or non-numeric nId writes an error line, logs the raw value and stops.
		try {
			nId = Integer.valueOf(nodeId);
		}
		catch (Exception e) {
			writer.println("Error. Sorry, couldn't handle your request");
			s_logger.error("Couldn't generate Node Id: " + nodeId + ", " + ExceptionUtil.getDetails(e));
			return;
		}

		String json = buildTranistiveNodeJSON(result.getTransitiveLocks(), nId);
		writer.println(json);
	}

	/**
	 * Only the top-level entries of the list are compared and the first match wins; with no match
	 * the result is an empty string, so the writer sends just a line break.
	 */
	protected String buildTranistiveNodeJSON(List<Node<FThread>> transitiveLocks, Integer nId) {
		StringBuilder json = new StringBuilder();
		for (Node<FThread> n : transitiveLocks) {
			if (nId.equals(n.getId())) {
				DepthFirstTraverser<FThread> traverser = new DepthFirstTraverser<>();
				json.append(traverser.traverseBuildJsonString(n));
				break;
			}
		}
		return json.toString();
	}
}
