/*
 * An immutable value set through the constructor. Both percentages are held as strings, so any
 * rounding or formatting is done by whoever builds the object, and Gson writes them as JSON
 * strings rather than numbers.
 */
package com.renvalor.fastthread.api.pojo;

/**
 * A thread's CPU and memory use, in percent (API). Gson writes the field names as JSON keys.
 */
public class ThreadResource {

	private String threadName;
	private String cpuPercentage;
	private String memoryPercentage;

	public ThreadResource(String threadName, String cpuPercentage, String memoryPercentage) {
		this.threadName = threadName;
		this.cpuPercentage = cpuPercentage;
		this.memoryPercentage = memoryPercentage;
	}

	public String getThreadName() {
		return threadName;
	}

	public String getCpuPercentage() {
		return cpuPercentage;
	}

	public String getMemoryPercentage() {
		return memoryPercentage;
	}

}
