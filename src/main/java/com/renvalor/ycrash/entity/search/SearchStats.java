/*
 * Holds three name-to-count maps that the search code fills. Each starts as an empty TreeMap, so
 * keys are iterated in ascending string order, for example "app1" before "app2" before "b".
 */
package com.renvalor.ycrash.entity.search;

import java.util.Map;
import java.util.TreeMap;

/**
 * Incident counts of a search by app, by host and by month.
 */
public class SearchStats {

	private Map<String, Integer> appCountStats = new TreeMap<>();
	private Map<String, Integer> hostCountStats = new TreeMap<>();
	private Map<String, Integer> monthCountStats = new TreeMap<>();

	public Map<String, Integer> getAppCountStats() {
		return appCountStats;
	}

	/**
	 * A map passed in replaces the TreeMap, so its own ordering applies from then on; the same
	 * holds for the other two setters.
	 */
	public void setAppCountStats(Map<String, Integer> appCountStats) {
		this.appCountStats = appCountStats;
	}

	public Map<String, Integer> getHostCountStats() {
		return hostCountStats;
	}

	public void setHostCountStats(Map<String, Integer> hostCountStats) {
		this.hostCountStats = hostCountStats;
	}

	public Map<String, Integer> getMonthCountStats() {
		return monthCountStats;
	}

	public void setMonthCountStats(Map<String, Integer> monthCountStats) {
		this.monthCountStats = monthCountStats;
	}
}
