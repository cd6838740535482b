/*
 * Checks the JSON that CyriZoAPIServlet.analyze returns for the bundled order-service.log sample:
 * log level counts, grouped errors with their stack lines, time gaps and the link to the web
 * report. Each test sets TContext.IS_TEST before it runs and removes it afterwards, so later tests
 * do not start with the flag set.
 */
package io.cyrizo.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.util.TContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** The REST job (/analyze-log-api): the analysis the API servlet answers as JSON once its key check has passed. */
class CyriZoAPIServletTest {

    @BeforeEach
    void testMode() {
        TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
    }

    @AfterEach
    void clear() {
        // JUnit runs @AfterEach even when an assertion in the test fails, so the flag is removed
        // in every case.
        TContext.getTContext().remove(TContext.IS_TEST);
    }

    @Test
    void logIsAnsweredWithItsErrorsTimeGapsAndReportLink() throws Exception {
        Path log = Path.of(CyriZoAPIServletTest.class.getResource("/logs/order-service.log").toURI());
        // The lines are copied into an ArrayList because Files.readAllLines does not promise a
        // list that can be modified.
        List<String> lines = new ArrayList<>(Files.readAllLines(log));
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyze-log-api");

        // With AcceptType.JSON the answer is a JSON string, and the cast on the next step depends
        // on that.
        Object answer = new CyriZoAPIServlet().analyze(log.toString(), "order-service.log", lines, request, null, "test",
                AcceptType.JSON, null, true);

        JsonObject json = JsonParser.parseString((String) answer).getAsJsonObject();
        JsonObject summary = json.getAsJsonObject("logSummary");
        assertEquals(3, summary.getAsJsonObject("logLevelStats").get("ERROR").getAsInt());
        assertEquals(2, summary.getAsJsonObject("logLevelStats").get("WARN").getAsInt());

        JsonArray errors = json.getAsJsonArray("errorAnalytics");
        // The NullPointerException group must be the first entry, and index 1 of its stacktrace
        // must be the OrderService.load frame.
        JsonObject top = errors.get(0).getAsJsonObject();
        assertEquals("java.lang.NullPointerException: customer is null", top.get("error").getAsString());
        assertEquals(2, top.get("count").getAsInt());
        assertEquals("\tat OrderService.load(OrderService.java:6) ~[loggen/:?]", top.getAsJsonArray("stacktrace").get(1).getAsString());
        // IllegalStateException entries may be split across several groups, so their counts are
        // summed and only the total of 3 is checked.
        int charges = 0;
        for (JsonElement e : errors) {
            if (e.getAsJsonObject().get("error").getAsString().startsWith("java.lang.IllegalStateException")) {
                charges += e.getAsJsonObject().get("count").getAsInt();
            }
        }
        assertEquals(3, charges);

        JsonArray gaps = json.getAsJsonArray("timeGaps");
        assertEquals(1, gaps.size());
        assertEquals(2, gaps.get(0).getAsJsonObject().get("gapTimeInSeconds").getAsInt());
        // The link is passed as the failure message, so a failed check shows the URL that was
        // actually returned.
        assertTrue(json.get("webReport").getAsString().contains("/yc-report-applog.jsp?"), json.get("webReport").getAsString());
    }
}
