/*
 * Maps each event to a G1Phase through G1GCStatsComputer.toG1Phase and collects each phase's time
 * and start, keeping phases in the order they are first seen. Each phase's list then becomes stats
 * through HeapStatsComputer.timeStats, and pauseAndConcurrentStats splits all times into pause and
 * concurrent totals. Results are kept in fields for the getters, which return null until doAnalyze
 * has run.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeGCWhen;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.g1.G1Phase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Per-phase statistics of a unified G1 log: young (incl. mixed), initial mark, remark, cleanup and full pauses, and the concurrent marking cycles.
 */
public class Java9G1GCStatsComputer extends BaseDiamondGCAnalyzer {
	private Map<G1Phase, GCTimeStats> phasesStats;
	private GCTimeStats pauseGCTimeStats;
	private GCTimeStats concurrentGCTimeStats;

	@Override
	public Map<G1Phase, GCTimeStats> doAnalyze(GCLog gcLog, HttpServletRequest request) {
		Map<G1Phase, List<GCTimeGCWhen>> phaseTimes = new LinkedHashMap<>();
		for (GCEvent event : gcLog.getGcEvents()) {
			G1Phase phase = G1GCStatsComputer.toG1Phase(event.getGCEventSubType(), event.getGcEventType());
			if (phase != null && event.getGcTime() != null) {
				// A stop-the-world phase uses its stop-the-world time when the log gives one, and
				// its real time otherwise. Concurrent phases always use real time. The chosen
				// value is wrapped in a new GCTime together with the event's start.
				phaseTimes.computeIfAbsent(phase, k -> new ArrayList<>()).add(new GCTimeGCWhen(new GCTime(phase.isSTWPhase() && event.getGcTime().getSTWTime() != null
						? event.getGcTime().getSTWTime() : event.getGcTime().getRealTime()), event.getWhen()));
			}
		}
		phasesStats = new LinkedHashMap<>();
		for (Map.Entry<G1Phase, List<GCTimeGCWhen>> entry : phaseTimes.entrySet()) {
			phasesStats.put(entry.getKey(), HeapStatsComputer.timeStats(entry.getKey(), entry.getValue()));
		}
		GCTimeStats[] stats = HeapStatsComputer.pauseAndConcurrentStats(phaseTimes);
		pauseGCTimeStats = stats[0];
		concurrentGCTimeStats = stats[1];
		return phasesStats;
	}

	public Map<G1Phase, GCTimeStats> getPhasesStats() {
		return phasesStats;
	}

	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	public GCTimeStats getConcurrentGCTimeStats() {
		return concurrentGCTimeStats;
	}
}
