/*
 * Collects the lines of each collection into one event keyed by its GC(n) number. parse reads the
 * heap region size, notes G1, drops lines without a GC number and routes the rest through
 * parseLine. parseLine tries the start, summary, evacuation failure, concurrent cycle, CPU,
 * region, generation and metaspace forms in that order, and returns at the first match.
 * recentEventsMap holds the events still open under their number, and allEvents keeps every event
 * in creation order. After the loop, old generation capacities are derived and only events that
 * gathered a time, an overall size or phase detail go into the log. Subclasses hook in through
 * parserType, parseLine and parseSummaryLine.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.entity.UCCR;
import com.renvalor.diamondgc.reporter.EvacuationFailureIntelligence;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.table.MaxSizeHashMap;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads unified logs in which one collection is spread over several lines sharing its GC(n)
 * number (-Xlog:gc*), for the G1, Parallel, Serial and CMS collectors. The "[gc]" summary line of
 * a pause ("Pause Young (Normal) (G1 Evacuation Pause) 23M->2M(64M) 1.771ms") gives its type,
 * cause, heap and duration; the "[gc,heap]" lines the generations, "[gc,metaspace]" the metaspace
 * and "[gc,cpu]" the user/sys/real times. A G1 concurrent cycle becomes a concurrent event of its
 * own, its Remark and Cleanup pauses events of their own.
 */
public class Java9MultiLineGCParser extends Java9GCParser {
	private static final Logger s_logger = LogManager.getLogger(Java9MultiLineGCParser.class);

	public static final String PAUSE = "Pause ";
	public static final String ARROW = "->";
	public static final String HEAP_REGION_SIZE = "Heap Region Size: ";
	public static final String[] YOUNG_GEN_PREFIXES = {"PSYoungGen: ", "DefNew: ", "ParNew: "};
	public static final String[] OLD_GEN_PREFIXES = {"ParOldGen: ", "Tenured: ", "CMS: "};
	/**
	 * The number must end the line and may use a comma, e.g. "1,5ms". A line whose last token is
	 * not a duration gives no match.
	 */
	public static final Pattern DURATION_PATTERN = Pattern.compile("([0-9]+(?:[.,][0-9]+)?)(ms|s|us|ns)\\s*$");
	/**
	 * Matches both "Concurrent Cycle 45.2ms" and "Concurrent Mark Cycle 45.2ms" at the end of a
	 * line; other units do not match.
	 */
	public static final Pattern CONCURRENT_CYCLE_PATTERN = Pattern.compile("Concurrent (?:Mark )?Cycle [0-9.,]+(ms|s)\\s*$");
	/**
	 * The capacity group is optional. Old and Humongous regions printed without one get a null
	 * capacity, which deriveOldGenCapacity fills for Old later.
	 */
	public static final Pattern REGIONS_PATTERN = Pattern.compile("(Eden|Survivor|Old|Humongous) regions: (\\d+)->(\\d+)(?:\\((\\d+)\\))?");
	public static final Pattern CPU_PATTERN = Pattern.compile("User=([0-9.,]+)s Sys=([0-9.,]+)s Real=([0-9.,]+)s");
	public static final Pattern UCCR_PATTERN = Pattern.compile("used (\\S+), capacity (\\S+), committed (\\S+), reserved (\\S+)");

	protected final Java9GCLogType logType;

	public Java9MultiLineGCParser(Java9GCLogType logType) {
		this.logType = logType;
	}

	protected GCParserType parserType() {
		return GCParserType.Java9MultiLineGCParser;
	}

