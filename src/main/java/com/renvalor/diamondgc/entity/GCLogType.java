/*
 * Reduces a parsed log to G1, CMS or OTHER; a null log gives OTHER.
 */
package com.renvalor.diamondgc.entity;

/**
 * Collector family of a log, as stored with a saved report.
 */
public enum GCLogType {
	G1, CMS, OTHER;

	public static GCLogType getGCLogType(GCLog gcLog) {
		if (gcLog == null) {
			return OTHER;
		}
		// G1 wins when both flags are set.
		if (gcLog.isG1GCLog()) {
			return G1;
		}
		if (gcLog.isCMSGCLog()) {
			return CMS;
		}
		return OTHER;
	}
}
