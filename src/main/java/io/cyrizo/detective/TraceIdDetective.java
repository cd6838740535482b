/*
 * Reports whether a log text holds a trace or correlation id: a keyed regex search anywhere in the
 * text, then UUIDDetective.doDetect as a fallback.
 */
package io.cyrizo.detective;

import com.renvalor.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TraceIdDetective {
    /**
     * Key, optional separator, then at least eight hex or dash characters, case-insensitively:
     * "traceId=4bf92f35" matches.
     */
    private static final Pattern tracePattern = Pattern.compile(
            "(trace[-_]?id|tx[-_]?id|request[-_]?id|correlation[-_]?id)[=: ]?([a-fA-F0-9\\-]{8,})",
            Pattern.CASE_INSENSITIVE
    );

    public static boolean doDetect(String text) {
        if (!StringUtil.isValid(text)) {
            return false;
        }

        // Match trace ID patterns in the log message
        Matcher matcher = tracePattern.matcher(text);
        if (matcher.find()) {
            return true;
        }

        // Fall back to UUID detection
        return UUIDDetective.doDetect(text);
    }
}
