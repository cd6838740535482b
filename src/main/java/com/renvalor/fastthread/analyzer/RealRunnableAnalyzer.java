/*
 * Picks out the threads that are really executing application code. Threads that ThreadUtil judges
 * to be in deep recursion are set aside first, whatever their state. RUNNABLE threads that are not
 * flagged as misleadingly runnable are then split into JVM threads and application threads. The
 * application threads are returned, and they are also grouped by current method name for
 * TopMethodsAnalyzer.sortSameMethodThreadsObjects, whose result getCPUConsumingMethods exposes.
 * The JVM and recursion lists stay in fields and are read through getters after doAnalyze.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealRunnableAnalyzer extends BaseFastThreadAnalyzer {

    /**
     * Stays null until a doAnalyze call finds at least one application thread.
     */
    private List<SameTypeThreads> cpuConsumingMethods;
    /**
     * Each doAnalyze call appends to these lists and nothing clears them, so an instance used for
     * a second dump still holds the first dump's threads.
     */
    private List<FThread> realRunnableJVMThreads = new ArrayList<>();
    private List<FThread> deepRecursionThreads = new ArrayList<>();

    @Override
    public List<FThread> doAnalyze(ThreadDump threadDump) {
        if (threadDump == null) {
            return null;
        }
        List<FThread> threads = threadDump.getThreads();
        if (threads == null || threads.size() == 0) {
            return null;
        }
        List<FThread> realRunnableAppThreads = new ArrayList<>();
        // Filter by state first
        // only RUNNABLE threads should be considered
        // Now remove some COMMON threads which are RUNNING because they are listening to a socket
        // for example
        // java.net.SocketInputStream.socketRead0(Native Method)
        // java.net.SocketInputStream.socketRead(SocketInputStream.java:116)
        // java.net.SocketInputStream.read(SocketInputStream.java:171)
        for (FThread thread : threads) {
            try {
                // Checked before the state, so a deep-recursion thread is never counted as
                // runnable.
                if (ThreadUtil.isDeepRecursion(thread)) {
                    deepRecursionThreads.add(thread);
                    continue;
                }
                if (thread.getState() == ThreadState.RUNNABLE) {
                    if (!ThreadUtil.isMisleadingRunnableThread(thread)) {
                        if (ThreadUtil.isJVMThread(thread)) {
                            realRunnableJVMThreads.add(thread);
                        } else {
                            realRunnableAppThreads.add(thread);
                        }
                    }
                }
            } catch (Exception e) {
                // A thread whose classification throws is logged and left out of all three lists.
                s_logger.error("Failed to classify thread : " + thread.toVerboseString() + ", because: " + ExceptionUtil.getDetails(e));
            }
        }
        // group the remaining application threads by their current method
        Map<String, List<FThread>> map = transformToMap(realRunnableAppThreads);
        // The map is null only when there are no application threads; the empty list is then
        // returned and cpuConsumingMethods keeps its previous value.
        if (map == null) {
            return realRunnableAppThreads;
        }
        cpuConsumingMethods = TopMethodsAnalyzer.sortSameMethodThreadsObjects(map);
        return realRunnableAppThreads;
    }

    /**
     * Groups threads by the exact current method name string. Example: t1 and t2 at X.run and t3
     * at Y.calc give {X.run: [t1, t2], Y.calc: [t3]}. Threads with a blank method name are skipped
     * here, but doAnalyze still returns them.
     */
    protected Map<String, List<FThread>> transformToMap(List<FThread> realRunnableThreads) {
        if (realRunnableThreads.size() == 0) {
            return null;
        }
        Map<String, List<FThread>> map = new HashMap<>();
        for (FThread fThread : realRunnableThreads) {
            String method = fThread.getCurrentMethodName();
            if (!StringUtil.isValid(method)) {
                continue;
            }
            List<FThread> threads = map.get(method);
            if (threads == null) {
                threads = new ArrayList<>();
                map.put(method, threads);
            }
            threads.add(fThread);
        }
        return map;
    }

    /**
     * Null before doAnalyze has seen any application thread.
     */
    public List<SameTypeThreads> getCPUConsumingMethods() {
        return cpuConsumingMethods;
    }

    public List<FThread> getRealRunnableJVMThreads() {
        return realRunnableJVMThreads;
    }

    public List<FThread> getDeepRecursionThreads() {
        return deepRecursionThreads;
    }
}
