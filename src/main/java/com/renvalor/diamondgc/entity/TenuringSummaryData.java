/*
 * Mutable summary filled by callers. The age map is returned live and is a TreeMap, so ages
 * iterate in ascending order; survivorSize stays null and maxThreshold stays 0 until set.
 */
package com.renvalor.diamondgc.entity;

import java.util.Map;
import java.util.TreeMap;

/**
 * Summary of a log's tenuring distributions: per age averages, the survivor size and the largest
 * max tenuring threshold seen.
 */
public class TenuringSummaryData {
	private final Map<Integer, CumulativeAgeData> cumulativeAgeDatas = new TreeMap<>();
	private Float survivorSize;
	private int maxThreshold;

	public Map<Integer, CumulativeAgeData> getCumulativeAgeDatas() {
		return cumulativeAgeDatas;
	}

	public Float getSurvivorSize() {
		return survivorSize;
	}

	public void setSurvivorSize(Float survivorSize) {
		this.survivorSize = survivorSize;
	}

	public int getMaxThreshold() {
		return maxThreshold;
	}

	public void setMaxThreshold(int maxThreshold) {
		this.maxThreshold = maxThreshold;
	}
}
