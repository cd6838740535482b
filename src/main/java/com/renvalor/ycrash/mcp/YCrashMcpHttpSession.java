/*
 * Wraps one client's McpServer together with its auth context, a last-access timestamp and the SSE
 * streams opened for it. Requests go through handle, which refreshes the timestamp and then runs
 * the server under a per-session lock, so each session's JSON-RPC messages are processed one at a
 * time. The session manager reads the timestamp to evict idle sessions and calls
 * closeSubsidiaryStreams when a session ends.
 */
package com.renvalor.ycrash.mcp;

import com.fasterxml.jackson.databind.JsonNode;

import dev.langchain4j.community.mcp.server.McpServer;
import dev.langchain4j.mcp.protocol.McpJsonRpcMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-client MCP session with its own {@link McpServer} and guarded dispatch.
 */
final class YCrashMcpHttpSession {

    private final String id;
    private final McpServer mcpServer;
    private final YCrashSessionAuthContext sessionAuth;
    private final Object handleLock = new Object();
    private final CopyOnWriteArrayList<YCrashMcpSseConnection> subsidiaryStreams =
            new CopyOnWriteArrayList<>();
    /**
     * Volatile because request threads write it while the manager's sweeper thread reads it.
     */
    private volatile long lastAccessMillis;

    YCrashMcpHttpSession(String id, McpServer mcpServer, YCrashSessionAuthContext sessionAuth) {
        this.id = id;
        this.mcpServer = mcpServer;
        this.sessionAuth = sessionAuth;
        touch();
    }

    YCrashSessionAuthContext sessionAuth() {
        return sessionAuth;
    }

    String id() {
        return id;
    }

    long lastAccessMillis() {
        return lastAccessMillis;
    }

    void touch() {
        lastAccessMillis = System.currentTimeMillis();
    }

    /**
     * The comparison is strict: with idleMillis 1800000, a session last touched 1800001 ms ago is
     * idle, but one touched exactly 1800000 ms ago is not.
     */
    boolean isIdleLongerThan(long idleMillis) {
        return System.currentTimeMillis() - lastAccessMillis > idleMillis;
    }

    McpJsonRpcMessage handle(JsonNode request) {
        touch();
        synchronized (handleLock) {
            return mcpServer.handle(request);
        }
    }

    void registerSubsidiaryStream(YCrashMcpSseConnection connection) {
        touch();
        subsidiaryStreams.add(connection);
    }

    void removeSubsidiaryStream(YCrashMcpSseConnection connection) {
        subsidiaryStreams.remove(connection);
    }

    void closeSubsidiaryStreams() {
        // Iterates a snapshot because each stream's close() calls back into
        // removeSubsidiaryStream, which changes this list during the loop.
        for (YCrashMcpSseConnection stream : List.copyOf(subsidiaryStreams)) {
            stream.close();
        }
        subsidiaryStreams.clear();
    }
}
