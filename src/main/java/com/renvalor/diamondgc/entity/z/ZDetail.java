/*
 * Collects a cycle's phases keyed by kind in arrival order, merging repeats, and derives the
 * cycle's start and duration from them on demand.
 */
package com.renvalor.diamondgc.entity.z;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phases of one ZGC cycle. Pause phases are stop-the-world, the others run concurrently.
 */
public class ZDetail extends GCEventDetail {
	private final Map<ZPhase, GCPhaseDetail> phases = new LinkedHashMap<>();

	/**
	 * The first detail stored for a kind is then changed in place by each later one through
	 * GCPhaseDetail.add, so that object also changes for any other holder of it.
	 */
	public void addPhaseDetail(ZPhase phase, GCPhaseDetail phaseDetail) {
		GCPhaseDetail existing = phases.get(phase);
		if (existing == null) {
			phases.put(phase, phaseDetail);
		} else {
			existing.add(phaseDetail);
		}
	}

	public Map<ZPhase, GCPhaseDetail> getPhases() {
		return phases;
	}

	@Override
	public List<GCPhaseDetail> getAllPhases() {
		// Returns a new list on each call, so changes to it leave the map untouched.
		return new ArrayList<>(phases.values());
	}

	/**
	 * The earliest timestamp among the phases, or null.
	 */
	public GCEventCalendar computeStartTimeStamp() {
		GCEventCalendar first = null;
		for (GCPhaseDetail detail : phases.values()) {
			GCEventCalendar when = detail.getWhen();
			if (when != null && (first == null || when.getWhen().before(first.getWhen()))) {
				first = when;
			}
		}
		return first;
	}

	/**
	 * Real time is the sum of all phases, STW time the sum of the pause phases (each also listed in
	 * phaseSTWTimes) and concurrent time the rest.
	 */
	public GCTime computeGCTime() {
		// E.g. Pause Mark Start 0.001, Concurrent Mark 0.050 and Pause Mark End 0.002 give real
		// 0.053, STW 0.003, phaseSTWTimes [0.001, 0.002] and concurrent 0.050; phases without a
		// time are skipped, and with none all three are 0.
		float total = 0, stw = 0, concurrent = 0;
		List<Float> stwTimes = new ArrayList<>();
		for (Map.Entry<ZPhase, GCPhaseDetail> entry : phases.entrySet()) {
			GCTime time = entry.getValue().getGcTime();
			if (time == null) {
				continue;
			}
			total += time.getRealTime();
			if (entry.getKey().isSTWPhase()) {
				stw += time.getRealTime();
				stwTimes.add(time.getRealTime());
			} else {
				concurrent += time.getRealTime();
			}
		}
		GCTime gcTime = new GCTime(total);
		gcTime.setSTWTime(stw);
		gcTime.setPhaseSTWTimes(stwTimes);
		gcTime.setConcurrentTime(concurrent);
		return gcTime;
	}
}
