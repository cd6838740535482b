/*
 * parse sends CMS concurrent lines to parseCMSConcurrent; any other line needs a "[GC" or "[Full
 * GC" marker. Following lines are then appended while square brackets stay open, and the joined
 * text yields the time, timestamp, type, cause and generation sizes of one event added to gcLog.
 * The log is also marked as CMS when fitting and claimed for this parser if unclaimed; canParse
 * and parseTime test lines without building events.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.TimestampType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads one collection of a classic (JDK 8 and before, -XX:+PrintGCDetails or -verbose:gc)
 * HotSpot log of the Parallel, Serial or CMS collector, e.g.
 * "1.234: [GC (Allocation Failure) [PSYoungGen: 33280K->5104K(38400K)] 33280K->5112K(125952K),
 * 0.0041 secs] [Times: user=0.01 sys=0.00, real=0.00 secs]". A collection printed over several
 * lines is joined until its brackets close.
 */
public class GCLineParser {

	public static final String GC = "[GC";
	public static final String FULL_GC = "[Full GC";
	public static final String CMS_CONCURRENT = "CMS-concurrent-";
	/**
	 * Caps how many following lines one collection may absorb, so an unclosed bracket cannot
	 * swallow the rest of the log.
	 */
	public static final int MAX_JOINED_LINES = 30;
	public static final String[] CMS_PAUSES = {"CMS Initial Mark", "CMS Final Remark"};
	private static final String SIZE = "(\\d+(?:\\.\\d+)?[KMGB]?)";
	/**
	 * An optional label before ": " or " : ", then before->after(capacity); e.g. "PSYoungGen:
	 * 33280K->5104K(38400K)" gives the label PSYoungGen and the sizes 33280K, 5104K and 38400K.
	 */
	public static final Pattern SIZE_PATTERN = Pattern.compile("(?:([A-Za-z][A-Za-z ]*?) ?: )?" + SIZE + "->" + SIZE + "\\(" + SIZE + "\\)");
	public static final Pattern TIMES_PATTERN = Pattern.compile("user=([0-9.]+) sys=([0-9.]+), real=([0-9.]+) secs");
	public static final Pattern SECS_PATTERN = Pattern.compile("([0-9]+\\.[0-9]+) secs\\]");
	public static final Pattern CMS_CONCURRENT_PATTERN = Pattern.compile("CMS-concurrent-[a-z-]+: ([0-9.]+)/([0-9.]+) secs");

	/**
	 * Texts of the top-level GC causes, registered by GCCauseType.
	 */
	private static final List<String> GLOBAL_ERROR_TEXTS = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Appends without checking for duplicates; the list is synchronized, so concurrent
	 * registration does not corrupt it.
	 */
	public static void addGlobalErrorTexts(String text) {
		GLOBAL_ERROR_TEXTS.add(text);
	}

