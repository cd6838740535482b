package com.renvalor.ycrash.dao.m3;

/**
 * Stores LP entries per org. The lookup returns one LP id string by org, app, host and LP text.
 */
public interface LPDAO {

    void insert(String timestamp, String readableTimestamp, String timezoneId, String lpTxt, String org);

    String selectLPIDByAppHostSanitizedPS(String org, String appName, String host, String lpTxt);
}
