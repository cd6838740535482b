/*
 * Renders the thread CPU table and the chart data from a thread dump's top statistics. Threads
 * come in sorted by CPU, and each one with statistics becomes a row whose CPU share is divided by
 * the CPU count. The link in each row starts with an "&pc" marker, which becomes "&pc=<counter>"
 * when the thread goes over the CPU threshold and is not blocked or waiting. Rows stop at the
 * RecordCount limit. A "See all threads" link is added when the list has more than ten threads and
 * the request has not asked for all rows.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.reporter.ThreadResourceConsumptionSorter.Order;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.YCUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadResourcesConsumptionHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(ThreadResourcesConsumptionHTMLBuilder.class);
    
	public static final String TABLE_HEADER = "<table id=\"table-thread-cpu-consumption\" class=\"table table-on-mobile header-dark\"><thead><tr><th class=\"heading has-sort\"><div class=\"heading-container cur-pointer\"><button class=\"btn-sort\" id=\"col-percentage\" data-column=\"cpu\"></button>CPU %</div></th><th class=\"heading\">Thread</th></tr></thead>";
	/**
	 * ALL_RECORDS uses Integer.MAX_VALUE, so the row-count check never stops the loop for it. Its
	 * enum name is also what the "rowCount" parameter is compared against, ignoring case.
	 */
	public static enum RecordCount {
		TEN_RECORDS(10),
		ALL_RECORDS(Integer.MAX_VALUE);
		
		private int count;
		
		RecordCount(int count) {
			this.count=count;
		}
		
		public int value() {
			return this.count;
		}
	}
	
	public static StringBuilder toTableContent(AnalysisResult ar, int textId, ProblemPrinter pcFactory, HttpServletRequest request) {
		// Null is returned when there is no thread dump or it has no top statistics, so the caller
		// can tell "no section" apart from an empty table.
		if(ar.getThreadDump() ==null ) {
			return null;
		}
		if(!ar.getThreadDump().isTopStatsPresent()) {
			return null;
		}
		List<FThread> sortedThreads = ThreadResourceConsumptionSorter.sort(Order.CPU_DESCENDING, ar.getThreadDump().getThreads());
		return toTableContent(sortedThreads, textId, RecordCount.TEN_RECORDS, pcFactory, request);
	}
	
	public static StringBuilder toTableContent(List<FThread> sortedThreads, int textId, RecordCount topRecordCount, ProblemPrinter pcFactory, HttpServletRequest request) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("<div id=\"box-thread-cpu-consumption\" class=\"box no-border no-shadow\">")
			.append("<div class=\"table-wrapper table-on-mobile-wrapper\">")
			.append(TABLE_HEADER)
			.append("<tbody>");
			
			int count =0;
			String appName = YCUtil.appName(request);
			float cpuThreashold = Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE.value(appName, request);
			// The divisor stays 1 unless AppOffering says this report type should be scaled, in
			// which case it comes from getCPUCount.
			int cpuCount = 1;
			if(AppOffering.isYCrashReport(request)) {
				cpuCount = getCPUCount(request);
			}
			
			for(FThread thd: sortedThreads) {
				try {
					//Skip threads that carry no top statistics.
					if(thd.getAvgCPU() ==null && thd.getAvgMemory()==null) {
						continue;
					}
					
					//Build default URL
					String threadURL = new StringBuilder().append("<a href=\"thread.jsp?tId=")
							.append(CodecUtil.base64Encode(thd.uniqueId()))
							.append("&cpuCount=").append(cpuCount)
							.append("&dumpId=").append(textId).append("&")
							.append("pc").append(ReportURL.ycParam(request))
							.append("\" class=\"hyperlink font-semibold font-underline\" target=\"_blank\">").toString();
			
					// The value is divided first and rounded afterwards. For example, an average
					// of 180 with cpuCount 4 gives 45.0, which sets both the bar width and the
					// label.
					Float cpuConsumption = DataFormatter.decimalFormat((thd.getAvgCPU() != null? thd.getAvgCPU().floatValue():0.0F)/cpuCount);
					String colorType = "";
					boolean shouldPrintCPUProblemCountFlag = Boolean.TRUE;
					// Blocked, waiting and timed-waiting threads are never flagged, however high
					// their CPU figure.
					if(thd.getState() == ThreadState.BLOCKED || thd.getState() == ThreadState.WAITING || thd.getState() == ThreadState.TIMED_WAITING) {
						shouldPrintCPUProblemCountFlag = Boolean.FALSE;
					}
					// Only a value strictly above the threshold gets a problem count. The counter
					// is also put into every link of this row through the "&pc" replacement.
					if(cpuConsumption>cpuThreashold && shouldPrintCPUProblemCountFlag) {
						ProblemCountDescription pcDescription = PCDescriptionFactory.buildTopDataCPUDesc(thd, threadURL, pcFactory, cpuCount);
						String problemCount = pcFactory.addProblemCount(pcDescription);
						threadURL = threadURL.replace("&pc", "&pc="+pcDescription.getCounter());
						colorType = new StringBuilder().append(problemCount).toString();
					}
					
					sb.append("<tr class=\"item\">").append("<td class=\"ta-left\">")
							.append("<div class=\"cell-content ta-left flex-jc-fs\">").append("<div class=\"progress\">")
							.append("<div class=\"progress-bar-container\">").append("<div class=\"progress-bar tall\">")
							.append("<div class=\"progress-info\" style=\"width: "+cpuConsumption+"%\"><span class=\"progress-made\"></span></div>")
							.append("</div>").append("<p class=\"progress-value\">"+cpuConsumption+"%</p>").append("</div></div></div>")
							.append("<td class=\"ta-left\">").append("<div class=\"cell-content flex-ai-fs flex-d-col ta-left\">")
							.append("<div class=\"thread-text\">").append(threadURL+escapeHtml(thd.getName())+"</a>")
							.append(colorType)
							.append(!StringUtil.isValid(colorType)?"<br/>":"");
					if(thd.getStackTrace() != null && thd.getStackTrace().getStackLines() != null && thd.getStackTrace().getStackLines().size() != 0) {
						sb.append(Beautician.shortVersion(thd.getStackTrace())+"<br/>").append("<span class=\"font-semibold\"'>See complete ").append(threadURL).append("Stacktrace</a></span>");
					}else {
						sb.append("no stacktrace");
					}
					sb.append("</td>").append("</tr>");
					// Only rows that were fully written count toward the limit; skipped threads
					// and threads that fail do not.
					count++;
					if(count >= topRecordCount.value()) {
						break;
					}
				} catch (Exception e) {
					s_logger.error("Failed to build record: " + ExceptionUtil.getDetails(e));
				}
			}
			sb.append("</tbody></table></div></div></div>");
			boolean viewAllThreadsFlag = request.getParameter("rowCount") != null?request.getParameter("rowCount").equalsIgnoreCase(RecordCount.ALL_RECORDS.toString()):false;
			// The size check counts every sorted thread, including those skipped for having no
			// statistics.
			if(sortedThreads.size() > RecordCount.TEN_RECORDS.value() && !viewAllThreadsFlag) {
				sb.append("<a href=\"ft-thread-consumption.jsp?cpuCount="+cpuCount+"&dumpId="+textId+ReportURL.ycParam(request)+"\" target=\"_blank\" class=\"hyperlink font-semibold\">See all threads >></a>");
			}
			
			// When no row was written, only a closing div is returned instead of an empty table.
			// Any failure returns an empty builder.
			return count > 0 ? sb : new StringBuilder("</div>");
		} catch (Exception e) {
			s_logger.error("Failed to build toTableContent: " + ExceptionUtil.getDetails(e));
		}
		return new StringBuilder();
	}
	
	private static String escapeHtml(String text) {
		// A null name stays null, so string concatenation writes it as "null".
		if(text == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for(int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch(c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * An explicit "cpuCount" parameter takes priority, and a non-numeric value makes parseInt
	 * throw. Otherwise the count comes from the metadata in the storage directory; a stored 0, or
	 * no metadata at all, gives 1.
	 */
	public static int getCPUCount(HttpServletRequest request){
		if(StringUtil.isValid(request.getParameter("cpuCount"))) {
			return Integer.parseInt(request.getParameter("cpuCount"));
		}
		
		StoreMan sm = StoreMan.getInstance(request);
		StringBuilder dir = sm.computeStorageDir(request, Workflow.RCA);
		MetaData mdata = sm.readMetaData(dir.toString());
		if(mdata != null) {
			return mdata.getCpuCount() == 0? 1 : mdata.getCpuCount();
		}
		
		return 1;
	}
	
	public static String cpuGraphJson(AnalysisResult ar, HttpServletRequest request) {
		// This uses getCPUCount directly, so unlike the table it is not limited to one report
		// type.
		List<FThread> sortedThreads = ThreadResourceConsumptionSorter.sort(Order.CPU_DESCENDING, ar.getThreadDump().getThreads());
		Order order = Order.CPU_DESCENDING;
		return buildGraphJson(sortedThreads,order,getCPUCount(request));
	}
	
	/**
	 * Names of 25 or more characters are cut to their first 22 plus "...", which is 25 in all. A
	 * 26-letter name keeps 22 letters, and a null name ends in the catch and returns "".
	 */
	private static String computeLabelName(FThread thd) {
		try {
			if(thd.getName().length()>=NAME_LENGTH) {
				return thd.getName().substring(0, NAME_LENGTH-3)+"...";
			}
			return thd.getName();
		} catch (Exception e) {
			s_logger.error("Failed to computeLabelName: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	public static final int NAME_LENGTH = 25;
	/**
	 * The output is not JSON but a flat list of value,label,id triples, each one ending with a
	 * comma, for at most ten threads. For the CPU orders, threads without CPU are skipped and the
	 * value is rounded before dividing by cpuCount, which is the reverse of the table's order. For
	 * the memory orders, no division is applied; any other order writes "0" as the value.
	 */
	public static String buildGraphJson(List<FThread> sortedThreads, Order order, int cpuCount) {
		try {
			StringBuilder sb = new StringBuilder();
			int count =0;
			for(FThread thd: sortedThreads) {
				try {
					String numberValue = "0";
					String legendText = computeLabelName(thd);
					if(order ==  Order.CPU_DESCENDING || order == Order.CPU_ASCENDING) {
						if(thd.getAvgCPU() ==null) {
							continue;
						}
						numberValue=String.valueOf(DataFormatter.decimalFormat(thd.getAvgCPU().floatValue())/cpuCount);
					}
					if(order ==  Order.MEM_DESCENDING || order == Order.MEM_ASCENDING) {
						if(thd.getAvgMemory() ==null) {
							continue;
						}
						numberValue=String.valueOf(DataFormatter.decimalFormat(thd.getAvgMemory().floatValue()));
					}
					sb.append(numberValue+","+legendText+","+CodecUtil.base64Encode(thd.uniqueId())+",");
					count++;
					if(count>=RecordCount.TEN_RECORDS.value()) {
						break;
					}
				} catch (Exception e) {
					s_logger.error("Failed to build json: " + ExceptionUtil.getDetails(e));
				}
			}
			return sb.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build toGraphJson: " + ExceptionUtil.getDetails(e));
		}
		// Null means the whole build failed, whereas an empty string means no thread qualified.
		return null;
	}
}
