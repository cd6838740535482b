/*
 * Holds the HTTP transport settings for the MCP server and normalizes every input in the main
 * constructor: a blank host or path falls back to its default, the path gets a leading slash, and
 * a non-positive keep-alive, session cap or idle timeout is replaced by its default. fromEnv reads
 * the environment variables and passes them through that constructor. validateDeployment is meant
 * to run before serving: it refuses to start without an API key unless insecure mode is set on a
 * loopback host.
 */
package com.renvalor.ycrash.mcp;

/**
 * HTTP transport settings (host/port/path). yCrash settings are separate: {@link YCrashMcpConfig}.
 */
public final class YCrashMcpHttpConfig {

    public static final String ENV_HOST = "YCRASH_MCP_HTTP_HOST";
    public static final String ENV_PORT = "YCRASH_MCP_HTTP_PORT";
    public static final String ENV_PATH = "YCRASH_MCP_HTTP_PATH";
    public static final String ENV_ALLOW_REMOTE = "YCRASH_MCP_HTTP_ALLOW_REMOTE";
    public static final String ENV_SSE_KEEPALIVE_SEC = "YCRASH_MCP_HTTP_SSE_KEEPALIVE_SEC";
    /** When set, MCP clients must authenticate with this key. */
    public static final String ENV_API_KEY = "YCRASH_MCP_HTTP_API_KEY";
    /** Explicitly allow MCP HTTP without an API key on loopback (local demos). */
    public static final String ENV_ALLOW_INSECURE = "YCRASH_MCP_HTTP_ALLOW_INSECURE";
    /** Max concurrent Streamable HTTP sessions (optional safeguard against session exhaustion). */
    public static final String ENV_MAX_SESSIONS = "YCRASH_MCP_HTTP_MAX_SESSIONS";
    /** Idle timeout in seconds; sessions unused longer than this are terminated. */
    public static final String ENV_SESSION_IDLE_SEC = "YCRASH_MCP_HTTP_SESSION_IDLE_SEC";

    /** Streamable HTTP protocol revision advertised in responses. */
    public static final String DEFAULT_PROTOCOL_VERSION = "2025-11-25";
    private static final String DEFAULT_HOST = "127.0.0.1";
    private static final int DEFAULT_PORT = 8080;
    private static final String DEFAULT_PATH = "/mcp";
    private static final int DEFAULT_SSE_KEEPALIVE_SEC = 15;
    private static final int DEFAULT_MAX_SESSIONS = 100;
    private static final int DEFAULT_SESSION_IDLE_SEC = 1800;

    private final String host;
    private final int port;
    private final String path;
    private final boolean allowRemoteOrigin;
    private final int sseKeepAliveSeconds;
    /**
     * Null means no API key is configured; requireAuth and validateDeployment both rely on this.
     */
    private final String apiKey;
    private final boolean allowInsecure;
    private final int maxSessions;
    private final int sessionIdleSeconds;

    public YCrashMcpHttpConfig(String host, int port, String path, boolean allowRemoteOrigin,
                               int sseKeepAliveSeconds, String apiKey, int maxSessions, int sessionIdleSeconds) {
        // Delegates with insecure mode off, so a config built here with no API key fails
        // validateDeployment.
        this(host, port, path, allowRemoteOrigin, sseKeepAliveSeconds, apiKey, false, maxSessions, sessionIdleSeconds);
    }

    public YCrashMcpHttpConfig(String host, int port, String path, boolean allowRemoteOrigin,
                               int sseKeepAliveSeconds, String apiKey, boolean allowInsecure,
                               int maxSessions, int sessionIdleSeconds) {
        this.host = host == null || host.trim().isEmpty() ? DEFAULT_HOST : host.trim();
        // Zero is kept so the OS can pick a free port. Only negative values fall back to the
        // default, so -1 becomes 8080.
        this.port = port >= 0 ? port : DEFAULT_PORT;
        String p = path == null || path.trim().isEmpty() ? DEFAULT_PATH : path.trim();
        // Example: "api" becomes "/api", while "/mcp" is left as is.
        this.path = p.startsWith("/") ? p : "/" + p;
        this.allowRemoteOrigin = allowRemoteOrigin;
        this.sseKeepAliveSeconds = sseKeepAliveSeconds > 0 ? sseKeepAliveSeconds : DEFAULT_SSE_KEEPALIVE_SEC;
        // A blank or whitespace-only key is stored as null, which turns authentication off.
        this.apiKey = emptyToNull(apiKey);
        this.allowInsecure = allowInsecure;
        this.maxSessions = maxSessions > 0 ? maxSessions : DEFAULT_MAX_SESSIONS;
        this.sessionIdleSeconds = sessionIdleSeconds > 0 ? sessionIdleSeconds : DEFAULT_SESSION_IDLE_SEC;
    }

