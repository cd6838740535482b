/*
 * Builds the problem entries of a root-cause report. Each build method composes a message, often
 * HTML, and swaps the <URL> placeholder in SEE_DETAILS for the caller's link. It then asks the
 * given ProblemPrinter to create a ProblemCountDescription with a severity and pattern, registers
 * that entry with the same printer under device or application scope, and returns it. Disk, CPU,
 * memory, sys time and swap entries are device-scoped, while GC, thread and heap entries are
 * app-scoped. The class keeps no state besides constants and a logger, so its methods can be
 * called in any order.
 */
package com.renvalor.ycrash.util;

import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemScope;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RCAReportItemFactoryYC {

	private static final Logger s_logger = LogManager.getLogger(RCAReportItemFactoryYC.class);
	
	//RcaReportItem
	public static final String URL = "<URL>";
	public static final String SEE_DETAILS = "See the <a href='"
			+ URL
			+ "'><u> detail here</u></a>.";
	public static final String CPU_GREATER_INLINE_MSG = "CPU usage is quite high. ";
	public static final String CPU_GREATER_HEADER_MSG = CPU_GREATER_INLINE_MSG + SEE_DETAILS;
	public static final String PROCESS_ID = "Process Id:";
	/**
	 * Works out to 11, the character count of "Process Id:".
	 */
	public static final int PROCESS_ID_LEN = PROCESS_ID.length();
	public static final String MEMORY_GREATER_INLINE_MSG = "Memory usage is greater than 80.0%. ";
	public static final String MEMORY_GREATER_HEADER_MSG = MEMORY_GREATER_INLINE_MSG + SEE_DETAILS;
	public static final String SYS_TIME_MSG = "Sys time is very high. ";
	public static final String SYS_USER_TIME_MSG = "Sys time is greater than User time. ";
	
	public static final String MEM_WARN_MSG = "Free memory is less than 10% of total memory. ";
	public static final String MEM_DANGER_MSG = "Free memory is less than 5% of total memory. ";
	public static final String SWAP_WARN_MSG = "Used swap memory is more than 10% of total memory. ";
	
	public static final String HREF = "href=";
	public static final String SINGLE_QUOTE = "'";
	public static final String DOUBLE_QUOTE = "\"";
	public static final String HASH = "#";
	public static final String HREF_SINGLE_QUOTE = HREF + SINGLE_QUOTE;
	/**
	 * Both href=' and href=" are six characters long, so this constant and HREF_DOUBLE_QUOTE_LEN
	 * are each 6.
	 */
	public static final int HREF_SINGLE_QUOTE_LEN = HREF_SINGLE_QUOTE.length();
	public static final String HREF_DOUBLE_QUOTE = HREF + DOUBLE_QUOTE;
	public static final int HREF_DOUBLE_QUOTE_LEN = HREF_DOUBLE_QUOTE.length();
	
	
	/**
	 * Danger-level disk entry: the plain message is passed as the first and last text arguments,
	 * and the linked version is passed as the header.
	 */
	public static ProblemCountDescription buildDiskUsageItem(ProblemPrinter rcaReport,
			String url) {
		String inlineMsg = "Disk usage is greater than 80.0%";
		String headerMsg = inlineMsg + ". " + SEE_DETAILS;
		headerMsg = headerMsg.replaceAll(URL, url);
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER,
				Pattern.DISK_USAGE, inlineMsg, headerMsg, inlineMsg);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
		return rcaReportItem;
	}

	/**
	 * The header opens with an anchor whose id is topCPUCommand followed by id, so distinct ids
	 * keep these anchors distinct on one page. The command is escaped because it lands inside a
	 * double-quoted data-report-id attribute.
	 */
	public static ProblemCountDescription buildTopCPUUsageItem(ProblemPrinter rcaReport, long processId,
			String url, String command, int id) {
		String headerMsg = "<a class=\"color-green\" href=\"#command\" rel=\"modal:open\" id=\"topCPUCommand"+id+"\" data-report-id=\""+escapeAttribute(command)+"\" onclick=\"setCommand('topCPUCommand"+id+"');\"> " + PROCESS_ID + processId + "</a> ";
        headerMsg += CPU_GREATER_INLINE_MSG + SEE_DETAILS;
        // String.replace substitutes the url literally, so characters such as $ or backslash in
        // url are copied unchanged.
        headerMsg = headerMsg.replace(URL, url);
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER,
				Pattern.CPU_USAGE, CPU_GREATER_INLINE_MSG, headerMsg,
				CPU_GREATER_INLINE_MSG);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
		return rcaReportItem;
	}

	/**
	 * Same layout as the CPU item, but with the anchor id prefix topMemCommand and the memory
	 * header message that already carries SEE_DETAILS.
	 */
	public static ProblemCountDescription buildTopMemoryUsageItem(ProblemPrinter rcaReport, long processId, 
			String url, String command, int id) {
		String headerMsg = "<a class=\"\" href=\"#command\" rel=\"modal:open\" id=\"topMemCommand"+id+"\" data-report-id=\""+escapeAttribute(command)+"\" onclick=\"setCommand('topMemCommand"+id+"');\">" + PROCESS_ID + processId + "</a> ";
		headerMsg += MEMORY_GREATER_HEADER_MSG;
		headerMsg = headerMsg.replace(URL, url);
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER,
				Pattern.MEMORY_USAGE, MEMORY_GREATER_INLINE_MSG, headerMsg,
				MEMORY_GREATER_INLINE_MSG);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
		return rcaReportItem;
	}

	/**
	 * Turns & < > " and ' into HTML entities, so a command such as a"b becomes a&quot;b and cannot
	 * close the attribute early. Each character is visited once, so nothing is escaped twice. A
	 * null command comes back as null, which string concatenation then writes as the text null.
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static ProblemCountDescription buildSysTimeItem(ProblemPrinter rcaReport, String url) {
		String headerMsg = SYS_TIME_MSG + SEE_DETAILS;
		headerMsg = headerMsg.replace(URL, url);
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING,
				Pattern.SYS_TIME, SYS_TIME_MSG, headerMsg, SYS_TIME_MSG);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
		return rcaReportItem;
	}

	/**
	 * Uses the same SYS_TIME pattern as buildSysTimeItem, so the two entries differ only in
	 * message text.
	 */
	public static ProblemCountDescription buildSysAndUserTimeItem(ProblemPrinter rcaReport, String url) {
		String headerMsg = SYS_USER_TIME_MSG + SEE_DETAILS;
		headerMsg = headerMsg.replace(URL, url);
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING,
				Pattern.SYS_TIME, SYS_USER_TIME_MSG, headerMsg, SYS_USER_TIME_MSG);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
		return rcaReportItem;
	}

	public static ProblemCountDescription buildMemWarnItem(ProblemPrinter rcaReport, String url) {
		String headerMsg = MEM_WARN_MSG + SEE_DETAILS;
		headerMsg = headerMsg.replace(URL, url);
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING,
				Pattern.MEM_WARN, MEM_WARN_MSG, headerMsg, MEM_WARN_MSG);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
		return rcaReportItem;
	}
	
	/**
	 * Same shape as buildMemWarnItem, but with DANGER severity and the MEM_DANGER pattern.
	 */
	public static ProblemCountDescription buildMemDangerItem(ProblemPrinter rcaReport, String url) {
		String headerMsg = MEM_DANGER_MSG + SEE_DETAILS;
		headerMsg = headerMsg.replace(URL, url);
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER,
				Pattern.MEM_DANGER, MEM_DANGER_MSG, headerMsg, MEM_DANGER_MSG);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
		return rcaReportItem;
	}
	
	public static ProblemCountDescription buildSwapWarnItem(ProblemPrinter rcaReport, String url) {
		String headerMsg = SWAP_WARN_MSG + SEE_DETAILS;
		headerMsg = headerMsg.replace(URL, url);
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING,
				Pattern.SWAP_WARN, SWAP_WARN_MSG, headerMsg, SWAP_WARN_MSG);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
		return rcaReportItem;
	}

	/**
	 * The statement and the details link are joined into one text and passed to the three-argument
	 * builder.
	 */
	public static ProblemCountDescription buildGCItem(ProblemPrinter rcaReport, String problemStatement, String url) {
		String headerMsg = problemStatement + " " + SEE_DETAILS;
		headerMsg = headerMsg.replace(URL, url);
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.GC, headerMsg);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
		return rcaReportItem;
	}

	/**
	 * Unlike buildGCItem, the statement goes in unchanged, with no details link appended.
	 */
	public static ProblemCountDescription buildWarningGCItem(ProblemPrinter rcaReport, String problemStatement, String url) {
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.WARNING, Pattern.GC, problemStatement);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
		return rcaReportItem;
	}

	//Problem statements may contain links; the yc parameters are inserted into the first href
	public static ProblemCountDescription buildThreadItem(ProblemPrinter rcaReport, ProblemLevel problemLevel,
			String ycParameters, String problemStatement) {
		// Only SEVERE maps to DANGER; any other level, null included, becomes WARNING.
		Severity severity = (ProblemLevel.SEVERE == problemLevel) ? Severity.DANGER : Severity.WARNING;
		problemStatement = insertYCParametersInHref(problemStatement, ycParameters);
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.THREAD, problemStatement);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
		return rcaReportItem;
	}

	/**
	 * Adds the parameters to the first link, for example turning <a href='r.jsp#t'> with p=1 into
	 * <a href='r.jsp&p=1#t'>. When there is no href= or no later '#', the text is returned as it
	 * came.
	 */
	public static String insertYCParametersInHref(String rcaReportItem, String ycParameters) {
		//Inserts "&" + ycParameters right before the first '#' following the first href
		try {
			// A null item throws here; the catch logs the exception and returns that same null.
			if (!rcaReportItem.contains(RCAReportItemFactoryYC.HREF)) {
				return rcaReportItem;
			}
			int yIndex = rcaReportItem.indexOf(RCAReportItemFactoryYC.HREF);
			//Some reports do not have href parameters. 
			//So, check the yIndex before fetching the substrings.
			if(yIndex == -1) {
				return rcaReportItem;
			}
			// The search starts at the first href=, so it finds the first '#' at or after that
			// point, which may lie beyond the attribute's closing quote.
			yIndex = rcaReportItem.indexOf(RCAReportItemFactoryYC.HASH, yIndex);
			//Some reports issues may have a href tag but do not have # params. 
			//So, check the yIndex before fetching the substrings.
			if(yIndex == -1) {
				return rcaReportItem;
			}
			String startingPart = rcaReportItem.substring(0, yIndex);
			String endingPart = rcaReportItem.substring(yIndex);
			rcaReportItem = startingPart + "&" + ycParameters + endingPart;
			return rcaReportItem;
		} catch (Exception e) {
			s_logger.error("Failed to insertYCParametersInHref: " + ExceptionUtil.getDetails(e));
			return rcaReportItem;
		}
	}

	/**
	 * Severity comes from the problem's own level through Severity.getSeverity instead of being
	 * fixed, and the description gets the details link.
	 */
	public static ProblemCountDescription buildHDItem(ProblemPrinter rcaReport, Problem problem, String url) {
		String headerMsg = problem.getDescription() + " " + SEE_DETAILS;
		headerMsg = headerMsg.replace(URL, url);
		Severity severity = Severity.getSeverity(problem.getLevel());
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.HEAP, headerMsg);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
		return rcaReportItem;
	}


}
