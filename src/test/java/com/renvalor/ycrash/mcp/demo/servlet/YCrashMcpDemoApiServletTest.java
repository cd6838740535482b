/*
 * Drives YCrashMcpDemoApiServlet without a container. Each call builds a fresh MockServletContext
 * and runs the context listener on it first, because the request is tied to that context and the
 * servlet serves through it. The test expects a tool listing that names analysis tools, a 404 for
 * a path it does not know, and an error status for a tool name it does not know.
 */
package com.renvalor.ycrash.mcp.demo.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/** The demo API, as web.xml joins it: the listener builds the service, the servlet serves /demo/api/*. */
class YCrashMcpDemoApiServletTest {

    private MockHttpServletResponse call(String method, String path, String body) throws Exception {
        MockServletContext ctx = new MockServletContext();
        new YCrashMcpDemoContextListener().contextInitialized(new ServletContextEvent(ctx));
        MockHttpServletRequest req = new MockHttpServletRequest(ctx, method, "/demo/api" + path);
        req.setServletPath("/demo/api");
        req.setPathInfo(path);
        // GET calls pass a null body, and then no content is set.
        if (body != null) {
            req.setContent(body.getBytes("UTF-8"));
        }
        MockHttpServletResponse resp = new MockHttpServletResponse();
        new YCrashMcpDemoApiServlet().service(req, resp);
        return resp;
    }

    @Test
    void listsTheAnalysisToolsAndRefusesUnknownPaths() throws Exception {
        MockHttpServletResponse tools = call("GET", "/tools", null);
        assertEquals(200, tools.getStatus());
        assertTrue(tools.getContentAsString().contains("analyze"), tools.getContentAsString());

        assertEquals(404, call("GET", "/nothing", null).getStatus());
        MockHttpServletResponse unknownTool = call("POST", "/invoke", "{\"tool\":\"noSuchTool\"}");
        // Any 4xx or 5xx status passes; the test does not require a particular code.
        assertTrue(unknownTool.getStatus() >= 400, "unknown tool must fail: " + unknownTool.getStatus());
    }
}
