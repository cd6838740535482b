/*
 * Chooses how sample clients reach the MCP server: Streamable HTTP when a URL is configured,
 * otherwise a child Java process running the server jar over stdio. HTTP settings are read from a
 * system property first and an environment variable second, and blank values or unresolved ${...}
 * placeholders count as unset. The stdio child gets the yCrash environment from YCrashMcpConfig
 * plus local defaults, while HTTP gets an optional bearer key and subsidiary channel flag.
 * createTransport, usesHttp and transportDescription each re-read configuration, so they agree
 * only while it is unchanged.
 */
package com.renvalor.ycrash.mcp.sample;

import com.renvalor.ycrash.mcp.YCrashMcpConfig;

import dev.langchain4j.mcp.client.transport.McpTransport;
import dev.langchain4j.mcp.client.transport.http.StreamableHttpMcpTransport;
import dev.langchain4j.mcp.client.transport.stdio.StdioMcpTransport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Resolves the MCP jar or HTTP endpoint and shared env for sample clients. */
public final class YCrashMcpTransportHelper {

    /**
     * The HTTP URL, subsidiary and API key variables each have a system property read before them
     * (mcp.http.url, mcp.http.subsidiary, mcp.http.apiKey); the jar variable has none.
     */
    public static final String ENV_MCP_JAR = "YCRASH_MCP_JAR";
    public static final String ENV_MCP_HTTP_URL = "YCRASH_MCP_HTTP_URL";
    public static final String ENV_MCP_HTTP_SUBSIDIARY = "YCRASH_MCP_HTTP_SUBSIDIARY";
    public static final String ENV_MCP_HTTP_API_KEY = "YCRASH_MCP_HTTP_API_KEY";

    private YCrashMcpTransportHelper() {
    }

    /** MCP transport: Streamable HTTP when {@link #ENV_MCP_HTTP_URL} is set, otherwise stdio. */
    public static McpTransport createTransport(File jar) {
        // In HTTP mode the jar argument is ignored entirely.
        String httpUrl = resolveHttpUrl();
        if (httpUrl != null) {
            StreamableHttpMcpTransport.Builder builder = StreamableHttpMcpTransport.builder().url(httpUrl);
            applyHttpAuthHeaders(builder);
            if (subsidiaryChannelEnabled()) {
                builder.subsidiaryChannel(true);
            }
            return builder.build();
        }
        // The stdio branch starts the server as a child process and passes it only the map built
        // by ycrashEnvironment.
        return StdioMcpTransport.builder()
                .command(javaJarCommand(jar))
                .environment(ycrashEnvironment())
                .build();
    }

    public static boolean usesHttp() {
        return resolveHttpUrl() != null;
    }

    /** Non-blank value from system property {@code mcp.http.url} or env {@link #ENV_MCP_HTTP_URL}. */
    public static String resolveHttpUrl() {
        String httpUrl = normalizedConfiguredValue(System.getProperty("mcp.http.url"));
        if (httpUrl == null) {
            httpUrl = normalizedConfiguredValue(System.getenv(ENV_MCP_HTTP_URL));
        }
        return httpUrl;
    }

    public static String transportDescription(File jar) {
        String httpUrl = resolveHttpUrl();
        if (httpUrl != null) {
            String mode = "HTTP " + httpUrl;
            if (subsidiaryChannelEnabled()) {
                mode += " (subsidiary SSE)";
            }
            return mode;
        }
        return "stdio " + jar.getAbsolutePath();
    }

    /**
     * The Authorization header is added only when a key resolves, so an unset key means no custom
     * headers are sent.
     */
    private static void applyHttpAuthHeaders(StreamableHttpMcpTransport.Builder builder) {
        String apiKey = resolveHttpApiKey();
        if (apiKey != null) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + apiKey);
            builder.customHeaders(headers);
        }
    }

    private static String resolveHttpApiKey() {
        String key = normalizedConfiguredValue(System.getProperty("mcp.http.apiKey"));
        if (key == null) {
            key = normalizedConfiguredValue(System.getenv(ENV_MCP_HTTP_API_KEY));
        }
        return key;
    }

    /**
     * A non-blank property decides alone, so -Dmcp.http.subsidiary=false overrides an environment
     * value of true. The environment value is compared without trimming, so " true" does not
     * enable it.
     */
    private static boolean subsidiaryChannelEnabled() {
        String prop = System.getProperty("mcp.http.subsidiary");
        if (prop != null && !prop.trim().isEmpty()) {
            return "true".equalsIgnoreCase(prop.trim());
        }
        return "true".equalsIgnoreCase(System.getenv(ENV_MCP_HTTP_SUBSIDIARY));
    }

    private static String normalizedConfiguredValue(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if (trimmed.startsWith("${") && trimmed.endsWith("}")) {
            return null;
        }
        return trimmed;
    }

    /**
     * Precedence is args[0], then YCRASH_MCP_JAR, then dist/ycrash-mcp-server.jar relative to the
     * working directory. The file's existence is never checked here.
     */
    public static File resolveJar(String[] args) {
        if (args != null && args.length > 0 && args[0] != null && !args[0].trim().isEmpty()) {
            return new File(args[0].trim());
        }
        String env = System.getenv(ENV_MCP_JAR);
        if (env != null && !env.trim().isEmpty()) {
            return new File(env.trim());
        }
        return new File("dist/ycrash-mcp-server.jar");
    }

    public static List<String> javaJarCommand(File jar) {
        // The java.home path makes the child run on the same Java runtime as the caller, whatever
        // is on PATH.
        String javaExecutable = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> cmd = new ArrayList<>();
        cmd.add(javaExecutable);
        cmd.add("-jar");
        cmd.add(jar.getAbsolutePath());
        return cmd;
    }

    public static Map<String, String> ycrashEnvironment() {
        // The config's map is copied into a new HashMap so the defaults below can be added to the
        // copy.
        Map<String, String> env = new HashMap<>(YCrashMcpConfig.fromEnv().childProcessEnvironment());
        // The base URL and API key defaults fill only absent keys, so present values, even empty
        // ones, are kept. The allowlist is replaced with "*" when it is absent or blank.
        if (!env.containsKey("YCRASH_BASE_URL")) {
            env.put("YCRASH_BASE_URL", "http://127.0.0.1:9999");
        }
        if (!env.containsKey("YCRASH_API_KEY")) {
            env.put("YCRASH_API_KEY", "test-key");
        }
        if (env.get("YCRASH_FILEPATH_ALLOWLIST") == null
                || env.get("YCRASH_FILEPATH_ALLOWLIST").trim().isEmpty()) {
            env.put("YCRASH_FILEPATH_ALLOWLIST", "*");
        }
        return env;
    }
}
