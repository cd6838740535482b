/*
 * Appends a GC sample to a per-process text file in M3 storage, as an entry keyed by the second
 * timestamp with throughput, pause time and object creation rate joined as prefixed fields.
 * insertGCMetrics checks the request's de parameter and the process name and ID with
 * isFileNameComponent before building the file path from them. It then hands the path, day
 * timestamp, entry and timezone to M3MetricsWriter.storeMetrics. Failures are logged and
 * swallowed, so callers never see an exception.
 */
package com.renvalor.ycrash.dao.m3;

import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3MetricsWriter;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.m3.GCMetrics;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCMetricsRawFileDAO implements GCMetricsDAO {

    private static final Logger s_logger = LogManager.getLogger(GCMetricsRawFileDAO.class);

    //example : "TP:39.8;PT:0.0;OCR:80"
    public static final String TP_PREFIX = "TP:";
    public static final String PAUSE_TIME_PREFIX = "PT:";
    public static final String OCR_PREFIX = "OCR:";
    /**
     * Appended to the host-port, de, process name and process ID path to name the GC metrics file
     * of one process.
     */
    public static final String GC_FILENAME_SUFFIX = "-m3-gc.txt";
    public static final String SEMI_COLON = ";";
    public static final String EQUALS = "=";
    @Override
    public void insertGCMetrics(String hostPort,
                                String org,
                                String[] timestamps, // day timestamp and second timestamp
                                String timezoneID,
                                HttpServletRequest request,
                                String processName,
                                String processID,
                                float throughput,
                                float pauseTime,
                                String objectCreationRate
    ) {

        // Any exception, including an index error when timestamps has fewer than two entries, is
        // caught below and only logged.
        try {
            // hostPort only gates the write; the file path takes its host-port from
            // LCFilter.getHostPort() instead.
            if (StringUtil.isValid(hostPort)) {
                StoreMan storeMan = StoreMan.getInstance(request);
                String separator = String.valueOf(storeMan.getStorageHandler().separator());
                String de = request.getParameter("de");
                // Components that could climb out of or across directories are rejected before
                // they reach the path; a rejection logs and returns without writing.
                if (!isFileNameComponent(de, separator)
                        || !isFileNameComponent(processName, separator)
                        || !isFileNameComponent(processID, separator)) {
                    s_logger.error("Invalid file name component in GC metrics request");
                    return;
                }
                // computeStorageDir gives the M3 storage directory for this request; the
                // separator, host-port, de, process name and process ID follow, joined by hyphens,
                // and the suffix is added at the write.
                StringBuilder gcPathBuilder = storeMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE)
                        .append(storeMan.getStorageHandler().separator())
                        .append(LCFilter.getHostPort())
                        .append("-")
                        .append(de)
                        .append("-")
                        .append(processName)
                        .append("-")
                        .append(processID);

                // StringBuilder.append(float) prints the floats in Java's shortest form, so a zero
                // pause time shows as PT:0.0; fields are joined by semicolons with none after the
                // last, and a null rate appears as OCR:null.
                StringBuilder gcMetaData = new StringBuilder(timestamps[1])
                        .append(EQUALS)
                        .append(TP_PREFIX)
                        .append(throughput)
                        .append(SEMI_COLON)
                        .append(PAUSE_TIME_PREFIX)
                        .append(pauseTime)
                        .append(SEMI_COLON)
                        .append(OCR_PREFIX)
                        .append(objectCreationRate);
                // timestamps[0], the day timestamp, goes to the writer separately from the entry,
                // which is keyed by timestamps[1].
                M3MetricsWriter.storeMetrics(storeMan, gcPathBuilder  + GC_FILENAME_SUFFIX, timestamps[0], gcMetaData.toString(),timezoneID);
            } else {
                s_logger.error("Host-port is null");
            }
        } catch (Exception e) {
            s_logger.error("Failed to write the GC metrics to the metrics file: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Accepts null, since there is nothing to check, and null then appears as the text null in the
     * path; otherwise rejects any value containing "..", a forward or back slash, or the storage
     * separator, skipping the separator test when it is empty. For example "app-1" passes and
     * "../app" fails.
     */
    private static boolean isFileNameComponent(String value, String separator) {
        return value == null
                || (!value.contains("..") && !value.contains("/") && !value.contains("\\")
                    && (separator.isEmpty() || !value.contains(separator)));
    }

    @Override
    public List<GCMetrics> selectAllByDurationAndAppName(String timestamp, String appName, String org) {
        return null;
    }

    @Override
    public Map<String, List<GCMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime,
                                                                                String endTime,
                                                                                String appName,
                                                                                String apiKey,
                                                                                long pid,
                                                                                String host) {
        return null;
    }

    @Override
    public List<GCMetrics> selectAllByDurationAppNameAndHost(String startTime, String endTime, String appName, String apiKey, String hostPort) {
        return null;
    }
    @Override
    public List<GCMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName, String apiKey, String pid, String timezoneId) {
        return null;
    }

    @Override
    public List<String> selectAllUniqueAppNames() {
        return null;
    }

    @Override
    public List<GCMetrics> selectAllByDurationAndAppNameAndOrg(String app, String org, boolean status) {
        return null;
    }
    @Override
    public List<String> selectOneTimeZoneIDBasedOnOrg(String orgName) {
        return null;
    }

}
