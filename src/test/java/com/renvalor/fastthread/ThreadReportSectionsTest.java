/*
 * Drives the report pages over HTTP through a WebXmlServer that all tests share and that is closed
 * after the last one. Each test uploads a dump, posts to the process step with a ts key, follows
 * the page it names, and parses the HTML with Jsoup to check counts and follow links. The
 * multi-dump test reuses its ts when it fetches the report page and runs the thread search, so
 * each test uses a ts of its own.
 */
package com.renvalor.fastthread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.CodecUtil;
import com.renvalor.web.WebXmlServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The report sections of a thread dump report, read through web.xml's chain after an upload: daemon / non-daemon and
 * platform / virtual counts with their "View Details" pages, and the per-thread state table of three dumps with its
 * "see all" page and its thread search.
 */
class ThreadReportSectionsTest {

	static WebXmlServer web;

	@BeforeAll
	static void start() throws Exception {
		web = new WebXmlServer();
	}

	@AfterAll
	static void stop() throws Exception {
		web.close();
	}

	static Document report(String fileName, byte[] content, String ts) throws Exception {
		// The upload has to come before the process post, which turns it into a report.
		web.upload("/fastthreadUpload", fileName, content);
		// The process step answers with the report's path as plain text. It is trimmed and may
		// start with ./ or /.
		String next = web.post("/fastthreadProcess", "ts", ts).body().trim();
		// Removing one leading ./ or / lets the path be joined after a single /, so ./x.jsp
		// becomes /x.jsp.
		return Jsoup.parse(web.get("/" + next.replaceFirst("^\\./|^/", "")).body());
	}

	static byte[] dump(String resource) throws Exception {
		return String.join("\n", ThreadDumpTestData.lines(resource)).getBytes(StandardCharsets.UTF_8);
	}

	/** The count a box of ThreadDaemonHTMLBuilder shows, and the threads its "View Details" page lists. */
	static int count(Element box) {
		// Reads the number in the box's span.count; a box without that span fails with a null.
		return Integer.parseInt(box.selectFirst("span.count").text());
	}

	static String details(Element box) throws Exception {
		// The box's first link is a relative path, fetched under / and reduced to its body text.
		return Jsoup.parse(web.get("/" + box.selectFirst("a").attr("href")).body()).body().text();
	}

	@Test
	void jstackDumpShowsDaemonAndNonDaemonCountsAndTheirThreads() throws Exception {
		Document page = report("jstack.txt", dump("jstack-jdk17-daemon.txt"), "2026-12-14T21-34-51");
		Element daemon = page.selectFirst("#daemon-status .state-daemon");
		Element nonDaemon = page.selectFirst("#daemon-status .state-non-daemon");
		assertNotNull(daemon, page.toString());
		// The 13 daemon and 11 non-daemon threads add up to the 24 platform threads checked below.
		assertEquals(13, count(daemon));
		assertEquals(11, count(nonDaemon));
		// a jstack dump has platform threads only
		assertEquals(24, count(page.selectFirst("#thread-types .state-platform")));
		// With no virtual threads, no virtual box appears at all, rather than one showing 0.
		assertTrue(page.select("#thread-types .state-virtual").isEmpty());

		String daemons = details(daemon);
		// Each details page opens with its count and kind, then lists only the threads of that
		// kind.
		assertTrue(daemons.startsWith("13 Daemon Threads"), daemons);
		assertTrue(daemons.contains("daemon-worker-1") && !daemons.contains("plain-worker-0"), daemons);
		String nonDaemons = details(nonDaemon);
		assertTrue(nonDaemons.startsWith("11 Non-Daemon Threads"), nonDaemons);
		assertTrue(nonDaemons.contains("plain-worker-0") && !nonDaemons.contains("daemon-worker-1"), nonDaemons);
	}

