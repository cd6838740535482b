/*
 * Fills in what the format-specific parser leaves out, working on an already built GCLog. parse
 * first tallies causes and derives created and promoted sizes from the events. It then scans the
 * raw lines once for tenuring, safepoint, flag and OutOfMemoryError lines and summarises the
 * tenuring records. Last, it stamps the log's start and end from its first and last events, so the
 * events must already be in time order.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.CumulativeAgeData;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.SafePoint;
import com.renvalor.diamondgc.entity.TenuringData;
import com.renvalor.diamondgc.entity.TenuringSummaryData;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.util.ExceptionUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs after a parser over the whole log: counts the GC causes, reads the data any log format
 * prints the same way (tenuring distribution, safepoints, JVM flags, OutOfMemoryError) and works
 * out the objects each collection found created and promoted.
 */
public class PostParser {
	private static final Logger s_logger = LogManager.getLogger(PostParser.class);

	/**
	 * Cause text as printed in logs -> cause. Only top-level causes are keys; GCCauseType looks for
	 * a child cause once its parent's text matched.
	 */
	public static final Map<String, GCCauseType> failureMap = new LinkedHashMap<>();

	static {
		// Keys keep enum declaration order; if two top-level causes share a text, the later one
		// wins.
		for (GCCauseType type : GCCauseType.values()) {
			if (type.getParentFailure() == null) {
				for (String text : type.getActualErrorTexts()) {
					failureMap.put(text, type);
				}
			}
		}
	}

	public static final Pattern DESIRED_SURVIVOR = Pattern.compile("Desired survivor size (\\d+) bytes, new threshold (\\d+) \\(max(?: threshold)? (\\d+)\\)");
	public static final Pattern AGE = Pattern.compile("- age +(\\d+): +(\\d+) bytes");
	public static final Pattern UNIFIED_SAFEPOINT = Pattern.compile("Reaching safepoint: (\\d+) ns,(?: Cleanup: \\d+ ns,)? At safepoint: (\\d+) ns");
	public static final Pattern CLASSIC_SAFEPOINT = Pattern.compile("threads were stopped: ([0-9.]+) seconds, Stopping threads took: ([0-9.]+) seconds");
	public static final String COMMAND_LINE_FLAGS = "CommandLine flags: ";
	public static final String OUT_OF_MEMORY = "java.lang.OutOfMemoryError";

