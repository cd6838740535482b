/*
 * Checks each thread-dump job on the bundled jstack dumps: the upload servlet, which stores files
 * and forwards to the progress page; parsing and analysis of a single dump; the JSON the API
 * builds from that analysis; and the comparison of three dumps of one JVM. Parsing and analysis go
 * through ThreadDumpTestData, and threeDumps gives the three analyses ids 1 to 3 in the order the
 * dumps were taken. The last test checks that analysis never initialises a class merely because a
 * stack frame names it.
 */
package com.renvalor.fastthread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.fastthread.api.ThreadDumpAPIResponseBuilder;
import com.renvalor.fastthread.comparator.FastThreadComparatorOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.ui.FastThreadUploadServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.tree.Node;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;
import org.springframework.mock.web.MockServletConfig;

/**
 * One test a job: the upload of a dump, a jstack dump analysed as an upload is, the API answer
 * for it, and the comparison of three dumps of the same JVM.
 */
class ThreadDumpJobsTest {

	@Test
	@SuppressWarnings("unchecked")
	void uploadedDumpIsStoredAndHandedToTheProgressPage() throws Exception {
		byte[] dump = String.join("\n", ThreadDumpTestData.lines("jstack-jdk17-deadlock.txt")).getBytes(StandardCharsets.UTF_8);
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
		request.setMethod("POST");
		// write is overridden so that the servlet's Part.write call puts the dump bytes at the
		// path the servlet chooses.
		request.addPart(new MockPart("fileInputs[]", "td.txt", dump) {
			@Override
			public void write(String path) throws IOException {
				Files.write(Paths.get(path), dump);
			}
		});
		MockHttpServletResponse response = new MockHttpServletResponse();
		FastThreadUploadServlet servlet = new FastThreadUploadServlet();
		// The servlet is initialised with an empty config before service, as a container would do.
		servlet.init(new MockServletConfig());

		servlet.service(request, response);

		assertEquals("/ft-progress.jsp", response.getForwardedUrl());
		List<String> filePaths = (List<String>) request.getSession().getAttribute(FastThreadUploadServlet.FILE_PATHS);
		assertTrue(Files.exists(Paths.get(filePaths.get(0))));
		List<List<String>> contents = (List<List<String>>) request.getSession().getAttribute(FastThreadUploadServlet.THREAD_DUMPS_CONTENT);
		assertTrue(contents.get(0).get(1).startsWith("Full thread dump"));
	}

	@Test
	void jstackDumpGivesStatesDeadlockAndBlockingThread() throws Exception {
		ThreadDumps threadDumps = ThreadDumpTestData.parse("jstack-jdk17-deadlock.txt");
		assertEquals(1, threadDumps.size());
		AnalysisResult result = ThreadDumpTestData.analyze(threadDumps.get(0), 1);

		Map<String, Integer> states = ThreadDumpTestData.stateCounts(result);
		// 24 threads split as 15 runnable plus 3 blocked, 3 waiting and 3 timed waiting.
		assertEquals(24, threadDumps.get(0).getThreads().size());
		assertEquals(15, states.get("RUNNABLE"));
		assertEquals(3, states.get("BLOCKED"));
		assertEquals(3, states.get("WAITING"));
		assertEquals(3, states.get("TIMED_WAITING"));

		// The single deadlock pair has dead-1 as blocker and dead-2 as the thread it blocks.
		assertEquals(1, result.getDeadLocks().size());
		BlockerBlocked deadLock = result.getDeadLocks().get(0);
		assertEquals("dead-1", deadLock.getBlocker().getName());
		assertEquals("dead-2", deadLock.getBlockeds().get(0).getName());

		assertEquals(1, result.getTransitiveLocks().size());
		// The root of the transitive-lock tree is the thread holding the lock; its first child is
		// the thread waiting on it.
		Node<FThread> blocking = result.getTransitiveLocks().get(0);
		assertEquals("holder", blocking.getEntity().getName());
		assertEquals("blocked-on-held", blocking.getChildNodes().get(0).getEntity().getName());
	}

	@Test
	void apiAnswersTheAnalysisAsJson() throws Exception {
		List<AnalysisResult> results = new ArrayList<>();
		results.add(ThreadDumpTestData.analyze(ThreadDumpTestData.parse("jstack-jdk17-deadlock.txt").get(0), 1));

		// With a single dump there is no comparison, so null is passed; with AcceptType.JSON the
		// answer is a String.
		Object response = ThreadDumpAPIResponseBuilder.buildResponse(null, results, "http://localhost/my-thread-report.jsp?p=x", AcceptType.JSON,
				new MockHttpServletRequest(), null);

		JsonObject report = JsonParser.parseString((String) response).getAsJsonObject().getAsJsonArray("threadDumpReport").get(0).getAsJsonObject();
		assertEquals(24, report.get("threadCount").getAsInt());
		int blocked = 0;
		// Keeps the count of the BLOCKED entry; if no such entry exists, blocked stays 0 and the
		// assertion fails.
		for (JsonElement state : report.getAsJsonArray("threadState")) {
			if ("BLOCKED".equals(state.getAsJsonObject().get("threadState").getAsString())) {
				blocked = state.getAsJsonObject().get("threadCount").getAsInt();
			}
		}
		assertEquals(3, blocked);
		JsonArray problems = report.getAsJsonArray("problem");
		assertEquals("FATAL", problems.get(0).getAsJsonObject().get("level").getAsString());
		assertTrue(problems.get(0).getAsJsonObject().get("description").getAsString().contains("deadlock"));
		assertEquals(1, report.getAsJsonArray("blockedBlocker").get(0).getAsJsonObject().get("blockedThreadCount").getAsInt());
	}

