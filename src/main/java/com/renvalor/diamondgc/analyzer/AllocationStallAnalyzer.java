/*
 * Groups allocation-stall events by affected thread name and reduces each group to total, average
 * and maximum stall real time, one AllocationStallThread per thread. Events with no thread name
 * are dropped. The output follows HashMap iteration order, not input order.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.AllocationStallThread;
import com.renvalor.diamondgc.entity.SimpleEvent;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AllocationStallAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(AllocationStallAnalyzer.class);

	public static List<AllocationStallThread> aggregate(List<SimpleEvent> allocationStallEvents) {
		if (allocationStallEvents == null || allocationStallEvents.isEmpty()) {
			// Null or empty input gives Collections.emptyList(), which is immutable, so callers
			// cannot add to it.
			return (Collections.emptyList());
		}

		List<AllocationStallThread> result = new ArrayList<>();

		try {
			// group by affected thread
			Map<String, List<SimpleEvent>> groupedByThread = new HashMap<>();
			for (SimpleEvent e : allocationStallEvents) {
				if (e.getAffectedThread() == null) {
					continue;
				}
				groupedByThread.computeIfAbsent(e.getAffectedThread(), k -> new ArrayList<SimpleEvent>()).add(e);
			}

			// calculate total, average and max stall time for each thread
			for (Map.Entry<String, List<SimpleEvent>> entry : groupedByThread.entrySet()) {
				String threadName = entry.getKey();
				List<SimpleEvent> events = entry.getValue();

				float total = 0.0f;
				// Float.MIN_VALUE is the smallest positive float, not the most negative, so max
				// starts just above zero.
				float max = Float.MIN_VALUE;
				for (SimpleEvent e : events) {
					float stallTime = e.getGCTime().getRealTime();
					total += stallTime;
					if (stallTime > max) {
						max = stallTime;
					}
				}
				// computeIfAbsent always adds the event that created a group, so size is at least
				// 1; stalls 2, 4 and 6 give total 12, avg 4 and max 6.
				float avg = total / events.size();

				AllocationStallThread stallThread = new AllocationStallThread();
				stallThread.setAffectedThread(threadName);
				stallThread.setTotalStallTime(total);
				stallThread.setAvgStallTime(avg);
				stallThread.setMaxStallTime(max);
				result.add(stallThread);
			}
		} catch (Exception e) {
			// On failure the list still holds the threads finished so far and is returned as is.
			s_logger.error("Failed in aggregate(): " + ExceptionUtil.getBriefDetails(e));
		}

		return result;
	}
}
