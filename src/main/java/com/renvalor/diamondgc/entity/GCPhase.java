/*
 * Common view of one collector's phase: its label, pause flag and young flag.
 */
package com.renvalor.diamondgc.entity;

/**
 * A phase of a collector's cycle, shown in the phase statistics of the report.
 */
public interface GCPhase {
	String getDisplayText();

	boolean isSTWPhase();

	boolean isYoungGC();
}
