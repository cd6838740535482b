/*
 * Summarizes safepoint pauses from the parsed GC log: how long application threads were stopped
 * and how long stopping them took. process walks every SafePoint once, sums the non-null
 * durations, counts values at or above five seconds and adds a table row for each event that
 * crosses either limit. buildErrorContent then turns the counts into an alert and borrows the
 * throughput builder's severity for the icon. buildContent writes a totals table with averages and
 * shares of the run. The results sit in fields that the accessors read after process returns.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.SafePoint;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SafePointHTMLBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(SafePointHTMLBuilder.class);

	public static final int SAFE_POINT_DURATION_THRESHOLD_SECONDS = 5;
	public static final int TIME_TO_SAFE_POINT_DURATION_THRESHOLD_SECONDS = 5;
	public static final String APP_THREADS_STOPPED_TIME = "Total time for which <br/>app threads were stopped";
	public static final String TIME_TAKEN_TO_STOP_APP_THREADS = "Time taken to stop app threads";
	
	/**
	 * content keeps this text and errorContent stays empty when the log has no safepoints or
	 * process fails before building them.
	 */
	public static final String NOT_REPORTED = "Not Reported in the log.";

	private String fireDrillIcon = "";
	private StringBuilder errorContent = new StringBuilder();
	private StringBuilder trimmedErrorContent = new StringBuilder();
	private StringBuilder content = new StringBuilder(NOT_REPORTED);

	public void process(GCAnalysisResult result,ThroughputHTMLBuilder throughputHTMLBuilder, HttpServletRequest request) {
		try {
			GCLog gcLog = result.getGcLog();
			List<SafePoint> safePoints = gcLog.getSafePoints();
			if ((safePoints == null) || (safePoints.size() == 0)) {
				return;
			}
			
			// rowCounter numbers only the events that tip a threshold, not every safepoint, so row
			// 1 is the first flagged event.
			int rowCounter = 0;
			double totalSafePointDuration = 0;
			double totalTimeToSafePoint = 0;
			int safePointsMoreThanThreshold = 0;
			int timeToSafePointsMoreThanThreshold = 0;
			StringBuilder table = new StringBuilder(
					"<table id='customers' class='table table-bordered table-striped'><tr>" + "<th>" + "<b> # "
							+ "</b>" + "</th>" + "<th>" + "<b>" + APP_THREADS_STOPPED_TIME + "</b>" + "</th>"
							  + "<th>" + "<b>" + TIME_TAKEN_TO_STOP_APP_THREADS
							+ "</b>" + "</th>" + "</tr>");
			
			for (SafePoint safePoint : safePoints) {
				// One flag covers both limits, so an event over both gets a single row while each
				// counter still rises.
				Boolean isThresholdTipped = Boolean.FALSE; 
				if (safePoint.getSafePointDuration() != null) {	
					totalSafePointDuration += safePoint.getSafePointDuration();
					if (safePoint.getSafePointDuration() >= SAFE_POINT_DURATION_THRESHOLD_SECONDS) {
						++safePointsMoreThanThreshold;
						isThresholdTipped = Boolean.TRUE;
					}
				}

				if (safePoint.getTimeToSafePoint() != null) {
					totalTimeToSafePoint += safePoint.getTimeToSafePoint();
					if (safePoint.getTimeToSafePoint() >= TIME_TO_SAFE_POINT_DURATION_THRESHOLD_SECONDS) {
						++timeToSafePointsMoreThanThreshold;
						isThresholdTipped = Boolean.TRUE;
					}
				}
				
				if (isThresholdTipped) {
					++rowCounter;
					buildTableContent(table, safePoint, rowCounter);
				}
			}
			table.append("</table>");
			
			// The table is passed in so it is appended only when something crossed a limit.
			buildErrorContent(table, safePointsMoreThanThreshold, timeToSafePointsMoreThanThreshold,
					throughputHTMLBuilder, request);
			
			// Averages divide by the size of the whole list, which includes safepoints whose
			// values were null.
			buildContent(totalSafePointDuration, totalTimeToSafePoint, safePoints.size(), gcLog);
		} catch (Exception e) {
			s_logger.error("Failed to build SafePoint Intelligence: " + ExceptionUtil.getDetails(e));
		}
	}

	private void buildContent(double totalSafePointDuration, double totalTimeToSafePoint, int safePointsSize,
			GCLog gcLog) {
		content = new StringBuilder("<table id='customers' class='table table-bordered table-striped'><tr>" + "<th>"
				+ "</th>" + "<th>" + "<b>Total Time</b>" + "</th>" + "<th>" + "<b>Avg Time</b>" + "</th>" + "<th>"
				+ "<b>% of total duration</b>" + "</th>" + "</tr>");
		
		// Milliseconds become whole seconds by long division before widening to float, so 90500 ms
		// becomes 90.
		float rawJVMDuration = GCUtil.rawJVMDuration(gcLog)/1000L;

		// A row appears only when its total is positive, so a log with no reported durations
		// yields a table holding just the header.
		if (totalSafePointDuration > 0) {
			double avgSafePointDuration = totalSafePointDuration / safePointsSize;
			// Example: 12 s stopped over 4 safepoints in a 600 s run gives an average of 3 s and
			// 12 / 600 * 100 = 2%.
			double safePointPercentage = (totalSafePointDuration/rawJVMDuration)*100.0;
			
			content.append("<tr>" + "<td>" + APP_THREADS_STOPPED_TIME + "</td>")
					.append("<td>" + (DataFormatter.decimalFormat(totalSafePointDuration, 3) + " secs") + "</td>")
					.append("<td>" + (DataFormatter.decimalFormat(avgSafePointDuration, 3) + " secs") + "</td>")
					.append("<td>" + (DataFormatter.decimalFormat(safePointPercentage, 3) + " %") + "</td>")
					.append("</tr>");
		}

		if (totalTimeToSafePoint > 0) {
			double avgTimeToSafePoint = totalTimeToSafePoint / safePointsSize;
			double timeToSafePointPercentage = (totalTimeToSafePoint/rawJVMDuration)*100.0;
			
			content.append("<tr>" + "<td>" + TIME_TAKEN_TO_STOP_APP_THREADS + "</td>")
					.append("<td>" + (DataFormatter.decimalFormat(totalTimeToSafePoint, 3) + " secs") + "</td>")
					.append("<td>" + (DataFormatter.decimalFormat(avgTimeToSafePoint, 3) + " secs") + "</td>")
					.append("<td>" + (DataFormatter.decimalFormat(timeToSafePointPercentage, 3) + " %") + "</td>");
		}
		content.append("</table>");
	}

	private void buildErrorContent(StringBuilder table, int safePointsMoreThanThreshold,
			int timeToSafePointsMoreThanThreshold, ThroughputHTMLBuilder throughputHTMLBuilder, HttpServletRequest request) {
		errorContent = new StringBuilder();
		if (safePointsMoreThanThreshold > 0) {
			errorContent.append("<b>" + safePointsMoreThanThreshold)
					.append((safePointsMoreThanThreshold > 1) ? " times " : " time ")
					.append("</b>application threads were stopped for more than ")
					.append(SAFE_POINT_DURATION_THRESHOLD_SECONDS)
					.append(" seconds.<br/>");
		}

		if (timeToSafePointsMoreThanThreshold > 0) {
			errorContent.append("<b>" + timeToSafePointsMoreThanThreshold)
					.append((timeToSafePointsMoreThanThreshold > 1) ? " times " : " time ")
					.append("</b>time taken to stop application threads exceed more than ")
					.append(TIME_TO_SAFE_POINT_DURATION_THRESHOLD_SECONDS)
					.append(" seconds.<br/>");
		}

		// The trimmed copy is taken before the table and widget are appended, so it keeps only the
		// count sentences.
		trimmedErrorContent = new StringBuilder(errorContent);

		if ((safePointsMoreThanThreshold > 0 ) ||
				(timeToSafePointsMoreThanThreshold > 0)) {

			// Severity comes from the throughput builder, so its process must run first; a null
			// severity, as when throughput was not flagged, falls through to the warning icon.
			if (throughputHTMLBuilder.getSeverity() == Severity.DANGER) {
				fireDrillIcon = HTMLGCReporter.danger();
			} else {
				fireDrillIcon = HTMLGCReporter.warning();
			}
			
			s_logger.error(BusinessOppurtunity.SAFE_POINT.logMessage());
			
			// The order is the count sentences, the event table, a line break, the opportunity
			// widget, then the bold summary heading.
			errorContent.append(table)
			.append(HTMLGCReporter.newLine())
			.append(BusinessOppurtunity.SAFE_POINT.widget(request))
			.append("<br/>")
			.append("<b>" + "Safe point summary: " + "</b>");
		}	
	}

	private static void buildTableContent(StringBuilder table, SafePoint safePoint, int rowCounter) {
		// Rows 1 to 19 show both values, with " not reported " for a null one; row 20 becomes a
		// single "more such events..." marker, and later events add nothing, so 25 flagged events
		// render 19 detailed rows plus the marker.
		if (rowCounter < 20) {
			table.append("<tr>").append("<td>" + rowCounter + "</td>");
			if (safePoint.getSafePointDuration() != null) {
				table.append("<td>" + (DataFormatter.decimalFormat(safePoint.getSafePointDuration().doubleValue()) + " secs") + "</td>");
			} else {
				table.append("<td>" + " not reported " + "</td>");
			}

			if (safePoint.getTimeToSafePoint() != null) {
				table.append("<td>" + (DataFormatter.decimalFormat(safePoint.getTimeToSafePoint().doubleValue()) + " secs") + "</td>");
			} else {
				table.append("<td>" + " not reported " + "</td>");
			}
			table.append("</tr>");
		} else {
			// Only the first rows are listed; the 20th row marks that more were left out
			if (rowCounter == 20) {
				table.append("<tr>").append("<td>" + rowCounter + "</td>").append("<td>" + "more such events..."
						+ "</td>").append("<td/>").append("</tr>");
			}
		}
	}
	
	public String fireDrillIcon() {
		return fireDrillIcon;
	}

	/**
	 * Each accessor returns the live builder, so a caller that appends to it changes the stored
	 * content.
	 */
	public StringBuilder toErrorContent() {
		return errorContent;
	}
	
	public StringBuilder toTrimmedErrorContent() {
		return trimmedErrorContent;
	}
	
	public StringBuilder toContent() {
		return content;
	}
}
