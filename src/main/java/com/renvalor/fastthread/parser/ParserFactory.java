/*
 * Picks the FastThreadParser for a file's lines. chooseRightParser first tests fixed-format
 * signatures (core dump markers, GlassFish, JSON, Jolokia, jcmd JSON, Python JSON) in that order,
 * and honours caller flags for the four JSON-style formats. Otherwise findParser runs the
 * line-based candidates from buildEntityParsers over a window of lines and scores each successful
 * header parse. It stops early when getLeadingParser finds a clear leader, or else returns
 * getWinningParser's top scorer. If neither the head nor the tail window yields a winner, the
 * catch-all parser is tried before TD_NOT_RECOGNIZED is thrown.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ParserFactory {
    private static final Logger s_logger = LogManager.getLogger(ParserFactory.class);

    /**
     * Builds new instances on every call; this list is the full candidate set that findParser
     * scores.
     */
    public static List<FastThreadParser> buildEntityParsers(){
        List<FastThreadParser> parsers = new ArrayList<>();
        parsers.add(new ThreadLineParser1());
        parsers.add(new ThreadLineParser2());
        parsers.add(new ThreadLineParser3());
        parsers.add(new ThreadLineParser4());
        parsers.add(new ThreadLineParser5JRockit());
        parsers.add(new ThreadLineParser6());
        parsers.add(new ThreadLineParser8());
        parsers.add(new ThreadLineParser9());
        parsers.add(new FFormattedThreadLineParser());
        parsers.add(new ThreadLineParser11());
        parsers.add(new ThreadLineParser14ServiceNow());
        parsers.add(new ThreadLineParser16VirtualJCmdText());
        return parsers;
    }

    /**
     * Every candidate starts at zero; findParser adds one each time that parser's parse accepts a
     * line.
     */
    public static Map<FastThreadParser, Integer> buildWinningParsersMap() {
        List<FastThreadParser> parsers = buildEntityParsers();
        Map<FastThreadParser, Integer> winningParserMap = new HashMap<>();
        for (FastThreadParser fastThreadParser : parsers) {
            winningParserMap.put(fastThreadParser, new Integer(0));
        }
        return winningParserMap;
    }

    /**
     * Enterprise scans without a limit; otherwise each detection window covers at most 20000
     * lines.
     */
    public static int computeMaxLineLimit(){
        if (AppOffering.isEnterprise()) {
            return Integer.MAX_VALUE;
        } else {
            return TOTAL_LINES_TO_PARSE_DETERMINE_PUBLIC;
        }
    }

    public static final int TOTAL_LINES_TO_PARSE_DETERMINE_PUBLIC = 20000;
    public static final int TOTAL_LINES_TO_PARSE_DETERMINE_ENTERPRISE = Integer.MAX_VALUE;
    /**
     * Evaluated once, during class initialization.
     */
    public static final int TOTAL_LINES_TO_PARSE_DETERMINE = computeMaxLineLimit();
    public static final int CORE_DUMP_LINES_TO_PARSE = 2000;
    /**
     * Offers each non-blank line to the candidates in HashMap key-set order, which is unspecified.
     * The first parser that returns true gets the point, and the others are skipped for that line.
     * A parser may advance the shared iterator past header and stack lines, so the next candidates
     * and the next loop pass see fewer lines. The ThreadDump here is local scratch storage.
     */
    public static FastThreadParser findParser(List<String> minLines) {
        PeekingIterator<String> iterator = Iterators.peekingIterator(minLines.iterator());
        String currentLine = null;
        ThreadDump threadDump = new ThreadDump();
        Map<FastThreadParser, Integer> winningParsers = buildWinningParsersMap();
        Set<FastThreadParser> entityParsers = winningParsers.keySet();
        int succesfulParsingCount = 0;
        int lines25Percent = minLines.size() / 4;
        while (iterator.hasNext()){
            boolean isLineParsed = Boolean.FALSE;
            currentLine = iterator.next();
            if (!StringUtil.isValid(currentLine)){
                continue;
            }
            for (FastThreadParser parser : entityParsers){
                try {
                    isLineParsed = parser.parse(currentLine, iterator, threadDump);
                    if (isLineParsed){
                        Integer value = winningParsers.get(parser);
                        winningParsers.put(parser, ++value);
                        // A leadership check runs on every 20th success counted across all
                        // parsers. With 20 successes split 18 to 2, the leader is below 20 wins,
                        // so the counter resets and scanning goes on.
                        if (++succesfulParsingCount < 20){
                            break;
                        }
                        succesfulParsingCount = 0;
                        FastThreadParser leadingParser = getLeadingParser(winningParsers);
                        if (leadingParser == null) {
                            break;
                        }
                        s_logger.info("Leading Parser Identified, don't have to parse all the lines :)");
                        return leadingParser;
                    }
                } catch (Exception e) {
                    // A parser that throws is logged, and the next candidate gets the same line,
                    // though the iterator may already have moved.
                    s_logger.error("Failed to parse: " + currentLine + ", " + ExceptionUtil.getDetails(e));
                }
            }
        }
        // Reached when the lines run out without a clear leader; null if no parser scored.
        return getWinningParser(winningParsers);
    }

    /**
     * A single shared instance; its stack trace is filled in when the class initializes, not at
     * each throw.
     */
    public static final IllegalArgumentException TD_NOT_RECOGNIZED = new IllegalArgumentException("Thread dump format not recognized");

    /**
     * A true flag forces its JSON-style parser, but the core dump and GlassFish tests run first
     * and still win. Null lines throw IllegalArgumentException.
     */
    public static FastThreadParser chooseRightParser(List<String> lines,
                                            final boolean isParser13JSON,
                                            final boolean isParser15Jolokia,
                                            final boolean isParser17JcmdJSON,
                                            final boolean isParser18PythonJSON){
        if (lines == null) {
            throw new IllegalArgumentException("Empty content");
        }

        if (isJavaCoreDump(lines)){
            return new ThreadLineParser7JavaCoreDump();
        } else if (ThreadLineParser12GlassFish.isGlassFishThreadDump(lines)) {
            return new ThreadLineParser12GlassFish();
        } else if (isParser13JSON == true || ThreadLineParser13JSON.isJsonDump(lines)){
            return new ThreadLineParser13JSON();
        } else if (isParser15Jolokia == true || ThreadLineParser15Jolokia.isJolokiaDump(lines)){
            return new ThreadLineParser15Jolokia();
        } else if (isParser17JcmdJSON == true || ThreadLineParser17VirtualJCmdJson.isJcmdJsonDump(lines)){
            return new ThreadLineParser17VirtualJCmdJson();
        } else if (isParser18PythonJSON == true || ThreadLineParser18PythonJson.isPythonJsonDump(lines)){
            return new ThreadLineParser18PythonJson();
        } else {
            FastThreadParser winningParser = null;
            int totalLinesToParse = Math.min(TOTAL_LINES_TO_PARSE_DETERMINE, lines.size());
            List<String> minLines = lines.subList(0, totalLinesToParse);
            winningParser = findParser(minLines);
            if (winningParser != null) {
                return winningParser;
            }
            int startLine = lines.size() - TOTAL_LINES_TO_PARSE_DETERMINE;
            // This is zero or negative when the file fits in the head window, and always so under
            // the enterprise limit, so the tail pass would only repeat the head and is skipped.
            if (startLine > 0) {
                minLines = lines.subList(startLine, lines.size());
                winningParser = findParser(minLines);
                if (winningParser != null) {
                    return winningParser;
                }
            }
            // minLines is the tail window when one was tried, otherwise the head window.
            if (isCatchAllParser(minLines)) {
                return new ThreadLineParser10CatchAll();
            }

            throw TD_NOT_RECOGNIZED;
        }
    }

    /**
     * Section markers that isJavaCoreDump looks for as substrings.
     */
    public static String[] CORE_DUMP_STRINGS = {"TITLE subcomponent dump routine",
            "GPINFO subcomponent dump routine",
            "ENVINFO subcomponent dump routine",
            "NATIVEMEMINFO subcomponent dump routine",
            "MEMINFO subcomponent dump routine",
            "LOCKS subcomponent dump routine",
            "THREADS subcomponent dump routine",
            "SHARED CLASSES subcomponent dump routine",
            "CLASSES subcomponent dump routine",
            "Javadump End section"};

    public static final int FIRST_LINE_MATCH_PERCENTAGE = 2;
    /**
     * Only the first 2000 lines are examined: the counter is bumped before the test, so the 2001st
     * line returns false unexamined. Any marker found in any line returns true at once.
     */
    public static boolean isJavaCoreDump(List<String> lines){
        int totalLinesToParse = Math.min(CORE_DUMP_LINES_TO_PARSE, lines.size());
        int parsedLines = 0;
        for (String line : lines) {
            if (++parsedLines > totalLinesToParse) {
                return Boolean.FALSE;
            }
            for (String string : CORE_DUMP_STRINGS) {
                if (line.contains(string)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Runs the catch-all parser over every line just to count header lines. A line that throws is
     * skipped, and the answer is whether at least one header was counted.
     */
    public static boolean isCatchAllParser(List<String> minLines) {
        PeekingIterator<String> iterator = Iterators.peekingIterator(minLines.iterator());
        String currentLine = null;
        ThreadDump threadDump = new ThreadDump();
        ThreadLineParser10CatchAll catchAllParser = new ThreadLineParser10CatchAll();
        while (iterator.hasNext()){
            try {
                currentLine = iterator.next();
                if (!StringUtil.isValid(currentLine)){
                    continue;
                }
                catchAllParser.parse(currentLine, iterator, threadDump);
            } catch (Exception e) {
                s_logger.error("Failed to parse: " + currentLine + ", " + ExceptionUtil.getDetails(e));
            }
        }
        return catchAllParser.getNumberOfFirstLines() > 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * The comparison is strict, so on a tie the first parser met in map order keeps the lead;
     * all-zero scores give null.
     */
    private static FastThreadParser getWinningParser(Map<FastThreadParser, Integer> winningParsers) {
        int maxCount = -1;
        FastThreadParser winner = null;
        Set<FastThreadParser> parsers = winningParsers.keySet();
        for (FastThreadParser parser : parsers) {
            Integer count = winningParsers.get(parser);
            if (count > maxCount){
                maxCount = count;
                winner = parser;
            }
        }

        if (maxCount > 0) {
            return winner;
        } else {
            return null;
        }
    }

    /**
     * Tracks the top and runner-up scores in one pass; a tie for the top lifts the runner-up to
     * the same value, so a tie never yields a leader.
     */
    private static FastThreadParser getLeadingParser(Map<FastThreadParser, Integer> winningParsers) {
        int maxCount = -1;
        int secondMaxCount = -1;
        FastThreadParser winner = null;

        for (Map.Entry<FastThreadParser, Integer> entry : winningParsers.entrySet()) {
            int count = entry.getValue();
            if (count > maxCount) {
                secondMaxCount = maxCount;
                maxCount = count;
                winner = entry.getKey();
            } else if (count > secondMaxCount) {
                secondMaxCount = count;
            }
        }

        // Scores of 25 and 20 pass (25 >= 25.0), while 24 and 20 fail (24 < 25.0).
        if (maxCount >= 20 && maxCount >= (secondMaxCount * 1.25)) {
            return winner;
        } else {
            return null;
        }
    }
}
