package com.renvalor.ycrash.dao.m3;

import com.renvalor.ycrash.entity.m3.ResponseTimeMetrics;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Storage of response times per process. Lookups take an app, org, time and timezone, optionally
 * narrowed to one JVM by pid and host.
 */
public interface ResponseTimeMetricsDAO {

    void insert(String org,
                String[] timestamps,
                String timeZone,
                HttpServletRequest request,
                String processName,
                String processID,
                float responseTime
    );

    List<ResponseTimeMetrics> selectAllByDurationAndAppNameAndOrg(String app, String org, String timestamp, String timezoneId);
    List<ResponseTimeMetrics> selectAllByStartEndTimeAndAppNameAndOrg(String app, String org, String startTime, String endTime, String timezoneId);

    List<ResponseTimeMetrics> selectAllByStartEndTimeAndAppNameAndOrgAndJVM(String app, String org, String startTime, String endTime, String timezoneId, Long pid, String host);
    void deleteAll();
    boolean isAccessLogEnabled();
}
