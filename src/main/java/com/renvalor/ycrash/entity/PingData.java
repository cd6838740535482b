/*
 * Keeps ping round-trip times as text with their unit, plus the numbers of the RCA report items
 * tied to them.
 */
package com.renvalor.ycrash.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Round-trip times of the ping artifact (e.g. "0.045 ms") and the RCA report items raised on them.
 */
public class PingData {

	/**
	 * Both lists start empty rather than null, though the setters may replace them with null.
	 */
	private List<String> times = new ArrayList<>();
	private List<Integer> rcaReportPingItems = new ArrayList<>();

	public List<String> getTimes() {
		return times;
	}

	public void setTimes(List<String> times) {
		this.times = times;
	}

	public List<Integer> getRcaReportPingItems() {
		return rcaReportPingItems;
	}

	public void setRcaReportPingItems(List<Integer> rcaReportPingItems) {
		this.rcaReportPingItems = rcaReportPingItems;
	}
}
