package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.RandomHexGenerator;
import com.renvalor.util.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * When a Thread Dump has non RUNNABLE threads
 * but there are really no lock details, this class
 * identifies which thread most likely has the lock for those threads
 * and builds a predicted lock between them.
 */
public class MissingLockFinder extends BaseFastThreadAnalyzer {
    protected static final Logger s_logger = LogManager.getLogger(MissingLockFinder.class);

    /**
     * Supplies the same-stack-trace thread groups and is passed back in when the analysis is
     * re-run.
     */
    AnalysisResult aResult;
    public static final String PREDICTED_LOCK = "Virtual Thread Lock";

    public MissingLockFinder(AnalysisResult aResult) {
        this.aResult = aResult;
    }

    /**
     * Returns FALSE only when lock finding is turned off. Otherwise it returns TRUE, whether or
     * not any lock was predicted.
     */
    @Override
    public Object doAnalyze(ThreadDump threadDump) {
        if (!threadDump.isFindLockDetails()) {
            return Boolean.FALSE;
        }
        boolean isBLOCKEDThreadsIdentified = Boolean.FALSE;
        List<RepeatingStackTraceThreads> rsiThreadsGroup = aResult.getSameStackTraceObjects();
        for (RepeatingStackTraceThreads rsiThreads : rsiThreadsGroup) {
            // The first thread stands for the whole group, because the threads in a group share a
            // stack trace.
            FThread threadWaitingToObtainLock = rsiThreads.getThreads().get(0);
            // if thread is not running , that means will be waiting on a lock
            // so need to anyway find lock holder thread
            if (threadWaitingToObtainLock.getState() != ThreadState.RUNNABLE) {
                FThread lockHolderThread = findLockHolderThread(threadWaitingToObtainLock, rsiThreadsGroup);
                if (lockHolderThread != null) {
                    // now we need to create a LOCK for this
                    Lock lock = buildLock(threadWaitingToObtainLock, lockHolderThread);
                    isBLOCKEDThreadsIdentified = Boolean.TRUE;
                    // add it to the lockHolder
                    lockHolderThread.addheldLock(lock);
                    s_logger.info("Added held Lock " + lock + " to " + lockHolderThread);
                    for (Iterator<FThread> iterator = rsiThreads.getThreads().iterator(); iterator.hasNext(); ) {
                        FThread rsiThread = iterator.next();
                        // Every thread in the group becomes BLOCKED and waits on the same
                        // predicted lock.
                        rsiThread.setState(ThreadState.BLOCKED);
                        rsiThread.addWaitingLock(lock);
                        s_logger.info("Added waiting Lock " + lock + " to " + rsiThread);
                    }
                }
            }
        }
        // re-do the basic analysis in this case
        if (isBLOCKEDThreadsIdentified) {
            // States were changed above, so the state analysis is run again only in that case.
            ThreadDumpAnalysisOrchestrator.analyzeThreadsState(threadDump, aResult);
        }
        return Boolean.TRUE;
    }

