/*
 * Persists per-process CPU and memory samples by handing formatted lines to a writer that stores
 * them in a text file in the request's storage area. insertTopMetrics builds a file name from the
 * server's host-port, the request's "de" parameter, the process name and the process ID, and
 * rejects names containing path separators. It then passes a "timestamp=CPU:x;MEM:y" line to
 * M3MetricsWriter together with the OS type and timezone.
 */
package com.renvalor.ycrash.dao.m3;

import com.renvalor.common.entity.OSType;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3MetricsWriter;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.m3.TopMetrics;
import com.renvalor.ycrash.storage.StoreMan;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopMetricsRawFileDAO implements TopMetricsDAO {

    private static final Logger s_logger = LogManager.getLogger(TopMetricsRawFileDAO.class);
    /**
     * Prefixes for the two values in each stored line, separated by a semicolon. Changing them
     * changes the format of every line written by insertTopMetrics.
     */
    public static final String CPU_PREFIX = "CPU:";
    public static final String MEM_PREFIX = "MEM:";

    /**
     * Appended to the full storage path, so a file named h1:8080-abc-java-1234 is stored as
     * h1:8080-abc-java-1234-macro-top.txt.
     */
    public static final String TOP_FILENAME_SUFFIX = "-macro-top.txt";
    public static final String OSTYPE_PREFIX = "OSType:";

    @Override
    public void insertTopMetrics(final HttpServletRequest req, final String ouid, 
                                 final float cpu, final float memory, final Long processID , 
                                 final String processName, final OSType osType, 
                                 final String[] timestamps, final String timezoneID) {
        // Every exception, including one from a timestamps array shorter than two entries, is
        // caught below and logged. Callers therefore see no exception and the sample is simply
        // dropped.
        try {
            final String hostPort = LCFilter.getHostPort();
            // Without a host-port the file name cannot be built, so the sample is logged as an
            // error and skipped.
            if (StringUtil.isValid(hostPort)) {
                final StoreMan storeMan = StoreMan.getInstance(req);
                // Example: host-port h1:8080, de=abc, process java and ID 1234 give
                // h1:8080-abc-java-1234. A missing parameter or a null process ID appears as the
                // text null.
                final String fileName = hostPort + "-" + req.getParameter("de") + "-" + processName + "-" + processID;
                // A slash or backslash in any part, such as the request parameter, would let the
                // name reach outside the storage directory, so such samples are refused before any
                // path is built.
                if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0) {
                    s_logger.error("Invalid metrics file name");
                    return;
                }
                // The directory is computed from the request for the M3 workflow. The separator
                // comes from the storage handler so the joined path matches the handler StoreMan
                // uses.
                final StringBuilder storagePath = storeMan.computeStorageDir(req, Workflow.M3, Boolean.FALSE, Boolean.TRUE);
                storagePath.append(storeMan.getStorageHandler().separator())
                           .append(fileName);
                final String topFilepath = storagePath + TOP_FILENAME_SUFFIX;
                // Builds the line body. For example, timestamps[1]=T, cpu 12.5 and memory 40.0
                // give T=CPU:12.5;MEM:40.0, with floats printed in Java's default float-to-string
                // form.
                final StringBuilder topMetrics = new StringBuilder(timestamps[1]).append("=")
                        .append(CPU_PREFIX).append(cpu).append(";")
                        .append(MEM_PREFIX).append(memory);
                // timestamps[0] is passed separately from the line, along with the OS type and
                // timezone, and the writer decides how these are stored in the file.
                M3MetricsWriter.storeMetrics(storeMan, topFilepath, timestamps[0], topMetrics.toString(), osType, timezoneID);
            } else {
                s_logger.error("Host-Port is null");
            }
        } catch (Exception e) {
            s_logger.error("Failed to write the CPU & memory to the metrics file: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public List<TopMetrics> selectAllByDurationJVMAndApp(final String timezoneId) {
        return null;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppName(final String timestamp, final String apps, final String org, final String timezoneID) {
        return null;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppNameAndOrg(final String app, final String org, final String timestamp, final String timezoneID) {
        return null;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppName(final String startTime, final String endTime, final String appName, final String ouid, final String timezoneID) {
        return null;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppNameAndOrg(final String app, final String org, final boolean dmc, final String timezoneID) {
        return null;
    }

    @Override
    public Map<String, List<TopMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime, String endTime, String appName, String org, long pid, String host, String timezoneID) {
        return null;
    }
    
    @Override
    public List<TopMetrics> selectAllByDurationAppNameAndPid(String fromDate, String toDate, String appName, String org,
    		String pid, final String timezoneID) {
    	return null;
    }
    
    @Override
    public List<TopMetrics> selectTopMetricDetailsForAppAndOrg( String appName, String orgName, String startDate, String endDate, String timezone ) {
        return null;
    }

    @Override
    public List<String> selectUniqueAppsWithin72Hours(String org, String startTime, String endTime) {
        return null;
    }

    @Override
    public Map<String, List<String>> getFilteredMetrics(String org, String startTime, String endTime,
                                                        Long processId, String appName,
                                                        List<LocalDateTime> timestamps) {
        return null;
    }

    @Override
    public void deleteAll() {
    }

    @Override
    public List<String> selectAllJVmsByAppAndOrg( String startTime, String endTime, String apps, String org, String host, String pid) {
        return null;
    }
}
