/*
 * Renders G1 string deduplication statistics as an HTML table with six rows. process reads the
 * last string-dedup event from the GC log and takes its total-execution detail for the counts,
 * freed size, percentage, time and event count. Call process before toContent, which returns null
 * until then. A missing or empty event list, or any exception, sets the text "Not Reported in the
 * log." instead.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.g1.StringDedupDetail;
import com.renvalor.diamondgc.entity.g1.StringDedupEvent;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StringDedupHTMLBuilder {
	public static final String HELP_TEXT = "String Deduplication stats are reported in this section";
	public static final String NO_PROBLEM = "Not Reported in the log.";
	private static final Logger s_logger = LogManager.getLogger(StringDedupHTMLBuilder.class);
	private String content;
	
	public void process(GCAnalysisResult result) {
		try {
			List<StringDedupEvent> stringDedupEventList = result.getGcLog().getStringDedupEvents();
			if(stringDedupEventList == null || stringDedupEventList.isEmpty()) {
				content = NO_PROBLEM;
				return;
			}
			
			// Only the last event in the list is read; earlier events are ignored.
			StringDedupEvent dedupEvent = stringDedupEventList.get(stringDedupEventList.size()-1);
			StringDedupDetail detail = dedupEvent.getTotalExecDetail();
			
			// The deduplicated size is treated as kilobytes and converted to the unit that
			// preferedFormat picks for that size. The unit's string form is printed after the
			// value.
			BytesFormatter.Format fmt = BytesFormatter.preferedFormat(detail.getDeDuplicatedSize());
			double valuesFreed = BytesFormatter.convertToFormatted(detail.getDeDuplicatedSize(),BytesFormatter.Format.kb, fmt);
			// NumberFormat.getInstance uses the JVM's default locale, so grouping separators in
			// counts and times depend on it.
			NumberFormat formatter = NumberFormat.getInstance();
			
			// The table is built in a local builder and assigned to content only when complete, so
			// a failure midway never publishes half a table.
			StringBuilder builder = new StringBuilder("<table id='customers' class='table table-bordered here table-striped'>");
			builder.append("<tr><th>")
			.append("Inspected Strings")
			.append(" <i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" "
					+ "title=\"Total number of strings that has been inspected in the memory for "
					+ "deduplication\"></i>")
			.append("</th><td>")
			.append(formatter.format(detail.getInspectedCount()))
			.append("</td></tr>");
			
			builder.append("<tr><th>")
			.append("Deduplicated Strings")
			.append(" <i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" "
					+ "title=\"Number of duplicate strings that has been eliminated "
					+ "from the memory\"></i>")
			.append("</th><td>")
			.append(formatter.format(detail.getDeduplicatedCount()))
			.append("</td></tr>");
			
			builder.append("<tr><th>")
			.append("Deduplicated Size")
			.append(" <i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" "
					+ "title=\"Amount of memory freed up due to elimination of duplicate "
					+ "strings\"></i>")
			.append("</th><td>")
			.append(valuesFreed + " " + fmt)
			.append("</td></tr>");
			
			builder.append("<tr><th>")
			.append("Deduplicated Percentage")
			.append(" <i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" "
					+ "title=\"Percentage of duplicate strings removed from the "
					+ "memory from the total number of inspected strings\"></i>")
			.append("</th><td>")
			.append(detail.getDeduplicatedPercentage() + " %")
			.append("</td></tr>");
			
			builder.append("<tr><th>")
			.append("Deduplication time")
			.append(" <i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" "
					+ "title=\"Total amount of JVM spent in deduplicating strings\"></i>")
			.append("</th><td>")
			.append(formatter.format(detail.getExecTime()) + " ms")
			.append("</td></tr>");
			
			builder.append("<tr><th>")
			.append("Deduplication Events")
			.append(" <i class=\"fa fa-question-circle\" style=\"color:#739e73\" data-toggle=\"tooltip\" data-placement=\"bottom\" "
					+ "title=\"Number of time string deduplication events ran in the JVM\"></i>")
			.append("</th><td>")
			.append(formatter.format(detail.getExecCount()))
			.append("</td></tr>");
			
			builder.append("</table>");
			content = builder.toString();
		} catch(Exception e) {
			// On failure any partial table is dropped and the "not reported" text is shown
			// instead.
			s_logger.error("Failed to process():" + ExceptionUtil.getDetails(e));
			this.content = NO_PROBLEM;
		}
	}
	
	public String toContent() {
		return content;
	}
}
