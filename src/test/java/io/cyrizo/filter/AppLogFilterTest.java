/*
 * Drives AppLogFilter with mock requests and a lambda FilterChain that captures the request the
 * filter hands on and, when asked, runs a servlet with it, as the container would. The filter
 * chooses where an upload is stored and puts that path in the filePathAsIs request attribute. The
 * tests check that path, the stored bytes, the numbering of repeated uploads, and that the report
 * link in the log API's answer leads back to the same file. BeforeAll turns on test mode, sets
 * LCFilter's host and port, and makes sure a default ou exists; AfterAll removes the test flag.
 */
package io.cyrizo.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import io.cyrizo.ui.CyriZoAPIServlet;
import io.cyrizo.ui.LogObservationServlet;
import io.cyrizo.ui.LogRenderServlet;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServlet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** App logs sent through AppLogFilter to the servlet behind it, as the container chains them. */
class AppLogFilterTest {

    /**
     * The order-service.log bytes, read once in BeforeAll; every post uses them as its body unless
     * a test replaces it.
     */
    private static byte[] log;

    @BeforeAll
    static void testMode() throws Exception {
        if (System.getProperty("uploadDir") == null) {
            System.setProperty("uploadDir", "target/test-uploadDir");
        }
        // Removed again in normalMode.
        TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
        // set by LCFilter, which stands before AppLogFilter, on the container's first request
        LCFilter.setHostPort(LCFilter.computeHostPort(new MockHttpServletRequest()));
        log = read("order-service.log");
        // the team the storage files under when a request names none; made when the storage has none yet
        StoreMan storeMan = StoreMan.getInstance(new MockHttpServletRequest());
        String ou = storeMan.defaultOU(null);
        // Creates a directory only when no default ou is found, leaving an existing one alone.
        if (ou == null || ou.isEmpty()) {
            new File(storeMan.rootDir(), "ycrash-test-ou").mkdirs();
        }
    }

    private static byte[] read(String name) throws Exception {
        return Files.readAllBytes(Path.of(AppLogFilterTest.class.getResource("/logs/" + name).toURI()));
    }

    @AfterAll
    static void normalMode() {
        // Removes the flag so later tests in the same JVM run in normal mode.
        TContext.getTContext().remove(TContext.IS_TEST);
    }

    private static MockHttpServletRequest post(String path) {
        // The request URI and the servlet path are both set to path, and the apiKey is carried
        // both in the session and as a parameter.
        MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
        request.setServletPath(path);
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("apiKey", "test-key");
        request.setSession(session);
        request.setParameter("apiKey", "test-key");
        request.setContent(log);
        return request;
    }

    /** Runs the filter and then the servlet with the request the filter hands on; returns that request. */
    private static ServletRequest send(MockHttpServletRequest request, MockHttpServletResponse response,
            HttpServlet servlet) throws Exception {
        // A one-element array lets the lambda store the request, since a captured local variable
        // cannot be reassigned.
        ServletRequest[] seen = new ServletRequest[1];
        new AppLogFilter().doFilter(request, response, (req, res) -> {
            seen[0] = req;
            // With a null servlet only the filter runs, which lets a test learn where an upload
            // would be stored without processing it.
            if (servlet != null) {
                servlet.service(req, res);
            }
        });
        return seen[0];
    }

