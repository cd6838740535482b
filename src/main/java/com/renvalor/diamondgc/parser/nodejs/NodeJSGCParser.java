/*
 * Turns a list of Node.js GC trace lines into a GCLog of young and full events. parse walks the
 * lines, classifies each by its Scavenge or Mark- token, and hands it to parseNodejsGCLine with
 * the matching event type. That method fills a fresh GCEvent from the timestamp, heap-size,
 * duration and cause helpers, and keeps it only if GCEvent.isValidEvent accepts it. Each helper
 * catches its own failures and returns null, so one bad field does not stop the whole parse.
 * isNodeJSGCLog is a separate static check that decides whether a log looks like this format at
 * all.
 */
package com.renvalor.diamondgc.parser.nodejs;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.parser.AndroidGCLogParser;
import com.renvalor.diamondgc.parser.G1GCParser;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.diamondgc.parser.UniversalTimestampParser;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Parses Node.js GC trace lines (Scavenge and Mark-sweep events)
public class NodeJSGCParser {
    private static final Logger s_logger = LogManager.getLogger(AndroidGCLogParser.class);
    public static final String BRACKET_SPACE = ") ";
    
    /**
     * Returns null for a null or empty list; otherwise a GCLog is returned even if no line
     * produced an event. A line that throws is logged with its text and skipped, so later lines
     * are still parsed, and blank or OTHER lines add nothing.
     */
    public GCLog parse(final List<String> lines, final OtherParameters oParams) {
        if (lines == null || lines.size() == 0) {
            return null;
        }
        GCLog gcLog = new GCLog();
        gcLog.setOParams(oParams);
        gcLog.setParserType(GCParserType.NodeJSGCParser);
        Iterator<String> iterator = lines.iterator();
        GCEvent gcEvent = new GCEvent();
        String currentLine = null;
        while (iterator.hasNext()) {
        	try {
            	currentLine = iterator.next();
            	if (!StringUtil.isValid(currentLine)) continue;
                LogLineType type = whatTypeOfLogLine(currentLine);
                switch (type) {
                    case SCAVENGE_GC:
                        parseScavengeGCLine(currentLine, gcLog);
                        break;
                    case MS_GC:
                        parseMarkSweepGCLine(currentLine, gcLog);
                        break;
                    default:
                        // ignore the log line
                }
            } catch (Exception e) {
                s_logger.error("Failed to parse the log line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
            }
        }
        return gcLog;
    }
    
    protected static void parseScavengeGCLine(String currentLine, GCLog gcLog) {
       parseNodejsGCLine(currentLine, gcLog, GCEventType.YOUNG);
    }
    
    public static final int BRACKET_SPACE_LEN = BRACKET_SPACE.length();
    public static final String COMMA_SPACE = ", ";
    
    /**
     * A new event is built per line and dropped silently when GCEvent.isValidEvent rejects it;
     * nulls returned by the helpers are stored as they are and left to that check.
     */
    protected static void parseNodejsGCLine(String currentLine, GCLog gcLog, GCEventType gcEventType) {
        GCEvent gcEvent = new GCEvent();
        GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.NODE_JS, currentLine, gcLog);
        gcEvent.setWhen(when);
        EventHeapSize eventSize = parseGenSize(currentLine);
        gcEvent.setOverallSize(eventSize);

        GCTime gcTime = parseGCDuration(currentLine);
        gcEvent.setGcTime(gcTime);
        
        List<String> gcCauseTypes = parseGCCauseType(currentLine);
        gcEvent.setGCCauseTypes(gcCauseTypes);
        
        gcEvent.setGcEventType(gcEventType);
        
        if (GCEvent.isValidEvent(gcEvent)) {
            gcLog.addGCEvent(gcEvent);
        }
    }

    protected static List<String> parseGCCauseType(String currentLine) {
        try {
            // The text after the last ') ' is taken as the cause; trimming it and removing every
            // ';' gives one cause, returned as a one-element list, while empty or invalid text
            // yields null.
            String cause = ParserUtil.ploughFromLast(currentLine, BRACKET_SPACE, BRACKET_SPACE_LEN);
            if (!StringUtil.isValid(cause)) return null;
            cause = cause.trim();
            cause = cause.replace(";", "");
            return Arrays.asList(cause);
        } catch (Exception e) {
            s_logger.error("Failed to parse GC Cause Type: " + ExceptionUtil.getBriefDetails(e));
        }
        return null;
    }
    
    protected static void parseMarkSweepGCLine(String currentLine, GCLog gcLog) {
        parseNodejsGCLine(currentLine, gcLog, GCEventType.FULL);
    }
    
