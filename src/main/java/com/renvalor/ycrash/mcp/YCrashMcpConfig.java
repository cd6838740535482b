/*
 * Holds normalised yCrash connection settings: the base URL, an API key or a bearer token with ou,
 * a file size limit and a file path policy. The constructor normalises every input, so other code
 * can treat null as "not set" and rely on a base URL with no trailing slashes. Configs come either
 * from environment variables via fromEnv or from explicit values, and they are immutable; merge
 * creates a copy with a different base URL. validateForAnalysis checks the mode-dependent
 * requirements before requests, and childProcessEnvironment turns the settings back into
 * environment variables for a child process.
 */
package com.renvalor.ycrash.mcp;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Resolved yCrash MCP settings, either read from environment variables or passed explicitly.
 */
public final class YCrashMcpConfig {

    public static final String ENV_BASE_URL = "YCRASH_BASE_URL";
    public static final String ENV_API_KEY = "YCRASH_API_KEY";
    public static final String ENV_BEARER_TOKEN = "YCRASH_BEARER_TOKEN";
    public static final String ENV_OU = "YCRASH_OU";
    public static final String ENV_MAX_FILE_BYTES = "YCRASH_MAX_FILE_BYTES";

    private static final long DEFAULT_MAX_FILE_BYTES = 100L * 1024 * 1024;

    private final String baseUrl;
    private final String apiKey;
    private final String bearerToken;
    private final String ou;
    private final long maxFileBytes;
    private final YCrashPathPolicy pathPolicy;

    public YCrashMcpConfig(
            String baseUrl,
            String apiKey,
            String bearerToken,
            String ou,
            long maxFileBytes,
            YCrashPathPolicy pathPolicy) {
        this.baseUrl = trimTrailingSlash(baseUrl);
        this.apiKey = emptyToNull(apiKey);
        // Blank values become null, so a whitespace-only token does not switch on bearer mode.
        this.bearerToken = emptyToNull(bearerToken);
        this.ou = emptyToNull(ou);
        // A zero or negative limit falls back to 100 MiB (104,857,600 bytes).
        this.maxFileBytes = maxFileBytes > 0 ? maxFileBytes : DEFAULT_MAX_FILE_BYTES;
        // A null policy is replaced by YCrashPathPolicy.denyAll(), so pathPolicy() never returns
        // null.
        this.pathPolicy = pathPolicy != null ? pathPolicy : YCrashPathPolicy.denyAll();
    }

    /** Uses a deny-all file path policy. */
    public YCrashMcpConfig(
            String baseUrl,
            String apiKey,
            String bearerToken,
            String ou,
            long maxFileBytes) {
        this(baseUrl, apiKey, bearerToken, ou, maxFileBytes, YCrashPathPolicy.denyAll());
    }

    public static YCrashMcpConfig fromEnv() {
        String max = System.getenv(ENV_MAX_FILE_BYTES);
        long maxBytes = DEFAULT_MAX_FILE_BYTES;
        if (max != null && !max.trim().isEmpty()) {
            // A non-numeric value makes Long.parseLong throw NumberFormatException. "0" or a
            // negative value passes here and is replaced by the default in the constructor.
            maxBytes = Long.parseLong(max.trim());
        }
        return new YCrashMcpConfig(
                System.getenv(ENV_BASE_URL),
                System.getenv(ENV_API_KEY),
                System.getenv(ENV_BEARER_TOKEN),
                System.getenv(ENV_OU),
                maxBytes,
                YCrashPathPolicy.fromEnv());
    }

    public static YCrashMcpConfig merge(YCrashMcpConfig defaults, String baseUrlOverride) {
        // A blank override returns the same instance. Otherwise only the base URL changes, and the
        // new value goes through the same normalisation.
        if (baseUrlOverride == null || baseUrlOverride.trim().isEmpty()) {
            return defaults;
        }
        return new YCrashMcpConfig(
                baseUrlOverride,
                defaults.apiKey,
                defaults.bearerToken,
                defaults.ou,
                defaults.maxFileBytes,
                defaults.pathPolicy);
    }

    public String baseUrl() {
        return baseUrl;
    }

    public String apiKey() {
        return apiKey;
    }

    public String bearerToken() {
        return bearerToken;
    }

    public String ou() {
        return ou;
    }

    public long maxFileBytes() {
        return maxFileBytes;
    }

    /** Policy deciding which {@code filePath} tool arguments may be read. */
    public YCrashPathPolicy pathPolicy() {
        return pathPolicy;
    }

    public boolean isBearerMode() {
        // A bearer token takes precedence: when both a token and an API key are set, bearer mode
        // is used and the API key is not sent.
        return bearerToken != null;
    }

    public void validatePathPolicy() {
        pathPolicy.validateConfigured();
    }

    public void validateForAnalysis(String baseUrlOverride) {
        // Uses the same override rule as resolvedBaseUrl, so validation and the request agree on
        // which URL is meant.
        String url = (baseUrlOverride != null && !baseUrlOverride.trim().isEmpty())
                ? trimTrailingSlash(baseUrlOverride) : baseUrl;
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException(
                    "YCRASH_BASE_URL is required (or pass baseUrl).");
        }
        // Bearer mode does not require the API key, and API-key mode does not require ou.
        if (isBearerMode()) {
            if (ou == null || ou.isEmpty()) {
                throw new IllegalArgumentException(
                        "YCRASH_OU is required when using Bearer token mode.");
            }
        } else if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException(
                    "YCRASH_API_KEY is required in API-key mode (or set YCRASH_BEARER_TOKEN).");
        }
    }

    /**
     * Environment for a stdio child process: parent environment with explicit overrides applied.
     */
    public Map<String, String> childProcessEnvironment() {
        // The map is copied because System.getenv returns an unmodifiable map. Null fields leave
        // any inherited value in place.
        Map<String, String> env = new HashMap<>(System.getenv());
        putIfPresent(env, ENV_BASE_URL, baseUrl);
        putIfPresent(env, ENV_API_KEY, apiKey);
        putIfPresent(env, ENV_BEARER_TOKEN, bearerToken);
        putIfPresent(env, ENV_OU, ou);
        // Always written, so the child sees the normalised limit even if the parent had no value
        // or a non-positive one.
        env.put(ENV_MAX_FILE_BYTES, Long.toString(maxFileBytes));
        String allowlist = pathPolicy.toEnvValue();
        if (allowlist != null) {
            env.put("YCRASH_FILEPATH_ALLOWLIST", allowlist);
        } else {
            // Removed rather than inherited, so when toEnvValue returns null a parent allowlist
            // does not reach the child.
            env.remove("YCRASH_FILEPATH_ALLOWLIST");
        }
        return env;
    }

    private static void putIfPresent(Map<String, String> env, String key, String value) {
        if (value != null) {
            env.put(key, value);
        }
    }

    private static String trimTrailingSlash(String url) {
        if (url == null) {
            return null;
        }
        String t = url.trim();
        while (t.endsWith("/")) {
            t = t.substring(0, t.length() - 1);
        }
        return t;
    }

    private static String emptyToNull(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        return s.trim();
    }

    public Optional<String> resolvedBaseUrl(String override) {
        if (override != null && !override.trim().isEmpty()) {
            return Optional.of(trimTrailingSlash(override));
        }
        if (baseUrl != null && !baseUrl.isEmpty()) {
            return Optional.of(baseUrl);
        }
        // Empty when neither the override nor the stored URL is non-empty, including a stored ""
        // from a whitespace-only input.
        return Optional.empty();
    }
}
