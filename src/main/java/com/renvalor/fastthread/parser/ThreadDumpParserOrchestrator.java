/*
 * Turns a file's lines into a ThreadDumps list. Content without line breaks is rejected unless it
 * matches a JSON-style format. ParserFactory then supplies a parser, with top output as the
 * fallback when no thread dump format matches. One pass over the lines follows:
 * NewThreadDumpParser spots where a new dump begins, the chosen parser fills the current dump, and
 * heap stats and top blocks found along the way are attached. An empty trailing dump is dropped
 * and the rest are named after the file.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.framework.api.NoLineBreaksValidator;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.parser.TopUnixParser;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadDumpParserOrchestrator {
    private static final Logger s_logger = LogManager.getLogger(ThreadDumpParserOrchestrator.class);

    public ThreadDumps parse(List<String> lines, String fileName) {
        ThreadDumps threadDumps = new ThreadDumps();
        // Placeholder for content that comes before any dump header; it is removed if it ends up
        // empty.
        ThreadDump threadDump = new ThreadDump();
        boolean isParser13JSON = Boolean.FALSE;
        boolean isParser15Jolokia = Boolean.FALSE;
        boolean isParser17JcmdJSON = Boolean.FALSE;
        boolean isParser18PythonJSON = Boolean.FALSE;

        long parserSelectionStartTime = System.currentTimeMillis();
        // The IllegalStateException below is thrown before the try, so it reaches the caller; the
        // detector results go to chooseRightParser as flags.
        if (NoLineBreaksValidator.isNoLineBreaks(lines)) {
            isParser13JSON = ThreadLineParser13JSON.isJsonDump(lines);
            isParser15Jolokia = ThreadLineParser15Jolokia.isJolokiaDump(lines);
            isParser17JcmdJSON = ThreadLineParser17VirtualJCmdJson.isJcmdJsonDump(lines);
            isParser18PythonJSON = ThreadLineParser18PythonJson.isPythonJsonDump(lines);
            if (!isParser13JSON && !isParser15Jolokia && !isParser17JcmdJSON && !isParser18PythonJSON) {
                s_logger.error("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
                throw new IllegalStateException("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing");
            }
        }
        try {
            threadDumps.add(threadDump);
            FastThreadParser lineParser = null;
            try {
                lineParser = ParserFactory.chooseRightParser(lines, isParser13JSON, isParser15Jolokia, isParser17JcmdJSON, isParser18PythonJSON);
                s_logger.info(lineParser + " is choosen in: " + (System.currentTimeMillis() - parserSelectionStartTime) + " (ms)");
            } catch (IllegalArgumentException iae) {
                if (TopUnixParser.isTopData(lines)) {
                    List<TopData> topDatas = new TopUnixParser().parse(lines);
                    threadDumps.addTopDatas(topDatas);
                    return threadDumps;
                } else {
                    // This throw is inside the outer try, so the outer catch logs it and parse
                    // returns whatever the finally block leaves.
                    throw ParserFactory.TD_NOT_RECOGNIZED;
                }
            }

            // Computed once from the whole file and given to every dump, including those created
            // later in the loop.
            String commonPrefix = StackTraceCleaner.findCommonPrefix(lines);
            threadDump.setCommonPrefix(commonPrefix);
            long parsingStartTime = System.currentTimeMillis();
            PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
            String currentLine = null;
            int newThreadDumpCount = 0;
            while (iterator.hasNext()) {
                currentLine = iterator.next();
                if (!StringUtil.isValid(currentLine)) {
                    continue;
                }
                ThreadDump newThreadDump = new NewThreadDumpParser().parse(currentLine, iterator);
                if (newThreadDump != null) {
                    // The dump being replaced is discarded if it gathered nothing, so the
                    // placeholder does not survive when the file opens with a dump header.
                    if (threadDump == null || !threadDump.hasAnyContent()) {
                        threadDumps.remove(threadDumps.size() - 1);
                    }

                    // Outside the EE offering, stop once the number of thread dumps in one file exceeds the limit.
                    if (!AppOffering.isEE(null) && newThreadDumpCount++ > 101) {
                        break;
                    }
                    newThreadDump.setCommonPrefix(commonPrefix);
                    threadDumps.add(newThreadDump);
                    threadDump = newThreadDump;
                    // Moves past the header line, so the line parser starts on the line after it.
                    currentLine = iterator.next();
                }

                try {
                    // The heap stats and top checks look at the same line the parser was given,
                    // even if the parser advanced the iterator.
                    lineParser.parse(currentLine, iterator, threadDump);
                    if (HeapStatsParser.isHeapStatsStart(currentLine)) {
                        JVMHeapStats heapStats = HeapStatsParser.parseHeapStats(iterator);
                        threadDump.setHeapStats(heapStats);
                    }
                    if (TopUnixParser.isTopDataStart(currentLine, iterator.peek())) {
                        List<TopData> topDatas = TopUnixParser.parse(currentLine, iterator);
                        threadDumps.addTopDatas(topDatas);
                    }
                } catch (Exception e) {
                    // A failure on one line is logged, and the loop continues with the next line.
                    s_logger.error("Failed to parse: " + currentLine + ", " + ExceptionUtil.getBriefDetails(e));
                }
            }
            s_logger.error("Thread Dump Parsing took: " + (System.currentTimeMillis() - parsingStartTime) + " (ms)");
            // Top data collected by the parser itself is used only when none was found in the
            // file.
            if (threadDumps.getTopDatas() == null && lineParser.getTopDatas() != null) {
                threadDumps.setTopDatas(lineParser.getTopDatas());
            }
        } catch (Exception e) {
            s_logger.error("Failed to handle the error: " + ExceptionUtil.getDetails(e));
        } finally {
            // Runs on every exit, including the top-data return, and drops the last dump if it
            // stayed empty.
            if (threadDump == null || !threadDump.hasAnyContent()) {
                threadDumps.remove(threadDumps.size() - 1);
            }
            setThreadDumpsName(threadDumps, fileName);
        }
        return threadDumps;
    }

    /**
     * One dump takes the file name as is; several get 1-based suffixes, such as dump.txt-1 and
     * dump.txt-2. Errors are logged, not thrown.
     */
    public void setThreadDumpsName(ThreadDumps threadDumps, String fileName) {
        try {
            if (threadDumps == null || threadDumps.size() == 0) {
                return;
            }
            int counter = 0;
            if (threadDumps.size() == 1) {
                threadDumps.get(0).setFileName(fileName);
                return;
            }
            for (counter = 0; counter < threadDumps.size(); counter++) {
                threadDumps.get(counter).setFileName(fileName + "-" + (counter + 1));
            }
        } catch (Exception e) {
            s_logger.error("Failed to set thread dump names: " + fileName + " - " + ExceptionUtil.getDetails(e));
        }
    }
}
