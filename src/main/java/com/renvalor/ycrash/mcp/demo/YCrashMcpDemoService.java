/*
 * Backs the demo API with status, a tool listing, direct tool calls and a Gemini-backed chat, all
 * sharing one YCrashAnalysisTools instance. A direct call looks up a langchain4j executor built in
 * advance for each @Tool method and passes it the JSON arguments. Chat instead builds, on first
 * use, an AI service that may call the same tools itself. Bad input is signalled by DemoException,
 * whose status the HTTP layer copies into the response; other exceptions pass through unchanged.
 */
package com.renvalor.ycrash.mcp.demo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.ycrash.mcp.YCrashAnalysisTools;
import com.renvalor.ycrash.mcp.YCrashMcpConfig;
import com.renvalor.ycrash.mcp.sample.YCrashAnalysisBot;

import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.agent.tool.ToolSpecifications;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.service.tool.DefaultToolExecutor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Business logic for the yCrash MCP demo UI — UI-only, no MCP protocol.
 * Shared by the standalone demo HTTP server.
 */
public final class YCrashMcpDemoService {

    public static final String SERVLET_CONTEXT_ATTR = "ycrashMcpDemoService";
    public static final String ENV_GEMINI_API_KEY = "GEMINI_API_KEY";
    public static final String ENV_GEMINI_AI_KEY = "GEMINI_AI_KEY";

    private static final String DEFAULT_MODEL = "gemini-2.5-flash";
    private static final Gson GSON = new Gson();

    private final YCrashMcpConfig ycrashConfig;
    private final YCrashAnalysisTools tools;
    private final Map<String, DefaultToolExecutor> executorsByName;
    /**
     * Built on the first chat and then shared; volatile so the double-checked initialisation in
     * chatBot publishes a fully built instance to other threads.
     */
    private volatile YCrashAnalysisBot chatBot;

    public YCrashMcpDemoService(YCrashMcpConfig ycrashConfig) {
        this.ycrashConfig = ycrashConfig;
        this.tools = new YCrashAnalysisTools(ycrashConfig);
        this.executorsByName = buildExecutors(tools);
    }

    public String statusJson(String demoUrl) {
        JsonObject status = new JsonObject();
        status.addProperty("ycrashBaseUrl", nullToEmpty(ycrashConfig.baseUrl()));
        // True only when the base URL is non-null and non-empty, so an empty string counts as not
        // configured.
        status.addProperty("ycrashConfigured", ycrashConfig.baseUrl() != null && !ycrashConfig.baseUrl().isEmpty());
        // The environment is read on every call, using the same check chatJson makes before it
        // chats.
        status.addProperty("geminiAvailable", resolveGeminiApiKey() != null);
        status.addProperty("demoUrl", demoUrl != null ? demoUrl : "");
        return GSON.toJson(status);
    }

    public String toolsJson() {
        return GSON.toJson(buildToolsPayload());
    }

    public String invokeJson(String tool, JsonElement args) {
        // Absent or JSON-null arguments become "{}"; an object is passed as its text, and any
        // other element, such as an array, is serialized and handed on unchanged.
        String argsJson = args == null || args.isJsonNull()
                ? "{}"
                : args.isJsonObject() ? args.toString() : GSON.toJson(args);
        String result = invokeTool(tool, argsJson);
        JsonObject out = new JsonObject();
        // The tool name is echoed as received, without the trimming that invokeTool applies.
        out.addProperty("tool", tool);
        out.addProperty("result", result);
        return GSON.toJson(out);
    }

    public String invokeJson(String tool, String argsJson) {
        // Null text means no arguments; malformed text throws from the parser before any tool
        // runs.
        return invokeJson(tool, JsonParser.parseString(argsJson == null ? "{}" : argsJson));
    }

    public String chatJson(String prompt) {
        // The key check runs before the prompt check, so without a key even a blank prompt gets
        // 503.
        if (resolveGeminiApiKey() == null) {
            throw new DemoException(503, "Set GEMINI_API_KEY (or GEMINI_AI_KEY) for Buddy-style chat.");
        }
        if (prompt == null || prompt.trim().isEmpty()) {
            throw new DemoException(400, "prompt is required");
        }
        String reply = chatBot().chat(prompt.trim());
        JsonObject out = new JsonObject();
        out.addProperty("reply", reply);
        return GSON.toJson(out);
    }

