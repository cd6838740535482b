/*
 * Holds one response time sample of a process, identified by org, host, process id and app.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.Date;

/**
 * Average response time of one monitored process at one time (a response_time_metrics row).
 */
public class ResponseTimeMetrics {

	private String org;
	private String host;
	/**
	 * A long, unlike the String process id in MetaData.
	 */
	private long processId;
	private String app;
	/**
	 * Date carries no zone, so the zone id travels beside it.
	 */
	private Date timeStamp;
	private String timezoneId;
	private float responseTime;

	/**
	 * Values come in only through this constructor; there are no setters.
	 */
	public ResponseTimeMetrics(String org, String host, long processId, String app, Date timeStamp,
			String timezoneId, float responseTime) {
		this.org = org;
		this.host = host;
		this.processId = processId;
		this.app = app;
		this.timeStamp = timeStamp;
		this.timezoneId = timezoneId;
		this.responseTime = responseTime;
	}

	public String getOrg() {
		return org;
	}

	public String getHost() {
		return host;
	}

	public long getProcessId() {
		return processId;
	}

	public String getApp() {
		return app;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public float getResponseTime() {
		return responseTime;
	}
}
