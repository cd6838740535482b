/*
 * Output bean of HDAnalysisOrchestrator. All five figures are text, so numbers reach it already
 * formatted, and each one stays null until its setter runs.
 */
package com.renvalor.heaphero.entity;

/**
 * The figures the first version of the heap dump report shows (heap-report.jsp).
 */
public class HDAnalysisResult {

	private String fileName;
	/**
	 * Heap size, object count and class count are filled from HelperUtil's heapSize, objectCount
	 * and classCount.
	 */
	private String heapSize;
	private String objectCount;
	private String classCount;
	/**
	 * Filled from HelperUtil.getWastedMemoryPercentage, after computeWastedMemory has run.
	 */
	private String wastedMemoryPercentage;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getHeapSize() {
		return heapSize;
	}

	public void setHeapSize(String heapSize) {
		this.heapSize = heapSize;
	}

	public String getObjectCount() {
		return objectCount;
	}

	public void setObjectCount(String objectCount) {
		this.objectCount = objectCount;
	}

	public String getClassCount() {
		return classCount;
	}

	public void setClassCount(String classCount) {
		this.classCount = classCount;
	}

	public String getWastedMemoryPercentage() {
		return wastedMemoryPercentage;
	}

	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}
}
