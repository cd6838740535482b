package com.renvalor.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Rewrites the src and href of script and link tags in JSPs under a base directory so each local
 * asset URL ends in "?v=" plus the MD5 of that asset's bytes. A change to an asset's content
 * therefore changes its URL.
 */
public class CacheBuster {
    private static final String ENABLE_CACHE_BUSTING_PROP = "enableCacheBuster";

    /**
     * The list of JSPs which shouldn't be processed by CacheBuster
     */
    private static final Set<String> skippedFiles = new HashSet<>(Arrays.asList(
        "ft-billing.jsp",
        "gc-billing.jsp",
        "ft-payment-history-old.jsp",
        "gc-payment-history-old.jsp",
        "run-error.jsp",
        "run-header.jsp",
        "run-footer.jsp",
        "run-gc-i-graphs.jsp",
        "run-gc-recommendations-cause.jsp",
        "run-gc-recommendations-jvm-heapsize.jsp",
        "run-gc-report.jsp",
        "run-gc-statistics.jsp",
        "run-heap-report.jsp",
        "run-heap-report-all.jsp",
        "run-heap-report-boxed.jsp",
        "run-heap-report-duplicate-objects.jsp",
        "run-heap-report-duplicate-primitive-arrays.jsp",
        "run-heap-report-duplicate-strings.jsp",
        "run-heap-report-finalization.jsp",
        "run-heap-report-inefficient-collections.jsp",
        "run-heap-report-inefficient-object-arrays.jsp",
        "run-heap-report-inefficient-primitive-arrays.jsp",
        "run-heap-report-large-classes.jsp",
        "run-heap-report-large-objects.jsp",
        "run-heap-report-object-headers.jsp",
        "run-heap-report-statistics.jsp",
        "run-heap-system-properties.jsp",
        "run-left-side-section.jsp",
        "run-nav.jsp",
        "run-problem-app-waiting-for-resources.jsp",
        "run-problem-consecutive-fullgc.jsp",
        "run-problem-evacuation-failure.jsp",
        "run-problem-long-pause.jsp",
        "run-problem-memory-leak.jsp",
        "run-problem-metadata.jsp",
        "run-problem-safe-point.jsp",
        "run-problem-sys-more-than-user-time.jsp",
        "run-problem-throughput.jsp",
        "run-rating-input.no_jsp",
        "run-registration.jsp",
        "run-registration-confirmed.jsp",
        "run-report.jsp",
        "run-review.jsp",
        "run-terms.jsp",
        "sample.jsp"
    ));

    /**
     * Does nothing unless the enableCacheBuster system property is present and non-empty. Any
     * value other than "true" (case-insensitive) only prints a skip message. baseDir defaults to
     * user.dir plus "/webroot". A failure on one file is printed and the walk goes on. Any other
     * exception is printed and not rethrown.
     */
    public static void main(String[] args) throws IOException {
        try {
            String runCacheBusterProp = System.getProperty(ENABLE_CACHE_BUSTING_PROP);
            if (runCacheBusterProp == null || runCacheBusterProp.isEmpty()) {
                return;
            }
            boolean runCacheBuster = Boolean.parseBoolean(runCacheBusterProp);
            if (!runCacheBuster) {
                System.out.println("Skipping cache busting...");
                return;
            }
            System.out.println("Started cache busting...");

            String basePath = System.getProperty("baseDir", System.getProperty("user.dir") + "/webroot");
            if (basePath != null) {
                final Path baseDir = Paths.get(basePath);
                // Files.walk descends into subdirectories, and only names ending in ".jsp" are
                // passed on.
                Files.walk(baseDir).filter(path -> path.toString().endsWith(".jsp")).forEach(path -> {
                    try {
                        processJspFile(path, baseDir);
                    } catch (IOException e1) {
                        System.err.println("Failed processing " + path + ": " + e1.getMessage());
                        e1.getStackTrace();
                    }
                });
            } else {
                System.err.println("Missing system property: baseDir");
            }
        } catch (Exception e) {
            System.out.println("Failed to run cache buster: " + e.getMessage());
        }
    }

