/*
 * Static helpers that read the event list of a parsed GCLog. rawJVMDuration and the first/last
 * finders walk the list forwards or backwards and skip events whose timestamp or size is missing.
 * The size helpers combine EventHeapSize values field by field and treat null as absent. The
 * duration also feeds isHappyFace, which turns a report's problem flags into its verdict.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.diamondgc.parser.UniversalTimestampParser;
import com.renvalor.diamondgc.reporter.ThroughputHTMLBuilder;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers over a parsed GC log: its duration, the first/last events carrying a given size, size
 * arithmetic and the overall verdict of a report.
 */
public class GCUtil {
	private static final Logger s_logger = LogManager.getLogger(GCUtil.class);

	/**
	 * Milliseconds from the first to the last event timestamp, 0 when there are fewer than two.
	 */
	public static long rawJVMDuration(GCLog gcLog) {
		try {
			if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().isEmpty()) {
				return 0;
			}
			// Events before the first timestamped one are skipped. A log in which no event has a
			// timestamp has duration 0.
			int first = firstValidTimeStampEventCounter(gcLog);
			if (first < 0) {
				return 0;
			}
			Calendar start = gcLog.getGcEvents().get(first).getWhen();
			Calendar end = null;
			List<GCEvent> events = gcLog.getGcEvents();
			// Walking back from the end finds the last timestamped event. The loop stops at the
			// first timestamped event at the latest, so end is always set.
			for (int i = events.size() - 1; i >= first && end == null; i--) {
				end = events.get(i).getWhen();
			}
			// A first event at 10:00:00.000 and a last at 10:05:30.500 give 330500. A later event
			// stamped earlier than the first gives 0 rather than a negative value.
			return Math.max(0, end.getTimeInMillis() - start.getTimeInMillis());
		} catch (Exception e) {
			// Any exception while reading the events is logged, and the duration becomes 0.
			s_logger.error("Failed in rawJVMDuration: " + ExceptionUtil.getBriefDetails(e));
		}
		return 0;
	}

	public static String toJVMDuration(GCLog gcLog) {
		return toJVMDurationPrettyFormat(rawJVMDuration(gcLog), Boolean.FALSE);
	}

	public static String toJVMDurationPrettyFormat(GCLog gcLog, boolean isNormalizedUnits) {
		return toJVMDurationPrettyFormat(rawJVMDuration(gcLog), isNormalizedUnits);
	}

	public static String toJVMDurationPrettyFormat(long durationMs, Boolean isNormalizedUnits) {
		return io.cyrizo.util.DataFormatter.prettyTime(durationMs, isNormalizedUnits != null && isNormalizedUnits);
	}

	/**
	 * Index of the first event with a timestamp, or -1.
	 */
	public static int firstValidTimeStampEventCounter(GCLog gcLog) {
		List<GCEvent> events = gcLog.getGcEvents();
		// Unlike the size finders, this one also copes with a null event list.
		for (int i = 0; events != null && i < events.size(); i++) {
			if (events.get(i).getWhen() != null) {
				return i;
			}
		}
		return -1;
	}

	public static long timeDiffInMs(GCEvent from, GCEvent to) {
		return to.getWhen().getTimeInMillis() - from.getWhen().getTimeInMillis();
	}

	public static int firstValidOverallHeapSizeIndex(GCLog gcLog) {
		List<GCEvent> events = gcLog.getGcEvents();
		for (int i = 0; i < events.size(); i++) {
			EventHeapSize size = events.get(i).getOverallSize();
			if (size != null && size.getEndHeapSize() != null) {
				return i;
			}
		}
		return -1;
	}

	public static Long firstValidOverallHeapSize(GCLog gcLog) {
		int index = firstValidOverallHeapSizeIndex(gcLog);
		// The event at that index is known to have an overall size with an end size, so this chain
		// cannot hit null.
		return index == -1 ? null : gcLog.getGcEvents().get(index).getOverallSize().getEndHeapSize();
	}

	public static Long lastValidOverallHeapSize(GCLog gcLog) {
		List<GCEvent> events = gcLog.getGcEvents();
		for (int i = events.size() - 1; i >= 0; i--) {
			EventHeapSize size = events.get(i).getOverallSize();
			if (size != null && size.getEndHeapSize() != null) {
				return size.getEndHeapSize();
			}
		}
		return null;
	}

	/**
	 * Returns the whole size of the last event that has an old-generation end size, not just the
	 * number.
	 */
	public static EventHeapSize lastValidOldGenSize(GCLog gcLog) {
		List<GCEvent> events = gcLog.getGcEvents();
		for (int i = events.size() - 1; i >= 0; i--) {
			EventHeapSize size = events.get(i).getOldGenSize();
			if (size != null && size.getEndHeapSize() != null) {
				return size;
			}
		}
		return null;
	}

	public static int firstValidPermSize(GCLog gcLog) {
		List<GCEvent> events = gcLog.getGcEvents();
		for (int i = 0; i < events.size(); i++) {
			EventHeapSize size = events.get(i).getPermGenSize();
			if (size != null && size.getEndHeapSize() != null) {
				return i;
			}
		}
		return -1;
	}

	public static int firstValidMetaspaceSize(GCLog gcLog) {
		List<GCEvent> events = gcLog.getGcEvents();
		for (int i = 0; i < events.size(); i++) {
			EventHeapSize size = events.get(i).getMetaSpaceSize();
			if (size != null && size.getEndHeapSize() != null) {
				return i;
			}
		}
		return -1;
	}

	public static int firstValidMetaspaceUCCR(GCLog gcLog) {
		List<GCEvent> events = gcLog.getGcEvents();
		for (int i = 0; i < events.size(); i++) {
			if (events.get(i).getMetaSpaceUCCR() != null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sums two sizes field by field; a null side counts as nothing.
	 */
	public static EventHeapSize add(EventHeapSize a, EventHeapSize b) {
		if (a == null) {
			// When one side is null, the other object itself is returned, not a copy.
			return b;
		}
		if (b == null) {
			return a;
		}
		// Start 100, end 60, allocated 200 plus start 50, end null, allocated 100 gives 150, 60,
		// 300.
		return new EventHeapSize(sum(a.getStartHeapSize(), b.getStartHeapSize()), sum(a.getEndHeapSize(), b.getEndHeapSize()),
				sum(a.getAllocatedSize(), b.getAllocatedSize()));
	}

	/**
	 * a minus b field by field; a null b leaves a unchanged.
	 */
	public static EventHeapSize subtract(EventHeapSize a, EventHeapSize b) {
		if (a == null || b == null) {
			return a;
		}
		// Start 100, end 60, allocated 200 minus 30, null, 50 gives 70, 60, 150. A null field in a
		// stays null.
		return new EventHeapSize(diff(a.getStartHeapSize(), b.getStartHeapSize()), diff(a.getEndHeapSize(), b.getEndHeapSize()),
				diff(a.getAllocatedSize(), b.getAllocatedSize()));
	}

	private static Long sum(Long a, Long b) {
		return a == null ? b : b == null ? a : a + b;
	}

	private static Long diff(Long a, Long b) {
		return a == null ? null : b == null ? a : a - b;
	}

	/**
	 * part as a whole-number percentage of total, 0 when total is 0.
	 */
	public static int percentage(int part, int total) {
		// Multiplying by 100L keeps the arithmetic in long, so large counts do not overflow int.
		// 25 of 200 gives 12 because the fraction is cut off.
		return total == 0 ? 0 : (int) ((part * 100L) / total);
	}

	/**
	 * The event time moved into the time zone the log printed (e.g. "+0530"), for comparing with
	 * times the user entered.
	 */
	public static Calendar getTimeZoneAddedWhen(GCEventCalendar when) {
		// The clone means the caller can never change the event's own calendar.
		Calendar cal = (Calendar) when.getWhen().clone();
		String tz = when.getTimeZoneStr();
		if (tz != null && tz.matches("[+-]\\d{4}")) {
			// "+0530" becomes "GMT+05:30". The new calendar holds the same instant, so its hour
			// and minute fields read in that zone.
			String id = "GMT" + tz.substring(0, 3) + ":" + tz.substring(3);
			Calendar zoned = Calendar.getInstance(TimeZone.getTimeZone(id));
			zoned.setTimeInMillis(cal.getTimeInMillis());
			return zoned;
		}
		// A missing zone, or one in another form such as "+05:30", leaves the time in the original
		// calendar's zone.
		return cal;
	}

	public static GCEventCalendar lastGCEventTimeStamp(GCLog gcLog) {
		List<GCEvent> events = gcLog.getGcEvents();
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i).getGcEventWhen() != null) {
				return events.get(i).getGcEventWhen();
			}
		}
		return null;
	}

	/**
	 * The timestamp of the last line that has one, read with the log's timestamp format.
	 */
	public static GCEventCalendar lastTimeStamp(List<String> lines, GCLog gcLog) {
		// Scans from the last line back. Lines that fail to parse or give null are skipped, and no
		// match at all returns null.
		for (int i = lines.size() - 1; i >= 0; i--) {
			try {
				GCEventCalendar when = UniversalTimestampParser.parse(gcLog.getTimestampType(), lines.get(i), gcLog);
				if (when != null) {
					return when;
				}
			} catch (Exception e) {
				// a line without a timestamp: try the one before it
			}
		}
		return null;
	}

	/**
	 * True when the lines parse as a GC log with at least one event.
	 */
	public static boolean isGCLog(List<String> lines) {
		try {
			// The parser gets its own copy of the list, so the caller's list stays as it was
			// whatever the parse does. A null list throws inside the try and gives false.
			GCLog gcLog = new DiamondGCParserOrchestrator().parse(new ArrayList<>(lines));
			return gcLog.getGcEvents() != null && !gcLog.getGcEvents().isEmpty();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * FALSE when any problem was found; otherwise TRUE, or null when the log covers too short a time
	 * to judge.
	 */
	public static Boolean isHappyFace(GCAnalysisResult result, ThroughputHTMLBuilder throughputHTMLBuilder, boolean... problems) {
		// Any true flag decides at once, even for a log too short to judge. With no flags, the
		// duration alone decides.
		for (boolean problem : problems) {
			if (problem) {
				return Boolean.FALSE;
			}
		}
		if (rawJVMDuration(result.getGcLog()) < ThroughputHTMLBuilder.MEASUREMENT_DURATION_THRESHOLD_MS) {
			return null;
		}
		return Boolean.TRUE;
	}
}
