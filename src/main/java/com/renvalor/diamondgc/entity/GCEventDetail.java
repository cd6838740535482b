/*
 * Base for per-phase detail: subclasses supply the phases, and the shared methods gather the
 * non-null phase times. They sum user and sys time, or flag suspicious phases and turn each
 * flagged phase into a minimal GCEvent.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-phase detail of a multi-phase GC event. Sums and checks over the phases' times.
 */
public abstract class GCEventDetail {

	public abstract List<GCPhaseDetail> getAllPhases();

	/**
	 * Skips null phases and phases without a time, so every caller works only on phases that carry
	 * a GCTime.
	 */
	private List<GCTime> phaseTimes() {
		List<GCTime> times = new ArrayList<>();
		for (GCPhaseDetail phase : getAllPhases()) {
			if (phase != null && phase.getGcTime() != null) {
				times.add(phase.getGcTime());
			}
		}
		return times;
	}

	/**
	 * -1 when no phase carries a time, so the caller falls back to the event's own time.
	 */
	public float totalSysTime() {
		List<GCTime> times = phaseTimes();
		if (times.isEmpty()) {
			return -1.0F;
		}
		float total = 0;
		for (GCTime t : times) {
			total += t.getSysTime();
		}
		return total;
	}

	/**
	 * Follows the same -1 rule as totalSysTime, summed over user time.
	 */
	public float totalUsrTime() {
		List<GCTime> times = phaseTimes();
		if (times.isEmpty()) {
			return -1.0F;
		}
		float total = 0;
		for (GCTime t : times) {
			total += t.getUserTime();
		}
		return total;
	}

	public List<Float> sysTimeAllPhases() {
		List<Float> times = new ArrayList<>();
		for (GCTime t : phaseTimes()) {
			times.add(t.getSysTime());
		}
		return times;
	}

	public List<Float> usrTimeAllPhases() {
		List<Float> times = new ArrayList<>();
		for (GCTime t : phaseTimes()) {
			times.add(t.getUserTime());
		}
		return times;
	}

	/**
	 * The phases whose real time exceeds user + sys time by more than 0.2 s, each as an event.
	 */
	public List<GCEvent> realTimeHigherThanUserAndSystem() {
		List<GCEvent> events = new ArrayList<>();
		for (GCPhaseDetail phase : getAllPhases()) {
			GCTime t = phase != null ? phase.getGcTime() : null;
			// Needs both user and sys time above zero. E.g. user 0.5 and sys 0.2 give a threshold
			// of 0.9, so a real time of 1.0 is flagged and 0.8 is not.
			if (t != null && t.getUserTime() > 0 && t.getSysTime() > 0 && t.getRealTime() > t.getUserTime() + t.getSysTime() + 0.2) {
				events.add(toEvent(phase));
			}
		}
		return events;
	}

	public List<GCEvent> sysTimeHigherThanUser() {
		List<GCEvent> events = new ArrayList<>();
		for (GCPhaseDetail phase : getAllPhases()) {
			GCTime t = phase != null ? phase.getGcTime() : null;
			// Flags a phase when sys time alone exceeds user time, again only when both are
			// positive.
			if (t != null && t.getUserTime() > 0 && t.getSysTime() > 0 && t.getSysTime() > t.getUserTime()) {
				events.add(toEvent(phase));
			}
		}
		return events;
	}

	/**
	 * The built event carries only the timestamp, duration and overall size; its type and causes
	 * stay null.
	 */
	private static GCEvent toEvent(GCPhaseDetail phase) {
		GCEvent event = new GCEvent();
		event.setWhen(phase.getWhen());
		event.setGcTime(phase.getGcTime());
		event.setOverallSize(phase.getOverallSize());
		return event;
	}
}
