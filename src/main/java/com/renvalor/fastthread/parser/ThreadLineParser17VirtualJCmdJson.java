/*
 * Reads a jcmd JSON thread dump. parse joins all remaining lines, binds them with Gson to
 * JcmdThreadDump, and copies the dump time as a Calendar timestamp and the runtime version as the
 * JVM type. Every thread in every thread container becomes an FThread with its name, tid and stack
 * lines. mapThreadAttributes, which the text jcmd parser also calls, then derives the state, the
 * virtual flag and a fallback name. isJcmdJsonDump detects the format by finding the
 * "threadContainers" key in the leading lines.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.google.gson.Gson;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.jcmdjson.JcmdThreadDump;
import com.renvalor.fastthread.entity.jcmdjson.ThreadContainer;
import com.renvalor.fastthread.entity.jcmdjson.ThreadInfo;
import com.renvalor.fastthread.util.ThreadStateUtil;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser17VirtualJCmdJson  implements FastThreadParser {

    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser17VirtualJCmdJson.class);

    public static final String THREAD_CONTAINERS_START = "\"threadContainers\": ";
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSS'Z'";
    public static final String UTC_TIMEZONE = "UTC";

    public static boolean isJcmdJsonDump(List<String> lines){
        // Reuses the 600-line detection window of the Jolokia parser.
        int totalLinesToParse = Math.min(ThreadLineParser15Jolokia.TOTAL_LINES_TO_PARSE, lines.size());
        List<String> minLines = lines.subList(0, totalLinesToParse);
        for (String line : minLines) {
            if(line.contains(THREAD_CONTAINERS_START)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    @Override
    public boolean isFirstLine(String currentLine) {
        return false;
    }

    @Override
    public boolean isFirstLineLogicImplemented() { return false; }

    @Override
    public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump targetThreadDump) {
        try{
            // The flag is set before parsing starts, so it stays on even when parsing later fails.
            targetThreadDump.setFindLockDetails(Boolean.TRUE);
            String rawJson = convertToJsonString(currentLine, iterator);
            Gson gson = new Gson();
            JcmdThreadDump jsonThreadDump = gson.fromJson(rawJson, JcmdThreadDump.class);
            map(jsonThreadDump, targetThreadDump);
            return Boolean.TRUE;
        }catch (Exception e){
            s_logger.error("Failed to parse: "+ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    public static String convertToJsonString(String currentLine, PeekingIterator<String> iterator) {
        // Lines are appended with no separator; the iterator is left exhausted.
        StringBuilder builder = new StringBuilder(currentLine);
        while(iterator.hasNext()){
            builder.append(iterator.next());
        }
        return builder.toString();
    }

    private static void map(JcmdThreadDump jsonThreadDump, ThreadDump targetThreadDump) {
        // An unparsable time only leaves the timestamp null, and mapping continues.
        Calendar timestamp = convertToCalendar(jsonThreadDump.getThreadDump().getTime());
        targetThreadDump.setTimestamp(timestamp);
        targetThreadDump.setJVMType(jsonThreadDump.getThreadDump().getRuntimeVersion());
        // If the threadContainers list or a container's threads list is null, the loops throw and
        // parse returns false, after the timestamp and JVM type have already been set.
        targetThreadDump.setThreads( mapJsonThreadsToInternal(jsonThreadDump.getThreadDump().getThreadContainers()));
    }

    public static Calendar convertToCalendar(String dateString) {
        try {
            // The trailing 'Z' marks UTC, and the fraction of a second may carry up to nine
            // digits.
            Calendar calendar = Calendar.getInstance();
            // Instant.parse reads an ISO-8601 instant; the Calendar uses the default time zone but
            // holds the same instant.
            calendar.setTime(Date.from(Instant.parse(dateString)));
            return calendar;
        }catch (Exception e){
            s_logger.error("Failed to convertToCalendar: "+ExceptionUtil.getDetails(e));
        }
        return null;
    }

    private static List<FThread> mapJsonThreadsToInternal(List<ThreadContainer> jsonThreadContainers) {
        List<FThread> threads = new ArrayList<>();

        // All containers are flattened into one list, kept in container order and then thread
        // order.
        for (ThreadContainer container : jsonThreadContainers) {
            for (ThreadInfo jsonThread : container.getThreads()) {
                FThread thread = new FThread();
                thread.setName(jsonThread.getName());
                thread.setThreadId(jsonThread.getTid());

                StackTrace stackTrace = new StackTrace();
                // A StackTrace is always attached, even when the stack list is empty.
                stackTrace.setStackLines(jsonThread.getStack());
                thread.setStackTrace(stackTrace);

                // Called after name, tid and stack are set, because state and virtual detection
                // are computed from those fields.
                mapThreadAttributes(thread);

                threads.add(thread);
            }
        }

        return threads;
    }

    // derives state and virtual flag, and names unnamed virtual threads after their id
    public static void mapThreadAttributes(FThread targetThread) {
        try{
            // State is computed from the thread's already populated data by ThreadStateUtil, not
            // read from the input.
            targetThread.setState(ThreadStateUtil.computeThreadState(targetThread));

            // The flag is derived from the stack only when no parser has already set it; the text
            // parser always sets it.
            if(targetThread.isVirtual() == null) {
                boolean isVirtual = ThreadUtil.isVirtualThread(targetThread.getStackTrace());
                targetThread.setVirtual(isVirtual);
            }

            // The flag is non-null by this point, so unboxing it is safe. For example, an unnamed
            // virtual thread whose getTId() returns "42" is named "VirtualThread-42".
            if(!StringUtil.isValid(targetThread.getName()) && targetThread.isVirtual()) {
                targetThread.setName("VirtualThread-"+targetThread.getTId());
            }

        }catch(Exception e){
            s_logger.error("Failed to mapThreadAttributes: "+ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public boolean abortProcessingThread(String currentLine) { return false; }

    @Override
    public List<TopData> getTopDatas() { return null; }
}
