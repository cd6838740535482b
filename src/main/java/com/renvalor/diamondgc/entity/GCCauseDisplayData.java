/*
 * Holds one cause's table row, with times already formatted as text, plus the raw total time and
 * the percentage. The four-argument constructor leaves the three time strings null and percentage
 * and rawTotalTime at 0. The full constructor chains to it and then fills them.
 */
package com.renvalor.diamondgc.entity;

/**
 * One row of the GC cause table: the cause's key (oGCCauseType) and display text, its description,
 * count and formatted times.
 */
public class GCCauseDisplayData {
	/**
	 * Key form of the cause, which toString uses; gcCauseType holds the text shown to users.
	 */
	private String oGCCauseType;
	private String gcCauseType;
	private String description;
	private long count;
	private String avgTime;
	private String maxTime;
	private String totalTime;
	private float percentage;
	private float rawTotalTime;

	public GCCauseDisplayData(String oGCCauseType, String gcCauseType, String description, long count) {
		this.oGCCauseType = oGCCauseType;
		this.gcCauseType = gcCauseType;
		this.description = description;
		this.count = count;
	}

	public GCCauseDisplayData(String oGCCauseType, String gcCauseType, String description, long count, String avgTime,
			String maxTime, String totalTime, float percentage, float rawTotalTime) {
		this(oGCCauseType, gcCauseType, description, count);
		this.avgTime = avgTime;
		this.maxTime = maxTime;
		this.totalTime = totalTime;
		this.percentage = percentage;
		this.rawTotalTime = rawTotalTime;
	}

	public String getoGCCauseType() {
		return oGCCauseType;
	}

	public String getGcCauseType() {
		return gcCauseType;
	}

	public String getDescription() {
		return description;
	}

	public long getCount() {
		return count;
	}

	public String getAvgTime() {
		return avgTime;
	}

	public String getMaxTime() {
		return maxTime;
	}

	public String getTotalTime() {
		return totalTime;
	}

	public float getPercentage() {
		return percentage;
	}

	public float getRawTotalTime() {
		return rawTotalTime;
	}

	@Override
	public String toString() {
		// Only the key and count appear, so two rows with equal keys and counts print alike.
		return oGCCauseType + ":" + count;
	}
}