	/**
	 * Parses the line (and the lines it continues on) into an event of gcLog. Returns false when
	 * the line is no collection.
	 */
	public boolean parse(String line, PeekingIterator<String> iterator, GCLog gcLog) {
		// Lines that Java9GCLogType.isJava9GCCounter accepts are refused before any marker test.
		if (line == null || Java9GCLogType.isJava9GCCounter(line)) {
			return false;
		}
		if (line.contains(CMS_CONCURRENT)) {
			return parseCMSConcurrent(line, gcLog);
		}
		if (!(line.contains(GC) || line.contains(FULL_GC))) {
			return false;
		}
		StringBuilder joined = new StringBuilder(line);
		int joins = 0;
		// Stops once brackets balance, input ends or 30 lines have been added; "[GC (Allocation
		// Failure) [PSYoungGen:" opens two brackets and keeps joining until a following line
		// closes both.
		while (!isBalanced(joined) && iterator != null && iterator.hasNext() && joins++ < MAX_JOINED_LINES) {
			String next = iterator.peek();
			// A line containing "[GC " or "[Full GC" belongs to another collection and is left
			// unread for the next call.
			if (next.contains(GC + " ") || next.contains(FULL_GC)) {
				break;
			}
			joined.append(' ').append(iterator.next());
		}
		String text = joined.toString();
		GCTime gcTime = parseTime(text);
		if (gcTime == null) {
			return false;
		}
		GCEvent gcEvent = new GCEvent();
		gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.CLASSIC, text, gcLog));
		// "[Full GC" anywhere in the joined text makes the event FULL; every other collection, CMS
		// pauses included, is YOUNG.
		gcEvent.setGcEventType(text.contains(FULL_GC) ? GCEventType.FULL : GCEventType.YOUNG);
		gcTime.setSTWTime(gcTime.getRealTime());
		gcEvent.setGcTime(gcTime);
		GCCauseType cause = GCCauseType.findWithInLine(text);
		if (cause != null) {
			gcEvent.setGCCauseType(cause);
		}
		Java9MultiLineGCParser.addEvacuationFailure(text, gcEvent);
		parseSizes(text, gcEvent, gcLog);
		// A CMS pause becomes a one-phase detail sharing the event's time; if both pause names
		// occur, the later one's detail replaces the first.
		for (String phase : CMS_PAUSES) {
			if (text.contains(phase)) {
				ShenandoahParser.PhasesDetail detail = new ShenandoahParser.PhasesDetail();
				detail.addPhase(phase, new GCPhaseDetail(gcEvent.getGcEventWhen(), gcTime));
				gcEvent.setGCEventDetail(detail);
			}
		}
		if (text.contains("CMS")) {
			gcLog.setCMSGCLog(Boolean.TRUE);
		}
		// The first collection parsed claims the log for this parser unless another parser type
		// was already set.
		if (gcLog.getParserType() == null) {
			gcLog.setParserType(GCParserType.GCLineParser);
		}
		gcLog.addGCEvent(gcEvent);
		return true;
	}

	/**
	 * "[CMS-concurrent-mark: 0.123/0.456 secs]": a concurrent phase, no pause.
	 */
	private boolean parseCMSConcurrent(String line, GCLog gcLog) {
		Matcher m = CMS_CONCURRENT_PATTERN.matcher(line);
		if (!m.find()) {
			return false;
		}
		GCEvent gcEvent = new GCEvent();
		gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.CLASSIC, line, gcLog));
		gcEvent.setGcEventType(GCEventType.YOUNG);
		// Uses the second of the two figures, e.g. "0.123/0.456" gives 0.456 s, all of it
		// concurrent, with STW 0; the phase name is the match up to the colon,
		// "CMS-concurrent-mark".
		GCTime gcTime = new GCTime(Float.parseFloat(m.group(2)));
		gcTime.setSTWTime(0.0f);
		gcTime.setConcurrentTime(Float.parseFloat(m.group(2)));
		gcEvent.setGcTime(gcTime);
		ShenandoahParser.PhasesDetail detail = new ShenandoahParser.PhasesDetail();
		detail.addPhase(m.group().substring(0, m.group().indexOf(':')), new GCPhaseDetail(gcEvent.getGcEventWhen(), gcTime));
		gcEvent.setGCEventDetail(detail);
		gcLog.setCMSGCLog(Boolean.TRUE);
		gcLog.addGCEvent(gcEvent);
		return true;
	}

	private static boolean isBalanced(CharSequence text) {
		int depth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			}
		}
		// Counts '[' against ']'; text with more closings than openings, or with no brackets,
		// counts as balanced.
		return depth <= 0;
	}

	/**
	 * Labelled sizes go to their generation ("PSYoungGen", "DefNew", "ParNew" young; "ParOldGen",
	 * "PSOldGen", "Tenured", "CMS" old; "Metaspace"; "PSPermGen"/"Perm" perm), the first unlabelled
	 * one is the whole heap.
	 */
	private static void parseSizes(String text, GCEvent gcEvent, GCLog gcLog) {
		Matcher m = SIZE_PATTERN.matcher(text);
		while (m.find()) {
			EventHeapSize size = new EventHeapSize(G1GCParser.getProcessedSizeInKB(m.group(2)), G1GCParser.getProcessedSizeInKB(m.group(3)),
					G1GCParser.getProcessedSizeInKB(m.group(4)));
			// A label ending in "secs" is treated like no label, so it can still supply the
			// overall size.
			String label = m.group(1) == null ? "" : m.group(1).trim();
			if (label.isEmpty() || label.endsWith("secs")) {
				if (gcEvent.getOverallSize() == null) {
					gcEvent.setOverallSize(size);
				}
			} else if (label.contains("Perm")) {
				gcEvent.setPermGenSize(size);
			} else if (label.equals("Metaspace")) {
				gcEvent.setMetaSpaceSize(size);
			} else if (label.contains("Young") || label.equals("DefNew") || label.equals("ParNew")) {
				gcEvent.setYoungGenSize(size);
			} else if (label.contains("Old") || label.equals("Tenured") || label.equals("CMS")) {
				// A label that fits none of these tests is parsed and then dropped.
				gcEvent.setOldGenSize(size);
			}
		}
	}

	/**
	 * True when any of the lines is a collection this parser reads.
	 */
	public boolean canParse(List<String> lines) {
		if (lines == null) {
			return false;
		}
		for (String line : lines) {
			// Scans every line and needs both a marker and a duration on the same line, so a
			// collection whose time appears only on a continuation line does not count.
			if (line != null && (line.contains(GC) || line.contains(FULL_GC)) && parseTime(line) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * From "[Times: user=0.48 sys=0.00, real=0.19 secs]" user, sys and real time; real is the more
	 * precise ", 0.1912345 secs]" of the collection when the line has one. Null when neither.
	 */
	public static GCTime parseTime(String line) {
		Float secs = null;
		Matcher s = SECS_PATTERN.matcher(line);
		int timesIndex = line.indexOf("[Times:");
		while (s.find()) {
			// With several "secs]" before "[Times:" the last one wins, so nested output such as
			// "[PSYoungGen: ..., 0.0030 secs] ..., 0.0041 secs] [Times: ..." gives the outer
			// 0.0041.
			if (timesIndex == -1 || s.start() < timesIndex) {
				secs = Float.valueOf(s.group(1));
			}
		}
		Matcher t = TIMES_PATTERN.matcher(line);
		if (t.find()) {
			// user=0.01 sys=0.00, real=0.00 with secs 0.0041 gives user 0.01, sys 0 and real
			// 0.0041; without Times only real is set.
			float real = secs != null ? secs : Float.parseFloat(t.group(3));
			return new GCTime(Float.parseFloat(t.group(1)), Float.parseFloat(t.group(2)), real);
		}
		return secs == null ? null : new GCTime(secs);
	}

	/**
	 * A number as printed, e.g. "12.5", "0,52" or "3.1%"; null when there is none.
	 */
	public static Float getFloatValueOf(String text) {
		if (text == null) {
			return null;
		}
		// Finds the first number, with an optional sign and a '.' or ',' fraction: "0,52" gives
		// 0.52, "3.1%" gives 3.1 and "-2 ms" gives -2.
		Matcher m = Pattern.compile("-?[0-9]+(?:[.,][0-9]+)?").matcher(text);
		return m.find() ? Float.valueOf(m.group().replace(',', '.')) : null;
	}
}
