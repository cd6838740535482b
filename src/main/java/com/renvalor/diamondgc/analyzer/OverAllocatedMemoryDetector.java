/*
 * Estimates how much of the JVM heap could be trimmed, from heap occupancy after each GC event.
 * doAnalyze first returns a flag-only stats object for logs spanning a day or less, logs with
 * jstat metrics, results already flagged for leaks or consecutive full GCs, and logs with fewer
 * than ten events. Otherwise it gathers end heap sizes via getDataPoint, averages them with
 * computeAverage, takes percentiles with calculatePercentiles and expresses them against the
 * current heap size. setResult must run before doAnalyze, because the screening reads the shared
 * result field; computePercentage formats the stored figures.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OverAllocatedMemoryStats;
import com.renvalor.diamondgc.reporter.ConsecutiveFullGCHTMLBuilder;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OverAllocatedMemoryDetector extends BaseDiamondGCAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(OverAllocatedMemoryDetector.class);
	private GCAnalysisResult result;
	/**
	 * Sentinel for an event without a usable end heap size; computeAverage and
	 * calculatePercentiles drop it before doing any arithmetic.
	 */
	public static final long INVALID_DATA_POINT = -1;

	@Override
	public OverAllocatedMemoryStats doAnalyze(GCLog gcLog, HttpServletRequest request) {
		long durationMs;
		try {
			durationMs = GCUtil.rawJVMDuration(gcLog);
			// if gc log covers no more than a day (in ms), dont compute
			if (durationMs <= 86400000L) {
				return new OverAllocatedMemoryStats(Boolean.FALSE, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
			}
			// logs with jstat metrics are skipped
			if (gcLog.getJstatMetrics() != null) {
				return new OverAllocatedMemoryStats(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);
			}
			// skip when a memory leak or consecutive full GCs were detected
			if (result.isMemoryLeak() || result.isMetaSpaceMemoryLeak() || ConsecutiveFullGCHTMLBuilder.isConsecutiveFullGC(result)) {
				return new OverAllocatedMemoryStats(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);
			}
			// too few gc events to compute from
			if (gcLog.getGcEvents().size() < 10) {
				return new OverAllocatedMemoryStats(Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.FALSE);
			}
			long[] dataPoints = new long[gcLog.getGcEvents().size()];
			for (int i = 0; i < gcLog.getGcEvents().size(); i++) {
				dataPoints[i] = getDataPoint(gcLog, i);
			}
			long averageUsage = computeAverage(dataPoints);
			if (averageUsage == INVALID_DATA_POINT) {
				return new OverAllocatedMemoryStats(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
			}
			// Element 0 is the 90th percentile and element 1 the 95th, so the "upper" reducible
			// percent, taken from the higher occupancy, is the smaller one.
			long[] percentiles = calculatePercentiles(dataPoints);
			long lowerBoundValue = percentiles[0];
			long upperBoundValue = percentiles[1];
			// Held as a double so the ratios below are not integer divisions.
			double currentHeapSize = result.getJVMHeapStats().getOverallSize().longValue();
			double reducibleLowerPercent = Math.round(((currentHeapSize - lowerBoundValue) / currentHeapSize) * 100);
			double reducibleUpperPercent = Math.round(((currentHeapSize - upperBoundValue) / currentHeapSize) * 100);
			// Example: heap 1000 and 95th percentile 800 give (1000-800)/1000*100 = 20, which
			// exceeds 15, so reduction is suggested.
			boolean canReduceMem = reducibleUpperPercent > 15;
			OverAllocatedMemoryStats oamStats = new OverAllocatedMemoryStats(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
			oamStats.setCanReduceMem(canReduceMem);
			oamStats.setAllMemoryAverage(averageUsage);
			oamStats.setReducibleUpperPercent(reducibleUpperPercent);
			oamStats.setReducibleLowerPercent(reducibleLowerPercent);
			return oamStats;
		} catch (Exception e) {
			s_logger.error("Failed to analyze: " + ExceptionUtil.getDetails(e));
		}
		return new OverAllocatedMemoryStats(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE);
	}

	public static long[] calculatePercentiles(long[] data) {
		List<Long> validData = Arrays.stream(data)
				.filter(point -> point != INVALID_DATA_POINT)
				.boxed()
				.collect(Collectors.toList());
		if (validData.isEmpty()) {
			return new long[]{INVALID_DATA_POINT, INVALID_DATA_POINT};
		}
		Collections.sort(validData);
		// Nearest-rank percentile: with 10 valid points, index90 = ceil(9.0)-1 = 8 and index95 =
		// ceil(9.5)-1 = 9.
		int index90 = (int) Math.ceil(0.90 * validData.size()) - 1;
		int index95 = (int) Math.ceil(0.95 * validData.size()) - 1;
		long percentile90 = validData.get(Math.max(0, index90));
		long percentile95 = validData.get(Math.max(0, index95));
		return new long[]{percentile90, percentile95};
	}

	/**
	 * Heap size after the gc event at the given index, or INVALID_DATA_POINT if unavailable.
	 */
	public long getDataPoint(GCLog gcLog, int counter) {
		try {
			return gcLog.getGcEvents().get(counter).getOverallSize().getEndHeapSize();
		} catch (Exception e) {
			// Any failure here, such as an out-of-range index or missing size data, becomes the
			// sentinel instead of aborting the loop.
			return INVALID_DATA_POINT;
		}
	}

	public static long computeAverage(long[] data) {
		if (data.length < 3) {
			return INVALID_DATA_POINT;
		}

		long sum = 0;
		int count = 0;

		for (long point : data) {
			if (point != INVALID_DATA_POINT) {
				sum += point;
				count++;
			}
		}

		// Integer division truncates the mean; if every point was the sentinel, the sentinel is
		// returned.
		return count > 0 ? (sum / count) : INVALID_DATA_POINT;
	}

	public static String computePercentage(GCAnalysisResult result) {
		try {
			OverAllocatedMemoryStats oamStats = result.getOverAllocatedMemoryStats();
			double difference = oamStats.getReducibleUpperPercent() - oamStats.getReducibleLowerPercent();

			// Close percentages collapse to one figure: 20 and 28 give "20%", while 20 and 35 give
			// "20% - 35%". Errors yield an empty string.
			return Math.abs(difference) <= 10 ? String.format("%.0f%%", oamStats.getReducibleUpperPercent()) :
					String.format("%.0f%% - %.0f%%", oamStats.getReducibleUpperPercent(), oamStats.getReducibleLowerPercent());
		} catch (Exception e) {
			s_logger.error("Failed to compute Percentage: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	public void setResult(GCAnalysisResult result) {
		this.result = result;
	}
}
