/*
 * Runs the MCP server over standard input and output. Configuration comes from the environment,
 * the path policy is validated before the server is built, and the process blocks until the stdio
 * transport closes.
 */
package com.renvalor.ycrash.mcp;

import dev.langchain4j.community.mcp.server.McpServer;
import dev.langchain4j.community.mcp.server.transport.StdioMcpServerTransport;

public final class YCrashMcpServerMain {

    public static void main(String[] args) throws Exception {
        YCrashMcpConfig config = YCrashMcpConfig.fromEnv();
        config.validatePathPolicy();
        if (config.pathPolicy().allowAnyPath()) {
            // Written to stderr because stdout carries the JSON-RPC stream.
            System.err.println(
                    "WARNING: YCRASH_FILEPATH_ALLOWLIST=* — any filePath on this host is readable by MCP tools");
        }
        YCrashSessionAuthContext sessionAuth = new YCrashSessionAuthContext();
        McpServer server = YCrashMcpServerFactory.create(config, sessionAuth);
        try (StdioMcpServerTransport transport =
                new StdioMcpServerTransport(System.in, System.out, server)) {
            transport.awaitClose();
        }
    }
}
