/*
 * Drives the direct-upload path end to end with mock requests that share one session. A sample
 * dump is copied under the archived upload directory and its path is registered with
 * FTS3FilePathReceiverServlet. FastThreadS3ProcessServlet then analyses whatever paths the session
 * holds and leaves the results there. ThreadConsumptionSorterServlet and SessionReportManager read
 * those results back from the same session. Because all state lives in the session, each test
 * builds its own MockHttpSession, the calls must run in this order, and the process and sort calls
 * pass the same ts value.
 */
package com.renvalor.fastthread.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.util.CodecUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * A dump written by top -H next to jstack output, uploaded straight to the storage (here the local
 * disk): the receiver keeps its path, the process servlet analyses it, and the CPU view lists the
 * threads by the CPU top gave them. Several dumps uploaded so are compared, each under its own name,
 * and the comparison's share link reopens it.
 */
class DirectUploadAndCPUViewTest {

	@Test
	void directUploadIsAnalysedAndCpuConsumingThreadsAreListedFirst() throws Exception {
		// The directory follows -DuploadDir, or else a folder under target. REPLACE_EXISTING lets
		// a rerun overwrite the copy left by an earlier run.
		Path dir = Files.createDirectories(Paths.get(System.getProperty("uploadDir", "target/test-uploadDir"), "archived", "ft-direct"));
		Path dump = Files.copy(Paths.get(getClass().getResource("/thread/top-h-jstack-jdk17.txt").toURI()), dir.resolve("17-2-10--top-td.txt"),
				StandardCopyOption.REPLACE_EXISTING);
		MockHttpSession session = new MockHttpSession();

		// the page the upload returns to (ft-s3-progress.jsp) hands the key to the receiver
		MockHttpServletRequest receive = new MockHttpServletRequest("GET", "/ft-s3-progress.jsp");
		receive.setSession(session);
		receive.setParameter(FTS3FilePathReceiverServlet.KEY, dump.toString());
		// The key is set under the parameter name KEY but read back as "key", so this step works
		// only while KEY equals "key". setFilePath records the path where the later process
		// request, sharing the session, finds it.
		FTS3FilePathReceiverServlet.setFilePath(receive.getParameter("key"), receive);

		MockHttpServletRequest process = new MockHttpServletRequest("POST", "/fastthreadS3Process");
		process.setSession(session);
		process.setParameter("ts", "11");
		MockHttpServletResponse processed = new MockHttpServletResponse();
		new FastThreadS3ProcessServlet().doProcess(process, processed);
		// The servlet answers with the report page to open, carrying the first dump's id and the
		// ts it was given.
		assertEquals("./ft-thread-report.jsp?dumpId=1&ts=11", processed.getContentAsString());

		// Asks for every thread with the busiest first; the reply holds the graph data and the
		// table HTML.
		JSONObject json = sort(session, "CPU_DESCENDING", "ALL_RECORDS");
		// top -H gave cpu-burner 99.9 % and every other Java thread 0.0 %
		assertTrue(json.getString("cpuGraphJSON").startsWith("99.9,cpu-burner,"), json.getString("cpuGraphJSON"));
		String table = json.getString("consumptionTable");
		// Comparing index positions in the HTML checks the order: cpu-burner's row comes before a
		// thread top put at 0.0 %.
		assertTrue(table.indexOf("cpu-burner") < table.indexOf("Signal Dispatcher"), table);
		// only the running thread above the CPU threshold is flagged
		assertEquals(1, table.split("causing CPU consumption to spike").length - 1);
		// The flagged row lies above main's row, which is consistent with flagged threads being
		// listed first.
		assertTrue(table.indexOf("causing CPU consumption") < table.indexOf(">main</a>"));
		// With ALL_RECORDS every row is already shown, so no link to the full list appears.
		assertTrue(!table.contains("See all threads"));

		// by memory: no CPU graph; the first ten rows and a link to all of them
		json = sort(session, "MEM_DESCENDING", "TEN_RECORDS");
		assertTrue(!json.has("cpuGraphJSON"));
		// The same split count on the row marker shows that TEN_RECORDS caps the table at ten
		// rows.
		assertEquals(10, json.getString("consumptionTable").split("<tr class=\"item\">").length - 1);
		assertTrue(json.getString("consumptionTable").contains("See all threads"));
	}

