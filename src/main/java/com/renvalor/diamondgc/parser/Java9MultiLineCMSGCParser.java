/*
 * Extends the multi-line unified parser for CMS. parseLine first handles concurrent phase lines
 * itself. It hands every other line to the base class, then labels an Initial Mark or Remark pause
 * with the matching CMS phase name. name stores a phase as a detail built from the event's
 * timestamp and time, and that detail also lets transformGCEventsToGCLog keep the event. parse
 * only marks the finished log as a CMS log.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads unified multi-line logs of the Concurrent Mark Sweep collector (JDK 9 - 13): ParNew young
 * pauses and Full GCs as the multi-line parser reads them, the Initial Mark and Remark pauses
 * named as CMS phases, and each "GC(n) Concurrent <phase> <duration>" line as a concurrent phase
 * ("CMS-concurrent-mark", "CMS-concurrent-sweep", ...) that stops no thread.
 */
public class Java9MultiLineCMSGCParser extends Java9MultiLineGCParser {

	/**
	 * The lazy group stops before the duration. For example, "] GC(3) Concurrent Mark 12.345ms"
	 * yields "Mark", named "CMS-concurrent-mark"; a duration written with a comma does not match.
	 */
	public static final Pattern CONCURRENT_PHASE = Pattern.compile("\\] GC\\(\\d+\\) Concurrent ([A-Za-z ]+?) [0-9.]+ms\\s*$");
	public static final String[][] CMS_PAUSES = {{"Pause Initial Mark", GCLineParser.CMS_PAUSES[0]}, {"Pause Remark", GCLineParser.CMS_PAUSES[1]}};

	public Java9MultiLineCMSGCParser(Java9GCLogType logType) {
		super(logType);
	}

	@Override
	protected GCParserType parserType() {
		return GCParserType.Java9MultiLineCMSGCParser;
	}

	@Override
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = super.parse(lines, oParams);
		gcLog.setCMSGCLog(Boolean.TRUE);
		return gcLog;
	}

	@Override
	protected void parseLine(String line, int eventCount, long regionSizeKB, Map<Integer, GCEvent> recentEventsMap,
			List<GCEvent> allEvents, GCLog gcLog) {
		Matcher concurrent = CONCURRENT_PHASE.matcher(line);
		if (concurrent.find()) {
			GCEvent gcEvent = new GCEvent();
			// A concurrent phase is an event of its own, never merged into a pause with the same
			// GC number. It has zero stop-the-world time and its whole duration as concurrent
			// time.
			allEvents.add(gcEvent);
			gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.UNIFIED, line, gcLog));
			gcEvent.setGcEventType(GCEventType.YOUNG);
			GCTime gcTime = parseDuration(line);
			gcTime.setSTWTime(0.0f);
			gcTime.setConcurrentTime(gcTime.getRealTime());
			gcEvent.setGcTime(gcTime);
			name(gcEvent, "CMS-concurrent-" + concurrent.group(1).toLowerCase().replace(' ', '-'));
			return;
		}
		// Counting events before delegating tells whether the base class created a new event for
		// this line or updated the one stored under the GC number.
		int eventsBefore = allEvents.size();
		super.parseLine(line, eventCount, regionSizeKB, recentEventsMap, allEvents, gcLog);
		for (String[] pause : CMS_PAUSES) {
			// Only the summary line with an arrow is named. The pause's start line has no arrow
			// and must not be labelled.
			if (line.contains(pause[0]) && line.contains(ARROW)) {
				GCEvent gcEvent = allEvents.size() > eventsBefore ? allEvents.get(allEvents.size() - 1) : recentEventsMap.get(eventCount);
				if (gcEvent != null) {
					name(gcEvent, pause[1]);
				}
			}
		}
	}

	private static void name(GCEvent gcEvent, String phase) {
		ShenandoahParser.PhasesDetail detail = new ShenandoahParser.PhasesDetail();
		detail.addPhase(phase, new GCPhaseDetail(gcEvent.getGcEventWhen(), gcEvent.getGcTime()));
		gcEvent.setGCEventDetail(detail);
	}
}
