/*
 * Runs one chat turn. It resolves a Gemini API key and a prompt, connects an MCP client to the
 * yCrash server over stdio or HTTP, and offers four of the server's tools to a Gemini chat model
 * through an AI service. It then prints the answer and closes the client. A missing key, or a
 * missing jar in stdio mode, exits with status 1 before any connection is made.
 */
package com.renvalor.ycrash.mcp.sample;

import dev.langchain4j.mcp.McpToolProvider;
import dev.langchain4j.mcp.client.DefaultMcpClient;
import dev.langchain4j.mcp.client.McpClient;
import dev.langchain4j.mcp.client.transport.McpTransport;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiChatModel;
import dev.langchain4j.service.AiServices;

import java.io.File;

public final class YCrashMcpBuddyExample {

    private static final String ENV_GEMINI_API_KEY = "GEMINI_API_KEY";
    private static final String ENV_GEMINI_AI_KEY = "GEMINI_AI_KEY";
    private static final String DEFAULT_MODEL = "gemini-2.5-flash";

    public static void main(String[] args) throws Exception {
        String apiKey = resolveGeminiApiKey();
        // resolveGeminiApiKey trims its result, so a whitespace-only fallback key arrives here as
        // "" and is rejected along with null.
        if (apiKey == null || apiKey.trim().isEmpty()) {
            System.err.println("GEMINI_API_KEY (or GEMINI_AI_KEY) is required for the Buddy-style example.");
            System.exit(1);
        }

        // Prompt precedence is -Dprompt, then all arguments joined by single spaces, then a
        // default. Example: args [analyze, /tmp/gc.log] give "analyze /tmp/gc.log".
        String prompt = System.getProperty("prompt");
        if (prompt == null || prompt.isEmpty()) {
            if (args.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (String arg : args) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(arg);
                }
                prompt = sb.toString();
            } else {
                prompt = "List the yCrash analysis tools you can use and describe each briefly.";
            }
        }

        // An empty array is passed because the arguments are used as the prompt, so the jar comes
        // only from YCRASH_MCP_JAR or the default dist path.
        File jar = YCrashMcpTransportHelper.resolveJar(new String[0]);
        // The jar must exist only for stdio; in HTTP mode it is used for nothing beyond the
        // transport description.
        if (!YCrashMcpTransportHelper.usesHttp() && !jar.isFile()) {
            System.err.println("MCP server JAR not found: " + jar.getAbsolutePath());
            System.err.println("Build with: ant dist-ycrash-mcp");
            System.err.println("Or set " + YCrashMcpTransportHelper.ENV_MCP_HTTP_URL + " to an running HTTP MCP endpoint.");
            System.exit(1);
        }

        McpTransport transport = YCrashMcpTransportHelper.createTransport(jar);
        McpClient mcpClient = DefaultMcpClient.builder()
                .key("ycrash")
                .transport(transport)
                .build();

        try {
            // Only these four tool names are exposed to the model; any other tool the server lists
            // stays hidden.
            McpToolProvider toolProvider = McpToolProvider.builder()
                    .mcpClients(mcpClient)
                    .filterToolNames("analyzeThreadDump", "analyzeGcLog", "analyzeHeapDump", "generateLdapToken")
                    .build();

            // Model name precedence is YC_MCP_LLM_MODEL, then GEMINI_MODEL_NAME, then
            // DEFAULT_MODEL.
            String modelName = System.getenv().getOrDefault(
                    "YC_MCP_LLM_MODEL",
                    System.getenv().getOrDefault("GEMINI_MODEL_NAME", DEFAULT_MODEL));

            ChatModel model = GoogleAiGeminiChatModel.builder()
                    .apiKey(apiKey)
                    .modelName(modelName)
                    .build();

            YCrashAnalysisBot bot = AiServices.builder(YCrashAnalysisBot.class)
                    .chatModel(model)
                    .toolProvider(toolProvider)
                    .build();

            // Diagnostics go to stderr, so stdout carries only the model, prompt and answer.
            System.err.println("MCP transport: " + YCrashMcpTransportHelper.transportDescription(jar));
            if (YCrashMcpTransportHelper.usesHttp()) {
                System.err.println("Note: YCRASH_* env must be set on the HTTP MCP server process, not only this client.");
            }
            System.out.println("Model: " + modelName);
            System.out.println("Prompt: " + prompt);
            System.out.println("---");
            // The AI service may run several tool calls through the MCP client before it returns.
            // That is why the client stays open until after this line, and why finally closes it
            // even if chat throws.
            System.out.println(bot.chat(prompt));
        } finally {
            mcpClient.close();
        }
    }

    /**
     * Returns a trimmed non-blank GEMINI_API_KEY. Otherwise it returns GEMINI_AI_KEY trimmed,
     * which may be empty, or null when neither variable is set.
     */
    private static String resolveGeminiApiKey() {
        String key = System.getenv(ENV_GEMINI_API_KEY);
        if (key != null && !key.trim().isEmpty()) {
            return key.trim();
        }
        key = System.getenv(ENV_GEMINI_AI_KEY);
        return key != null ? key.trim() : null;
    }
}
