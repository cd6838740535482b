/*
 * Builds HTML table rows, tooltip icons and chart data-point strings for a garbage-collection
 * report, using statistics that were already computed and stored in JVMHeapStats, GCStats,
 * GCTimeStats and GCSubTypeStats. Each public method reads one part of those statistics and
 * returns a string fragment for the caller to place in a page. Most methods catch every exception,
 * log it and return an empty string (or "n/a"), so one failing section leaves only a blank. The
 * label helpers minorGCDisplayText and fullGCDisplayText pick wording by parser type, and
 * minorGCStats and fullGCStats then use that wording to fill the @{displayText} placeholders in
 * the tooltip constants. The class keeps no mutable state; it holds only constants and a logger.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.AndroidGCEventType;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhase;
import com.renvalor.diamondgc.entity.GCStats;
import com.renvalor.diamondgc.entity.GCSubTypeStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.entity.AComparableDescObject;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Statistics;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateless holder of static builders. No instance is needed, and callers may invoke the methods
 * in any order because each method reads only its arguments.
 */
public class GCStatsHTMLBuilder {

	/**
	 * Shared by the catch blocks below, which log the failure details and then return a fallback
	 * value instead of rethrowing.
	 */
	private static final Logger s_logger = LogManager.getLogger(GCStatsHTMLBuilder.class);

	/**
	 * Single colour used by both icon prefixes, so changing it recolours every pause icon and help
	 * icon in the report.
	 */
	public static final String HELP_ICON_COLOR = "#739e73";

	/**
	 * Opens a Font Awesome pause icon with a tooltip and leaves the title attribute open. Callers
	 * append the tooltip text and then FA_ICON_SUFFIX to close it, as STW does.
	 */
	public static final String FA_STOP_PREFIX = "<i class=\"fa fa-pause-circle\" style=\"color:" + HELP_ICON_COLOR
			+ "\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"";
	/**
	 * Same open-title pattern with a question icon. Every *_DESC and PHASE_* constant is this
	 * prefix, then text, then FA_ICON_SUFFIX.
	 */
	public static final String FA_ICON_PREFIX = "<i class=\"fa fa-question-circle\" style=\"color:" + HELP_ICON_COLOR
			+ "\" data-toggle=\"tooltip\" data-placement=\"bottom\" title=\"";
	/**
	 * Closes the title attribute's double quote and the icon element. Any text placed before it
	 * must contain no unescaped double quote, or the attribute would end early and the rest of the
	 * text would spill into the markup.
	 */
	public static final String FA_ICON_SUFFIX = "\"></i>";
	/**
	 * Used without substitution in totalGCStats, because its text has no placeholder.
	 */
	public static final String GC_INTERVAL_DESC = FA_ICON_PREFIX + "Average time interval between GCs" + FA_ICON_SUFFIX;
	/**
	 * Contains the @{displayText} placeholder, so it must be passed through TextBuilder.buildText
	 * with a "displayText" entry, as minorGCStats does. If it is used as is, the placeholder text
	 * appears literally.
	 */
	public static final String MIN_GC_INTERVAL_DESC = FA_ICON_PREFIX
			+ "Average time interval between @{displayText}s" + FA_ICON_SUFFIX;
	/**
	 * Same text as MIN_GC_INTERVAL_DESC; fullGCStats fills it with the full-GC label instead of
	 * the minor one.
	 */
	public static final String FULL_GC_INTERVAL_DESC = FA_ICON_PREFIX
			+ "Average time interval between @{displayText}s" + FA_ICON_SUFFIX;
	/**
	 * Tooltip for the stop-the-world interval; its text has no placeholder.
	 */
	public static final String STW_INTERVAL_DESC = FA_ICON_PREFIX
			+ "Average time interval between Stop the world GCs" + FA_ICON_SUFFIX;
	/**
	 * Used by totalGCStats for the Avg GC time row.
	 */
	public static final String GC_AVG_DESC = FA_ICON_PREFIX
			+ "Average time of GC(i.e. total time spent by GCs / number of GCs)" + FA_ICON_SUFFIX;
	/**
	 * The placeholder appears three times here, and each occurrence is filled with the same label
	 * from the input map.
	 */
	public static final String MIN_GC_AVG_DESC = FA_ICON_PREFIX
			+ "Average time taken by the @{displayText}s (i.e. total time taken by all @{displayText}s / number of @{displayText}s)"
			+ FA_ICON_SUFFIX;
	/**
	 * Filled by fullGCStats with the full-GC label, for example "Old Cycle" for Zing logs.
	 */
	public static final String FULL_GC_AVG_DESC = FA_ICON_PREFIX
			+ "Average time taken by the @{displayText}s (i.e. total time taken by all @{displayText}s / number of @{displayText}s)"
			+ FA_ICON_SUFFIX;
	/**
	 * Used by STWStats for the pause average row.
	 */
	public static final String STW_AVG_DESC = FA_ICON_PREFIX
			+ "Average time taken by the Stop the world GCs (i.e. total time taken by all Stop the world GCs / number of Stop the world GCs)"
			+ FA_ICON_SUFFIX;

	/**
	 * Shown next to the "Avg creation rate" row that memoryStats builds.
	 */
	public static final String AVG_ALLOCATION_RATE_DESC = FA_ICON_PREFIX
			+ "Objects creation rate by the application. When more objects are created, more GCs has to be run to reclaim those objects from memory. Single best tip for optimized performance is to keep the allocation rate as low as possible."
			+ FA_ICON_SUFFIX;
	/**
	 * Shown next to the "Avg promotion rate" row that memoryStats builds.
	 */
	public static final String AVG_PROMOTION_RATE_DESC = FA_ICON_PREFIX
			+ "Objects promoted rate from Young Generation to Old Generation. When more objects are promoted to Old generation, Full GC will be run more frequently."
			+ FA_ICON_SUFFIX;

	/**
	 * Used by totalGCStats, whose reclaimed-bytes cell may show "n/a" when the reclaimed sizes are
	 * not positive.
	 */
	public static final String TOTAL_RECLAIMED_BYTES_DESC = FA_ICON_PREFIX
			+ "Amount of bytes removed from memory through GC" + FA_ICON_SUFFIX;
	/**
	 * Filled through TextBuilder.buildText in minorGCStats.
	 */
	public static final String MINOR_GC_RECLAIMED_BYTES_DESC = FA_ICON_PREFIX
			+ "Amount of bytes removed from memory through @{displayText}" + FA_ICON_SUFFIX;
	/**
	 * Filled through TextBuilder.buildText in fullGCStats.
	 */
	public static final String FULL_GC_RECLAIMED_BYTES_DESC = FA_ICON_PREFIX
			+ "Amount of bytes removed from memory through @{displayText}" + FA_ICON_SUFFIX;

	/**
	 * Tooltip for the memoryStats row that shows the total created bytes.
	 */
	public static final String TOTAL_CREATED_BYTES_DESC = FA_ICON_PREFIX
			+ "Amounts of bytes created by the application. To have best performance, create as minimal bytes as possible"
			+ FA_ICON_SUFFIX;
	public static final String TOTAL_PROMOTED_BYTES_DESC = FA_ICON_PREFIX
			+ "Amounts of bytes that are promoted from Young Generation to Old Generation" + FA_ICON_SUFFIX;
	public static final String THROUGHPUT_DESC = FA_ICON_PREFIX
			+ "Percentage of time spent in processing real transactions vs time spent in GC activity. Higher percentage is a good indication that GC overhead is low. One should aim for high throughput."
			+ FA_ICON_SUFFIX;

	/**
	 * The three CPU tooltips label the three rows that cpuStats builds, in the same order.
	 */
	public static final String TOTAL_CPU_TIME = FA_ICON_PREFIX
			+ "Total CPU time consumed by Garbage collector (sum of Usr Time and Sys Time)" + FA_ICON_SUFFIX;
	public static final String TOTAL_USR_TIME = FA_ICON_PREFIX
			+ "Total time Garbage collector spent on the Java process layer" + FA_ICON_SUFFIX;
	public static final String TOTAL_SYS_TIME = FA_ICON_PREFIX + "Total time Garbage collector spent on the Kernel layer"
			+ FA_ICON_SUFFIX;

	/**
	 * Used as a row label both in the sub-type table and in the phase tables.
	 */
	public static final String PHASE_TOTAL_COUNT = FA_ICON_PREFIX + "Number of times this particular phase as run"
			+ FA_ICON_SUFFIX;
	/**
	 * Tooltip for the Total GC Time row in gcSubTypesStats and the Total Time row in
	 * buildPhasesDetails.
	 */
	public static final String PHASE_TOTAL_PAUSE_TIME = FA_ICON_PREFIX
			+ "Total cummulative time spent on this phase" + FA_ICON_SUFFIX;
	/**
	 * Tooltip for the average-time row, where the average is either computed from total/count or
	 * taken from getAvgTime.
	 */
	public static final String PHASE_AVG_TIME = FA_ICON_PREFIX + "Average Time of this phase" + FA_ICON_SUFFIX;
	/**
	 * Used only by the combined min/max row in gcSubTypesStats.
	 */
	public static final String PHASE_MIN_MAX_TIME = FA_ICON_PREFIX + "Minimum and Maximum time of this phase"
			+ FA_ICON_SUFFIX;
	/**
	 * Labels both the sub-type interval row and the phase interval row built by buildAvgInterval.
	 */
	public static final String PHASE_AVG_INTERVAL_TIME = FA_ICON_PREFIX
			+ "Average time interval between the phase" + FA_ICON_SUFFIX;

