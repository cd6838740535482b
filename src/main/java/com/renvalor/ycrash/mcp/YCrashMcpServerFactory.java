/*
 * Builds an McpServer that exposes one YCrashAnalysisTools instance, named ycrash-mcp with version
 * 1.0.0.
 */
package com.renvalor.ycrash.mcp;

import dev.langchain4j.community.mcp.server.McpServer;
import dev.langchain4j.mcp.protocol.McpImplementation;

import java.util.Collections;

public final class YCrashMcpServerFactory {

    private YCrashMcpServerFactory() {}

    public static McpServer create(YCrashMcpConfig config) {
        // Delegates with a null session auth context; the stdio and HTTP entry points shown here
        // use the two-argument form.
        return create(config, null);
    }

    public static McpServer create(YCrashMcpConfig config, YCrashSessionAuthContext sessionAuth) {
        YCrashAnalysisTools tools = new YCrashAnalysisTools(config, sessionAuth);
        McpImplementation serverInfo = new McpImplementation();
        serverInfo.setName("ycrash-mcp");
        serverInfo.setVersion("1.0.0");
        return new McpServer(Collections.singletonList(tools), serverInfo);
    }
}
