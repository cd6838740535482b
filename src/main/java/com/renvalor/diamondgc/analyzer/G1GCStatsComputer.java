/*
 * Walks the log's events once and files each timed event's real time under its sub type, keeping
 * sub types in the order they first appear. The same loop sorts every time into a stop-the-world
 * list or a concurrent list, and stop-the-world times also feed one running total. doAnalyze
 * returns the per-sub-type map and stores the total, pause and concurrent stats in fields. The
 * getters read those fields, so they return null until doAnalyze has run and afterwards reflect
 * only the latest run. toG1Phase is static and maps the same sub types onto G1Phase for the
 * unified-log computer.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCSubTypeStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.g1.G1Phase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Statistics per G1 event sub type of a classic G1 log, their total over the stop-the-world sub
 * types, and the pause and concurrent time statistics.
 */
public class G1GCStatsComputer extends BaseDiamondGCAnalyzer {
	private GCSubTypeStats totalStats;
	private GCTimeStats pauseGCTimeStats;
	private GCTimeStats concurrentGCTimeStats;

	@Override
	public Map<GCEventSubType, GCSubTypeStats> doAnalyze(GCLog gcLog, HttpServletRequest request) {
		Map<GCEventSubType, GCSubTypeStats> subTypesStats = new LinkedHashMap<>();
		// The cast selects the GCSubTypeStats constructor that takes a sub type, with null
		// standing for the total over all stop-the-world sub types rather than any single one.
		totalStats = new GCSubTypeStats((GCEventSubType) null);
		List<Float> pauses = new ArrayList<>(), concurrent = new ArrayList<>();
		for (GCEvent event : gcLog.getGcEvents()) {
			GCEventSubType subType = event.getGCEventSubType();
			// Events lacking a sub type or timing are left out of every figure here, including the
			// pause and concurrent lists.
			if (subType == null || event.getGcTime() == null) {
				continue;
			}
			float time = event.getGcTime().getRealTime();
			// On first sight GCSubTypeStats::new receives the sub type as its key; later events of
			// that sub type add to the same entry.
			subTypesStats.computeIfAbsent(subType, GCSubTypeStats::new).add(time, event.getWhen());
			if (subType.isSTWPhase()) {
				totalStats.add(time, event.getWhen());
				pauses.add(time);
			} else {
				concurrent.add(time);
			}
		}
		// An empty side gets a default GCTimeStats instead of a computed one, so after a run these
		// fields are never null.
		pauseGCTimeStats = pauses.isEmpty() ? new GCTimeStats() : GCTimeStatsComputer.computeGCTimeStatsInFloat(pauses);
		concurrentGCTimeStats = concurrent.isEmpty() ? new GCTimeStats() : GCTimeStatsComputer.computeGCTimeStatsInFloat(concurrent);
		return subTypesStats;
	}

	/**
	 * The G1 phase an event of the sub type belongs to; mixed collections count as young ones.
	 */
	public static G1Phase toG1Phase(GCEventSubType subType, GCEventType type) {
		if (subType == null) {
			// With no sub type only the event type decides: FULL gives FULL_GC, YOUNG gives
			// YOUNG_GC, and anything else gives null, which callers treat as "skip this event".
			return type == GCEventType.FULL ? G1Phase.FULL_GC : type == GCEventType.YOUNG ? G1Phase.YOUNG_GC : null;
		}
		switch (subType) {
		case FULL_GC:
			return G1Phase.FULL_GC;
		case INITIAL_MARK:
			return G1Phase.PAUSE_INIT_MARK;
		case G1_REMARK:
			return G1Phase.REMARK;
		case CLEANUP:
			return G1Phase.CLEANUP;
		case G1_CONCURRENT_MARK:
			return G1Phase.CONCURRENT_MARKING;
		case G1_CONCURRENT_REGION_SCAN:
			return G1Phase.ROOT_REGION_MARKING;
		case G1_STRING_DEDUPLICATION:
			return G1Phase.CATCH_ALL_CONCURRENT;
		// Every sub type not listed above, mixed collections included, lands in YOUNG_GC.
		default:
			return G1Phase.YOUNG_GC;
		}
	}

	public GCSubTypeStats getTotalStats() {
		return totalStats;
	}

	public GCTimeStats getPauseGCTimeStats() {
		return pauseGCTimeStats;
	}

	public GCTimeStats getConcurrentGCTimeStats() {
		return concurrentGCTimeStats;
	}
}
