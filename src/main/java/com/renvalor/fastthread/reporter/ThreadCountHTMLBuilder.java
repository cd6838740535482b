/*
 * Turns the per-dump thread-state groups of a multi-dump analysis into thread-count views: HTML
 * tables in two orientations, a JSON array and a chart-series literal for the page script, and
 * single-dump blocks for counts, warnings and per-state boxes. buildThreadsCount is the shared
 * first step. It produces one ThreadsCountByState per state type, whose count list is indexed by
 * dump position. Every multi-dump builder then reads counts by that 0-based index while numbering
 * dumps from 1. All multi-dump loops stop at the first short-circuiting result, so rows, columns
 * and JSON entries cover only the dumps before it, and the public builders catch every exception,
 * log it and return empty output.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.entity.ThreadsCountByState;
import com.renvalor.fastthread.entity.WeblogicThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadCountHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(ThreadCountHTMLBuilder.class);

	/**
	 * Returns null for null input; otherwise one entry per state type seen, sorted by the natural
	 * order of ThreadsCountByState. Example: dump 1 has RUNNABLE 5, and dump 2 has RUNNABLE 3 and
	 * BLOCKED 2, giving RUNNABLE [5, 3] and BLOCKED [0, 2].
	 */
	public static List<ThreadsCountByState> buildThreadsCount(MultiDumpAnalysisResult multiDumpAnalysiResult) {
		if (multiDumpAnalysiResult == null) {
			return null;
		}
		// The key is the state type; the value holds one count per dump, at that dump's 0-based
		// position.
		Map<String, List<Integer>> threadsCountMap = new HashMap<>();
		// Advanced only after a dump is fully processed, so it always equals the list index of the
		// current dump.
		int dumpCount = 0;
		for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
			// Dumps from here on get no counts, but their slots already exist as zeros in every
			// list.
			if (result.isShortCircuitingResult()) {
				break;
			}
			List<SameTypeThreads> threadsOfSameStates = result.getThreadStates();
			for (Iterator<SameTypeThreads> iterator = threadsOfSameStates.iterator(); iterator.hasNext();) {
				SameTypeThreads threadsOfSameState = iterator.next();
				List<Integer> threadsCount = threadsCountMap.get(threadsOfSameState.getType());
				if (threadsCount == null) {
					threadsCount = new ArrayList<>();
					// The list is sized to all results, not just the processed ones, so a state
					// first seen in a later dump still has zero slots for every earlier dump and
					// index lookups stay in range.
					for (AnalysisResult result2 : multiDumpAnalysiResult.getAnalysisResults()) {
						threadsCount.add(0);
					}
					threadsCountMap.put(threadsOfSameState.getType(), threadsCount);
				}
				// Removing and then inserting at the same index replaces the zero placeholder
				// without changing the list length; if a type occurs twice in one dump, the later
				// group's size wins.
				threadsCount.remove(dumpCount);
				threadsCount.add(dumpCount, threadsOfSameState.getThreads().size());
			}
			dumpCount++;
		}
		List<ThreadsCountByState> threadsCountsByState = new ArrayList<>();
		for (Iterator<String> iterator = threadsCountMap.keySet().iterator(); iterator.hasNext();) {
			String threadState = iterator.next();
			List<Integer> threadsCount = threadsCountMap.get(threadState);
			threadsCountsByState.add(new ThreadsCountByState(threadState, threadsCount));
		}
		Collections.sort(threadsCountsByState);
		return threadsCountsByState;
	}

	public static String THREAD_STATE_HTML = "<tr><th></th>";
	/**
	 * Shown by toThreadCountConent for a forced dump; FORCED_DUMP_EXT_MSG is appended only when
	 * AppOffering.isYCrashAgent is false for the request.
	 */
	public static final String FORCED_DUMP_MSG = "This thread dump has been captured using forced (i.e. -F) option. Forced thread lacks several information (thread lock ID, lock owner, thread state,...). ";
	public static final String FORCED_DUMP_EXT_MSG = "It's not adequate to troubleshoot the problem. You can use open source <a href='https://docs.ycrash.io/yc-360/launch-modes/only-capture-mode.html' target='_new' class='hyperlink font-underline'>'ycrash' script </a> for capturing thread dumps in pristine manner.";

	/**
	 * Builds a JSON array with one object per processed dump, such as
	 * {"reportName":"<tdName>","reportStates":{"BLOCKED":0,"RUNNABLE":5}}, with the inner keys in
	 * the order of threadsCountsByState. The list must come from buildThreadsCount for the same
	 * result, because counts are read at index counter - 1.
	 */
	public static String buildThreadCountJsonData(MultiDumpAnalysisResult multiDumpAnalysiResult,
			List<ThreadsCountByState> threadsCountsByState) {
		StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("[");

        // A 1-based dump number, passed to tdName; counter - 1 is the index into each count list.
        int counter = 1;
        boolean firstReport = true;
        for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
			if (result.isShortCircuitingResult()) {
				break;
			}
			// Putting a comma before every element but the first keeps the array free of a
			// trailing comma.
			if (!firstReport) {
                jsonBuilder.append(",");
            } else {
                firstReport = false;
            }
			jsonBuilder.append("{")
                        .append("\"reportName\":\"").append(FastThreadHTMLReporter.tdName(result, counter)).append("\",")
                        .append("\"reportStates\":{");
			boolean firstState = true;
			for (ThreadsCountByState threadsCountByState : threadsCountsByState) {
                if (!firstState) {
                    jsonBuilder.append(",");
                } else {
                    firstState = false;
                }
                String stateKey = threadsCountByState.getState();
				Integer count = threadsCountByState.getCounts().get(counter - 1);
				if (count == null) {
					count = 0;
				}
				jsonBuilder.append("\"").append(stateKey).append("\":").append(count);
			}
			jsonBuilder.append("}}");
			counter++;
		}
		jsonBuilder.append("]");
		return jsonBuilder.toString();
	}

	/**
	 * Renders a table with one row per processed dump and one column per state plus TOTAL, then
	 * appends a script that sets chartThreadCountDataRaw. Returns "" when there are no states or
	 * on any failure.
	 */
	public static String toThreadCountContentModel2(MultiDumpAnalysisResult multiDumpAnalysiResult,
			HttpServletRequest request) {
		try {
			List<ThreadsCountByState> threadsCountsByState = buildThreadsCount(multiDumpAnalysiResult);
			if (threadsCountsByState == null || threadsCountsByState.size() == 0) {
				return "";
			}
			StringBuilder builder = new StringBuilder();

			builder.append("<thead>")
					.append("<tr>")
					.append("<th class=\"heading\">Reports</th>");
					
			for (ThreadsCountByState threadsCountByState : threadsCountsByState) {	
				builder.append("<th class=\"heading\">")
						.append(threadsCountByState.getState())
						.append("</th>");
			}
			builder
					.append("<th class=\"heading\">TOTAL</th>")
					.append("</tr></thead>");

			builder.append("<tbody>");
			int threadStateIndex =0 ;
			int counter = 1;
			// Extra query string for the per-dump report links: the report parameters when
			// AppOffering.isYCrashReport holds, otherwise the request's ts value, URL-encoded.
			String ycParams = AppOffering.isYCrashReport(request) ? "&" + ReportURL.getReportParameters(request) : "&ts=" + encodeQueryValue(request.getParameter("ts"));
			for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
				if (result.isShortCircuitingResult()) {
					break;
				}
								
				// Each link's dumpId is the dump's 1-based position, the same numbering used for
				// tdName and the JSON.
				builder						
						.append("<tr class=\"item\">")
						.append("<td class=\"ta-left\">")							
						.append("<p class=\"cell-heading\">Reports</p>")
						.append("<div class=\"cell-content\">")
						.append("<a href=\"ft-thread-report.jsp?dumpId=" + counter + ycParams + "\" class=\"hyperlink font-underline font-semibold\">" + FastThreadHTMLReporter.tdName(result, counter) + "</a>")
						.append("</div></td>");


				// The cells follow the header's state order, so the columns line up.
				for (ThreadsCountByState threadsCountByState : threadsCountsByState) {	
					builder.append("<td>")
					.append("<p class=\"cell-heading\">" + threadsCountByState.getState() + "</p>")
					.append("<div class=\"cell-content\">")
					.append(threadsCountByState.getCounts().get(threadStateIndex) == null ? " " : threadsCountByState.getCounts().get(threadStateIndex))
					.append("</div></td>");
				}

				// counter and threadStateIndex move together, so threadStateIndex is always
				// counter - 1.
				counter++;
				threadStateIndex++;
				// TOTAL is the dump's full thread count from getThreadCount, not a sum of the
				// cells shown in the row.
				builder.append("<td>")
						.append("<p class=\"cell-heading\">TOTAL</p>")
						.append("<div class=\"cell-content\">")
						.append(getThreadCount(result))
						.append("</div></td></tr>");
			}
			builder.append("</tbody>");
			// The chart data comes from the same counts and the same short-circuit rule, so the
			// table and the chart cover the same dumps.
			String jsonData = buildThreadCountJsonData(multiDumpAnalysiResult, threadsCountsByState);
			builder.append("<script>\n")
					.append("var chartThreadCountDataRaw = ")
					.append(jsonData)
					.append(";\n")
					.append("</script>");
			return builder.toString();

		} catch (Exception e) {
			s_logger.error("Failed to build thread count content: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * The transposed layout of toThreadCountContentModel2: one column per processed dump, one row
	 * per state, then a Total row, followed by the same chart script.
	 */
	public static String toThreadCountContentModel1(MultiDumpAnalysisResult multiDumpAnalysiResult, HttpServletRequest request) {
		try {
			List<ThreadsCountByState> threadsCountsByState = buildThreadsCount(multiDumpAnalysiResult);
			if (threadsCountsByState == null || threadsCountsByState.isEmpty()) {
				return "";
			}
			StringBuilder builder = new StringBuilder();

			// Start table head
			builder.append("<thead>")
					.append("<tr>")
					.append("<th class=\"heading\">Reports</th>");

			int counter = 1;
			String ycParams = AppOffering.isYCrashReport(request)
					? "&" + ReportURL.getReportParameters(request)
					: "&ts=" + encodeQueryValue(request.getParameter("ts"));

			// Header cells hold one link per dump, up to the first short-circuiting result.
			for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
				if (result.isShortCircuitingResult()) {
					break;
				}
				builder.append("<th class=\"heading\">")
						.append("<a href=\"ft-thread-report.jsp?dumpId=" + counter + ycParams + "\" class=\"hyperlink font-underline font-semibold\">" + FastThreadHTMLReporter.tdName(result, counter) + "</a>")
						.append("</th>");
				counter++;
			}

			// Close the head
			builder.append("</tr></thead>");

			// Start the body
			builder.append("<tbody>");

			// Rows for each thread state
			for (ThreadsCountByState threadsCountByState : threadsCountsByState) {

				// Start a new row
				builder.append("<tr>")
						.append("<td>")
						.append("<p class=\"cell-heading\">Reports</p>")					
						.append("<div class=\"cell-content\">")
						.append(threadsCountByState.getState())
						.append("</div></td>");

				int counter2 = 1;
				// The dump walk restarts for every state row, so counter2 - 1 indexes that state's
				// count list.
				for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
					if (result.isShortCircuitingResult()) {
						break;
					}

					Integer count = threadsCountByState.getCounts().get(counter2 - 1);

					// Every cell repeats its dump link as a cell heading, in addition to the
					// column header.
					builder.append("<td>")
					.append("<p class=\"cell-heading\"><a href=\"ft-thread-report.jsp?dumpId=" + counter2 + ycParams + "\" class=\"hyperlink font-underline font-semibold\">" + FastThreadHTMLReporter.tdName(result, counter2) + "</a></p>")
					.append("<div class=\"cell-content\">")
					.append(count != null ? count : " ")
					.append("</div></td>");
					counter2++;
				}
				// Close the row
				builder.append("</tr>");
			}

			// Total row
			builder.append("<tr>")
					.append("<td>")
					.append("<p class=\"cell-heading\">Reports</p>")					
					.append("<div class=\"cell-content\">")
					.append("<b>Total</b>")
					.append("</div>")
					.append("</td>");

			// Total count for each analysis result
			int totalCounter = 1;
			// The Total row uses getThreadCount, so a dump whose count fails shows an empty cell.
			for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
				if (result.isShortCircuitingResult()) {
					break;
				}
				builder.append("<td>")
					.append("<div class=\"cell-heading\">")
					.append("<a href=\"ft-thread-report.jsp?dumpId=" + totalCounter + ycParams + "\" class=\"hyperlink font-underline font-semibold\">" + FastThreadHTMLReporter.tdName(result, totalCounter) + "</a>")
					.append("</div>")
					.append("<div class=\"cell-content\">")
					.append("<b>").append(getThreadCount(result)).append("</b>")
					.append("</div>")
					.append("</td>");
				totalCounter++;
			}
			builder.append("</tr>").append("</tbody>");


			String jsonData = buildThreadCountJsonData(multiDumpAnalysiResult, threadsCountsByState);

			builder.append("<script>\n").append("var chartThreadCountDataRaw = ").append(jsonData).append(";\n").append("</script>");
		
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build thread count content: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * String.valueOf turns a null value into the text "null" before encoding, so a missing ts
	 * parameter becomes ts=null. The catch cannot fire for UTF-8, which every Java platform must
	 * support.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Logs and returns "" when the dump or its thread list is missing.
	 */
	public static String getThreadCount(AnalysisResult result) {
		try {
			return String.valueOf(result.getThreadDump().getThreads().size());
		} catch (Exception e) {
			s_logger.error("Failed to thread count : " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Emits one series object per state in JavaScript literal syntax, with unquoted keys and each
	 * object ending in a comma. Each series has one point per count entry, labelled Dump-1, Dump-2
	 * and so on, including the zero slots of dumps after a short-circuiting result. If
	 * ThreadState.fromString returns null for a state, getBgColor throws and threadCountJSON
	 * returns an empty builder.
	 */
	private static String threadStatesAsJSON(List<ThreadsCountByState> threadsCountsByState) {
		StringBuilder builder = new StringBuilder();
		for (ThreadsCountByState threadState : threadsCountsByState) {
			builder.append("\n{").append("type: \"area\", ")
					.append("name: \"" + threadState.getState() + "\", ")
					.append("legendText: \"" + threadState.getState() + "\", ")
					.append("showInLegend: true, ")
					.append("legendMarkerType: \"square\",")
					.append("color: \"" + ThreadState.fromString(threadState.getState()).getBgColor() + "\",")
					.append("markerSize: 0,")
					.append("dataPoints:[ ");
			int counter = 1;
			for (Integer count : threadState.getCounts()) {
				builder.append("{label: \"Dump-" + (counter++) + "\", y: " + count + "}, ");
			}
			builder.append("]").append("},");
		}
		return builder.toString();
	}

	private static String threadStatesAsJSON(MultiDumpAnalysisResult multiDumpResult, AnalysisResult result,
			int counter) {
		StringBuilder builder = new StringBuilder();
		builder.append("\n{")
				.append("type: \"column\", ")
				.append("name: \"Thread Dump-" + counter + "\", ")
				.append("legendText: \"Thread Dump-" + counter + "\", ")
				.append("showInLegend: true, ")
				.append("dataPoints:[ ");

		AnalysisResult firstResult = multiDumpResult.getAnalysisResults().get(0);
		List<SameTypeThreads> firstResultthreadStates = firstResult.getThreadStates();
		for (Iterator<SameTypeThreads> firstResultIterator = firstResultthreadStates.iterator(); firstResultIterator
				.hasNext();) {
			SameTypeThreads firstResultThreadState = firstResultIterator.next();
			SameTypeThreads threadState = getThreadState(result, firstResultThreadState);
			int threadCount = 0;
			if (threadState != null && threadState.getThreads() != null) {
				threadCount = threadState.getThreads().size();
			}
			builder.append("{label: \"" + firstResultThreadState.getType() + "\", y: " + threadCount + "}, ");
		}
		builder.append("]").append("}");
		return builder.toString();
	}

	private static SameTypeThreads getThreadState(AnalysisResult result, SameTypeThreads firstResultThreadState) {
		List<SameTypeThreads> threadStates = result.getThreadStates();
		for (SameTypeThreads sameTypeThreads : threadStates) {
			if (sameTypeThreads.getType().equals(firstResultThreadState.getType())) {
				return sameTypeThreads;
			}
		}
		return null;
	}

	/**
	 * A null multiDumpResult makes buildThreadsCount return null, which fails in
	 * threadStatesAsJSON and ends in an empty builder.
	 */
	public static StringBuilder threadCountJSON(MultiDumpAnalysisResult multiDumpResult) {

		StringBuilder threadCountJSON = new StringBuilder();
		try {
			List<ThreadsCountByState> threadStates = buildThreadsCount(multiDumpResult);
			threadCountJSON.append(threadStatesAsJSON(threadStates));
			return threadCountJSON;
		} catch (Exception e) {
			s_logger.error("Failed to build threadCountJSON: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * Writes 0 when the dump or its thread list is null or empty, and the thread count otherwise.
	 */
	public static StringBuilder toThreadCount(ThreadDump threadDump) {
		try {
			StringBuilder builder = new StringBuilder();

			if (threadDump == null || threadDump.getThreads() == null || threadDump.getThreads().size() == 0) {
				builder.append(0);
				return builder;
			}

			List<FThread> threads = threadDump.getThreads();
			builder.append(threads.size());
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed in toThreadCount: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * Returns the warning blocks for one dump: an error when the thread count exceeds
	 * ThreadDumpAnalysisOrchestrator.SEVERE_THREADS_THRESHOLD_COUNT, and the forced-dump notice. A
	 * null dump or thread list is caught and gives an empty builder.
	 */
	public static StringBuilder toThreadCountConent(ThreadDump threadDump, HttpServletRequest request) {

		try {
			StringBuilder builder = new StringBuilder();
			List<FThread> threads = threadDump.getThreads();

			// if high thread count, add error message
			if (threads.size() > ThreadDumpAnalysisOrchestrator.SEVERE_THREADS_THRESHOLD_COUNT) {
				builder.append(
						"<div class=\"notification-message-block notification-error\"><div class=\"content\"><p>This is a high thread count! It can result in java.lang.OutOfMemoryError: Unable to create new native thread.</p></div></div>");
			}

			if (threadDump.isForcedThreadDump()) {
				builder.append("<div class=\"notification-message-block notification-error\"><div class=\"content\"><p>"
						+ FORCED_DUMP_MSG + (AppOffering.isYCrashAgent(request) ? "" : FORCED_DUMP_EXT_MSG)
						+ "</p></div></div>");
			}
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed in toThreadCountConent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * Builds one box per state group, in list order, showing the count, the state name and a
	 * details link to same-state-threads.jsp for this dumpId.
	 */
	public static StringBuilder toThreadStatesContent(List<SameTypeThreads> threadStates, String dumpId,
			HttpServletRequest request) {
		try {
			StringBuilder builder = new StringBuilder("");
			for (Iterator<SameTypeThreads> iterator = threadStates.iterator(); iterator.hasNext();) {
				String displayType = "";
				SameTypeThreads sameTypeThreads = iterator.next();
				// A state that ThreadState.fromString does not resolve gets no panel class, so its
				// box has no state style.
				ThreadState state = ThreadState.fromString(sameTypeThreads.getType());
				if (state != null) {
					displayType = state.getPanel();
				}
				
				List<FThread> stateThreads = sameTypeThreads.getThreads();
				String threadState = sameTypeThreads.getType();
				
				String anchorTag = "<a href='same-state-threads.jsp?state=" + threadState + "&dumpId=" + encodeQueryValue(dumpId) + ReportURL.ycParam(request) + "' class='btn btn-app btn-app-mediumReportMobile btn-view-details' target='_blank'>View Details</a>";

				builder.append(
                        "<div class='box box-thread-state grid-d-6 grid-m-12 " + displayType
                                + "'><a href='same-state-threads.jsp?state=" + threadState + "&dumpId=" + encodeQueryValue(dumpId) + ReportURL.ycParam(request) + "' class='btn btn-app btn-app-mediumReportMobile' target='_blank'><p><span class='count'>"
                                + stateThreads.size() +
                                "</span>"
                                + threadState
                                + "</p>" + anchorTag + "</a></div>");
			}
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed in toThreadStatesContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}

	/**
	 * The WebLogic variant places the boxes in a grid container, styles each by its
	 * WeblogicThreadState and puts a problem-count block before them when stuck threads exist.
	 * Null or empty input gives an empty builder.
	 */
	public static StringBuilder toWeblogicThreadStatesContent(List<SameTypeThreads> threadStates, String dumpId,
			ProblemPrinter pc, HttpServletRequest request) {
		try {
			StringBuilder builder = new StringBuilder();
			StringBuilder errorMSG = new StringBuilder();

			if (threadStates == null || threadStates.size() == 0) {
				return new StringBuilder();
			}

			int i = 0;
			int stuckThreadsCount = 0;

			builder.append("<div class=\"boxes-container grid grid-12\">");
			for (Iterator<SameTypeThreads> iterator = threadStates.iterator(); iterator.hasNext();) {
				String displayType = "";
				SameTypeThreads sameTypeThreads = iterator.next();
				List<FThread> stateThreads = sameTypeThreads.getThreads();
				// valueOf throws for a type that is not a WeblogicThreadState name, and the catch
				// then drops the whole output, not just that box.
				switch (WeblogicThreadState.valueOf(sameTypeThreads.getType())) {
					case ACTIVE:
						displayType = "state-active";
						break;
					case STUCK:
						// The size is assigned, not added, so if more than one STUCK group were
						// present, the last group's size is used.
						stuckThreadsCount = stateThreads.size();
						displayType = "state-stuck";
						break;
					case STANDBY:
						displayType = "state-standby";
						break;
					case UNABLE_DETERMINE:
						displayType = "state-undetermined";
						break;
					case HOGGER:
						displayType = "state-hogger";
						break;
					case IDLE:
						displayType = "state-idle";
						break;
					default:
						displayType = "";
				}

				String threadState = sameTypeThreads.getType();

				String anchorTag = "<a href='same-state-threads.jsp?state=" + threadState +  "&dumpId=" + encodeQueryValue(dumpId) + ReportURL.ycParam(request) + "'"
						+ "class='btn btn-app btn-app-mediumReportMobile btn-view-details' target='_blank'>View Details</a>";

				builder.append(
                        "<div class='box box-thread-state grid-d-3 grid-t-6 grid-m-12 " + displayType + "'>" +
                                "<p><span class='count'>" + stateThreads.size() + "</span>" + threadState + "</p>" + anchorTag + "</div>");
			}
			builder.append("</div>");
			// The stuck-thread block goes into errorMSG, and the boxes are appended after it, so
			// the warning appears first.
			if (stuckThreadsCount > 0) {
				ProblemCountDescription pcDesc = PCDescriptionFactory.buildWeblogicStuckDescription(stuckThreadsCount, dumpId, pc, request);
				errorMSG.append(pc.addProblemCount(pcDesc));
			}
			return errorMSG.append(builder);
		} catch (Exception e) {
			s_logger.error("Failed in toWeblogicThreadStatesContent: " + ExceptionUtil.getBriefDetails(e));
			return new StringBuilder();
		}
	}

    
}
