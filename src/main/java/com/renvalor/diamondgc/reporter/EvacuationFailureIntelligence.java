/*
 * Counts the events whose cause names include EVACUATION_FAILURE. If there are any, it stores a
 * danger icon and a message with that count for the report and logs the matching business
 * opportunity. isEvacuationFailure is a separate, case-insensitive test of one line against that
 * cause's error texts.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.framework.BusinessOppurtunity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reports collections during which G1 ran out of space to copy live objects to ("to-space
 * exhausted", "Evacuation Failure"): such pauses take long and often end in a Full GC.
 */
public class EvacuationFailureIntelligence {
	private static final Logger s_logger = LogManager.getLogger(EvacuationFailureIntelligence.class);

	public static final String TEXT_PREFIX = "<b>";
	public static final String TEXT_SUFFIX = " GC event(s)</b> ran into an evacuation failure: there was no free space left to copy the live objects to. "
			+ "Consider increasing the heap size or the G1 reserve (-XX:G1ReservePercent), or starting the marking earlier (-XX:InitiatingHeapOccupancyPercent).<br/>";

	/**
	 * Both fields stay null until process finds at least one such event, so fireDrillIcon and
	 * toContent return null otherwise.
	 */
	private String fireDrillIcon;
	private String content;

	/**
	 * True when a log line reports an evacuation failure (any letter case).
	 */
	public static boolean isEvacuationFailure(String line) {
		// The line must not be null.
		String lower = line.toLowerCase();
		for (String text : GCCauseType.EVACUATION_FAILURE.getActualErrorTexts()) {
			if (lower.contains(text.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public void process(GCAnalysisResult result) {
		try {
			if (result == null || result.getGcLog() == null) {
				return;
			}
			int count = 0;
			// The event list must be non-null; a failure here is caught and logged below, leaving
			// both fields unset.
			for (GCEvent event : result.getGcLog().getGcEvents()) {
				// Causes are kept as enum names, so the test compares against
				// EVACUATION_FAILURE.name().
				if (event.getGCCauseTypes() != null && event.getGCCauseTypes().contains(GCCauseType.EVACUATION_FAILURE.name())) {
					count++;
				}
			}
			if (count == 0) {
				return;
			}
			fireDrillIcon = HTMLGCReporter.danger();
			content = TEXT_PREFIX + count + TEXT_SUFFIX;
			s_logger.info(BusinessOppurtunity.EVACUATION_GC_THRESHOLD.logMessage());
		} catch (Exception e) {
			s_logger.error("Failed in EvacuationFailureIntelligence: " + e);
		}
	}

	public String fireDrillIcon() {
		return fireDrillIcon;
	}

	public String toContent() {
		return content;
	}
}
