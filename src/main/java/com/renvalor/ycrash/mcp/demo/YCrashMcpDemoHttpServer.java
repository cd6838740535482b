/*
 * Serves a single-page demo UI and a small JSON API over the JDK's built-in HTTP server, and hands
 * all status, tool and chat work to a YCrashMcpDemoService. Every request under /demo reaches
 * handleDemo, which sends API paths to handleApi, GET requests for the page to serveIndex, and
 * everything else to a JSON 404. Failures become JSON error bodies, with the status taken from
 * DemoException or set to 500. The constructor only binds the socket, so startListening must be
 * called before any request is accepted; close stops both the server and its worker pool.
 */
package com.renvalor.ycrash.mcp.demo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.renvalor.ycrash.mcp.YCrashMcpConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded HTTP server for yCrash MCP Demo UI (UI + REST API only — no MCP protocol).
 *
 * <pre>{@code
 * YCrashMcpDemoHttpServer demo = YCrashMcpDemoHttpServer.start(YCrashMcpConfig.fromEnv());
 * // http://127.0.0.1:8080/demo/
 * }</pre>
 */
public final class YCrashMcpDemoHttpServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(YCrashMcpDemoHttpServer.class);
    private static final String INDEX_RESOURCE = "/com/renvalor/ycrash/mcp/demo/index.html";

    public static final String ENV_HOST = "YCRASH_DEMO_HOST";
    public static final String ENV_PORT = "YCRASH_DEMO_PORT";

    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 8080;

    private final YCrashMcpDemoService service;
    private final HttpServer httpServer;
    private final ExecutorService executor;

    public YCrashMcpDemoHttpServer(YCrashMcpConfig ycrashConfig, String host, int port) throws IOException {
        this.service = new YCrashMcpDemoService(ycrashConfig);
        // Worker threads are daemons so idle request handlers never hold the JVM open; the cached
        // pool reuses idle threads and adds one per extra concurrent exchange.
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ycrash-mcp-demo");
            t.setDaemon(true);
            return t;
        });
        InetSocketAddress addr = new InetSocketAddress(host, port);
        // create binds at once, so a port already in use fails here with an IOException; a backlog
        // of 0 leaves the queue length to the system default.
        this.httpServer = HttpServer.create(addr, 0);
        // Contexts match by path prefix, so every path starting with /demo, API calls included, is
        // handled by handleDemo.
        httpServer.createContext("/demo", this::handleDemo);
        httpServer.setExecutor(executor);
    }

    /** Bind and start. Default {@code http://127.0.0.1:8080/demo/}. */
    public static YCrashMcpDemoHttpServer start(YCrashMcpConfig ycrashConfig) throws IOException {
        // Blank variables and unparsable or non-positive ports fall back to the defaults; for
        // example YCRASH_DEMO_PORT=abc or 0 gives 8080.
        String host = envOr(ENV_HOST, DEFAULT_HOST);
        int port = parsePort(envOr(ENV_PORT, String.valueOf(DEFAULT_PORT)), DEFAULT_PORT);
        YCrashMcpDemoHttpServer server = new YCrashMcpDemoHttpServer(ycrashConfig, host, port);
        server.startListening();
        log.info("yCrash MCP demo UI at http://{}:{}/demo/", host, server.boundPort());
        return server;
    }

    public void startListening() {
        httpServer.start();
    }

    /**
     * The port is read from the bound socket, so a server constructed with port 0 reports the
     * ephemeral port the system chose.
     */
    public int boundPort() {
        return httpServer.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://" + httpServer.getAddress().getHostString() + ":" + boundPort();
    }

    private void handleDemo(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();

            // Preflight requests are answered first, with an empty 204, whatever the path.
            if ("OPTIONS".equalsIgnoreCase(method)) {
                sendJson(exchange, 204, "");
                return;
            }

            if (path.startsWith("/demo/api/")) {
                handleApi(exchange, path, method);
                return;
            }

            // Any GET path ending in /index.html, such as /demo/x/index.html, also gets the page.
            if ("GET".equalsIgnoreCase(method)
                    && ("/demo".equals(path) || "/demo/".equals(path) || path.endsWith("/index.html"))) {
                serveIndex(exchange);
                return;
            }

            sendJson(exchange, 404, YCrashMcpDemoService.errorJson("Not found"));
        } catch (YCrashMcpDemoService.DemoException e) {
            try {
                sendJson(exchange, e.status(), YCrashMcpDemoService.errorJson(e.getMessage()));
            } catch (IOException ignored) {
            }
        } catch (Exception e) {
            log.warn("Demo request failed: {}", e.getMessage());
            try {
                sendJson(exchange, 500, YCrashMcpDemoService.errorJson(e.getMessage()));
            } catch (IOException ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * A route needs both the exact path and the matching method; a GET to /demo/api/invoke falls
     * through to the 404.
     */
    private void handleApi(HttpExchange exchange, String path, String method) throws IOException {
        if ("/demo/api/status".equals(path) && "GET".equalsIgnoreCase(method)) {
            sendJson(exchange, 200, service.statusJson(baseUrl() + "/demo/"));
            return;
        }

        if ("/demo/api/tools".equals(path) && "GET".equalsIgnoreCase(method)) {
            sendJson(exchange, 200, service.toolsJson());
            return;
        }

        if ("/demo/api/invoke".equals(path) && "POST".equalsIgnoreCase(method)) {
            JsonObject body = readJsonBody(exchange);
            String tool = YCrashMcpDemoService.stringOrEmpty(body, "tool");
            // A missing arguments field arrives as null, which invokeJson treats as an empty
            // object.
            sendJson(exchange, 200, service.invokeJson(tool, body.get("arguments")));
            return;
        }

        if ("/demo/api/chat".equals(path) && "POST".equalsIgnoreCase(method)) {
            JsonObject body = readJsonBody(exchange);
            String prompt = YCrashMcpDemoService.stringOrEmpty(body, "prompt");
            sendJson(exchange, 200, service.chatJson(prompt));
            return;
        }

        sendJson(exchange, 404, YCrashMcpDemoService.errorJson("Unknown API path"));
    }

    private void serveIndex(HttpExchange exchange) throws IOException {
        // The page is read from the classpath again on every request; nothing is cached.
        try (InputStream in = YCrashMcpDemoHttpServer.class.getResourceAsStream(INDEX_RESOURCE)) {
            if (in == null) {
                sendJson(exchange, 500, YCrashMcpDemoService.errorJson("index.html missing from classpath"));
                return;
            }
            byte[] bytes = in.readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static JsonObject readJsonBody(HttpExchange exchange) throws IOException {
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // An empty or whitespace-only body becomes an empty object, so the missing tool or prompt
        // is reported as 400; malformed JSON or a non-object body such as [1] throws here and ends
        // as a 500.
        if (raw.trim().isEmpty()) {
            return new JsonObject();
        }
        return JsonParser.parseString(raw).getAsJsonObject();
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        // Length -1 means the response has no body, so the json argument is ignored for 204.
        if (status == 204) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        // The declared length is the UTF-8 byte count, not the character count: {"error":"é"} is
        // 13 characters but 14 bytes.
        byte[] bytes = json != null ? json.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes.length > 0) {
                out.write(bytes);
            }
        }
    }

    private static String envOr(String key, String defaultValue) {
        String v = System.getenv(key);
        return v != null && !v.trim().isEmpty() ? v.trim() : defaultValue;
    }

    private static int parsePort(String raw, int defaultPort) {
        try {
            int p = Integer.parseInt(raw.trim());
            return p > 0 ? p : defaultPort;
        } catch (NumberFormatException e) {
            return defaultPort;
        }
    }

    @Override
    public void close() {
        // Waits up to one second for in-flight exchanges, then shutdownNow interrupts any worker
        // threads still running.
        httpServer.stop(1);
        executor.shutdownNow();
        log.info("yCrash MCP demo UI stopped");
    }
}
