/*
 * Calls the report servlets directly with mock requests whose session already holds the analysis
 * of one jstack dump. That analysis is stored under the attribute name SessionReportManager gives
 * for dump id 1. The details and tree requests pass dumpId 1, the search requests pass none, and
 * each answer is JSON that is checked against names, states and counts from the sample.
 */
package com.renvalor.fastthread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.fastthread.ui.ThreadDetailsServlet;
import com.renvalor.fastthread.ui.ThreadSearchServlet;
import com.renvalor.fastthread.ui.TransitiveBlocksServlet;
import com.renvalor.framework.tree.Node;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The report page's servlets, answering from the analysis kept in the session: thread details,
 * the tree of threads a thread blocks, and the thread search.
 */
class ThreadReportServletsTest {

	private AnalysisResult result;
	private MockHttpSession session;

	@BeforeEach
	void analysisInSession() throws Exception {
		result = ThreadDumpTestData.analyze(ThreadDumpTestData.parse("jstack-jdk17-deadlock.txt").get(0), 1);
		session = new MockHttpSession();
		// The attribute name comes from a separate mock request, so the test relies on the
		// servlets deriving the same name from their own requests.
		session.setAttribute(SessionReportManager.aResultAttributeName(new MockHttpServletRequest(), 1), result);
	}

	/**
	 * Parameters come as name, value pairs; an odd number of arguments fails on the missing last
	 * value.
	 */
	private MockHttpServletRequest request(String... parameters) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setSession(session);
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		return request;
	}

	@Test
	void threadDetailsAnswerTheThreadAsJson() throws Exception {
		FThread holder = ThreadDumpTestData.thread(result.getThreadDump(), "holder");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Threads are addressed by uniqueId, not by name.
		new ThreadDetailsServlet().service(request("dumpId", "1", "tId", holder.uniqueId()), response);
		JSONObject json = new JSONObject(response.getContentAsString());
		assertEquals("holder", json.getString("name"));
		assertEquals("TIMED_WAITING", json.getString("state"));
	}

	@Test
	void transitiveBlocksAnswerTheTreeOfBlockedThreads() throws Exception {
		Node<FThread> blocking = result.getTransitiveLocks().get(0);
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The tree is looked up by the node id of the transitive lock root, sent as nId.
		new TransitiveBlocksServlet().service(request("dumpId", "1", "nId", String.valueOf(blocking.getId())), response);
		JSONObject tree = new JSONObject(response.getContentAsString().trim());
		assertEquals("holder", tree.getString("name"));
		assertEquals("blocked-on-held", tree.getJSONArray("children").getJSONObject(0).getString("name"));
	}

	@Test
	void searchFindsThreadsByNameWithinTheSelectedStates() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The quoted term dead matches the two deadlocked threads, dead-1 and dead-2, on NAME.
		new ThreadSearchServlet().service(request("search", "\"dead\"", "fields", "NAME"), response);
		assertEquals(2, new JSONObject(response.getContentAsString()).getInt("count"));

		response = new MockHttpServletResponse();
		// An empty search with only WAITING selected counts all 3 waiting threads.
		new ThreadSearchServlet().service(request("search", "", "threadStateSelectedValues", "WAITING"), response);
		JSONObject json = new JSONObject(response.getContentAsString());
		assertEquals(3, json.getInt("count"));
		// threadStats starts with the state, then its count, then a comma before the rest.
		assertTrue(json.getString("threadStats").startsWith("WAITING,3,"));
	}
}
