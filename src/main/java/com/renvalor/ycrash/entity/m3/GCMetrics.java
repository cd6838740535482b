/*
 * Holds one garbage-collection measurement for a single process: its origin (org, host, process
 * id, app name), when it was taken, with the zone id kept as a separate string, and three figures
 * for throughput, pause time and object creation rate. The one constructor sets all ten fields,
 * and each field then has its own getter and setter. Nothing is checked or derived, so values are
 * stored exactly as passed.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.Date;

public class GCMetrics {

	private String id;
	private String org;
	private String host;
	private long processId;
	private String appname;
	/**
	 * The caller's Date object itself is kept, so changing that Date later also changes this
	 * record's time.
	 */
	private Date timeStamp;
	private String timezoneId;
	private double throughput;
	private double pauseTime;
	/**
	 * Unlike the two numeric figures, the creation rate is text, so it must be parsed before any
	 * arithmetic or comparison.
	 */
	private String objectCreationRate;
	
	
	/**
	 * Throughput and pause time are adjacent doubles, so swapping them at a call site still
	 * compiles and stores each in the other's field.
	 */
	public GCMetrics(String id, String org, String host, long processId,
			String appname, Date timeStamp, String timezoneId, double throughput,
			double pauseTime, String objectCreationRate) {
		super();
		this.id = id;
		this.org = org;
		this.host = host;
		this.processId = processId;
		this.appname = appname;
		this.timeStamp = timeStamp;
		this.timezoneId = timezoneId;
		this.throughput = throughput;
		this.pauseTime = pauseTime;
		this.objectCreationRate = objectCreationRate;
	}


	public String getId() {
		return id;
	}


	public void setId(String id) {
		this.id = id;
	}


	public String getOrg() {
		return org;
	}


	public void setOrg(String org) {
		this.org = org;
	}


	public String getHost() {
		return host;
	}


	public void setHost(String host) {
		this.host = host;
	}


	public long getProcessId() {
		return processId;
	}


	public void setProcessId(long processId) {
		this.processId = processId;
	}


	public String getAppname() {
		return appname;
	}


	public void setAppname(String appname) {
		this.appname = appname;
	}


	public Date getTimeStamp() {
		return timeStamp;
	}


	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}


	public String getTimezoneId() {
		return timezoneId;
	}


	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
	}


	public double getThroughput() {
		return throughput;
	}


	public void setThroughput(double throughput) {
		this.throughput = throughput;
	}


	public double getPauseTime() {
		return pauseTime;
	}


	public void setPauseTime(double pauseTime) {
		this.pauseTime = pauseTime;
	}


	public String getObjectCreationRate() {
		return objectCreationRate;
	}


	public void setObjectCreationRate(String objectCreationRate) {
		this.objectCreationRate = objectCreationRate;
	}

	
}
