/*
 * Command-line tool that connects an MCP client to the yCrash server and either lists the server's
 * tools (list or ping) or runs one tool with JSON arguments (call), printing the result. The
 * command, tool and arguments are read from system properties first, then from positional
 * arguments. trimArgs strips those positional values so that the next argument, if any, names the
 * server jar. The client is closed on normal return and on exceptions, but not when System.exit is
 * called.
 */
package com.renvalor.ycrash.mcp.sample;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.mcp.client.DefaultMcpClient;
import dev.langchain4j.mcp.client.McpClient;
import dev.langchain4j.mcp.client.transport.McpTransport;

import java.io.File;
import java.util.List;

/** LangChain4j MCP client example (stdio to {@code ycrash-mcp-server.jar} or Streamable HTTP to {@link YCrashMcpTransportHelper#ENV_MCP_HTTP_URL}). */
public final class YCrashMcpSampleClient {

    public static void main(String[] args) throws Exception {
        // -Dcmd wins over args[0]; with neither present the command is "list".
        String sub = System.getProperty("cmd", args.length > 0 ? args[0] : "list");
        // Example: args [call, analyzeGcLog, {}, /opt/server.jar] reach resolveJar as
        // [/opt/server.jar].
        File jar = YCrashMcpTransportHelper.resolveJar(trimArgs(args));
        McpTransport transport = YCrashMcpTransportHelper.createTransport(jar);

        McpClient client = DefaultMcpClient.builder()
                .key("ycrash-sample")
                .transport(transport)
                .build();

        try {
            // ping does exactly what list does, so a successful listTools round trip shows the
            // server is answering.
            if ("list".equalsIgnoreCase(sub) || "ping".equalsIgnoreCase(sub)) {
                List<ToolSpecification> tools = client.listTools();
                System.out.println("Tools (" + tools.size() + "):");
                for (ToolSpecification tool : tools) {
                    System.out.println("  - " + tool.name());
                    if (tool.description() != null && !tool.description().isEmpty()) {
                        System.out.println("      " + tool.description());
                    }
                }
                return;
            }

            if ("call".equalsIgnoreCase(sub)) {
                String tool = System.getProperty("tool", args.length > 1 ? args[1] : null);
                // Arguments default to an empty JSON object when neither -Dargs nor a third
                // positional value is given.
                String jsonArgs = System.getProperty("args", args.length > 2 ? args[2] : "{}");
                if (tool == null || tool.isEmpty()) {
                    System.err.println("Usage: -Dcmd=call -Dtool=<name> -Dargs='{...}'");
                    System.exit(1);
                    return;
                }
                // The argument text must be a JSON object; an array or malformed text throws here,
                // before any tool is called.
                JsonObject arguments = JsonParser.parseString(jsonArgs).getAsJsonObject();
                ToolExecutionRequest request = ToolExecutionRequest.builder()
                        .name(tool)
                        .arguments(arguments.toString())
                        .build();
                System.out.println(client.executeTool(request));
                return;
            }

            System.err.println("Unknown command: " + sub + " (use list, ping, call)");
            System.exit(1);
        } finally {
            client.close();
        }
    }

    /**
     * Only the exact lowercase words list, ping and call are stripped. call drops up to three
     * leading entries (command, tool, arguments) and the others drop one; anything else, including
     * null or empty input, comes back unchanged. Example: [call, t] gives skip 2 and an empty
     * result.
     */
    private static String[] trimArgs(String[] args) {
        if (args == null || args.length == 0) {
            return args;
        }
        if ("list".equals(args[0]) || "ping".equals(args[0]) || "call".equals(args[0])) {
            int skip = "call".equals(args[0]) ? Math.min(3, args.length) : 1;
            if (args.length == skip) {
                return new String[0];
            }
            String[] rest = new String[args.length - skip];
            System.arraycopy(args, skip, rest, 0, rest.length);
            return rest;
        }
        return args;
    }
}
