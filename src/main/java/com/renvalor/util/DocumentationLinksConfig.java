package com.renvalor.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loads and validates optional overrides for API documentation links from
 * documentation-links.json.
 *
 * Lookup order (first found wins):
 * 1. System property documentation.links.file (explicit path to JSON file)
 * 2. File: uploadDir/documentation-links.json
 * 3. Classpath: documentation-links.json (resources)
 */
public final class DocumentationLinksConfig {
    private static final Logger s_logger = LogManager.getLogger(DocumentationLinksConfig.class);

    private static final String CONFIG_FILE_NAME = "documentation-links.json";
    private static final String DOCUMENTATION_LINK_SYS_PROP = "documentation.links.file";
    private static final Gson GSON = new Gson();

    /** Keys used in documentation-links.json and getDocumentationUrl() */
    public static final String KEY_GC_API_DOCS = "gc-api-docs";
    public static final String KEY_HEAP_API_DOCS = "heap-api-docs";
    public static final String KEY_THREAD_API_DOCS = "thread-api-docs";

    /** Default value when no override is configured */
    public static final String DEFAULT_GC_API_DOCS = "https://docs.vendor.example/server/api/gc-log-analysis-api.html";
    public static final String DEFAULT_HEAP_API_DOCS = "https://docs.vendor.example/server/api/heap-dump-analysis-api.html";
    public static final String DEFAULT_THREAD_API_DOCS = "https://docs.vendor.example/server/api/thread-dump-analysis-api.html";

    /**
     * Null means not loaded yet. After loading it is never null until reset, only empty or filled.
     * It is volatile so that the unlocked check in getOverrides sees a fully built map.
     */
    private static volatile Map<String, String> s_overrides = null;
    private static final Object s_lock = new Object();

    private DocumentationLinksConfig() {
        // Utility class
    }

    /**
     * Returns the documentation URL for the given key, with optional custom override if valid.
     * If no valid override exists, returns the default URL.
     * Only the enterprise offering may use custom overrides; other offerings always use defaults
     * and never read documentation-links.json for overrides.
     *
     * @param key One of KEY_GC_API_DOCS, KEY_HEAP_API_DOCS, KEY_THREAD_API_DOCS
     * @return The URL to use (custom override for enterprise only, otherwise default)
     */
    public static String getDocumentationUrl(String key) {
        // Only the enterprise offering may use custom overrides
        if (AppOffering.isEnterprise()) {
            Map<String, String> overrides = getOverrides();
            String custom = overrides != null ? overrides.get(key) : null;
            // The value is checked again and trimmed here, so a map value that somehow fails
            // validation still falls back to the default.
            if (StringUtil.isValid(custom) && isValidUrl(custom)) {
                return custom.trim();
            }
        }
        return getDefaultUrl(key);
    }

    /**
     * Returns the default (built-in) URL for the given key.
     */
    public static String getDefaultUrl(String key) {
        if (KEY_GC_API_DOCS.equals(key)) {
            return DEFAULT_GC_API_DOCS;
        }
        if (KEY_HEAP_API_DOCS.equals(key)) {
            return DEFAULT_HEAP_API_DOCS;
        }
        if (KEY_THREAD_API_DOCS.equals(key)) {
            return DEFAULT_THREAD_API_DOCS;
        }
        // Safe fallback for unknown keys (should not occur with defined keys)
        s_logger.error("Unknown documentation link key: " + key + ", returning default");
        // A null or unknown key gets the GC link rather than null, so callers always get a usable
        // URL.
        return DEFAULT_GC_API_DOCS;
    }

    /**
     * Double-checked lazy load. A source that is absent or malformed still caches an empty map, so
     * the file is read at most once until resetForTesting clears the cache.
     */
    private static Map<String, String> getOverrides() {
        if (s_overrides == null) {
            synchronized (s_lock) {
                if (s_overrides == null) {
                    s_overrides = loadOverrides();
                }
            }
        }
        return s_overrides;
    }

