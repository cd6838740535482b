/*
 * Lists the G1 event kinds with their display text, whether they stop application threads, and a
 * hex color for chart markers.
 */
package com.renvalor.diamondgc.entity;

/**
 * Kind of a G1 event. toString gives the display text; isSTWPhase tells the stop-the-world ones.
 */
public enum GCEventSubType {
	/**
	 * The first six kinds are stop-the-world; the three concurrent ones after them return false
	 * from isSTWPhase.
	 */
	YOUNG_GC("Young GC", true, "#1f77b4"),
	FULL_GC("Full GC", true, "#d62728"),
	MIXED_GC("Mixed GC", true, "#ff7f0e"),
	INITIAL_MARK("Initial Mark", true, "#2ca02c"),
	CLEANUP("Cleanup", true, "#9467bd"),
	G1_REMARK("Remark", true, "#8c564b"),
	G1_CONCURRENT_MARK("Concurrent Marking", false, "#e377c2"),
	G1_CONCURRENT_REGION_SCAN("Root Region Scanning", false, "#7f7f7f"),
	G1_STRING_DEDUPLICATION("String Deduplication", false, "#bcbd22");

	private final String displayText;
	private final boolean stwPhase;
	private final String markerColor;

	GCEventSubType(String displayText, boolean stwPhase, String markerColor) {
		this.displayText = displayText;
		this.stwPhase = stwPhase;
		this.markerColor = markerColor;
	}

	public boolean isSTWPhase() {
		return stwPhase;
	}

	public String getMarkerColor() {
		return markerColor;
	}

	/**
	 * Returns the display text, not the constant name, so use name() where the key is needed.
	 */
	@Override
	public String toString() {
		return displayText;
	}
}
