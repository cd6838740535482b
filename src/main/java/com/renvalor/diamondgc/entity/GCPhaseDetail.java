/*
 * Mutable record of one phase run; add folds repeated runs of the same phase into a single detail.
 */
package com.renvalor.diamondgc.entity;

/**
 * When one phase of a GC cycle ran, how long it took and the heap around it.
 */
public class GCPhaseDetail {
	private GCEventCalendar when;
	private GCTime gcTime;
	private EventHeapSize overallSize;

	public GCPhaseDetail(GCEventCalendar when, GCTime gcTime) {
		this.when = when;
		this.gcTime = gcTime;
	}

	/**
	 * Merges another run of the same phase into this one: the earlier time is kept and the real
	 * times are added.
	 */
	public void add(GCPhaseDetail other) {
		if (other == null) {
			return;
		}
		// A null own time takes the other's; otherwise the earlier of the two wins, and a null
		// other time never replaces a set one.
		if (when == null || (other.when != null && other.when.getWhen().before(when.getWhen()))) {
			when = other.when;
		}
		if (gcTime == null) {
			gcTime = other.gcTime;
		} else if (other.gcTime != null) {
			// Only real time survives the sum, e.g. 0.002 + 0.003 gives new GCTime(0.005),
			// dropping the user, sys and STW figures of both.
			gcTime = new GCTime(gcTime.getRealTime() + other.gcTime.getRealTime());
		}
		// The other's heap size, when set, replaces this one.
		if (other.overallSize != null) {
			overallSize = other.overallSize;
		}
	}

	public GCEventCalendar getWhen() {
		return when;
	}

	public GCTime getGcTime() {
		return gcTime;
	}

	public void setGcTime(GCTime gcTime) {
		this.gcTime = gcTime;
	}

	public EventHeapSize getOverallSize() {
		return overallSize;
	}

	public void setOverallSize(EventHeapSize overallSize) {
		this.overallSize = overallSize;
	}
}
