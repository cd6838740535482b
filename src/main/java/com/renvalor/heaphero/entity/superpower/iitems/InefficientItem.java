/*
 * Holds one inefficient-container section. SuperPowerParser.inefficient builds it the same way for
 * collections, object arrays and primitive arrays. Only the BadContainerStats and the counts and
 * rows passed in differ between the three.
 */
package com.renvalor.heaphero.entity.superpower.iitems;

import java.util.List;

/**
 * An inefficient collections/arrays section of the performance report.
 */
public class InefficientItem {

	/**
	 * Comes from helper.isIneffficiencyDetected applied to the section's BadContainerStats.
	 */
	private boolean detected;
	/**
	 * Percentage and size both come from stats.ovhd, one through generator.f.percentText and the
	 * other through HelperUtil.convertSize.
	 */
	private String wastedMemoryPercentage;
	private String wastedMemorySize;
	/**
	 * Both counts arrive already as text from the HelperUtil count methods for the matching
	 * container kind.
	 */
	private String totalCount;
	private String inefficientCount;
	private List<TopInefficientHistogram> topInefficient;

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

	public String getInefficientCount() {
		return inefficientCount;
	}

	public void setInefficientCount(String inefficientCount) {
		this.inefficientCount = inefficientCount;
	}

	public List<TopInefficientHistogram> getTopInefficient() {
		return topInefficient;
	}

	public void setTopInefficient(List<TopInefficientHistogram> topInefficient) {
		this.topInefficient = topInefficient;
	}
}