	/** The analyses of three dumps of the same process, taken one after another. */
	private static List<AnalysisResult> threeDumps() throws Exception {
		List<AnalysisResult> results = new ArrayList<>();
		int threadDumpId = 1;
		for (String dump : new String[] { "jstack-jdk17-deadlock.txt", "jstack-jdk17-deadlock-2.txt", "jstack-jdk17-deadlock-3.txt" }) {
			// The post-increment gives the dumps ids 1, 2 and 3 in file order.
			results.add(ThreadDumpTestData.analyze(ThreadDumpTestData.parse(dump).get(0), threadDumpId++));
		}
		return results;
	}

	@Test
	void threeDumpsAreComparedAcrossTime() throws Exception {
		List<AnalysisResult> results = threeDumps();

		MultiDumpAnalysisResult comparison = new FastThreadComparatorOrchestrator().compare(results);

		assertEquals(3, comparison.getFilteredAnalysisResults().size());
		// the deadlocked threads and the thread blocked on "holder" never move
		assertEquals(3, comparison.getNonMovingBlockedThreads().size());
		// Sums the sizes of all blocked-thread lists: the two deadlocked threads plus the thread
		// blocked on holder make 3.
		assertEquals(3, comparison.getBlockedThreads().values().stream().mapToInt(List::size).sum());
		// The waiter thread is looked up in the first dump, and its uniqueId must key the
		// non-moving waiting threads.
		assertTrue(comparison.getNonMovingWaitingThreads().containsKey(ThreadDumpTestData.thread(results.get(0).getThreadDump(), "waiter").uniqueId()));
		assertNotNull(comparison.getCallTreeBottomUp());
		// The data holds one entry for each of the 24 threads of a dump.
		assertEquals(24, comparison.getTv().getData().size());
	}

	@Test
	void apiAnswersTheThreadsThatStayRunnableAndBlockedAcrossDumps() throws Exception {
		List<AnalysisResult> results = threeDumps();

		Object response = ThreadDumpAPIResponseBuilder.buildResponse(new FastThreadComparatorOrchestrator().compare(results), results,
				"http://localhost/my-thread-report.jsp?p=x", AcceptType.JSON, new MockHttpServletRequest(), null);

		JsonObject json = JsonParser.parseString((String) response).getAsJsonObject();
		// Reference Handler stays RUNNABLE in all three dumps, so it must appear in the runnable
		// list but not in the blocked list.
		assertTrue(json.getAsJsonArray("threadsRemainingInRunnableState").toString().contains("Reference Handler"), json.toString());
		assertFalse(json.getAsJsonArray("threadsStuckInBlockedState").toString().contains("Reference Handler"), json.toString());
	}

	/** Set by the static initializer of FrameClass, a class that the frames of a dump name. */
	static boolean frameClassInitialized;

	/**
	 * Only the name of this class appears in the dump text; FrameClass.class.getName() loads the
	 * class but does not run its static initializer.
	 */
	static class FrameClass {
		static {
			frameClassInitialized = true;
		}
	}

	@Test
	void analysisDoesNotInitializeTheClassesThatTheFramesName() throws Exception {
		// Builds a minimal dump inline, with a timestamp, a header and one RUNNABLE thread whose
		// single frame names FrameClass.
		ThreadDumps threadDumps = new ThreadDumpParserOrchestrator().parse(ThreadDumpTestData.text("2026-12-14 15:49:21",
				"Full thread dump OpenJDK 64-Bit Server VM (17.0.15+6-Debian-1deb12u1 mixed mode, sharing):", "",
				"\"worker\" #20 prio=5 os_prio=0 cpu=1.00ms elapsed=2.00s tid=0x00007fd6c8017ea1 nid=0x4140 runnable  [0x00007fd6ced1e001]",
				"   java.lang.Thread.State: RUNNABLE", "\tat " + FrameClass.class.getName() + ".run(ThreadDumpJobsTest.java:10)", ""), "td.txt");

		ThreadDumpTestData.analyze(threadDumps.get(0), 1);

		// The flag stays false only if nothing during analysis initialised FrameClass, for example
		// by Class.forName with initialisation.
		assertFalse(frameClassInitialized);
	}
}