    public YCrashMcpHttpConfig(String host, int port, String path, boolean allowRemoteOrigin,
                               int sseKeepAliveSeconds) {
        // Passes no API key with insecure mode off, so validateDeployment throws for this config.
        this(host, port, path, allowRemoteOrigin, sseKeepAliveSeconds, null, false, DEFAULT_MAX_SESSIONS,
                DEFAULT_SESSION_IDLE_SEC);
    }

    public static YCrashMcpHttpConfig fromEnv() {
        String portEnv = System.getenv(ENV_PORT);
        int port = DEFAULT_PORT;
        if (portEnv != null && !portEnv.trim().isEmpty()) {
            // A non-numeric value throws NumberFormatException and aborts startup. A negative
            // number passes through here and the constructor maps it to the default.
            port = Integer.parseInt(portEnv.trim());
        }
        // Only a case-insensitive "true" enables the flag; unset or any other text means false.
        boolean allowRemote = "true".equalsIgnoreCase(System.getenv(ENV_ALLOW_REMOTE));
        boolean allowInsecure = "true".equalsIgnoreCase(System.getenv(ENV_ALLOW_INSECURE));
        int keepAlive = DEFAULT_SSE_KEEPALIVE_SEC;
        String keepAliveEnv = System.getenv(ENV_SSE_KEEPALIVE_SEC);
        if (keepAliveEnv != null && !keepAliveEnv.trim().isEmpty()) {
            // Zero or negative values are not rejected here; the constructor replaces them with
            // the default.
            keepAlive = Integer.parseInt(keepAliveEnv.trim());
        }
        // Unset, blank, zero or negative values give the default. Non-numeric text still throws.
        int maxSessions = parsePositiveInt(System.getenv(ENV_MAX_SESSIONS), DEFAULT_MAX_SESSIONS);
        int idleSec = parsePositiveInt(System.getenv(ENV_SESSION_IDLE_SEC), DEFAULT_SESSION_IDLE_SEC);
        return new YCrashMcpHttpConfig(
                System.getenv(ENV_HOST),
                port,
                System.getenv(ENV_PATH),
                allowRemote,
                keepAlive,
                System.getenv(ENV_API_KEY),
                allowInsecure,
                maxSessions,
                idleSec);
    }

    /** Fail fast when no API key is configured, unless insecure mode is allowed on a loopback host. */
    public void validateDeployment() {
        // With a key present, nothing else is checked and the host may be remote.
        if (requireAuth()) {
            return;
        }
        if (allowInsecure && isLoopbackHost(host)) {
            System.err.println("WARNING: " + ENV_ALLOW_INSECURE
                    + "=true — MCP HTTP has no API key (loopback only). Do not use in production.");
            return;
        }
        throw new IllegalStateException("YCRASH_MCP_HTTP_API_KEY is required for MCP HTTP (set it, or for local demos only set "
                + ENV_ALLOW_INSECURE + "=true on loopback)");
    }

    public static boolean isLoopbackHost(String host) {
        // A null host counts as loopback. The constructor never stores null, so this case only
        // applies to direct callers.
        if (host == null) {
            return true;
        }
        String h = host.trim().toLowerCase();
        // Compares the trimmed, lower-cased text only. "LOCALHOST " matches, but other 127.x
        // addresses and hostnames that resolve to loopback do not.
        return "127.0.0.1".equals(h) || "localhost".equals(h) || "::1".equals(h) || "[::1]".equals(h);
    }

    private static int parsePositiveInt(String raw, int defaultValue) {
        if (raw == null || raw.trim().isEmpty()) {
            return defaultValue;
        }
        int value = Integer.parseInt(raw.trim());
        return value > 0 ? value : defaultValue;
    }

    private static String emptyToNull(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        return s.trim();
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public String path() {
        return path;
    }

    public boolean allowRemoteOrigin() {
        return allowRemoteOrigin;
    }

    public int sseKeepAliveSeconds() {
        return sseKeepAliveSeconds;
    }

    public String apiKey() {
        return apiKey;
    }

    public boolean allowInsecure() {
        return allowInsecure;
    }

    public boolean requireAuth() {
        return apiKey != null;
    }

    public int maxSessions() {
        return maxSessions;
    }

    public int sessionIdleSeconds() {
        return sessionIdleSeconds;
    }

    public long sessionIdleMillis() {
        // Multiplies by a long so large second values do not overflow int; 1800 becomes 1,800,000.
        return sessionIdleSeconds * 1000L;
    }

    public String baseUrl() {
        // Port 0 means "let the OS choose", so the URL omits the port. The server's boundBaseUrl
        // reports the port actually bound.
        if (port == 0) {
            return "http://" + host + path;
        }
        return "http://" + host + ":" + port + path;
    }
}
