/*
 * Tests the saved-report dashboards against a real database. Each test signs in a new user over
 * the shared server's session and creates reports in one of two ways: by uploading logs through
 * the servlets, or by inserting rows with the DAOs. It then asks the history endpoints for table
 * pages the way the dashboard's table widget does, and checks the HTML cells of the rows. table
 * builds that JSON request, and column pulls one field's text out of every returned row. Reports
 * owned by a second user id check that tagging and deleting act only on the session user's
 * reports, and the test that made them removes them.
 */
package com.renvalor.yccloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.User;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.util.AppOfferingEnum;
import com.renvalor.web.WebXmlServer;

import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The saved-report tables of gc-dashboard.jsp for a user signed in at /yc-signin (free edition, MySQL/MariaDB
 * named by -DJDBC_URL), through the filters and servlets as web.xml joins them: /gc-report-history answers the
 * rows, /report-tags tags them and /deletereport deletes them.
 */
class DashboardReportsTest {

    /**
     * Saved at class load so that stop can restore whatever offering the JVM had before this class
     * forced free.
     */
    static final String offering = System.getProperty(AppOfferingEnum.OFFERING);
    /**
     * Column names by position, as the dashboard's table sends them. An ordering refers to an
     * index here: 1 is uploaded_date, 3 is o_file_name and 4 is throughput, while the two ends
     * carry no name.
     */
    static final String[] GC_COLUMNS = {"", "uploaded_date", "origin", "o_file_name", "throughput", "avg_pause_time", "max_pause_time", "status", "tags", ""};
    /**
     * The thread tables' columns. Positions 1 and 3 sort by upload date and file name, as in the
     * GC list.
     */
    static final String[] FT_COLUMNS = {"", "uploaded_date", "origin", "o_file_name", "total_thread_dumps", "total_thread_count", "total_thread_groups", "status", "tags", ""};
    static WebXmlServer web;

    @BeforeAll
    static void start() throws Exception {
        // With no database named, the whole class is skipped. web then stays null, which stop
        // checks.
        assumeTrue(System.getProperty("JDBC_URL") != null, "no MySQL/MariaDB named by -DJDBC_URL");
        // Set before the server is built, so the free offering is in place while the web
        // application initializes.
        System.setProperty(AppOfferingEnum.OFFERING, "free");
        web = new WebXmlServer();
    }

    @AfterAll
    static void stop() throws Exception {
        if (web == null) {
            return;
        }
        web.close();
        if (offering == null) {
            System.clearProperty(AppOfferingEnum.OFFERING);
        } else {
            System.setProperty(AppOfferingEnum.OFFERING, offering);
        }
    }

    /**
     * Creates a new user with a known password through the sign-in test's helpers, then signs in
     * over the shared client. Later requests on that client act as this user, so each test starts
     * with no reports of its own.
     */
    static User signedIn() throws Exception {
        User user = YCCloudSignInServletTest.newUser(YCCloudSignInServletTest.hashed("Passw0rd!"), true);
        // The sign-in answer is JSON, and "status":true is the only success signal checked.
        assertTrue(web.post("/yc-signin", "emailId", user.getEmail(), "password", "Passw0rd!").body().contains("\"status\":true"));
        return user;
    }

    /**
     * Reads a class-path resource as bytes; the name must exist, or getResource returns null and
     * toURI fails.
     */
    static byte[] resource(String name) throws Exception {
        return Files.readAllBytes(Paths.get(DashboardReportsTest.class.getResource(name).toURI()));
    }

