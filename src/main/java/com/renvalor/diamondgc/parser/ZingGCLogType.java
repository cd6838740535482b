/*
 * Marks a log as Zing when one of its first ZingGCParser.TOTAL_LINES_TO_INVESTIGATE lines holds
 * the GCHH match text. For that type it hands out a new ZingGCParser.
 */
package com.renvalor.diamondgc.parser;

import java.util.List;

/**
 * Tells Zing GC logs apart: they carry " [GCHH : " header lines within their first lines.
 */
public enum ZingGCLogType {
	ZING_GC_PARSER, NONE;

	public static ZingGCLogType isZingGCLog(List<String> lines) {
		if (lines == null) {
			return NONE;
		}
		int count = Math.min(lines.size(), ZingGCParser.TOTAL_LINES_TO_INVESTIGATE);
		for (int i = 0; i < count; i++) {
			if (lines.get(i) != null && lines.get(i).contains(ZingGCParser.ZingLogLineType.GCHH.getMatchText())) {
				return ZING_GC_PARSER;
			}
		}
		return NONE;
	}

	public static IZingGCParser getParser(ZingGCLogType type) {
		if (type == ZING_GC_PARSER) {
			return new ZingGCParser();
		}
		// NONE has no parser, so asking for one throws.
		throw new IllegalArgumentException("Unable to find Zing Parser");
	}
}
