/*
 * Holds one duplicates section of the performance report, filled in SuperPowerParser.parse: the
 * detected flag and both wasted-memory texts come from its duplicates helper, and each section
 * then sets its own counts and histograms. Every figure is stored as display text rather than as a
 * number.
 */
package com.renvalor.heaphero.entity.superpower.ditems;

import java.util.List;

/**
 * A duplicates section of the performance report (strings, objects or primitive arrays).
 */
public class DuplicateItem {

	private boolean detected;
	/**
	 * Both wasted fields come from the same overhead value: this one through
	 * generator.f.percentText and wastedMemorySize through HelperUtil.convertSize.
	 */
	private String wastedMemoryPercentage;
	private String wastedMemorySize;
	/**
	 * Only the strings section sets totalCount and uniqueCount; the objects and primitive-array
	 * sections leave them null and set duplicateCount instead.
	 */
	private String totalCount;
	private String uniqueCount;
	private String duplicateCount;
	private List<TopDuplicateHistogram> topDuplicates;
	/**
	 * Left null for duplicate strings; only the objects and primitive-array sections fill a
	 * per-type histogram.
	 */
	private List<DuplicateTypeHistogram> typeHistogram;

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

	public String getUniqueCount() {
		return uniqueCount;
	}

	public void setUniqueCount(String uniqueCount) {
		this.uniqueCount = uniqueCount;
	}

	public String getDuplicateCount() {
		return duplicateCount;
	}

	public void setDuplicateCount(String duplicateCount) {
		this.duplicateCount = duplicateCount;
	}

	public List<TopDuplicateHistogram> getTopDuplicates() {
		return topDuplicates;
	}

	public void setTopDuplicates(List<TopDuplicateHistogram> topDuplicates) {
		this.topDuplicates = topDuplicates;
	}

	public List<DuplicateTypeHistogram> getTypeHistogram() {
		return typeHistogram;
	}

	public void setTypeHistogram(List<DuplicateTypeHistogram> typeHistogram) {
		this.typeHistogram = typeHistogram;
	}
}