	@Test
	void jdk25DumpShowsPlatformAndVirtualCountsAndTheirThreads() throws Exception {
		Document page = report("threads.json", dump("jcmd-jdk25-virtual.json"), "2026-12-14T21-40-00");
		Element platform = page.selectFirst("#thread-types .state-platform");
		Element virtual = page.selectFirst("#thread-types .state-virtual");
		assertNotNull(virtual, page.toString());
		// The jcmd sample holds 21 platform threads and 4 virtual ones.
		assertEquals(21, count(platform));
		assertEquals(4, count(virtual));

		String virtuals = details(virtual);
		assertTrue(virtuals.startsWith("4 Virtual Threads"), virtuals);
		assertTrue(virtuals.contains("virtual-worker-3") && !virtuals.contains("plain-worker-0"), virtuals);
		// every platform thread by name, those with an empty JSON stack ("stack": []) as threads without a stack
		String platforms = details(platform);
		assertTrue(platforms.startsWith("21 Platform Threads"), platforms);
		assertTrue(platforms.contains("plain-worker-0") && platforms.contains("Signal Dispatcher") && platforms.contains("Not Applicable"), platforms);
		assertFalse(platforms.contains("virtual-worker-3"));
		// each state's "View Details" lists its threads
		for (Element state : page.select("#thread-states a")) {
			String threads = Jsoup.parse(web.get("/" + state.attr("href")).body()).body().text();
			// The text of the element after the link's parent must open the details page, followed
			// by a space.
			assertTrue(threads.startsWith(state.parent().nextElementSibling().text() + " "), threads);
		}
		// Checked after the loop so that finding no links at all cannot pass.
		assertTrue(page.select("#thread-states a").size() > 1);
	}

	@Test
	void threeDumpsShowEachThreadsStatesWithAllThreadsAndTheirSearch() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// All three dumps go into one zip, each entry named after its resource. Closing the stream
		// writes the zip's central directory before toByteArray reads it.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (String resource : new String[] { "jstack-jdk17-deadlock.txt", "jstack-jdk17-deadlock-2.txt", "jstack-jdk17-deadlock-3.txt" }) {
				out.putNextEntry(new ZipEntry(resource));
				out.write(dump(resource));
			}
		}
		report("dumps.zip", zip.toByteArray(), "2026-12-14T21-50-00");
		// The multi-dump page is fetched directly with the same ts, not through the path the
		// process step returned.
		Document page = Jsoup.parse(web.get("/ft-thread-report-multi.jsp?ts=2026-12-14T21-50-00").body());
		// The first view shows 10 rows, fewer than the 24 on the See all threads page, and the
		// header has 4 cells.
		assertEquals(10, page.select("#table-thread-states tbody tr").size(), page.toString());
		assertEquals(4, page.select("#table-thread-states thead th").size());
		Element seeAll = page.selectFirst("a:containsOwn(See all threads)");
		assertNotNull(seeAll);

		Document all = Jsoup.parse(web.get("/" + seeAll.attr("href")).body());
		assertEquals(24, all.select("#table-thread-states tbody tr").size(), all.toString());
		assertTrue(all.html().contains("function threadSearch(id, multi)"));

		// the "holder" row's link, searched as threadSearch opens it: the thread in each of the three dumps
		Element holder = all.selectFirst("#table-thread-states a:containsOwn(holder)");
		// The onclick reads threadSearch('id', true). The regex keeps only the quoted id, which is
		// Base64 and is decoded before the search.
		String id = holder.attr("onclick").replaceAll("threadSearch\\('([^']*)', true\\);", "$1");
		// The decoded id is wrapped in quotes and matched whole, ignoring case, against ID or NAME
		// across the dumps of this ts.
		JSONObject found = new JSONObject(web.post("/thread-search", "ts", "2026-12-14T21-50-00", "match", "FULL_MATCH_CASE_INSENSITIVE",
				"fields", "ID,NAME", "search", "\"" + CodecUtil.base64Decode(id) + "\"", "totalShowMoreClick", "20").body());
		// holder is in each of the three dumps, so it is found three times.
		assertEquals(3, found.getInt("count"));
		assertTrue(found.getString("panels").contains("holder"));
	}
}
