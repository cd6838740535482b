/*
 * Static helpers for the duplicate and inefficient sections: one renders duplicate types as table
 * rows, the other tells whether an inefficient containers table has anything to show.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.util.SecurityUtil;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Table parts shared by the duplicate and inefficient sections of the performance report.
 */
public class TimedWebResponseBuilder {

	/**
	 * One row per type with duplicates wasting at least the reported minimum: type, memory wasted
	 * (share) and number of duplicates.
	 */
	public static String buildDuplicateTypesHistogram(List<DupObjStats.DupObjType> types, ReportGenerator generator) {
		// US grouping makes counts read 12,345 whatever the server locale is.
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		StringBuilder builder = new StringBuilder();
		for (DupObjStats.DupObjType type : types) {
			if (type.ovhd < generator.minReportedSize) {
				continue;
			}
			// The duplicates shown are all objects minus the unique ones: 120 objects with 20
			// unique values show 100.
			builder.append("<tr><td>").append(SecurityUtil.forHtmlContent(type.objClazz.humanFriendlyName)).append("</td><td>")
					.append(BytesFormatter.toStringInputInBytes(type.ovhd)).append(" (").append(generator.f.percentText(type.ovhd))
					.append(")</td><td>").append(nf.format(type.nObjs - type.nUniqObjs)).append("</td></tr>");
		}
		// When every type was skipped, or the list was empty, one centered row spanning the three
		// columns takes the place of the data.
		return builder.length() > 0 ? builder.toString() : "<tr><td colspan=\"3\" style=\"text-align:center;\">No Data Found</td></tr>";
	}

	/**
	 * True when some inefficient containers waste at least the reported minimum.
	 */
	public static boolean isHistogram(BadContainerStats stats, ReportGenerator generator) {
		return stats.topBadContainers(generator.minReportedSize).length > 0;
	}
}
