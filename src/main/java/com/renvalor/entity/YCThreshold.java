/*
 * Mutable per-organization, per-application threshold record: the GC, CPU, memory, disk,
 * thread-CPU and socket-thread limits are kept as strings alongside a generic-error flag. The two
 * constructors differ only in whether socketThreadsSize is set, and every field also has a plain
 * getter and setter.
 */
package com.renvalor.entity;

public class YCThreshold {
	private int orgId;
	private String appName;
	/**
	 * Limits are stored as the text supplied; nothing here parses, range-checks or trims them, so
	 * readers must convert them and cope with null or non-numeric values.
	 */
	private String gcPauseTimeLimit;
	private String gcThroughputLimit;
	private String cpuPercentageLimit;
	private String memoryPercentageLimit;
	private String diskPercentageLimit;
	/**
	 * Defaults to false when the no-argument constructor is used.
	 */
	private boolean genericError;
	private String threadCpuPercentage;
	private String socketThreadsSize;
	
	public YCThreshold() {
		
	}
	
	/**
	 * Leaves socketThreadsSize null; threadCpuPercentage is the last String argument before the
	 * boolean.
	 */
	public YCThreshold(int orgId, String appName, String gcPauseTimeLimit, String gcThroughputLimit,
			String cpuPercentageLimit, String memoryPercentageLimit, String diskPercentageLimit,String threadCpuPercentage,
			boolean genericError) {
		super();
		this.orgId = orgId;
		this.appName = appName;
		this.gcPauseTimeLimit = gcPauseTimeLimit;
		this.gcThroughputLimit = gcThroughputLimit;
		this.cpuPercentageLimit = cpuPercentageLimit;
		this.memoryPercentageLimit = memoryPercentageLimit;
		this.diskPercentageLimit = diskPercentageLimit;
		this.threadCpuPercentage = threadCpuPercentage;
		this.genericError = genericError;
	}	
	/**
	 * Takes socketThreadsSize between threadCpuPercentage and genericError; since eight
	 * consecutive parameters are Strings, swapping two of them still compiles and silently stores
	 * values in the wrong fields.
	 */
	public YCThreshold(int orgId, String appName, String gcPauseTimeLimit, String gcThroughputLimit,
			String cpuPercentageLimit, String memoryPercentageLimit, String diskPercentageLimit,String threadCpuPercentage,String socketThreadsSize,
			boolean genericError) {
		super();
		this.orgId = orgId;
		this.appName = appName;
		this.gcPauseTimeLimit = gcPauseTimeLimit;
		this.gcThroughputLimit = gcThroughputLimit;
		this.cpuPercentageLimit = cpuPercentageLimit;
		this.memoryPercentageLimit = memoryPercentageLimit;
		this.diskPercentageLimit = diskPercentageLimit;
		this.threadCpuPercentage = threadCpuPercentage;
		this.genericError = genericError;
		this.socketThreadsSize = socketThreadsSize;
	}
	
	public int getOrgId() {
		return orgId;
	}
	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getGcPauseTimeLimit() {
		return gcPauseTimeLimit;
	}
	public void setGcPauseTimeLimit(String gcPauseTimeLimit) {
		this.gcPauseTimeLimit = gcPauseTimeLimit;
	}
	public String getGcThroughputLimit() {
		return gcThroughputLimit;
	}
	public void setGcThroughputLimit(String gcThroughputLimit) {
		this.gcThroughputLimit = gcThroughputLimit;
	}
	public String getCpuPercentageLimit() {
		return cpuPercentageLimit;
	}
	public void setCpuPercentageLimit(String cpuPercentageLimit) {
		this.cpuPercentageLimit = cpuPercentageLimit;
	}
	public String getMemoryPercentageLimit() {
		return memoryPercentageLimit;
	}
	public void setMemoryPercentageLimit(String memoryPercentageLimit) {
		this.memoryPercentageLimit = memoryPercentageLimit;
	}
	public String getDiskPercentageLimit() {
		return diskPercentageLimit;
	}
	public void setDiskPercentageLimit(String diskPercentageLimit) {
		this.diskPercentageLimit = diskPercentageLimit;
	}

	public boolean isGenericError() {
		return genericError;
	}
	public void setGenericError(boolean genericError) {
		this.genericError = genericError;
	}
	/**
	 * Set by both constructors together with the other limits, though its name lacks the Limit
	 * suffix.
	 */
	public String getThreadCpuPercentage(){
		return threadCpuPercentage;
	}
	public void setThreadCpuPercentage(String threadCpuPercentage){
		this.threadCpuPercentage=threadCpuPercentage;
	}
	/**
	 * Null for instances made with the no-argument or nine-argument constructor until set here.
	 */
	public String getSocketThreadsSize() {
		return socketThreadsSize;
	}
	public void setSocketThreadsSize(String socketThreadsSize) {
		this.socketThreadsSize = socketThreadsSize;
	}
}
