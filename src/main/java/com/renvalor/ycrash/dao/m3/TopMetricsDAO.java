/*
 * Defines the storage contract for per-process CPU and memory samples. It has one write operation
 * that records a sample for a process. A family of reads fetches samples by time range,
 * application, organisation, host or process ID, most with a timezone ID. It ends with a bulk
 * delete. The raw-file implementation in this package writes each sample as a line in a
 * per-process text file under the request's storage directory.
 */
package com.renvalor.ycrash.dao.m3;

import com.renvalor.common.entity.OSType;
import com.renvalor.ycrash.entity.m3.TopMetrics;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface TopMetricsDAO {

    /**
     * Records one sample. In the raw-file implementation the request supplies the storage location
     * and the "de" parameter used in the file name. The timestamps array must hold at least two
     * entries: index 1 keys the stored line and index 0 is passed to the writer separately.
     */
    void insertTopMetrics(final HttpServletRequest req, final String ouid, 
                          final float cpu, final float memory, final Long processID, 
                          final String processName, final OSType osType, 
                          final String[] timestamps, final String timezoneID);

    public List<TopMetrics> selectAllByDurationJVMAndApp(final String timezoneId);

    /**
     * This name is overloaded by a four-argument variant that takes a single timestamp instead of
     * a start and end time, so the argument count decides which query runs.
     */
    List<TopMetrics> selectAllByDurationAndAppName(final String startTime, 
                                                   final String endTime, 
                                                   final String appName, 
                                                   final String ouid, 
                                                   final String timezoneID);

    List<TopMetrics> selectAllByDurationAndAppNameAndOrg(final String app, 
                                                         final String org, 
                                                         final boolean dmc, 
                                                         final String timezoneID);

    /**
     * Unlike most queries here, this returns plain strings rather than TopMetrics samples, with
     * host and pid passed as strings.
     */
    public List<String> selectAllJVmsByAppAndOrg(final String startTime, final String endTime, 
                                                 final String apps, final String org, final String host, final String pid);

    List<TopMetrics> selectAllByDurationAndAppName(final String timestamp, final String apps, final String org, final String timezoneID);

    List<TopMetrics> selectAllByDurationAndAppNameAndOrg(final String app, final String org, 
                                                         final String timestamp, final String timezoneID);

    public Map<String, List<String>> getFilteredMetrics(String org, String startTime, String endTime, 
                                                        Long processId, String appName, 
                                                        List<LocalDateTime> timestamps);

    public List<String> selectUniqueAppsWithin72Hours(String org, String startTime, String endTime);

    /**
     * The result maps each group key to its own list of samples, unlike the flat lists returned by
     * the other selects, and pid is a primitive long here.
     */
    Map<String, List<TopMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime, 
                                                                          String endTime, 
                                                                          String appName, 
                                                                          String org, 
                                                                          long pid, 
                                                                          String host, 
                                                                          String timezoneID);
	
	public List<TopMetrics> selectAllByDurationAppNameAndPid( String fromDate, String toDate, String appName, String org, String pid, final String timezoneID);

    List<TopMetrics> selectTopMetricDetailsForAppAndOrg( String appName,  String orgName, String startDate, String endDate, String timezone );
    
    public void deleteAll();
}