    @Test
    void logApiStoresTheLogWhereTheFilterSaysAndAnswersItsAnalysis() throws Exception {
        MockHttpServletRequest request = post("/analyze-log-api");
        request.setParameter("fileName", "order-service.log");
        MockHttpServletResponse response = new MockHttpServletResponse();

        ServletRequest handedOn = send(request, response, new CyriZoAPIServlet());

        JsonObject json = JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
        // The answer's level stats and first error group must match the order-service log: 3
        // errors, and the top group is the null customer seen twice.
        assertEquals(3, json.getAsJsonObject("logSummary").getAsJsonObject("logLevelStats").get("ERROR").getAsInt());
        JsonObject top = json.getAsJsonArray("errorAnalytics").get(0).getAsJsonObject();
        assertEquals("java.lang.NullPointerException: customer is null", top.get("error").getAsString());
        assertEquals(2, top.get("count").getAsInt());
        // The path the filter set must be the file actually written: under uploadDir, in a logs
        // directory, and holding the uploaded text.
        File stored = new File((String) handedOn.getAttribute("filePathAsIs"));
        assertTrue(stored.getAbsolutePath().startsWith(new File(System.getProperty("uploadDir")).getAbsolutePath()), stored.getPath());
        assertTrue(stored.getParent().endsWith("logs"), stored.getPath());
        assertEquals(new String(log).trim(), Files.readString(stored.toPath()).trim());
    }

    @Test
    void secondReceiverUploadOfTheSameLogGetsANumberedName() throws Exception {
        // Pairs of parameter name and value, applied in steps of two below.
        String[] params = {"dt", "applog", "logName", "order-service.log", "de", "applog-host", "ts", "2026-12-14T11-20-30"};
        MockHttpServletRequest probe = post("/yc-receiver");
        for (int i = 0; i < params.length; i += 2) {
            probe.setParameter(params[i], params[i + 1]);
        }
        // A probe with no servlet learns the logs directory these parameters lead to; deleting it
        // lets the first upload below start from an empty directory.
        File logsDir = new File((String) send(probe, new MockHttpServletResponse(), null).getAttribute("filePathAsIs")).getParentFile();
        FileUtils.deleteDirectory(logsDir);

        for (int upload = 0; upload < 2; upload++) {
            MockHttpServletRequest request = post("/yc-receiver");
            for (int i = 0; i < params.length; i += 2) {
                request.setParameter(params[i], params[i + 1]);
            }
            MockHttpServletResponse response = new MockHttpServletResponse();
            ServletRequest handedOn = send(request, response, new YCReceiverServlet());
            // The .log name is stored as .txt, and the second upload of the same name gets a 1
            // before the extension instead of overwriting the first.
            String expected = upload == 0 ? "order-service.txt" : "order-service1.txt";
            assertEquals(new File(logsDir, expected).getPath(), handedOn.getAttribute("filePathAsIs"));
            // The receiver servlet answers true for a stored upload.
            assertEquals("true", response.getContentAsString().trim());
            assertTrue(new File(logsDir, expected).isFile(), expected);
        }
    }