	@Override
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setParserType(parserType());
		gcLog.setUnifiedGCLog(Boolean.TRUE);
		// Every log type except the single-line one counts as multi-line. The G1 flag set here
		// from the type can still be turned on below when a "Using G1" line appears.
		gcLog.setJava9MultiLineGCLog(logType != Java9GCLogType.JAVA9_SINGLE_LINE_PARSER);
		gcLog.setG1GCLog(logType == Java9GCLogType.JAVA9_G1_PARSER);
		if (lines == null) {
			return gcLog;
		}
		// Events are found by GC number only while they are in this map. allEvents keeps every
		// event whatever the map holds, and its order becomes the log's order.
		Map<Integer, GCEvent> recentEventsMap = new MaxSizeHashMap<Integer, GCEvent>(100);
		List<GCEvent> allEvents = new ArrayList<>();
		// Stays 0 until a region size line is read, and region lines met before that are ignored.
		long regionSizeKB = 0;
		for (String line : lines) {
			try {
				if (line.contains(HEAP_REGION_SIZE)) {
					// The text after the label is the size, e.g. "1M", converted to KB.
					regionSizeKB = G1GCParser.getProcessedSizeInKB(line.substring(line.indexOf(HEAP_REGION_SIZE) + HEAP_REGION_SIZE.length()).trim());
					gcLog.setHeapRegionSize(regionSizeKB);
					continue;
				}
				if (line.contains("Using G1")) {
					gcLog.setG1GCLog(Boolean.TRUE);
				}
				// The region size and "Using G1" checks run first because those lines carry no GC
				// number and would be skipped here.
				int eventCount = eventCount(line);
				if (eventCount == -1) {
					continue;
				}
				parseLine(line, eventCount, regionSizeKB, recentEventsMap, allEvents, gcLog);
			} catch (Exception e) {
				s_logger.error("Failed to parse the log line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		// Deriving happens after all lines because the young, old and overall sizes of one event
		// come from separate lines in any order.
		for (GCEvent gcEvent : allEvents) {
			deriveOldGenCapacity(gcEvent);
		}
		transformGCEventsToGCLog(allEvents, gcLog);
		return gcLog;
	}

	/**
	 * G1 prints old regions without a capacity: the old generation has what the heap has beyond the
	 * young generation.
	 */
	private static void deriveOldGenCapacity(GCEvent gcEvent) {
		EventHeapSize old = gcEvent.getOldGenSize(), young = gcEvent.getYoungGenSize(), overall = gcEvent.getOverallSize();
		if (old != null && old.getAllocatedSize() == null && young != null && young.getAllocatedSize() != null && overall != null
				&& overall.getAllocatedSize() != null) {
			// Example: an overall capacity of 65536 KB and a young capacity of 24576 KB leave
			// 40960 KB for old; a negative result is clamped to 0.
			old.setAllocatedSize(Math.max(0, overall.getAllocatedSize() - young.getAllocatedSize()));
		}
	}

	/**
	 * The GC(n) number of a line, or -1 when it has none.
	 */
	public static int eventCount(String line) {
		// Lines without ZGCParser's GC marker get -1, which parse uses to skip them.
		return line.contains(ZGCParser.GC_START) ? ZGCParser.parseEventCount(line) : -1;
	}

	/**
	 * The "before->after" size that follows the label, up to the next space or the line's end.
	 */
	public static EventHeapSize genSize(String line, String label) {
		// Example: "PSYoungGen: 6144K->1008K(7168K) 12ms" with label "PSYoungGen: " yields
		// "6144K->1008K(7168K)".
		int start = line.indexOf(label) + label.length();
		int end = line.indexOf(' ', start);
		return G1GCParser.parseGenSizeString(end == -1 ? line.substring(start).trim() : line.substring(start, end));
	}

	protected void parseLine(String line, int eventCount, long regionSizeKB, Map<Integer, GCEvent> recentEventsMap,
			List<GCEvent> allEvents, GCLog gcLog) {
		if (line.contains(PAUSE) && !line.contains(ARROW) && parseDuration(line) == null) {
			// "[gc,start] GC(n) Pause ..." opens collection n: a JVM restarted in the same file counts
			// from GC(0) again, and its lines must not be added to the earlier collection's event.
			recentEventsMap.remove(eventCount);
			return;
		}
		if (line.contains(PAUSE) && line.contains(ARROW) && parseDuration(line) != null) {
			// The text after the ") " that closes "GC(n)". For example, "GC(7) Pause Full
			// (System.gc()) 20M->5M(64M) 30.1ms" gives "Pause Full (System.gc()) 20M->5M(64M)
			// 30.1ms".
			String afterCounter = line.substring(line.indexOf(") ", line.indexOf(" GC(")) + 2);
			GCEvent gcEvent;
			if (afterCounter.startsWith("Pause Remark") || afterCounter.startsWith("Pause Cleanup")) {
				// pauses of a concurrent cycle share its number: each one is an event of its own
				gcEvent = new GCEvent();
				allEvents.add(gcEvent);
			} else {
				GCEvent earlier = recentEventsMap.get(eventCount);
				if (earlier != null && earlier.getOverallSize() != null) {
					// a second summary under one number comes from a JVM restarted in the same file
					recentEventsMap.remove(eventCount);
				}
				// Otherwise the event opened by earlier detail lines of this number is reused, so
				// the summary completes it.
				gcEvent = getGCEvent(eventCount, recentEventsMap, allEvents);
			}
			parseSummaryLine(line, afterCounter, gcEvent, gcLog);
			return;
		}
		if (EvacuationFailureIntelligence.isEvacuationFailure(line)) {
			// e.g. "GC(5) To-space exhausted", printed before the pause's summary line
			addEvacuationFailure(line, getGCEvent(eventCount, recentEventsMap, allEvents));
			return;
		}
		if (CONCURRENT_CYCLE_PATTERN.matcher(line).find()) {
			// The cycle event is not put in the map. CPU and heap lines of the same number
			// therefore go to the pause event, not to the cycle.
			GCEvent gcEvent = new GCEvent();
			allEvents.add(gcEvent);
			gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.UNIFIED, line, gcLog));
			gcEvent.setGcEventType(GCEventType.YOUNG);
			gcEvent.setGCEventSubType(GCEventSubType.G1_CONCURRENT_MARK);
			GCTime gcTime = parseDuration(line);
			// A concurrent cycle stops no thread: its whole duration is concurrent time and none
			// of it stop-the-world.
			gcTime.setSTWTime(0.0f);
			gcTime.setConcurrentTime(gcTime.getRealTime());
			gcEvent.setGcTime(gcTime);
			return;
		}
		Matcher cpu = CPU_PATTERN.matcher(line);
		if (cpu.find()) {
			GCEvent gcEvent = recentEventsMap.get(eventCount);
			// A CPU line for a number with no open event is dropped rather than creating an event
			// that holds only times.
			if (gcEvent == null) {
				return;
			}
			float user = parseFloat(cpu.group(1)), sys = parseFloat(cpu.group(2)), real = parseFloat(cpu.group(3));
			// If the CPU line comes first, a new time holds all three values, and parseSummaryLine
			// later copies user and sys onto its own. If the summary came first, its real time is
			// kept and only user and sys are added.
			if (gcEvent.getGcTime() == null) {
				gcEvent.setGcTime(new GCTime(user, sys, real));
			} else {
				gcEvent.getGcTime().setUserTime(user);
				gcEvent.getGcTime().setSysTime(sys);
			}
			return;
		}
		Matcher regions = REGIONS_PATTERN.matcher(line);
		// Region counts cannot become KB without the region size, so such lines are ignored while
		// it is 0.
		if (regions.find() && regionSizeKB > 0) {
			GCEvent gcEvent = getGCEvent(eventCount, recentEventsMap, allEvents);
			// Example: "Eden regions: 12->0(14)" with 1024 KB regions gives before 12288 KB, after
			// 0 KB and capacity 14336 KB.
			long before = Long.parseLong(regions.group(2)) * regionSizeKB;
			long after = Long.parseLong(regions.group(3)) * regionSizeKB;
			Long capacity = regions.group(4) != null ? Long.parseLong(regions.group(4)) * regionSizeKB : null;
			EventHeapSize size = new EventHeapSize(before, after, capacity);
			switch (regions.group(1)) {
			case "Eden":
			case "Survivor":
				// Eden and Survivor both feed the young generation and are combined through
				// GCUtil.add with whatever an earlier line stored.
				gcEvent.setYoungGenSize(GCUtil.add(gcEvent.getYoungGenSize(), size));
				break;
			case "Old":
				gcEvent.setOldGenSize(size);
				break;
			// Only Humongous reaches here, since the pattern allows no other name.
			default:
				gcEvent.setHumongousSize(size);
			}
			return;
		}
		for (String prefix : YOUNG_GEN_PREFIXES) {
			// The first matching prefix sets the young size and ends the line, so old prefixes are
			// not tried for it.
			if (line.contains(prefix)) {
				getGCEvent(eventCount, recentEventsMap, allEvents).setYoungGenSize(genSize(line, prefix));
				return;
			}
		}
		for (String prefix : OLD_GEN_PREFIXES) {
			if (line.contains(prefix)) {
				getGCEvent(eventCount, recentEventsMap, allEvents).setOldGenSize(genSize(line, prefix));
				return;
			}
		}
		// Metaspace lines attach only to an open event and never create one; lines without an
		// arrow are skipped.
		if (line.contains(G1GCParser.METASPACE) && line.contains(ARROW)) {
			GCEvent gcEvent = recentEventsMap.get(eventCount);
			if (gcEvent != null) {
				gcEvent.setMetaSpaceSize(genSize(line, G1GCParser.METASPACE));
			}
		}
	}

