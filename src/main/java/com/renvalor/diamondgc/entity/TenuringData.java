/*
 * Built at one young collection with its survivor target and thresholds, then filled age by age
 * through addAge; getMaxTotalSizeInKb sums whatever ages were added.
 */
package com.renvalor.diamondgc.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The tenuring distribution printed at one young GC: desired survivor size, thresholds and the
 * bytes of each age (KB).
 */
public class TenuringData {
	private GCEventCalendar when;
	private Long desiredSurvivorSizeInKb;
	private int newThreshold;
	private int maxThreshold;
	/**
	 * LinkedHashMap keeps ages in the order added; adding an age again replaces its size.
	 */
	private final Map<Integer, Long> ageSizesInKb = new LinkedHashMap<>();

	public TenuringData(GCEventCalendar when, long desiredSurvivorSizeInKb, int newThreshold, int maxThreshold) {
		this.when = when;
		this.desiredSurvivorSizeInKb = desiredSurvivorSizeInKb;
		this.newThreshold = newThreshold;
		this.maxThreshold = maxThreshold;
	}

	public void addAge(int age, long sizeInKb) {
		ageSizesInKb.put(age, sizeInKb);
	}

	public GCEventCalendar getWhen() {
		return when;
	}

	public Long getDesiredSurvivorSizeInKb() {
		return desiredSurvivorSizeInKb;
	}

	public int getNewThreshold() {
		return newThreshold;
	}

	public int getMaxThreshold() {
		return maxThreshold;
	}

	public Map<Integer, Long> getAgeSizesInKb() {
		return ageSizesInKb;
	}

	/**
	 * Total size of all ages (KB).
	 */
	public Long getMaxTotalSizeInKb() {
		// Ages 1→100 and 2→50 give 150; no ages gives 0, never null.
		long total = 0;
		for (Long size : ageSizesInKb.values()) {
			total += size;
		}
		return total;
	}
}
