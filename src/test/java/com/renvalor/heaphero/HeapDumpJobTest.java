/*
 * Builds a small heap dump with HeapDumpSample and runs it through the analysis in two ways:
 * HDProcessServlet reads the dump paths from the session and leaves a WebResponse there, while
 * PowerBroker.webInvoke fills a WebResponse and a HeapHeroJSONResponse handed to it. The
 * assertions look for figures the sample is built to produce, such as the duplicate string, the
 * ArrayList and the count of pending finalizable objects. A class-wide system property turns
 * masking off before any test runs, so every analysis sees the raw values. Two further tests cover
 * how HDMetaData maps a team's dump path to a remote path, and the error page given for a file
 * that is not a dump.
 */
package com.renvalor.heaphero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.heaphero.ui.HDProcessServlet;
import com.renvalor.ycrash.storage.StoreMan;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Heap dump job: a dump made here (HeapDumpSample: duplicate strings, boxed numbers...) analysed
 * through the upload servlet (HDProcessServlet) and, for the API, the way HeapHeroAPIServlet has
 * it analysed behind its licence check (PowerBroker.webInvoke), giving the performance report and
 * the API's JSON with figures from the dump.
 */
class HeapDumpJobTest {

	/**
	 * JUnit gives each test method its own fresh directory and deletes it when that test ends.
	 */
	@TempDir
	Path dir;

	/** Heap data masking configured off (0%), so the report shows the values as they are. */
	@BeforeAll
	static void maskingOff() {
		// System properties are shared by the whole JVM, so setting this once before all tests
		// covers every analysis in the class.
		System.setProperty("maskData", "0%");
	}

	@AfterAll
	static void clearMasking() {
		// Removed afterwards so that later test classes in the same JVM do not inherit the masking
		// setting.
		System.clearProperty("maskData");
	}

	@Test
	void uploadedHeapDumpGivesThePerformanceReportPage() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/heap-dump-process");
		MockHttpServletResponse response = new MockHttpServletResponse();
		// a web upload stores its performance report beside the dump in the background, so the dump is not in
		// the test's temporary folder, which is deleted when the test ends
		Path upload = Files.createDirectories(Path.of(System.getProperty("uploadDir", "target/test-uploadDir"), "hd-web-upload-" + System.nanoTime()));
		// The servlet takes the dumps to analyse from the session's "filePaths" list, the way an
		// earlier upload step leaves them, and makeDump returns the path of the file it wrote.
		request.getSession().setAttribute("filePaths", Arrays.asList(HeapDumpSample.makeDump(upload)));

		new HDProcessServlet().doPost(request, response);

		// The servlet writes the page to open into the response body instead of forwarding to it,
		// and it leaves the report object in the session under "hdJsonResponse".
		assertEquals("./heap-report2_0.jsp", response.getContentAsString());
		WebResponse report = (WebResponse) request.getSession().getAttribute("hdJsonResponse");
		assertTrue(report.dStrings.histogram.contains("dup-string-value"));
		assertTrue(report.iCollections.histogram.contains("java.util.ArrayList"));
		// The finalization tree must name the Pending class with exactly
		// HeapDumpSample.FINALIZABLE objects, so any change to that constant or to the sample
		// shows up here.
		assertTrue(report.finalizationResponse.finalizationObjectTree.contains("HeapDumpSample$Pending (" + HeapDumpSample.FINALIZABLE + " objects"));
	}

	@Test
	void heapDumpGivesPerformanceReportAndApiJson() throws Exception {
		String dump = HeapDumpSample.makeDump(dir);
		MockHttpServletRequest request = new MockHttpServletRequest();
		WebResponse webResponse = new WebResponse();
		HeapHeroJSONResponse apiResponse = new HeapHeroJSONResponse();

		// webInvoke returns nothing the test uses; it fills webResponse and apiResponse in place,
		// and both are then checked.
		PowerBroker.webInvoke(dump, new HDMetaData(dump, request), new ProblemPrinter(false), new ProblemPrinter(false), request,
				webResponse, apiResponse);

		assertTrue(PowerBroker.isTotalCountPresent(webResponse));
		assertTrue(webResponse.dStrings.isDetected);
		assertTrue(webResponse.dStrings.histogram.contains("dup-string-value"));
		assertTrue(webResponse.boxedNumbers.histogram.contains("java.lang.Integer"));
		assertTrue(HeapHeroAPIServlet.isValid(apiResponse));
		Entity topString = apiResponse.getDuplicateStringsSummary().getDuplicates().get(0);
		assertTrue(topString.getName().contains("dup-string-value"));
		// The expected count is DUP_STRINGS + 1, formatted with Locale.US grouping so the result
		// does not depend on the machine's locale; for example 1500 gives "1,501".
		assertEquals(String.format(Locale.US, "%,d", HeapDumpSample.DUP_STRINGS + 1), topString.getCount());
		// With AcceptType.JSON the returned object is the JSON text, hence the cast to String.
		String json = (String) HeapHeroAPIServlet.buildResponseObject(AcceptType.JSON, apiResponse, request);
		assertTrue(json.contains("\"boxedNumbersSummary\""));
		assertTrue(json.contains("dup-string-value"));
	}

	@Test
	void aDumpStoredUnderATeamKeepsItsTeamInTheRemotePaths() throws Exception {
		StoreMan storeMan = StoreMan.getLocalDisk();
		// The nanosecond team name keeps each run's folder apart from those of earlier runs.
		String incident = String.join(storeMan.separator(), "team-" + System.nanoTime(), "2026", "12", "17", "host1", "yc",
				"10-00-00", "heap.hprof");
		// Only the folders are created and no heap.hprof is written, so the remote path must be
		// worked out from the path alone.
		Path dump = Files.createDirectories(dir.resolve(incident).getParent()).resolve("heap.hprof");

		// The expected remote path is the store's root, then the separator, then the incident path
		// from the team folder down.
		assertEquals(storeMan.rootDir() + storeMan.separator() + incident,
				new HDMetaData(dump.toString(), new MockHttpServletRequest()).getS3FilePath());
	}

	@Test
	void aBinaryFileThatIsNotAHeapDumpGivesTheProgramsError() throws Exception {
		// Ten bytes that no dump format would start with; the servlet answers with the error page
		// and puts a message starting "Heap Dump file is corrupted" in the session's "error"
		// attribute.
		Path notADump = Files.write(dir.resolve("not-a-dump.hprof"), new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/heap-dump-process");
		MockHttpServletResponse response = new MockHttpServletResponse();
		request.getSession().setAttribute("filePaths", Arrays.asList(notADump.toString()));

		new HDProcessServlet().doPost(request, response);

		assertEquals("/heap-error.jsp", response.getContentAsString());
		assertTrue(((String) request.getSession().getAttribute("error")).startsWith("Heap Dump file is corrupted"));
	}
}
