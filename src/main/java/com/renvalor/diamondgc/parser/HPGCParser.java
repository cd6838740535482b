/*
 * Turns HP verbose GC records into GC events. isHPGCLog is a quick check over the first lines.
 * parse walks every line and keeps only those that start with the record marker once trimmed. Each
 * record gives one event with its type, cause, timestamp and duration, and the whole duration
 * counts as stop-the-world. A line that fails to parse is logged and skipped, so one bad record
 * does not stop the rest.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the HP-UX JVM's -Xverbosegc output, one "&lt;GC: %1 %2 %3 %4 %5 ...&gt;" record per
 * collection: %1 the kind (1 a scavenge, i.e. a young GC; 4 a System.gc() call; the others full
 * collections), %3 the seconds since JVM start and the last field the seconds the collection took.
 */
public class HPGCParser {
	private static final Logger s_logger = LogManager.getLogger(HPGCParser.class);
	public static final String GC_RECORD = "<GC: ";

	public static boolean isHPGCLog(List<String> lines) {
		if (lines == null) {
			return false;
		}
		// Only the first 300 lines are checked, so a file whose first record comes later is not
		// recognised as an HP log.
		int count = Math.min(lines.size(), 300);
		for (int i = 0; i < count; i++) {
			if (lines.get(i) != null && lines.get(i).trim().startsWith(GC_RECORD)) {
				return true;
			}
		}
		return false;
	}

	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setParserType(GCParserType.HPGCParser);
		for (String line : lines) {
			try {
				String text = line.trim();
				if (!text.startsWith(GC_RECORD)) {
					continue;
				}
				// The fields are taken between the marker and the first '>'. A line without '>'
				// makes indexOf return -1, substring then throws, and the catch below skips the
				// line.
				String[] fields = text.substring(GC_RECORD.length(), text.indexOf('>')).trim().split("\\s+");
				GCEvent event = new GCEvent();
				int kind = Integer.parseInt(fields[0]);
				event.setGcEventType(kind == 1 ? GCEventType.YOUNG : GCEventType.FULL);
				if (kind == 4) {
					event.setGCCauseType(GCCauseType.SYSTEM_GC);
				}
				// The third field is the record's time since JVM start; the log's initial
				// timestamp is passed along with it.
				event.setWhen(UniversalTimestampParser.hpTimestamp(fields[2], gcLog, gcLog.getInitialTimeStamp()));
				GCTime gcTime = new GCTime(Float.parseFloat(fields[fields.length - 1]));
				gcTime.setSTWTime(gcTime.getRealTime());
				event.setGcTime(gcTime);
				gcLog.addGCEvent(event);
			} catch (Exception e) {
				s_logger.error("Failed to parse the HP line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}
}
