/*
 * Static helpers that turn the sections of a heap snapshot (system properties, a class histogram,
 * JVM argument flags and heap sizes) into HTML fragments or a formatted stats object for a report.
 * The table builders return bare `<tr>` rows, or a single "No Data Found" cell, with no enclosing
 * table, so the caller supplies the surrounding markup. The methods share no state except the
 * logger. Each one catches any exception, logs it and returns what it built so far, so a failure
 * part way through a loop gives a partial fragment rather than an error. isHDSubDataValid reports
 * whether at least one of the four sections holds data.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.entity.FormattedJVMHeapStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.reporter.HeapStatsHTMLBuilder;
import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.heap.HDSub;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDSubHTMLBuilder {

	/**
	 * Every method logs its failures here instead of rethrowing, so callers never see an exception
	 * from this class.
	 */
	private static final Logger s_logger = LogManager.getLogger(HDSubHTMLBuilder.class);


	/**
	 * Emits one row per map entry, in the map's iteration order. Each row has a Key cell and a
	 * Value cell, each with a heading and a tooltip, and both texts pass through
	 * SecurityUtil.forHtmlContent.
	 */
	public static String buildSystemProperties(Map<String, String> systemProperties) {

		StringBuilder builder = new StringBuilder();
		// The empty-case cell spans two columns to match the two-cell rows, and it is not wrapped
		// in a `<tr>`.
		if (systemProperties == null || systemProperties.isEmpty()) {
			return builder.append("<td colspan=\"2\">")
					.append("No Data Found")
					.append("</td>").toString();
		}

		try {
			for (Map.Entry<String, String> sysProperty : systemProperties.entrySet()) {
				builder.append("<tr class=\"item\">")
						.append("<td>")
						.append("<p class=\"cell-heading\">")
						.append("Key")
						.append("<span class=\"info-tooltip\">")
						.append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
						.append("<span class=\"tooltip\" role=\"tooltip\">")
						.append("Key of the System property")
						.append("</span>")
						.append("</span>")
						.append("</p>")
						.append("<div class=\"cell-content\">")
						.append(SecurityUtil.forHtmlContent(sysProperty.getKey()))
						.append("</div>")
						.append("</td>")
						.append("<td>")
						.append("<p class=\"cell-heading\">")
						.append("Value")
						.append("<span class=\"info-tooltip\">")
						.append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
						.append("<span class=\"tooltip\" role=\"tooltip\">")
						.append("Value of the System property")
						.append("</span>")
						.append("</span>")
						.append("</p>")
						.append("<div class=\"cell-content\">")
						.append(SecurityUtil.forHtmlContent(sysProperty.getValue()))
						.append("</div>")
						.append("</td>").append("</tr>");

			}

		} catch (Exception e) {
			// Rows appended before the failure are kept and returned below.
			s_logger.error("Failed to build HDSub system properties table: " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}


	/**
	 * Emits one row per ObjectStatistics, in list order, with four cells: class name, percentage
	 * bar, size and instance count.
	 */
	public static String buildHeapHistogram(List<ObjectStatistics> objStats) {

		StringBuilder builder = new StringBuilder();
		// colspan 4 matches the four cells of each histogram row.
		if (objStats == null || objStats.isEmpty()) {
			return builder.append("<td colspan=\"4\">")
					.append("No Data Found")
					.append("</td>").toString();
		}

		try {
			for (ObjectStatistics objStat : objStats) {
				// The raw percentage goes unformatted into the CSS width, and the label beside the
				// bar uses DataFormatter.decimalFormat. Size is rendered by
				// BytesFormatter.toString and count by DataFormatter.prettyNumber. Only the class
				// name passes through SecurityUtil.forHtmlContent.
				builder.append("<tr class=\"item\">")
						.append("<td>")
						.append("<p class=\"cell-heading\">")
						.append("Name")
						.append("<span class=\"info-tooltip\">")
						.append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
						.append("<span class=\"tooltip\" role=\"tooltip\">")
						.append("Name of the class that is occupying memory")
						.append("</span>")
						.append("</span>")
						.append("</p>")
						.append("<div class=\"cell-content\">")
						.append(SecurityUtil.forHtmlContent(objStat.getClassName()))
						.append("</div>")
						.append("</td>")
						.append("<td>")
						.append("<p class=\"cell-heading\">")
						.append("Percentage")
						.append("<span class=\"info-tooltip\">")
						.append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
						.append("<span class=\"tooltip\" role=\"tooltip\">")
						.append("Percentage of the memory occupied by the class")
						.append("</span>")
						.append("</span>")
						.append("</p>")
						.append("<div class=\"cell-content\">")
						.append("<div class=\"util\">")
						.append("<div class=\"progress\">")
						.append("<div class=\"progress-bar d-h12\">")
						.append("<div class=\"progress-info\" style=\"width: " + objStat.getPercentage() + "%\">")
						.append("<span class=\"progress-made\"></span>\n")
						.append("</div>")
						.append("</div>")
						.append("</div>")
						.append("<p>" + DataFormatter.decimalFormat(objStat.getPercentage()) + "%</p>")
						.append("</div>")
						.append("</div>")
						.append("</td>")
						.append("<td>")
						.append("<p class=\"cell-heading\">")
						.append("Size")
						.append("<span class=\"info-tooltip\">")
						.append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
						.append("<span class=\"tooltip\" role=\"tooltip\">")
						.append("Size of the memory occupied by the class")
						.append("</span>")
						.append("</span>")
						.append("</p>")
						.append("<div class=\"cell-content\">")
						.append(BytesFormatter.toString(objStat.getSize()))
						.append("</div>")
						.append("</td>")
						.append("<td>")
						.append("<p class=\"cell-heading\">")
						.append("Count")
						.append("<span class=\"info-tooltip\">")
						.append("<span class=\"tooltip-marker tooltip-trigger\" aria-describedby=\"tooltip\"></span>")
						.append("<span class=\"tooltip\" role=\"tooltip\">")
						.append("Number of class instances that are present in the memory")
						.append("</span>")
						.append("</span>")
						.append("</p>")
						.append("<div class=\"cell-content\">")
						.append(DataFormatter.prettyNumber(objStat.getCount()))
						.append("</div>")
						.append("</td>")
						.append("</tr>");
			}
		} catch (Exception e) {
			// Any rows completed before the exception are still returned.
			s_logger.error("Failed to build HDSub system properties table: " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}

	/**
	 * Returns bare `<li>` items with no list element around them. The empty case returns a `<p>`
	 * instead, so the caller's wrapper receives different markup in that case.
	 */
	public static String buildJVMArguments(List<String> flags) {

		StringBuilder builder = new StringBuilder();
		if (flags == null || flags.isEmpty()) {
			return builder.append("<p class=\"flags-error\">")
					.append("No Data Found")
					.append("</p>").toString();
		}

		try {
			for (String flag : flags) {
				// Entries rejected by StringUtil.isValid are skipped. If every entry is skipped,
				// the result is an empty string rather than the "No Data Found" paragraph.
				if(!StringUtil.isValid(flag)){
					continue;
				}
				builder.append("<li>")
						.append(SecurityUtil.forHtmlContent(flag))
						.append("</li>");

			}

		} catch (Exception e) {
			s_logger.error("Failed to build HDSub system properties table: " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}


	/**
	 * Chooses one unit for the whole stats object and renders each of the ten sizes twice in that
	 * unit: as a string without a suffix and as a float.
	 */
	public static FormattedJVMHeapStats buildFormattedHeapStats(JVMHeapStats heapStats) {

		FormattedJVMHeapStats formattedHeapStats = null;
		try {
			// Null input gives null, and so does any exception later on. Callers must handle a
			// null result.
			if (heapStats == null) {
				return formattedHeapStats;
			}
			// A single unit, chosen from all the stats, keeps the ten values comparable side by
			// side. Without it, each value could be scaled on its own.
			BytesFormatter.Format bytesFormat = BytesFormatter.preferedFormat(heapStats);
			String peakYoungGensize = BytesFormatter.toStringNoSuffix(heapStats.getPeakYoungGenSize(), bytesFormat);
			String youngGensize = BytesFormatter.toStringNoSuffix(heapStats.getYoungGenSize(), bytesFormat);
			String peakOldGensize = BytesFormatter.toStringNoSuffix(heapStats.getPeakOldGenSize(), bytesFormat);
			String oldGensize = BytesFormatter.toStringNoSuffix(heapStats.getOldGenSize(), bytesFormat);
			String peakPermGensize = BytesFormatter.toStringNoSuffix(heapStats.getPeakPermGenSize(), bytesFormat);
			String permGensize = BytesFormatter.toStringNoSuffix(heapStats.getPermGenSize(), bytesFormat);
			String peakMetaSpacesize = BytesFormatter.toStringNoSuffix(heapStats.getPeakMetaSpaceSize(), bytesFormat);
			String metaSpacesize = BytesFormatter.toStringNoSuffix(heapStats.getMetaSpaceSize(), bytesFormat);
			String peakTotalGensize = BytesFormatter.toStringNoSuffix(heapStats.getPeakOverallSize(), bytesFormat);
			String totalGensize = BytesFormatter.toStringNoSuffix(heapStats.getOverallSize(), bytesFormat);
			// longValue() on the boxed getters throws if any size is null. The catch below then
			// returns null and discards the strings already built.
			float peakYoungGensizeFloat = BytesFormatter.convertTo(heapStats.getPeakYoungGenSize().longValue(), bytesFormat);
			float youngGensizeFloat = BytesFormatter.convertTo(heapStats.getYoungGenSize().longValue(), bytesFormat);
			float peakOldGensizeFloat = BytesFormatter.convertTo(heapStats.getPeakOldGenSize().longValue(), bytesFormat);
			float oldGensizeFloat = BytesFormatter.convertTo(heapStats.getOldGenSize().longValue(), bytesFormat);
			float peakPermGensizeFloat = BytesFormatter.convertTo(heapStats.getPeakPermGenSize().longValue(), bytesFormat);
			float permGensizeFloat = BytesFormatter.convertTo(heapStats.getPermGenSize().longValue(), bytesFormat);
			float peakMetaSpacesizeFloat = BytesFormatter.convertTo(heapStats.getPeakMetaSpaceSize().longValue(), bytesFormat);
			float metaSpacesizeFloat = BytesFormatter.convertTo(heapStats.getMetaSpaceSize().longValue(), bytesFormat);
			float peakTotalGensizeFloat = BytesFormatter.convertTo(heapStats.getPeakOverallSize().longValue(), bytesFormat);
			float totalGensizeFloat = BytesFormatter.convertTo(heapStats.getOverallSize().longValue(), bytesFormat);

			// The ten strings are passed as peak/current pairs for young, old, perm, metaspace and
			// overall, then the chosen format, then the ten floats in the same order.
			formattedHeapStats = new FormattedJVMHeapStats(peakYoungGensize, youngGensize, peakOldGensize, oldGensize,
					peakPermGensize, permGensize, peakMetaSpacesize, metaSpacesize, peakTotalGensize, totalGensize, bytesFormat,
					peakYoungGensizeFloat, youngGensizeFloat,peakOldGensizeFloat, oldGensizeFloat,peakPermGensizeFloat, permGensizeFloat,
					peakMetaSpacesizeFloat, metaSpacesizeFloat,peakTotalGensizeFloat, totalGensizeFloat);

		} catch (Exception e) {
			s_logger.error("Failed to build formatted JVMHeapStats: " + ExceptionUtil.getDetails(e));
		}
		return formattedHeapStats;

	}
	
	/**
	 * Returns true as soon as any one of heap info, class histogram, system properties or flags
	 * passes its HeapStatsHTMLBuilder check; the checks stop at the first hit. A null hdSub throws
	 * inside the try and ends up as false.
	 */
	public static boolean isHDSubDataValid(HDSub hdSub) {
		try {
			if (HeapStatsHTMLBuilder.isHeapInfoAvailable(hdSub.getHeapInfo()) || HeapStatsHTMLBuilder.isHistogramExists(hdSub.getHeapClassHistogram())
					|| HeapStatsHTMLBuilder.isSystemPropertiesExists(hdSub.getSystemProperties()) || HeapStatsHTMLBuilder.isFlagsExists(hdSub.getFlags())) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to check heap sub is valid: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
}
