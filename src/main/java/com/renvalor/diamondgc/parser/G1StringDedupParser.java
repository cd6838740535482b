/*
 * Reads a block of string-deduplication statistics lines from a GC log. It starts at a given line
 * and keeps taking lines from a peeking iterator until it meets one it does not recognize. Each
 * line is classified by substring tests. A "Total Exec:" or "Total Process:" line starts a new
 * StringDedupEvent in the GCLog, and later "Inspected:" and "Deduplicated:" lines fill counts into
 * that most recent event's total-exec detail. Other recognized lines are skipped. A value that
 * fails to parse is logged and the block continues.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.g1.StringDedupEvent;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ValueBytes;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringParserUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public class G1StringDedupParser {
    private static final Logger s_logger = LogManager.getLogger(G1StringDedupParser.class);

    /**
     * Returns FALSE as soon as a line falls outside the dedup block, whether that is the first
     * line or a later one, so FALSE means "stopped" rather than "failed". TRUE is returned only
     * when the iterator runs out.
     */
    public static boolean parse(String currentLine, PeekingIterator<String> iterator, GCLog gcLog) {
        if (!parse(currentLine, gcLog, iterator)) {
            return (FALSE);
        }

        while (iterator.hasNext()) {
            // Note: Call peek() here(not next())
            String newLine = iterator.peek();
            // The line is only peeked, so a line classified as EXIT stays in the iterator for the
            // caller. next() runs only after the line has been handled.
            if (!parse(newLine, gcLog, iterator)) {
                return (FALSE);
            }
            // If no problem, then do next() here.
            iterator.next();
        }
        return (TRUE);
    }

    /**
     * Marker substrings of dedup header lines; whatTypeOfLogLine treats a line holding any of them
     * as OTHER.
     */
    public static final String COMMA_STRING_DEDUP = "stringdedup",
            STRING_DEDUP = "concurrent-string-deduplication",
            CONCURRENT_STRING_DEDUP = "Concurrent String Deduplication"
            ;

    public enum LogLineType {LAST_EXEC, INSPECTED, DEDUPLICATED, TOTAL_EXEC, TOTAL_PROCESS, NOT_DEDUP_LINE, OTHER, EXIT}


    /**
     * Handles one line and reports whether it still belongs to the dedup block. Only EXIT returns
     * FALSE.
     */
    private static boolean parse(String currentLine, GCLog gcLog, PeekingIterator<String> iterator) {
        LogLineType logLineType = whatTypeOfLogLine(currentLine);
        switch (logLineType) {
            case EXIT:
                return (FALSE);
            case OTHER:
                break;
            case NOT_DEDUP_LINE:
                break;
            case DEDUPLICATED:
                {
                    StringDedupEvent dedupEvent = gcLog.recentStringDedupEvent();
                    // Value lines attach only to an event created by an earlier Total line. If no
                    // event exists yet, the line is still accepted but nothing is recorded.
                    if ((dedupEvent != null) && (dedupEvent.getTotalExecDetail() != null)) {
                        parseDeduplicated(currentLine, dedupEvent);
                    }
                    break;
                }
            case INSPECTED:
                {
                    StringDedupEvent dedupEvent = gcLog.recentStringDedupEvent();
                    if ((dedupEvent != null) && (dedupEvent.getTotalExecDetail() != null)) {
                        parseInspected(currentLine, dedupEvent);
                    }
                    break;
                }
            case TOTAL_EXEC:
            case TOTAL_PROCESS:
                {
                    // Both total-line forms open a new event. The event is added before parsing,
                    // so it stays in the log even when parsing throws part-way.
                    StringDedupEvent dedupEvent = new StringDedupEvent();
                    gcLog.addStringDedupEvent(dedupEvent);
                    parseTotalExec(currentLine, dedupEvent, logLineType);
                    break;
                }
        }
        return (TRUE);
    }

    public static final String TOTAL_EXEC_COLON_SPACE = "Total Exec: ";
    public static final int TOTAL_EXEC_COLON_SPACE_LEN = TOTAL_EXEC_COLON_SPACE.length();

    public static final String TOTAL_PROCESS_COLON_SPACE = "Total Process: ";
    public static final int TOTAL_PROCESS_COLON_SPACE_LEN = TOTAL_PROCESS_COLON_SPACE.length();
    public static final String SLASH = "/";
    public static final String MS_COMMA = "ms,";
    public static final String SEC_COMMA = "secs,";
    public static final int SLASH_LEN = SLASH.length();


    // String Dedup: Total Exec: 8/59.892ms, Idle: 63/1487.855ms, Blocked: 0/0.000ms\n
    protected static void parseTotalExec(String line, StringDedupEvent dedupEvent, LogLineType logLineType) {
        try {
            // For "Total Exec: 8/59.892ms, ..." the count is the text between the prefix and the
            // slash ("8"). The time is the text between the slash and "ms," (59.892).
            String execCountString = (logLineType == LogLineType.TOTAL_EXEC)
                    ?
                    ParserUtil.plough(line, TOTAL_EXEC_COLON_SPACE, TOTAL_EXEC_COLON_SPACE_LEN, SLASH)
                    :
                    ParserUtil.plough(line, TOTAL_PROCESS_COLON_SPACE, TOTAL_PROCESS_COLON_SPACE_LEN, SLASH);
            // The count is parsed without stripping commas. Text that is not a plain number throws
            // and is logged below.
            dedupEvent.getTotalExecDetail().setExecCount(Long.parseLong(execCountString));
            String execTimeString = StringParserUtil.ploughStrict(line, SLASH, SLASH_LEN, MS_COMMA);
            // When the "ms," form gives null, the seconds form is tried and scaled by 1000, so
            // exec time is always stored in milliseconds; e.g. "3/0.060secs," gives 60.0.
            if (execTimeString != null) {
                dedupEvent.getTotalExecDetail().setExecTime(Float.parseFloat(execTimeString));
            }
            else {
                execTimeString = StringParserUtil.ploughStrict(line, SLASH, SLASH_LEN, SEC_COMMA);
                dedupEvent.getTotalExecDetail().setExecTime(Float.parseFloat(execTimeString) * 1000);
            }
        }
        catch (Exception e) {
            // Errors are logged, not rethrown, so the caller still treats the line as handled and
            // keeps reading the block.
            s_logger.error("Failed to parseTotalExec: " + ExceptionUtil.getDetails(e));
        }
    }

    public static final String DEDUPLICATED_COLON_SPACE = "Deduplicated: ";
    public static final int DEDUPLICATED_COLON_SPACE_LEN = DEDUPLICATED_COLON_SPACE.length();
    public static final String BRACE_START = "(";
    public static final String BRACE_START_SPACE = BRACE_START + " ";
    public static final int BRACE_START_SPACE_LEN = BRACE_START_SPACE.length();
    public static final String BRACE_END_SPACE = ") ";
    public static final int BRACE_END_SPACE_LEN = BRACE_END_SPACE.length();
    public static final String PERCENTAGE_BRACE_END = "%)";

    // Deduplicated: 0 ( 0 Bytes / 0.0% )
    // Deduplicated: 1,447,422 ( 92.5MB / 17.6% )\n
    protected static void parseDeduplicated(String line, StringDedupEvent dedupEvent) {
        try {
            // For "Deduplicated: 1,447,422 ( 92.5MB / 17.6% )" the count text "1,447,422 " is
            // trimmed and its commas removed, giving 1447422.
            String deduplicatedCountString = ParserUtil.plough(line, DEDUPLICATED_COLON_SPACE, DEDUPLICATED_COLON_SPACE_LEN, BRACE_START_SPACE);
            dedupEvent.getTotalExecDetail().setDeduplicatedCount(Long.parseLong(deduplicatedCountString.trim().replace(",", "")));
            String deduplicatedSizeString = ParserUtil.plough(line, BRACE_END_SPACE, BRACE_END_SPACE_LEN, BRACE_START);
            // The size keeps its own unit in the log, so it is split into value and unit and
            // normalized to kilobytes before storing.
            ValueBytes vb = BytesFormatter.extractValueBytes(deduplicatedSizeString);
            float deduplicatedKB = BytesFormatter.convertTo(vb.getValue(), vb.getFormat(), BytesFormatter.Format.kb);
            dedupEvent.getTotalExecDetail().setDeDuplicatedSize(deduplicatedKB);
            // Fields are set one after another, so if a later step throws, the values set before
            // it are kept.
            String deduplicatedSizePercentage = ParserUtil.ploughFromLast(line, BRACE_START_SPACE, BRACE_START_SPACE_LEN, PERCENTAGE_BRACE_END);
            dedupEvent.getTotalExecDetail().setDeduplicatedPercentage(Float.parseFloat(deduplicatedSizePercentage));
        }
        catch (Exception e) {
            s_logger.error("Failed to parseDeduplicated: " + ExceptionUtil.getDetails(e));
        }
    }

    public static final String INSPECTED_COLON_SPACE = "Inspected: ";
    public static final int INSPECTED_COLON_SPACE_LEN = INSPECTED_COLON_SPACE.length();

    // Inspected: 5,621,526
    protected static void parseInspected(String line, StringDedupEvent dedupEvent) {
        try {
            // Commas are stripped after trimming; e.g. "5,621,526" becomes 5621526.
            String inspectedCountString = ParserUtil.plough(line, INSPECTED_COLON_SPACE, INSPECTED_COLON_SPACE_LEN, "]");
            dedupEvent.getTotalExecDetail().setInspectedCount(Long.parseLong(inspectedCountString.trim().replace(",", "")));
        }
        catch (Exception e) {
            s_logger.error("Failed to parseInspected: " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * The specific value markers are tested before the generic dedup tags. A value line also
     * carries the "stringdedup" tag and would otherwise be classed as OTHER. "Inspected: " wins
     * over every other marker.
     */
    protected static LogLineType whatTypeOfLogLine(String currentLine) {
        if (currentLine.contains(INSPECTED_COLON_SPACE)) {
            return (LogLineType.INSPECTED);
        }
        if (currentLine.contains(DEDUPLICATED_COLON_SPACE)) {
            return (LogLineType.DEDUPLICATED);
        }
        if (currentLine.contains(TOTAL_EXEC_COLON_SPACE)) {
            return (LogLineType.TOTAL_EXEC);
        }
        if (currentLine.contains(TOTAL_PROCESS_COLON_SPACE)) {
            return (LogLineType.TOTAL_PROCESS);
        }
        if ((currentLine.contains(COMMA_STRING_DEDUP)) || (currentLine.contains(STRING_DEDUP)) || (currentLine.contains(CONCURRENT_STRING_DEDUP)) ||
                (currentLine.contains("Last Process: ")) || (currentLine.contains("Last Cleanup Table: "))) {
            return (LogLineType.OTHER);
        }
        // Indented continuation lines and the sub-statistics of a dedup report are accepted but
        // not recorded.
        if ((currentLine.startsWith(" ")) || (currentLine.contains("Known: ")) || (currentLine.contains("Shared: ")) || (currentLine.contains("New: ")) || (currentLine.contains("Replaced: ")) || (currentLine.contains("Deleted: ")) || (currentLine.contains("Skipped: ")) ||
                (currentLine.contains("Total Resize Table: ")) || (currentLine.contains("Total Cleanup Table: "))
        ) {
            return (LogLineType.OTHER);
        }
        // Any other line ends the block.
        return (LogLineType.EXIT);
    }
}
