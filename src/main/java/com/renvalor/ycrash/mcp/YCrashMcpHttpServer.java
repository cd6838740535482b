/*
 * Serves MCP over Streamable HTTP on the configured path, plus the unauthenticated health and
 * readiness contexts, and dispatches by HTTP method from handleExchange. A POST is authenticated
 * and its Origin, Accept and protocol version are checked. It then either creates a session
 * (initialize) or looks one up by the Mcp-Session-Id header. The JSON-RPC request goes to that
 * session and the answer comes back as JSON, a one-shot SSE stream or 202. GET opens a long-lived
 * SSE channel for an existing session, DELETE terminates one and OPTIONS answers CORS preflight.
 * Validation failures are thrown as exceptions, which handleExchange maps to HTTP statuses.
 */
package com.renvalor.ycrash.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.langchain4j.mcp.protocol.McpJsonRpcMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streamable HTTP MCP server (one MCP session per client via {@code Mcp-Session-Id}).
 */
public final class YCrashMcpHttpServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(YCrashMcpHttpServer.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** MCP protocol revisions the server accepts on the {@code MCP-Protocol-Version} header. */
    private static final Set<String> SUPPORTED_PROTOCOL_VERSIONS =
            Set.of("2025-11-25", "2025-06-18", "2025-03-26");

    private final YCrashMcpConfig ycrashConfig;
    private final YCrashMcpHttpConfig config;
    private final YCrashMcpHttpSessionManager sessionManager;
    private final HttpServer httpServer;
    private final ExecutorService executor;

    public YCrashMcpHttpServer(YCrashMcpConfig ycrashConfig, YCrashMcpHttpConfig config) throws IOException {
        // Both checks run before the socket is bound, so a misconfigured deployment fails without
        // ever listening.
        config.validateDeployment();
        ycrashConfig.validatePathPolicy();
        if (ycrashConfig.pathPolicy().allowAnyPath()) {
            log.warn("{}=* — any filePath on this host is readable by MCP tools", "YCRASH_FILEPATH_ALLOWLIST");
        }
        this.ycrashConfig = ycrashConfig;
        this.config = config;
        this.sessionManager = new YCrashMcpHttpSessionManager(ycrashConfig, config);
        // Daemon threads do not keep the JVM alive on their own. The cached pool adds threads as
        // concurrent exchanges need them.
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ycrash-mcp-http");
            t.setDaemon(true);
            return t;
        });
        InetSocketAddress address = new InetSocketAddress(config.host(), config.port());
        // A backlog of 0 lets HttpServer use the system default. With config port 0, the OS
        // assigns a free port, which boundPort reports.
        this.httpServer = HttpServer.create(address, 0);
        httpServer.createContext(YCrashMcpHttpHealth.PATH_HEALTH, YCrashMcpHttpHealth.liveness());
        httpServer.createContext(YCrashMcpHttpHealth.PATH_READY, YCrashMcpHttpHealth.readiness(ycrashConfig, sessionManager));
        // The MCP path is the only context routed through auth and origin checks; the two health
        // contexts bypass them.
        httpServer.createContext(config.path(), this::handleExchange);
        httpServer.setExecutor(executor);
    }

    public static YCrashMcpHttpServer start(YCrashMcpConfig ycrashConfig, YCrashMcpHttpConfig httpConfig)
            throws IOException {
        YCrashMcpHttpServer server = new YCrashMcpHttpServer(ycrashConfig, httpConfig);
        // Start runs only after all contexts and the executor are set, so no request arrives
        // before routing is complete.
        server.httpServer.start();
        log.info("yCrash MCP HTTP listening on {} (sessions per client)", server.boundBaseUrl());
        YCrashMcpOps.logBoundEndpoints(httpConfig, server.boundPort());
        return server;
    }

    public YCrashMcpConfig ycrashConfig() {
        return ycrashConfig;
    }

    public YCrashMcpHttpSessionManager sessionManager() {
        return sessionManager;
    }

    public YCrashMcpHttpConfig config() {
        return config;
    }

    public int boundPort() {
        // Reads the address actually bound, which differs from the configured port when that port
        // is 0.
        return httpServer.getAddress().getPort();
    }

    public String boundBaseUrl() {
        return "http://" + config.host() + ":" + boundPort() + config.path();
    }

    private void handleExchange(HttpExchange exchange) {
        try {
            String method = exchange.getRequestMethod();
            // POST closes the exchange once handled; other exceptions reach the outer catch, which
            // sends the error and closes it. GET leaves it open on success so it can
            // serve as the SSE stream.
            if ("POST".equalsIgnoreCase(method)) {
                try {
                    handlePost(exchange);
                } catch (YCrashMcpHttpSessionManager.SessionException e) {
                    sendError(exchange, e.statusCode, e.getMessage());
                } catch (YCrashMcpHttpAuth.AuthException e) {
                    sendError(exchange, 401, e.getMessage());
                }
                // The POST branch always closes the exchange here, whether it succeeded or a
                // session/auth error was answered. Other exceptions skip this line and are closed
                // by the outer catch.
                exchange.close();
                return;
            } else if ("GET".equalsIgnoreCase(method)) {
                // On success GET does not close the exchange, because it now carries the SSE
                // stream.
                handleGet(exchange);
            } else if ("DELETE".equalsIgnoreCase(method)) {
                handleDelete(exchange);
            } else if ("OPTIONS".equalsIgnoreCase(method)) {
                handleOptions(exchange);
            } else {
                sendError(exchange, 405, "Method not allowed");
                exchange.close();
            }
        } catch (YCrashMcpHttpSessionManager.SessionException e) {
            try {
                sendError(exchange, e.statusCode, e.getMessage());
            } catch (IOException ignored) {
                // ignore nested IO on error path
            }
            exchange.close();
        } catch (YCrashMcpHttpAuth.AuthException e) {
            try {
                sendError(exchange, 401, e.getMessage());
            } catch (IOException ignored) {
                // ignore nested IO on error path
            }
            exchange.close();
        } catch (SecurityException e) {
            try {
                sendError(exchange, 403, e.getMessage());
            } catch (IOException ignored) {
                // ignore nested IO on error path
            }
            exchange.close();
        } catch (Exception e) {
            // IllegalArgumentException from the Accept or protocol-version checks becomes 400 in
            // sendJsonRpcError; other exceptions, such as a body that Jackson cannot parse, become
            // 500.
            log.warn("HTTP MCP request failed: {}", e.getMessage());
            try {
                sendJsonRpcError(exchange, null, e);
            } catch (IOException ignored) {
                // ignore nested IO on error path
            }
            exchange.close();
        }
    }

    private void handlePost(HttpExchange exchange) throws IOException {
        // Order matters: auth runs before the body is read, so unauthenticated clients cannot make
        // the server consume or parse their payload.
        YCrashMcpHttpAuth.validate(exchange, config);
        validateOrigin(exchange);
        validateAcceptPost(exchange);

        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length == 0) {
            sendError(exchange, 400, "Empty body");
            return;
        }
        // Used only for logging. The request is parsed again below.
        String toolName = YCrashMcpOps.extractToolName(exchange, body);
        if (toolName != null) {
            log.info("MCP HTTP tools/call: {}", toolName);
        }

        JsonNode request = MAPPER.readTree(body);
        boolean initialize = isInitialize(request);
        validateProtocolVersion(exchange, initialize);
        Long requestId = extractId(request);
        // An initialize request always gets a fresh session. Any other method needs a known
        // Mcp-Session-Id, and requireSession throws otherwise.
        YCrashMcpHttpSession session = resolveSession(exchange, initialize);

        McpJsonRpcMessage response = session.handle(request);
        if (response == null) {
            // A null reply (e.g. a notification) gets 202 with no body; -1 tells HttpServer there
            // is no content.
            exchange.sendResponseHeaders(202, -1);
            return;
        }

        // SSE is used only when the client prefers it and the request has a numeric id. A string
        // id such as "abc" makes extractId return null, so the plain JSON path is taken.
        if (wantsSseResponse(exchange) && requestId != null) {
            if (initialize) {
                // Set before the stream is opened so the new session id goes out with the response
                // headers.
                exchange.getResponseHeaders().set("Mcp-Session-Id", session.id());
            }
            writeSsePostResponse(exchange, response);
            return;
        }

        byte[] responseBytes = MAPPER.writeValueAsBytes(response);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (initialize) {
            // The session id is returned only on initialize; later requests must echo it back in
            // their own header.
            exchange.getResponseHeaders().set("Mcp-Session-Id", session.id());
        }
        addProtocolVersionHeader(exchange);
        exchange.sendResponseHeaders(200, responseBytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(responseBytes);
        }
    }

    private void handleGet(HttpExchange exchange) throws IOException {
        YCrashMcpHttpAuth.validate(exchange, config);
        validateOrigin(exchange);
        validateAcceptGet(exchange);
        validateProtocolVersion(exchange, false);
        String sessionId = exchange.getRequestHeaders().getFirst("Mcp-Session-Id");
        YCrashMcpHttpSession session = sessionManager.requireSession(sessionId);
        // The exchange stays open after this returns; the SSE connection takes it over for pushes
        // and keep-alives.
        YCrashMcpSseConnection.openSubsidiaryChannel(exchange, session, config.sseKeepAliveSeconds());
        log.debug("Subsidiary SSE channel opened for session {}", session.id());
    }

    private void handleDelete(HttpExchange exchange) throws IOException {
        YCrashMcpHttpAuth.validate(exchange, config);
        validateOrigin(exchange);
        // Auth or origin failures above are thrown before this try, so the outer catch in
        // handleExchange closes those exchanges.
        try {
            String sessionId = exchange.getRequestHeaders().getFirst("Mcp-Session-Id");
            if (sessionId == null || sessionId.trim().isEmpty()) {
                sendError(exchange, 400, "Mcp-Session-Id header is required");
                return;
            }
            // Example: deleting an id twice gives 204 the first time and 404 the second.
            boolean removed = sessionManager.terminateSession(sessionId);
            if (removed) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                sendError(exchange, 404, "Unknown or expired MCP session");
            }
        } finally {
            exchange.close();
        }
    }

    private void handleOptions(HttpExchange exchange) throws IOException {
        try {
            addCorsHeaders(exchange);
            exchange.sendResponseHeaders(204, -1);
        } finally {
            exchange.close();
        }
    }

    private void writeSsePostResponse(HttpExchange exchange, McpJsonRpcMessage response) throws IOException {
        YCrashMcpSseConnection connection = YCrashMcpSseConnection.openPostResponseStream(exchange);
        try {
            // The connection is closed right after the single message, so a POST-response stream
            // carries exactly one reply.
            connection.writeMessage(MAPPER.valueToTree(response));
        } finally {
            connection.close();
        }
    }

    private YCrashMcpHttpSession resolveSession(HttpExchange exchange, boolean initialize) {
        if (initialize) {
            return sessionManager.createSession();
        }
        String sessionId = exchange.getRequestHeaders().getFirst("Mcp-Session-Id");
        return sessionManager.requireSession(sessionId);
    }

    private static boolean isInitialize(JsonNode request) {
        return request.has("method") && "initialize".equals(request.get("method").asText());
    }

    private static Long extractId(JsonNode request) {
        // Missing and JSON-null ids both give null. Only numeric ids are kept, so string ids count
        // as having no id here.
        if (!request.has("id") || request.get("id").isNull()) {
            return null;
        }
        JsonNode id = request.get("id");
        if (id.isNumber()) {
            return id.longValue();
        }
        return null;
    }

    private static boolean wantsSseResponse(HttpExchange exchange) {
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        // Example: "text/event-stream" alone gives true. "text/event-stream, application/json"
        // gives false, so JSON wins whenever both are accepted.
        return accept != null && accept.contains("text/event-stream") && !accept.contains("application/json");
    }

    private void validateProtocolVersion(HttpExchange exchange, boolean initialize) {
        String version = exchange.getRequestHeaders().getFirst("MCP-Protocol-Version");
        // An absent or blank header is accepted. Only a present value outside the supported set is
        // rejected, which handleExchange turns into a 400.
        if (version == null || version.trim().isEmpty()) {
            return;
        }
        if (!SUPPORTED_PROTOCOL_VERSIONS.contains(version.trim())) {
            throw new IllegalArgumentException("Unsupported MCP-Protocol-Version: " + version);
        }
    }

    private static void validateAcceptPost(HttpExchange exchange) {
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        if (accept == null) {
            throw new IllegalArgumentException("Accept header is required");
        }
        // Either media type alone is enough here, e.g. "application/json" passes.
        if (!accept.contains("application/json") && !accept.contains("text/event-stream")) {
            throw new IllegalArgumentException("Accept must include application/json and/or text/event-stream");
        }
    }

    private static void validateAcceptGet(HttpExchange exchange) {
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        if (accept == null || !accept.contains("text/event-stream")) {
            throw new IllegalArgumentException("Accept must include text/event-stream");
        }
    }

    private void validateOrigin(HttpExchange exchange) {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        // Requests without an Origin header, as non-browser clients usually send, skip the origin
        // policy.
        if (origin == null || origin.isEmpty()) {
            return;
        }
        if (config.allowRemoteOrigin()) {
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.trim().equalsIgnoreCase(originAuthority(origin))
                && config.host().equalsIgnoreCase(parseOrigin(origin).getHost())) {
            return;
        }
        if (isLocalOrigin(origin)) {
            return;
        }
        log.warn("Rejected request with Origin: {}", origin);
        throw new SecurityException("Origin not allowed (set YCRASH_MCP_HTTP_ALLOW_REMOTE=true to relax)");
    }

    /** Loopback origin: http(s) with host 127.0.0.1 or localhost (optionally followed by a port or path). */
    private static boolean isLocalOrigin(String origin) {
        URI uri = parseOrigin(origin);
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        // Rejects non-web schemes, so an origin such as "null" or a file URI does not count as
        // local.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return false;
        }
        String originHost = uri.getHost();
        return "127.0.0.1".equals(originHost) || "localhost".equalsIgnoreCase(originHost);
    }

    private static String originAuthority(String origin) {
        URI uri = parseOrigin(origin);
        // The raw authority keeps the port, e.g. "localhost:3000", so it can be compared with the
        // Host header.
        return uri == null ? null : uri.getRawAuthority();
    }

    private static URI parseOrigin(String origin) {
        try {
            return new URI(origin.trim());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private void addProtocolVersionHeader(HttpExchange exchange) {
        exchange.getResponseHeaders().set(
                "MCP-Protocol-Version", YCrashMcpHttpConfig.DEFAULT_PROTOCOL_VERSION);
    }

    private void addCorsHeaders(HttpExchange exchange) {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        // An allowed origin is echoed back as the exact request value rather than "*".
        if (origin != null && !origin.isEmpty()) {
            try {
                validateOrigin(exchange);
                exchange.getResponseHeaders().set("Access-Control-Allow-Origin", origin);
            } catch (SecurityException ignored) {
                // A rejected origin returns before any CORS header is set, but the preflight still
                // gets 204 with no Allow headers.
                return;
            }
        }
        exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "POST, GET, DELETE, OPTIONS");
        exchange.getResponseHeaders().set("Access-Control-Allow-Headers",
                "Content-Type, Accept, Authorization, X-Mcp-Api-Key, Mcp-Session-Id, MCP-Protocol-Version, Last-Event-ID");
        // Lets browsers cache the preflight result for one day (86400 seconds).
        exchange.getResponseHeaders().set("Access-Control-Max-Age", "86400");
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The only caller passes a null id, so the error body carries no id field.
     */
    private static void sendJsonRpcError(HttpExchange exchange, Long id, Exception e) throws IOException {
        String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        StringBuilder json = new StringBuilder("{\"jsonrpc\":\"2.0\"");
        if (id != null) {
            json.append(",\"id\":").append(id);
        }
        // The code -32603 is the standard JSON-RPC internal-error code.
        json.append(",\"error\":{\"code\":-32603,\"message\":").append(quoteJson(msg)).append("}}");
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        int status = e instanceof IllegalArgumentException ? 400 : 500;
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quoteJson(String s) {
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled; for example, a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    @Override
    public void close() {
        // Sessions are closed first, then the server stops with up to one second of delay.
        // shutdownNow then interrupts any threads still running, such as open SSE streams.
        sessionManager.close();
        httpServer.stop(1);
        executor.shutdownNow();
        log.info("yCrash MCP HTTP stopped");
    }
}
