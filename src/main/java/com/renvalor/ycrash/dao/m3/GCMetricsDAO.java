/*
 * Declares how GC metrics per JVM process are stored and read: one insert taking a sample's
 * throughput, pause time and object creation rate along with host, org, process and timestamps,
 * and lookups that filter by time window, app, org or API key, host and pid, one of them grouping
 * results by JVM.
 */
package com.renvalor.ycrash.dao.m3;

import com.renvalor.ycrash.entity.m3.GCMetrics;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface GCMetricsDAO {

    /**
     * Throughput and pause time arrive as floats while the object creation rate stays a string, so
     * its format is left to each implementation.
     */
    void insertGCMetrics(String hostPort,
                         String org,
                         String[] timestamps, // 0th index: day timestamp and 1st index: second timestamp
                         String timezoneID,
                         HttpServletRequest request,
                         String processName,
                         String processID,
                         float throughput,
                         float pauseTime,
                         String objectCreationRate
    );

    List<GCMetrics> selectAllByDurationAndAppName(String timestamp, String appName, String org);

    Map<String, List<GCMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime ,String endTime, String appName,String apiKey,long pid ,String host);
    List<GCMetrics> selectAllByDurationAppNameAndHost(String startTime, String endTime, String appName, String apiKey, String hostPort);
    List<GCMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName, String apiKey, String pid,String timezoneId);

    List<String> selectAllUniqueAppNames();

    List<GCMetrics> selectAllByDurationAndAppNameAndOrg(String app, String org, boolean status);

    List<String> selectOneTimeZoneIDBasedOnOrg(String orgName);
}
