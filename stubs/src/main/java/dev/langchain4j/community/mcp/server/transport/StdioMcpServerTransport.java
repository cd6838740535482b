/*
 * Stand-in for dev.langchain4j.community.mcp.server.transport.StdioMcpServerTransport
 * (langchain4j-community-mcp-server is not served here). Own code written from the callers in com.renvalor.ycrash.mcp:
 * reads newline-delimited JSON-RPC messages, hands each to the McpServer and writes each answer as one
 * line; the given output stream carries nothing else.
 */
package dev.langchain4j.community.mcp.server.transport;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.community.mcp.server.McpServer;
import dev.langchain4j.mcp.protocol.McpErrorResponse;
import dev.langchain4j.mcp.protocol.McpJsonRpcMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

public class StdioMcpServerTransport implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final InputStream in;
    private final OutputStream out;
    private final McpServer server;
    private final CountDownLatch closed = new CountDownLatch(1);

    public StdioMcpServerTransport(InputStream in, OutputStream out, McpServer server) {
        this.in = in;
        this.out = out;
        this.server = server;
        Thread reader = new Thread(this::readLoop, "mcp-stdio-server");
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while (closed.getCount() > 0 && (line = reader.readLine()) != null) {
                if (line.isBlank()) {
                    continue;
                }
                McpJsonRpcMessage response;
                try {
                    JsonNode request = MAPPER.readTree(line);
                    response = server.handle(request);
                } catch (IOException e) {
                    response = new McpErrorResponse(null, new McpErrorResponse.Error(-32700, "Parse error", null));
                }
                if (response != null) {
                    write(response);
                }
            }
        } catch (IOException e) {
            System.err.println("MCP stdio transport stopped: " + e.getMessage());
        } finally {
            closed.countDown();
        }
    }

    private synchronized void write(McpJsonRpcMessage message) throws IOException {
        out.write(MAPPER.writeValueAsBytes(message));
        out.write('\n');
        out.flush();
    }

    /** Blocks until the input ends or the transport is closed. */
    public void awaitClose() throws InterruptedException {
        closed.await();
    }

    @Override
    public void close() {
        closed.countDown();
    }
}
