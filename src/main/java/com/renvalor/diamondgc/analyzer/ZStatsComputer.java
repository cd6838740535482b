/*
 * Reads the ZDetail of each event and gathers, per ZPhase, the timed runs with their start, which
 * is null when missing, in the order phases are first met. Per-phase stats and the pause and
 * concurrent split then come from the HeapStatsComputer helpers and are stored for the getters.
 * Which phases count as pauses is decided by ZPhase.isSTWPhase inside pauseAndConcurrentStats.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTimeGCWhen;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.z.ZPhase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Per-phase statistics of ZGC cycles; the Pause phases are the pauses, the rest concurrent work.
 */
public class ZStatsComputer extends BaseDiamondGCAnalyzer {
	private Map<ZPhase, GCTimeStats> phasesStats;
	private GCTimeStats pauseGCTimeStats;
	private GCTimeStats concurrentGCTimeStats;

	@Override
	public Map<ZPhase, GCTimeStats> doAnalyze(GCLog gcLog, HttpServletRequest request) {
		Map<ZPhase, List<GCTimeGCWhen>> phaseTimes = new LinkedHashMap<>();
		for (GCEvent event : gcLog.getGcEvents()) {
			// Events without Z detail add nothing.
			if (event.getZDetail() == null) {
				continue;
			}
			for (Map.Entry<ZPhase, GCPhaseDetail> phase : event.getZDetail().getPhases().entrySet()) {
				// Phases without a time are skipped, so they never appear in phasesStats.
				if (phase.getValue().getGcTime() != null) {
					phaseTimes.computeIfAbsent(phase.getKey(), k -> new ArrayList<>()).add(new GCTimeGCWhen(phase.getValue().getGcTime(),
							phase.getValue().getWhen() == null ? null : phase.getValue().getWhen().getWhen()));
				}
			}
		}
		phasesStats = new LinkedHashMap<>();
		for (Map.Entry<ZPhase, List<GCTimeGCWhen>> entry : phaseTimes.entrySet()) {
			phasesStats.put(entry.getKey(), HeapStatsComputer.timeStats(entry.getKey(), entry.getValue()));
		}
		GCTimeStats[] stats = HeapStatsComputer.pauseAndConcurrentStats(phaseTimes);
		pauseGCTimeStats = stats[0];
		concurrentGCTimeStats = stats[1];
		return phasesStats;
	}

	public Map<ZPhase, GCTimeStats> getPhasesStats() {
		return phasesStats;
	}

	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	public GCTimeStats getConcurrentGCTimeStats() {
		return concurrentGCTimeStats;
	}
}
