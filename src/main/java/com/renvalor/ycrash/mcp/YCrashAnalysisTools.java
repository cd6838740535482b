/*
 * Exposes yCrash thread-dump, GC-log and heap-dump analysis, plus LDAP token retrieval, as
 * LangChain4j tools. Each tool returns either the yCrash response text or a small error JSON.
 * Every tool body runs inside runTool, which logs the call and turns any exception (including
 * argument validation from AnalysisInput.from) into {"status":false,"message":...} instead of
 * letting it propagate. Each call builds a fresh YCrashApiClient through client(), so a token that
 * generateLdapToken stores in the optional session context is seen by later analysis calls on the
 * same tools instance. The defaults config is never modified; a per-call baseUrl override travels
 * in the params objects.
 */
package com.renvalor.ycrash.mcp;

import dev.langchain4j.agent.tool.P;
import dev.langchain4j.agent.tool.Tool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LangChain4j MCP tool endpoints for yCrash analysis.
 */
public class YCrashAnalysisTools {

    private static final Logger log = LoggerFactory.getLogger(YCrashAnalysisTools.class);

    /**
     * Starting configuration, combined with any session credentials on every call; it is kept as
     * given.
     */
    private final YCrashMcpConfig defaults;
    /**
     * Null when built with the one-argument constructor; then calls use the defaults alone and
     * token results are not remembered.
     */
    private final YCrashSessionAuthContext sessionAuth;

    public YCrashAnalysisTools(YCrashMcpConfig defaults) {
        // Session-less form: generated LDAP tokens are returned to the caller but not applied to
        // later calls.
        this(defaults, null);
    }

    public YCrashAnalysisTools(YCrashMcpConfig defaults, YCrashSessionAuthContext sessionAuth) {
        this.defaults = defaults;
        this.sessionAuth = sessionAuth;
    }

    @Tool("Analyze a JVM thread dump via yCrash. Returns JSON with webReport and graphURL when successful. Provide exactly one of filePath (local file), textContent (pasted dump), or location (public URL).")
    public String analyzeThreadDump(
            @P("Absolute path to thread dump file on disk") String filePath,
            @P("Raw thread dump text") String textContent,
            @P("Public HTTP(S) URL for yCrash to download the dump") String location,
            @P("Override YCRASH_BASE_URL for this call") String baseUrl,
            @P("Optional report label") String fileName,
            @P("Application name metadata") String appName,
            @P("Host metadata") String host,
            @P("Comma-separated tags") String tags,
            @P("Response format: json or xml") String accept,
            @P("Compression of payload: zip, gz, etc.") String contentEncoding) {
        return runTool("analyzeThreadDump", () -> {
            // Thread-dump and heap-dump analysis share the base parameter set; only GC analysis
            // adds graph and unit options.
            var p = baseParams(baseUrl, fileName, appName, host, tags, accept, contentEncoding);
            // AnalysisInput.from throws when no source is given or when more than one is, e.g.
            // both filePath and location; runTool reports that as error JSON.
            return client().analyzeThreadDump(
                    YCrashApiClient.AnalysisInput.from(filePath, textContent, location), p);
        });
    }

    @Tool("Analyze a Java GC log via yCrash. Returns JSON with metrics and report links. Provide exactly one of filePath, textContent, or location.")
    public String analyzeGcLog(
            @P("Absolute path to GC log file") String filePath,
            @P("Raw GC log text") String textContent,
            @P("Public URL for yCrash to download the log") String location,
            @P("Override YCRASH_BASE_URL") String baseUrl,
            @P("Optional report label") String fileName,
            @P("Application name metadata") String appName,
            @P("Host metadata") String host,
            @P("Comma-separated tags") String tags,
            @P("Response format: json or xml") String accept,
            @P("Include graph URLs: true or false") String graphs,
            @P("Normalize units to bytes/milliseconds") Boolean normalizeUnits,
            @P("Compression of payload") String contentEncoding) {
        return runTool("analyzeGcLog", () -> {
            // GcAnalysisParams extends the base set, so its fields are filled here directly rather
            // than through baseParams; graphs is sent only when non-blank and normalizeUnits only
            // when non-null.
            var p = new YCrashApiClient.GcAnalysisParams();
            p.baseUrl = baseUrl;
            p.fileName = fileName;
            p.appName = appName;
            p.host = host;
            p.tags = tags;
            p.accept = accept;
            p.contentEncoding = contentEncoding;
            p.graphs = graphs;
            p.normalizeUnits = normalizeUnits;
            return client().analyzeGcLog(
                    YCrashApiClient.AnalysisInput.from(filePath, textContent, location), p);
        });
    }