	/**
	 * "Pause Young (Normal) (G1 Evacuation Pause) 23M->2M(64M) 1.771ms": the whole duration is a
	 * stop-the-world pause.
	 */
	protected void parseSummaryLine(String line, String afterCounter, GCEvent gcEvent, GCLog gcLog) {
		gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.UNIFIED, line, gcLog));
		// parseLine calls this only after parseDuration matched the same line, so gcTime is not
		// null here.
		GCTime gcTime = parseDuration(line);
		gcTime.setSTWTime(gcTime.getRealTime());
		// A CPU line may have come before the summary; its user and sys times are kept on the new
		// time object.
		if (gcEvent.getGcTime() != null) {
			gcTime.setUserTime(gcEvent.getGcTime().getUserTime());
			gcTime.setSysTime(gcEvent.getGcTime().getSysTime());
		}
		gcEvent.setGcTime(gcTime);
		// The before->after(capacity) heap text is cut from the line by ShenandoahParser and
		// parsed into KB sizes.
		gcEvent.setOverallSize(G1GCParser.parseGenSizeString(ShenandoahParser.ploughHeapSizeString(line)));
		// The cause is set only when one is found, so a cause set earlier is not cleared.
		GCCauseType cause = GCCauseType.findWithInLine(line);
		if (cause != null) {
			gcEvent.setGCCauseType(cause);
		}
		// The summary line itself may report an evacuation failure.
		addEvacuationFailure(line, gcEvent);
		// The checks run in order and the first match wins: Full first, then Remark, Cleanup,
		// initial mark and mixed forms. Anything else is an ordinary young collection.
		if (afterCounter.startsWith("Pause Full")) {
			gcEvent.setGcEventType(GCEventType.FULL);
			gcEvent.setGCEventSubType(GCEventSubType.FULL_GC);
		} else {
			gcEvent.setGcEventType(GCEventType.YOUNG);
			if (afterCounter.startsWith("Pause Remark")) {
				gcEvent.setGCEventSubType(GCEventSubType.G1_REMARK);
			} else if (afterCounter.startsWith("Pause Cleanup")) {
				gcEvent.setGCEventSubType(GCEventSubType.CLEANUP);
			} else if (afterCounter.contains("(Concurrent Start)") || afterCounter.startsWith("Pause Initial Mark")) {
				gcEvent.setGCEventSubType(GCEventSubType.INITIAL_MARK);
			} else if (afterCounter.contains("(Mixed)") || afterCounter.startsWith("Pause Mixed")) {
				gcEvent.setGCEventSubType(GCEventSubType.MIXED_GC);
			} else {
				gcEvent.setGCEventSubType(GCEventSubType.YOUNG_GC);
			}
		}
	}

	/**
	 * Records an evacuation failure the line reports as one more cause of the event.
	 */
	public static void addEvacuationFailure(String line, GCEvent gcEvent) {
		if (!EvacuationFailureIntelligence.isEvacuationFailure(line)) {
			return;
		}
		// The event's existing list is reused. The duplicate check keeps a failure reported on
		// both a detail line and the summary from being counted twice.
		List<String> causes = gcEvent.getGCCauseTypes() == null ? new ArrayList<>() : gcEvent.getGCCauseTypes();
		if (!causes.contains(GCCauseType.EVACUATION_FAILURE.name())) {
			causes.add(GCCauseType.EVACUATION_FAILURE.name());
		}
		gcEvent.setGCCauseTypes(causes);
	}

	/**
	 * The duration that ends a line ("1.771ms", "0.5s"), in seconds, or null.
	 */
	public static GCTime parseDuration(String line) {
		Matcher m = DURATION_PATTERN.matcher(line);
		if (!m.find()) {
			return null;
		}
		// Example: "1.771ms" becomes 0.001771 seconds and "250us" becomes 0.00025 seconds; the
		// default branch is the "s" unit.
		float value = parseFloat(m.group(1));
		switch (m.group(2)) {
		case "ms":
			return new GCTime(value / 1000);
		case "us":
			return new GCTime(value / 1000000);
		case "ns":
			return new GCTime(value / 1000000000);
		default:
			return new GCTime(value);
		}
	}

	private static float parseFloat(String text) {
		// Lets numbers printed with a comma decimal separator parse, e.g. "0,01" becomes 0.01.
		return Float.parseFloat(text.replace(',', '.'));
	}

	/**
	 * The event collected so far for GC number eventCount, or a new one, which is added to
	 * allEvents.
	 */
	public static GCEvent getGCEvent(int eventCount, Map<Integer, GCEvent> recentEventsMap, List<GCEvent> allEvents) {
		GCEvent gcEvent = recentEventsMap.get(eventCount);
		if (gcEvent == null) {
			gcEvent = new GCEvent();
			// The same object is stored in both collections, so later lines of this number update
			// the event already listed.
			recentEventsMap.put(eventCount, gcEvent);
			allEvents.add(gcEvent);
		}
		return gcEvent;
	}

	/**
	 * "used 3412K, capacity 4486K, committed 4864K, reserved 1056768K", or null.
	 */
	public static UCCR parseUCCR(String line) {
		Matcher m = UCCR_PATTERN.matcher(line);
		if (!m.find()) {
			return null;
		}
		// Each value is passed as printed, e.g. "3412K", to be converted to KB.
		return new UCCR(G1GCParser.getProcessedSizeInKB(m.group(1)), G1GCParser.getProcessedSizeInKB(m.group(2)),
				G1GCParser.getProcessedSizeInKB(m.group(3)), G1GCParser.getProcessedSizeInKB(m.group(4)));
	}

	/**
	 * Moves the events that carry a time, a size or phase detail into the log, in order.
	 */
	public static void transformGCEventsToGCLog(List<GCEvent> allEvents, GCLog gcLog) {
		for (GCEvent gcEvent : allEvents) {
			// An event that gathered only generation, metaspace, humongous or cause data is left
			// out of the log.
			if (gcEvent.getGcTime() != null || gcEvent.getOverallSize() != null || gcEvent.getGCEventDetail() != null) {
				gcLog.addGCEvent(gcEvent);
			}
		}
	}
}
