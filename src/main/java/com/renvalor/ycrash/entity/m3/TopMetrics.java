/*
 * Holds one CPU and memory sample of a process, with its identifying org, host, process id and
 * app.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.Date;

/**
 * CPU and memory of one monitored process at one time (a top_metrics row).
 */
public class TopMetrics {

	private String id;
	private String org;
	private String host;
	private long processId;
	private String app;
	/**
	 * Date carries no zone, so timezoneId is kept alongside it.
	 */
	private Date timeStamp;
	private String timezoneId;
	/**
	 * Plain text here, not the OSType enum that DmesgData uses.
	 */
	private String osType;
	/**
	 * Both figures are doubles and are stored as given, without range checks.
	 */
	private double cpu;
	private double memory;

	/**
	 * Every field is set once here; the class offers getters only.
	 */
	public TopMetrics(String id, String org, String host, long processId, String app, Date timeStamp,
			String timezoneId, String osType, double cpu, double memory) {
		this.id = id;
		this.org = org;
		this.host = host;
		this.processId = processId;
		this.app = app;
		this.timeStamp = timeStamp;
		this.timezoneId = timezoneId;
		this.osType = osType;
		this.cpu = cpu;
		this.memory = memory;
	}

	public String getId() {
		return id;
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

	public String getOsType() {
		return osType;
	}

	public double getCpu() {
		return cpu;
	}

	public double getMemory() {
		return memory;
	}
}
