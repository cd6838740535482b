/*
 * Sorts a CMS log's events into phases with toCMSPhase, collects each event's time with its
 * timestamp per phase, and turns each phase's list into statistics. Stop-the-world phases take the
 * pause time and concurrent phases the concurrent time. doAnalyze also fills the pause and
 * concurrent totals, which the getters expose. An instance therefore holds the results of its last
 * run, and the getters give null before the first one.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.GCTimeGCWhen;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.cms.CMSPhase;
import com.renvalor.diamondgc.parser.ShenandoahParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Per-phase statistics of a CMS log: young and full pauses, initial mark and remark pauses and the concurrent phases.
 */
public class CMSGCStatsComputer extends BaseDiamondGCAnalyzer {
	private Map<CMSPhase, GCTimeStats> phasesStats;
	private GCTimeStats pauseGCTimeStats;
	private GCTimeStats concurrentGCTimeStats;

	@Override
	public Map<CMSPhase, GCTimeStats> doAnalyze(GCLog gcLog, HttpServletRequest request) {
		Map<CMSPhase, List<GCTimeGCWhen>> phaseTimes = new LinkedHashMap<>();
		for (GCEvent event : gcLog.getGcEvents()) {
			CMSPhase phase = toCMSPhase(event);
			Float time = phase == null || event.getGcTime() == null ? null
					: phase.isSTWPhase() ? HeapStatsComputer.pauseTime(event.getGcTime()) : Float.valueOf(event.getGcTime().getConcurrentTime());
			// An event whose time is null is dropped, so a phase appears only once it has a timed
			// event; phases keep the order they were first seen in.
			if (time != null) {
				phaseTimes.computeIfAbsent(phase, k -> new ArrayList<>()).add(new GCTimeGCWhen(new GCTime(time), event.getWhen()));
			}
		}
		phasesStats = new LinkedHashMap<>();
		for (Map.Entry<CMSPhase, List<GCTimeGCWhen>> entry : phaseTimes.entrySet()) {
			phasesStats.put(entry.getKey(), HeapStatsComputer.timeStats(entry.getKey(), entry.getValue()));
		}
		// Index 0 holds the pause totals and index 1 the concurrent ones.
		GCTimeStats[] stats = HeapStatsComputer.pauseAndConcurrentStats(phaseTimes);
		pauseGCTimeStats = stats[0];
		concurrentGCTimeStats = stats[1];
		return phasesStats;
	}

	public Map<CMSPhase, GCTimeStats> getPhasesStats() {
		return phasesStats;
	}

	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	public GCTimeStats getConcurrentGCTimeStats() {
		return concurrentGCTimeStats;
	}

	/**
	 * The phase of an event: full and young pauses by type, the CMS phases by the name the parser
	 * recorded ("CMS Initial Mark", "CMS-concurrent-sweep", ...).
	 */
	public static CMSPhase toCMSPhase(GCEvent event) {
		// The event type decides full GCs before any name test.
		if (event.getGcEventType() == GCEventType.FULL) {
			return CMSPhase.FULL_GC;
		}
		// Only the first key of the phases map names the event. Events without that detail get an
		// empty name and fall through to YOUNG_GC. An empty phases map makes next() throw, which
		// analyze logs as a failed step.
		String name = event.getGCEventDetail() instanceof ShenandoahParser.PhasesDetail
				? ((ShenandoahParser.PhasesDetail) event.getGCEventDetail()).getPhases().keySet().iterator().next() : "";
		if (name.contains("Initial Mark")) {
			return CMSPhase.PAUSE_INIT_MARK;
		}
		// Order matters: "Remark" also contains "mark", so this test must come before the
		// CONCURRENT_MARK one.
		if (name.contains("Remark")) {
			return CMSPhase.PAUSE_FINAL_REMARK;
		}
		// "abortable-preclean" also contains "preclean", so it is tested first.
		if (name.contains("abortable-preclean")) {
			return CMSPhase.CONCURRENT_ABORTABLE_PRECLEAN;
		}
		if (name.contains("preclean")) {
			return CMSPhase.CONCURRENT_PRECLEAN;
		}
		if (name.contains("sweep")) {
			return CMSPhase.CONCURRENT_SWEEP;
		}
		if (name.contains("reset")) {
			return CMSPhase.CONCURRENT_RESET;
		}
		if (name.contains("mark")) {
			return CMSPhase.CONCURRENT_MARK;
		}
		// A name that matches none of the tests counts as a young pause.
		return CMSPhase.YOUNG_GC;
	}
}
