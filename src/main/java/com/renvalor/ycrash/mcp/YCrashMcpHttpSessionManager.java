/*
 * Keeps the live HTTP sessions in a concurrent map keyed by a random UUID, giving each its own
 * auth context and McpServer, and removes sessions idle longer than the configured timeout.
 * Eviction runs lazily at the start of createSession and requireSession, and also every 60 seconds
 * on a daemon sweeper thread. Explicit termination, eviction and close all go through
 * terminateSession, which closes the session's SSE streams. Lookup and limit failures surface as
 * SessionException carrying an HTTP status (400, 404 or 503) for the caller to send.
 */
package com.renvalor.ycrash.mcp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and tracks MCP HTTP sessions with TTL eviction.
 */
final class YCrashMcpHttpSessionManager implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(YCrashMcpHttpSessionManager.class);
    private static final long SWEEP_INTERVAL_SEC = 60;

    private final YCrashMcpConfig ycrashConfig;
    private final int maxSessions;
    private final long idleTimeoutMillis;
    private final ConcurrentHashMap<String, YCrashMcpHttpSession> sessions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService sweeper;

    YCrashMcpHttpSessionManager(YCrashMcpConfig ycrashConfig, YCrashMcpHttpConfig httpConfig) {
        this.ycrashConfig = ycrashConfig;
        this.maxSessions = httpConfig.maxSessions();
        this.idleTimeoutMillis = httpConfig.sessionIdleMillis();
        // Daemon thread, so the sweeper by itself never keeps the JVM running.
        this.sweeper =
                Executors.newSingleThreadScheduledExecutor(
                        r -> {
                            Thread t = new Thread(r, "ycrash-mcp-http-sweeper");
                            t.setDaemon(true);
                            return t;
                        });
        // First sweep after 60 s, then every 60 s; the wrapper matters because a scheduled task
        // that throws is not run again.
        sweeper.scheduleAtFixedRate(this::evictIdleSessionsSafely, SWEEP_INTERVAL_SEC,
                SWEEP_INTERVAL_SEC, TimeUnit.SECONDS);
    }

    YCrashMcpHttpSession createSession() {
        // Evicting first lets expired sessions free their slots before the limit check.
        evictIdleSessions();
        // With maxSessions 100 and 100 sessions still active after eviction, the next create gets
        // a 503.
        if (sessions.size() >= maxSessions) {
            throw new SessionException(503, "MCP session limit reached (" + maxSessions + ")");
        }
        // One auth context object is handed to the server factory and also kept on the session, so
        // both refer to the same captured credentials.
        YCrashSessionAuthContext sessionAuth = new YCrashSessionAuthContext();
        YCrashMcpHttpSession session =
                new YCrashMcpHttpSession(
                        UUID.randomUUID().toString(),
                        YCrashMcpServerFactory.create(ycrashConfig, sessionAuth),
                        sessionAuth);
        sessions.put(session.id(), session);
        log.info("Created MCP HTTP session {} (active={})", session.id(), sessions.size());
        return session;
    }

    YCrashMcpHttpSession requireSession(String sessionId) {
        evictIdleSessions();
        // Null or blank is a 400 rather than a 404; the id is trimmed, so " abc " finds session
        // "abc".
        if (sessionId == null || sessionId.trim().isEmpty()) {
            throw new SessionException(400, "Mcp-Session-Id header is required");
        }
        YCrashMcpHttpSession session = sessions.get(sessionId.trim());
        if (session == null) {
            throw new SessionException(404, "Unknown or expired MCP session");
        }
        // A successful lookup counts as activity, even if no request is dispatched afterwards.
        session.touch();
        return session;
    }

    boolean terminateSession(String sessionId) {
        if (sessionId == null || sessionId.trim().isEmpty()) {
            return false;
        }
        // remove returns the session to only one caller, so concurrent eviction and explicit
        // termination close the streams once.
        YCrashMcpHttpSession removed = sessions.remove(sessionId.trim());
        if (removed != null) {
            removed.closeSubsidiaryStreams();
            log.info("Terminated MCP HTTP session {} (active={})", sessionId.trim(), sessions.size());
            return true;
        }
        return false;
    }

    int activeSessionCount() {
        return sessions.size();
    }

    /**
     * Collects the idle ids in a first pass, then terminates them in a second pass through the
     * same path as explicit termination.
     */
    void evictIdleSessions() {
        List<String> expired = new ArrayList<>();
        for (YCrashMcpHttpSession session : sessions.values()) {
            if (session.isIdleLongerThan(idleTimeoutMillis)) {
                expired.add(session.id());
            }
        }
        for (String id : expired) {
            if (terminateSession(id)) {
                log.info("Evicted idle MCP HTTP session {}", id);
            }
        }
    }

    private void evictIdleSessionsSafely() {
        try {
            evictIdleSessions();
        } catch (Exception e) {
            // The exception is logged by message only and swallowed, so the fixed-rate schedule
            // keeps running.
            log.warn("MCP HTTP session sweeper failed: {}", e.getMessage());
        }
    }

    void closeAll() {
        for (String id : List.copyOf(sessions.keySet())) {
            terminateSession(id);
        }
        sessions.clear();
    }

    @Override
    public void close() {
        // The sweeper is stopped before the bulk termination below, so the two do not run at the
        // same time.
        sweeper.shutdownNow();
        closeAll();
    }

    static final class SessionException extends RuntimeException {

        /**
         * HTTP status the caller should return for this failure.
         */
        final int statusCode;

        SessionException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }
}