	/**
	 * MIN_TIME and MAX_TIME label the separate min and max rows in buildPhasesDetails and
	 * androidEventsDetails.
	 */
	public static final String MIN_TIME = FA_ICON_PREFIX + "Minimum time of this phase" + FA_ICON_SUFFIX;
	public static final String MAX_TIME = FA_ICON_PREFIX + "Maximum time of this phase" + FA_ICON_SUFFIX;

	public static final String PAUSE_GC_TIME = FA_ICON_PREFIX
			+ "Application threads are fully paused during this phase. This table provides summary of pause phase"
			+ FA_ICON_SUFFIX;
	public static final String CONCURRENT_GC_TIME = FA_ICON_PREFIX
			+ "GC works concurrently executed with out stopping application threads. This table provides summary of concurrent phases"
			+ FA_ICON_SUFFIX;

	public static final String SHENANDOAH_PAUSE_GC_TIME = FA_ICON_PREFIX
			+ "Shenandoah GC stops application threads during following phases: 'Pause Init Mark', 'Pause Final Mark', 'Pause Init Update', 'Pause Final Update' and 'Pause Full'. This table provides summary of these phases"
			+ FA_ICON_SUFFIX;
	public static final String SHENANDOAH_CONCURRENT_GC_TIME = FA_ICON_PREFIX
			+ "Following phases of Shenandoah GC are concurrently executed with out stopping application threads: 'Concurrent marking', 'Concurrent evacuation', 'Concurrent reset bitmaps', 'Concurrent Update', 'Concurrent Cleanup'. This table provides summary of these phases"
			+ FA_ICON_SUFFIX;

	public static final String Z_PAUSE_GC_TIME = FA_ICON_PREFIX
			+ "Z GC stops application threads during following phases: 'Pause Mark Start', 'Pause Mark End', and 'Pause Relocate Start'. This table provides summary of these phases"
			+ FA_ICON_SUFFIX;
	public static final String Z_CONCURRENT_GC_TIME = FA_ICON_PREFIX
			+ "Following phases of Shenandoah GC are concurrently executed with out stopping application threads: 'Concurrent marking', 'Concurrent evacuation', 'Concurrent reset bitmaps', 'Concurrent Update', 'Concurrent Cleanup'. This table provides summary of these phases"
			+ FA_ICON_SUFFIX;

	public static final String G1_PAUSE_GC_TIME = FA_ICON_PREFIX
			+ "G1 GC stops application threads during following phases: 'Young GC', 'Initial Mark', 'Remark', 'Cleanup'. This table provides summary of these phases"
			+ FA_ICON_SUFFIX;
	public static final String G1_CONCURRENT_GC_TIME = FA_ICON_PREFIX
			+ "Following phases of G1 GC are concurrently executed with out stopping application threads: 'Concurrent marking', 'Root Region Scanning'. This table provides summary of these phases"
			+ FA_ICON_SUFFIX;

	public static final String CMS_PAUSE_GC_TIME = FA_ICON_PREFIX
			+ "CMS GC stops application threads completely during following phases: 'Young GC', 'Initial Mark', 'Final Remark'. This table provides summary of these phases"
			+ FA_ICON_SUFFIX;
	public static final String CMS_CONCURRENT_GC_TIME = FA_ICON_PREFIX
			+ "Following phases of G1 GC are concurrently executed with out stopping application threads: 'Concurrent Mark', 'Concurrent Preclean', 'Concurrent Abortable Preclean', 'Concurrent Sweep', 'Concurrent Reset'. This table provides summary of these phases"
			+ FA_ICON_SUFFIX;

	/**
	 * Pause icon appended after a column heading when the phase or sub-type reports isSTWPhase()
	 * as true, in gcSubTypesStats and phasesDetails.
	 */
	public static final String STW = FA_STOP_PREFIX + "Stop the world Event. Pauses entire application" + FA_ICON_SUFFIX;

	/**********************************************************************************************
	 * duration()
	 * 
	 * @param gcLog
	 * @return
	 **********************************************************************************************/
	public static String duration(GCLog gcLog) {

		// Any failure while reading or formatting the duration gives "n/a" rather than an empty
		// string, so the cell always has text.
		try {

			// Raw span of the log as computed by GCUtil. The same call feeds the rate calculation
			// in memoryStats.
			long duration = GCUtil.rawJVMDuration(gcLog);

			return GCUtil.toJVMDurationPrettyFormat(duration, Boolean.FALSE);

		} catch(Exception ex) {
			s_logger.error("Failed to compute duration, because: " + ExceptionUtil.getDetails(ex));
			return "n/a";
		}
	}


