/*
 * Declares storage and lookup of per-process thread state counts: an insert with counts for
 * runnable, waiting, timed waiting, blocked, new, in native, terminated and undetermined threads,
 * and lookups by time, app, JVM, org, pid and timezone, one grouping results by JVM.
 */
package com.renvalor.ycrash.dao.m3;

import com.renvalor.ycrash.entity.m3.TDMetrics;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface TDMetricsDAO {

    void insertTDMetrics(HttpServletRequest request,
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
    );

    List<TDMetrics> selectAllByDurationJVMAndApp(String timeStamp, String jvm, String appName, String timezoneId);

    /**
     * Unlike the GC grouping lookup, this one takes an org and a timezone, not an API key.
     */
    Map<String, List<TDMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime, String endTime, String appName, String org,long pid,String host,String timezone);

    List<TDMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName, String org, String pid,String timezoneId);
}
