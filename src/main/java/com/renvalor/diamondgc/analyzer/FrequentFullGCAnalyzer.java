/*
 * Counts the full GCs that have a timestamp and averages the gaps over their span. Three full GCs
 * at 0, 4 and 12 minutes give 720000 / 2 = 360000 ms, which is under the 600000 ms limit, so the
 * result is true.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;

import javax.servlet.http.HttpServletRequest;

/**
 * Full GCs are frequent when there are at least MIN_FULL_GC_COUNT of them and they came on average
 * less than MAX_AVG_INTERVAL_MS apart.
 */
public class FrequentFullGCAnalyzer extends BaseDiamondGCAnalyzer {
	public static final int MIN_FULL_GC_COUNT = 3;
	public static final long MAX_AVG_INTERVAL_MS = 10 * 60 * 1000L;

	@Override
	public Boolean doAnalyze(GCLog gcLog, HttpServletRequest request) {
		int count = 0;
		long first = -1, last = -1;
		for (GCEvent event : gcLog.getGcEvents()) {
			// Full GCs without a timestamp are not counted.
			if (event.getGcEventType() != GCEventType.FULL || event.getWhen() == null) {
				continue;
			}
			count++;
			last = event.getWhen().getTimeInMillis();
			if (first == -1) {
				first = last;
			}
		}
		// The && stops count - 1 from ever being zero here. The span is the last timestamp seen
		// minus the first, in log order, and the division is integer division.
		return count >= MIN_FULL_GC_COUNT && (last - first) / (count - 1) < MAX_AVG_INTERVAL_MS;
	}

	@Override
	public Object analyze(GCLog gcLog, HttpServletRequest request) {
		Object result = super.analyze(gcLog, request);
		// A failed run gives FALSE, never null.
		return result == null ? Boolean.FALSE : result;
	}
}