    @Tool("Analyze a JVM heap dump via yCrash. Returns JSON with troubleshootReport and webReport. Provide exactly one of filePath, textContent, or location. Large files may take several minutes.")
    public String analyzeHeapDump(
            @P("Absolute path to heap dump file") String filePath,
            @P("Raw heap dump (unusual; prefer filePath)") String textContent,
            @P("Public URL for yCrash to download the heap dump") String location,
            @P("Override YCRASH_BASE_URL") String baseUrl,
            @P("Optional report label") String fileName,
            @P("Application name metadata") String appName,
            @P("Host metadata") String host,
            @P("Comma-separated tags") String tags,
            @P("Response format: json or xml") String accept,
            @P("Compression of payload") String contentEncoding) {
        return runTool("analyzeHeapDump", () -> {
            var p = baseParams(baseUrl, fileName, appName, host, tags, accept, contentEncoding);
            return client().analyzeHeapDump(
                    YCrashApiClient.AnalysisInput.from(filePath, textContent, location), p);
        });
    }

    @Tool("Obtain a short-lived LDAP JWT for Bearer auth mode. Subsequent analysis calls in the same HTTP MCP session use the returned token automatically (no server restart).")
    public String generateLdapToken(
            @P("LDAP username") String username,
            @P("LDAP password") String password) {
        return runTool("generateLdapToken", () -> {
            // The username is trimmed before sending, e.g. " user " becomes "user". The password
            // is checked only for null or empty and is sent unchanged, so surrounding spaces are
            // kept.
            if (username == null || username.trim().isEmpty()) {
                return errorJson("username is required");
            }
            if (password == null || password.isEmpty()) {
                return errorJson("password is required");
            }
            // The token request always goes to the configuration's own base URL; this tool has no
            // per-call override.
            String result = client().generateLdapToken(username.trim(), password);
            if (sessionAuth != null) {
                // The raw response goes to the session context, which decides whether it holds a
                // usable token; the log line fires only when bearer credentials resulted.
                sessionAuth.applyLdapTokenResponse(result);
                if (sessionAuth.hasBearerCredentials()) {
                    log.info("Session LDAP token applied for subsequent analysis calls");
                }
            }
            // The yCrash response is returned unchanged, including the token itself.
            return result;
        });
    }

    private YCrashApiClient client() {
        // Built on every call rather than cached, so credentials applied to the session between
        // calls take effect on the next call.
        YCrashMcpConfig effective = (sessionAuth != null)
                ? sessionAuth.merge(defaults)
                : defaults;
        return new YCrashApiClient(effective);
    }

    private String runTool(String toolName, AnalysisCall call) {
        log.info("MCP tool invoked: {}", toolName);
        try {
            // Checked and unchecked exceptions are both caught here, so no tool ever throws back
            // to the MCP layer.
            return call.run();
        } catch (Exception e) {
            log.warn("MCP tool {} failed: {}", toolName, e.getMessage());
            // The exception message becomes the error text; a null message yields an empty string
            // through quoteJson.
            return errorJson(e.getMessage());
        }
    }

    private static YCrashApiClient.AnalysisParams baseParams(
            String baseUrl, String fileName, String appName, String host,
            String tags, String accept, String contentEncoding) {
        // Null or blank fields are allowed here, because AnalysisParams.appendQuery skips them
        // when building the URL.
        YCrashApiClient.AnalysisParams p = new YCrashApiClient.AnalysisParams();
        p.baseUrl = baseUrl;
        p.fileName = fileName;
        p.appName = appName;
        p.host = host;
        p.tags = tags;
        p.accept = accept;
        p.contentEncoding = contentEncoding;
        return p;
    }

    private static String errorJson(String message) {
        // Builds the JSON by hand; e.g. the message bad "x" gives {"status":false,"message":"bad
        // \"x\""}.
        return "{\"status\":false,\"message\":" + quoteJson(message) + "}";
    }

    private static String quoteJson(String s) {
        if (s == null) {
            return "\"\"";
        }
        // Backslashes must be doubled before quotes are escaped. In the other order, the backslash
        // added for a quote would itself be doubled, turning a"b into a\\"b instead of a\"b.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    @FunctionalInterface
    private interface AnalysisCall {
        String run() throws Exception;
    }
}
