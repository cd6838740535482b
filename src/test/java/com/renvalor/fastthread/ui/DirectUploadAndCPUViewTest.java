package com.renvalor.fastthread.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.reporter.SessionReportManager;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/**
 * A dump written by top -H next to jstack output, uploaded straight to the storage (here the local
 * disk): the receiver keeps its path, the process servlet analyses it, and the CPU view lists the
 * threads by the CPU top gave them. Several dumps uploaded so are compared, each under its own name.
 */
class DirectUploadAndCPUViewTest {

	@Test
	void directUploadIsAnalysedAndCpuConsumingThreadsAreListedFirst() throws Exception {
		Path dir = Files.createDirectories(Paths.get(System.getProperty("uploadDir", "target/test-uploadDir"), "archived", "ft-direct"));
		Path dump = Files.copy(Paths.get(getClass().getResource("/thread/top-h-jstack-jdk17.txt").toURI()), dir.resolve("17-2-10--top-td.txt"),
				StandardCopyOption.REPLACE_EXISTING);
		MockHttpSession session = new MockHttpSession();

		MockHttpServletRequest receive = new MockHttpServletRequest("GET", "/ft-s3-receiver");
		receive.setSession(session);
		receive.setParameter(FTS3FilePathReceiverServlet.KEY, dump.toString());
		MockHttpServletResponse received = new MockHttpServletResponse();
		FTS3FilePathReceiverServlet receiver = new FTS3FilePathReceiverServlet();
		receiver.init(new MockServletConfig());
		receiver.doPost(receive, received);
		assertEquals("/ft-progress.jsp", received.getForwardedUrl());

		MockHttpServletRequest process = new MockHttpServletRequest("POST", "/fastthreadS3Process");
		process.setSession(session);
		process.setParameter("ts", "11");
		MockHttpServletResponse processed = new MockHttpServletResponse();
		new FastThreadS3ProcessServlet().doProcess(process, processed);
		assertEquals("./ft-thread-report.jsp?dumpId=1&ts=11", processed.getContentAsString());

		MockHttpServletRequest sort = new MockHttpServletRequest("GET", "/threadConsumption");
		sort.setSession(session);
		sort.setParameter("ts", "11");
		sort.setParameter("dumpId", "1");
		sort.setParameter(ThreadConsumptionSorterServlet.ORDER_TYPE, "CPU_DESCENDING");
		sort.setParameter(ThreadConsumptionSorterServlet.ROW_COUNT, "ALL_RECORDS");
		MockHttpServletResponse sorted = new MockHttpServletResponse();
		new ThreadConsumptionSorterServlet().doGet(sort, sorted);
		JSONObject json = new JSONObject(sorted.getContentAsString());
		// top -H gave cpu-burner 99.9 % and every other Java thread 0.0 %
		assertTrue(json.getString("cpuGraphJSON").startsWith("99.9,cpu-burner,"), json.getString("cpuGraphJSON"));
		String table = json.getString("consumptionTable");
		assertTrue(table.indexOf("cpu-burner") < table.indexOf("Signal Dispatcher"), table);
	}

	@Test
	void severalDirectUploadsAreComparedEachUnderItsOwnName() throws Exception {
		Path dir = Files.createDirectories(Paths.get(System.getProperty("uploadDir", "target/test-uploadDir"), "archived", "ft-direct"));
		MockHttpSession session = new MockHttpSession();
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
		assertEquals("jstack-jdk17-deadlock.txt", comparison.getAnalysisResults().get(0).getOriginalFileName());
		assertEquals("jstack-jdk17-deadlock-2.txt", comparison.getAnalysisResults().get(1).getOriginalFileName());
	}
}
