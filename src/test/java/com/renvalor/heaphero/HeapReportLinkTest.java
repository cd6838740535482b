package com.renvalor.heaphero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.fastthread.ui.FastThreadS3ProcessServlet;
import com.renvalor.framework.servlet.ApiAuthFilter;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.heaphero.ui.HDProcessServlet;
import com.renvalor.heaphero.ui.MyHDReportServlet;
import com.renvalor.util.AESUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.FileUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * The heap report a link opens, after the licence check: the API's webReport link read back by the
 * report's data servlet, the saved report (/my-heap-report), the system properties of the dump
 * that link names, and the heap upload's session paths, which the thread report servlets read
 * under the same name.
 */
class HeapReportLinkTest {

	@TempDir
	Path dir;

	/** Heap data masking configured off (0%), so the report shows the values as they are. */
	@BeforeAll
	static void maskingOff() {
		System.setProperty("maskData", "0%");
		// set by LCFilter on the container's first request
		LCFilter.setHostPort(LCFilter.computeHostPort(new MockHttpServletRequest()));
	}

	@AfterAll
	static void clearMasking() {
		System.clearProperty("maskData");
	}

	private static MockHttpServletRequest request(String method, String path) {
		MockHttpServletRequest request = new MockHttpServletRequest(method, path);
		request.setServletPath(path);
		return request;
	}

	/** The data servlet's answer for one section of the report the link parameter p names. */
	private static JsonObject section(String path, String p) throws Exception {
		MockHttpServletRequest request = request("POST", path);
		request.setParameter("p", p);
		request.setContentType("application/json");
		request.setContent("{\"draw\":1,\"pageNumber\":0,\"pageSize\":25}".getBytes());
		MockHttpServletResponse response = new MockHttpServletResponse();
		new HDGetReportDataServlet().service(request, response);
		return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
	}

	/** The p parameter of the webReport link /analyze-hd-api answers for a dump made here. */
	private String apiReportLink() throws Exception {
		String dump = HeapDumpSample.makeDump(dir);
		MockHttpServletRequest request = request("POST", "/analyze-hd-api");
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("apiKey", "heap-link-key");
		request.setSession(session);
		request.setParameter("apiKey", "heap-link-key");
		request.setContent(Files.readAllBytes(Path.of(dump)));
		MockHttpServletResponse response = new MockHttpServletResponse();
		HttpServlet api = new HeapHeroAPIServlet();
		// the incident's folder is named by its second: upload in a second that no earlier upload used
		Thread.sleep(1000 - System.currentTimeMillis() % 1000);
		new ApiAuthFilter().doFilter(request, response, (req, res) -> api.service(req, res));

		String webReport = JsonParser.parseString(response.getContentAsString()).getAsJsonObject().get("webReport").getAsString();
		return webReport.substring(webReport.indexOf("?p=") + 3);
	}

	@Test
	void apiReportLinkAndSavedReportShowTheDumpsDuplicates() throws Exception {
		String p = apiReportLink();
		JsonObject strings = section("/d-string", p);
		assertTrue(strings.get("status").getAsBoolean(), strings.toString());
		assertTrue(strings.toString().contains("dup-string-value"), strings.toString());
		JsonObject objects = section("/d-object", p);
		assertTrue(objects.toString().contains("HeapDumpSample$Point"), objects.toString());

		// the saved report of that analysis: <dump>.zip.json beside the dump, in the folder the link names
		Path dumpFolder = Path.of(AESUtil.decrypt(CodecUtil.base64Decode(p), "AES_KEY_PLACEHOLDER")).getParent();
		Path savedReport;
		try (Stream<Path> files = Files.list(dumpFolder)) {
			savedReport = files.filter(file -> file.toString().endsWith(".zip.json")).findFirst().get();
		}
		MockHttpServletRequest saved = request("GET", "/my-heap-report");
		saved.setParameter("p", CodecUtil.base64Encode(savedReport.toString()));
		MockHttpServletResponse savedResponse = new MockHttpServletResponse();
		new MyHDReportServlet().service(saved, savedResponse);

		assertEquals("./heap-report2_0.jsp", savedResponse.getContentAsString());
		WebResponse report = (WebResponse) saved.getSession().getAttribute("hdJsonResponse");
		assertTrue(report.dStrings.isDetected);
		assertTrue(report.dStrings.histogram.contains("dup-string-value"));
		assertTrue(report.dObjects.histogram.contains("HeapDumpSample$Point"));

		// a copy of that report outside the upload folder is not opened
		MockHttpServletRequest copy = request("GET", "/my-heap-report");
		copy.setParameter("p", CodecUtil.base64Encode(Files.copy(savedReport, dir.resolve("copy.zip.json")).toString()));
		assertThrows(IllegalArgumentException.class, () -> new MyHDReportServlet().service(copy, new MockHttpServletResponse()));
	}

	@Test
	void systemPropertiesListTheDumpedJvmsProperty() throws Exception {
		JsonObject properties = section("/system-properties", apiReportLink());

		assertTrue(properties.get("status").getAsBoolean(), properties.toString());
		assertTrue(properties.toString().contains(HeapDumpSample.PROPERTY), properties.toString());
		assertTrue(properties.toString().contains(HeapDumpSample.PROPERTY_VALUE), properties.toString());
	}

	@Test
	void savedThreadReportAfterAHeapUploadIsTheThreadReport() throws Exception {
		Path notADump = Files.write(dir.resolve("not-a-dump.hprof"), new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		Path threadDump = Files.copy(Path.of(getClass().getResource("/thread/jstack-jdk17-deadlock.txt").toURI()),
				Files.createDirectories(Path.of(FileUtil.getUploadDir())).resolve("td1.txt"), StandardCopyOption.REPLACE_EXISTING);
		MockHttpServletRequest upload = request("POST", "/heap-dump-process");
		upload.getSession().setAttribute("filePaths", Arrays.asList(notADump.toString()));
		new HDProcessServlet().service(upload, new MockHttpServletResponse());

		MockHttpServletRequest saved = request("GET", "/fastthreadS3Process");
		saved.setSession(upload.getSession());
		saved.setParameter("isSharedReport", "t");
		saved.setParameter("p", CodecUtil.base64Encode(threadDump.toString()));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadS3ProcessServlet().service(saved, response);

		assertTrue(((String) saved.getSession().getAttribute("FILE")).startsWith(threadDump.toString()), response.getContentAsString());

		// the same dump outside the upload folder is not opened
		saved.setParameter("p", CodecUtil.base64Encode(Files.copy(threadDump, dir.resolve("td1.txt")).toString()));
		response = new MockHttpServletResponse();
		new FastThreadS3ProcessServlet().service(saved, response);
		assertEquals("./ft-error.jsp", response.getContentAsString());
	}
}
