/*
 * Fixed findings for developers. logMessage renders each one with a common prefix and the GC file
 * name held in the calling thread's log4j context.
 */
package com.renvalor.framework;

import org.apache.logging.log4j.ThreadContext;

/**
 * Technical findings about a GC log (parser gaps, odd values) that are logged for the developers,
 * as BusinessOppurtunity logs the GC findings.
 */
public enum TechnicalOppurtunity {
	PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE("Peak utilization is higher than the allocated size"),
	LESS_EVENTS("Few GC events parsed");

	private final String text;

	TechnicalOppurtunity(String text) {
		this.text = text;
	}

	/** The finding with the GC file of the calling thread (log4j ThreadContext key "FILE"). */
	public String logMessage() {
		// When no "FILE" key is set, ThreadContext gives null and the message ends in "GC
		// File:null". Example: LESS_EVENTS with FILE "gc.log" gives "Technical Oppurtunity: Few GC
		// events parsed, GC File:gc.log".
		return TECHNICAL_OPPURTUNITY + text + ", GC File:" + ThreadContext.get("FILE");
	}

	public static final String TECHNICAL_OPPURTUNITY = "Technical Oppurtunity: ";
}
