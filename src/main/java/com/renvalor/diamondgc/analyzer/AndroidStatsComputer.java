/*
 * Groups the real times of an Android log's events by their first cause text and hands each group
 * to GCTimeStatsComputer. LinkedHashMap keeps the kinds in the order they first appear. Events
 * lacking a cause or a time are skipped, so a kind appears only once it has at least one timed
 * event. An Android log with no timed events gives an empty map, not null.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTimeStats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * For Android logs: time statistics per collection kind ("Background concurrent mark sweep",
 * "Explicit", ...), the kind being the event's first cause text. Null for other logs.
 */
public class AndroidStatsComputer extends BaseDiamondGCAnalyzer {

	@Override
	public Map<String, GCTimeStats> doAnalyze(GCLog gcLog, HttpServletRequest request) {
		if (!gcLog.isAndroidGCLog()) {
			return null;
		}
		Map<String, List<Float>> times = new LinkedHashMap<>();
		for (GCEvent event : gcLog.getGcEvents()) {
			if (event.getFirstGCCauseType() != null && event.getGcTime() != null) {
				times.computeIfAbsent(event.getFirstGCCauseType(), k -> new ArrayList<>()).add(event.getGcTime().getRealTime());
			}
		}
		Map<String, GCTimeStats> stats = new LinkedHashMap<>();
		for (Map.Entry<String, List<Float>> entry : times.entrySet()) {
			stats.put(entry.getKey(), GCTimeStatsComputer.computeGCTimeStatsInFloat(entry.getValue()));
		}
		return stats;
	}
}