    public static EventHeapSize parseGenSize(String currentLine) {
        try {
            // Walks back from '->' to the nearest letter and steps two places past it, over that
            // letter and the following space. For ': Scavenge 2.3 (4.1) -> 1.9 (5.1) MB, 1.2 / 0.0
            // ms' it stops at the final 'e' of 'Scavenge' and lands on '2'.
            int startIndex = currentLine.indexOf("->");
            while (startIndex != 0) {
                --startIndex;
                if (Character.isLetter(currentLine.charAt(startIndex))) {
                    startIndex += 2;
                    break;
                }
            }
            
            // Walks forward from '->' to the first comma, so the example yields '2.3 (4.1) -> 1.9
            // (5.1) MB'. A line without '->' or without a later comma makes charAt leave the
            // string, and the catch returns null.
            int endIndex = currentLine.indexOf("->");
            while (endIndex != 0) {
                ++endIndex;
                if (currentLine.charAt(endIndex) == ',') break;
            }

            if (endIndex <= startIndex) return null;
            
            String generationSizeString = currentLine.substring(startIndex, endIndex);
            return G1GCParser.parseGenSizeString(generationSizeString);
        } catch (Exception e) {
            s_logger.error("Failed to parse Generational Size: " + currentLine + ", exception: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    public static final int COMMA_SPACE_LEN = COMMA_SPACE.length();
    public static final String TWO_SPACE_BRACKET = "  (";
    public static final String SPACE_SLASH_SPACE = " / ";
    public static final int SPACE_SLASH_SPACE_LEN = SPACE_SLASH_SPACE.length();
    
    protected static GCTime parseGCDuration(String currentLine) {
        try {
            // The slice cut out by plough has the shape shown in the example below, and the number
            // before the last ' / ' is read as the duration.
            String gcDurationString = ParserUtil.plough(currentLine, COMMA_SPACE, COMMA_SPACE_LEN, TWO_SPACE_BRACKET);
            String durationString = ParserUtil.ploughBeforeLastIndex(gcDurationString, SPACE_SLASH_SPACE, SPACE_SLASH_SPACE_LEN);
            float duration = Float.valueOf(durationString.trim());
            
            // 379.2 / 0.0 ms
            int startIndex = 0;
            // Scans for the first letter from index 1 onward to find the unit, so '379.2 / 0.0 ms'
            // stops at 'm' and gives 'ms'. Text with no letter runs past the end, throws, and the
            // method returns null.
            while(startIndex < gcDurationString.length()) {
                ++startIndex;
                if (Character.isLetter(gcDurationString.charAt(startIndex))) break;
            }
            String timeUnitString = gcDurationString.substring(startIndex);
            TimeUnitType tu = TimeUnitType.parse(timeUnitString);
            // The value is normalized to seconds through TimeUnitType before GCTime is built, so
            // events hold one unit whatever the log printed.
            float durationInSecs = TimeUnitType.normalizeSeconds(duration, tu);

            return new GCTime(durationInSecs);
        } catch (Exception e) {
            s_logger.error("Failed to extract parseGCDuration: " + ExceptionUtil.getBriefDetails(e));
            return null;
        }
    }

    public static int MAX_LINES_TO_INVESTIGATE = 100;
    public static final String SCAVENGE_TOKEN = ": Scavenge ";
    public static final String MARK_TOKEN = ": Mark-";
    
    /**
     * If the given log content belong to Node JS Log line, return true. Otherwise, return false.
     */
    public static boolean isNodeJSGCLog(List<String> content) {
        // Samples at most the first MAX_LINES_TO_INVESTIGATE lines, a public field that is not
        // final and so can be changed at runtime. Blank lines never count as matches but still sit
        // in the denominator.
        int investigateLineCount = Math.min(content.size(), MAX_LINES_TO_INVESTIGATE);
        int nodeJSLogLine = 0;
        for (int counter = 0; counter < investigateLineCount; ++counter) {
            String logLine = content.get(counter);
            if (!StringUtil.isValid(logLine)) continue;
            if (logLine.contains(SCAVENGE_TOKEN) || logLine.contains(MARK_TOKEN)) {
                nodeJSLogLine++;
            }
        }
        // The ratio must be strictly above 30%: with 100 sampled lines, 31 matches return true and
        // 30 return false. An empty list gives 0/0, which is NaN for floats, and NaN > 0.30 is
        // false.
        return ((float) nodeJSLogLine / (float) investigateLineCount) > 0.30;
    }
    
    public enum LogLineType {
        SCAVENGE_GC, MS_GC, OTHER
    }
    
    private static LogLineType whatTypeOfLogLine(String currentLine) {
        // Scavenge is tested before Mark-, so a line containing both tokens becomes a young event.
        if (currentLine.indexOf(SCAVENGE_TOKEN) > -1) {
            return LogLineType.SCAVENGE_GC;
        }
        if (currentLine.indexOf(MARK_TOKEN) > -1) {
            return LogLineType.MS_GC;
        }
        return LogLineType.OTHER;
    }
}