	@Test
	void sortingTheCpuTableLeavesTheReportsProblemsAsTheyWere() throws Exception {
		Path dir = Files.createDirectories(Paths.get(System.getProperty("uploadDir", "target/test-uploadDir"), "archived", "ft-direct"));
		// A different copied name from the first test, so the two tests' files don't overwrite
		// each other.
		Path dump = Files.copy(Paths.get(getClass().getResource("/thread/top-h-jstack-jdk17.txt").toURI()), dir.resolve("17-2-20--top-td.txt"),
				StandardCopyOption.REPLACE_EXISTING);
		MockHttpSession session = new MockHttpSession();
		MockHttpServletRequest process = new MockHttpServletRequest("POST", "/fastthreadS3Process");
		process.setSession(session);
		process.setParameter("ts", "11");
		// Here the path is registered on the process request itself, which has the session, so no
		// separate receive request is needed.
		FTS3FilePathReceiverServlet.setFilePath(dump.toString(), process);
		new FastThreadS3ProcessServlet().doProcess(process, new MockHttpServletResponse());
		// the problems as ft-thread-report.jsp lists them
		AnalysisResult report = SessionReportManager.getAnalysisResultFromSession(process, 1);
		// buildHeader renders the problems from the session's comparison and this dump's result;
		// the string is kept so it can be compared after sorting.
		String problems = report.getHtmlContent().pc.buildHeader(SessionReportManager.getMResultFromSession(process), report);
		assertEquals(1, problems.split("cpu-burner").length - 1, problems);

		// Two sorts with different orders and row counts; the header rebuilt afterwards must equal
		// the saved one, so nothing the sorter reorders may change what buildHeader reads.
		sort(session, "CPU_DESCENDING", "ALL_RECORDS");
		sort(session, "CPU_ASCENDING", "TEN_RECORDS");

		assertEquals(problems, report.getHtmlContent().pc.buildHeader(SessionReportManager.getMResultFromSession(process), report));
	}

	/**
	 * Calls the sorter for dump 1 of the analysis under ts 11 and parses its reply as JSON; the
	 * session must already hold that analysis.
	 */
	private static JSONObject sort(MockHttpSession session, String order, String rowCount) throws Exception {
		MockHttpServletRequest sort = new MockHttpServletRequest("GET", "/threadConsumption");
		sort.setSession(session);
		sort.setParameter("ts", "11");
		sort.setParameter("dumpId", "1");
		sort.setParameter(ThreadConsumptionSorterServlet.ORDER_TYPE, order);
		sort.setParameter(ThreadConsumptionSorterServlet.ROW_COUNT, rowCount);
		MockHttpServletResponse sorted = new MockHttpServletResponse();
		new ThreadConsumptionSorterServlet().doGet(sort, sorted);
		return new JSONObject(sorted.getContentAsString());
	}

	@Test
	void severalDirectUploadsAreComparedEachUnderItsOwnName() throws Exception {
		Path dir = Files.createDirectories(Paths.get(System.getProperty("uploadDir", "target/test-uploadDir"), "archived", "ft-direct"));
		MockHttpSession session = new MockHttpSession();
		// Both paths are registered in one session before a single process call, so that call
		// analyses them together as one comparison.
		for (String name : new String[] { "jstack-jdk17-deadlock.txt", "jstack-jdk17-deadlock-2.txt" }) {
			Path dump = Files.copy(Paths.get(getClass().getResource("/thread/" + name).toURI()), dir.resolve("15-49-21--" + name),
					StandardCopyOption.REPLACE_EXISTING);
			MockHttpServletRequest receive = new MockHttpServletRequest("GET", "/ft-s3-progress.jsp");
			receive.setSession(session);
			FTS3FilePathReceiverServlet.setFilePath(dump.toString(), receive);
		}

		MockHttpServletRequest process = new MockHttpServletRequest("POST", "/fastthreadS3Process");
		process.setSession(session);
		process.setParameter("ts", "12");
		new FastThreadS3ProcessServlet().doProcess(process, new MockHttpServletResponse());

		MultiDumpAnalysisResult comparison = SessionReportManager.getMResultFromSession(process);
		assertEquals(2, comparison.getAnalysisResults().size());
		// The copied names start with a time prefix and "--", yet the results give the names
		// without it, in the order the paths were registered.
		assertEquals("jstack-jdk17-deadlock.txt", comparison.getAnalysisResults().get(0).getOriginalFileName());
		assertEquals("jstack-jdk17-deadlock-2.txt", comparison.getAnalysisResults().get(1).getOriginalFileName());

		// the report's share link names both files and reopens the comparison
		MockHttpServletRequest shared = new MockHttpServletRequest("POST", "/fastthreadS3Process");
		// The share request has no session of its own; only the base64 one-line path in p,
		// together with isSharedReport=t, lets the servlet rebuild the comparison.
		shared.setParameter("p", CodecUtil.base64Encode(comparison.getOneLineFilePath()));
		shared.setParameter("isSharedReport", "t");
		shared.setParameter("ts", "13");
		new FastThreadS3ProcessServlet().doProcess(shared, new MockHttpServletResponse());
		MultiDumpAnalysisResult reopened = SessionReportManager.getMResultFromSession(shared);
		// The second file's name surviving the round trip shows that the one-line path carries
		// each file's original name.
		assertEquals("jstack-jdk17-deadlock-2.txt", reopened.getAnalysisResults().get(1).getOriginalFileName());
	}
}
