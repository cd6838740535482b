/*
 * Runs the sample log through CyriZoOrchestrator's session analysis, then calls each report
 * servlet with the same session and checks its answer. Every servlet is driven through service()
 * with a mock request and response. Each answer is JSON with a status flag and a results string,
 * and for the render, sub-menu and time-gap servlets that string is itself JSON. A fresh session
 * that holds no analysis gets status false.
 */
package io.cyrizo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.cyrizo.CyriZoOrchestrator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** The report page's data: a received log analysed into the session, then read by the report servlets. */
class LogReportServletsTest {

    /**
     * The varargs are name/value pairs, so get(servlet, session, "type", "all") sets type=all. An
     * odd count fails at params[i + 1]. The fixed fileName and ts must match the values passed to
     * analyzeWithSessionManagement, or the servlets cannot find that analysis in the session.
     */
    private static JsonObject get(HttpServlet servlet, MockHttpSession session, String... params) throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/");
        req.setSession(session);
        req.setParameter("fileName", "order-service.log");
        req.setParameter("ts", "1797264797000");
        for (int i = 0; i < params.length; i += 2) {
            req.setParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse resp = new MockHttpServletResponse();
        // HttpServlet.service sends the GET to doGet. The written body must be a JSON object, or
        // parsing on the next line throws.
        servlet.service(req, resp);
        return JsonParser.parseString(resp.getContentAsString()).getAsJsonObject();
    }

    @Test
    void reportServletsAnswerFromTheAnalysisKeptInTheSession() throws Exception {
        List<String> lines = Files.readAllLines(Path.of(getClass().getResource("/logs/order-service.log").toURI()));
        MockHttpSession session = new MockHttpSession();
        MockHttpServletRequest receipt = new MockHttpServletRequest("POST", "/yc-receiver");
        receipt.setSession(session);
        // The receipt request carries the same session object as the GET requests below, so the
        // analysis stored here is the one those requests read.
        CyriZoOrchestrator.analyzeWithSessionManagement(receipt, "order-service.log", lines, "1797264797000");

        JsonObject errors = get(new LSErrorGraphServlet(), session);
        assertTrue(errors.get("status").getAsBoolean(), errors.toString());
        assertTrue(errors.get("results").getAsString().contains("customer is null"), errors.toString());

        // An empty session with the same fileName and ts must give status false, not an error.
        JsonObject expired = get(new LSErrorGraphServlet(), new MockHttpSession());
        assertEquals(false, expired.get("status").getAsBoolean());

        JsonObject render = get(new LogRenderServlet(), session, "type", "all");
        assertTrue(render.get("status").getAsBoolean(), render.toString());
        // results is a string holding JSON, so it is parsed a second time.
        JsonObject all = JsonParser.parseString(render.get("results").getAsString()).getAsJsonObject();
        assertTrue(all.get("errors").getAsBoolean(), all.toString());
        // the report's first page, before the time-gap and repetition pages have run
        JsonObject subMenu = JsonParser.parseString(get(new LSSubMenuServlet(), session, "type", "all")
                .get("results").getAsString()).getAsJsonObject();
        for (JsonObject firstPage : new JsonObject[] {all, subMenu}) {
            assertTrue(firstPage.get("timeGap").getAsBoolean() && firstPage.get("repetition").getAsBoolean(), firstPage.toString());
        }

        JsonObject timeGaps = get(new LSTimeGapGraphServlet(), session);
        assertTrue(timeGaps.get("status").getAsBoolean(), timeGaps.toString());
        JsonArray graph = JsonParser.parseString(timeGaps.get("results").getAsString()).getAsJsonObject()
                .getAsJsonArray("graphData");
        // This holds one graph point with y = 2, the same single two-second gap the API test
        // expects, and its label carries the log line text.
        assertEquals(1, graph.size());
        assertEquals(2, graph.get(0).getAsJsonObject().get("y").getAsInt());
        assertTrue(graph.get(0).getAsJsonObject().get("label").getAsString().contains("Processing order 7"));
    }
}
