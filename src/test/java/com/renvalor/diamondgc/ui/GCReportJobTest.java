/*
 * Runs the web flow end to end with Spring mock servlet objects. A multipart upload is made to the
 * upload servlet, then the process servlet analyses the upload that the shared session holds and
 * answers the report URL. The pause count, full count, max and average latency and throughput come
 * from the report. They are checked against figures the test works out from the raw log with two
 * regexes. Other tests reopen a log archived under the upload dir by its Base64 path, refuse a
 * path outside that dir, regroup durations and export events. Each request that needs the results
 * of an earlier one shares its session and "ts".
 */
package com.renvalor.diamondgc.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.TContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockPart;
import org.springframework.mock.web.MockServletConfig;

/**
 * The web job: a GC log uploaded through the form (DiamondGCUploadServlet, /diamondGCUpload) is
 * analysed by MyGCReportServlet (/diamondGCProcess), which answers the report URL and leaves the
 * analysis in the session. The figures are checked against the log's own lines.
 */
class GCReportJobTest {

	/**
	 * Group 1 is the uptime in seconds, group 2 is "Pause" plus the next word (so "Pause Full" can
	 * be told apart), and group 3 is the duration in ms at the end of the line.
	 */
	private static final Pattern PAUSE = Pattern.compile("^\\[([0-9.]+)s\\].*\\] GC\\(\\d+\\) (Pause \\w+).* ([0-9.]+)ms$");
	/**
	 * The closing line of a G1 concurrent cycle. It adds no pause, but its uptime still extends
	 * the time window used for throughput.
	 */
	private static final Pattern CYCLE = Pattern.compile("^\\[([0-9.]+)s\\].*\\] GC\\(\\d+\\) Concurrent Mark Cycle [0-9.]+ms$");

	@BeforeEach
	void testMode() {
		// Turns on test mode in TContext before each test. It is removed after each test so the
		// flag does not leak into later tests.
		TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
	}

	@AfterEach
	void clear() {
		TContext.getTContext().remove(TContext.IS_TEST);
	}

	@ParameterizedTest
	@ValueSource(strings = {"g1-unified.log", "parallel-unified.log"})
	void uploadedLogGivesReportWithFiguresOfTheLog(String log) throws Exception {
		byte[] content = Files.readAllBytes(resource(log));
		MockHttpSession session = new MockHttpSession();

		MockHttpServletRequest upload = new MockHttpServletRequest("POST", "/diamondGCUpload");
		upload.setSession(session);
		upload.setContentType("multipart/form-data");
		// The part is named "file" and carries the file name, as the upload servlet reads it.
		upload.addPart(new FilePart(log, content));
		MockHttpServletResponse uploaded = new MockHttpServletResponse();
		DiamondGCUploadServlet uploadServlet = new DiamondGCUploadServlet();
		// The servlet is initialised before doPost, as a container would do.
		uploadServlet.init(new MockServletConfig());
		uploadServlet.doPost(upload, uploaded);
		assertEquals("/gc-easy-progress.jsp", uploaded.getForwardedUrl());

		MockHttpServletRequest process = new MockHttpServletRequest("POST", "/diamondGCProcess");
		process.setSession(session);
		// "ts" is echoed back in the report URL and ties this run to its session attributes.
		process.setParameter("ts", "7");
		MockHttpServletResponse processed = new MockHttpServletResponse();
		new MyGCReportServlet().doProcess(process, processed);
		assertEquals("./diamondgc-report.jsp?ts=7", processed.getContentAsString());

		// The analysis is read from the session that the process servlet filled in.
		GCAnalysisResult result = SessionReportManager.getGCAnalysisResultFromSession(process);
		assertNotNull(result);
		assertNotNull(session.getAttribute(SessionReportManager.getGCHTMLBuildersAttributeName(process)));
		assertEquals(log, result.getOrignalFileName());

		// the figures as the log prints them
		int pauses = 0, fullPauses = 0;
		double pauseMs = 0, maxPauseMs = 0, first = -1, last = 0;
		// Walks every line: a pause adds to the count, the sum and the max, and both pauses and
		// cycle ends move the time window.
		for (String line : new String(content, StandardCharsets.UTF_8).split("\n")) {
			Matcher m = PAUSE.matcher(line);
			Matcher c = CYCLE.matcher(line);
			if (m.find()) {
				pauses++;
				fullPauses += m.group(2).equals("Pause Full") ? 1 : 0;
				double ms = Double.parseDouble(m.group(3));
				pauseMs += ms;
				maxPauseMs = Math.max(maxPauseMs, ms);
			} else if (!c.find()) {
				continue;
			}
			// Both patterns are anchored with ^ and $, so a pause line that matched with find also
			// matches in full. Otherwise the cycle matcher holds the uptime. Seconds are turned
			// into ms.
			double at = Double.parseDouble((m.matches() ? m : c).group(1)) * 1000;
			// The first timed line opens the window and every later one moves its end.
			first = first < 0 ? at : first;
			last = at;
		}
		GCStats gcStats = result.getJVMHeapStats().getGCStats();
		// Uses the pause-time statistics count when there is one, and falls back to the plain GC
		// count otherwise.
		int counted = gcStats.getPauseGCTimeStats() != null ? gcStats.getPauseGCTimeStats().getCount() : gcStats.getGcCount();
		assertEquals(pauses, counted);
		assertEquals(fullPauses, gcStats.getFullGCCount());
		assertEquals(maxPauseMs, KPIHTMLBuilder.computeMaxLatency(result), 0.001);
		// The expected average latency is total pause ms divided by the number of pauses.
		assertEquals(pauseMs / pauses, KPIHTMLBuilder.computeAvgLatency(result), 0.001);
		HTMLBuilders hbs = (HTMLBuilders) session.getAttribute(SessionReportManager.getGCHTMLBuildersAttributeName(process));
		// Throughput is the share of the window not spent paused. For example, 50 ms of pauses
		// over a 10000 ms window gives 100 - 0.5 = 99.5.
		assertEquals(100 - 100 * pauseMs / (last - first), KPIHTMLBuilder.calculateThroughputFloat(hbs.throughputHTMLBuilder), 0.01);
	}

