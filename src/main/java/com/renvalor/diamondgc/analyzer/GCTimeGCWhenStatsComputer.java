/*
 * Reduces a list of GC-time/GC-when pairs to one GCTimeStats: total, average, minimum and maximum
 * real time, every time in input order, the count of valid entries, and an average GC interval
 * taken from AvgGCIntervalCounter. The phase overload delegates and tags the result with its
 * phase. Null entries and entries without a GC time are skipped. Failures on a single entry are
 * logged and the loop continues; any other failure yields null.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCPhase;
import com.renvalor.diamondgc.entity.GCTimeGCWhen;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Statistics;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCTimeGCWhenStatsComputer {

	private static final Logger s_logger = LogManager.getLogger(GCTimeStatsComputer.class);

	public static GCTimeStats computeGCTimeStats(GCPhase phase, List<GCTimeGCWhen> gcTimesGCWhens) {
		GCTimeStats gcTimeStats  = computeGCTimeStats(gcTimesGCWhens);
		if (gcTimeStats != null) {
			// A null result from a failed computation is passed back untagged.
			gcTimeStats.setGCPhase(phase);
			return gcTimeStats;
		}
		return null;
	}

	/**
	 * this method returns the GCTimeStats object
	 * 
	 * @param gcTimesGCWhens
	 * @return the computed stats, or null on failure
	 */
	public static GCTimeStats computeGCTimeStats(List<GCTimeGCWhen> gcTimesGCWhens) {
		try {
			float totalTime = 0.0f;
			float avgTime = 0.0f;
			float stdDevTime = 0.0f;
			float minTime = Float.MAX_VALUE;
			// Float.MIN_VALUE is the smallest positive float, so this sentinel sits just above
			// zero, not below every value.
			float maxTime = Float.MIN_VALUE;

			List<Float> allTimes = new ArrayList<Float>();
			int validEvents = 0;
			AvgGCIntervalCounter avgGCIntervalCounter = new AvgGCIntervalCounter();

			for (GCTimeGCWhen gcTimeGCWhen : gcTimesGCWhens) {
				try {
					if (gcTimeGCWhen == null || gcTimeGCWhen.getGcTime() == null) {
						continue;
					}

					// Only entries passing the null checks are counted, so this count, not the
					// list size, is the divisor for the average.
					validEvents++;
					float realTime = gcTimeGCWhen.getGcTime().getRealTime();
					allTimes.add(realTime);
					totalTime += realTime;
					if (realTime < minTime)
						minTime = realTime;

					if (realTime > maxTime)
						maxTime = realTime;

					avgGCIntervalCounter.addGCInterval(gcTimeGCWhen.getGcWhen());
				} catch (Exception e) {
					s_logger.error("Failed to computeGCTimeStatsInFloat: " + ExceptionUtil.getBriefDetails(e));
				}
			}

			// Times 10, 20 and 30 give 60 / 3 = 20; with no valid entries this is float 0 / 0,
			// which is NaN, not an exception.
			avgTime = totalTime / validEvents;

			// The sentinels survive only when no entry changed them, and are then reported as 0.
			if (minTime == Float.MAX_VALUE)
				minTime = 0;

			if (maxTime == Float.MIN_VALUE)
				maxTime = 0;

			GCTimeStats gcTimeStats = new GCTimeStats(totalTime, avgTime, stdDevTime, minTime, maxTime, allTimes, validEvents);

			String avgInterval = Statistics.computeAvgTime(avgGCIntervalCounter.getTotalGCInterval(),
					avgGCIntervalCounter.getValidGCIntervalCount(), Boolean.FALSE);
			
			gcTimeStats.setAvgInterval(avgInterval);
			// The interval is also rounded to a whole number and kept as a long, alongside the
			// formatted string.
			long avgTimeInteralLong = (long) Math
					.round((avgGCIntervalCounter.getTotalGCInterval() / avgGCIntervalCounter.getValidGCIntervalCount()));
			gcTimeStats.setAvgTimeIntervalLong(avgTimeInteralLong);
			return gcTimeStats;
		} catch (Exception e) {
			s_logger.error("Failed to computeGCTimeStatsInFloat: " + ExceptionUtil.getDetails(e));
			// A null input list fails the for-each with NullPointerException and ends here,
			// returning null.
			return null;
		}
	}
}
