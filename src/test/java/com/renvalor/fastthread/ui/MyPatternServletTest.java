/*
 * Posts to FTMyPatternServlet the same type-driven requests the page sends (insert, update,
 * delete, read), all sharing one mock session, and reads the JSON answers. The read entry holds
 * the rebuilt HTML table, and the other keys report success, already or failed. The tests cover
 * the default offering's storage, including an S3 endpoint served by a local HttpServer; the free
 * offering's database, when JDBC_URL is set; and the analysis of a dump that picks up saved
 * patterns through the same session. Each test deletes what it inserted or uses a name made unique
 * by nanoTime.
 */
package com.renvalor.fastthread.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renvalor.entity.User;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StorageConfigurations;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * "My patterns" (/ft-my-pattern) as the page drives it: a pattern is added, renamed and removed,
 * and each reply carries the rebuilt table: in the local storage of the default offering, and in
 * the ft_my_pattern table for a signed-in user of the free offering. A saved pattern is searched in
 * the next dump analysed.
 */
class MyPatternServletTest {

	/**
	 * JUnit makes a new instance for each test, so a session is shared by the calls of one test
	 * only.
	 */
	private final MockHttpSession session = new MockHttpSession();

	/**
	 * Parameters come as name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
	 * on the last name.
	 */
	private JSONObject call(String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ft-my-pattern");
		request.setSession(session);
		for (int i = 0; i < parameters.length; i += 2) {
			request.setParameter(parameters[i], parameters[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FTMyPatternServlet().doPost(request, response);
		return new JSONObject(response.getContentAsString());
	}

	@Test
	void patternIsAddedRenamedAndRemoved() throws Exception {
		String name = "pool-wait-" + System.nanoTime();
		String renamed = name + "-renamed";

		// The lines carry leading spaces, CRLF, a blank line and a trailing space; the table must
		// show them trimmed, joined by single newlines.
		JSONObject inserted = call("type", "insert", "firstRow", name, "secondRow", "  at a.Pool.take(Pool.java:10)\r\n\n   at a.Job.run(Job.java:5) ");
		assertEquals("success", inserted.getString("success"));
		assertTrue(inserted.getString("read").contains(name + "</div>"));
		assertTrue(inserted.getString("read").contains("at a.Pool.take(Pool.java:10)\nat a.Job.run(Job.java:5)"));
		// A second insert under the same name is refused with the already key, whatever its lines
		// are.
		assertEquals("already", call("type", "insert", "firstRow", name, "secondRow", "at x.Y.z(Y.java:1)").getString("already"));

		// oldPattern picks the pattern to change, and firstRow gives its new name.
		JSONObject updated = call("type", "update", "oldPattern", name, "firstRow", renamed, "secondRow", "at a.Pool.poll(Pool.java:12)");
		assertEquals("success", updated.getString("success"));
		assertTrue(updated.getString("read").contains(renamed + "</div>"));
		assertFalse(updated.getString("read").contains(name + "</div>"));

		JSONObject deleted = call("type", "delete", "firstRow", renamed);
		assertFalse(deleted.has("failed"));
		assertFalse(deleted.optString("read").contains(renamed));
		assertFalse(call("type", "read").optString("read").contains(renamed));
	}

	@Test
	void longPatternIsShortenedInTheTableWithItsMarkupEscaped() throws Exception {
		String name = "long-" + System.nanoTime();
		// Seven frame lines, more than the table shows in full; the first line contains markup
		// characters.
		String lines = "at a.B.<init>(B.java:1)\nat a.B.b2(B.java:2)\nat a.B.b3(B.java:3)\nat a.B.b4(B.java:4)\nat a.B.b5(B.java:5)\nat a.B.b6(B.java:6)\nat a.B.b7(B.java:7)";
		try {
			String read = call("type", "insert", "firstRow", name, "secondRow", lines).getString("read");
			String row = read.substring(read.indexOf(name));
			// The short form ends after the fifth line with a newline and an ellipsis, so lines
			// six and seven stay hidden behind more....
			assertTrue(row.contains("at a.B.b5(B.java:5)" + FastThreadHTMLReporter.newLine() + "...</span>"), row);
			assertTrue(row.contains("more...</a>"));
			// The full text is escaped, so <init> appears as &lt;init&gt; inside the paragraph.
			assertTrue(row.contains("<p>at a.B.&lt;init&gt;(B.java:1)\nat a.B.b2"));
		} finally {
			call("type", "delete", "firstRow", name);
		}
	}

	@Test
	void patternStoreThatCannotBeReadIsNotOverwritten() throws Exception {
		// S3 storage (a local stand-in) whose pattern file exists (HEAD) but can't be read (GET);
		// the empty bucket listing is for the default OU
		List<String> writes = new CopyOnWriteArrayList<>();
		// Records the path of every PUT. A list request gets the empty listing with 200, any other
		// GET gets 403, and every other method gets 200 with no body.
		HttpServer s3 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s3.createContext("/", exchange -> {
			String method = exchange.getRequestMethod();
			if ("PUT".equals(method)) {
				writes.add(exchange.getRequestURI().getPath());
			}
			byte[] listing = "<ListBucketResult><Name>dumps</Name><KeyCount>0</KeyCount><IsTruncated>false</IsTruncated></ListBucketResult>".getBytes();
			boolean list = exchange.getRequestURI().getQuery() != null && exchange.getRequestURI().getQuery().contains("list-type");
			// A length of -1 sends the headers with no body.
			exchange.sendResponseHeaders("GET".equals(method) && !list ? 403 : 200, list ? listing.length : -1);
			if (list) {
				exchange.getResponseBody().write(listing);
			}
			exchange.close();
		});
		s3.start();
		// Writing the storage configuration points storage at the local endpoint; the finally
		// block deletes the file so later tests use local storage again.
		File storageXml = new File(FileUtil.configFilePath(StorageConfigurations.STORAGE_XML));
		Files.write(storageXml.toPath(), Arrays.asList("<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">", "<properties>",
				"<entry key=\"bucketName\">dumps</entry>", "<entry key=\"region\">us-east-1</entry>",
				"<entry key=\"accessKey\">k</entry>", "<entry key=\"secreteKey\">s</entry>",
				"<entry key=\"endPointURL\">http://127.0.0.1:" + s3.getAddress().getPort() + "</entry>", "</properties>"));
		try {
			JSONObject inserted = call("type", "insert", "firstRow", "io-wait", "secondRow", "at a.B.c(B.java:1)");
			// With the store unreadable, the insert must not write the file at all, nor report
			// success.
			assertEquals(List.of(), writes);
			assertFalse(inserted.has("success"));
		} finally {
			storageXml.delete();
			s3.stop(0);
		}
	}

	@Test
	void freeOfferingKeepsTheUsersPatternsInTheDatabase() throws Exception {
		assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
		User user = new User();
		// nanoTime % 100000 lies between -99,999 and 99,999, so the id falls between 600,001 and
		// 799,999 and runs seldom reuse one.
		user.setUserId(700000 + (int) (System.nanoTime() % 100000));
		session.setAttribute("user", user);
		String name = "lock-wait";
		// The previous offering is saved so the finally block can restore it, or clear it when it
		// was unset.
		String offering = System.getProperty(AppOfferingEnum.OFFERING);
		System.setProperty(AppOfferingEnum.OFFERING, "free");
		try {
			JSONObject inserted = call("type", "insert", "firstRow", name, "secondRow", "at a.Lock.lock(Lock.java:3)");
			assertEquals("success", inserted.getString("success"));
			assertTrue(inserted.getString("read").contains(name + "</div>"));
			assertEquals("already", call("type", "insert", "firstRow", name, "secondRow", "at x.Y.z(Y.java:1)").getString("already"));
			// Updating a name that doesn't exist answers failed.
			assertEquals("failed", call("type", "update", "oldPattern", "no-such", "firstRow", "x", "secondRow", "y").getString("failed"));
			// The free offering's delete is expected to answer the key null holding the text null.
			assertEquals("null", call("type", "delete", "firstRow", name).getString("null"));
		} finally {
			if (offering == null) {
				System.clearProperty(AppOfferingEnum.OFFERING);
			} else {
				System.setProperty(AppOfferingEnum.OFFERING, offering);
			}
		}
	}

	@Test
	void savedPatternIsFoundInTheNextDumpAnalysed() throws Exception {
		String name = "busy-loop-" + System.nanoTime();
		// the first pattern's lines are both in cpu-burner's stack, but not one after the other
		call("type", "insert", "firstRow", name, "secondRow", "at Burn.lambda$main$0(Burn.java:3)\n  at java.lang.Thread.run(java.base@17.0.15/Thread.java:840)");
		// These two lines are consecutive in cpu-burner's stack, so this pattern must match that
		// thread.
		call("type", "insert", "firstRow", name + "-2", "secondRow", "at Burn.lambda$main$0(Burn.java:3)\nat Burn$$Lambda$1/0x00007fb8d4000a08.run(Unknown Source)");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/fastthreadS3Process");
		request.setSession(session);
		// The request carries the test's session, so the analysis sees the patterns saved through
		// it.
		ThreadDump dump = new ThreadDumpParserOrchestrator().parse(Files.readAllLines(Paths.get(getClass().getResource("/thread/top-h-jstack-jdk17.txt").toURI())), "td.txt").get(0);
		try {
			AnalysisResult result = new ThreadDumpAnalysisOrchestrator().orchestrate(dump, 1, null, request);

			assertTrue(result.getMyPatterns().entrySet().stream().anyMatch(e -> e.getKey().getName().equals(name + "-2")
					&& e.getValue().keySet().stream().anyMatch(t -> t.getName().equals("cpu-burner"))));
			// The first pattern's lines are not adjacent, so that pattern must match no thread.
			assertFalse(result.getMyPatterns().entrySet().stream().anyMatch(e -> e.getKey().getName().equals(name) && !e.getValue().isEmpty()));
		} finally {
			// Both patterns are removed even when an assertion fails, so they don't reach later
			// analyses.
			call("type", "delete", "firstRow", name);
			call("type", "delete", "firstRow", name + "-2");
		}
	}
}