    /**
     * Find the most likely thread which
     * holds the lock because of which the <code>potentialBlockedThread</code>
     * is getting stuck
     *
     * @param potentialBlockedThread
     * @param rsiThreadsGroup        : contains list of other threads
     */
    public static FThread findLockHolderThread(FThread potentialBlockedThread, List<RepeatingStackTraceThreads> rsiThreadsGroup) {
        // Groups are tried in list order, and the first one that matches wins. Any exception gives
        // null.
        try {
            String normalizedBlockedThreadMethod = normalizedMethod(potentialBlockedThread);
            if (normalizedBlockedThreadMethod == null) {
                return null;
            }
            // when the thread is parked inside the JDK, use the first method
            // outside the jdk/java packages that leads to the park instead
            String rawBlockedThreadMethod = potentialBlockedThread.getCurrentMethodName();
            // In the park case both rawBlockedThreadMethod and the normalized form are replaced
            // by the lock invoking line, so its line number is compared.
            if(rawBlockedThreadMethod.contains("jdk.internal.misc.Unsafe.park(Native Method)")){
                normalizedBlockedThreadMethod = findRawLockInvokingMethod(potentialBlockedThread);
                if(normalizedBlockedThreadMethod == null){
                    return null;
                }
                rawBlockedThreadMethod = normalizedBlockedThreadMethod;
                // create a normalized version for comparing with potential threads
                normalizedBlockedThreadMethod = normalizedMethod(normalizedBlockedThreadMethod);
            }
            for (RepeatingStackTraceThreads lockHolderThreadGroup : rsiThreadsGroup) {
                // one assumption, threads in a group have same stack trace
                FThread potentialLockHolderThread = lockHolderThreadGroup.getThreads().get(0);
                if (potentialBlockedThread.equals(potentialLockHolderThread)) {
                    continue;
                }
                // if we find a thread which invoked the same method whose another thread is stuck on
                // most_likely_that_thread is already holding the lock
                // because of which other threads are getting stuck
                if (isMethodPresentInStack(normalizedBlockedThreadMethod, rawBlockedThreadMethod, potentialLockHolderThread)) {
                    return potentialLockHolderThread;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in findLockHolderThread: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static String findNormalizedLockInvokingMethod(FThread potentialBlockedThread) {
        String rawLockInvokingMethod = findRawLockInvokingMethod(potentialBlockedThread);
        if(rawLockInvokingMethod == null){
            return null;
        }
        // create a normalized version for comparing with potential threads
        return normalizedMethod(rawLockInvokingMethod);
    }

    public static String findRawLockInvokingMethod(FThread potentialBlockedThread) {
        StackTrace stackTrace = potentialBlockedThread.getStackTrace();
        return stackTrace != null ? findRawLockInvokingMethod(stackTrace.getStackLines()) : null;
    }

    /**
     * Returns the first line that contains neither "jdk." nor "java." anywhere in it. Returns null
     * for a null stack or when every line contains one of them.
     */
    public static String findRawLockInvokingMethod(List<String> stack) {
        try {
            if (stack == null) {
                return null;
            }
            for (String stackLine : stack) {
                if (stackLine.contains("jdk.") || stackLine.contains("java.")) {
                    continue;
                }
                // return the first line outside the jdk/java packages
                return stackLine;
            }
        } catch (Exception e) {
            s_logger.error("Failed in findLockInvokingMethod: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * The key is the class name, "-" and the trimmed method name. It is null when either part is
     * not valid. The String overload builds the same form from a stack line, so the two can be
     * compared.
     */
    public static String normalizedMethod(FThread thread) {
        try {
            String className = thread.getCurrentClassName();
            String trimmedMethodName = ThreadUtil.trimmedMethodName(thread.getCurrentMethodName());
            if (!StringUtil.isValid(className)) {
                return null;
            }
            if (!StringUtil.isValid(trimmedMethodName)) {
                return null;
            }
            return new StringBuilder(className).append("-").append(trimmedMethodName).toString();
        } catch (Exception e) {
            s_logger.error("Failed in normalizedMethod: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static String normalizedMethod(String stackLine) {
        try {
            String className = ThreadUtil.getClassName(stackLine);
            String trimmedMethodName = ThreadUtil.trimmedMethodName(stackLine);
            if (!StringUtil.isValid(className)) {
                return null;
            }
            if (!StringUtil.isValid(trimmedMethodName)) {
                return null;
            }
            return new StringBuilder(className).append("-").append(trimmedMethodName).toString();
        } catch (Exception e) {
            s_logger.error("Failed in normalizedMethod: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    public static boolean isMethodPresentInStack(String normalizedBlockedThreadMethod, String rawBlockedThreadMethod, FThread potentialLockHolderThread) {
        try {
            if (potentialLockHolderThread.getStackTrace() == null) {
                return Boolean.FALSE;
            }
            // Every frame of the candidate is checked, not only its top frame.
            for (String stackLine : potentialLockHolderThread.getStackTrace().getStackLines()) {
                String potentialLockHolderThreadMethod = normalizedMethod(stackLine);
                if (potentialLockHolderThreadMethod == null) {
                    continue;
                }
                // a thread that is itself in Object.wait() is not the one holding the lock
                if (potentialLockHolderThreadMethod.contains("java.lang.Object") && potentialLockHolderThreadMethod.contains("wait")) {
                    continue;
                }
                // If this is a potential match, the lock holder must be at a
                // later line of the same method than the blocked thread
                if (normalizedBlockedThreadMethod.equals(potentialLockHolderThreadMethod) && isLineNumberBefore(rawBlockedThreadMethod, stackLine)) {
                    return Boolean.TRUE;
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed in isMethodPresentInStack: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * For example, blocked at Foo.java:42 and holder at Foo.java:57 gives true. Equal lines give
     * false, and so does a missing line number on either side.
     */
    private static boolean isLineNumberBefore(String rawBlockedThreadMethod, String potentialLockHolderThreadMethod) {
        int blockedThreadLineNumber = extractLineNumber(rawBlockedThreadMethod);
        int lockHolderThreadLineNumber = extractLineNumber(potentialLockHolderThreadMethod);
        if (blockedThreadLineNumber == -1 || lockHolderThreadLineNumber == -1) {
            return Boolean.FALSE;
        }
        return blockedThreadLineNumber < lockHolderThreadLineNumber;
    }

    /**
     * For example, "Foo.bar(Foo.java:42)" gives 42 and "(Native Method)" gives -1. The first '('
     * and the first ')' are used.
     */
    private static int extractLineNumber(String method) {
        try {
            int startIndex = method.indexOf('(');
            int endIndex = method.indexOf(')');
            if (startIndex == -1 || endIndex == -1 || endIndex <= startIndex) {
                return -1; // Return -1 if the format is invalid
            }
            String insideParentheses = method.substring(startIndex + 1, endIndex);
            String[] parts = insideParentheses.split(":");
            if (parts.length > 1) {
                return Integer.parseInt(parts[1].trim());
            } else {
                return -1;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Builds a predicted lock with a random id, described by the first
     * stack line of the waiting thread outside the jdk/java packages
     */
    private Lock buildLock(FThread lockWaitingThread, FThread lockHolderThread) {
        // Null when every frame of the waiting thread is in the jdk/java packages. The lock id is
        // random, so two runs never give the same id for the same pair.
        String blockedThreadMethod = findRawLockInvokingMethod(lockWaitingThread);
        String randomNumber = RandomHexGenerator.generateRandomHex(5);
        return new Lock(randomNumber, blockedThreadMethod);
    }
}