    private static void processJspFile(Path jspPath, Path baseDir) throws IOException {
        // Backslashes become "/" so the relative path compares the same on Windows. The skip
        // entries are bare file names, so they match only JSPs directly in baseDir. For example,
        // "sub/run-nav.jsp" is still processed.
        String relativePath = baseDir.relativize(jspPath).toString().replace("\\", "/");
        if (skippedFiles.contains(relativePath)) {
            System.out.println("Skipping: " + relativePath);
            return;
        }
        List<String> lines;
        try {
            // First, try reading as UTF-8
            lines = Files.readAllLines(jspPath, StandardCharsets.UTF_8);
        } catch (MalformedInputException e) {
            // If UTF-8 fails, fall back to ISO-8859-1
            lines = Files.readAllLines(jspPath, StandardCharsets.ISO_8859_1);
        }

        // One-element array because the lambda below may only capture effectively final locals. It
        // is set once any tag gets a version, and it decides whether the file is rewritten.
        boolean[] modified = { false };
        // Matches <script src> and <link href> tags referencing static assets, with or without a JSP URL prefix
        Pattern tagPattern = Pattern.compile(
                "(<script[^>]*?src\\s*=\\s*\"\\s*(?!<%)([^\"]+?)\\s*\"[^>]*?>)|"
                        +
                        "(<link[^>]*?href\\s*=\\s*\"\\s*(?!<%)([^\"]+?)\\s*\"[^>]*?>)|" +
                        // Regex for <script> static path with TextUtil.getURLWithPrefix
                        "(<script[^>]*?src\\s*=\\s*\"\\s*<%=\\s*TextUtil\\.getURLWithPrefix\\([^,]+,\\s*\\\"\\s*([^\"]+?)\\s*\\\"\\)\\s*%>\\s*\"[^>]*?>)|"
                        +
                        // Regex for <link> static path with TextUtil.getURLWithPrefix
                        "(<link[^>]*?href\\s*=\\s*\"\\s*<%=\\s*TextUtil\\.getURLWithPrefix\\([^,]+,\\s*\\\"\\s*([^\"]+?)\\s*\\\"\\)\\s*%>\\s*\"[^>]*?>)|"
                        +
                        // Regex for <link> static path with TextUtil.getUrlPrefix
                        "(<link[^>]*?href\\s*=\\s*\"\\s*<%=\\s*TextUtil\\.getUrlPrefix\\s*\\(.*?\\)\\s*%>\\s*([^\"]+?)\\s*\"[^>]*?>)|"
                        +
                        // Regex for <script> static path with TextUtil.getUrlPrefix
                        "(<script[^>]*?src\\s*=\\s*\"\\s*<%=\\s*TextUtil\\.getUrlPrefix\\s*\\(.*?\\)\\s*%>\\s*([^\"]+?)\\s*\"[^>]*?>)|"
                        +
                        // Regex for <link> static path with urlPrefix
                        "(<link[^>]*?href\\s*=\\s*\"\\s*<%=\\s*urlPrefix\\s*%>\\s*([^\"]+?)\\s*\"[^>]*?>)|" +
                        // Regex for <script> static path with urlPrefix
                        "(<script[^>]*?src\\s*=\\s*\"\\s*<%=\\s*urlPrefix\\s*%>\\s*([^\"]+?)\\s*\"[^>]*?>)", Pattern.CASE_INSENSITIVE);

        if(jspPath.endsWith("ft-header-files.jsp")) {
            System.out.println("");
        }
        List<String> updatedLines = lines.stream()
                .map(line -> {
                    Matcher matcher = tagPattern.matcher(line);
                    StringBuffer result = new StringBuffer();
                    while (matcher.find()) {
                        // Each alternative has an outer group for the whole tag and an inner group
                        // for the path. Paths therefore sit in even groups 2 to 16. The (?!<%)
                        // lookahead keeps the first two alternatives from taking JSP-expression
                        // values, so those fall through to the prefixed forms.
                        String fullMatch = matcher.group(0);
                        String path = null;
                        String staticPrefix = "";

                        // Detect the appropriate capture group based on the match pattern
                        if (matcher.group(2) != null) { // <script> with relative path
                            path = matcher.group(2);
                        } else if (matcher.group(4) != null) { // <link> with relative path
                            path = matcher.group(4);
                        } else if (matcher.group(6) != null) { // <script> with TextUtil.getURLWithPrefix
                            path = matcher.group(6);
                        } else if (matcher.group(8) != null) { // <link> with TextUtil.getURLWithPrefix
                            path = matcher.group(8);
                        } else if (matcher.group(10) != null) { // <link> with TextUtil.getUrlPrefix
                            staticPrefix = "<%= TextUtil.getUrlPrefix(request) %>";
                            path = matcher.group(10);
                        } else if (matcher.group(12) != null) { // <script> with TextUtil.getUrlPrefix
                            staticPrefix = "<%= TextUtil.getUrlPrefix(request) %>";
                            path = matcher.group(12);
                        } else if (matcher.group(14) != null) { // <link> with urlPrefix
                            staticPrefix = "<%= urlPrefix %>";
                            path = matcher.group(14);
                        } else if (matcher.group(16) != null) { // <script> with urlPrefix
                            staticPrefix = "<%= urlPrefix %>";
                            path = matcher.group(16);
                        }

                        // If no valid path is found, skip the match
                        if (path == null) {
                            matcher.appendReplacement(result, Matcher.quoteReplacement(fullMatch));
                            continue;
                        }

                        // Skip external URLs
                        if (path.startsWith("http://") || path.startsWith("https://") || path.contains("//")
                                || path.endsWith("fontawesome-webfont.woff2?v=4.4.0")) {
                            // Absolute URLs, and any path containing "//", have no local file to
                            // hash, so the tag is kept exactly as found.
                            matcher.appendReplacement(result, Matcher.quoteReplacement(fullMatch));
                            continue;
                        }

                        try {
                            // Extract the relative path, removing existing version parameters if any
                            String cleanPath = path.replaceAll("\\?v=[^\\?\"']*", "");
                            // An old "?v=..." is removed first so a second run replaces the
                            // version instead of appending another. For example, "css/a.css?v=abc"
                            // becomes "css/a.css". The asset is resolved against the JSP's own
                            // directory, or against baseDir when the path starts with "/".
                            Path assetPath = (cleanPath.startsWith("/")
                                    ? baseDir.resolve(cleanPath.substring(1))
                                    : jspPath.getParent().resolve(cleanPath)).normalize();
                            // Compute a hash for cache busting
                            String hash = computeMD5Hash(assetPath);
                            // If the asset is missing or unreadable, the tag stays unchanged and
                            // the file is not marked modified by it.
                            if (hash == null) {
                                System.err.println("File not found for hashing: " + cleanPath + " in " + jspPath);
                                matcher.appendReplacement(result, Matcher.quoteReplacement(fullMatch));
                                continue;
                            }
                            // Construct the new path with the version hash
                            String updatedPath = cleanPath + "?v=" + hash;
                            // Replace the old path with the updated path in the matched string
                            String replacement = fullMatch.replace(path, updatedPath);
                            // Every occurrence of the raw path inside the tag is swapped.
                            // quoteReplacement is needed because appendReplacement gives "$" and
                            // "\" special meaning.
                            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
                            modified[0] = true;
                        } catch (Exception e) {
                            System.err.println(
                                    "Error processing path: " + path + " in file: " + jspPath + ". " + e.getMessage());
                            matcher.appendReplacement(result, Matcher.quoteReplacement(fullMatch));
                        }
                    }
                    // Copies the text after the last match. A line with no match comes back
                    // unchanged.
                    matcher.appendTail(result);
                    return result.toString();
                })
                .collect(Collectors.toList());

        // Write updated lines back to the file if modified
        if (modified[0]) {
            // Files.write ends every line with the platform line separator, so original line
            // endings are not kept. The output is always UTF-8, even for a file that was read as
            // ISO-8859-1.
            Files.write(jspPath, updatedLines, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    /**
     * Computes the MD5 hash of a file's content.
     * 
     * @param path The path to the file.
     * @return The MD5 hash as a hexadecimal string, or null if the file does not exist or cannot be read.
     */
    private static String computeMD5Hash(Path path) {
        if (!Files.exists(path)) {
            return null;
        }

        try (InputStream is = Files.newInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            // MD5 yields 16 bytes, so the version is 32 lowercase hex characters. For a Byte
            // argument, %02x prints the unsigned value with a leading zero. For example, 10 prints
            // "0a" and -1 prints "ff".
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
