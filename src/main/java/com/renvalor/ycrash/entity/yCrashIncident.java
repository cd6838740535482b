/*
 * A flat bean of strings and two counts. Every value except the counts is already formatted text,
 * so callers format memory, CPU and time before setting them.
 */
package com.renvalor.ycrash.entity;

/**
 * Incident summary posted as JSON to webhook endpoints.
 */
public class yCrashIncident {

	private String app;
	private String device;
	/**
	 * Kept as text; the class applies no date format of its own.
	 */
	private String timeStamp;
	private String incidentReportURL;
	private String memory;
	private String cpu;
	private String tags;
	/**
	 * Both counts are primitives, so a count that is never set reads as 0 and cannot be told apart
	 * from a real zero.
	 */
	private int appIssuesCount;
	private int deviceIssuesCount;

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getIncidentReportURL() {
		return incidentReportURL;
	}

	public void setIncidentReportURL(String incidentReportURL) {
		this.incidentReportURL = incidentReportURL;
	}

	public String getMemory() {
		return memory;
	}

	public void setMemory(String memory) {
		this.memory = memory;
	}

	public String getCpu() {
		return cpu;
	}

	public void setCpu(String cpu) {
		this.cpu = cpu;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public int getAppIssuesCount() {
		return appIssuesCount;
	}

	public void setAppIssuesCount(int appIssuesCount) {
		this.appIssuesCount = appIssuesCount;
	}

	public int getDeviceIssuesCount() {
		return deviceIssuesCount;
	}

	public void setDeviceIssuesCount(int deviceIssuesCount) {
		this.deviceIssuesCount = deviceIssuesCount;
	}
}
