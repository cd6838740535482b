package ai.brivetix.fileupload;

import ai.brivetix.config.YCrashBuddyConfig;
import ai.brivetix.llm.ModelRegistry;
import ai.brivetix.util.FileExtensionUtil;

import com.renvalor.util.ContentEncoding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Minimal, security-focused validation helper for file uploads.
 * - Ensures file extension is safe for analysis (no execution-capable types)
 * - Loosely validates MIME type against allowed groups
 *
 * Note: Do not trust MIME blindly; this is a heuristic gate to reduce risk.
 */
public final class FileValidationUtil {

    private static final Logger logger = LogManager.getLogger(FileValidationUtil.class);

    /** Default upload file size limit (10 MiB). */
    public static final long DEFAULT_LIMIT = 10 * 1024 * 1024L;

    private FileValidationUtil() {
    }

    /**
     * Loose profile: allow common text/log/dump/document formats.
     */
    private static final String[] ALLOWED_EXTENSIONS = new String[]{
            // Thread dumps & heap dumps (some are binary formats or plain text)
            ".txt", ".gc", ".out", ".hprof", ".bin", ".phd", ".thread",
            // Markdown/logs/data
            ".md", ".log", ".json", ".xml",
            // Documents
            ".pdf", ".doc", ".docx", ".rtf", ".html", ".htm"
    };

    /**
     * Explicit deny list for extensions that could be executed or interpreted.
     */
    private static final String[] BLOCKED_EXTENSIONS = new String[]{
            ".exe", ".dll", ".so", ".bat", ".cmd", ".sh", ".ps1", ".js", ".jar", ".class", ".php", ".asp", ".aspx", ".cgi"
    };

    /**
     * Entries are lowercase with a leading dot, so lookups only match input that was lowercased
     * first.
     */
    private static final java.util.Set<String> BLOCKED_SET = new java.util.HashSet<>(java.util.Arrays.asList(BLOCKED_EXTENSIONS));
    private static final java.util.Set<String> ALLOWED_SET = new java.util.HashSet<>(java.util.Arrays.asList(ALLOWED_EXTENSIONS));

    private static final String[] FALLBACK_COMPRESSED_EXTENSIONS = {
            ".tar.gz", ".tgz", ".zip", ".gz", ".pigz", ".7z", ".xz", ".z", ".lzma", ".deflate", ".sz", ".lz4", ".zstd", ".bz2", ".tar"
    };

    /** Extension suffixes from {@link ContentEncoding}; fallback if enum is missing at runtime. */
    private static final String[] ALLOWED_COMPRESSED_EXTENSIONS = buildCompressedExtensions();

    private static String[] buildCompressedExtensions() {
        try {
            List<String> exts = new ArrayList<>();
            for (ContentEncoding ce : ContentEncoding.values()) {
                String ext = ce.fileExtension();
                if (ext != null && !ext.isEmpty()) {
                    // A suffix without a dot, such as "gz", gets one so that "a.tgz" is not read
                    // as "a.t" plus "gz".
                    exts.add(ext.startsWith(".") ? ext : "." + ext);
                }
            }
            if (exts.isEmpty()) {
                return sortByLengthDesc(FALLBACK_COMPRESSED_EXTENSIONS);
            }
            String[] arr = exts.toArray(new String[0]);
            return sortByLengthDesc(arr);
        } catch (NoClassDefFoundError | Exception e) {
            logger.error("ContentEncoding not available, using fallback compressed extensions: {}", e.getMessage());
            return sortByLengthDesc(FALLBACK_COMPRESSED_EXTENSIONS);
        }
    }

    private static String[] sortByLengthDesc(String[] arr) {
        // The sort works on a copy so the source array keeps its declared order.
        String[] copy = arr.clone();
        // Longer suffixes come first so that "logs.tar.gz" strips ".tar.gz" to "logs" rather than
        // ".gz" to "logs.tar".
        java.util.Arrays.sort(copy, java.util.Comparator.comparingInt(String::length).reversed());
        return copy;
    }

    // Allowed MIME prefixes
    private static final List<String> ALLOWED_MIME_PREFIXES = buildAllowedMimePrefixes();

    private static List<String> buildAllowedMimePrefixes() {
        List<String> list = new ArrayList<>();
        list.add("text/");
        list.add("application/json");
        list.add("application/xml");
        list.add("application/pdf");
        list.add("application/octet-stream");
        // Common office/doc types (if user uploads docs)
        list.add("application/msword");
        list.add("application/vnd.openxmlformats-officedocument");
        // Include MIME types from ContentEncoding when available
        try {
            for (ContentEncoding ce : ContentEncoding.values()) {
                String mime = ce.mimeType();
                if (mime != null && !mime.isEmpty()) {
                    String prefix = mime.toLowerCase(java.util.Locale.ROOT);
                    // Prefixes are lowercased to match the lowercased input, and a duplicate is
                    // added only once.
                    if (!list.contains(prefix)) {
                        list.add(prefix);
                    }
                }
            }
            // Common generic gzip/zip variants
            list.add("application/x-gzip");
            list.add("application/x-zip-compressed");
            list.add("application/x-compressed");
        } catch (NoClassDefFoundError | Exception e) {
            logger.error("ContentEncoding not available for MIME list: {}", e.getMessage());
        }
        return list;
    }

