/*
 * Picks a parser for a batch of raw lines by trying detectors in a fixed order: static delimiter,
 * then JSON, then dynamic delimiters.
 */
package io.cyrizo.parser;

import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.StaticDelimiter;

import java.util.List;

public class LogParserFactory {
    public static ILogParser find(final List<String> rawLogs) {
        StaticDelimiter staticDelimiter = StaticDelimiterDetector.detect(rawLogs);
        if (staticDelimiter != null) {
            return new StaticDelimiterParser(staticDelimiter);
        }

        if (JSONLogParser.isJson(rawLogs)) {
            return new JSONLogParser();
        }

        final List<DynamicDelimiterElementType> dynamicDelimiters = DynamicDelimiterDetector.detect(rawLogs);
        if (dynamicDelimiters != null) {
            return new DynamicDelimiterParser(dynamicDelimiters);
        }

        // Reached when none of the three detectors recognises the lines, so callers receive null.
        return null;
    }
}
