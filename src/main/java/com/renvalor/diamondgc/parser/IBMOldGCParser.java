/*
 * Parses older IBM verbose GC by tracking one open block at a time. An af or sys opening line
 * starts an event and resets the sizes, tenured lines update the heap figures, and a time line
 * sets the duration. The closing tag commits the event. Lines outside a block are skipped. Only
 * blocks that supplied a duration reach the log, and sizes are attached only when at least one
 * tenured line was seen in the block.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.ExceptionUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the older IBM (J9, Java 5/6) verbose GC log: each &lt;af type="nursery|tenured"&gt; (an
 * allocation failure) or &lt;sys&gt; (System.gc()) block is a collection; its first
 * &lt;tenured freebytes totalbytes&gt; gives the heap before it, the last one the heap after it,
 * and &lt;time totalms&gt; its duration. Nursery collections are young, the others full.
 */
public class IBMOldGCParser {
	private static final Logger s_logger = LogManager.getLogger(IBMOldGCParser.class);

	public static final Pattern TENURED = Pattern.compile("<tenured freebytes=\"(\\d+)\" totalbytes=\"(\\d+)\"");
	public static final Pattern TOTAL_MS = Pattern.compile("<time totalms=\"([0-9.]+)\"");

	public static boolean isIBMOldGCLog(List<String> lines) {
		if (lines == null) {
			return false;
		}
		int count = Math.min(lines.size(), 300);
		for (int i = 0; i < count; i++) {
			String line = lines.get(i);
			// Detection scans only the first 300 lines for an opening af or sys tag.
			if (line != null && (line.contains("<af type=\"") || line.contains("<sys id=\""))) {
				return true;
			}
		}
		return false;
	}

	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setIBMOldGCLog(Boolean.TRUE);
		gcLog.setParserType(GCParserType.IBMOldGCParser);
		GCEvent event = null;
		Long before = null, after = null, total = null;
		for (String line : lines) {
			try {
				if (line.contains("<af type=\"") || line.contains("<sys id=\"")) {
					event = new GCEvent();
					event.setWhen(UniversalTimestampParser.parse(TimestampType.IBM_OLD, line, gcLog));
					// A sys block never contains type="nursery", so it always becomes a full
					// collection.
					event.setGcEventType(line.contains("type=\"nursery\"") ? GCEventType.YOUNG : GCEventType.FULL);
					if (line.contains("<sys ")) {
						event.setGCCauseType(GCCauseType.SYSTEM_GC);
					}
					// Resetting here keeps the sizes of an earlier block, even an unclosed one,
					// out of this event.
					before = after = total = null;
				} else if (event == null) {
					// Lines before the first block or between blocks are ignored.
					continue;
				} else if (line.contains("<tenured freebytes=")) {
					Matcher m = TENURED.matcher(line);
					if (m.find()) {
						// Each tenured line overwrites after and total, so the last one wins,
						// while before keeps the first. For example, 600 KB free of 1000 KB and
						// then 900 KB free of 1000 KB give before 400, after 100, total 1000.
						total = Long.parseLong(m.group(2)) / 1024;
						after = total - Long.parseLong(m.group(1)) / 1024;
						if (before == null) {
							before = after;
						}
					}
				} else if (line.contains("<time totalms=")) {
					Matcher m = TOTAL_MS.matcher(line);
					if (m.find()) {
						// totalms is in milliseconds; dividing by 1000 stores seconds as both real
						// and stop-the-world time.
						GCTime gcTime = new GCTime(Float.parseFloat(m.group(1)) / 1000);
						gcTime.setSTWTime(gcTime.getRealTime());
						event.setGcTime(gcTime);
					}
				} else if (line.contains("</af>") || line.contains("</sys>")) {
					if (before != null) {
						event.setOverallSize(new EventHeapSize(before, after, total));
					}
					// A block that closes without a time line is dropped, even if it carried
					// sizes.
					if (event.getGcTime() != null) {
						gcLog.addGCEvent(event);
					}
					event = null;
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse the log line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}
}
