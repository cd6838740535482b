/*
 * Builds the liveness and readiness handlers that the server mounts beside the MCP path, with no
 * auth check on them. Liveness always answers 200 "UP". Readiness reports the active session count
 * from the shared session manager and answers 200 "READY" or 503 "NOT_READY", depending on whether
 * the yCrash base URL plus at least one kind of credential is configured.
 */
package com.renvalor.ycrash.mcp;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Lightweight HTTP health probes (outside the MCP auth filter).
 * Liveness is always available; readiness checks that the yCrash base URL and credentials are configured.
 */
final class YCrashMcpHttpHealth {

    static final String PATH_HEALTH = "/health";
    static final String PATH_READY = "/ready";

    private static final Gson GSON = new Gson();

    private YCrashMcpHttpHealth() {
    }

    static HttpHandler liveness() {
        return exchange -> write(exchange, 200, healthBody("UP", null));
    }

    static HttpHandler readiness(YCrashMcpConfig ycrashConfig, YCrashMcpHttpSessionManager sessionManager) {
        return exchange -> {
            JsonObject details = new JsonObject();
            // The session count is added first, so it appears in both ready and not-ready
            // responses.
            details.addProperty("activeSessions", sessionManager.activeSessionCount());
            boolean ready = isReady(ycrashConfig, details);
            int status = ready ? 200 : 503;
            write(exchange, status, healthBody(ready ? "READY" : "NOT_READY", details));
        };
    }

    private static boolean isReady(YCrashMcpConfig config, JsonObject details) {
        boolean baseUrl = config.baseUrl() != null && !config.baseUrl().isEmpty();
        details.addProperty("ycrashBaseUrlConfigured", baseUrl);
        // Returns before the credential flags are added, so a missing base URL yields only
        // activeSessions and ycrashBaseUrlConfigured=false.
        if (!baseUrl) {
            return false;
        }
        boolean apiKey = config.apiKey() != null && !config.apiKey().isEmpty();
        boolean bearer = config.isBearerMode();
        boolean ldapOu = config.ou() != null && !config.ou().isEmpty();
        details.addProperty("apiKeyConfigured", apiKey);
        details.addProperty("bearerConfigured", bearer);
        details.addProperty("ldapOuConfigured", ldapOu);
        // Any one credential is enough; for example, bearer mode alone with no API key or LDAP OU
        // still counts as ready.
        return apiKey || bearer || ldapOu;
    }

    private static String healthBody(String status, JsonObject details) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        if (details != null) {
            // Details are flattened into the top level after "status", e.g.
            // {"status":"READY","activeSessions":2,"ycrashBaseUrlConfigured":true,...}.
            for (String key : details.keySet()) {
                body.add(key, details.get(key));
            }
        }
        return GSON.toJson(body);
    }

    private static void write(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The exact byte length is sent as the Content-Length, so the body must be written in full
        // before the stream closes.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
