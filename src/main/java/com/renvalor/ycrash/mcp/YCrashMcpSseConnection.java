/*
 * Wraps an HttpExchange as a server-sent-events response: it sends 200 headers at once and frames
 * each JSON-RPC message as a data: event. There are two kinds. A per-request stream carries POST
 * replies. A long-lived subsidiary channel is registered with its session, sends a retry hint and
 * runs a keep-alive thread. All writes share one lock on the output stream and stop once the open
 * flag is cleared; close() does its work only once, deregisters from the session and closes the
 * stream and the exchange.
 */
package com.renvalor.ycrash.mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes JSON-RPC messages to an MCP streamable-HTTP SSE response.
 */
final class YCrashMcpSseConnection {

    private static final Logger log = LoggerFactory.getLogger(YCrashMcpSseConnection.class);
    /**
     * Shared by all connections; a Jackson ObjectMapper that is not reconfigured can be used from
     * several threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final OutputStream out;
    private final HttpExchange exchange;
    private final YCrashMcpHttpSession session;
    private final boolean subsidiaryChannel;
    /**
     * Cleared by the first close() only; every write checks it.
     */
    private final AtomicBoolean open = new AtomicBoolean(true);
    private final Thread keepAliveThread;

    static YCrashMcpSseConnection openSubsidiaryChannel(
            HttpExchange exchange, YCrashMcpHttpSession session, int keepAliveSeconds) throws IOException {
        YCrashMcpSseConnection conn =
                new YCrashMcpSseConnection(exchange, session, keepAliveSeconds, true);
        session.registerSubsidiaryStream(conn);
        return conn;
    }

    static YCrashMcpSseConnection openPostResponseStream(HttpExchange exchange) throws IOException {
        // These streams have no session and no keep-alive and are never registered, so session
        // termination does not close them.
        return new YCrashMcpSseConnection(exchange, null, 0, false);
    }

    private YCrashMcpSseConnection(
            HttpExchange exchange,
            YCrashMcpHttpSession session,
            int keepAliveSeconds,
            boolean subsidiaryChannel)
            throws IOException {
        this.exchange = exchange;
        this.session = session;
        this.subsidiaryChannel = subsidiaryChannel;
        this.out = exchange.getResponseBody();

        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.getResponseHeaders().set("Connection", "keep-alive");
        // A length of 0 selects chunked transfer, so the response stays open for any number of
        // events.
        exchange.sendResponseHeaders(200, 0);

        if (subsidiaryChannel) {
            // The SSE retry field asks the client to wait 5000 ms before it reconnects.
            writeRaw("retry: 5000\n\n");
            keepAliveThread =
                    new Thread(
                            () -> runKeepAlive(keepAliveSeconds),
                            "ycrash-mcp-sse-keepalive");
            keepAliveThread.setDaemon(true);
            keepAliveThread.start();
        } else {
            keepAliveThread = null;
        }
    }

    /**
     * Example: a message {"id":1} goes out as data: {"id":1} followed by a blank line, which ends
     * the event.
     */
    void writeMessage(JsonNode jsonRpcMessage) throws IOException {
        if (!open.get()) {
            return;
        }
        String payload = MAPPER.writeValueAsString(jsonRpcMessage);
        writeRaw("data: " + payload + "\n\n");
    }

    private void writeRaw(String text) throws IOException {
        // Locking on the stream keeps message writes and keep-alive writes from interleaving; open
        // is checked again inside the lock so writes are skipped once close has cleared it.
        synchronized (out) {
            if (!open.get()) {
                return;
            }
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    private void runKeepAlive(int intervalSeconds) {
        try {
            while (open.get()) {
                // Example: 15 seconds sleeps 15000 ms between keep-alives; multiplying by 1000L
                // does the arithmetic in long.
                Thread.sleep(intervalSeconds * 1000L);
                if (!open.get()) {
                    break;
                }
                // A line starting with a colon is an SSE comment: clients ignore it, but it keeps
                // traffic on the connection.
                writeRaw(": keepalive\n\n");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            log.debug("SSE keepalive ended: {}", e.getMessage());
            // A failed write means the client side is gone, so the whole connection is closed.
            close();
        }
    }

    void close() {
        // compareAndSet lets only the first caller proceed, so the keep-alive thread and session
        // teardown can both call close() safely.
        if (!open.compareAndSet(true, false)) {
            return;
        }
        if (keepAliveThread != null) {
            keepAliveThread.interrupt();
        }
        if (session != null && subsidiaryChannel) {
            session.removeSubsidiaryStream(this);
        }
        try {
            out.close();
        } catch (IOException ignored) {
            // ignore
        }
        try {
            exchange.close();
        } catch (Exception ignored) {
            // ignore
        }
    }
}
