/*
 * Reads a JSON array of Python thread records. parse joins the lines with the jcmd JSON parser's
 * helper and binds them to List<ThreadInfo>. map builds one FThread per record with its id, its OS
 * thread id as the native id, its name, a stack of frame lines in Python traceback style, and a
 * state taken from the active flag. isPythonJsonDump detects the format by finding an "owns_gil"
 * key in the first 200 lines.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.entity.pythonjson.Frame;
import com.renvalor.fastthread.entity.pythonjson.ThreadInfo;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser18PythonJson implements FastThreadParser {

    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser13JSON.class);

    public static final String OWNS_GIL = "\"owns_gil\": ";

    /**
     * Detection window for this format, smaller than the 600 lines used by the Jolokia and jcmd
     * checks.
     */
    public static final int TOTAL_LINES_TO_PARSE = 200;

    @Override
    public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump targetThreadDump) {
        try{
            String json = ThreadLineParser17VirtualJCmdJson.convertToJsonString(currentLine, iterator);
            // A TypeToken keeps the List<ThreadInfo> element type, which would otherwise be lost
            // to erasure; the input must therefore be a top-level JSON array.
            Type listType = new TypeToken<List<ThreadInfo>>() {}.getType();
            Gson gson = new Gson();
            // A top-level object or malformed text throws here, is logged, and makes parse return
            // false.
            List<ThreadInfo> jsonThreadDump = gson.fromJson(json, listType);
            List<FThread> fThreads = map(jsonThreadDump);
            targetThreadDump.setThreads(fThreads);

            return Boolean.TRUE;
        }catch (Exception e){
            s_logger.error("Failed to parse JSON Thread Dump: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    private List<FThread> map(List<ThreadInfo> jsonThreads) {
        List<FThread> targetThreads = new ArrayList<>();
        for(ThreadInfo jsonThread : jsonThreads){
            try {
                FThread targetThread = new FThread();
                // The thread is added before its fields are filled, so a record that throws during
                // mapping still appears in the result, partly filled.
                targetThreads.add(targetThread);
                targetThread.setThreadId(String.valueOf(jsonThread.getThread_id()));
                targetThread.setNativeId(jsonThread.getOs_thread_id());
                targetThread.setName(jsonThread.getThread_name());
                targetThread.setStackTrace(buildStackTrace(jsonThread.getFrames()));
                targetThread.setState(computeThreadState(jsonThread));
            }catch (Exception e){
                s_logger.error("Failed to map: " + ExceptionUtil.getDetails(e));
            }
        }
        return targetThreads;
    }

    private ThreadState computeThreadState(ThreadInfo jsonThread) {
        // Not explicitly defined in the Python JSON output,
        // so assuming RUNNABLE if Thread is active otherwise TERMINATED
        if(jsonThread.isActive()){
            return ThreadState.RUNNABLE;
        }
        return ThreadState.TERMINATED;
    }

    private StackTrace buildStackTrace(List<Frame> frames) {
        try {
            // Records without frames get a null stack trace instead of an empty one.
            if (frames == null || frames.size() == 0) {
                return null;
            }
            StackTrace stackTrace = new StackTrace();
            for (Frame frame : frames) {
                // Frames are added in their given order, one line per frame; a null frame adds an
                // empty line.
                String pythonStackTrace = toPythonStackTrace(frame);
                stackTrace.addLine(pythonStackTrace);
            }
            return stackTrace;
        }catch (Exception e){
            s_logger.error("Failed to build StackTrace: "+ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static String toPythonStackTrace(Frame frame) {
        if (frame == null) {
            return "";
        }

        // The full filename is preferred, with short_filename as the fallback when the full name
        // is null or empty.
        String file = frame.getFilename() != null && !frame.getFilename().isEmpty()
                ? frame.getFilename()
                : frame.getShort_filename();

        String moduleInfo = frame.getModule() != null && !frame.getModule().isEmpty()
                ? " [" + frame.getModule() + "]"
                : "";

        String functionName = frame.getName() != null && !frame.getName().isEmpty()
                ? frame.getName()
                : "";

        return String.format("  File \"%s\", line %d, in %s%s",
                file, frame.getLine(), functionName, moduleInfo);
    }

    public static boolean isPythonJsonDump(List<String> lines){
        // Only the first min(200, size) lines are scanned.
        int totalLinesToParse = Math.min(TOTAL_LINES_TO_PARSE, lines.size());
        List<String> minLines = lines.subList(0, totalLinesToParse);
        for (String line : minLines) {
            if(line.contains(OWNS_GIL)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * The first-line hooks are off because parse consumes the whole remaining input at once.
     */
    @Override
    public boolean isFirstLine(String currentLine) {
        return false;
    }

    @Override
    public boolean isFirstLineLogicImplemented() { return false; }

    @Override
    public boolean abortProcessingThread(String currentLine) { return false; }

    @Override
    public List<TopData> getTopDatas() { return null; }
}
