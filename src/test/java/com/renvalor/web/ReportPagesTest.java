/*
 * Drives the web application end to end through WebXmlServer: a log is uploaded, the process
 * servlet is posted with a ts value, and the report page is fetched and parsed with jsoup. One
 * server serves both tests. It is started once before them and stopped after them, and the upload,
 * process and page calls all go through its one client, so they share a session cookie.
 */
package com.renvalor.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The report pages as a browser reads them, after an upload through the servlets web.xml maps: the
 * builders' rows stand in their tables, and each label is printed once.
 */
class ReportPagesTest {

    /**
     * Shared by both tests; start sets it and stop closes it.
     */
    static WebXmlServer web;

    @BeforeAll
    static void start() throws Exception {
        web = new WebXmlServer();
    }

    @AfterAll
    static void stop() throws Exception {
        web.close();
    }

    /**
     * Reads a class-path resource as bytes. The name must exist, or getResource returns null and
     * toURI throws NullPointerException.
     */
    static byte[] resource(String name) throws Exception {
        return Files.readAllBytes(Paths.get(ReportPagesTest.class.getResource(name).toURI()));
    }

    @Test
    void gcReportShowsMemorySizesAndStatisticsAsTables() throws Exception {
        web.upload("/diamondGCUpload", "g1-unified.log", resource("/gc/g1-unified.log"));
        // ts is the page's upload time, as the upload form sends it
        assertEquals("./diamondgc-report.jsp?ts=2026-01-02T10-20-41", web.post("/diamondGCProcess", "ts", "2026-01-02T10-20-41").body());
        // a browser drops the <tr>/<td> tags that stand outside a table, and so does jsoup
        Document page = Jsoup.parse(web.get("/diamondgc-report.jsp?ts=2026-01-02T10-20-41").body());

        // The memory table is found by a cell reading Young Generation. If it is missing, the
        // failure message prints the whole parsed page.
        Element memory = page.selectFirst("table:has(td:containsOwn(Young Generation))");
        assertNotNull(memory, page.toString());
        // The first row is the header, whose text joins its two column labels.
        assertEquals("Allocated Peak", memory.selectFirst("tr").text());
        // The Old Generation row holds three cells: its label and two values.
        assertEquals(3, memory.selectFirst("tr:has(td:containsOwn(Old Generation))").select("td").size());
        // The + in the selector is jsoup's adjacent-sibling combinator, so the value cell must
        // directly follow the header cell inside a table.
        assertNotNull(page.selectFirst("table th:containsOwn(Total created bytes) + td"), page.toString());
        assertNotNull(page.selectFirst("table th:containsOwn(Total GC count) + td"), page.toString());
    }

    @Test
    void threadReportPrintsItsLabelsOnce() throws Exception {
        web.upload("/fastthreadUpload", "threads.json", resource("/thread/jcmd-jdk25-threads.json"));
        web.post("/fastthreadProcess", "ts", "2026-01-02T10-20-42");
        // text() flattens the page so labels can be counted without markup.
        String page = Jsoup.parse(web.get("/ft-thread-report.jsp?dumpId=1&ts=2026-01-02T10-20-42").body()).text();

        // A split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts every occurrence. For example, "a File: b File:" gives three pieces, which is 2
        // occurrences, and the test expects 1.
        assertEquals(1, page.split("File:", -1).length - 1, page);
        assertEquals(1, page.split("Timestamp:", -1).length - 1, page);
        assertEquals(1, page.split("JVM", -1).length - 1, page);
    }
}
