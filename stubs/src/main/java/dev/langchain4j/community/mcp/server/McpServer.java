/*
 * Stand-in for dev.langchain4j.community.mcp.server.McpServer (langchain4j-community-mcp-server is not
 * served here). Own code written from the callers in com.renvalor.ycrash.mcp: the MCP server side of JSON-RPC
 * (initialize, notifications, ping, tools/list from the @Tool methods, tools/call), built on the
 * protocol classes of langchain4j-mcp and the tool helpers of langchain4j.
 */
package dev.langchain4j.community.mcp.server;

import com.fasterxml.jackson.databind.JsonNode;

import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.agent.tool.ToolSpecifications;
import dev.langchain4j.internal.JsonSchemaElementUtils;
import dev.langchain4j.mcp.protocol.McpCallToolResult;
import dev.langchain4j.mcp.protocol.McpErrorResponse;
import dev.langchain4j.mcp.protocol.McpImplementation;
import dev.langchain4j.mcp.protocol.McpInitializeResult;
import dev.langchain4j.mcp.protocol.McpJsonRpcMessage;
import dev.langchain4j.mcp.protocol.McpListToolsResult;
import dev.langchain4j.mcp.protocol.McpPingResponse;
import dev.langchain4j.service.tool.DefaultToolExecutor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class McpServer {

    static final String DEFAULT_PROTOCOL_VERSION = "2025-06-18";
    private static final Set<String> PROTOCOL_VERSIONS =
            Set.of("2025-11-25", "2025-06-18", "2025-03-26", "2024-11-05");

    private final McpImplementation serverInfo;
    private final List<Map<String, Object>> toolList = new ArrayList<>();
    private final Map<String, DefaultToolExecutor> executors = new LinkedHashMap<>();

    public McpServer(List<Object> tools, McpImplementation serverInfo) {
        this.serverInfo = serverInfo;
        for (Object tool : tools) {
            for (Method method : tool.getClass().getDeclaredMethods()) {
                if (!method.isAnnotationPresent(Tool.class)) {
                    continue;
                }
                ToolSpecification spec = ToolSpecifications.toolSpecificationFrom(method);
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("name", spec.name());
                row.put("description", spec.description());
                row.put("inputSchema", spec.parameters() != null
                        ? JsonSchemaElementUtils.toMap(spec.parameters())
                        : Map.of("type", "object", "properties", Map.of()));
                toolList.add(row);
                executors.put(spec.name(), new DefaultToolExecutor(tool, method));
            }
        }
    }

    /** Answers one JSON-RPC request; null for notifications and responses, which get no answer. */
    public McpJsonRpcMessage handle(JsonNode request) {
        JsonNode idNode = request.get("id");
        String method = request.path("method").asText("");
        if (idNode == null || idNode.isNull() || method.isEmpty()) {
            // notifications, and answers to requests this server never sends
            return null;
        }
        Long id = idNode.asLong();
        JsonNode params = request.path("params");
        switch (method) {
            case "initialize": {
                String asked = params.path("protocolVersion").asText("");
                String version = PROTOCOL_VERSIONS.contains(asked) ? asked : DEFAULT_PROTOCOL_VERSION;
                return new McpInitializeResult(id, new McpInitializeResult.Result(version,
                        new McpInitializeResult.Capabilities(new McpInitializeResult.Capabilities.Tools(false)),
                        serverInfo));
            }
            case "ping":
                return new McpPingResponse(id);
            case "tools/list":
                return new McpListToolsResult(id, new McpListToolsResult.Result(toolList, null));
            case "tools/call":
                return callTool(id, params);
            default:
                return error(id, -32601, "Method not found: " + method);
        }
    }

    private McpJsonRpcMessage callTool(Long id, JsonNode params) {
        String name = params.path("name").asText("");
        DefaultToolExecutor executor = executors.get(name);
        if (executor == null) {
            return error(id, -32602, "Unknown tool: " + name);
        }
        JsonNode args = params.get("arguments");
        ToolExecutionRequest request = ToolExecutionRequest.builder()
                .id(String.valueOf(id))
                .name(name)
                .arguments(args == null || args.isNull() ? "{}" : args.toString())
                .build();
        String text;
        boolean isError = false;
        try {
            text = executor.execute(request, null);
        } catch (RuntimeException e) {
            text = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
            isError = true;
        }
        return new McpCallToolResult(id, new McpCallToolResult.Result(
                List.of(new McpCallToolResult.Content("text", text == null ? "" : text)), null, isError));
    }

    private static McpJsonRpcMessage error(Long id, int code, String message) {
        return new McpErrorResponse(id, new McpErrorResponse.Error(code, message, null));
    }
}
