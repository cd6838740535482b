/*
 * Mutable holder of text fields for the summary: the time window, created and promoted totals with
 * their rates, then count, reclaimed size, total, average, standard deviation, minimum, maximum
 * and interval figures, once for minor and once for full GCs. Lombok generates a getter and setter
 * for each field.
 */
package com.renvalor.diamondgc.api.pojo;

import lombok.Getter;
import lombok.Setter;

/**
 * GC statistics of the API response, every value formatted as text.
 */
@Getter
@Setter
public class GCStatistics {
	private String startTimestamp;
	private String endTimestamp;
	private String measurementDuration;
	private String totalCreatedBytes;
	private String totalPromotedSize;
	private String avgAllocationRate;
	private String avgPromotionRate;
	private String minorGCCount;
	private String minorGCReclaimedSize;
	private String minorGCTotalTime;
	private String minorGCAvgTime;
	private String minorGCAvgTimeStdDeviation;
	/**
	 * The field spelling "MinTIme" carries into the generated accessor names, so renaming it
	 * changes them.
	 */
	private String minorGCMinTIme;
	private String minorGCMaxTime;
	private String minorGCIntervalAvgTime;
	private String fullGCCount;
	private String fullGCReclaimedSize;
	private String fullGCTotalTime;
	private String fullGCAvgTime;
	private String fullGCAvgTimeStdDeviation;
	private String fullGCMinTIme;
	private String fullGCMaxTime;
	private String fullGCIntervalAvgTime;
}
