/*
 * Classifies a log from its first 1000 lines; the first line holding " paused " and a freed marker
 * decides, with ART checked before Dalvik on each line.
 */
package com.renvalor.diamondgc.parser;

import java.util.List;

/**
 * Tells Android runtime GC logs apart: ART ("... GC freed ... paused ... total ...") or Dalvik
 * ("GC_CONCURRENT freed ..., paused ...") lines.
 */
public enum AndroidGCLogType {
	ART, DALVIK, NONE;

	public static AndroidGCLogType isAndroidGCLog(List<String> lines) {
		if (lines == null) {
			return NONE;
		}
		int count = Math.min(lines.size(), 1000);
		for (int i = 0; i < count; i++) {
			String line = lines.get(i);
			if (line == null || !line.contains(" paused ")) {
				continue;
			}
			if (line.contains(" GC freed ")) {
				return ART;
			}
			if (line.contains("GC_") && line.contains(" freed ")) {
				return DALVIK;
			}
		}
		return NONE;
	}

	/**
	 * ART and DALVIK get the same parser, which tries both patterns itself; only NONE is rejected.
	 */
	public static AndroidGCLogParser getParser(AndroidGCLogType type) {
		if (type == NONE) {
			throw new IllegalArgumentException("Unable to find Android Parser");
		}
		return new AndroidGCLogParser();
	}
}
