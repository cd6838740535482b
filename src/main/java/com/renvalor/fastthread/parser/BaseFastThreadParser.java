/*
 * Shared parse loop for parsers that recognise a thread by a header line. A subclass supplies
 * isFirstLine and parseFirstLine. parse turns the current header, and every header line directly
 * after it, into threads added to the dump. It then hands the lines below to
 * ParserUtil.parseStacktrace for the last of those threads and calls the decorateThread hook. It
 * returns false when the line is not a header or when anything throws.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseFastThreadParser implements FastThreadParser{
    private static final Logger s_logger = LogManager.getLogger(BaseFastThreadParser.class);

    @Override
    public boolean parse(String currentLine, final PeekingIterator<String> iterator, final ThreadDump threadDump) {
        try {

            // A non-header line is rejected without touching the iterator, so a caller can offer
            // the same line to another parser.
            if (!isFirstLine(currentLine)) {
                return Boolean.FALSE;
            }
            FThread fThread = parseFirstLine(currentLine, iterator);
            threadDump.addThread(fThread);

            // The loop only peeks, so the first non-header line stays in the iterator for the
            // stack trace step.
            while (iterator.hasNext()){
                String nextLine = iterator.peek();
                boolean nextLineIsStart = isFirstLine(nextLine);
                if (nextLineIsStart){
                    currentLine = iterator.next();
                    fThread = parseFirstLine(currentLine, iterator);
                    threadDump.addThread(fThread);
                } else {
                    break;
                }
            }
            // A thread whose header is directly followed by another header gets no stack lines;
            // only the last header in the run receives them.
            ParserUtil.parseStacktrace(iterator, fThread, this, threadDump.getCommonPrefix());
            decorateThread(fThread, threadDump);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to parse the string: " + currentLine + ", because: " + ExceptionUtil.getBriefDetails(e));
        }
        return Boolean.FALSE;
    }

    protected abstract FThread parseFirstLine(final String currentLine, final PeekingIterator<String> iterator);

    @Override
    public abstract boolean isFirstLine(final String currentLine);

    @Override
    public boolean isFirstLineLogicImplemented() {
        return Boolean.TRUE;
    }

    @Override
    public boolean abortProcessingThread(String currentLine){
        return Boolean.FALSE;
    }

    protected void decorateThread(FThread fThread, ThreadDump threadDump) {
        //do nothing
    }

    /**
     * Null means no top data; the orchestrator copies a parser's top data only when this is
     * non-null.
     */
    @Override
    public List<TopData> getTopDatas() {
        return null;
    }
}
