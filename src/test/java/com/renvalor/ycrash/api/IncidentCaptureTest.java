/*
 * Runs the incident pipeline through its servlets with mock HTTP objects. A zip of device
 * artifacts is posted to the bundle receiver, and the files it stores in the incident's RCA folder
 * are checked one data type at a time. The report builder is then run for the same device and
 * timestamp. Other tests post a df artifact again from the report page, ask the tag servlet to
 * store tags where a folder blocks the notes file, and call the log error discard check and the
 * applog item builder directly. Class setup switches the thread context into test mode and makes
 * sure a default team folder exists.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.TagServlet;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * An incident made on this machine (GC log, two thread dumps, top, vmstat, netstat, ps, df,
 * dmesg) posted as one bundle: the receiver files and analyses each artifact (the fin call behind
 * it is refused without a licence), and the report built from the incident carries each section.
 */
public class IncidentCaptureTest {

	/**
	 * One timestamp is shared by the upload and the later report request, so both resolve to the
	 * same incident folder.
	 */
	private static final String TS = "2026-12-14T10-15-30";

	@BeforeAll
	static void testMode() {
		// This is set only when the JVM was not started with an upload directory, so a run can
		// still point storage somewhere else.
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", "target/test-uploadDir");
		}
		// The flag goes on the context of the thread running class setup and is removed again in
		// normalMode.
		TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
		// the receivers file under the default team
		defaultOU(com.renvalor.ycrash.storage.StoreMan.getInstance(new MockHttpServletRequest()));
	}

	/** The team the storage files under when a request names none; made when the storage has none yet. */
	static String defaultOU(com.renvalor.ycrash.storage.StoreMan storeMan) {
		// The default team is looked up with no request. A null or empty answer is treated as no
		// team yet.
		String ou = storeMan.defaultOU(null);
		if (ou == null || ou.isEmpty()) {
			// A folder is made under the storage root and the lookup is repeated. Whatever that
			// second lookup returns is passed back as it is.
			new java.io.File(storeMan.rootDir(), "ycrash-test-ou").mkdirs();
			ou = storeMan.defaultOU(null);
		}
		return ou;
	}


	@AfterAll
	static void normalMode() {
		TContext.getTContext().remove(TContext.IS_TEST);
	}

	/**
	 * The upload body is built in memory. A LinkedHashMap keeps insertion order, so meta-info.txt
	 * is the first zip entry and the artifacts follow in the order they are put.
	 */
	private static byte[] bundle() throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<>();
		String dir = "src/test/resources/ycrash/";
		// The metadata names host "host", app "capture-app" and process 22212. The report test
		// checks all three against the de parameter, the app name and a row of the top table.
		files.put("meta-info.txt", "hostName=host\nappName=capture-app\nprocessId=22212\ncpuCount=8\n".getBytes());
		files.put("gc.log", Files.readAllBytes(Paths.get(dir + "gc.log")));
		// The two thread dump samples are joined byte for byte, with no separator, into a single
		// threaddump.out entry.
		ByteArrayOutputStream dumps = new ByteArrayOutputStream();
		dumps.write(Files.readAllBytes(Paths.get(dir + "td1.txt")));
		dumps.write(Files.readAllBytes(Paths.get(dir + "td2.txt")));
		files.put("threaddump.out", dumps.toByteArray());
		files.put("top.out", Files.readAllBytes(Paths.get(dir + "top.txt")));
		files.put("vmstat.out", Files.readAllBytes(Paths.get(dir + "vmstat.txt")));
		files.put("netstat.out", Files.readAllBytes(Paths.get(dir + "netstat.txt")));
		files.put("ps.out", Files.readAllBytes(Paths.get(dir + "ps.txt")));
		files.put("disk.out", Files.readAllBytes(Paths.get(dir + "df.txt")));
		files.put("dmesg.out", Files.readAllBytes(Paths.get(dir + "dmesg.txt")));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Try-with-resources closes the zip stream before toByteArray is called, so the archive is
		// complete when it is returned.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				out.putNextEntry(new ZipEntry(file.getKey()));
				out.write(file.getValue());
				out.closeEntry();
			}
		}
		return zip.toByteArray();
	}

	@Test
	void bundleThenFinGivesAReportWithEachDeviceSection() throws Exception {
		MockHttpServletRequest upload = new MockHttpServletRequest("POST", "/bundle-upload");
		upload.setParameter("apiKey", "TEST_API_KEY_PLACEHOLDER");
		upload.setParameter("ts", TS);
		// The timezone id is sent Base64-encoded, not as plain text.
		upload.setParameter("timezoneId", java.util.Base64.getEncoder().encodeToString("UTC".getBytes()));
		upload.setParameter("fileName", "capture.zip");
		upload.setContent(bundle());
		MockHttpServletResponse uploadResponse = new MockHttpServletResponse();
		new BundleUploadServlet().doPost(upload, uploadResponse);
		// the fin call is refused here: no licence is installed, so the check stays in force
		JSONObject reply = new JSONObject(uploadResponse.getContentAsString());
		// The raw reply is the assertion message, so a failure shows everything the receiver
		// answered.
		assertFalse(reply.getBoolean("status"), uploadResponse.getContentAsString());

		// This second request carries only de and ts, which are enough to compute the folder the
		// upload wrote to.
		MockHttpServletRequest report = new MockHttpServletRequest();
		report.setParameter("de", "host");
		report.setParameter("ts", TS);
		StoreMan storeMan = StoreMan.getInstance(report);
		String dir = storeMan.computeStorageDir(report, Workflow.RCA).toString();
		// Even though fin was refused, each listed data type, including the RCA file, must already
		// be stored. The check path is the folder string with the data type's file name appended.
		for (YCrashDataType dataType : new YCrashDataType[] { YCrashDataType.TOP, YCrashDataType.DF, YCrashDataType.NETSTAT,
				YCrashDataType.VMSTAT, YCrashDataType.PS, YCrashDataType.DMESG, YCrashDataType.META_DATA,
				YCrashDataType.GC, YCrashDataType.THREAD_DUMP, YCrashDataType.RCA }) {
			assertTrue(storeMan.doesFileExist(dir + dataType.fileName()), dataType.fileName());
		}

		// The report is rebuilt from the stored files, and each section the bundle carried is then
		// checked for content.
		YCrashResult result = ReportBuilder.process(report, new MockHttpServletResponse());
		assertEquals("capture-app", result.getMetaData().getAppName());
		assertNotNull(result.getGcResult());
		// the GC analysis is no native memory analysis
		assertNull(result.getNmtResult());
		assertNotNull(result.getThreadResult().getThreadCount());
		assertNotNull(result.getTopResult());
		// the process of the metadata is in the top table
		assertEquals("javac", result.getTopResult().getTable().get(22212L).getCommand());
		assertFalse(result.getDfDatas().isEmpty());
		assertNotNull(result.getNetstatResult());
		assertNotNull(result.getVmStatResult().getR());
		// The dmesg section is checked for one line of text known to be in the sample.
		assertTrue(result.getDmesg().contains("BIOS-provided physical RAM map"));
	}

	@Test
	void analysingAgainFromTheReportPageKeepsTheNotesOnce() throws Exception {
		// A df artifact is posted to the receiver with fromReportPage set. The API key is given
		// both as a parameter and in the session.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver");
		request.setParameter("apiKey", "TEST_API_KEY_PLACEHOLDER");
		request.getSession().setAttribute("apiKey", "TEST_API_KEY_PLACEHOLDER");
		request.setParameter("de", "notes-host");
		request.setParameter("ts", "2026-11-03T09-00-00");
		request.setParameter("dt", "df");
		request.setParameter("fromReportPage", "true");
		request.setContent(Files.readAllBytes(Paths.get("src/test/resources/ycrash/df.txt")));
		StoreMan storeMan = StoreMan.getInstance(request);
		// The notes file lives in the incident's RCA folder. It is written before the post, so the
		// post's processing meets a tags line that already exists.
		String notes = storeMan.computeStorageDir(request, Workflow.RCA) + YCrashDataType.NOTES.fileName();
		storeMan.create(notes, Arrays.asList("tags=manual upload"));
		new YCReceiverServlet().doProcess(request, new MockHttpServletResponse());
		// Exact matches of the tags line are counted after processing and must number one. The
		// full read list is the failure message, so a duplicate line shows up.
		assertEquals(1, storeMan.read(notes).stream().filter("tags=manual upload"::equals).count(), storeMan.read(notes).toString());
	}

	@Test
	void tagsWhoseNotesCannotBeReadAreAnsweredWithAFailure() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/tags");
		request.setParameter("de", "tags-host");
		request.setParameter("ts", "2026-11-04T09-00-00");
		request.setParameter("tags", "prod");
		// The CSRF parameter is set to the id of the request's own session.
		request.setParameter("yc-csrf-token", request.getSession().getId());
		StoreMan storeMan = StoreMan.getInstance(request);
		// a folder where the incident's notes file should be
		new java.io.File(storeMan.computeStorageDir(request, Workflow.RCA) + YCrashDataType.NOTES.fileName()).mkdirs();
		MockHttpServletResponse response = new MockHttpServletResponse();
		new TagServlet().doPost(request, response);
		// The whole body must be exactly this plain-text failure string.
		assertEquals("Failed to store tags", response.getContentAsString());
	}

	@Test
	void aLogErrorPassingBothDiscardSettingsIsShown() {
		// Default discard settings go in both discard positions, alongside an empty map and
		// WARNING severity. A paragraph naming NullPointerException must pass, so extracted
		// returns true.
		assertTrue(ReportBuilder.extracted(new com.renvalor.ycrash.entity.discard.DiscardSettings(), new java.util.HashMap<>(),
				new com.renvalor.ycrash.entity.discard.DiscardSettings(), "capture-app", com.renvalor.framework.entity.Severity.WARNING,
				"app.log", new StringBuilder("<p><span class=\"text\">java.lang.NullPointerException</span></p>")));
	}

	@Test
	void aLogErrorItemNamesTheErrorsFound() {
		// An applog item is built directly, and its header description must contain the "3
		// java.lang.NullPointerException" string passed in.
		assertTrue(RCAReportItemFactoryYC.buildApplogItem(new ProblemPrinter(Boolean.TRUE), "yc-report-applog.jsp?de=host", "ERROR",
				"3 java.lang.NullPointerException", "3", "app.log", false, null, "capture-app", new java.util.HashMap<>())
				.getHeaderDescription().contains("3 java.lang.NullPointerException"));
	}
}