    /** The table's request as the dashboard sends it: one page of the type's rows, searched and sorted. */
    static JsonObject table(String path, String[] columns, String type, String search, int column, String dir, int start, int length) throws Exception {
        // The search value and each column name are spliced into JSON text without escaping, so
        // they must hold no quote or backslash. The forged column used later has neither.
        JsonObject body = new JsonObject();
        body.addProperty("reportType", type);
        body.add("search", JsonParser.parseString("{\"value\":\"" + search + "\"}"));
        // There is only one ordering: column is an index into columns, and dir is asc or desc.
        body.add("orders", JsonParser.parseString("[{\"column\":" + column + ",\"dir\":\"" + dir + "\"}]"));
        JsonArray names = new JsonArray();
        for (String name : columns) {
            names.add(JsonParser.parseString("{\"name\":\"" + name + "\"}"));
        }
        body.add("columns", names);
        // start is the zero-based first row and length is the page size, so start 1 with length 1
        // returns only the second row.
        body.addProperty("start", start);
        body.addProperty("length", length);
        // the body's own user is not read: the session's user is
        body.addProperty("userId", 1);
        // A body that is not a JSON object, such as an error page, makes the parse or
        // getAsJsonObject throw.
        String answer = web.send(HttpRequest.newBuilder(web.uri(path)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))).body();
        return JsonParser.parseString(answer).getAsJsonObject();
    }

    /**
     * Returns one field of every row in data, in row order. Each field is an HTML fragment that
     * jsoup parses, so only its text is kept.
     */
    static List<String> column(JsonObject table, String field) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < table.getAsJsonArray("data").size(); i++) {
            Element cell = Jsoup.parse(table.getAsJsonArray("data").get(i).getAsJsonObject().get(field).getAsString()).body();
            // the file cell's text is its link's
            values.add(cell.selectFirst("a") != null && "fileName".equals(field) ? cell.selectFirst("a").text() : cell.text());
        }
        return values;
    }

    /**
     * Inserts a WEB report row straight through the DAO with status GOOD, the given throughput and
     * fixed other figures, so tables can be tested without uploading logs.
     */
    static void insert(int userId, String name, float throughput) {
        new GCReportDAO().insert(userId, name, "/tmp/i27/" + name, ReportType.WEB, "GOOD", throughput, 10f, 20f, null, null, null, true);
    }

    /**
     * Returns the id of the user's first report with that file name; get() throws
     * NoSuchElementException when there is none.
     */
    static int idOf(int userId, String name) {
        return new GCReportDAO().selectAllReportsByUserId(userId).stream().filter(r -> name.equals(r.getFileName())).findFirst().get().getId();
    }

    @Test
    void webAndApiUploadsShowInTheirTablesAndTheFileLinkOpensTheReport() throws Exception {
        User user = signedIn();
        // Two web uploads, each followed by a process post with its own ts, so they become two WEB
        // reports of this user.
        web.upload("/diamondGCUpload", "first-g1.log", resource("/gc/g1-unified.log"));
        web.post("/diamondGCProcess", "ts", "2026-01-03T10-27-01");
        web.upload("/diamondGCUpload", "second-parallel.log", resource("/gc/parallel-unified.log"));
        web.post("/diamondGCProcess", "ts", "2026-01-03T10-27-02");
        String key = "i27-" + UUID.randomUUID();
        // A key for this user lets /analyzeGC accept the posted log as an API report owned by the
        // same user. The key is random, so runs do not reuse one.
        new APIAccessDAO().insert(user.getUserId(), key, 1000, 1, null);
        web.send(HttpRequest.newBuilder(web.uri("/analyzeGC?apiKey=" + key + "&fileName=api-zgc.log")).header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofByteArray(resource("/gc/zgc-unified.log"))));

        // Sorted by column 3, the file name, ascending: first-g1.log comes before
        // second-parallel.log. recordsTotal counts only this user's WEB reports, so the API upload
        // is not among the 2.
        JsonObject webTable = table("/gc-report-history", GC_COLUMNS, "WEB", "", 3, "asc", 0, 25);
        assertEquals(2, webTable.get("recordsTotal").getAsInt());
        assertEquals(List.of("first-g1.log", "second-parallel.log"), column(webTable, "fileName"));
        List<GCReport> saved = new GCReportDAO().selectAllReportsByTypeActive(user.getUserId(), ReportType.WEB);
        GCReport first = saved.stream().filter(r -> "first-g1.log".equals(r.getFileName())).findFirst().get();
        JsonObject row = webTable.getAsJsonArray("data").get(0).getAsJsonObject();
        // The cells are formatted from the saved row: throughput with a percent sign appended, and
        // the pause times through DataFormatter.prettyTime.
        assertEquals(first.getThroughput() + "%", row.get("throughput").getAsString());
        assertEquals(DataFormatter.prettyTime(first.getAvgPauseTime()), row.get("avgPauseTime").getAsString());
        assertEquals(DataFormatter.prettyTime(first.getMaxPauseTime()), row.get("maxPauseTime").getAsString());
        Element link = Jsoup.parse(row.get("fileName").getAsString()).selectFirst("a");
        // The file-name cell and the status cell link to the same report.
        assertEquals(link.attr("href"), Jsoup.parse(row.get("status").getAsString()).selectFirst("a").attr("href"));

        // Sorted by upload date, newest first. The only API report is the one sent with the key.
        JsonObject apiTable = table("/gc-report-history", GC_COLUMNS, "API", "", 1, "desc", 0, 25);
        assertEquals(List.of("api-zgc.log"), column(apiTable, "fileName"));
        assertTrue(Jsoup.parse(apiTable.getAsJsonArray("data").get(0).getAsJsonObject().get("fileName").getAsString()).selectFirst("a")
                .attr("href").contains("channel=API"));

        // the link is my-gc-report.jsp?p=..., which has /diamondGCProcess analyse the saved log again
        String href = link.attr("href");
        assertTrue(href.contains("/my-gc-report.jsp?p="), href);
        // Everything after p= is taken as the parameter, so p must be the link's last query
        // parameter. It is decoded once here, because post encodes it again as a form value.
        String p = URLDecoder.decode(href.substring(href.indexOf("p=") + 2), "UTF-8");
        // Posting p with isSharedReport makes the process servlet answer the report-page URL for
        // the new ts, just as after an upload.
        assertEquals("./diamondgc-report.jsp?ts=2026-01-03T10-27-03",
                web.post("/diamondGCProcess", "isSharedReport", "t", "ts", "2026-01-03T10-27-03", "p", p).body().trim());
        // Opening the saved report again must leave its stored file path unchanged.
        assertEquals(first.getFilePath(), new GCReportDAO().selectAllReportsByUserId(user.getUserId()).stream()
                .filter(r -> "first-g1.log".equals(r.getFileName())).findFirst().get().getFilePath());

        Element page = Jsoup.parse(web.get("/gc-dashboard.jsp").body());
        assertNotNull(page.selectFirst("table#reports-WEB"));
        assertNotNull(page.selectFirst("table#reports-API"));
        // the rows' status, tag-edit and delete controls are Font Awesome 4 icons: the page's stylesheet defines them
        String css = web.get("/" + page.selectFirst("link[rel=stylesheet]").attr("href")).body();
        for (String icon : new String[] {"fa-check-circle", "fa-pencil-square-o", "fa-trash-o"}) {
            assertTrue(css.contains("." + icon + ":before"), icon);
        }
    }

    @Test
    void searchNarrowsTheRowsAndSortingReordersThem() throws Exception {
        User user = signedIn();
        // Throughputs of 99.1, 95.5 and 97 give an order by throughput that differs from the order
        // by name.
        insert(user.getUserId(), "alpha-prod.log", 99.1f);
        insert(user.getUserId(), "beta-prod.log", 95.5f);
        insert(user.getUserId(), "gamma-test.log", 97f);

        // The search prod matches two of the three names. recordsTotal stays 3 while
        // recordsFiltered counts the 2 matches, which come sorted by name.
        JsonObject found = table("/gc-report-history", GC_COLUMNS, "WEB", "prod", 3, "asc", 0, 25);
        assertEquals(3, found.get("recordsTotal").getAsInt());
        assertEquals(2, found.get("recordsFiltered").getAsInt());
        assertEquals(List.of("alpha-prod.log", "beta-prod.log"), column(found, "fileName"));

        // Column 4 is throughput, so ascending gives 95.5, 97, 99.1, that is beta, gamma, alpha;
        // desc reverses that order.
        assertEquals(List.of("beta-prod.log", "gamma-test.log", "alpha-prod.log"),
                column(table("/gc-report-history", GC_COLUMNS, "WEB", "", 4, "asc", 0, 25), "fileName"));
        assertEquals(List.of("alpha-prod.log", "gamma-test.log", "beta-prod.log"),
                column(table("/gc-report-history", GC_COLUMNS, "WEB", "", 4, "desc", 0, 25), "fileName"));
        // a page of one row, the second by name
        JsonObject page = table("/gc-report-history", GC_COLUMNS, "WEB", "", 3, "asc", 1, 1);
        // recordsFiltered still counts all 3 rows although the page returns only one.
        assertEquals(3, page.get("recordsFiltered").getAsInt());
        assertEquals(List.of("beta-prod.log"), column(page, "fileName"));
        // a column name that is not a plain word is not put into the SQL: the rows come by upload date
        String[] forged = GC_COLUMNS.clone();
        forged[3] = "o_file_name; DELETE FROM gc_report";
        // The answer still holds three rows, and the DAO still finds three afterwards, so the
        // request neither failed nor removed anything.
        assertEquals(3, table("/gc-report-history", forged, "WEB", "", 3, "asc", 0, 25).getAsJsonArray("data").size());
        assertEquals(3, new GCReportDAO().selectAllReportsByUserId(user.getUserId()).size());
    }

    @Test
    void tagsAddedThenEditedShowInTheRowAndAnotherUsersReportIsRefused() throws Exception {
        User user = signedIn();
        insert(user.getUserId(), "tagged.log", 98f);
        int id = idOf(user.getUserId(), "tagged.log");
        // A report without tags shows an Add Tags control in its tags cell.
        assertTrue(column(table("/gc-report-history", GC_COLUMNS, "WEB", "", 1, "desc", 0, 25), "tags").get(0).contains("Add Tags"));

        // The tag endpoint answers JSON that echoes the stored tags. app picks the report kind:
        // GC_EASY for GC reports here, FAST_THREAD for thread reports later.
        assertEquals("prod", JsonParser.parseString(web.post("/report-tags", "app", "GC_EASY", "id", String.valueOf(id), "tags", "prod").body())
                .getAsJsonObject().get("tags").getAsString());
        assertEquals("prod", column(table("/gc-report-history", GC_COLUMNS, "WEB", "", 1, "desc", 0, 25), "tags").get(0));
        // Editing replaces the tags rather than adding to them, so the stored value becomes
        // exactly prod,jdk17,g1.
        web.post("/report-tags", "app", "GC_EASY", "id", String.valueOf(id), "tags", "prod,jdk17,g1");
        // Three tags show as the first one plus a count of the rest: prod +2 more.
        assertEquals("prod +2 more", column(table("/gc-report-history", GC_COLUMNS, "WEB", "", 1, "desc", 0, 25), "tags").get(0));
        assertEquals("prod,jdk17,g1", new GCReportDAO().selectTagById(id).getTags());

        // An id far from the signed-in user's, so its reports belong to a different user than the
        // session's.
        int other = 2_000_000 + user.getUserId();
        insert(other, "not-mine.log", 90f);
        int otherId = idOf(other, "not-mine.log");
        JsonObject refused = JsonParser.parseString(web.post("/report-tags", "app", "GC_EASY", "id", String.valueOf(otherId), "tags", "mine").body()).getAsJsonObject();
        // Tagging another user's report answers status false and leaves that report's tags null.
        assertFalse(refused.get("status").getAsBoolean());
        assertEquals(null, new GCReportDAO().selectTagById(otherId).getTags());
        // Removes the other user's row so that later runs find no leftover under that id.
        new GCReportDAO().deleteByUserId(other);
    }

    @Test
    void oneReportThenTwoAreDeletedAndAnotherUsersReportStays() throws Exception {
        User user = signedIn();
        for (String name : new String[] {"one.log", "two.log", "three.log"}) {
            insert(user.getUserId(), name, 98f);
        }
        int other = 2_000_000 + user.getUserId();
        insert(other, "not-mine.log", 90f);

        // A single id deletes one report. Sorted by name descending, two.log comes before
        // three.log, because w sorts after h.
        web.post("/deletereport", "app", "GC_EASY", "id", String.valueOf(idOf(user.getUserId(), "one.log")));
        assertEquals(List.of("two.log", "three.log"), column(table("/gc-report-history", GC_COLUMNS, "WEB", "", 3, "desc", 0, 25), "fileName"));
        // Several reports are deleted in one form by repeating the id parameter; the third id
        // belongs to the other user.
        String answer = web.send(HttpRequest.newBuilder(web.uri("/deletereport")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("app=GC_EASY&id=" + idOf(user.getUserId(), "two.log") + "&id=" + idOf(user.getUserId(), "three.log")
                        + "&id=" + idOf(other, "not-mine.log")))).body();
        // The answer still reports success, although one of the ids was not this user's.
        assertTrue(answer.contains("\"status\":true"), answer);

        assertEquals(0, table("/gc-report-history", GC_COLUMNS, "WEB", "", 3, "desc", 0, 25).getAsJsonArray("data").size());
        // Deleted reports drop out of the active list, while the other user's report stays active.
        assertEquals(0, new GCReportDAO().selectAllReportsByTypeActive(user.getUserId(), ReportType.WEB).size());
        assertEquals(1, new GCReportDAO().selectAllReportsByTypeActive(other, ReportType.WEB).size());
        new GCReportDAO().deleteByUserId(other);
    }

    @Test
    void threadDumpUploadsShowOnTheThreadTablesAreTaggedAndDeleted() throws Exception {
        User user = signedIn();
        // Two jstack uploads, each processed with its own ts, become this user's two WEB thread
        // reports.
        web.upload("/fastthreadUpload", "first-threads.txt", resource("/thread/jstack-jdk17-deadlock.txt"));
        web.post("/fastthreadProcess", "ts", "2026-01-03T10-27-11");
        web.upload("/fastthreadUpload", "second-threads.txt", resource("/thread/jstack-jdk17-deadlock-2.txt"));
        web.post("/fastthreadProcess", "ts", "2026-01-03T10-27-12");
        String key = "i27-" + UUID.randomUUID();
        new APIAccessDAO().insert(user.getUserId(), key, 1000, 1, null);
        // The API key lets /fastthread-api store the posted dump as this user's API thread report.
        web.send(HttpRequest.newBuilder(web.uri("/fastthread-api?apiKey=" + key + "&fileName=api-threads.txt")).header("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofByteArray(resource("/thread/jstack-jdk17-deadlock-3.txt"))));

        JsonObject webTable = table("/ft-report-history", FT_COLUMNS, "WEB", "", 3, "asc", 0, 25);
        assertEquals(List.of("first-threads.txt", "second-threads.txt"), column(webTable, "fileName"));
        FTReport first = new FTReportDAO().selectAllReportsByUserId(user.getUserId()).stream().filter(r -> "first-threads.txt".equals(r.getFileName())).findFirst().get();
        JsonObject row = webTable.getAsJsonArray("data").get(0).getAsJsonObject();
        // The thread-count cell reads Thread Count followed by the saved total.
        assertEquals("Thread Count " + first.getTotalThreadCount(), Jsoup.parse(row.get("threadCount").getAsString()).text());
        assertTrue(Jsoup.parse(row.get("fileName").getAsString()).selectFirst("a").attr("href").contains("/my-thread-report.jsp?p="));
        // Each row's checkbox carries the report id and points at the WEB table's delete-selected
        // button.
        Element box = Jsoup.parse(row.get("checkBox").getAsString()).selectFirst("input.checkbox-select-report");
        assertEquals(String.valueOf(first.getId()), box.attr("value"));
        assertEquals("#btn-delete-multiple-web", box.attr("data-target-button"));
        // The search second leaves only the second upload.
        assertEquals(List.of("second-threads.txt"), column(table("/ft-report-history", FT_COLUMNS, "WEB", "second", 3, "asc", 0, 25), "fileName"));
        JsonObject apiTable = table("/ft-report-history", FT_COLUMNS, "API", "", 1, "desc", 0, 25);
        assertEquals(List.of("api-threads.txt"), column(apiTable, "fileName"));
        // The API report's id is read from the delete button in its row, whose data-report-type is
        // API.
        String apiId = Jsoup.parse(apiTable.getAsJsonArray("data").get(0).getAsJsonObject().get("deleteBttn").getAsString())
                .selectFirst("button.btn-delete-report[data-report-type=API]").attr("data-report-id");

        web.post("/report-tags", "app", "FAST_THREAD", "id", String.valueOf(first.getId()), "tags", "prod,jdk17");
        // After tagging, the row's edit button carries the stored tags and the report id.
        Element edit = Jsoup.parse(table("/ft-report-history", FT_COLUMNS, "WEB", "", 3, "asc", 0, 25).getAsJsonArray("data").get(0)
                .getAsJsonObject().get("tags").getAsString()).selectFirst("button.btn-edit-tags");
        assertEquals("prod,jdk17", edit.attr("data-tags"));
        assertEquals(String.valueOf(first.getId()), edit.attr("data-report-id"));

        int other = 2_000_000 + user.getUserId();
        // A thread report for the other user id, inserted through the DAO.
        new FTReportDAO().insert(other, "not-mine.txt", "/tmp/i27/not-mine.txt", ReportType.WEB, "GOOD", 0, 1, 1, 1, null, true, null, false);
        int otherId = new FTReportDAO().selectAllReportsByUserId(other).get(0).getId();
        web.post("/deletereport", "app", "FAST_THREAD", "id", String.valueOf(first.getId()));
        assertEquals(List.of("second-threads.txt"), column(table("/ft-report-history", FT_COLUMNS, "WEB", "", 3, "asc", 0, 25), "fileName"));
        int second = new FTReportDAO().selectAllReportsByUserId(user.getUserId()).stream().filter(r -> "second-threads.txt".equals(r.getFileName())).findFirst().get().getId();
        // One request deletes the second WEB report, the API report and the other user's report.
        // Ids of both report types go together under one app value.
        web.send(HttpRequest.newBuilder(web.uri("/deletereport")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("app=FAST_THREAD&id=" + second + "&id=" + apiId + "&id=" + otherId)));
        assertEquals(0, table("/ft-report-history", FT_COLUMNS, "WEB", "", 3, "asc", 0, 25).get("recordsTotal").getAsInt());
        assertEquals(0, table("/ft-report-history", FT_COLUMNS, "API", "", 3, "asc", 0, 25).get("recordsTotal").getAsInt());
        // Deleted thread reports are still returned by the DAO, but none of them is active any
        // more.
        assertTrue(new FTReportDAO().selectAllReportsByUserId(user.getUserId()).stream().noneMatch(FTReport::getReportActive));
        // selectTagById returns the other user's report, which is still active.
        assertTrue(new FTReportDAO().selectTagById(otherId).getReportActive());

        Element page = Jsoup.parse(web.get("/ft-dashboard.jsp").body());
        // The WEB table's header for column 5, total_thread_count, reads Threads, and the API
        // table has its own delete-selected button.
        assertNotNull(page.selectFirst("table#reports-WEB th[data-column=5]:containsOwn(Threads)"));
        assertNotNull(page.selectFirst("button#btn-delete-multiple-api"));
    }

    @Test
    void withoutASignedInUserTheSessionFilterAnswers() throws Exception {
        // A new client has no cookie manager and so no session. A request flagged isXMLHttpRequest
        // gets the body error.jsp and an X-Session-Expired header.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(web.uri("/gc-report-history?isXMLHttpRequest=true"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("error.jsp", answer.body());
        assertEquals("true", answer.headers().firstValue("X-Session-Expired").orElse(""));
        // A plain request without a session gets a 302 to error.jsp instead. The client does not
        // follow redirects by default, so the 302 is visible here.
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(web.uri("/deletereport")).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(302, page.statusCode());
        assertTrue(page.headers().firstValue("Location").orElse("").endsWith("/error.jsp"));
    }
}
