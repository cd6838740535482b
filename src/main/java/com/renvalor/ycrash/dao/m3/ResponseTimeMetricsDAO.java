package com.renvalor.ycrash.dao.m3;

import com.renvalor.ycrash.entity.m3.ResponseTimeMetrics;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Storage of per-path response times. Lookups take an end time, org and timezone, optionally
 * narrowed by pathMD5 and a JVM received time.
 */
public interface ResponseTimeMetricsDAO {

    void insert(String org,
                String[] timestamps,
                String timeZone,
                HttpServletRequest request,
                String host,
                String path,
                float responseTime
    );

    List<ResponseTimeMetrics> selectAllByDurationAndAppNameAndOrg(String gmtEndTime, String org, String gmtTime, String timeZone);
    List<ResponseTimeMetrics> selectAllByStartEndTimeAndAppNameAndOrg(String gmtEndTime, String org, String gmtTime, String timeZone, String pathMD5);

    List<ResponseTimeMetrics> selectAllByStartEndTimeAndAppNameAndOrgAndJVM(String app, String org, String startTime, String endTime, String timezoneId, Long pid, String host);
    void deleteAll();
    boolean isAccessLogEnabled();
}