    public static String errorJson(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message != null ? message : "error");
        return GSON.toJson(o);
    }

    public static String stringOrEmpty(JsonObject o, String key) {
        // Missing and JSON-null values both give ""; a number such as 5 comes back as "5", while
        // an object or array value makes getAsString throw.
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return "";
        }
        return o.get(key).getAsString();
    }

    private Map<String, Object> buildToolsPayload() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ToolSpecification spec : ToolSpecifications.toolSpecificationsFrom(tools)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", spec.name());
            row.put("description", spec.description());
            // A tool name with no case in exampleArgs gets an empty example object.
            row.put("example", exampleArgs(spec.name()));
            list.add(row);
        }
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("tools", list);
        return payload;
    }

    private static Map<String, Object> exampleArgs(String name) {
        Map<String, Object> ex = new LinkedHashMap<>();
        switch (name) {
            case "analyzeThreadDump" -> {
                ex.put("filePath", "/tmp/thread-dump.txt");
                ex.put("textContent", null);
                ex.put("location", null);
            }
            case "analyzeGcLog" -> ex.put("filePath", "/tmp/gc.log");
            case "analyzeHeapDump" -> ex.put("filePath", "/tmp/heap.hprof");
            case "generateLdapToken" -> {
                ex.put("username", "your-ldap-user");
                ex.put("password", "your-ldap-password");
            }
            default -> { }
        }
        return ex;
    }

    private String invokeTool(String name, String argsJson) {
        if (name == null || name.trim().isEmpty()) {
            throw new DemoException(400, "tool is required");
        }
        // The lookup uses the trimmed name, but the unknown-tool message quotes the name as given.
        DefaultToolExecutor executor = executorsByName.get(name.trim());
        if (executor == null) {
            throw new DemoException(400, "Unknown tool: " + name);
        }
        // The parsed value is discarded; the original string is what the executor gets. Malformed
        // text throws a parser exception here rather than a DemoException, so it ends as a 500.
        JsonParser.parseString(argsJson); // validate JSON
        ToolExecutionRequest request = ToolExecutionRequest.builder()
                .name(name.trim())
                .arguments(argsJson)
                .build();
        return executor.execute(request, null);
    }

    private YCrashAnalysisBot chatBot() {
        // The unlocked read skips the lock once the bot exists; the second check inside the lock
        // stops two threads that both passed the first check from each building a bot.
        if (chatBot == null) {
            synchronized (this) {
                if (chatBot == null) {
                    String apiKey = resolveGeminiApiKey();
                    if (apiKey == null) {
                        throw new IllegalStateException("GEMINI_API_KEY not set");
                    }
                    // YC_MCP_LLM_MODEL takes precedence over GEMINI_MODEL_NAME, which takes
                    // precedence over the default; a variable set to an empty string is used as
                    // is, because getOrDefault falls back only when the variable is absent.
                    String model = System.getenv()
                            .getOrDefault("YC_MCP_LLM_MODEL",
                                    System.getenv().getOrDefault("GEMINI_MODEL_NAME", DEFAULT_MODEL));
                    ChatModel chatModel = GoogleAiGeminiChatModel.builder()
                            .apiKey(apiKey)
                            .modelName(model)
                            .build();
                    chatBot = AiServices.builder(YCrashAnalysisBot.class)
                            .chatModel(chatModel)
                            .tools(tools)
                            .build();
                }
            }
        }
        return chatBot;
    }

    private static Map<String, DefaultToolExecutor> buildExecutors(YCrashAnalysisTools tools) {
        Map<String, DefaultToolExecutor> map = new LinkedHashMap<>();
        // Only methods declared directly on YCrashAnalysisTools and marked @Tool are mapped, keyed
        // by spec name; if two resolved to the same name, the later one in reflection order would
        // replace the earlier.
        for (Method method : YCrashAnalysisTools.class.getDeclaredMethods()) {
            if (method.isAnnotationPresent(Tool.class)) {
                ToolSpecification spec = ToolSpecifications.toolSpecificationFrom(method);
                map.put(spec.name(), new DefaultToolExecutor(tools, method));
            }
        }
        return map;
    }

    private static String nullToEmpty(String s) {
        return s != null ? s : "";
    }

    /**
     * GEMINI_API_KEY takes precedence over GEMINI_AI_KEY; blank values count as unset, and null
     * means neither variable holds a usable key.
     */
    private static String resolveGeminiApiKey() {
        String key = System.getenv(ENV_GEMINI_API_KEY);
        if (key != null && !key.trim().isEmpty()) {
            return key.trim();
        }
        key = System.getenv(ENV_GEMINI_AI_KEY);
        return key != null && !key.trim().isEmpty() ? key.trim() : null;
    }

    /**
     * Unchecked, so it passes out of the service's public methods without being declared;
     * handleDemo turns it into a JSON error carrying this status.
     */
    public static final class DemoException extends RuntimeException {
        private final int status;

        public DemoException(int status, String message) {
            super(message);
            this.status = status;
        }

        public int status() {
            return status;
        }
    }
}
