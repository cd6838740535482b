/*
 * Starts the MCP streamable HTTP server on a loopback port and talks to it with the JDK
 * HttpClient. It checks which requests the server refuses and with which status, and how the
 * session id from initialize gates later calls. Another test drives YCrashMcpHttpSessionManager
 * directly for its session cap, id lookup and idle eviction. A third checks when a config without
 * an API key passes validateDeployment. Servers and managers are closed by try-with-resources.
 */
package com.renvalor.ycrash.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Streamable HTTP server: API-key check, the session life cycle and its limits. */
class YCrashMcpHttpRulesTest {

    /**
     * A complete JSON-RPC initialize request; every session in these tests starts with it.
     */
    private static final String INIT = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":"
            + "{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"t\",\"version\":\"1\"}}}";

    private static YCrashMcpConfig ycrash() {
        return new YCrashMcpConfig("http://127.0.0.1:1", "k", null, null, 0, YCrashPathPolicy.unrestricted());
    }

    /**
     * Every request goes to /mcp with an Accept header naming both JSON and event streams; extra
     * headers come as name, value pairs.
     */
    private static HttpResponse<String> post(int port, String body, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/mcp"))
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        for (int i = 0; i < headers.length; i += 2) {
            b.header(headers[i], headers[i + 1]);
        }
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void apiKeyIsRequiredAndEachInitializeOpensItsOwnSession() throws Exception {
        YCrashMcpHttpConfig config = new YCrashMcpHttpConfig("127.0.0.1", 0, "/mcp", false, 15, "secret", 10, 60);
        try (YCrashMcpHttpServer server = YCrashMcpHttpServer.start(ycrash(), config)) {
            // The server's real port is read back here; the requests below use secret as the key.
            int port = server.boundPort();
            // No key and a wrong bearer key are both refused with 401.
            assertEquals(401, post(port, INIT).statusCode());
            assertEquals(401, post(port, INIT, "Authorization", "Bearer wrong").statusCode());

            // The key is accepted in X-Mcp-Api-Key as well as in an Authorization bearer header,
            // and a good initialize returns the new session's id in Mcp-Session-Id.
            HttpResponse<String> init = post(port, INIT, "X-Mcp-Api-Key", "secret");
            assertEquals(200, init.statusCode());
            String session = init.headers().firstValue("Mcp-Session-Id").orElseThrow();
            assertTrue(init.body().contains("\"serverInfo\":{\"name\":\"ycrash-mcp\""), init.body());

            String list = "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}";
            // A valid key alone is not enough for tools/list: a missing session id gives 400, and
            // an unknown one gives 404.
            assertEquals(400, post(port, list, "Authorization", "Bearer secret").statusCode());
            assertEquals(404, post(port, list, "Authorization", "Bearer secret", "Mcp-Session-Id", "nope").statusCode());
            HttpResponse<String> tools = post(port, list, "Authorization", "Bearer secret", "Mcp-Session-Id", session);
            assertTrue(tools.body().contains("\"name\":\"analyzeGcLog\""), tools.body());
            // A notification, which carries no id, is accepted with 202.
            assertEquals(202, post(port, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}",
                    "Authorization", "Bearer secret", "Mcp-Session-Id", session).statusCode());

            // A second initialize opens a separate session instead of reusing the first.
            String other = post(port, INIT, "Authorization", "Bearer secret").headers()
                    .firstValue("Mcp-Session-Id").orElseThrow();
            assertNotEquals(session, other);
        }
    }

    @Test
    void refusedRequestsGetTheirStatusNotADroppedConnection() throws Exception {
        YCrashMcpHttpConfig config = new YCrashMcpHttpConfig("127.0.0.1", 0, "/mcp", false, 15, "secret", 10, 60);
        try (YCrashMcpHttpServer server = YCrashMcpHttpServer.start(ycrash(), config)) {
            int port = server.boundPort();
            // Even with a valid key, an unknown MCP-Protocol-Version header gives 400 and a
            // foreign Origin gives 403.
            assertEquals(400, post(port, INIT, "X-Mcp-Api-Key", "secret", "MCP-Protocol-Version", "1999-01-01")
                    .statusCode());
            assertEquals(403, post(port, INIT, "X-Mcp-Api-Key", "secret", "Origin", "http://elsewhere.example")
                    .statusCode());
            // A DELETE that has a session id but no key is refused with 401.
            HttpRequest delete = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/mcp"))
                    .header("Mcp-Session-Id", "any").DELETE().build();
            assertEquals(401, HttpClient.newHttpClient().send(delete, HttpResponse.BodyHandlers.ofString()).statusCode());
        }
    }

    @Test
    void noKeyIsAllowedOnlyWhenInsecureModeIsAskedOnLoopback() {
        assertThrows(IllegalStateException.class,
                () -> new YCrashMcpHttpConfig("127.0.0.1", 0, "/mcp", false, 15, null, false, 10, 60).validateDeployment());
        assertThrows(IllegalStateException.class,
                () -> new YCrashMcpHttpConfig("0.0.0.0", 0, "/mcp", false, 15, null, true, 10, 60).validateDeployment());
        new YCrashMcpHttpConfig("localhost", 0, "/mcp", false, 15, null, true, 10, 60).validateDeployment();
    }

    @Test
    void sessionLimitsLookupsAndIdleEviction() throws Exception {
        // With the last two values at 2 and 1, a third session is refused with 503, and a session
        // left idle through the 1.1 second sleep is evicted.
        YCrashMcpHttpConfig config = new YCrashMcpHttpConfig("127.0.0.1", 0, "/mcp", false, 15, "k", 2, 1);
        try (YCrashMcpHttpSessionManager manager = new YCrashMcpHttpSessionManager(ycrash(), config)) {
            YCrashMcpHttpSession first = manager.createSession();
            manager.createSession();
            assertEquals(503, assertThrows(YCrashMcpHttpSessionManager.SessionException.class,
                    manager::createSession).statusCode);
            // A blank id gives 400, while spaces around a real id are trimmed before the lookup.
            assertEquals(400, assertThrows(YCrashMcpHttpSessionManager.SessionException.class,
                    () -> manager.requireSession(" ")).statusCode);
            assertEquals(first, manager.requireSession(" " + first.id() + " "));

            // Terminating reports true only the first time; after that the id is unknown, and a
            // lookup gives 404.
            assertTrue(manager.terminateSession(first.id()));
            assertFalse(manager.terminateSession(first.id()));
            assertEquals(404, assertThrows(YCrashMcpHttpSessionManager.SessionException.class,
                    () -> manager.requireSession(first.id())).statusCode);

            // Sleeps past the idle limit and then evicts, so the one remaining session is removed
            // and none stay active.
            Thread.sleep(1100);
            manager.evictIdleSessions();
            assertEquals(0, manager.activeSessionCount());
        }
    }
}