	@Test
	void sharedLinkReadsTheArchivedLogOnlyBelowTheUploadDir() throws Exception {
		// Uses the uploadDir system property when set, otherwise target/test-uploadDir, with a
		// "shared" subfolder.
		Path dir = Files.createDirectories(Paths.get(System.getProperty("uploadDir", "target/test-uploadDir"), "shared"));
		// The archived name carries a "1234abcd--" prefix. The report must show only the part
		// after "--", which is "gc.log".
		Path archived = Files.copy(resource("parallel-single-line.log"), dir.resolve("1234abcd--gc.log"), StandardCopyOption.REPLACE_EXISTING);

		MockHttpServletRequest shared = new MockHttpServletRequest("GET", "/diamondGCProcess");
		// "p" carries the file path encoded in Base64.
		shared.setParameter("p", CodecUtil.base64Encode(archived.toString()));
		shared.setParameter("isSharedReport", "t");
		shared.setParameter("ts", "8");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MyGCReportServlet().doProcess(shared, response);
		assertEquals("./diamondgc-report.jsp?ts=8", response.getContentAsString());
		GCAnalysisResult result = SessionReportManager.getGCAnalysisResultFromSession(shared);
		assertEquals("gc.log", result.getOrignalFileName());
		// Every collection line of the fixture is counted, 63 in all.
		assertEquals(63, result.getJVMHeapStats().getGCStats().getGcCount());

		MockHttpServletRequest outside = new MockHttpServletRequest("GET", "/diamondGCProcess");
		// A real log outside the upload dir must be refused: the error page comes back and no
		// analysis is put in the session.
		outside.setParameter("p", CodecUtil.base64Encode(resource("parallel-single-line.log").toAbsolutePath().toString()));
		MockHttpServletResponse refused = new MockHttpServletResponse();
		new MyGCReportServlet().doProcess(outside, refused);
		assertEquals("/gc-error.jsp", refused.getContentAsString());
		assertNull(SessionReportManager.getGCAnalysisResultFromSession(outside));
	}

	@Test
	void reportPageRegroupsDurationsAndExportsEvents() throws Exception {
		Path dir = Files.createDirectories(Paths.get(System.getProperty("uploadDir", "target/test-uploadDir"), "shared"));
		Path archived = Files.copy(resource("parallel-single-line.log"), dir.resolve("5678abcd--gc.log"), StandardCopyOption.REPLACE_EXISTING);
		MockHttpSession session = new MockHttpSession();

		MockHttpServletRequest regroup = new MockHttpServletRequest("GET", "/gc-duration-compute");
		regroup.setSession(session);
		regroup.setParameter("p", CodecUtil.base64Encode(archived.toString()));
		// "i" is the bucket width and "tu" its unit, so durations are grouped into 5 ms bands, the
		// first being "0 - 5".
		regroup.setParameter("i", "5");
		regroup.setParameter("tu", "ms");
		MockHttpServletResponse regrouped = new MockHttpServletResponse();
		new GCDurationComputeServlet().doProcess(regroup, regrouped);
		org.json.JSONObject json = new org.json.JSONObject(regrouped.getContentAsString());
		// The JSON is passed as the failure message so the table is shown if the assertion fails.
		assertTrue(json.getString("tableContents").contains("0 - 5"), json.toString());

		MockHttpServletRequest report = new MockHttpServletRequest("GET", "/diamondGCProcess");
		report.setSession(session);
		report.setParameter("p", CodecUtil.base64Encode(archived.toString()));
		report.setParameter("ts", "9");
		// The report must run first in the same session with the same "ts", because the export
		// reads the analysis stored under that "ts".
		new MyGCReportServlet().doProcess(report, new MockHttpServletResponse());
		MockHttpServletRequest export = new MockHttpServletRequest("GET", "/gc-data-export");
		export.setSession(session);
		export.setParameter("ts", "9");
		export.setParameter("d", "GC_DURATION");
		MockHttpServletResponse exported = new MockHttpServletResponse();
		new DataExporterServlet().doProcess(export, exported);
		// The export holds one entry per GC event, the same 63 the report counts.
		assertEquals(63, new org.json.JSONObject(exported.getContentAsString()).getJSONArray("gcEvents").length());
	}

	/**
	 * Paths.get on a jar: URI fails, so the fixtures must be plain files on the classpath.
	 */
	static Path resource(String name) throws Exception {
		return Paths.get(GCReportJobTest.class.getResource("/gc/" + name).toURI());
	}

	/**
	 * A file part of a multipart upload that the servlet can write to disk.
	 */
	static class FilePart extends MockPart {
		/**
		 * Keeps the bytes so that write can put them on disk when the servlet asks.
		 */
		private final byte[] content;

		FilePart(String fileName, byte[] content) {
			super("file", fileName, content);
			this.content = content;
		}

		@Override
		public void write(String path) throws IOException {
			// Writes the whole upload to the path the servlet chooses, replacing any file already
			// there.
			Files.write(Paths.get(path), content);
		}

		@Override
		public String getHeader(String name) {
			// Only the content-disposition header is built here, with form field "file" and the
			// submitted file name. Every other header is passed on to MockPart.
			return "content-disposition".equalsIgnoreCase(name) ? "form-data; name=\"file\"; filename=\"" + getSubmittedFileName() + "\"" : super.getHeader(name);
		}
	}
}
