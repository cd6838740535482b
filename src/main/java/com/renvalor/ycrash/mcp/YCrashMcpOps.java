/*
 * Static helpers for the HTTP server process: a JVM shutdown hook that closes the server, a
 * lenient parser that pulls the tool name out of a JSON-RPC tools/call body, and startup printing
 * of the endpoint URLs to stderr.
 */
package com.renvalor.ycrash.mcp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;

final class YCrashMcpOps {

    private YCrashMcpOps() {}

    static void registerShutdownHook(YCrashMcpHttpServer server) {
        Thread hook =
                new Thread(
                        () -> {
                            try {
                                server.close();
                            } catch (Exception e) {
                                System.err.println("Shutdown error: " + e.getMessage());
                            }
                        },
                        "ycrash-mcp-shutdown");
        hook.setDaemon(false);
        Runtime.getRuntime().addShutdownHook(hook);
    }

    /**
     * Returns params.name of a tools/call request and null in every other case; any parse or type
     * failure (non-object body, non-string method, non-object params) is caught and also gives
     * null. Example: {"method":"tools/call","params":{"name":"x"}} gives "x".
     */
    static String extractToolName(HttpExchange exchange, byte[] body) {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            // The body is always decoded as UTF-8, whatever the request headers say.
            String raw = new String(body, StandardCharsets.UTF_8);
            JsonObject request = JsonParser.parseString(raw).getAsJsonObject();
            if (!request.has("method")) {
                return null;
            }
            String method = request.get("method").getAsString();
            if (!"tools/call".equals(method) || !request.has("params")) {
                return null;
            }
            JsonObject params = request.getAsJsonObject("params");
            if (params == null || !params.has("name")) {
                return null;
            }
            return params.get("name").getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Builds the URLs from the port actually bound, passed in by the caller, rather than from
     * configuration.
     */
    static void logBoundEndpoints(YCrashMcpHttpConfig httpConfig, int boundPort) {
        String host = httpConfig.host();
        System.err.println("MCP HTTP endpoint: http://" + host + ":" + boundPort + httpConfig.path());
        System.err.println("Health: http://" + host + ":" + boundPort + "/health");
        System.err.println("Ready:  http://" + host + ":" + boundPort + "/ready");
    }
}