    private static Map<String, String> loadOverrides() {
        String content = readConfigContent();
        if (!StringUtil.isValid(content)) {
            return Collections.emptyMap();
        }
        try {
            // Content that parses to JSON null makes Gson return null, which is handled below.
            Map<String, String> map = GSON.fromJson(content, new TypeToken<Map<String, String>>() {}.getType());
            if (map == null) {
                return Collections.emptyMap();
            }
            Map<String, String> result = new ConcurrentHashMap<>();
            for (Map.Entry<String, String> e : map.entrySet()) {
                // Keys and values are stored trimmed. Keys that differ only by surrounding spaces
                // collide, and the one iterated last wins. Entries whose key is blank are dropped
                // without logging.
                if (StringUtil.isValid(e.getKey()) && StringUtil.isValid(e.getValue()) && isValidUrl(e.getValue())) {
                    result.put(e.getKey().trim(), e.getValue().trim());
                } else if (StringUtil.isValid(e.getKey())) {
                    s_logger.error("Skipping invalid documentation link override for key '" + e.getKey() + "': value is empty or invalid URL");
                }
            }
            if (!result.isEmpty()) {
                s_logger.info("Loaded " + result.size() + " custom documentation link override(s) from " + CONFIG_FILE_NAME);
            }
            return result;
        } catch (JsonSyntaxException e) {
            s_logger.error("Invalid JSON in " + CONFIG_FILE_NAME + ", ignoring: " + e.getMessage());
            // Malformed JSON does not fall through to a later source. The first readable source
            // decides, and the result is all defaults.
            return Collections.emptyMap();
        }
    }

    /**
     * Sources are tried in order and the first readable one is returned. An IOException on one
     * source moves on to the next. Null means no source was found.
     */
    private static String readConfigContent() {
        // 1. System property (explicit path)
        String filePath = System.getProperty(DOCUMENTATION_LINK_SYS_PROP);
        if (StringUtil.isValid(filePath)) {
            File f = new File(filePath);
            if (f.exists() && f.isFile()) {
                try (InputStream is = new FileInputStream(f)) {
                    String content = readAll(is);
                    if (content != null) {
                        s_logger.info("Loaded documentation-links from system property path: " + f.getAbsolutePath());
                        return content;
                    }
                } catch (IOException e) {
                    s_logger.error("Failed to read documentation-links from " + filePath + ": " + e.getMessage());
                }
            }
        }

        // 2. uploadDir (file in storage root)
        String uploadDir = System.getProperty("uploadDir");
        if (StringUtil.isValid(uploadDir)) {
            File f = new File(uploadDir, CONFIG_FILE_NAME);
            if (f.exists() && f.isFile()) {
                try (InputStream is = new FileInputStream(f)) {
                    String content = readAll(is);
                    if (content != null) {
                        s_logger.info("Loaded documentation-links from uploadDir: " + f.getAbsolutePath());
                        return content;
                    }
                } catch (IOException e) {
                    s_logger.error("Failed to read documentation-links from uploadDir: " + e.getMessage());
                }
            }
        }

        // 3. Classpath resource (built-in defaults)
        try (InputStream is = DocumentationLinksConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE_NAME)) {
            if (is != null) {
                return readAll(is);
            }
        } catch (IOException e) {
            // Not fatal - classpath file optional
            s_logger.debug("Could not load " + CONFIG_FILE_NAME + " from classpath: " + e.getMessage());
        }

        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // Reads in 8 KB chunks and decodes as UTF-8 whatever the platform default is.
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) != -1) {
                baos.write(buf, 0, r);
            }
            return baos.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** For tests only - reset cached overrides so next call re-reads config */
    static void resetForTesting() {
        synchronized (s_lock) {
            s_overrides = null;
        }
    }

    static boolean isValidUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        String lower = url.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
