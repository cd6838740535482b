/*
 * A static helper called once per HTTP exchange. It either returns normally or throws
 * AuthException, and turning that exception into an HTTP response is up to the caller.
 */
package com.renvalor.ycrash.mcp;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * API-key check for the MCP HTTP endpoint: {@code Authorization: Bearer <key>} or {@code X-Mcp-Api-Key: <key>}.
 */
final class YCrashMcpHttpAuth {

    private YCrashMcpHttpAuth() {
    }

    static void validate(HttpExchange exchange, YCrashMcpHttpConfig config) {
        // When auth is not required, every request passes and no header is read.
        if (!config.requireAuth()) {
            return;
        }
        String key = exchange.getRequestHeaders().getFirst("X-Mcp-Api-Key");
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // "Bearer " is matched ignoring case over its seven characters, including the space. When
        // both headers are present, the Authorization key wins: "bearer abc" together with
        // X-Mcp-Api-Key "xyz" gives "abc".
        if (authorization != null && authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            key = authorization.substring(7);
        }
        if (key == null || key.trim().isEmpty()) {
            throw new AuthException("Missing API key (Authorization: Bearer <key> or X-Mcp-Api-Key)");
        }
        // MessageDigest.isEqual compares the byte arrays in time that does not depend on where
        // they first differ. The key sent is trimmed before the comparison; the configured key is
        // used as it is.
        if (!MessageDigest.isEqual(key.trim().getBytes(StandardCharsets.UTF_8),
                config.apiKey().getBytes(StandardCharsets.UTF_8))) {
            throw new AuthException("Invalid API key");
        }
    }

    static final class AuthException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        AuthException(String message) {
            super(message);
        }
    }
}
