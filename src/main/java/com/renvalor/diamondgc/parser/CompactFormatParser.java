/*
 * Detection and parsing share the two tags. isCompactGCLog samples the first 300 lines for either
 * tag, and parse turns each tagged line with a readable duration into one stop-the-world event,
 * logging and skipping any line that throws.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the compact GC log format, one line per collection tagged "YC#n" (young) or "OC#n" (old):
 * the time is a "[EEE MMM d HH:mm:ss yyyy]" stamp or the seconds after the tag, the heap the
 * "before->after(capacity)" figure and the duration the trailing "ms" or "s" value.
 */
public class CompactFormatParser {
	private static final Logger s_logger = LogManager.getLogger(CompactFormatParser.class);
	public static final String YOUNG_TAG = "YC#";
	public static final String OLD_TAG = "OC#";

	public static boolean isCompactGCLog(List<String> lines) {
		if (lines == null) {
			return false;
		}
		int count = Math.min(lines.size(), 300);
		for (int i = 0; i < count; i++) {
			String line = lines.get(i);
			// One tagged line among the first 300 is enough; later lines are never looked at.
			if (line != null && (line.contains(YOUNG_TAG) || line.contains(OLD_TAG))) {
				return true;
			}
		}
		return false;
	}

	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setParserType(GCParserType.CompactFormatParser);
		for (String line : lines) {
			try {
				if (!line.contains(YOUNG_TAG) && !line.contains(OLD_TAG)) {
					continue;
				}
				// Lines whose duration Java9MultiLineGCParser.parseDuration cannot read yield no
				// event.
				GCTime gcTime = Java9MultiLineGCParser.parseDuration(line);
				if (gcTime == null) {
					continue;
				}
				// Each compact entry is treated as one pause, so the whole real time is STW.
				gcTime.setSTWTime(gcTime.getRealTime());
				GCEvent event = new GCEvent();
				event.setWhen(UniversalTimestampParser.parse(TimestampType.COMPACT, line, gcLog));
				// A line holding OC# is FULL even if it also holds YC#; every other tagged line is
				// young.
				event.setGcEventType(line.contains(OLD_TAG) ? GCEventType.FULL : GCEventType.YOUNG);
				event.setGcTime(gcTime);
				// Heap figures are read with ShenandoahParser's size parser.
				event.setOverallSize(ShenandoahParser.parseEventHeapSize(line));
				gcLog.addGCEvent(event);
			} catch (Exception e) {
				s_logger.error("Failed to parse the compact line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}
}
