/*
 * Builds one GCEvent per Shenandoah cycle id by merging every gc-tagged line that has that id and
 * a trailing duration. The first line seen for an id sets the event's time, YOUNG type and pending
 * cause, and attaches a PhasesDetail. Every line then adds a named phase, stretches the event's
 * overall heap size and adds its duration to the real, pause or concurrent totals. The finished
 * events go through Java9MultiLineGCParser.transformGCEventsToGCLog.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.framework.table.MaxSizeHashMap;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads Shenandoah unified logs. Every GC(n) cycle is one event; each "[gc] GC(n) <phase> ...
 * <duration>" line is one of its phases, the "Pause ..." phases stop the world, the others run
 * concurrently. The "Trigger:" line before a cycle gives its cause; degenerated and full cycles
 * are Full GCs.
 */
public class ShenandoahParser extends Java9GCParser {
	private static final Logger s_logger = LogManager.getLogger(ShenandoahParser.class);

	public static final String TRIGGER = "Trigger: ";
	public static final String PAUSE = "Pause ";

	/**
	 * The phases of one Shenandoah cycle by name, in the order they ran.
	 */
	public static class PhasesDetail extends GCEventDetail {
		/**
		 * Insertion order keeps the phases in first-seen order. A repeated phase name is merged
		 * into the first entry with GCPhaseDetail.add rather than added as a second entry.
		 */
		private final Map<String, GCPhaseDetail> phases = new LinkedHashMap<>();

		public void addPhase(String name, GCPhaseDetail detail) {
			GCPhaseDetail existing = phases.get(name);
			if (existing == null) {
				phases.put(name, detail);
			} else {
				existing.add(detail);
			}
		}

		public Map<String, GCPhaseDetail> getPhases() {
			return phases;
		}

		@Override
		public List<GCPhaseDetail> getAllPhases() {
			// Returns a new list, so callers changing it do not change the phases.
			return new ArrayList<>(phases.values());
		}
	}

