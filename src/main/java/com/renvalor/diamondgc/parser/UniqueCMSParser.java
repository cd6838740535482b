/*
 * Recognises classic CMS logs by a CMS-initial-mark or CMS-concurrent- marker within the first
 * 2000 lines, ignoring lines that Java9GCLogType.isJava9GCCounter accepts. It builds a CMS-flagged
 * GCLog by handing each line to one shared GCLineParser.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;

import java.util.List;

/**
 * Reads classic (JDK 8 and before) logs of the Concurrent Mark Sweep collector: ParNew and Full GC
 * pauses, the CMS initial mark and remark pauses and the concurrent phases, each line as
 * GCLineParser reads it.
 */
public class UniqueCMSParser {
	public static final String CMS_INITIAL_MARK = "CMS-initial-mark";
	public static final String CMS_CONCURRENT = "CMS-concurrent-";

	public static boolean isUniqueCMSGCLog(List<String> lines) {
		if (lines == null) {
			return false;
		}
		int count = Math.min(lines.size(), 2000);
		for (int i = 0; i < count; i++) {
			String line = lines.get(i);
			if (line == null || Java9GCLogType.isJava9GCCounter(line)) {
				continue;
			}
			if (line.contains(CMS_INITIAL_MARK) || line.contains(CMS_CONCURRENT)) {
				return true;
			}
		}
		return false;
	}

	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setCMSGCLog(Boolean.TRUE);
		gcLog.setParserType(GCParserType.UniqueCMSParser);
		// lines must not be null here. The peeking iterator is passed to GCLineParser along with
		// each line, so it can look at or take the lines that follow.
		PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
		GCLineParser lineParser = new GCLineParser();
		while (iterator.hasNext()) {
			lineParser.parse(iterator.next(), iterator, gcLog);
		}
		return gcLog;
	}
}
