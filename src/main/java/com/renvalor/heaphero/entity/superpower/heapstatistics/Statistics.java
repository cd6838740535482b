/*
 * Carries the headline figures of the performance report, filled once in SuperPowerParser.parse
 * and wrapped as the single row of the statistics page. All values are display text.
 */
package com.renvalor.heaphero.entity.superpower.heapstatistics;

/**
 * Overall figures of a heap dump (first row of the statistics section).
 */
public class Statistics {

	private String totalSize;
	private String classCount;
	private String objectCount;
	/**
	 * Holds the number of entries in hs.heap.threadStacksTable, turned into text with
	 * String.valueOf.
	 */
	private String threadCount;
	/**
	 * SuperPowerParser fills both wasted totals from HelperUtil only after
	 * helper.computeWastedMemory() has been called.
	 */
	private String totalWastedMemoryPercentage;
	private String totalWastedMemorySize;

	public String getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}

	public String getClassCount() {
		return classCount;
	}

	public void setClassCount(String classCount) {
		this.classCount = classCount;
	}

	public String getObjectCount() {
		return objectCount;
	}

	public void setObjectCount(String objectCount) {
		this.objectCount = objectCount;
	}

	public String getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(String threadCount) {
		this.threadCount = threadCount;
	}

	public String getTotalWastedMemoryPercentage() {
		return totalWastedMemoryPercentage;
	}

	public void setTotalWastedMemoryPercentage(String totalWastedMemoryPercentage) {
		this.totalWastedMemoryPercentage = totalWastedMemoryPercentage;
	}

	public String getTotalWastedMemorySize() {
		return totalWastedMemorySize;
	}

	public void setTotalWastedMemorySize(String totalWastedMemorySize) {
		this.totalWastedMemorySize = totalWastedMemorySize;
	}
}
