/*
 * Base holder for the fields shared by the M3 metrics DTOs; every field, the timestamp and process
 * id included, is a string, and nothing is parsed or checked.
 */
package com.renvalor.ycrash.api.m3.metrics;

/**
 * Fields every M3 metrics row carries.
 */
public class M3MetricsCommonDataDto {

	private String app;
	private String host;
	private String org;
	private String processId;
	/**
	 * Kept as text alongside timezoneId; turning it into a time is left to the reader.
	 */
	private String timestamp;
	private String timezoneId;

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getOrg() {
		return org;
	}

	public void setOrg(String org) {
		this.org = org;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
	}
}
