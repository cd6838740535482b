/*
 * Copies the problems and three KPI figures out of a GC analysis response into text fields for the
 * comparison report.
 */
package com.renvalor.ycrash.entity.gc;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.api.pojo.KPI;

import java.util.List;

/**
 * The GC figures the comparison report shows: problems, throughput and pause times (ms).
 */
public class YCrashGCResult {

	private List<String> problem;
	private String throughput;
	private String avgPauseTime;
	private String maxPauseTime;

	/**
	 * gcResponse must not be null. When the KPI is null, or one of its values is, the matching
	 * field stays null; a value such as 99.5 becomes the text "99.5" through String.valueOf.
	 */
	public YCrashGCResult(GCEasyJSONResponse gcResponse) {
		problem = gcResponse.getProblem();
		KPI kpi = gcResponse.getGcKPI();
		if (kpi != null) {
			throughput = kpi.getThroughputPercentage() != null ? String.valueOf(kpi.getThroughputPercentage()) : null;
			avgPauseTime = kpi.getAveragePauseTime() != null ? String.valueOf(kpi.getAveragePauseTime()) : null;
			maxPauseTime = kpi.getMaxPauseTime() != null ? String.valueOf(kpi.getMaxPauseTime()) : null;
		}
	}

	public List<String> getProblem() {
		return problem;
	}

	public String getThroughput() {
		return throughput;
	}

	public String getAvgPauseTime() {
		return avgPauseTime;
	}

	public String getMaxPauseTime() {
		return maxPauseTime;
	}
}
