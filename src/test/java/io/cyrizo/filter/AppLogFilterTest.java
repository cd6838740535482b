package io.cyrizo.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.api.YCReceiverServlet;

import io.cyrizo.ui.CyriZoAPIServlet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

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

    private static byte[] log;

    @BeforeAll
    static void testMode() throws Exception {
        if (System.getProperty("uploadDir") == null) {
            System.setProperty("uploadDir", "target/test-uploadDir");
        }
        TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
        // set by LCFilter, which stands before AppLogFilter, on the container's first request
        LCFilter.setHostPort(LCFilter.computeHostPort(new MockHttpServletRequest()));
        log = Files.readAllBytes(Path.of(AppLogFilterTest.class.getResource("/logs/order-service.log").toURI()));
    }

    @AfterAll
    static void normalMode() {
        TContext.getTContext().remove(TContext.IS_TEST);
    }

    private static MockHttpServletRequest post(String path) {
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
        ServletRequest[] seen = new ServletRequest[1];
        new AppLogFilter().doFilter(request, response, (req, res) -> {
            seen[0] = req;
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
        assertEquals(3, json.getAsJsonObject("logSummary").getAsJsonObject("logLevelStats").get("ERROR").getAsInt());
        JsonObject top = json.getAsJsonArray("errorAnalytics").get(0).getAsJsonObject();
        assertEquals("java.lang.NullPointerException: customer is null", top.get("error").getAsString());
        assertEquals(2, top.get("count").getAsInt());
        File stored = new File((String) handedOn.getAttribute("filePathAsIs"));
        assertTrue(stored.getAbsolutePath().startsWith(new File(System.getProperty("uploadDir")).getAbsolutePath()), stored.getPath());
        assertTrue(stored.getParent().endsWith("logs"), stored.getPath());
        assertEquals(new String(log).trim(), Files.readString(stored.toPath()).trim());
    }

    @Test
    void secondReceiverUploadOfTheSameLogGetsANumberedName() throws Exception {
        String[] params = {"dt", "applog", "logName", "order-service.log", "de", "applog-host", "ts", "2026-12-14T11-20-30"};
        MockHttpServletRequest probe = post("/yc-receiver");
        for (int i = 0; i < params.length; i += 2) {
            probe.setParameter(params[i], params[i + 1]);
        }
        File logsDir = new File((String) send(probe, new MockHttpServletResponse(), null).getAttribute("filePathAsIs")).getParentFile();
        FileUtils.deleteDirectory(logsDir);

        for (int upload = 0; upload < 2; upload++) {
            MockHttpServletRequest request = post("/yc-receiver");
            for (int i = 0; i < params.length; i += 2) {
                request.setParameter(params[i], params[i + 1]);
            }
            MockHttpServletResponse response = new MockHttpServletResponse();
            ServletRequest handedOn = send(request, response, new YCReceiverServlet());
            String expected = upload == 0 ? "order-service.txt" : "order-service1.txt";
            assertEquals(new File(logsDir, expected).getPath(), handedOn.getAttribute("filePathAsIs"));
            assertEquals("true", response.getContentAsString().trim());
            assertTrue(new File(logsDir, expected).isFile(), expected);
        }
    }
}
