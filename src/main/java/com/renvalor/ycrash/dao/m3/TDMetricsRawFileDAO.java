/*
 * Appends thread state counts of one process to a per-process text file in M3 storage, as an entry
 * keyed by the second timestamp holding only the states that were reported. insertTDMetrics checks
 * the host-port, de parameter, process name and ID with isFileNameComponent, builds the file path
 * from them, assembles the entry and passes both, with the day timestamp and timezone, to
 * M3MetricsWriter.storeMetrics. Failures are logged and swallowed.
 */
package com.renvalor.ycrash.dao.m3;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3MetricsWriter;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.m3.TDMetrics;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TDMetricsRawFileDAO implements TDMetricsDAO {

    private static final Logger s_logger = LogManager.getLogger(TDMetricsRawFileDAO.class);

    /**
     * Prefixes of the fields in an entry; the write order is R, W, TW, B, N, IN, T, UD, not the
     * order listed here.
     */
    public static final String RUNNABLE_PREFIX = "R:";
    public static final String BLOCKED_PREFIX = "B:";
    public static final String WAITING_PREFIX = "W:";
    public static final String TIMED_WAITING_PREFIX = "TW:";
    public static final String NEW_PREFIX = "N:";
    public static final String TERMINATED_PREFIX = "T:";
    public static final String IN_NATIVE_PREFIX = "IN:";
    public static final String UNABLE_DETERMINE_PREFIX = "UD:";
    /**
     * Appended to the hostPort, de, process name and process ID path to name a process's thread
     * dump metrics file.
     */
    public static final String TD_FILENAME_SUFFIX = "-m3-thread-dump.txt";
    public static final String EQUALS = "=";
    @Override
    public void insertTDMetrics(HttpServletRequest request,
                                String org,
                                String hostPort,
                                String processName,
                                String processID,
                                String[] timestamps, // 0th index : day timestamp and 1st index: second timestamp
                                String timezoneID,
                                int runnable,
                                int waiting,
                                int timedWaiting,
                                int blocked,
                                int newThreads,
                                int inNative,
                                int terminated,
                                int unableDetermine
    ) {

        // Exceptions, including an index error when timestamps has fewer than two entries, are
        // caught below and only logged.
        try {
            // Unlike the GC writer, the hostPort parameter both gates the write and becomes part
            // of the path, so it is checked too.
            if (StringUtil.isValid(hostPort)) {
                StoreMan storeMan = StoreMan.getInstance(request);
                String separator = String.valueOf(storeMan.getStorageHandler().separator());
                String de = request.getParameter("de");
                // A value with "..", a slash or the storage separator is rejected, and the method
                // logs and returns without writing; null values pass and appear as the text null
                // in the path.
                if (!isFileNameComponent(hostPort, separator)
                        || !isFileNameComponent(de, separator)
                        || !isFileNameComponent(processName, separator)
                        || !isFileNameComponent(processID, separator)) {
                    s_logger.error("Invalid file name component in thread dump metrics request");
                    return;
                }
                // The path is the request's M3 storage directory, the separator, then hostPort,
                // de, process name and process ID joined by hyphens.
                StringBuilder tdPathBuilder = storeMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE)
                        .append(storeMan.getStorageHandler().separator())
                        .append(hostPort)
                        .append("-")
                        .append(de)
                        .append("-")
                        .append(processName)
                        .append("-")
                        .append(processID);

                // -1 marks a thread state that was not reported
                StringBuilder metaData = new StringBuilder(timestamps[1]).append(EQUALS);
                // Each reported state is written as prefix, value and a semicolon, including after
                // the last, so runnable 5, blocked 2 and every other state -1 give timestamps[1]
                // followed by =R:5;B:2;. With every state -1 the entry is just timestamps[1] and
                // =.
                if (runnable != -1) {
                    metaData.append(RUNNABLE_PREFIX).append(runnable).append(";");
                }
                if (waiting != -1) {
                    metaData.append(WAITING_PREFIX).append(waiting).append(";");
                }
                if (timedWaiting != -1) {
                    metaData.append(TIMED_WAITING_PREFIX).append(timedWaiting).append(";");
                }
                if (blocked != -1) {
                    metaData.append(BLOCKED_PREFIX).append(blocked).append(";");
                }
                if (newThreads != -1) {
                    metaData.append(NEW_PREFIX).append(newThreads).append(";");
                }
                if (inNative != -1) {
                    metaData.append(IN_NATIVE_PREFIX).append(inNative).append(";");
                }
                if (terminated != -1) {
                    metaData.append(TERMINATED_PREFIX).append(terminated).append(";");
                }
                if (unableDetermine != -1) {
                    metaData.append(UNABLE_DETERMINE_PREFIX).append(unableDetermine).append(";");
                }

                // timestamps[0], the day timestamp, is passed separately from the entry keyed by
                // timestamps[1].
                M3MetricsWriter.storeMetrics(storeMan, tdPathBuilder + TD_FILENAME_SUFFIX, timestamps[0], metaData.toString(),timezoneID);
            } else {
                s_logger.error("Host-port is null");
            }
        } catch (Exception e) {
            s_logger.error("Failed to write " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Null passes unchecked; any other value fails if it contains "..", a forward or back slash,
     * or the storage separator, the separator check being skipped when it is empty. For example
     * "worker-2" passes and "a/b" fails.
     */
    private static boolean isFileNameComponent(String value, String separator) {
        return value == null
                || (!value.contains("..") && !value.contains("/") && !value.contains("\\")
                    && (separator.isEmpty() || !value.contains(separator)));
    }

    @Override
    public List<TDMetrics> selectAllByDurationJVMAndApp(String timeStamp, String jvm, String appName, String timezoneId) {
        return null;
    }
    @Override
    public List<TDMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName, String org, String pid,String timezoneId) {
        return null;
    }

    @Override
    public Map<String, List<TDMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime,
                                                                                String endTime,
                                                                                String appName,
                                                                                String org,
                                                                                long pid,
                                                                                String host, String timezone) {
        return null;
    }

}
