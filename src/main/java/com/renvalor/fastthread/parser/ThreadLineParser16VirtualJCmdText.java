/*
 * Handles plain-text jcmd thread dumps that are read one thread at a time. isFirstLine accepts a
 * trimmed line that starts with "#", followed by an integer id and a space. parseFirstLine pulls
 * out the id and the quoted name, sets the virtual flag when the line ends with "virtual", and
 * reuses the ThreadLineParser4 helpers for CPU time, priority and elapsed time. decorateThread
 * turns on lock-detail lookup for the dump and fills in state, virtual flag and a fallback name
 * through ThreadLineParser17VirtualJCmdJson.mapThreadAttributes.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser16VirtualJCmdText extends BaseFastThreadParser {
    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser15Jolokia.class);
    public static final String HASH = "#";
    public static final String DOUBLE_QUOTE = "\"";
    public static final int DOUBLE_QUOTE_LEN = DOUBLE_QUOTE.length();
    public static final String VIRTUAL = "virtual";


    @Override
    public boolean isFirstLine(String currentLine) {
        String trimmedLine = currentLine.trim();

        if(!trimmedLine.startsWith(HASH)) {
            return Boolean.FALSE;
        }

        if(!isThreadID(trimmedLine)) {
            return Boolean.FALSE;
        }

        // Both branches return true, so any line that passes the id check counts as a header,
        // whether or not it has a name.
        String threadName = extractThreadName(trimmedLine);
        if(!StringUtil.isValid(threadName)) {
            if(trimmedLine.endsWith("virtual")) {
                return Boolean.TRUE;
            }
        }

        return Boolean.TRUE;
    }

    private static String extractThreadName(String trimmedLine) {
        return ParserUtil.plough(trimmedLine, DOUBLE_QUOTE, DOUBLE_QUOTE_LEN, DOUBLE_QUOTE);
    }

    private static String extractThreadId(String trimmedLine) {
        try {
            // The search starts after the leading "#"; for example, "#31 \"main\" ..." gives "31",
            // and a line with no later space gives null.
            int spaceIndex = trimmedLine.indexOf(' ', 1);
            if (spaceIndex == -1) return null;
            return trimmedLine.substring(1, spaceIndex);
        }catch (Exception e){
            s_logger.error("Failed to extract threadID: "+ExceptionUtil.getBriefDetails(e));
            return null;
        }
    }

    private static boolean isThreadID(String trimmedLine) {
        try {
            String threadId = extractThreadId(trimmedLine);
            if(threadId != null) {
                // parseInt rejects ids that are not digits or that fall outside the int range; for
                // example, "#abc x" is rejected and logged.
                Integer.parseInt(threadId);
                return Boolean.TRUE;
            }
        }catch (Exception e){
            s_logger.error("Failed isThreadID: "+ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    @Override
    protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
        FThread thread = new FThread();

        try {
            String trimmedLine = currentLine.trim();
            String threadId = extractThreadId(trimmedLine);
            thread.setThreadId(threadId);

            String name = extractThreadName(trimmedLine);
            thread.setName(name);

            // The flag is always set explicitly here, so mapThreadAttributes keeps it and does not
            // derive it again from the stack.
            Boolean isVirtualThread = trimmedLine.endsWith(VIRTUAL) ? Boolean.TRUE : Boolean.FALSE;
            thread.setVirtual(isVirtualThread);

            // These helpers receive the untrimmed line.
            ThreadLineParser4.setCpuTime(thread, currentLine);
            ThreadLineParser4.setOSpriority(thread, currentLine);
            ThreadLineParser4.setElapsedTime(thread, currentLine);
        }catch (Exception e){
            s_logger.error("Failed to parserFirstLine: "+currentLine+", because: "+ExceptionUtil.getDetails(e));
        }

        return thread;
    }

    @Override
    protected void decorateThread(FThread thread, ThreadDump targetThreadDump) {
        targetThreadDump.setFindLockDetails(Boolean.TRUE);
        ThreadLineParser17VirtualJCmdJson.mapThreadAttributes(thread);
    }

}
