/*
 * Starts a small HTTP server on a loopback port the OS picks; it plays the web application and
 * records what reaches it. YCrashMcpServerMain then runs as a child JVM that the MCP client drives
 * over stdio, with an environment that points it at that server. The test lists the tools and
 * calls analyzeThreadDump. It checks that the web app receives the API key in the query and the
 * thread text in the body, and that the web app's JSON answer comes back unchanged as the tool
 * result.
 */
package com.renvalor.ycrash.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.mcp.client.DefaultMcpClient;
import dev.langchain4j.mcp.client.McpClient;
import dev.langchain4j.mcp.client.transport.stdio.StdioMcpTransport;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The stdio MCP server as a client starts it: initialize, tools/list and tools/call reaching the web app. */
class YCrashMcpStdioServerTest {

    @Test
    void toolCallReachesTheWebApplicationAndRelaysItsAnswer() throws Exception {
        // The handler runs on the HttpServer's own thread, so it passes the request to the test
        // thread through an AtomicReference. It stores the request as "URI body" so that one
        // startsWith and one endsWith can check both halves.
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 lets the OS choose a free port. The chosen port is read back with
        // getAddress().getPort() to build YCRASH_BASE_URL.
        HttpServer webApp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webApp.createContext("/fastthread-api", exchange -> {
            received.set(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            byte[] body = "{\"webReport\":\"http://report/1\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        webApp.start();
        // The child runs with the test JVM's own java binary and classpath, so it resolves
        // YCrashMcpServerMain and its dependencies the same way the test does.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        McpClient client = DefaultMcpClient.builder()
                .transport(StdioMcpTransport.builder()
                        .command(List.of(java, "-cp", System.getProperty("java.class.path"),
                                YCrashMcpServerMain.class.getName()))
                        .environment(Map.of(
                                "YCRASH_BASE_URL", "http://127.0.0.1:" + webApp.getAddress().getPort(),
                                "YCRASH_API_KEY", "key-1",
                                "YCRASH_FILEPATH_ALLOWLIST", System.getProperty("java.io.tmpdir")))
                        .build())
                .build();
        try {
            List<ToolSpecification> tools = client.listTools();
            // Sorting by order() puts the listed names into the expected order, so the check does
            // not depend on the server's listing order. An unexpected name maps to -1, sorts first
            // and makes the lists differ.
            assertEquals(List.of("analyzeThreadDump", "analyzeGcLog", "analyzeHeapDump", "generateLdapToken"),
                    tools.stream().map(ToolSpecification::name).sorted(
                            (a, b) -> order(a) - order(b)).collect(Collectors.toList()));
            // tools.get(0) is the first tool in the server's own order, not in the sorted copy.
            assertTrue(tools.get(0).parameters().properties().containsKey("textContent"));

            // After Java and JSON unescaping, textContent is "main" #1 prio=5 with literal double
            // quotes. This is the text that the endsWith check further down expects at the end of
            // the request.
            String result = client.executeTool(ToolExecutionRequest.builder()
                    .name("analyzeThreadDump")
                    .arguments("{\"textContent\":\"\\\"main\\\" #1 prio=5\"}")
                    .build()).resultText();

            assertEquals("{\"webReport\":\"http://report/1\"}", result);
            // The API key from YCRASH_API_KEY must arrive as the apiKey query parameter of the
            // /fastthread-api request.
            assertTrue(received.get().startsWith("/fastthread-api?apiKey=key-1"), received.get());
            assertTrue(received.get().endsWith("\"main\" #1 prio=5"), received.get());
        } finally {
            // The finally block releases the client and stops the HTTP server even when an
            // assertion fails.
            client.close();
            webApp.stop(0);
        }
    }

    /**
     * Returns the name's position in the expected list, or -1 when the name is not in it. The
     * comparator subtracts these small indexes, so the subtraction cannot overflow.
     */
    private static int order(String tool) {
        return List.of("analyzeThreadDump", "analyzeGcLog", "analyzeHeapDump", "generateLdapToken").indexOf(tool);
    }
}