    /** Sends a log to the log API through the filter, as the container chains them; returns the answer. */
    private static JsonObject analyze(String name) throws Exception {
        MockHttpServletRequest request = post("/analyze-log-api");
        // Replaces the default order-service body with the named resource.
        request.setContent(read(name));
        MockHttpServletResponse response = new MockHttpServletResponse();
        send(request, response, new CyriZoAPIServlet());
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    /** A request with the parameters of an answer's report link, in a new session. */
    private static MockHttpServletRequest link(JsonObject answer) {
        String link = answer.get("webReport").getAsString();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        // Parses the query string after '?'; if there is no '?', indexOf gives -1 and the whole
        // string is parsed.
        for (String pair : link.substring(link.indexOf('?') + 1).split("&")) {
            // A limit of 2 keeps any '=' inside a value.
            String[] kv = pair.split("=", 2);
            request.setParameter(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return request;
    }

    /** Calls a report servlet with the parameters of an answer's report link. */
    private static JsonObject report(HttpServlet servlet, JsonObject answer, String... params) throws Exception {
        MockHttpServletRequest request = link(answer);
        for (int i = 0; i < params.length; i += 2) {
            request.setParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The report servlets are called directly, without the filter in front of them.
        servlet.service(request, response);
        return JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
    }

    @Test
    void logApiLinkShowsTheLogSentWhenAnotherWasStoredInTheSameSecond() throws Exception {
        // an earlier upload's log, stored where the filter puts an upload made now
        File earlier = new File((String) send(post("/analyze-log-api"), new MockHttpServletResponse(), null)
                .getAttribute("filePathAsIs"));
        // The filter only names the path, so the directories must be created before writing.
        earlier.getParentFile().mkdirs();
        // Writes the order-service log at the name the next upload in the same second would get,
        // so the filter must choose a different name.
        Files.write(earlier.toPath(), log);

        MockHttpServletRequest request = post("/analyze-log-api");
        request.setContent(read("billing-service.log"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        ServletRequest[] handedOn = new ServletRequest[1];
        new AppLogFilter().doFilter(request, response, (req, res) -> {
            handedOn[0] = req;
            // the servlet answers in a later second than the one the filter stored the upload under
            for (long second = System.currentTimeMillis() / 1000; System.currentTimeMillis() / 1000 == second;) {
                Thread.onSpinWait();
            }
            new CyriZoAPIServlet().service(req, res);
        });
        JsonObject answer = JsonParser.parseString(response.getContentAsString()).getAsJsonObject();

        MockHttpServletRequest link = link(answer);
        // The link's storage directory plus logs and fileName.txt must be the file the filter
        // chose, not the earlier upload and not a path recomputed from the later second in which
        // the servlet answers.
        File linked = new File(StoreMan.getInstance(link).computeStorageDir(link, Workflow.RCA) + "logs",
                link.getParameter("fileName") + ".txt");
        assertEquals(new File((String) handedOn[0].getAttribute("filePathAsIs")), linked);
        // The error report must show billing-service's Card declined and not order-service's
        // Payment gateway timeout, which proves it read the second upload.
        String errors = report(new LogRenderServlet(), answer, "type", "error").toString();
        assertTrue(errors.contains("Card declined") && !errors.contains("Payment gateway timeout"), errors);
    }

    @Test
    void logObservationsListTheUploadsTimeGapAndRepeatedStatement() throws Exception {
        JsonObject observations = report(new LogObservationServlet(), analyze("billing-service.log"));

        List<String> messages = new ArrayList<>();
        // The results field is a JSON string holding another JSON document, so it is parsed a
        // second time.
        for (JsonElement o : JsonParser.parseString(observations.get("results").getAsString()).getAsJsonObject()
                .getAsJsonArray("observations")) {
            messages.add(o.getAsJsonObject().get("message").getAsString());
        }
        // The billing log has a 450-second gap and a retry message repeated 30 times.
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("There is a 450 seconds time gap")), messages.toString());
        assertTrue(messages.stream().anyMatch(m -> m.contains("Retrying connection to ledger service\" statement has occurred 30 times")),
                messages.toString());
    }

    @Test
    void jsonLogGivesTheLevelsErrorsAndGapOfTheTextLog() throws Exception {
        JsonObject text = analyze("billing-service.log");
        JsonObject json = analyze("billing-service.json.log");

        // The text and JSON forms of the billing log must give the same levels, errors and gap.
        for (JsonObject answer : new JsonObject[] {text, json}) {
            JsonObject levels = answer.getAsJsonObject("logSummary").getAsJsonObject("logLevelStats");
            assertEquals(List.of(5, 30, 10), List.of(levels.get("ERROR").getAsInt(), levels.get("WARN").getAsInt(),
                    levels.get("INFO").getAsInt()), levels.toString());
            // The error group counts must add up to the ERROR level count of 5, so every error
            // line lands in some group.
            int errors = 0;
            for (JsonElement e : answer.getAsJsonArray("errorAnalytics")) {
                errors += e.getAsJsonObject().get("count").getAsInt();
            }
            assertEquals(5, errors);
            // The first gap listed is the 450-second one.
            assertEquals(450, answer.getAsJsonArray("timeGaps").get(0).getAsJsonObject().get("gapTimeInSeconds").getAsInt());
        }
    }
}
