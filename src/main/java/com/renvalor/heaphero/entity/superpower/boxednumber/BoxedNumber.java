/*
 * Section bean of the performance report. detected is a primitive boolean that reads false until
 * set, while the text figures and the list of types read null.
 */
package com.renvalor.heaphero.entity.superpower.boxednumber;

import java.util.List;

/**
 * The boxed numbers section of the performance report.
 */
public class BoxedNumber {

	/**
	 * Kept apart from the figures, so a section can carry figures while detected is still false;
	 * nothing here ties them together.
	 */
	private boolean detected;
	private String wastedMemoryPercentage;
	private String wastedMemorySize;
	private String totalCount;
	/**
	 * Rows per boxed type, stored as the caller's list without copying.
	 */
	private List<TopBoxedNumberHistogram> topBoxedNumbers;

	public boolean isDetected() {
		return detected;
	}

	public void setDetected(boolean detected) {
		this.detected = detected;
	}

	public String getWastedMemoryPercentage() {
		return wastedMemoryPercentage;
	}

	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}

	public String getWastedMemorySize() {
		return wastedMemorySize;
	}

	public void setWastedMemorySize(String wastedMemorySize) {
		this.wastedMemorySize = wastedMemorySize;
	}

	public String getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}

	public List<TopBoxedNumberHistogram> getTopBoxedNumbers() {
		return topBoxedNumbers;
	}

	public void setTopBoxedNumbers(List<TopBoxedNumberHistogram> topBoxedNumbers) {
		this.topBoxedNumbers = topBoxedNumbers;
	}
}
