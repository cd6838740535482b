/*
 * Serves a small JSON API for the demo page: GET /status and /tools, and POST /invoke and /chat,
 * each handed to the YCrashMcpDemoService stored in the servlet context. Every answer, including
 * errors, goes out through writeJson with an explicit status. A DemoException keeps its own
 * status, any other exception becomes 500 with its message, and unknown paths get 404. The context
 * listener must have stored the service under "ycrashMcpDemoService" before any request arrives.
 */
package com.renvalor.ycrash.mcp.demo.servlet;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.ycrash.mcp.demo.YCrashMcpDemoService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class YCrashMcpDemoApiServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A null path info becomes "", so a request to the bare servlet mapping falls through to
        // the 404 answer.
        String path = pathInfo(req);
        // The service is looked up before the try, so its IllegalStateException leaves doGet
        // instead of being written as a JSON error.
        YCrashMcpDemoService service = service(req);
        try {
            if ("/status".equals(path)) {
                // statusJson gets the absolute demo page URL rebuilt from this request's scheme,
                // host, port and context.
                writeJson(resp, 200, service.statusJson(demoUrl(req)));
                return;
            }
            if ("/tools".equals(path)) {
                writeJson(resp, 200, service.toolsJson());
                return;
            }
            writeJson(resp, 404, YCrashMcpDemoService.errorJson("Not found"));
        } catch (YCrashMcpDemoService.DemoException e) {
            writeJson(resp, e.status(), YCrashMcpDemoService.errorJson(e.getMessage()));
        } catch (Exception e) {
            // getMessage may be null, and it is passed to errorJson unchanged.
            writeJson(resp, 500, YCrashMcpDemoService.errorJson(e.getMessage()));
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = pathInfo(req);
        YCrashMcpDemoService service = service(req);
        try {
            if ("/invoke".equals(path)) {
                // A blank body yields an empty object, so body.get("arguments") is null when the
                // client sends no arguments.
                JsonObject body = readJsonBody(req);
                String tool = YCrashMcpDemoService.stringOrEmpty(body, "tool");
                writeJson(resp, 200, service.invokeJson(tool, body.get("arguments")));
                return;
            }
            if ("/chat".equals(path)) {
                JsonObject body = readJsonBody(req);
                String prompt = YCrashMcpDemoService.stringOrEmpty(body, "prompt");
                writeJson(resp, 200, service.chatJson(prompt));
                return;
            }
            writeJson(resp, 404, YCrashMcpDemoService.errorJson("Not found"));
        } catch (YCrashMcpDemoService.DemoException e) {
            writeJson(resp, e.status(), YCrashMcpDemoService.errorJson(e.getMessage()));
        } catch (Exception e) {
            writeJson(resp, 500, YCrashMcpDemoService.errorJson(e.getMessage()));
        }
    }

    private static YCrashMcpDemoService service(HttpServletRequest req) {
        YCrashMcpDemoService service =
                (YCrashMcpDemoService) req.getServletContext().getAttribute("ycrashMcpDemoService");
        if (service == null) {
            throw new IllegalStateException("Demo service not initialized (missing context listener?)");
        }
        return service;
    }

    private static String pathInfo(HttpServletRequest req) {
        String path = req.getPathInfo();
        return path != null ? path : "";
    }

    private static String demoUrl(HttpServletRequest req) {
        String ctx = req.getContextPath();
        String base = req.getScheme() + "://" + req.getServerName();
        int port = req.getServerPort();
        if (("http".equals(req.getScheme()) && port != 80)
                || ("https".equals(req.getScheme()) && port != 443)) {
            base += ":" + port;
        }
        return base + ctx + "/demo/";
    }

    /**
     * The whole body is decoded as UTF-8. Valid JSON that is not an object, such as an array,
     * makes getAsJsonObject throw, and malformed text makes the parser throw; the generic catch
     * turns both into 500.
     */
    private static JsonObject readJsonBody(HttpServletRequest req) throws IOException {
        String raw = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (raw.trim().isEmpty()) {
            return new JsonObject();
        }
        return JsonParser.parseString(raw).getAsJsonObject();
    }

    /**
     * The JSON is encoded once so that Content-Length counts bytes, not characters. Status and
     * headers are set before any body byte is written, because the response may commit as soon as
     * output starts.
     */
    private static void writeJson(HttpServletResponse resp, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        resp.setStatus(status);
        resp.setContentType("application/json; charset=utf-8");
        resp.setCharacterEncoding("UTF-8");
        resp.setContentLength(bytes.length);
        resp.getOutputStream().write(bytes);
    }
}
