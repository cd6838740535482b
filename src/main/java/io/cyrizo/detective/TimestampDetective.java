package io.cyrizo.detective;

import com.renvalor.util.ExceptionUtil;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TimestampDetective {
    private static final Logger s_logger = LogManager.getLogger(TimestampDetective.class);
    /**
     * Tried in order and the first pattern that parses wins, so more specific patterns must stay
     * ahead of looser ones. For "2024-01-02T03:04:05Z" the literal-'Z' pattern is returned, not
     * the XXX one. Month and weekday names are parsed in English.
     */
    private static final String[] POSSIBLE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss'Z'",       // ISO-8601 UTC without milliseconds
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",       // ISO-8601 UTC with milliseconds
            "yyyy-MM-dd'T'HH:mm:ssXXX",       // ISO-8601 with offset
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",   // ISO-8601 with milliseconds
            "yyyy-MM-dd HH:mm:ss",            // Date with space
            "yyyy-MM-dd HH:mm:ss,SSS",        // Date with comma separator and milliseconds
            "yyyy-MM-dd",                     // Simple date
            "yyyy-MM-dd'T'HH:mm:ss",          // ISO-8601 without timezone
            "yyyy-MM-dd'T'HH:mm:ss.SSS",      // ISO-8601 with milliseconds
            "yyyy-MM-dd HH:mm:ss.SSS",        // Date with space and milliseconds
            "yyyy-MM-dd HH:mm:ss.SSSSSS",     // Date with space and microseconds
            "yyyyMMddHHmmss",                 // Timestamp
            "yyyyMMddHHmm",                   // Timestamp without seconds
            "yyyyMMdd",                       // Compact numeric date
            "yyyy/MM/dd HH:mm:ss",            // Date with slash separator
            "yyyy/MM/dd",                     // Date with slash separator
            "yyyy.MM.dd",                     // Date with dot separator
            "yyyy-MM-dd HH:mm:ss",            // Full date-time
            "yyyy-MM-dd hh:mm:ss a",          // Full date-time with AM/PM
            "yyyy-MM-dd HH:mm:ss.SSSZ",       // With Timezone and Milliseconds
            "h:mm:ss a z",                    // Time with AM/PM and timezone
            "hh:mm:ss a z",                   // Time with AM/PM and timezone (two-digit hours)
            "HH:mm:ss Z",                     // 24-hour time with timezone offset
            "HH:mm:ss.SSS",                   // 24-hour time with milliseconds
            "HH:mm:ss.SSSZ",                  // 24-hour time with milliseconds and timezone
            "MMM dd, yyyy h:mm:ss a",         // Month DD, YYYY with Time (AM/PM)
            "MMM dd HH:mm:ss",                // Short month, day, and time
            "MMM  d HH:mm:ss",                // Short month, day, and time
            "MM/dd/yyyy HH:mm:ss",            // Numeric date with slashes
            "MM/dd/yyyy",                     // Numeric date with slashes
            "MM-dd-yyyy HH:mm:ss",            // Numeric date with dashes
            "MM-dd-yyyy",                     // Numeric date with dashes
            "MM-dd",                          // Month and day only
            "MM.dd HH:mm:ss",                 // Numeric date with dots and time
            "MM-dd HH:mm:ss.SSS",             // Month, day with Time and Milliseconds
            "MMM dd, yyyy hh:mm:ss a z",      // Month, day, year, Time with AM/PM and Timezone
            "MMM dd, yyyy h:mm:ss a z",       // Month, day, year, Time with AM/PM and Timezone (one-digit hour)
            "MMM dd, yyyy HH:mm:ss Z",        // Month, day, year, Time with timezone offset
            "MMM dd, yyyy",                   // Full Month, day, and year
            "EEE MMM dd HH:mm:ss yyyy",       // Day of week, short month, day, and year
            "EEE MMM dd HH:mm:ss z yyyy",     // Day of week, short month, day, Time, Timezone, and year
            "dd-MMM-yyyy",                    // Day, short month, and year
            "dd-MM-yyyy HH:mm:ss",            // Day of month, numeric month, year, and time
            "dd-MMM-yyyy hh:mm:ss a z",       // Day of month, short month, year, Time with AM/PM and Timezone
            "dd-MMM-yyyy HH:mm:ss.SSS",       // Day of month, short month, year with Time and Milliseconds
            "dd/MMM/yyyy:HH:mm:ss Z",         // Common access log format
            "dd/MM/yy",                       // Day of month, numeric month, and 2-digit year
            "dd/MM/yy HH:mm:ss"               // Day of month, numeric month, 2-digit year, and time
    };

    /**
     * Returns the matching pattern, with a stripped trailing ',' or ';' appended, or null when
     * text is null, empty or matches nothing.
     */
    public static String doDetect(String text) {
        try {
            if(text == null || text.length() == 0) {
                return null;
            }

            // 0 marks that no trailing character was stripped.
            char trailingSpecialChar = 0;
            char lastChar = text.charAt(text.length() - 1);

            // Log fields often end in a separator: "2024-01-02," parses as "yyyy-MM-dd" and
            // returns "yyyy-MM-dd,", a pattern that also parses the raw field. A lone "," leaves
            // empty text, which no pattern parses.
            if(lastChar == ',' || lastChar == ';') {
                trailingSpecialChar = lastChar;
                text = text.substring(0, text.length() - 1);
            }

            for (String format : POSSIBLE_FORMATS) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format, Locale.ENGLISH);
                try {
                    // parse must consume the whole text, so a pattern that covers only a prefix,
                    // such as a date pattern against a date-time, fails and the loop moves on.
                    formatter.parse(text);
                    return format + (trailingSpecialChar != 0 ? trailingSpecialChar : "");
                } catch (DateTimeParseException e) {
                    // try the next format
                }
            }
            return null;
        } catch (Exception e) {
            s_logger.error("Failed to detect: " + text + ", Exception: " + ExceptionUtil.getBriefDetails(e));
            return null;
        }
    }
    /**
     * Each syslog-style pattern maps to the other: "MMM dd" zero-pads the day ("Dec 05"), "MMM  d"
     * space-pads it ("Dec  5"). Keep both entries so the mapping stays symmetric.
     */
    public static final Map<String, String> SECONDARY_FORMATS = buildSecondaryFormats();
    private static Map<String, String> buildSecondaryFormats() {
        Map<String, String> map = new java.util.HashMap<>(); // read-only after class init; a null format looks up null
        map.put("MMM dd HH:mm:ss", "MMM  d HH:mm:ss");
        map.put("MMM  d HH:mm:ss", "MMM dd HH:mm:ss");
        return map;
    }
}
