/*
 * Renders the per-thread CPU usage of a thread dump as an HTML table, and builds comma-separated
 * strings of CPU or memory values for graphs. The analysis-result entry point sorts threads by CPU
 * descending and hands them to the list overload, which renders at most the requested number of
 * rows. When a row's CPU is above the app's threshold, that row registers a problem count on the
 * shared ProblemPrinter and writes its counter into the thread's links. Graph strings hold value,
 * label and encoded-id triples for up to ten threads that carry the chosen metric.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.reporter.ThreadResourceConsumptionSorter.Order;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.util.YCUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadResourcesConsumptionHTMLBuilder{

	private static final Logger s_logger = LogManager.getLogger(ThreadResourcesConsumptionHTMLBuilder.class);

	/**
	 * The header's sort icons pass CPU_ASCENDING or CPU_DESCENDING to a page-side sortCPU_memory
	 * function, and these strings match the names of the Order constants.
	 */
	public static final String TABLE_HEADER = "<table class='table'><tr><th class=\"text-center-imp\" width='20%'>CPU %<i id=\"sort\" class=\"fa fa-sort\" aria-hidden=\"true\" style=\"cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" onclick=\"sortCPU_memory('CPU_ASCENDING', false);\"></i><i id=\"desc\" class=\"fa fa-sort-amount-desc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" aria-hidden=\"true\" onclick=\"sortCPU_memory('CPU_ASCENDING', false);\"></i><i id=\"asc\" class=\"fa fa-sort-amount-asc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" aria-hidden=\"true\" onclick=\"sortCPU_memory('CPU_DESCENDING', false);\"></i></th><th class=\"text-center-imp\" width='60%'>Thread</th></tr>";

	/**
	 * Names of 25 or more characters are cut to 22 characters plus "...", so graph labels never
	 * exceed 25 characters.
	 */
	public static final int NAME_LENGTH = 25;

	/**
	 * ALL_RECORDS uses Integer.MAX_VALUE, so in practice only the list's length limits the rows.
	 * Its constant name is compared, ignoring case, with the rowCount request parameter.
	 */
	public enum RecordCount{
	    TEN_RECORDS(10),
	    ALL_RECORDS(Integer.MAX_VALUE);
	    
	    private int count;
	    
	    RecordCount(int count){
		this.count = count;
	    }
	    
	    public int value(){
		return this.count;
	    }
	}

	/**
	 * Returns null, not an empty builder, when there is no dump or the dump has no top stats. This
	 * lets callers tell "no data" apart from "no rows".
	 */
	public static StringBuilder toTableContent(final AnalysisResult analysisResult, int threadDumpId, final ProblemPrinter pc,
		final HttpServletRequest request) {

		if (analysisResult.getThreadDump() == null) {
			return null;
		}

		if(!analysisResult.getThreadDump().isTopStatsPresent()){
		    return null;
		}
		
		return toTableContent(ThreadResourceConsumptionSorter.sort(Order.CPU_DESCENDING, analysisResult.getThreadDump().getThreads()), 
			threadDumpId, RecordCount.TEN_RECORDS, pc, request);
	}

	public static StringBuilder toTableContent(final List<FThread> threads, int threadDumpId, RecordCount rowCount, 
		final ProblemPrinter pc, final HttpServletRequest request) {

		try {

			StringBuilder sb = new StringBuilder(TABLE_HEADER);

			int i = 0;

			final String app = YCUtil.appName(request);
			// The threshold is resolved for the app named by the request and is compared with the
			// CPU value after it has been formatted.
			float threadCPUUsageThreshold = Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE.value(app, request);

			for (FThread t : threads) {

				try{
				
					// A thread with neither average is skipped and does not count toward the row
					// limit.
					if ((t.getAvgCPU() == null) && (t.getAvgMemory() == null)) {
						continue;
					}

					// "&pc" is a placeholder, filled with the problem counter when the CPU threshold is exceeded
					String threadURL = "<a href=\""
						+ "thread.jsp?tId=" + CodecUtil.base64Encode(t.uniqueId()) + "&dumpId=" + threadDumpId
						+ "&pc" + ReportURL.ycParam(request) + "\" target=\"_blank\"><u>";

					// A thread that has memory data but no CPU data is shown as 0%.
					Float perc = t.getAvgCPU() != null ? DataFormatter.decimalFormat(t.getAvgCPU().floatValue()) : 0F;

					String monitor = "";

					// The comparison is strict, so a value equal to the threshold is not flagged.
					if(perc > threadCPUUsageThreshold){

						ProblemCountDescription pc1 = PCDescriptionFactory.buildTopDataCPUDesc(t, threadURL, pc);

						String pcText = pc.addProblemCount(pc1);

						// The same link string is reused for the name and for the stacktrace link,
						// so both carry the counter. For example, counter 3 gives "&pc=3", while
						// unflagged rows keep the bare "&pc".
						threadURL = threadURL.replace("&pc", "&pc=" + pc1.getCounter());

						monitor += pcText + "";
					}

					sb.append("<tr>");
					sb.append("<td " + "style=\"padding:2px;margin:0px;\">" + "" 
						+ "<div class=\"progress\" style=\"margin-top: 20px;\">"
						+ "<div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" 
						+ perc + "\"" + " aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + perc + "%; color: #000;\" title=\"" + perc + "\">"
						+ perc  + "%"
						+ "</div>" + "</div>" + "</td>" + "<td class=\"top-memory-tbl\">");
					sb.append(threadURL + escapeHtml(t.getName()) + " </u></a>" + monitor);

					// The line break is added only when no problem text follows the name.
					sb.append(!StringUtil.isValid(monitor) ? "<br/>" : "");

					if (t.getStackTrace() != null && t.getStackTrace().getStackLines() != null && t.getStackTrace().getStackLines().size() != 0) {
						sb.append(Beautician.shortVersion(t.getStackTrace()) + "" + "<br/><span style='font-size: 80%;'>See complete " + threadURL + "stacktrace.</u></a></span>");

					} else {
						sb.append("no stacktrace");
					}

					sb.append("</td>");
					sb.append("</tr>");

					i++;

					// The counter rises only after a row finishes. With TEN_RECORDS, the loop
					// stops after the tenth rendered row.
					if(i >= rowCount.value()){
						break;
					}
				
				}catch(Exception e){
					s_logger.error("Failed to build record: " + ExceptionUtil.getDetails(e));
				}

			}
			sb.append("</table>");
			

			boolean isAllRecordCount = request.getParameter("rowCount") != null ? request.getParameter("rowCount").equalsIgnoreCase(RecordCount.ALL_RECORDS.toString()) : false;

			// This uses the raw list size, so skipped threads still count toward the limit of more
			// than 10. The link is hidden when the page already asked for all records.
			if(threads.size() > 10 && !isAllRecordCount){
			    sb.append("<a href=\"ft-thread-consumption.jsp?dumpId=" + threadDumpId + ReportURL.ycParam(request) 
			    	+ "\" target=\"_blank\" style=\"text-decoration:underline; padding-top:10px;\">See all threads >></a>");
			}

			// If no row was rendered, an empty builder is returned, and the header and the "see
			// all" link are dropped.
			return (i > 0) ? sb : (new StringBuilder());
		}
		catch(Exception e){
		    s_logger.error("Failed to build toTableContent: " + ExceptionUtil.getDetails(e));
		    return (new StringBuilder());
		}
	}

	/**
	 * A null name returns null, which string concatenation then renders as "null". Example: a<b
	 * becomes a&lt;b.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			switch (c) {
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public static String cpuGraphJson(final AnalysisResult analysisResult) {
		return buildGraphJson(ThreadResourceConsumptionSorter.sort(Order.CPU_DESCENDING, analysisResult.getThreadDump().getThreads()), Order.CPU_DESCENDING);
	}
	
	public static String memGraphJson(final AnalysisResult analysisResult) {
		return buildGraphJson(ThreadResourceConsumptionSorter.sort(Order.MEM_DESCENDING, analysisResult.getThreadDump().getThreads()), Order.MEM_DESCENDING);
	}
	
	
	/**
	 * A null name throws inside the try block, so the result is "". A 30-character name becomes
	 * its first 22 characters followed by "...".
	 */
	private static String computeLabelName(FThread thread){
	    
	    try{
		return thread.getName().length() >= NAME_LENGTH ? (thread.getName().substring(0, NAME_LENGTH - 3) + "...") : thread.getName();
	    }catch(Exception e){
		s_logger.error("Failed to computeLabelName: " + ExceptionUtil.getDetails(e));
		return "";
	    }
	}
	
	/**
	 * Output is a flat, comma-joined string with a trailing comma, for example "12.5,main,<id>,".
	 * A thread without the metric for the chosen order is skipped and does not count toward the
	 * ten-entry limit. An outer failure returns null.
	 */
	public static String buildGraphJson(final List<FThread> threads, Order order) {

		try{
		    
			StringBuilder sb = new StringBuilder();
			int i = 0;

			for (FThread t : threads) {

				try{
				
					String value = "0";
					String label = computeLabelName(t);

					if (order == Order.CPU_DESCENDING || order == Order.CPU_ASCENDING) {

						if (t.getAvgCPU() == null) {
							continue;
						}

						value = String.valueOf(DataFormatter.decimalFormat(t.getAvgCPU().floatValue()));
					}

					if (order == Order.MEM_DESCENDING || order == Order.MEM_ASCENDING) {

						if (t.getAvgMemory() == null) {
							continue;
						}
						value = String.valueOf(DataFormatter.decimalFormat(t.getAvgMemory().floatValue()));
					}

					sb.append(value + "," + label + "," + CodecUtil.base64Encode(t.uniqueId()) + ",");

					i++;

					if(i >= RecordCount.TEN_RECORDS.value()){
					    break;
		                        }
					
				}catch(Exception e){
				    s_logger.error("Failed to build json: " + ExceptionUtil.getDetails(e));
				}
			}
			return sb.toString();
		}
		catch(Exception e){
		    s_logger.error("Failed to build toGraphJson: " + ExceptionUtil.getDetails(e));
		    return null;
		}

	}
}
