/*
 * Builds a GC log from IBM XML verbose output with a small state machine over the lines. event is
 * the collection being assembled, and systemGC carries a preceding sys-start over to the next
 * gc-start. afterEnd tells whether gc-end has been seen, and before holds the used heap from the
 * first mem-info after gc-start. An event reaches the log only when a mem-info line follows its
 * gc-end, so a collection without a trailing mem-info is dropped. Lines are matched by substring,
 * so the order of the tags in the file drives the result.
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
 * Reads the XML verbose GC log of IBM (OpenJ9) JVMs. Each &lt;gc-start&gt; ... &lt;gc-end&gt;
 * pair is a collection: "scavenge" ones are young, "global" ones full; the first &lt;mem-info&gt;
 * after gc-start gives the heap before it, the first after gc-end the heap after it, and gc-end's
 * durationms its duration. A &lt;sys-start&gt; marks the next collection as a System.gc() call.
 */
public class IBMGCParser {
	private static final Logger s_logger = LogManager.getLogger(IBMGCParser.class);

	public static final Pattern TYPE = Pattern.compile("type=\"([a-z ]+)\"");
	/**
	 * free must come before total on the same mem-info tag; a mem-info line with the attributes in
	 * another order is ignored.
	 */
	public static final Pattern MEM_INFO = Pattern.compile("<mem-info [^>]*free=\"(\\d+)\" total=\"(\\d+)\"");
	public static final Pattern DURATION = Pattern.compile("durationms=\"([0-9.]+)\"");

	public static boolean isIBMGCLog(List<String> lines) {
		if (lines == null) {
			return false;
		}
		int count = Math.min(lines.size(), 300);
		for (int i = 0; i < count; i++) {
			String line = lines.get(i);
			if (line != null && (line.contains("<verbosegc ") || line.contains("<exclusive-start ") || line.contains("<gc-start "))) {
				return true;
			}
		}
		return false;
	}

	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setIBMGCLog(Boolean.TRUE);
		gcLog.setParserType(GCParserType.IBMGCParser);
		GCEvent event = null;
		boolean afterEnd = false, systemGC = false;
		// before stays null until the first mem-info after gc-start. Later mem-info lines seen
		// before gc-end do not change it.
		Long before = null;
		for (String line : lines) {
			try {
				if (line.contains("<sys-start ")) {
					systemGC = true;
				} else if (line.contains("<gc-start ")) {
					event = new GCEvent();
					event.setWhen(UniversalTimestampParser.parse(TimestampType.IBM, line, gcLog));
					Matcher type = TYPE.matcher(line);
					// A gc-start without a type attribute, or with any type other than scavenge,
					// becomes a full collection.
					event.setGcEventType(type.find() && type.group(1).equals("scavenge") ? GCEventType.YOUNG : GCEventType.FULL);
					if (systemGC) {
						event.setGCCauseType(GCCauseType.SYSTEM_GC);
						// The flag is cleared once used, so a single sys-start marks only the next
						// collection.
						systemGC = false;
					}
					afterEnd = false;
					before = null;
				} else if (event != null && line.contains("<gc-end ")) {
					Matcher duration = DURATION.matcher(line);
					if (duration.find()) {
						// durationms is in milliseconds; for example "12.5" becomes 0.0125
						// seconds.
						GCTime gcTime = new GCTime(Float.parseFloat(duration.group(1)) / 1000);
						gcTime.setSTWTime(gcTime.getRealTime());
						event.setGcTime(gcTime);
					}
					afterEnd = true;
				} else if (event != null && line.contains("<mem-info ")) {
					Matcher mem = MEM_INFO.matcher(line);
					if (mem.find()) {
						// Byte counts become KB by integer division. For example, free=1048576 and
						// total=4194304 give 1024 and 4096 KB, so 3072 KB used.
						long free = Long.parseLong(mem.group(1)) / 1024, total = Long.parseLong(mem.group(2)) / 1024;
						if (!afterEnd && before == null) {
							before = total - free;
						} else if (afterEnd) {
							// If no mem-info came between gc-start and gc-end, before is still
							// null and the event has no before size.
							event.setOverallSize(new EventHeapSize(before, total - free, total));
							gcLog.addGCEvent(event);
							// Clearing event turns any further mem-info lines before the next
							// gc-start into no-ops, so the event is added only once.
							event = null;
						}
					}
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse the log line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return gcLog;
	}
}
