/*
 * Builds an HTML table of thread states across several thread dumps, with one column per dump, one
 * row per thread and a legend of the states that appear. buildTableView writes a placeholder token
 * first, then collects each rendered state into a TreeSet while it emits the cells. At the end it
 * swaps that token for the legend from buildTVLegends, because the legend sits above the table but
 * depends on rows rendered after it. The header links from the first loop are reused as cell
 * headings in the row loop, and escapeHtml guards thread names and the timestamp parameter.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.TVAttributes;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableViewHTMLBuilder {
	
	/**
	 * Logger
	 */
	private static final Logger s_logger = LogManager.getLogger(TableViewHTMLBuilder.class);
	
	public static final String THREAD_STATE_HTML = "<table class=\"table\"><tr><th>Thread</th>";
	public static final String ROW_START = "<tr class=\"item\">";
	public static final String ROW_END = "</tr>";
	public static final String CELL_START = "<td>";
	public static final String CELL_END = "</td>";
	public static final String TABLE_END = "</table>";
	public static final String TABLE_HEADER_START = "<th class=\"heading\">";
	public static final String TABLE_HEADER_END = "</th>";
	/**
	 * Marker written at the start of the output; the whole string is searched for it once
	 * rendering ends.
	 */
	public static final String REPLACE_WITH_LEGENDS = "replaceWithLegends";
	public static final String NULL_STRING = "null";
	
	/**
	 * Delegates with isDatatables set to false, which gives the scroll-wrapper layout.
	 */
	public static String buildTableView(MultiDumpAnalysisResult multiDumpAnalysiResult, 
			ThreadResourcesConsumptionHTMLBuilder.RecordCount rowCount, HttpServletRequest request) {
	
		return buildTableView(multiDumpAnalysiResult, rowCount, request, false);
	}
	
	/**
	 * When isDatatables is true, the custom-scroll wrapper div is left out and DataTables classes
	 * are added to the table. Any exception is logged and the HTML built so far is returned.
	 */
	public static String buildTableView(MultiDumpAnalysisResult multiDumpAnalysiResult, 
			ThreadResourcesConsumptionHTMLBuilder.RecordCount rowCount, HttpServletRequest request, boolean isDatatables) {
		StringBuilder builder = new StringBuilder();
		Set<ThreadState> uniqueStates = new TreeSet<ThreadState>();
		List<String> headerLinks = new ArrayList<String>();
		try {
			builder.append(REPLACE_WITH_LEGENDS);
	
			builder.append("<div id=\"box-thread-states\" class=\"box no-border no-shadow\">");
			if(!isDatatables) {
				builder.append("<div class=\"table-wrapper custom-scroll-trigger\">");
			}
			builder.append("<table id=\"table-thread-states\" class=\"table header-dark" + (isDatatables ? " dataTable-global-settings auto-column-adjust invisible" : "") + "\">")
				.append("<thead>")
				.append("<tr>")
				.append("<th class=\"heading\">").append("Threads").append("</th>")
				;
			// One-based dump number, used both as the dumpId link parameter and as the index
			// passed to tdName.
			int counter = 1;
			/**
			 * Inside a yCrash report the links carry the report parameters, otherwise the timestamp.
			 */
			String ycParams = AppOffering.isYCrashReport(request) ?  "&" + ReportURL.getReportParameters(request) : 
				"&ts=" + escapeHtml(request.getParameter("ts"));
			for(AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
				// Stops at the first short-circuiting result, so that dump and any after it get no
				// header column.
				if(result.isShortCircuitingResult()) break;
				String link = "<a href=\"ft-thread-report.jsp?dumpId="+ counter + ycParams 
									+ "\">" + FastThreadHTMLReporter.tdName(result, counter) + "</a>";
				headerLinks.add(link);
				
				builder.append("<th class=\"heading\">")
				.append(link)
				.append("</th>")
				;
				counter++;
			}
			builder.append("</tr>")
			.append("<tbody>");

			// Each value array is indexed by dump: slot i holds the thread's attributes in dump i,
			// and a null slot marks a dump where the thread is absent.
			Map<String, TVAttributes[]> tableView = multiDumpAnalysiResult.getTv().getData();
			int count = 0;
			for(String uniqueId : tableView.keySet()){
				String threadName = null;
				String trimmedThreadName = null;
				StringBuilder rightColumn = new StringBuilder();
				TVAttributes[] attributes = tableView.get(uniqueId);
				for (int i=0;i<attributes.length;i++) {
					TVAttributes attr = attributes[i];
					// Cells past the number of headers get an empty heading; for example, 3 links
					// and 4 slots give the fourth cell no link.
					String headerLink = i < headerLinks.size() ? headerLinks.get(i) : "";
					if (attr != null) {
						// Overwritten on each non-null slot, so the row label uses the name from
						// the last dump that contains the thread.
						threadName = attr.getThreadName();
						trimmedThreadName = threadName.length() > 50 ? threadName.substring(0, 50) + "..." :threadName;
						if (attr.getThreadState() != null) {
							rightColumn.append("<td>")
								.append("<p class=\"cell-heading\">" + headerLink + "</p>")
								.append("<div class=\"cell-content\">")
								.append("<div class=\"cell-state " + attr.getThreadState().getPanel()+ " tooltip-trigger\" style=\"background-color:" + attr.getThreadState().getBgColor() + "\">")
								.append("</div>")
								.append("<span class=\"tooltip\" role=\"tooltip\">")
								.append(attr.getThreadState())
								.append("</span>")
								.append("</div>")
								.append("</td>");
							// The TreeSet drops duplicates, so each state appears once in the
							// legend.
							uniqueStates.add(attr.getThreadState());
						} else {
							rightColumn.append("<td>")
								.append("<p class=\"cell-heading\">" + headerLink + "</p>")
								.append("<div class=\"cell-content\">")
								.append("-")
								.append("</div>")
								.append("</td>");
						}
					} else {
						rightColumn.append("<td>")
							.append("<p class=\"cell-heading\">" + headerLink + "</p>")
							.append("<div class=\"cell-content\">")
							.append("-")
							.append("</div>")
							.append("</td>");
					}

				}
				// Built after the cells because the thread name is only known once the slots have
				// been scanned.
				StringBuilder leftColumn = new StringBuilder();
				// The unique id is Base64-encoded before it goes into the threadSearch JavaScript
				// string.
				leftColumn.append("<tr class=\"item\">")
					.append("<td class=\"ta-left\">")
					.append("<p class=\"cell-heading\">Threads</p>")
					.append("<div class=\"cell-content\">")
					.append("<div class=\"ellipsis-text-container\">")
					.append("<a onclick=\"threadSearch('" + CodecUtil.base64Encode(uniqueId) + "', true);\" class=\"hyperlink font-underline font-semibold has-overflow-tooltip\">" + escapeHtml(threadName) + "</a>")
					.append("<span class=\"tooltip\" role=\"tooltip\">")
					.append(escapeHtml(threadName))
					.append("</span>")
					.append("</div></div>")
					.append("</td>");
				

				builder.append(leftColumn)
					.append(rightColumn)
					.append("</tr>")
					;
				count++;
				// Rows are capped at rowCount.value(); the check runs after the increment, so
				// exactly that many rows are emitted when the map has enough.
				if (count >= rowCount.value() ) {
					break;
				}
			}
			builder
				.append("</tbody>")
				.append(TABLE_END);
			if(!isDatatables) {
				builder.append("</div>");
			}
			builder.append("</div>");
			// The "See all threads" link appears only in the TEN_RECORDS view and only when the
			// map holds more threads than that limit.
			if(tableView.size() > ThreadResourcesConsumptionHTMLBuilder.RecordCount.TEN_RECORDS.value() && rowCount.equals(ThreadResourcesConsumptionHTMLBuilder.RecordCount.TEN_RECORDS)) {
				builder.append("<a href=\"ft-report-tv.jsp?" + ReportURL.ycParam(request) + "\" target=\"_blank\" class=\"hyperlink font-semibold\">See all threads</a>");
			}

		}catch(Exception e) {
			s_logger.error("Failed to buildTableView(): " + ExceptionUtil.getDetails(e));
		}
		// Runs outside the try block, so the legend still replaces the marker after a failure,
		// built from whatever states were collected.
		return builder.toString().replace(REPLACE_WITH_LEGENDS, buildTVLegends(uniqueStates));
	}

	/**
	 * Emits one legend entry per state in the set's iteration order; an empty set yields just the
	 * empty table-legend div.
	 */
	public static String buildTVLegends(Set<ThreadState> uniqueStates) {
		StringBuilder builder = new StringBuilder();
		try {

			builder.append("<div class=\"table-legend\">");
			for(ThreadState state : uniqueStates) {
				builder.append("<p class=\"legend\">")
					.append("<span class=\"legend-square\" style=\"background-color: " + state.getBgColor() + ";\"></span>")
					.append("" + state + "")
					.append("</p>")
					;
			}
			builder.append("</div>");

		}catch(Exception e) {
			s_logger.error("Failed to TVlegends: " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}

	/**
	 * Escapes a raw value for use inside HTML text or an HTML attribute; null stays null.
	 */
	private static String escapeHtml(String value) {
		// A null value is returned unchanged rather than as an empty string.
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added afterwards are not escaped twice;
		// for example, "<" becomes "&lt;", not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
}