    /**
     * Resolve the maximum inbound upload size (bytes) using runtime config and the active LLM model registry:
     * the model limit (or {@link #DEFAULT_LIMIT} if the model has no positive limit), lowered to
     * {@code fileUploadMaxBytes} when that is positive and smaller.
     *
     * @param config runtime configuration; may be null
     * @return max upload bytes, or 0 if config is null
     */
    public static long resolveGenericUploadLimitBytes(YCrashBuddyConfig config) {
        if (config == null) {
            return 0L;
        }
        String modelName = config.getLlmModelName();
        ModelRegistry mr = ModelRegistry.resolve(modelName);
        long modelLimit = mr.getMaxReferencedBytesPerRequest();
        long configLimit = config.getFileUploadMaxBytes();
        // Config can only lower the limit. With a model limit of 0 and config of 5 MiB the result
        // is 5 MiB. With a 20 MiB model and config of 0 or 30 MiB it stays 20 MiB.
        long limit = modelLimit > 0 ? modelLimit : DEFAULT_LIMIT;
        if (configLimit > 0 && configLimit < limit) {
            limit = configLimit;
        }
        return limit;
    }

    /**
     * Determine if the file extension is allowed for further analysis.
     * Accepts either a direct safe extension (e.g., .txt/.json) or a compressed archive/stream suffix
     * (e.g., .gz/.bz2/.zip/.xz/.tar) whose inner type is not blocked.
     */
    public static boolean isAllowedExtension(String fileName) {
        if (fileName == null) return false;
        // Locale.ROOT keeps case mapping independent of the default locale, so "RUN.EXE" matches
        // ".exe".
        String lower = fileName.toLowerCase(java.util.Locale.ROOT);
        // direct extension check
        String effectiveExt = FileExtensionUtil.getEffectiveExtension(lower);
        if (effectiveExt != null) {
            // The deny check runs first, so a suffix ever placed in both sets is rejected.
            if (BLOCKED_SET.contains(effectiveExt)) return false;
            if (ALLOWED_SET.contains(effectiveExt)) return true;
        }
        // compressed extension check (strip suffix then verify remaining type is allowed)
        for (String compExt : ALLOWED_COMPRESSED_EXTENSIONS) {
            // Every branch below returns, so only the first, longest matching suffix decides.
            String base = stripCompressionSuffix(lower, compExt);
            if (base == null) {
                continue;
            }
            String baseExt = FileExtensionUtil.getEffectiveExtension(base);
            if (baseExt != null && BLOCKED_SET.contains(baseExt)) {
                return false;
            }
            // "run.sh.gz" is rejected and "app.log.gz" accepted. "trace.gz" passes by the loose
            // rule below, but a bare ".gz" leaves an empty base and is rejected.
            if (baseExt != null && ALLOWED_SET.contains(baseExt)) {
                return true;
            }
            // Compressed but unknown inner type: still allow if has a base name (loose acceptance)
            return !base.isEmpty();
        }
        // A name with neither an allowed suffix nor a compression suffix is rejected.
        return false;
    }

    /**
     * Accept content-type if it matches allowed prefixes; an absent content type is rejected.
     * Callers can use fallback checks.
     */
    public static boolean isAllowedMimeType(String contentType) {
        if (contentType == null || contentType.trim().isEmpty()) {
            return false;
        }
        // Matching is by prefix, so "Text/Plain; charset=UTF-8" passes through "text/", and
        // "application/vnd.openxmlformats-officedocument" covers its subtypes.
        String lower = contentType.trim().toLowerCase(java.util.Locale.ROOT);
        for (String pfx : ALLOWED_MIME_PREFIXES) {
            if (lower.startsWith(pfx)) return true;
        }
        return false;
    }

    /**
     * If {@code lower} ends with {@code compExt}, or contains it followed by a '-' suffix,
     * return the part before it.
     * Returns null if not a compression suffix for this extension.
     */
    private static String stripCompressionSuffix(String lower, String compExt) {
        if (lower.endsWith(compExt)) {
            return lower.substring(0, lower.length() - compExt.length());
        }
        // Only the last occurrence is checked. For ".gz", "a.gzip" gives rest ".gzip", whose next
        // char 'i' is not '-', so it returns null.
        int i = lower.lastIndexOf(compExt);
        if (i == -1) {
            return null;
        }
        String rest = lower.substring(i);
        if (!rest.startsWith(compExt)) {
            return null;
        }
        if (rest.length() == compExt.length()) {
            return lower.substring(0, i);
        }
        // only accept the extension when followed by '-', e.g. ".7z" inside "backup.7z-old"
        if (rest.charAt(compExt.length()) != '-') {
            return null;
        }
        return lower.substring(0, i);
    }

    /* Returns all allowed plain and compressed extensions. */
    public static String[] getAllAllowedExtensions() {
        List<String> all = new ArrayList<>();
        all.addAll(Arrays.asList(ALLOWED_EXTENSIONS));
        all.addAll(Arrays.asList(ALLOWED_COMPRESSED_EXTENSIONS));
        // Plain extensions come first, then compressed ones in length-descending order. A new
        // array is built on each call.
        return all.toArray(new String[0]);
    }
}
