/*
 * Summarizes a list of GC pause times into a GCTimeStats holding the total, average, minimum,
 * maximum, the individual times and their count. The GCTime-list overload collects each non-null
 * entry's real time into a float list and delegates to computeGCTimeStatsInFloat. The phase
 * overload then tags that result with a GCPhase. Exceptions are logged and turned into a null
 * result, which the phase overload passes through unchanged.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCPhase;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCTimeStatsComputer {
	private static final Logger s_logger = LogManager.getLogger(GCTimeStatsComputer.class);

	public static GCTimeStats computeGCTimeStats(GCPhase phase,
			List<GCTime> gcTimes) {
		// A null result, from null input or a caught exception, is returned as null without
		// setting a phase.
		GCTimeStats gcTimeStats = computeGCTimeStats(gcTimes);
		if (gcTimeStats != null) {
			gcTimeStats.setGCPhase(phase);
			return gcTimeStats;
		}
		return null;
	}
	
	public static GCTimeStats computeGCTimeStats(List<GCTime> gcTimes) {
		try {
			if (gcTimes == null) {
				return null;
			}
			List <Float> allTimes = new ArrayList<Float>();
			for (GCTime gcTime : gcTimes) {
				if (gcTime != null) {
					// Only the real time is summarized, and null entries are skipped, so the count
					// passed on covers non-null GCTime objects only.
					allTimes.add(gcTime.getRealTime());
				}
			}
			return computeGCTimeStatsInFloat(allTimes);
		}
		catch(Exception e) {
			s_logger.error("Failed to computeGCTimeStats: "+ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static GCTimeStats computeGCTimeStatsInFloat(List<Float> gcTimes) {
		try {
			float totalTime = 0.0f;
			float avgTime = 0.0f;
			float stdDevTime = 0.0f;
			// The minimum and maximum start at sentinel values so that the first time replaces
			// them; if none does, they are reset to zero below.
			float minTime = Float.MAX_VALUE;
			float maxTime = Float.MIN_VALUE;
			List<Float> allTimes = new ArrayList<Float>();
			for (Float time : gcTimes) {
				try {
					allTimes.add(time);
					totalTime += time;
					if (time < minTime) {
						minTime = time;
					}
					if (time > maxTime) {
						maxTime = time;
					}
				}
				catch (Exception e) {
					s_logger.error("Failed to computeGCTimeStatsInFloat: "+ExceptionUtil.getBriefDetails(e));
				}
			}
			// For example, times 2.0, 4.0 and 6.0 give a total of 12.0 and an average of 4.0.
			avgTime = totalTime/ (float) gcTimes.size();
			if (minTime == Float.MAX_VALUE) {
				minTime = 0.0f;
			}
			if (maxTime == Float.MIN_VALUE) {
				maxTime = 0.0f;
			}
			// The standard deviation argument is passed as zero.
			return new GCTimeStats(totalTime, avgTime, 0.0f, minTime, maxTime,
					allTimes, gcTimes.size());
		}
		catch(ArithmeticException ae) {
			s_logger.error("Failed in computeGcTimeStatsInFloat due to Arthimetic Exception");
		}
		catch(Exception e) {
			s_logger.error("Failed to computeGCTimeStatsInFloat: "+ExceptionUtil.getDetails(e));
		}
		return null;
	}

}
