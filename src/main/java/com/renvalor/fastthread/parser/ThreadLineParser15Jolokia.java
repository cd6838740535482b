/*
 * Turns a JSON thread dump into FThread objects. parse joins the current line and every remaining
 * line into one JSON string, and when that text is a bare top-level array it wraps it in an object
 * with a "threads" field so Gson can bind it to JolokiaThreadDump. The static map methods then
 * convert each JolokiaThread into an FThread with its id, name, state, stack lines, held locks and
 * waited-on locks. Each lock string has the form class@hash and is split by mapLock. isJolokiaDump
 * detects the format by finding a "stacktrace" key in the leading lines.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.google.gson.Gson;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.entity.jolokia.JolokiaThread;
import com.renvalor.fastthread.entity.jolokia.JolokiaThreadDump;
import com.renvalor.fastthread.entity.jolokia.LockedMonitor;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser15Jolokia implements FastThreadParser {

    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser15Jolokia.class);
    public static final String AT = "@";
    /**
     * Three spellings of the stacktrace key are accepted, because the JSON may be written with or
     * without spaces around the colon.
     */
    public static final String STACKTRACE = "\"stacktrace\" : \"";
    public static final String STACKTRACE_NO_SPACE = "\"stacktrace\":\"";
    public static final String STACKTRACE_NO_SPACE_2 = "\"stacktrace\": ";

    /**
     * Window of leading lines scanned by isJolokiaDump; isJcmdJsonDump in
     * ThreadLineParser17VirtualJCmdJson uses the same limit.
     */
    public static final int TOTAL_LINES_TO_PARSE = 600;

    @Override
    public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump targetThreadDump) {
        try{
            StringBuilder jsonBuilder = new StringBuilder();
            // ThreadDump Parsing
            boolean startsWithArray = Boolean.FALSE;
            // Example: input [{...},{...}] becomes {"threads" : [{...},{...}]}, which matches the
            // threads array of JolokiaThreadDump.
            if(currentLine.trim().startsWith("[")){
                startsWithArray = Boolean.TRUE;
                jsonBuilder.append("{\"threads\" : ");
            }
            jsonBuilder.append(currentLine);

            // Drains the iterator, so this parser consumes the whole rest of the input; lines are
            // joined with no separator.
            while (iterator.hasNext()) {
                jsonBuilder.append(iterator.next());
            }
            if(startsWithArray){
                jsonBuilder.append("}");
            }
            Gson gson = new Gson();
            JolokiaThreadDump jsonThreadDump = gson.fromJson(jsonBuilder.toString(), JolokiaThreadDump.class);

            List<FThread> fThreads = map(jsonThreadDump);
            targetThreadDump.setThreads(fThreads);

            return Boolean.TRUE;
        }catch (Exception e){
            s_logger.error("Failed to parse jolokia Thread Dump: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Returns null rather than an empty list when the dump has no threads, so setThreads then
     * receives null.
     */
    public static List<FThread> map(JolokiaThreadDump srcJSONThreadDump) {
        // this mapping needs to be done for linking obj to obj, rather than it being text.
        JolokiaThread[] jolokiaThreads = srcJSONThreadDump.getThreads();
        if (jolokiaThreads == null || jolokiaThreads.length == 0) {
            return null;
        }

        List<FThread> targetFThreads = new ArrayList<FThread>();
        for(JolokiaThread jsonThread : jolokiaThreads) {
            FThread targetFThread = ThreadLineParser15Jolokia.map(jsonThread);
            // Null entries in the threads array are skipped.
            if(targetFThread != null) {
                targetFThreads.add(targetFThread);
            }
        }
        return targetFThreads;
    }

    public static FThread map(JolokiaThread jolokiaThread) {
        if (jolokiaThread == null) {
            return null;
        }

        FThread fThread = new FThread();
        // The id is optional; when it is absent the thread id stays unset.
        if(jolokiaThread.getId() != null)
            fThread.setThreadId(String.valueOf(jolokiaThread.getId()));

        fThread.setName(jolokiaThread.getName());
        fThread.setState(ThreadState.fromString(jolokiaThread.getState()));

        fThread.setStackTrace(mapStacktrace(jolokiaThread.getStacktrace()));

        // Locked monitors and locked synchronizers are both recorded as held locks, while lockinfo
        // becomes the lock the thread waits on.
        fThread.addHeldLocks(mapLockedMonitors(jolokiaThread.getLockedmonitors()));
        fThread.addHeldLocks(mapLockedSynchronizers(jolokiaThread.getLockedsynchronizers()));
        fThread.setWaitingLocks(mapLockInfo(jolokiaThread.getLockinfo()));

        return fThread;
    }


    // maps from - "stacktrace" : ["a.b.c.getNum(file.java:123)", ]
    public static StackTrace mapStacktrace(String[] stacktrace) {
        if (stacktrace == null || stacktrace.length == 0) {
            return null;
        }
        StackTrace targetStackTrace = new StackTrace();
        boolean isTargetStackTracePresent = Boolean.FALSE;
        for(int counter = 0; counter < stacktrace.length; counter++){
            String element = stacktrace[counter];
            // Entries that fail StringUtil.isValid are dropped; for example, ["",
            // "a.b.C.m(C.java:1)"] yields a one-line trace, and an array holding only such entries
            // yields null.
            if(StringUtil.isValid(element)){
                isTargetStackTracePresent = Boolean.TRUE;
                targetStackTrace.addLine(element);
            }
        }
        return isTargetStackTracePresent ? targetStackTrace : null;
    }


    // maps from - "lockedmonitors" : [{..."lock": "java.lang.Object@bfa54b9"...}, ]
    public static List<Lock> mapLockedMonitors(LockedMonitor[] lockedMonitors) {
        if(lockedMonitors == null) {
            return null;
        }

        List<Lock> locks = new ArrayList<Lock>();
        for (LockedMonitor lockedMonitor : lockedMonitors) {
            Lock lock = mapLock(lockedMonitor.getLock());
            if(lock != null) {
                locks.add(lock);
            }
        }

        // An empty result is returned as null, the same convention the other lock mappers follow.
        return locks.size() > 0 ? locks : null;
    }


    // maps from - "lockedsynchronizers": ["java.util.concurrent.ThreadPoolExecutor$Worker@68d5282"]
    public static List<Lock> mapLockedSynchronizers(String[] lockedSynchronizers) {
        if (lockedSynchronizers == null) {
            return null;
        }

        List<Lock> locks = new ArrayList<Lock>();
        for(String lockedSynchronizer : lockedSynchronizers) {
            Lock lock = mapLock(lockedSynchronizer);
            if(lock != null) {
                locks.add(lock);
            }
        }

        return locks.size() > 0 ? locks : null;
    }


    // maps from - "lockinfo": "java.util.concurrent.locks.ReentrantLock$FairSync@132fa229",
    public static List<Lock> mapLockInfo(String lockinfo) {
        List<Lock> locks = new ArrayList<Lock>();
        // A null lockinfo, or one without "@", makes mapLock return null, so this method then
        // returns null.
        Lock lock = mapLock(lockinfo);
        if(lock != null) {
            locks.add(lock);
        }

        return locks.size() > 0 ? locks : null;
    }


    // maps from - "java.util.concurrent.ThreadPoolExecutor$Worker@68d5282"
    public static Lock mapLock(String lockLine) {
        try {
            // Example: "java.util.concurrent.ThreadPoolExecutor$Worker@68d5282" gives tokens
            // ["java.util.concurrent.ThreadPoolExecutor$Worker", "68d5282"], and the Lock is built
            // with the hash first and the class name second. Input without "@" fails at tokens[1];
            // the exception is caught and the method returns null.
            String[] tokens = lockLine.split(AT);
            return new Lock(tokens[1], tokens[0]);
        }catch(Exception e){
            s_logger.error("Failed to parse lockLine: "+ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static boolean isJolokiaDump(List<String> lines){
        // Only the first min(600, size) lines are examined, which keeps detection cheap on large
        // inputs.
        int totalLinesToParse = Math.min(TOTAL_LINES_TO_PARSE, lines.size());
        List<String> minLines = lines.subList(0, totalLinesToParse);
        for (String line : minLines) {
            if(line.contains(STACKTRACE) || line.contains(STACKTRACE_NO_SPACE) || line.contains(STACKTRACE_NO_SPACE_2)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Line-by-line hooks are disabled because parse reads the whole remaining input in one pass.
     */
    @Override
    public boolean isFirstLine(String currentLine) {
        return false;
    }

    @Override
    public boolean isFirstLineLogicImplemented() {
        return false;
    }

    @Override
    public boolean abortProcessingThread(final String currentLine) {
        return false;
    }

    @Override
    public List<TopData> getTopDatas() {
        return null;
    }
}
