/*
 * Static entry points that store per-process monitoring data (GC KPIs, thread-state counts, CPU
 * and memory, response times, transactions and M3 actions) through DAOs from M3DataDAOFactory.
 * Each metric writer reads the ts and timezoneID request parameters, normalizes the timestamp with
 * TimeNormalizer, splits it at "T", and passes the pieces with the timezone to its DAO. Exceptions
 * are logged and swallowed, so a failed write never reaches the caller. One instance method reads
 * back the distinct app names recorded with GC metrics.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadsState;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.GCMetricsDAO;
import com.renvalor.ycrash.dao.m3.M3ActionsDAO;
import com.renvalor.ycrash.dao.m3.M3DataDAOFactory;
import com.renvalor.ycrash.dao.m3.ResponseTimeMetricsDAO;
import com.renvalor.ycrash.dao.m3.TDMetricsDAO;
import com.renvalor.ycrash.dao.m3.TopMetricsDAO;
import com.renvalor.ycrash.dao.m3.TransactionsDAO;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult2;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3DataFacade {

    private static final Logger s_logger = LogManager.getLogger(M3DataFacade.class);

    /**
     * Request parameter that holds the caller's time zone; it is used to normalize the timestamp
     * and is stored alongside the metrics.
     */
    public static final String TIMEZONE_ID = "timezoneID";
    public static final String TIMEZONE = "timezoneID:";
    /**
     * Separator used to split the normalized timestamp, so a value of the form dateTtime becomes a
     * two-element array of date and time.
     */
    public static final String T = "T";
    /*
    * store gc raw data
    * read following params from request: timestamp, timezone
    * create timestamp in zone using TimeNormalizer methods
    * get access to M3DataDAOFactory.getGCMetricInstance() method
    * Call insertGCMetrics with throughput, average pause time and average allocation rate
    * */
    public static void writeGCMetrics(HttpServletRequest request, String ou, GCEasyJSONResponse gcResponse, String processID, String processName) {
        try {
            String timestamp = request.getParameter("ts");
            String timezoneID = request.getParameter(TIMEZONE_ID);
            // Both ts and the zone come from the request, so every metric written for one request
            // shares one normalized timestamp.
            timestamp = TimeNormalizer.normalizeTimestamp(timestamp, timezoneID);
            String[] timestamps = timestamp.split(T);
            GCMetricsDAO dataDAO = M3DataDAOFactory.getGCMetricInstance();
            // Missing KPI data is stored as 0.0f for throughput and average pause time, and
            // missing GC statistics as an empty allocation rate, so partial GC reports are still
            // recorded.
            dataDAO.insertGCMetrics(LCFilter.getHostPort(), ou, timestamps, timezoneID, request, processName, processID,
                    gcResponse.getGcKPI() == null ? 0.0f : gcResponse.getGcKPI().getThroughputPercentage() == null? 0.0f : gcResponse.getGcKPI().getThroughputPercentage().floatValue(),
                    gcResponse.getGcKPI() == null ? 0.0f : gcResponse.getGcKPI().getAveragePauseTime() == null ? 0.0f : gcResponse.getGcKPI().getAveragePauseTime().floatValue(),
                    gcResponse.getGcStatistics() == null ? "" : gcResponse.getGcStatistics().getAvgAllocationRate());
        } catch (Exception e) {
            s_logger.error("Failed to insert GC metrics: " + ExceptionUtil.getDetails(e));
        }
    }
    /*
    * store TD raw data
    * read following params from request: timestamp, timezone
    * create timestamp in zone using TimeNormalizer methods
    * get access to M3DataDAOFactory.getTDMetricInstance() method
    * Call insertTDMetrics with the thread count of each thread state
    * */
    public static void writeTDMetrics(HttpServletRequest request, String ou, FastThreadJSONResponse ftResponse, String processID, String processName) {
        try {
            String timestamp = request.getParameter("ts");
            String timezoneID = request.getParameter(TIMEZONE_ID);
            timestamp = TimeNormalizer.normalizeTimestamp(timestamp, timezoneID);
            String[] timestamps = timestamp.split(T);
            // -1 marks a thread state absent from the report, which keeps it apart from a state
            // that was seen with zero threads.
            int runnable = -1;
            int waiting = -1;
            int timedWaiting = -1;
            int blocked = -1;
            int newThreads = -1;
            int inNative = -1;
            int terminated = -1;
            int unableDetermine = -1;
            // Only the first thread dump report is used; an empty or missing report list throws
            // and the write is logged as failed.
            for (ThreadsState threadState : ftResponse.getThreadDumpReport().get(0).getThreadStates()) {
                // States without a case keep their -1 value; a state string that fromString cannot
                // map leads to an exception, so the write is logged as failed and nothing is
                // stored.
                switch (ThreadState.fromString(threadState.getThreadState())) {
                    case RUNNABLE:
                        runnable = threadState.getThreadCount();
                        break;
                    case WAITING:
                        waiting = threadState.getThreadCount();
                        break;
                    case TIMED_WAITING:
                        timedWaiting = threadState.getThreadCount();
                        break;
                    case BLOCKED:
                        blocked = threadState.getThreadCount();
                        break;
                    case NEW:
                        newThreads = threadState.getThreadCount();
                        break;
                    case IN_NATIVE:
                        inNative = threadState.getThreadCount();
                        break;
                    case TERMINATED:
                        terminated = threadState.getThreadCount();
                        break;
                    case UNABLE_DETERMINE:
                        unableDetermine = threadState.getThreadCount();
                        break;
                }
            }
            TDMetricsDAO tdMetricInstance = M3DataDAOFactory.getTDMetricInstance();
            // The counts are passed in a fixed order that insertTDMetrics depends on: runnable,
            // waiting, timed waiting, blocked, new, in native, terminated, unable to determine.
            tdMetricInstance.insertTDMetrics(request, ou, LCFilter.getHostPort(), processName, processID, timestamps, timezoneID, runnable, waiting, timedWaiting, blocked, newThreads, inNative, terminated, unableDetermine);
        } catch (Exception e) {
            s_logger.error("Failed to insert thread dump metrics: " + ExceptionUtil.getDetails(e));
        }
    }

    /*
     * store top cpu and memory raw data
     * read following params from request: timestamp, timezone
     * create timestamp in zone using TimeNormalizer methods
     * get access to M3DataDAOFactory.getTopMetricInstance() method
     * Call insertTopMetrics with cpu and memory
     * */
    public static void writeTopMetrics(HttpServletRequest request, String ou, float cpu, float memory, Long processID, String processName, OSType osType) {
        try {
            String timestamp = request.getParameter("ts");
            String timezoneID = request.getParameter(TIMEZONE_ID);
            timestamp = TimeNormalizer.normalizeTimestamp(timestamp, timezoneID);
            String[] timestamps = timestamp.split(T);
            TopMetricsDAO topMetricInstance = M3DataDAOFactory.getTopMetricInstance();
            topMetricInstance.insertTopMetrics(request, ou, cpu, memory, processID, processName, osType, timestamps, timezoneID);
        } catch (Exception e) {
            s_logger.error("Failed to insert top metrics: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * A null or empty action set is skipped with a log line; otherwise the DAO gets both the
     * storage details and the database details, together with the discard flag and discard
     * reasons.
     */
    public static void saveActions(StoreMan storeMan, String ou, String m3ActionsHistoryStoragePath, Set<String> actions, Map<String, Set<String>> reasons, Set<String> timeStamps, Map<String, String> appNames, boolean isDiscarded, Set<String> discardReason, HttpServletRequest request){
        try {
            if (actions == null || actions.size() <= 0) {
                s_logger.info("actions are empty...nothing to process");
                return;
            }
            M3ActionsDAO m3ActionsInstance = M3DataDAOFactory.getM3ActionsInstance();
            m3ActionsInstance.insertActions(storeMan, ou, m3ActionsHistoryStoragePath, actions, reasons, timeStamps,isDiscarded, appNames, discardReason, request);
        }catch (Exception e){
            s_logger.error("Failed to save actions: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Stores only the overall response time from the access log analysis; a null analysis is
     * skipped before any request parameter is read.
     */
    public static void writeResponseTime(HttpServletRequest request, String ou,
                                         AccessLogAnalysisResult2 accessLog, String processID, String processName) {
        try {
            if(accessLog == null){
                s_logger.info("AccessLogAnalysisResult is empty...nothing to process");
                return;
            }
            String timestamp = request.getParameter("ts");
            String timezoneID = request.getParameter(TIMEZONE_ID);
            timestamp = TimeNormalizer.normalizeTimestamp(timestamp, timezoneID);
            String[] timestamps = timestamp.split(T);
            ResponseTimeMetricsDAO responseTimeDAO = M3DataDAOFactory.getResponseTimeMetricsDAO();
            responseTimeDAO.insert(ou, timestamps, timezoneID, request, processName, processID, accessLog.getOverallResponseTime());
        } catch (Exception e) {
            s_logger.error("Failed to save AccessLogAnalysisResult2: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Writes every transaction from the analysis in one batch call, using the same timestamp
     * handling as the other writers.
     */
    public static void writeTransactions(HttpServletRequest request, String ou,
                                            AccessLogAnalysisResult2 accessLog, String processID, String processName) {
        try {
            if(accessLog == null){
                s_logger.info("AccessLogAnalysisResult is empty...nothing to process");
                return;
            }
            String timestamp = request.getParameter("ts");
            String timezoneID = request.getParameter(TIMEZONE_ID);
            timestamp = TimeNormalizer.normalizeTimestamp(timestamp, timezoneID);
            String[] timestamps = timestamp.split(T);
            TransactionsDAO transactionsDAO = M3DataDAOFactory.getTransactionsDAO();
            transactionsDAO.insertBatch(ou, timestamps, timezoneID, request, processName, processID, accessLog.getTransactions());
        } catch (Exception e) {
            s_logger.error("Failed to save AccessLogAnalysisResult2: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * The only instance method here; it queries the GC metrics DAO directly and, unlike the
     * writers, lets any exception reach the caller.
     */
    public List<String> getUniuqueAppNames() {
        GCMetricsDAO gcMetricsDAO = M3DataDAOFactory.getGCMetricInstance();
        return gcMetricsDAO.selectAllUniqueAppNames();
    }
}