	/**
	 * Emits four rows: created bytes, promoted bytes, and the two rates derived from them over the
	 * log duration. Rate failures are handled separately from row building, so the byte totals can
	 * still appear when the duration cannot be computed.
	 */
	public static String memoryStats(GCLog aGCLog, JVMHeapStats hStats, ThroughputHTMLBuilder throughputHTMLBuilder) {

		StringBuilder sBuilder = new StringBuilder();

		// The zero defaults matter: if the inner block fails, the rates stay 0 and are still
		// formatted, instead of being left unassigned.
		long logDuration = 0;

		float totalBytesCreatedPerSec = 0;
		float promotionRate = 0;

		try {

			// The inner try keeps a failed duration or rate calculation from discarding the whole
			// section. Only the rate values fall back to 0.
			try {

				logDuration = GCUtil.rawJVMDuration(aGCLog);

				// The byte count is multiplied by 1000 before dividing by the duration, so a
				// duration in milliseconds gives a per-second figure to match the "/sec" suffix
				// below. For example, 2,000,000 bytes over 4,000 ms gives 500,000 per second.
				totalBytesCreatedPerSec = hStats.getTotalCreatedObjectsSize() * 1000 / logDuration;

				// Same scaling for promoted bytes. For example, 300,000 bytes over 4,000 ms gives
				// 75,000 per second.
				promotionRate = hStats.getTotalPromotedObjectsSize() * 1000 / logDuration;

			} catch(Exception ex) {
				s_logger.error("Failed to get calculate creation/Promotion Rate: " + ExceptionUtil.getDetails(ex));
			}
			
			// The cast to long drops any fractional part before formatting, so 500,000.7 becomes
			// 500,000.
			String allocationRateStr = BytesFormatter.toString((long) totalBytesCreatedPerSec);

			String promotionRateStr = BytesFormatter.toString((long) promotionRate);

			// The suffix is added only when the formatter produced a real value, so its "n/a"
			// marker is never shown as "n/a/sec".
			if (!"n/a".equals(allocationRateStr)) {
				allocationRateStr += "/sec";
			}

			if (!"n/a".equals(promotionRateStr)) {
				promotionRateStr += "/sec";
			}

			// Unlike the rates, these rows read the totals directly. A null total throws here and
			// the outer catch returns an empty string for the whole section.
			sBuilder.append("<tr>").append("<th> Total created bytes " + TOTAL_CREATED_BYTES_DESC + "</th>")
					.append("<td>" + BytesFormatter.toString(hStats.getTotalCreatedObjectsSize().longValue()) + "</td>")
					.append("</tr>");

			sBuilder.append("<tr>").append("<th> Total promoted bytes " + TOTAL_PROMOTED_BYTES_DESC + "</th>")
					.append("<td>" + BytesFormatter.toString(hStats.getTotalPromotedObjectsSize().longValue()) + "</td>")
					.append("</tr>");
			
			sBuilder.append("<tr>").append("<th> Avg creation rate " + AVG_ALLOCATION_RATE_DESC + "</th>")
			.append("<td>" +  allocationRateStr + "</td>").append("</tr>");


			sBuilder.append("<tr>").append("<th> Avg promotion rate " + AVG_PROMOTION_RATE_DESC + "</th>")
					.append("<td>" +  promotionRateStr + "</td>").append("</tr>");

			// Rows are returned without an enclosing table; the caller supplies the table element.
			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build memory Stats: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}


	/**
	 * Builds three rows for CPU, user and system time from the CPU time stats. A zero value is
	 * treated as absent and shown as "n/a".
	 */
	public static String cpuStats(JVMHeapStats hStats) {

		StringBuilder sBuilder = new StringBuilder();

		try {

			// Total CPU time consumed by Garbage collector (Usr time +
			// kernel time)
			String totalCpuTime = hStats.getCpuTimeStats().getTotalCPUTime() != 0 ? DataFormatter
					.prettyTime(hStats.getCpuTimeStats().getTotalCPUTime() * 1000) : "n/a";

					// A user time of exactly 0 prints "n/a" rather than a formatted zero.
					String totalCpuUsrTime = hStats.getCpuTimeStats().getTotalUsrTime() != 0
							? DataFormatter.prettyTime(hStats.getCpuTimeStats().getTotalUsrTime() * 1000)
							: "n/a";

							// The same zero check applies to system time, so each of the three
							// cells can be "n/a" independently.
							String totalCpuSysTime = hStats.getCpuTimeStats().getTotalSysTime() != 0
									? DataFormatter.prettyTime(hStats.getCpuTimeStats().getTotalSysTime() * 1000)
									: "n/a";

									// The rows are appended in the order total, user, system,
									// matching the three CPU tooltip constants.
									sBuilder.append("<tr>").append("<th> CPU Time: " + TOTAL_CPU_TIME + "</th>")
									.append("<td>" + totalCpuTime + "</td>").append("</tr>");

									sBuilder.append("<tr>").append("<th> User Time: " + TOTAL_USR_TIME + "</th>")
									.append("<td>" + totalCpuUsrTime + "</td>").append("</tr>");

									sBuilder.append("<tr>").append("<th> Sys Time: " + TOTAL_SYS_TIME + "</th>")
									.append("<td>" + totalCpuSysTime + "</td>").append("</tr>");

									return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build memory Stats: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}

	/**
	 * The min/max cell is shown only when at least one GC exists and min plus max is positive. For
	 * example, count 3 with min 0 and max 0 gives false and the cell shows "n/a". Any exception,
	 * such as a null stats object, also gives false instead of propagating.
	 */
	public static boolean displayGCMinMaxTime(GCStats gcStats) {

		try {

			if (gcStats.getGcCount() > 0 && (gcStats.getGCMinTime() + gcStats.getGCMaxTime()) > 0) {
				return Boolean.TRUE;
			}

		} catch(Exception ex) {

			// Do nothing
		}

		return Boolean.FALSE;
	}

	/**
	 * Builds the summary rows that cover all GC events: count, reclaimed bytes, cumulative and
	 * average time, standard deviation, min/max and the average interval.
	 */
	public static String totalGCStats(GCLog aGCLog, JVMHeapStats hStats) {

		StringBuilder sBuilder = new StringBuilder();

		try {

			GCStats gcStats = hStats.getGCStats();

			String totalReclaimedBytes = "n/a";

			// The total is formatted only when both the young and the full reclaimed sizes are
			// positive. For example, young 10 MB with full 0 leaves the cell at "n/a".
			if (gcStats.getYoungGCReclaimedSize() > 0 && gcStats.getFullGCReclaimedSize() > 0) {
				totalReclaimedBytes = BytesFormatter.toString(gcStats.getTotalReclaimedSize());
			}

			// The count shown is the young count plus the full count. The time rows below are
			// gated on getGcCount() instead.
			sBuilder.append("<tr>")
					.append("<th> Total GC count "
							+ FA_ICON_PREFIX + "Total number of GC Events (inlcudes both Minor & Full)."
							+ FA_ICON_SUFFIX + "</th>")
					.append("<td>" + (gcStats.getYoungGCCount() + gcStats.getFullGCCount()) + "</td>").append("</tr>");

			sBuilder.append("<tr>").append("<th> Total reclaimed bytes " + TOTAL_RECLAIMED_BYTES_DESC + "</th>")
					.append("<td>" + totalReclaimedBytes + " </td>").append("</tr>");

			// The time cells are guarded by count > 0 so that a log with no GCs shows "n/a"
			// instead of a formatted zero.
			sBuilder.append("<tr>")
					.append("<th> Total GC time "
							+ FA_ICON_PREFIX + "Amount of time spent on GC (i.e. Minor + Full GC times)."
							+ FA_ICON_SUFFIX + "</th>")
					.append("<td>" + (gcStats.getGcCount() > 0
							? DataFormatter.prettyTime(gcStats.getGcCumulativeTime() * 1000) : "n/a") + " </td>")
					.append("</tr>");

			sBuilder.append("<tr>").append("<th> Avg GC time " + GC_AVG_DESC + "</th>")
					.append("<td>" + (gcStats.getGcCount() > 0
							? DataFormatter.prettyTime(gcStats.getGcAvgTime() * 1000) : "n/a") + " </td>")
					.append("</tr>");

			// The standard deviation comes from the raw GC time list through Statistics, with the
			// same Boolean.FALSE flag used for every standard-deviation call in this class.
			sBuilder.append("<tr>").append("<th> GC avg time std dev</th>").append(
					"<td>" + Statistics.computeStdDev(gcStats.getGCTimes(), Boolean.FALSE) + " </td>").append("</tr>");

			// displayGCMinMaxTime decides between the "min / max" pair and "n/a".
			sBuilder.append("<tr>").append("<th> GC min/max time</th>")
					.append("<td>" + (displayGCMinMaxTime(gcStats)
							? DataFormatter.prettyTime(gcStats.getGCMinTime() * 1000) + " / "
									+ DataFormatter.prettyTime(gcStats.getGCMaxTime() * 1000)
							: "n/a") + " </td>")
					.append("</tr>");

			// Statistics.computeAvgTime receives the summed intervals and the count of valid
			// intervals and returns the text for the cell.
			sBuilder.append("<tr>").append("<th> GC Interval avg time " + GC_INTERVAL_DESC + "</th>")
					.append("<td>" + Statistics.computeAvgTime(gcStats.getTotalGCInterval(),
							gcStats.getValidGCIntervalCount(), Boolean.FALSE) + " </td>")
					.append("</tr>");


			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build totalGCStats: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}

	/**
	 * Chooses the minor-GC label from the log type. The G1 test comes first, so a single-line G1
	 * log becomes "Other GC" even if its parser is also checked below. Zing parsers give "New
	 * Cycle", and every other case keeps "Minor GC".
	 */
	public static String minorGCDisplayText(GCAnalysisResult gcAnalysisResult) {

		String minorGCDisplayText = "Minor GC";

		try {
			GCParserType parserType = gcAnalysisResult.getGcLog().getParserType();

			// Only G1 logs that are not in the Java 9 multi-line format get "Other GC"; multi-line
			// G1 logs keep "Minor GC".
			if (gcAnalysisResult.getGcLog().isG1GCLog() && !gcAnalysisResult.getGcLog().isJava9MultiLineGCLog()) {
				minorGCDisplayText = "Other GC";
			} else if (parserType == GCParserType.ZingGCParser || parserType == GCParserType.ZingGCUnifiedParser) {

				minorGCDisplayText = "New Cycle";
			}
		} catch(Exception ex) {
			// If the log or parser type cannot be read, the default "Minor GC" is returned after
			// logging.
			s_logger.error("Failed to get minorGCDisplayText: " + ExceptionUtil.getDetails(ex));
		}

		return minorGCDisplayText;
	}

	/**
	 * Young-GC version of displayGCMinMaxTime: it needs a positive young count and a positive
	 * young min plus max.
	 */
	public static boolean displayYoungGCMinMaxTime(GCStats gcStats) {

		try {

			if (gcStats.getYoungGCCount() > 0 && (gcStats.getYoungGCMinTime() + gcStats.getYoungGCMaxTime()) > 0) {
				return Boolean.TRUE;
			}

		} catch(Exception ex) {

			// Do nothing
		}

		return Boolean.FALSE;
	}

	/**
	 * Builds the young-GC rows. The label in every row heading and tooltip comes from
	 * minorGCDisplayText, which is usually the output of the method of the same name.
	 */
	public static String minorGCStats(GCLog aGCLog, JVMHeapStats hStats, String minorGCDisplayText) {

		StringBuilder sBuilder = new StringBuilder();

		try {

			GCStats gcStats = hStats.getGCStats();

			String minorGCReclaimedMemory = "n/a";

			// A zero young reclaimed size shows "n/a" rather than a formatted zero.
			if (gcStats.getYoungGCReclaimedSize() > 0) {
				minorGCReclaimedMemory = BytesFormatter.toString(gcStats.getYoungGCReclaimedSize());
			}

			// Falls back to the default label when the caller passes an invalid label, so the
			// headings never start with a blank.
			if (!StringUtil.isValid(minorGCDisplayText)) {
				minorGCDisplayText = "Minor GC";
			}

			// This map supplies the value for every @{displayText} placeholder in the tooltip
			// constants built below.
			Map<String, Object> inputMap = new HashMap<String, Object>();

			inputMap.put("displayText", minorGCDisplayText);

			sBuilder.append("<tr>").append("<th> " + minorGCDisplayText + " count </th>")
					.append("<td>" + (gcStats.getYoungGCCount()) + "</td>").append("</tr>");

			sBuilder.append("<tr>")
					.append("<th> " + minorGCDisplayText + " reclaimed "
							+ TextBuilder.buildText(MINOR_GC_RECLAIMED_BYTES_DESC, inputMap) + "</th>")
					.append("<td>" + minorGCReclaimedMemory + " </td>").append("</tr>");

			// The total and average cells need at least one young GC. The standard-deviation and
			// interval cells have no such guard and take whatever Statistics returns.
			sBuilder.append("<tr>").append("<th> " + minorGCDisplayText + " total time</th>")
					.append("<td>" + (gcStats.getYoungGCCount() > 0
							? DataFormatter.prettyTime(gcStats.getYoungGCCumulativeTime() * 1000) : "n/a") + " </td>")
					.append("</tr>");

			sBuilder.append("<tr>")
					.append("<th> " + minorGCDisplayText + " avg time " + TextBuilder.buildText(MIN_GC_AVG_DESC, inputMap)
							+ "</th>")
					.append("<td>" + (gcStats.getYoungGCCount() > 0
							? DataFormatter.prettyTime(gcStats.getYoungGCAvgTime() * 1000) : "n/a") + " </td>")
					.append("</tr>");

			sBuilder.append("<tr>").append("<th> " + minorGCDisplayText + " avg time std dev</th>").append("<td>"
					+ Statistics.computeStdDev(gcStats.getYoungGCTimes(), Boolean.FALSE) + " </td>").append("</tr>");

			// The min/max pair depends on displayYoungGCMinMaxTime, not just on the count.
			sBuilder.append("<tr>").append("<th> " + minorGCDisplayText + " min/max time</th>")
					.append("<td>" + (displayYoungGCMinMaxTime(gcStats)
							? DataFormatter.prettyTime(gcStats.getYoungGCMinTime() * 1000) + " / "
									+ DataFormatter.prettyTime(gcStats.getYoungGCMaxTime() * 1000)
							: "n/a") + " </td>")
					.append("</tr>");

			// The average young interval uses the young-only interval total and the young-only
			// valid count.
			sBuilder.append("<tr>")
					.append("<th> " + minorGCDisplayText + " Interval avg "
							+ TextBuilder.buildText(MIN_GC_INTERVAL_DESC, inputMap) + "</th>")
					.append("<td>" + Statistics.computeAvgTime(gcStats.getTotalYoungGCInterval(),
							gcStats.getValidYoungGCIntervalCount(), Boolean.FALSE) + " </td>")
					.append("</tr>");

			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build totalGCStats: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}

	/**
	 * Only the two Zing parser types change the label, to "Old Cycle"; every other log, including
	 * one whose type cannot be read, keeps "Full GC".
	 */
	public static String fullGCDisplayText(GCAnalysisResult gcAnalysisResult) {

		String fullGCDisplayText = "Full GC";

		try {
			GCParserType parserType = gcAnalysisResult.getGcLog().getParserType();

			if (parserType == GCParserType.ZingGCParser || parserType == GCParserType.ZingGCUnifiedParser) {
				fullGCDisplayText = "Old Cycle";
			}
		} catch(Exception ex) {
			s_logger.error("Failed to get fullGCDisplayText: " + ExceptionUtil.getDetails(ex));
		}

		return fullGCDisplayText;
	}

	/**
	 * Full-GC version of the min/max guard, using the full count and the full min and max times.
	 */
	public static boolean displayFullGCMinMaxTime(GCStats gcStats) {

		try {

			if (gcStats.getFullGCCount() > 0 && (gcStats.getFullGCMinTime() + gcStats.getFullGCMaxTime()) > 0) {
				return Boolean.TRUE;
			}

		} catch(Exception ex) {

			// Do nothing
		}

		return Boolean.FALSE;
	}

	/**
	 * Mirror of minorGCStats using the full-GC getters and the full-GC placeholder constants, with
	 * the same fallback label and the same n/a rules.
	 */
	public static String fullGCStats(GCLog aGCLog, JVMHeapStats hStats, String fullGCDisplayText) {

		StringBuilder sBuilder = new StringBuilder();

		try {

			GCStats gcStats = hStats.getGCStats();

			String fullGCReclaimedMemory = "n/a";

			// A zero full reclaimed size, for example from a log with no full collections, shows
			// "n/a".
			if (gcStats.getFullGCReclaimedSize() > 0) {
				fullGCReclaimedMemory = BytesFormatter.toString(gcStats.getFullGCReclaimedSize());
			}

			// Same fallback as minorGCStats, but with the full-GC default label.
			if (!StringUtil.isValid(fullGCDisplayText)) {
				fullGCDisplayText = "Full GC";
			}

			Map<String, Object> inputMap = new HashMap<String, Object>();

			inputMap.put("displayText", fullGCDisplayText);

			sBuilder.append("<tr>").append("<th> " + fullGCDisplayText + " Count </th>")
					.append("<td>" + (gcStats.getFullGCCount()) + "</td>").append("</tr>");

			sBuilder.append("<tr>")
					.append("<th> " + fullGCDisplayText + " reclaimed "
							+ TextBuilder.buildText(FULL_GC_RECLAIMED_BYTES_DESC, inputMap) + "</th>")
					.append("<td>" + fullGCReclaimedMemory + " </td>").append("</tr>");

			// The time cells are gated on the full GC count, so they show "n/a" when there were no
			// full collections.
			sBuilder.append("<tr>").append("<th> " + fullGCDisplayText + " total time</th>")
					.append("<td>" + (gcStats.getFullGCCount() > 0
							? DataFormatter.prettyTime(gcStats.getFullGCCumulativeTime() * 1000) : "n/a") + " </td>")
					.append("</tr>");

			sBuilder.append("<tr>")
					.append("<th> " + fullGCDisplayText + " avg time " + TextBuilder.buildText(FULL_GC_AVG_DESC, inputMap)
							+ "</th>")
					.append("<td>" + (gcStats.getFullGCCount() > 0
							? DataFormatter.prettyTime(gcStats.getFullGCAvgTime() * 1000) : "n/a") + " </td>")
					.append("</tr>");

			sBuilder.append("<tr>").append("<th> " + fullGCDisplayText + " avg time std dev</th>").append("<td>"
					+ Statistics.computeStdDev(gcStats.getFullGCTimes(), Boolean.FALSE) + " </td>").append("</tr>");

			// Uses displayFullGCMinMaxTime, so a count above zero with a min plus max of 0 still
			// shows "n/a".
			sBuilder.append("<tr>").append("<th> " + fullGCDisplayText + " min/max time</th>")
					.append("<td>" + (displayFullGCMinMaxTime(gcStats)
							? DataFormatter.prettyTime(gcStats.getFullGCMinTime() * 1000) + " / "
									+ DataFormatter.prettyTime(gcStats.getFullGCMaxTime() * 1000)
							: "n/a") + " </td>")
					.append("</tr>");

			// The interval average uses the full-GC-only total interval and valid interval count.
			sBuilder.append("<tr>")
					.append("<th> " + fullGCDisplayText + " Interval avg "
							+ TextBuilder.buildText(FULL_GC_INTERVAL_DESC, inputMap) + "</th>")
					.append("<td>" + Statistics.computeAvgTime(gcStats.getTotalFullGCInterval(),
							gcStats.getValidFullGCIntervalCount(), Boolean.FALSE) + " </td>")
					.append("</tr>");

			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build totalGCStats: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}

	/**
	 * Builds pause rows from the pause GCTimeStats. The standard deviation here is the value
	 * stored in the stats object, not one computed from its time list.
	 */
	public static String STWStats(GCLog aGCLog, JVMHeapStats hStats) {

		StringBuilder sBuilder = new StringBuilder();

		try {

			// The variable is named gcStats but holds only the pause-time aggregate, not the whole
			// GCStats object.
			GCTimeStats gcStats = hStats.getGCStats().getPauseGCTimeStats();

			sBuilder.append("<tr>").append("<th> Pause Count </th>")
					.append("<td>" + gcStats.getCount() + "</td>").append("</tr>");

			// Total and average time are shown only when the pause count is positive.
			sBuilder.append("<tr>").append("<th> Pause total time</th>")
					.append("<td>" + (gcStats.getCount() > 0 ? DataFormatter.prettyTime(gcStats.getTotalTime() * 1000)
							: "n/a") + " </td>")
					.append("</tr>");

			sBuilder.append("<tr>").append("<th> Pause avg time " + STW_AVG_DESC + "</th>")
					.append("<td>" + (gcStats.getCount() > 0 ? DataFormatter.prettyTime(gcStats.getAvgTime() * 1000)
							: "n/a") + " </td>")
					.append("</tr>");

			sBuilder.append("<tr>").append("<th> Pause avg time std dev</th>")
					.append("<td>" + gcStats.getStdDevTime() + " </td>").append("</tr>");

			// The min/max pair is guarded only by count > 0, unlike the display*MinMaxTime
			// helpers, which also require min plus max to be positive.
			sBuilder.append("<tr>").append("<th> Pause min/max time</th>").append("<td>" + (gcStats.getCount() > 0
					? DataFormatter.prettyTime(gcStats.getMinTime() * 1000) + " / "
							+ DataFormatter.prettyTime(gcStats.getMaxTime() * 1000)
					: "n/a") + " </td>").append("</tr>");

			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build totalGCStats: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}

	/**
	 * Builds a table with one column per GC sub-type and a final Total column taken from
	 * getTotalGCSubTypeStats. Every row walks the same sorted list again, so each value stays
	 * under its header; the columns are ordered by total time.
	 */
	public static String gcSubTypesStats(GCLog aGCLog, JVMHeapStats hStats) {

		StringBuilder sBuilder = new StringBuilder();

		try {

			Map<GCEventSubType, GCSubTypeStats> gcSubTypesStats = hStats.getGcSubTypesStats();
			GCSubTypeStats totalStats = hStats.getTotalGCSubTypeStats();

			// A missing sub-type map gives no table at all, not even a header row.
			if (gcSubTypesStats == null) {
				return "";
			}

			Collection<GCSubTypeStats> gcSubTypesStatsAlone = gcSubTypesStats.values();

			// Sorting once and reusing the list keeps the column order the same in all six rows.
			gcSubTypesStatsAlone = sort(gcSubTypesStatsAlone);

			sBuilder.append("<tr>").append("<th></th>");

			Iterator<GCSubTypeStats> iterator = gcSubTypesStatsAlone.iterator();

			while (iterator.hasNext()) {
				// Each header defaults to "unclassified" and is replaced only when both the entry
				// and its sub-type exist.
				String displayCategory = "unclassified";

				GCSubTypeStats stats = iterator.next();

				if (stats != null && stats.getGcEventSubType() != null) {
					// The sub-type text comes from the enum's string form. The stop icon is
					// appended only for stop-the-world sub-types.
					displayCategory = stats.getGcEventSubType()
							+ (stats.getGcEventSubType().isSTWPhase() ? " " + STW : "");
				}

				sBuilder.append("<th><b>" + displayCategory + "</b></th>");
			}

			sBuilder.append("<th><b>Total</b></th>");

			sBuilder.append("</tr>");

			sBuilder.append("<tr>").append("<td>Count " + PHASE_TOTAL_COUNT + "</td>");

			// A fresh iterator per row is needed because the previous one is used up.
			iterator = gcSubTypesStatsAlone.iterator();

			while (iterator.hasNext()) {

				GCSubTypeStats value = iterator.next();

				sBuilder.append("<td>" + value.getCount() + "</td>");
			}

			sBuilder.append("<td>" + totalStats.getCount() + "</td>");

			sBuilder.append("</tr>");

			sBuilder.append("<tr>").append("<td>Total GC Time " + PHASE_TOTAL_PAUSE_TIME + "</td>");

			iterator = gcSubTypesStatsAlone.iterator();

			while (iterator.hasNext()) {

				GCSubTypeStats value = iterator.next();

				// A zero count shows "n/a", so sub-types without events never display a formatted
				// zero time.
				sBuilder.append("<td>"
						+ (value.getCount() > 0 ? DataFormatter.prettyTime(value.getTotalTime() * 1000) : "n/a")
						+ "</td>");
			}
			sBuilder.append("<td>" + (totalStats.getCount() > 0
					? DataFormatter.prettyTime(totalStats.getTotalTime() * 1000) : "n/a") + "</td>");

			sBuilder.append("</tr>");

			sBuilder.append("<tr>").append("<td>Avg GC Time " + PHASE_AVG_TIME + "</td>");

			iterator = gcSubTypesStatsAlone.iterator();

			while (iterator.hasNext()) {

				GCSubTypeStats value = iterator.next();

				// The average is computed here as total divided by count, with the same ×1000
				// scaling. For example, a total of 0.3 over 3 events gives 0.1, passed as 100 to
				// prettyTime.
				sBuilder.append("<td>" + (value.getCount() > 0
						? DataFormatter.prettyTime((value.getTotalTime() / value.getCount()) * 1000) : "n/a")
						+ "</td>");
			}

			sBuilder.append("<td>" + (totalStats.getCount() > 0 ? DataFormatter
					.prettyTime((totalStats.getTotalTime() / totalStats.getCount()) * 1000) : "n/a") + "</td>");

			sBuilder.append("</tr>");

			sBuilder.append("<tr>").append("<td>Avg Time std dev </td>");

			iterator = gcSubTypesStatsAlone.iterator();

			while (iterator.hasNext()) {

				GCSubTypeStats value = iterator.next();


				// The standard deviation uses each sub-type's own time list. The Total column uses
				// the combined list.
				sBuilder.append("<td>" + Statistics.computeStdDev(value.getGcTimes(), Boolean.FALSE) + "</td>");
			}

			sBuilder.append("<td>" + Statistics.computeStdDev(totalStats.getGcTimes(), Boolean.FALSE)+ "</td>");

			sBuilder.append("</tr>");

			sBuilder.append("<tr>").append("<td>Min/Max Time " + PHASE_MIN_MAX_TIME + "</td>");

			iterator = gcSubTypesStatsAlone.iterator();

			while (iterator.hasNext()) {

				GCSubTypeStats value = iterator.next();

				// The min/max pair for each sub-type is guarded only by that sub-type's count.
				sBuilder.append("<td>"
						+ (value.getCount() > 0
								? (DataFormatter.prettyTime(value.getMinTime() * 1000) + " / "
										+ DataFormatter.prettyTime(value.getMaxTime() * 1000))
								: "n/a")
						+ "</td>");
			}

			sBuilder.append("<td>" + (totalStats.getCount() > 0 ? (DataFormatter
					.prettyTime(totalStats.getMinTime() * 1000) + " / " + DataFormatter.prettyTime(totalStats.getMaxTime() * 1000)) : "n/a") + "</td>");

			sBuilder.append("</tr>");

			sBuilder.append("<tr>").append("<td>Avg Interval Time " + PHASE_AVG_INTERVAL_TIME + "</td>");

			iterator = gcSubTypesStatsAlone.iterator();

			while (iterator.hasNext()) {

				GCSubTypeStats value = iterator.next();

				// The per-column interval average is computed directly. The Total column goes
				// through computeAvgTime, which also handles a null total.
				sBuilder.append("<td>" + Statistics.computeAvgTime(value.getTotalGCInterval(), value.getValidGCIntervalCount(), Boolean.FALSE) + "</td>");
			}
			sBuilder.append("<td>" + computeAvgTime(totalStats) + "</td>");

			sBuilder.append("</tr>");

			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build gcSubTypesStats: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}

	/**
	 * Returns an empty string for null input. Otherwise it delegates to Statistics with the
	 * total's summed interval and valid interval count.
	 */
	public static String computeAvgTime(GCSubTypeStats totalStats) {

		if (totalStats == null) {
			return "";
		}
		return Statistics.computeAvgTime(totalStats.getTotalGCInterval(), totalStats.getValidGCIntervalCount(),
				Boolean.FALSE);
	}

	/**
	 * Produces one chart point per sub-type, ordered by total time. The y value is the total time
	 * formatted for graphing, and the legend and label are both the sub-type text. Every point,
	 * including the last, ends with a comma.
	 */
	public static String g1GCPhasesTotalTimeJSON(JVMHeapStats hStats) {

		try {

			Map<GCEventSubType, GCSubTypeStats> gcSubTypesStats = hStats.getGcSubTypesStats();

			// A missing map gives an empty string, so the chart receives no points.
			if (gcSubTypesStats == null) {
				return "";
			}

			StringBuilder sBuilder = new StringBuilder();

			Collection<GCSubTypeStats> gcSubTypesStatsAlone = gcSubTypesStats.values();

			gcSubTypesStatsAlone = sort(gcSubTypesStatsAlone);

			Iterator<GCSubTypeStats> iterator = gcSubTypesStatsAlone.iterator();

			while (iterator.hasNext()) {

				GCSubTypeStats hStat = iterator.next();

				// A null sub-type becomes "unclassified", matching the table headers in
				// gcSubTypesStats.
				String gcTypeStr = hStat.getGcEventSubType() != null ? hStat.getGcEventSubType().toString()
						: "unclassified";

						sBuilder.append("{  y: ").append(DataFormatter.decimalFormatForGraph(hStat.getTotalTime()))
						.append(", legendText: \"").append(gcTypeStr).append("\", exploded: true, label: \"")
						.append(gcTypeStr).append("\" },");
			}
			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build g1GCPhasesTotalTimeJSON: " + ExceptionUtil.getDetails(ex));
			return "";
		}

	}

	/**********************************************************************************************
	 * gcPhasesTotalTimeJSON(GCAnalysisResult gcAnalysisResult)
	 * 
	 * @param gcAnalysisResult
	 * @return
	 **********************************************************************************************/
	public static String gcPhasesTotalTimeJSON(GCAnalysisResult gcAnalysisResult) {

		try {

			JVMHeapStats hStats = gcAnalysisResult.getJVMHeapStats();
			GCLog gcLog = gcAnalysisResult.getGcLog();

			// The multi-line G1 test must come before the plain G1 branch, otherwise every G1 log
			// would take the sub-type path.
			if ((gcLog.isG1GCLog() && gcLog.isJava9MultiLineGCLog()) || gcLog.isCMSGCLog() || gcLog.isZGCLog()
					|| gcLog.isShenandoahGCLog()) {

				Map<? extends GCPhase, GCTimeStats> gcPhases = hStats.getPhasesStats();

				return gcPhasesTotalTimeJSON(gcPhases.values());

			} else if (gcLog.isG1GCLog()) {
				return g1GCPhasesTotalTimeJSON(hStats);
			}
			return "";

		} catch(Exception ex) {
			s_logger.error("Failed to build gcPhasesTotalTimeJSON: " + ExceptionUtil.getDetails(ex));
			return "";
		}

	}

	/**
	 * Same dispatch as gcPhasesTotalTimeJSON, but it emits averages converted to the given time
	 * unit.
	 */
	public static String gcPhasesAvgTimeJSON(GCAnalysisResult gcAnalysisResult, TimeUnitType tu) {

		try {

			JVMHeapStats hStats = gcAnalysisResult.getJVMHeapStats();
			GCLog gcLog = gcAnalysisResult.getGcLog();

			if ((gcLog.isG1GCLog() && gcLog.isJava9MultiLineGCLog()) || gcLog.isCMSGCLog() || gcLog.isZGCLog()
					|| gcLog.isShenandoahGCLog()) {

				Map<? extends GCPhase, GCTimeStats> gcPhases = hStats.getPhasesStats();

				return gcPhasesAvgTimeJSON(gcPhases.values(), tu);

			} else if (gcLog.isG1GCLog()) {
				return g1GCPhasesAvgTimeJSON(hStats, tu);
			}
			return "";

		} catch(Exception ex) {
			s_logger.error("Failed to build gcPhasesTotalTimeJSON: " + ExceptionUtil.getDetails(ex));
			return "";
		}

	}

	/**
	 * Sub-type version of the average chart. It divides total time by count for each entry and
	 * converts the result to tu before formatting, so all points share one unit.
	 */
	public static String g1GCPhasesAvgTimeJSON(JVMHeapStats hStats, TimeUnitType tu) {

		try {

			Map<GCEventSubType, GCSubTypeStats> gcSubTypesStats = hStats.getGcSubTypesStats();

			if (gcSubTypesStats == null) {
				return "";
			}

			StringBuilder sBuilder = new StringBuilder();

			Collection<GCSubTypeStats> gcSubTypesStatsAlone = gcSubTypesStats.values();

			gcSubTypesStatsAlone = sort(gcSubTypesStatsAlone);

			Iterator<GCSubTypeStats> iterator = gcSubTypesStatsAlone.iterator();

			while (iterator.hasNext()) {

				GCSubTypeStats hStat = iterator.next();

				String gcTypeStr = hStat.getGcEventSubType() != null ? hStat.getGcEventSubType().toString()
						: "unclassified";

						// For example, a total of 30 over a count of 3 gives 10, which normalize
						// then converts to the unit in tu.
						float avgTime = hStat.getTotalTime() / hStat.getCount();

						String v = DataFormatter.decimalFormatForGraph(TimeUnitType.normalize(avgTime, tu));

						sBuilder.append("{  y: ").append(v).append(", legendText: \"").append(gcTypeStr)
						.append("\", exploded: true, label: \"").append(gcTypeStr).append("\" },");
			}

			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build g1GCAvgTimeJSON: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}

	/**
	 * Returns a new list ordered by the natural ordering of AComparableDescObject keyed on total
	 * time, and does not change the input collection. Null gives null, and an empty collection
	 * gives an empty list.
	 */
	public static List<GCSubTypeStats> sort(Collection<GCSubTypeStats> stubStats) {

		if (stubStats == null) {
			return null;
		}

		List<AComparableDescObject> sortedStatsList = new ArrayList<AComparableDescObject>();
		AComparableDescObject sortedStat = null;

		Iterator<GCSubTypeStats> iterator = stubStats.iterator();

		while (iterator.hasNext()) {

			GCSubTypeStats gcSubTypeStats = iterator.next();

			// Each entry is wrapped with its total time as the sort key. The raw type means the
			// generic checks are unchecked.
			sortedStat = new AComparableDescObject(gcSubTypeStats, gcSubTypeStats.getTotalTime());

			sortedStatsList.add(sortedStat);
		}

		// The order comes entirely from AComparableDescObject's compareTo, because no comparator
		// is passed here.
		Collections.sort(sortedStatsList);

		Iterator<AComparableDescObject> sortedIterator = sortedStatsList.iterator();
		List<GCSubTypeStats> finalList = new ArrayList<GCSubTypeStats>();

		while (sortedIterator.hasNext()) {

			// Unwrapping gives back the original GCSubTypeStats objects in sorted order.
			AComparableDescObject<GCSubTypeStats> sorted = sortedIterator.next();

			finalList.add(sorted.getObject());
		}

		return finalList;
	}

	/**
	 * Same wrap, sort and unwrap steps as sort, applied to GCTimeStats. It is used by every phase
	 * table and phase chart, so their columns and points appear in the same order.
	 */
	public static List<GCTimeStats> sortGCTimeStats(Collection<GCTimeStats> stubStats) {

		if (stubStats == null) {
			return null;
		}

		List<AComparableDescObject> sortedStatsList = new ArrayList<AComparableDescObject>();
		AComparableDescObject sortedStat = null;

		Iterator<GCTimeStats> iterator = stubStats.iterator();

		while (iterator.hasNext()) {

			GCTimeStats gcSubTypeStats = iterator.next();

			sortedStat = new AComparableDescObject(gcSubTypeStats, gcSubTypeStats.getTotalTime());

			sortedStatsList.add(sortedStat);
		}

		Collections.sort(sortedStatsList);

		Iterator<AComparableDescObject> sortedIterator = sortedStatsList.iterator();
		List<GCTimeStats> finalList = new ArrayList<GCTimeStats>();

		while (sortedIterator.hasNext()) {

			AComparableDescObject<GCTimeStats> sorted = sortedIterator.next();

			finalList.add(sorted.getObject());
		}

		return finalList;
	}

	/**********************************************************************************************
	 * shenandoahGCTypestats()
	 * 
	 * @return
	 **********************************************************************************************/
	public static String shenandoahGCTypestats() {
		return null;
	}

	/**
	 * True when either the pause or the concurrent aggregate has a positive total time. A missing
	 * aggregate throws, is logged and gives false.
	 */
	public static boolean isTimeStats(GCAnalysisResult gcAnalaysisResult) {

		try {

			GCStats gcStats = gcAnalaysisResult.getJVMHeapStats().getGCStats();

			if (gcStats.getPauseGCTimeStats().getTotalTime() > 0 || gcStats.getConcurrentGCTimeStats().getTotalTime() > 0) {
				return Boolean.TRUE;
			}

		} catch(Exception ex) {
			s_logger.error("Failed in isTimeStats: " + ExceptionUtil.getDetails(ex));
		}

		return Boolean.FALSE;
	}

	/**
	 * Labels used as text in buildTimeStatsContent. toString returns the label rather than the
	 * constant name, so concatenation prints, for example, "GC Pause".
	 */
	public enum MetricType {
		STALL("Stall"), GC_PAUSE("GC Pause"), CONCURRENT_GC("Concurrent GC");

		String metric;

		MetricType(String aMetric) {
			metric = aMetric;
		}

		public String toString() {
			return this.metric;
		}
	}

	/**********************************************************************************************
	 * buildTimeStatsContent(GCTimeStats aGCTimeStats, MetricType aMetricType)
	 * 
	 * @param aGCTimeStats
	 * @param aMetricType
	 * @return
	 **********************************************************************************************/
	public static String buildTimeStatsContent(GCTimeStats aGCTimeStats, MetricType aMetricType) {

		// A null aggregate gives no rows.
		if (aGCTimeStats == null) {
			return "";
		}

		StringBuilder sBuilder = new StringBuilder();

		// The locals start at 0, and values that are zero or negative are left at 0, so every row
		// prints a number.
		float totalTime = 0;
		float avgTime = 0;
		float minTime = 0;
		float maxTime = 0;
		// A float, so the count prints with a decimal part. For example, 5 events appear as "5.0".
		float eventCount = 0;

		if (aGCTimeStats.getTotalTime() > 0) {
			totalTime = aGCTimeStats.getTotalTime();
		}

		if (aGCTimeStats.getCount() > 0) {
			eventCount = aGCTimeStats.getCount();
		}

		if (aGCTimeStats.getAvgTime() > 0) {
			avgTime = aGCTimeStats.getAvgTime();
		}

		if (aGCTimeStats.getMinTime() > 0) {
			minTime = aGCTimeStats.getMinTime();
		}

		if (aGCTimeStats.getMaxTime() > 0) {
			maxTime = aGCTimeStats.getMaxTime();
		}

		// Each append closes the current row and opens the next in one string. Only the last row
		// ends with a bare closing tag.
		sBuilder.append("<tr>").append("<th><b> Total " + aMetricType + " Time </b></th>").append(
				"<td>" + DataFormatter.prettyTime(totalTime * 1000) + "</td>").append("</tr><tr>");

		sBuilder.append("<th><b> " + aMetricType + " Events </b></th>")
				.append("<td>" + eventCount + "</td>").append("</tr><tr>");

		sBuilder.append("<th><b> Avg " + aMetricType + " Time </b></th>").append("<td>"
				+ DataFormatter
				.prettyTime(avgTime * 1000) + "</td>")
		.append("</tr><tr>");

		// The standard deviation reads the raw time list, so it is not affected by the zero
		// clamping above.
		sBuilder.append("<th><b> Std Dev " + aMetricType + " Time </b></th>").append("<td>"
				+ Statistics.computeStdDev(aGCTimeStats.getGcTimes(), Boolean.FALSE)
				+ "</td>")
		.append("</tr><tr>");

		sBuilder.append("<th><b> Min " + aMetricType + " Time </b></th>")
				.append("<td>" + DataFormatter.prettyTime(minTime * 1000) + "</td>").append("</tr><tr>");

		sBuilder.append("<th><b> Max " + aMetricType + " Time </b></th>")
				.append("<td>" + DataFormatter.prettyTime(maxTime * 1000) + "</td>").append("</tr>");

		return sBuilder.toString();

	}

	/**********************************************************************************************
	 * gcAvgTimeJSON(GCAnalysisResult gcAnalaysisResult)
	 * 
	 * @param gcAnalaysisResult
	 * @return
	 **********************************************************************************************/
	public static String gcAvgTimeJSON(GCAnalysisResult gcAnalaysisResult) {

		try {

			JVMHeapStats hStats = gcAnalaysisResult.getJVMHeapStats();
			GCLog gcLog = gcAnalaysisResult.getGcLog();

			if (gcLog.isG1GCLog() || gcLog.isShenandoahGCLog() || gcLog.isZGCLog() || gcLog.isCMSGCLog()) {
				GCTimeStats gcPauseStats = hStats.getGCStats().getPauseGCTimeStats();
				GCTimeStats gcConcurrenStats = hStats.getGCStats().getConcurrentGCTimeStats();
				return avgGCTimeJSON(gcPauseStats, gcConcurrenStats);
			}

			return "";

		} catch(Exception ex) {
			s_logger.error("Failed to build gcAvgTimeJSON: " + ExceptionUtil.getDetails(ex));
			return "";
		}

	}

	/**
	 * Same collector test as gcAvgTimeJSON, but it charts the total times.
	 */
	public static String gcTotalTimeJSON(GCAnalysisResult gcAnalaysisResult) {

		try {
			JVMHeapStats hStats = gcAnalaysisResult.getJVMHeapStats();
			GCLog gcLog = gcAnalaysisResult.getGcLog();

			if (gcLog.isG1GCLog() || gcLog.isShenandoahGCLog() || gcLog.isZGCLog() || gcLog.isCMSGCLog()) {
				GCTimeStats gcPauseStats = hStats.getGCStats().getPauseGCTimeStats();
				GCTimeStats gcConcurrenStats = hStats.getGCStats().getConcurrentGCTimeStats();

				return totalGCTimeJSON(gcPauseStats, gcConcurrenStats);
			}
			return "";
		} catch(Exception ex) {
			s_logger.error("Failed to build gcTotalTimeJSON: " + ExceptionUtil.getDetails(ex));
			return "";
		}

	}

	/**
	 * Emits exactly two points, pause and then concurrent. A side whose time list is null or empty
	 * gets y of 0 instead of its stored total.
	 */
	public static String totalGCTimeJSON(GCTimeStats gcPauseStats, GCTimeStats gcConcurrenStats) {

		try {
			// Only the case where both are null returns early. If just one is null, the
			// dereference below throws and the catch returns an empty string.
			if (gcPauseStats == null && gcConcurrenStats == null) {
				return "";
			}

			String pauseTotalTime = "0";
			String concurrentTotalTime = "0";

			if (gcPauseStats.getGcTimes() != null && gcPauseStats.getGcTimes().size() > 0) {
				pauseTotalTime = DataFormatter.decimalFormatForGraph(gcPauseStats.getTotalTime());
			}

			if (gcConcurrenStats.getGcTimes() != null && gcConcurrenStats.getGcTimes().size() > 0) {
				concurrentTotalTime = DataFormatter.decimalFormatForGraph(gcConcurrenStats.getTotalTime());
			}

			StringBuilder sBuilder = new StringBuilder();

			sBuilder.append("{  y: ").append(pauseTotalTime).append(", legendText: \"").append("Pause GC Time")
			.append("\", exploded: true, label: \"").append("Pause GC Time").append("\" },");

			sBuilder.append("{  y: ").append(concurrentTotalTime).append(", legendText: \"")
			.append("Concurrent GC Time").append("\", exploded: true, label: \"").append("Concurrent GC Time")
			.append("\" },");

			return sBuilder.toString();
		} catch(Exception ex) {
			s_logger.error("Failed to build totalGCTimeJSON: " + ExceptionUtil.getDetails(ex));
			return "";
		}

	}

	/**
	 * Same structure as totalGCTimeJSON, but it uses the stored averages. Its labels are "Pause
	 * Time" and "Concurrent Time", not the "GC Time" forms.
	 */
	public static String avgGCTimeJSON(GCTimeStats gcPauseStats, GCTimeStats gcConcurrenStats) {

		try {
			if (gcPauseStats == null && gcConcurrenStats == null) {
				return "";
			}

			String pauseAvgTime = "0";
			String concurrentAvgTime = "0";

			// The average is used only when the time list has entries; otherwise the point keeps
			// "0".
			if (gcPauseStats.getGcTimes() != null && gcPauseStats.getGcTimes().size() > 0) {
				pauseAvgTime = DataFormatter.decimalFormatForGraph(gcPauseStats.getAvgTime());
			}

			if (gcConcurrenStats.getGcTimes() != null && gcConcurrenStats.getGcTimes().size() > 0) {
				concurrentAvgTime = DataFormatter.decimalFormatForGraph(gcConcurrenStats.getAvgTime());
			}

			StringBuilder sBuilder = new StringBuilder();

			sBuilder.append("{  y: ").append(pauseAvgTime).append(", legendText: \"").append("Pause Time")
			.append("\", exploded: true, label: \"").append("Pause Time").append("\" },");

			sBuilder.append("{  y: ").append(concurrentAvgTime).append(", legendText: \"").append("Concurrent Time")
			.append("\", exploded: true, label: \"").append("Concurrent Time").append("\" },");

			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build avgGCTimeJSON: " + ExceptionUtil.getDetails(ex));
			return "";
		}

	}

	/**********************************************************************************************
	 * phasesDetails(GCAnalysisResult gcAnalysisResult)
	 * 
	 * @param gcAnalysisResult
	 * @return
	 **********************************************************************************************/
	public static String phasesDetails(GCAnalysisResult gcAnalysisResult) {

		try {

			Collection<GCTimeStats> sortedGCTimeStats = gcAnalysisResult.getJVMHeapStats().getPhasesStats().values();

			return phasesDetails(sortedGCTimeStats);

		} catch(Exception ex) {
			s_logger.error("Failed to build phasesDetails: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}

	/**
	 * True whenever the phase map has any entry, whatever the collector. A missing map is logged
	 * and gives false.
	 */
	public static boolean isZGCPhaseStats(GCAnalysisResult aGCAnalysisResult) {

		try {

			Collection<GCTimeStats> sortedGCTimeStats = aGCAnalysisResult.getJVMHeapStats().getPhasesStats().values();

			if (sortedGCTimeStats.size() > 0) {
				return Boolean.TRUE;
			}

		} catch(Exception ex) {
			s_logger.error("Failed in isZGCPhaseStats(): " + ExceptionUtil.getDetails(ex));
		}

		return Boolean.FALSE;
	}

	/**********************************************************************************************
	 * phasesDetails(Collection<GCTimeStats> unsortedGCTimeStats)
	 * 
	 * @param unsortedGCTimeStats
	 * @return
	 **********************************************************************************************/
	public static String phasesDetails(Collection<GCTimeStats> unsortedGCTimeStats) {

		StringBuilder sBuilder = new StringBuilder();

		try {

			// A null or empty collection gives no table, not a header-only row.
			if (unsortedGCTimeStats == null || unsortedGCTimeStats.size() == 0) {
				return "";
			}

			Collection<GCTimeStats> sortedGCTimeStats = sortGCTimeStats(unsortedGCTimeStats);

			Iterator<GCTimeStats> iterator = sortedGCTimeStats.iterator();

			sBuilder.append("<tr>").append("<th></th>");

			while (iterator.hasNext()) {
				GCTimeStats stats = iterator.next();
				// A phase with a null GCPhase throws here, and the catch drops the whole table.
				String displayCategory = stats.getGCPhase().getDisplayText()
						+ (stats.getGCPhase().isSTWPhase() ? " " + STW : "");
				sBuilder.append("<th><b>" + displayCategory + "</b></th>");
			}

			sBuilder.append("</tr>");

			// buildPhasesDetails has no catch of its own, so its failures also end up in the catch
			// below.
			sBuilder.append(buildPhasesDetails(sortedGCTimeStats));

			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build phasesDetails: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}

	/**********************************************************************************************
	 * gcPhasesTotalTimeJSON(Collection<GCTimeStats> gcTimeStatsAlone)
	 * 
	 * @param gcTimeStatsAlone
	 * @return
	 **********************************************************************************************/
	public static String gcPhasesTotalTimeJSON(Collection<GCTimeStats> gcTimeStatsAlone) {

		try {
			if (gcTimeStatsAlone == null || gcTimeStatsAlone.size() == 0) {
				return "";
			}
			StringBuilder sBuilder = new StringBuilder();

			Iterator<GCTimeStats> iterator = null;

			GCTimeStats hStat = null;

			// The argument is replaced by its sorted copy; the caller's collection is not
			// reordered.
			gcTimeStatsAlone = sortGCTimeStats(gcTimeStatsAlone);

			iterator = gcTimeStatsAlone.iterator();

			while (iterator.hasNext()) {

				hStat = iterator.next();

				sBuilder.append("{  y: ").append(DataFormatter.decimalFormatForGraph(hStat.getTotalTime()))
						.append(", legendText: \"").append(hStat.getGCPhase().getDisplayText())
						.append("\", exploded: true, label: \"").append(hStat.getGCPhase().getDisplayText())
						.append("\" },");
			}
			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build phasesTotalTimeJSON: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}

	/**********************************************************************************************
	 * gcPhasesAvgTimeJSON(Collection<GCTimeStats> gcTimeStatsAlone, TimeUnitType tu)
	 * 
	 * @param gcTimeStatsAlone
	 * @param tu
	 * @return
	 **********************************************************************************************/
	public static String gcPhasesAvgTimeJSON(Collection<GCTimeStats> gcTimeStatsAlone, TimeUnitType tu) {

		try {

			if (gcTimeStatsAlone == null || gcTimeStatsAlone.size() == 0) {
				return "";
			}

			StringBuilder sBuilder = new StringBuilder();

			Iterator<GCTimeStats> iterator = null;

			GCTimeStats hStat = null;

			gcTimeStatsAlone = sortGCTimeStats(gcTimeStatsAlone);

			iterator = gcTimeStatsAlone.iterator();

			while (iterator.hasNext()) {

				hStat = iterator.next();

				sBuilder.append("{  y: ")
						.append(DataFormatter.decimalFormatForGraph(
								TimeUnitType.normalize(hStat.getAvgTime(), tu)))
						.append(", legendText: \"").append(hStat.getGCPhase().getDisplayText())
						.append("\", exploded: true, label: \"").append(hStat.getGCPhase().getDisplayText())
						.append("\" },");
			}
			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build java9G1GCPhasesAvgTimeJSON: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}

	/**
	 * Builds the body rows in this order: total, average, standard deviation, min, max, interval
	 * and count. Each row iterates the collection again, so the collection must give the same
	 * order on every pass, as the List from sortGCTimeStats does.
	 */
	public static String buildPhasesDetails(Collection<GCTimeStats> sortedGCTimeStats) {

		StringBuilder sBuilder = new StringBuilder();

		Iterator<GCTimeStats> iterator = null;

		iterator = sortedGCTimeStats.iterator();

		sBuilder.append("<tr>").append("<td><b>Total Time " + PHASE_TOTAL_PAUSE_TIME + "</b></td>");

		while (iterator.hasNext()) {
			GCTimeStats hStat = iterator.next();

			// Unlike gcSubTypesStats, these cells have no count guard, so an empty phase prints
			// its formatted stored values.
			sBuilder.append("<td>" + DataFormatter.prettyTime(hStat.getTotalTime() * 1000) + "</td>");
		}

		sBuilder.append("</tr>");

		iterator = sortedGCTimeStats.iterator();

		sBuilder.append("<tr>").append("<td><b>Avg Time " + PHASE_AVG_TIME + "</b></td>");

		while (iterator.hasNext()) {
			GCTimeStats hStat = iterator.next();

			sBuilder.append("<td>" + DataFormatter.prettyTime(hStat.getAvgTime() * 1000) + "</td>");
		}

		sBuilder.append("</tr>");

		iterator = sortedGCTimeStats.iterator();

		sBuilder.append("<tr>").append("<td><b>Std Dev Time </b></td>");

		while (iterator.hasNext()) {
			GCTimeStats hStat = iterator.next();

			sBuilder.append(
					"<td>" + Statistics.computeStdDev(hStat.getGcTimes(), Boolean.FALSE) + "</td>");
		}

		sBuilder.append("</tr>");

		iterator = sortedGCTimeStats.iterator();

		sBuilder.append("<tr>").append("<td><b>Min Time " + MIN_TIME + "</b></td>");

		while (iterator.hasNext()) {
			GCTimeStats hStat = iterator.next();

			sBuilder.append("<td>" + DataFormatter.prettyTime(hStat.getMinTime() * 1000) + "</td>");
		}

		sBuilder.append("</tr>");

		iterator = sortedGCTimeStats.iterator();

		sBuilder.append("<tr>").append("<td><b>Max Time " + MAX_TIME + "</b></td>");

		while (iterator.hasNext()) {
			GCTimeStats hStat = iterator.next();

			sBuilder.append("<td>" + DataFormatter.prettyTime(hStat.getMaxTime() * 1000) + "</td>");
		}

		sBuilder.append("</tr>");

		// Inserted between Max and Count. It may add nothing when any phase lacks an interval
		// value.
		sBuilder.append(buildAvgInterval(sortedGCTimeStats));

		iterator = sortedGCTimeStats.iterator();

		sBuilder.append("<tr>").append("<td><b>Count " + PHASE_TOTAL_COUNT + "</b></td>");

		while (iterator.hasNext()) {
			GCTimeStats hStat = iterator.next();

			sBuilder.append("<td>" + hStat.getCount() + "</td>");
		}

		sBuilder.append("</tr>");

		return sBuilder.toString();

	}

	/**
	 * Builds the interval row from the preformatted getAvgInterval strings. It returns a
	 * StringBuilder so that buildPhasesDetails can append it directly.
	 */
	private static StringBuilder buildAvgInterval(Collection<GCTimeStats> sortedGCTimeStats) {

		StringBuilder sBuilder = new StringBuilder();

		Iterator<GCTimeStats> iterator = null;

		iterator = sortedGCTimeStats.iterator();

		sBuilder.append("<tr>").append("<td><b>Interval Time " + PHASE_AVG_INTERVAL_TIME + "</b></td>");

		while (iterator.hasNext()) {
			GCTimeStats hStat = iterator.next();

			// Drop the whole row when any phase lacks an interval value
			if(!StringUtil.isValid(hStat.getAvgInterval())) {
				// A new empty builder is returned instead of sBuilder, so the partly written row
				// with its open row tag is discarded rather than left unclosed.
				return new StringBuilder();
			}
			
			sBuilder.append("<td>" + hStat.getAvgInterval() + "</td>");
		}

		sBuilder.append("</tr>");
		
		
		return sBuilder;
	}

	
	
	/**************************************************************************************************
	 * androidEventsDetails(GCLog aGCLog, JVMHeapStats hStats)
	 * 
	 * @param aGCLog
	 * @param hStats 
	 * 
	 * @return
	 **************************************************************************************************/
	public static String androidEventsDetails(GCLog aGCLog, JVMHeapStats hStats) {

		StringBuilder sBuilder = new StringBuilder();
		
		try {
			
			Map<String, GCTimeStats> stats = hStats.getAndroidEventsStats();
			
			// A missing map gives an empty string, not even the header row.
			if(stats == null) {
				return "";
			}
			
			sBuilder.append("<tr>").append("<th></th>")
				.append("<th> <b>Count " + PHASE_TOTAL_COUNT + "</b></th>")
				.append("<th> <b>Total Time " + PHASE_TOTAL_PAUSE_TIME + "</b></th>")
				.append("<th> <b>Avg Time " + PHASE_AVG_TIME + "</b></th>")
				.append("<th> <b>Sth Dev Time </b></th>")
				.append("<th> <b>Min Time " + MIN_TIME + "</b></th>")
				.append("<th> <b>Max Time " + MAX_TIME + "</b></th>")
				.append("</tr>");
			
			Iterator<String> iterator = stats.keySet().iterator();
			
			while(iterator.hasNext()) {
				
				String evenType = iterator.next();
				
				String eventTypeDescription = AndroidGCEventType.computeDescription(evenType);

				String eventTypeDescriptionHTML = "";

				// The icon is added only when a valid description exists, so unknown event types
				// show just their name.
				if (StringUtil.isValid(eventTypeDescription)) {
					eventTypeDescriptionHTML = FA_ICON_PREFIX + eventTypeDescription + FA_ICON_SUFFIX;
				}

				GCTimeStats value = stats.get(evenType);
				
				// The event-type key is HTML-escaped before it goes into the cell, so characters
				// such as < in a key stay as text.
				sBuilder.append("<tr>").append("<td> <b>" + escapeHtml(evenType) + " " + eventTypeDescriptionHTML +"</b></td>")
				.append("<td>" + value.getCount() + "</td>")
				.append("<td>" + DataFormatter.prettyTime(value.getTotalTime() * 1000) + "</td>")
				.append("<td>" + DataFormatter.prettyTime(value.getAvgTime() * 1000) + "</td>")
				.append("<td>" + Statistics.computeStdDev(value.getGcTimes(), Boolean.FALSE) + "</td>")
				.append("<td>" + DataFormatter.prettyTime(value.getMinTime() * 1000) + "</td>")
				.append("<td>" + DataFormatter.prettyTime(value.getMaxTime() * 1000) + "</td>")
				.append("</tr>");
			}
			
			return sBuilder.toString();
			
		} catch(Exception ex) {
			s_logger.error("Failed to build shenandoahPhasesDetails: " + ExceptionUtil.getDetails(ex));
			return "";
		}
	}
	
	
	/**
	 * Chart points of total time per Android event type, in the map's iteration order.
	 */
	public static String androidGCTotalTimeJSON(JVMHeapStats hStats) {

		try {

			Map<String, GCTimeStats> hStat = hStats.getAndroidEventsStats();

			if (hStat == null) {
				return "";
			}

			StringBuilder sBuilder = new StringBuilder();

			Iterator<String> iterator = hStat.keySet().iterator();

			while (iterator.hasNext()) {
				
				String eventType = iterator.next();
				
				// A null key is replaced with "unclassified", and that replacement is used both as
				// the label and as the lookup key.
				String gcTypeStr = eventType != null ? eventType : "unclassified";

				GCTimeStats gcTimeStats = hStat.get(gcTypeStr);

				String gcTypeLabel = escapeJsString(gcTypeStr);
				
				sBuilder.append("{  y: ").append(DataFormatter.decimalFormatForGraph(gcTimeStats.getTotalTime()))
				.append(", legendText: \"").append(gcTypeLabel).append("\", exploded: true, label: \"")
				.append(gcTypeLabel).append("\" },");
			}
			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build androidGCTotalTimeJSON: " + ExceptionUtil.getDetails(ex));
			return "";
		}

	}

	/**
	 * Average-time chart for Android events. The average is computed here as total divided by
	 * count, with no time-unit conversion, unlike the G1 version.
	 */
	public static String androidGCAvgTimeJSON(JVMHeapStats heapStats) {
		
		try {

			Map<String, GCTimeStats> hStat = heapStats.getAndroidEventsStats();

			if (hStat == null) {
				return "";
			}

			StringBuilder sBuilder = new StringBuilder();

			Iterator<String> iterator = hStat.keySet().iterator();

			while (iterator.hasNext()) {
				
				String eventType = iterator.next();
				
				String gcTypeStr = eventType != null ? eventType : "unclassified";

				GCTimeStats gcTimeStats = hStat.get(gcTypeStr);

				// For example, a total of 12 over 4 events gives y of 3.
				float avgTime = (gcTimeStats.getTotalTime() / gcTimeStats.getCount());

				String v = DataFormatter.decimalFormatForGraph(avgTime);

				String gcTypeLabel = escapeJsString(gcTypeStr);

				sBuilder.append("{  y: ").append(v).append(", legendText: \"").append(gcTypeLabel)
						.append("\", exploded: true, label: \"").append(gcTypeLabel).append("\" },");
			}

			return sBuilder.toString();

		} catch(Exception ex) {
			s_logger.error("Failed to build g1GCAvgTimeJSON: " + ExceptionUtil.getDetails(ex));
			return "";
		}
		
	}

	/**
	 * HTML-escapes the five characters that can break markup or an attribute value; for example,
	 * a<b becomes a&lt;b. Null returns null.
	 */
	private static String escapeHtml(String text) {

		if (text == null) {
			return null;
		}

		// The capacity is only a starting size; the builder grows when entities make the output
		// longer than the input.
		StringBuilder sb = new StringBuilder(text.length());

		// Each character is handled once, so an '&' in the input becomes &amp; without touching
		// the entities produced for other characters.
		for (char c : text.toCharArray()) {
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				// The apostrophe uses a numeric character reference, so a value inside
				// single-quoted attributes also stays closed.
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}

		return sb.toString();
	}

	private static String escapeJsString(String text) {

		if (text == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder(text.length());

		for (char c : text.toCharArray()) {
			// isLetterOrDigit is Unicode-aware, so accented letters and other non-ASCII letters
			// pass through unchanged.
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-' || c == '.' || c == '(' || c == ')') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}

		return sb.toString();
	}
}
