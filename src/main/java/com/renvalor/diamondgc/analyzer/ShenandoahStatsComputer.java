/*
 * Only events whose detail is a ShenandoahParser.PhasesDetail contribute. Each named phase that
 * has a time adds one run, holding its time and its start, with the start null when missing. Runs
 * are grouped by NamedPhase, in the order names are first seen. The rest follows the other phase
 * computers: per-phase stats come from HeapStatsComputer.timeStats and the pause and concurrent
 * totals from pauseAndConcurrentStats, both kept in fields for the getters.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhase;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTimeGCWhen;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.parser.ShenandoahParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Per-phase statistics of Shenandoah cycles, by the phase names the log prints; the Pause phases are the pauses.
 */
public class ShenandoahStatsComputer extends BaseDiamondGCAnalyzer {
	private Map<GCPhase, GCTimeStats> phasesStats;
	private GCTimeStats pauseGCTimeStats;
	private GCTimeStats concurrentGCTimeStats;

	@Override
	public Map<GCPhase, GCTimeStats> doAnalyze(GCLog gcLog, HttpServletRequest request) {
		Map<GCPhase, List<GCTimeGCWhen>> phaseTimes = new LinkedHashMap<>();
		for (GCEvent event : gcLog.getGcEvents()) {
			// instanceof is false for a null detail, so events without one are skipped along with
			// those of other detail types.
			if (!(event.getGCEventDetail() instanceof ShenandoahParser.PhasesDetail)) {
				continue;
			}
			for (Map.Entry<String, GCPhaseDetail> phase : ((ShenandoahParser.PhasesDetail) event.getGCEventDetail()).getPhases().entrySet()) {
				if (phase.getValue().getGcTime() != null) {
					// NamedPhase.of returns one shared instance per name. NamedPhase does not
					// override equals or hashCode, so this sharing is what makes the same phase
					// name from different events land on the same map key.
					phaseTimes.computeIfAbsent(NamedPhase.of(phase.getKey()), k -> new ArrayList<>()).add(new GCTimeGCWhen(phase.getValue().getGcTime(),
							phase.getValue().getWhen() == null ? null : phase.getValue().getWhen().getWhen()));
				}
			}
		}
		phasesStats = new LinkedHashMap<>();
		for (Map.Entry<GCPhase, List<GCTimeGCWhen>> entry : phaseTimes.entrySet()) {
			phasesStats.put(entry.getKey(), HeapStatsComputer.timeStats(entry.getKey(), entry.getValue()));
		}
		GCTimeStats[] stats = HeapStatsComputer.pauseAndConcurrentStats(phaseTimes);
		pauseGCTimeStats = stats[0];
		concurrentGCTimeStats = stats[1];
		return phasesStats;
	}

	public Map<GCPhase, GCTimeStats> getPhasesStats() {
		return phasesStats;
	}

	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	public GCTimeStats getConcurrentGCTimeStats() {
		return concurrentGCTimeStats;
	}

	/**
	 * A Shenandoah phase by its printed name; the "Pause ..." ones stop the world.
	 */
	public static final class NamedPhase implements GCPhase {
		/**
		 * Shared by all calls. computeIfAbsent on the ConcurrentHashMap creates at most one
		 * NamedPhase per name. Entries are never removed, so every distinct name seen stays for
		 * the life of the class.
		 */
		private static final Map<String, NamedPhase> PHASES = new java.util.concurrent.ConcurrentHashMap<>();
		private final String name;

		private NamedPhase(String name) {
			this.name = name;
		}

		public static NamedPhase of(String name) {
			return PHASES.computeIfAbsent(name, NamedPhase::new);
		}

		@Override
		public String getDisplayText() {
			return name;
		}

		@Override
		public boolean isSTWPhase() {
			// This prefix test decides which side pauseAndConcurrentStats puts the phase's times
			// on.
			return name.startsWith(ShenandoahParser.PAUSE);
		}

		@Override
		public boolean isYoungGC() {
			// No Shenandoah phase counts as a young GC.
			return false;
		}
	}
}