	/**
	 * A null log does nothing, and null lines skip only the line scan. Any exception is logged and
	 * leaves the log partly updated rather than reaching the caller.
	 */
	public static void parse(List<String> lines, GCLog gcLog, TimeFilterInput tf) {
		if (gcLog == null) {
			return;
		}
		try {
			countFailures(gcLog);
			computeCreatedAndPromoted(gcLog);
			if (lines != null) {
				parseLines(lines, gcLog);
			}
			List<GCEvent> events = gcLog.getGcEvents();
			if (events != null && !events.isEmpty()) {
				gcLog.setStartTimeStamp(events.get(0).getGcEventWhen());
				gcLog.setEndTimeStamp(events.get(events.size() - 1).getGcEventWhen());
			}
		} catch (Exception e) {
			s_logger.error("Failed in PostParser: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Per cause of the events: how many collections it caused and their pause times.
	 */
	protected static void countFailures(GCLog gcLog) {
		// Works only when the log already holds a failure map to fill. Each event counts under its
		// first cause only, and events without a cause are not counted.
		if (gcLog.getGcEvents() == null || gcLog.getFailuresCount() == null) {
			return;
		}
		Map<String, GCCauseData> failures = gcLog.getFailuresCount();
		for (GCEvent event : gcLog.getGcEvents()) {
			String cause = event.getFirstGCCauseType();
			if (cause == null) {
				continue;
			}
			GCCauseData data = failures.get(cause);
			if (data == null) {
				data = new GCCauseData(cause);
				failures.put(cause, data);
			}
			GCTime time = event.getGcTime();
			// The pause time prefers the stop-the-world time and falls back to real time; it is 0
			// when the event has no GCTime.
			data.add(time == null ? 0 : time.getSTWTime() != null ? time.getSTWTime() : time.getRealTime());
		}
	}

	/**
	 * Created = young (or heap) usage before this collection minus usage after the previous one;
	 * promoted = what left the young generation minus what left the heap.
	 */
	protected static void computeCreatedAndPromoted(GCLog gcLog) {
		List<GCEvent> events = gcLog.getGcEvents();
		if (events == null) {
			return;
		}
		GCEvent prev = null;
		for (GCEvent event : events) {
			// Young sizes are used only when both before and after are known; otherwise the
			// whole-heap sizes are. An event lacking both is skipped and is not remembered as
			// prev.
			boolean young = event.getYoungGenSize() != null && event.getYoungGenSize().getStartHeapSize() != null
					&& event.getYoungGenSize().getEndHeapSize() != null;
			EventHeapSize size = young ? event.getYoungGenSize() : event.getOverallSize();
			if (size == null || size.getStartHeapSize() == null || size.getEndHeapSize() == null) {
				continue;
			}
			if (event.getCreatedObjectsSize() == null) {
				EventHeapSize prevSize = prev == null ? null : (young ? prev.getYoungGenSize() : prev.getOverallSize());
				// With no earlier usable event the baseline is 0, so the first event counts its
				// whole starting usage. Example: previous after 300 MB and this before 800 MB give
				// 500 MB created; negative results clamp to 0, and values the parser already set
				// are kept.
				long before = prevSize != null && prevSize.getEndHeapSize() != null ? prevSize.getEndHeapSize() : 0;
				event.setCreatedObjectsSize(Math.max(0, size.getStartHeapSize() - before));
			}
			EventHeapSize overall = event.getOverallSize();
			if (event.getPromotedObjectsSize() == null && young && event.getOldGenSize() != null && overall != null
					&& overall.getStartHeapSize() != null && overall.getEndHeapSize() != null) {
				// Example: young 800->100 frees 700 and heap 1200->600 frees 600, so 100 moved to
				// the old generation. This is computed only from young sizes and only when an old
				// generation size exists.
				long youngFreed = size.getStartHeapSize() - size.getEndHeapSize();
				long heapFreed = overall.getStartHeapSize() - overall.getEndHeapSize();
				event.setPromotedObjectsSize(Math.max(0, youngFreed - heapFreed));
			}
			prev = event;
		}
	}

	/**
	 * Each line is tried against the patterns in turn and the first match wins. Ages attach to the
	 * most recent "Desired survivor" record, so ages before the first such line are dropped. A bad
	 * line is logged and skipped.
	 */
	protected static void parseLines(List<String> lines, GCLog gcLog) {
		TenuringData tenuring = null;
		for (String line : lines) {
			try {
				Matcher m = DESIRED_SURVIVOR.matcher(line);
				if (m.find()) {
					// Bytes become KB by integer division: 1048576 bytes is 1024 KB.
					tenuring = new TenuringData(null, Long.parseLong(m.group(1)) / 1024, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
					gcLog.addTenuringData(tenuring);
					continue;
				}
				m = AGE.matcher(line);
				if (m.find()) {
					if (tenuring != null) {
						tenuring.addAge(Integer.parseInt(m.group(1)), Long.parseLong(m.group(2)) / 1024);
					}
					continue;
				}
				m = UNIFIED_SAFEPOINT.matcher(line);
				if (m.find()) {
					// Unified lines give nanoseconds, which are turned into seconds: 250000 ns is
					// 0.00025 s.
					gcLog.addSafePoint(new SafePoint(null, Long.parseLong(m.group(1)) / 1e9f, Long.parseLong(m.group(2)) / 1e9f));
					continue;
				}
				m = CLASSIC_SAFEPOINT.matcher(line);
				if (m.find()) {
					float total = Float.parseFloat(m.group(1)), reaching = Float.parseFloat(m.group(2));
					// Classic lines give the total stopped time and the time taken to stop; the
					// time at the safepoint is their difference, e.g. 0.005 - 0.001 = 0.004 s.
					gcLog.addSafePoint(new SafePoint(null, reaching, total - reaching));
					continue;
				}
				int flagsIndex = line.indexOf(COMMAND_LINE_FLAGS);
				// Only the first flags line is used; later ones fall through to the
				// OutOfMemoryError check.
				if (flagsIndex != -1 && gcLog.getCommandLineFlags() == null) {
					CommandLineFlags flags = new CommandLineFlags();
					ZingGCParser.readJVMArguments(line.substring(flagsIndex + COMMAND_LINE_FLAGS.length()), flags);
					gcLog.setCommandLineFlags(flags);
					continue;
				}
				if (line.contains(OUT_OF_MEMORY)) {
					gcLog.setOOMError(Boolean.TRUE);
				}
			} catch (Exception e) {
				s_logger.error("Failed to post-parse line: " + line + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		summarizeTenuring(gcLog);
	}

	protected static void summarizeTenuring(GCLog gcLog) {
		// No tenuring records means no summary; this check also keeps the average below from
		// dividing by zero.
		if (gcLog.getTenuringDatas().isEmpty()) {
			return;
		}
		TenuringSummaryData summary = new TenuringSummaryData();
		long survivorTotal = 0;
		for (TenuringData data : gcLog.getTenuringDatas()) {
			// The survivor total feeds the average desired size, which is doubled when stored:
			// records of 512 and 1024 KB average 768, giving 1536 KB.
			survivorTotal += data.getDesiredSurvivorSizeInKb();
			summary.setMaxThreshold(Math.max(summary.getMaxThreshold(), data.getMaxThreshold()));
			long cumulative = 0;
			for (Map.Entry<Integer, Long> age : data.getAgeSizesInKb().entrySet()) {
				// This is a running sum over the ages in map order, so each age adds its own size
				// and the total up to it: ages 1:100 and 2:50 KB give 100 and 150.
				cumulative += age.getValue();
				summary.getCumulativeAgeDatas().computeIfAbsent(age.getKey(), k -> new CumulativeAgeData()).add(age.getValue(), cumulative);
			}
		}
		// the desired survivor size is half the survivor space (TargetSurvivorRatio 50)
		summary.setSurvivorSize(2f * survivorTotal / gcLog.getTenuringDatas().size());
		gcLog.setTenuringSummaryData(summary);
	}
}
