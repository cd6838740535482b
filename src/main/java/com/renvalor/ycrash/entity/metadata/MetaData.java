/*
 * Holds the descriptive fields of one incident: host, process, app, user, time, zone, Java and OS
 * versions, and CPU count. Every field is filled through its setter; strings start null and
 * cpuCount starts at 0.
 */
package com.renvalor.ycrash.entity.metadata;

/**
 * metadata.txt of an incident: the monitored process and host ("key=value" lines).
 */
public class MetaData {

	private String hostName;
	/**
	 * Kept as text here, while the M3 metric rows hold the process id as a long.
	 */
	private String processId;
	private String appName;
	private String whoami;
	/**
	 * Stored as text; timeZone and timezoneId are kept as two separate strings.
	 */
	private String timeStamp;
	private String timeZone;
	private String timezoneId;
	private String javaVersion;
	private String OSVersion;
	/**
	 * 0 when never set, which cannot be told apart from a reported 0.
	 */
	private int cpuCount;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getWhoami() {
		return whoami;
	}

	public void setWhoami(String whoami) {
		this.whoami = whoami;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public void setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public String getOSVersion() {
		return OSVersion;
	}

	public void setOSVersion(String OSVersion) {
		this.OSVersion = OSVersion;
	}

	public int getCpuCount() {
		return cpuCount;
	}

	public void setCpuCount(int cpuCount) {
		this.cpuCount = cpuCount;
	}
}