	@Override
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setShenandoahGCLog(Boolean.TRUE);
		gcLog.setParserType(GCParserType.ShenandoahParser);
		gcLog.setUnifiedGCLog(Boolean.TRUE);
		if (lines == null) {
			return gcLog;
		}
		Map<Integer, GCEvent> recentEventsMap = new MaxSizeHashMap<Integer, GCEvent>(100);
		List<GCEvent> allEvents = new ArrayList<>();
		GCCauseType pendingCause = null;
		for (String line : lines) {
			try {
				// -1 means the line carries no GC(n) id, and only such lines are checked for a
				// Trigger. The cause found waits for the next new cycle and is cleared once used.
				int eventCount = Java9MultiLineGCParser.eventCount(line);
				if (eventCount == -1) {
					if (line.contains(TRIGGER)) {
						pendingCause = GCCauseType.findWithInLine(line);
					}
					continue;
				}
				GCTime phaseTime = parseGCTime(line);
				// Reads as: no trailing duration, or tagged neither "][gc " nor "][gc]"; either
				// way the line is not a phase.
				if (phaseTime == null || !line.contains("][gc ") && !line.contains("][gc]")) {
					continue;
				}
				// Taken before getGCEvent, so the setup below runs only on the first phase line of
				// each cycle id.
				boolean isNew = !recentEventsMap.containsKey(eventCount);
				GCEvent gcEvent = Java9MultiLineGCParser.getGCEvent(eventCount, recentEventsMap, allEvents);
				GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.UNIFIED, line, gcLog);
				if (isNew) {
					gcEvent.setWhen(when);
					gcEvent.setGcEventType(GCEventType.YOUNG);
					gcEvent.setGCCauseType(pendingCause);
					pendingCause = null;
					gcEvent.setGCEventDetail(new PhasesDetail());
				}
				String phase = phaseName(line);
				// Any degenerated or full phase turns the cycle FULL, and nothing turns it back.
				if (phase.contains("Degenerated") || phase.contains("Full")) {
					gcEvent.setGcEventType(GCEventType.FULL);
				}
				GCPhaseDetail detail = new GCPhaseDetail(when, phaseTime);
				EventHeapSize size = parseEventHeapSize(line);
				detail.setOverallSize(size);
				((PhasesDetail) gcEvent.getGCEventDetail()).addPhase(phase, detail);
				if (size != null) {
					EventHeapSize overall = gcEvent.getOverallSize();
					// The event keeps the first phase's before size and takes the latest phase's
					// after and allocated sizes: phases 100M->90M then 90M->40M give 100M->40M.
					gcEvent.setOverallSize(overall == null ? size
							: new EventHeapSize(overall.getStartHeapSize(), size.getEndHeapSize(), size.getAllocatedSize()));
				}
				updateGCTime(gcEvent, phase, phaseTime);
			} catch (Exception e) {
				s_logger.error("Failed to parse the log line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		Java9MultiLineGCParser.transformGCEventsToGCLog(allEvents, gcLog);
		return gcLog;
	}

	/**
	 * Every phase adds to real time. Phases named "Pause ..." also add to stop-the-world time and
	 * to its per-pause list, and the rest add to concurrent time. E.g. Pause Init Mark 0.25,
	 * concurrent marking 5 and Pause Final Mark 0.4 give real 5.65, pause 0.65 and concurrent 5.
	 */
	private static void updateGCTime(GCEvent gcEvent, String phase, GCTime phaseTime) {
		GCTime gcTime = gcEvent.getGcTime();
		if (gcTime == null) {
			gcTime = new GCTime(0);
			gcTime.setSTWTime(0.0f);
			gcTime.setPhaseSTWTimes(new ArrayList<>());
			gcEvent.setGcTime(gcTime);
		}
		float time = phaseTime.getRealTime();
		gcTime.setRealTime(gcTime.getRealTime() + time);
		if (phase.startsWith(PAUSE)) {
			gcTime.setSTWTime(gcTime.getSTWTime() + time);
			gcTime.getPhaseSTWTimes().add(time);
		} else {
			gcTime.setConcurrentTime(gcTime.getConcurrentTime() + time);
		}
	}

	/**
	 * The phase name of a line: the text after "GC(n) " up to its sizes or duration, without
	 * parenthesised details, e.g. "Pause Init Mark" for "GC(0) Pause Init Mark (unload classes)
	 * 0.252ms".
	 */
	public static String phaseName(String line) {
		// Expects a "GC(" id in the line; the name starts after the first ") " that follows it.
		// Tokens are taken until one is empty, opens with "(" or starts with a digit, so
		// "Concurrent cleanup 120M->40M(512M) 1.1ms" gives "Concurrent cleanup".
		String text = line.substring(line.indexOf(") ", line.indexOf("GC(")) + 2);
		StringBuilder name = new StringBuilder();
		for (String token : text.split(" ")) {
			if (token.isEmpty() || token.startsWith("(") || Character.isDigit(token.charAt(0))) {
				break;
			}
			name.append(name.length() > 0 ? " " : "").append(token);
		}
		return name.toString();
	}

	/**
	 * The duration ending a line ("0.252ms", "1.2s"), or null when the line ends otherwise.
	 */
	public static GCTime parseGCTime(String line) {
		return line == null ? null : Java9MultiLineGCParser.parseDuration(line);
	}

	/**
	 * The "before->after(capacity)" token of a line, without a trailing comma, or null.
	 */
	public static String ploughHeapSizeString(String line) {
		if (line == null) {
			return null;
		}
		// Splitting on brackets as well keeps tags such as "[gc]" apart from the sizes. The first
		// token with "->" wins, e.g. "100M->40M(512M)," gives "100M->40M(512M)".
		for (String token : line.split("[\\s\\[\\]]+")) {
			if (token.contains("->")) {
				return token.endsWith(",") ? token.substring(0, token.length() - 1) : token;
			}
		}
		return null;
	}

	public static EventHeapSize parseEventHeapSize(String line) {
		String sizeString = ploughHeapSizeString(line);
		return sizeString == null ? null : G1GCParser.parseGenSizeString(sizeString);
	}
}
