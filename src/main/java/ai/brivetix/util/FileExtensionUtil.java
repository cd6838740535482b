/*
 * Derives a lowercase extension with a leading dot from a file name or path, ignoring any
 * directory part and a trailing copy marker such as "-1" or "_2"; blank input, or a name with no
 * usable extension, yields null.
 */
package ai.brivetix.util;

import java.util.Locale;

public final class FileExtensionUtil {

    private FileExtensionUtil() {
    }

    public static String getEffectiveExtension(String originalFilename) {
        if (originalFilename == null) {
            return null;
        }

        // Lowercasing with Locale.ROOT keeps the result the same under every default locale.
        String normalized = originalFilename.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return null;
        }

        // Both separators are handled, so Unix and Windows paths work; "dir/" leaves an empty name
        // and returns null.
        int slash = Math.max(normalized.lastIndexOf('/'), normalized.lastIndexOf('\\'));
        String fileName = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        if (fileName.isEmpty()) {
            return null;
        }

        int suffixStart = findSuffixStart(fileName);
        if (suffixStart == 0) {
            return null;
        }

        String baseName = suffixStart > 0 ? fileName.substring(0, suffixStart) : fileName;
        int dot = baseName.lastIndexOf('.');
        // "readme" (no dot) and "file." (trailing dot) both return null.
        if (dot == -1 || dot == baseName.length() - 1) {
            return null;
        }

        String extension = baseName.substring(dot + 1);
        if (extension.isEmpty()) {
            return null;
        }

        return "." + extension;
    }

    /**
     * Returns the index of the '-' or '_' that starts a suffix to cut, or -1. A marker after the
     * last dot counts directly, e.g. "report.pdf-1" cuts at 10, giving ".pdf". Otherwise, in
     * "a.tar_2.gz" the '_' at 5 lies between the last two dots and is followed by a digit, so the
     * name is cut there, giving ".tar".
     */
    private static int findSuffixStart(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot == -1) {
            return -1;
        }

        int markerAfterLastDot = firstMarkerFrom(fileName, lastDot + 1);
        if (markerAfterLastDot >= 0) {
            return markerAfterLastDot;
        }

        int previousDot = fileName.lastIndexOf('.', lastDot - 1);
        if (previousDot < 0) {
            return -1;
        }

        int marker = firstMarkerBetween(fileName, previousDot + 1, lastDot);
        if (marker < 0) {
            return -1;
        }

        String remainder = fileName.substring(marker + 1);
        if (remainder.isEmpty() || Character.isDigit(remainder.charAt(0))) {
            return marker;
        }

        return -1;
    }

    /**
     * Returns the earlier of the first '-' or '_' at or after from, or -1 if neither occurs.
     */
    private static int firstMarkerFrom(String value, int from) {
        int dash = value.indexOf('-', from);
        int underscore = value.indexOf('_', from);
        if (dash == -1) {
            return underscore;
        }
        if (underscore == -1) {
            return dash;
        }
        return Math.min(dash, underscore);
    }

    /**
     * The scan bounds are clamped to the string, so out-of-range arguments return -1 instead of
     * throwing.
     */
    private static int firstMarkerBetween(String value, int from, int toExclusive) {
        for (int i = Math.max(0, from); i < Math.min(value.length(), toExclusive); i++) {
            char c = value.charAt(i);
            if (c == '-' || c == '_') {
                return i;
            }
        }
        return -1;
    }
}
