/*
 * Builds HTML table-row fragments that set a baseline run beside a benchmark run for network
 * hosts, protocols, TCP states, GC, threads, heap, processes and storage. Each builder walks a map
 * or a CompareTable's rows and reads the baseline and benchmark values from each entry's
 * CompareData. For tables it casts those values to the section's result type and emits rows of
 * three cells: a label, the baseline value and the benchmark value. A missing side becomes the
 * shared NO_DATA_CELL dash. Most table builders return NO_DATA_FOUND_ROW instead of a partial
 * table when anything throws.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.gc.YCrashGCResult;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static and each builder starts its own StringBuilder, so callers can build the
 * sections independently and in any order.
 */
public class DashboardCompareReportHTMLBuilder {

	/**
	 * Only the numeric and GC cell helpers and the GC table builder write here; the other builders
	 * fall back to NO_DATA_FOUND_ROW without logging.
	 */
	private static final Logger s_logger = LogManager.getLogger(DataFormatter.class);

	/**
	 * The colspan of 3 matches the label, baseline and benchmark cells, so this single fallback
	 * row spans the whole table.
	 */
	public static final String NO_DATA_FOUND_ROW = "<tr><td colspan=\"3\">No Data Found</td></tr>";

	/**
	 * Centered dash used for any missing value; because it is a StringBuilder, the GC cell helpers
	 * can return it in place of a freshly built cell, and appending it to another builder copies
	 * its text.
	 */
	public static final StringBuilder NO_DATA_CELL = new StringBuilder("<p class=\"text-center\">-</p>");

	/**
	 * Row and cell tags wrapped around every three-cell row below.
	 */
	public static final String R_START = "<tr>";

	public static final String R_END = "</tr>";

	public static final String C_START = "<td>";

	public static final String C_END = "</td>";

	/**
	 * Label text for the first cell of the GC rows; the other sections write their labels inline.
	 */
	public static final String PROBLEMS = "Problems";

	public static final String GC_THROUGHPUT = "GC Throughput";

	public static final String AVG_PAUSE_TIME = "Avg. Pause Time";

	public static final String MAX_PAUSE_TIME = "Max Pause Time";

	/**
	 * Converts any value to text with String.valueOf and replaces the five HTML-special characters
	 * with entities, so map keys and names read from the data cannot open tags or break
	 * attributes. A null value becomes the text "null". For example, a key written as a<b & 'c'
	 * comes out as a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(Object value) {
		String text = String.valueOf(value);
		// The input length is only a starting capacity; each entity is longer than the character
		// it replaces, so the builder may grow.
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			// Each input character is handled exactly once, so the ampersand of an entity written
			// for an earlier character is never escaped a second time.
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

	/**
	 * Emits one row per map entry, in the map's iteration order. The first cell is the escaped
	 * host key, and the other two cells are the baseline and benchmark values appended through
	 * their text form, or the dash cell when a side is null. An empty map yields an empty string.
	 * A null map or a null CompareData value throws inside the try and turns the whole result into
	 * NO_DATA_FOUND_ROW.
	 */
	public static String buildNetworkHostsCompareReport(Map<String, CompareData> hosts) {
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, CompareData> host : hosts.entrySet()) {
				builder.append(R_START)
						.append(C_START).append(escapeHtml(host.getKey())).append(C_END)
						.append(C_START).append(host.getValue().getBaseLineValue() != null ? host.getValue().getBaseLineValue() : NO_DATA_CELL).append(C_END)
						.append(C_START).append(host.getValue().getBenchmarkValue() != null ? host.getValue().getBenchmarkValue() : NO_DATA_CELL).append(C_END)
						.append(R_END);
			}
		} catch (Exception e) {
			// The partly filled builder is discarded, so rows built before the failure are not
			// returned.
			return NO_DATA_FOUND_ROW;
		}
		return builder.toString();
	}

	/**
	 * Same layout and failure handling as the hosts builder, with one row per protocol key.
	 */
	public static String buildNetworkProtocolsCompareReport(Map<String, CompareData> protocols) {
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, CompareData> protocol : protocols.entrySet()) {
				builder.append(R_START)
						.append(C_START).append(escapeHtml(protocol.getKey())).append(C_END)
						.append(C_START).append(protocol.getValue().getBaseLineValue() != null ? protocol.getValue().getBaseLineValue() : NO_DATA_CELL).append(C_END)
						.append(C_START).append(protocol.getValue().getBenchmarkValue() != null ? protocol.getValue().getBenchmarkValue() : NO_DATA_CELL).append(C_END)
						.append(R_END);
			}
		} catch (Exception e) {
			return NO_DATA_FOUND_ROW;
		}
		return builder.toString();
	}

	/**
	 * Same layout and failure handling as the hosts builder, with one row per TCP state key.
	 */
	public static String buildNetworkTCPStatesCompareReport(Map<String, CompareData> tcpStates) {
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, CompareData> tcpState : tcpStates.entrySet()) {
				builder.append(R_START)
						.append(C_START).append(escapeHtml(tcpState.getKey())).append(C_END)
						.append(C_START).append(tcpState.getValue().getBaseLineValue() != null ? tcpState.getValue().getBaseLineValue() : NO_DATA_CELL).append(C_END)
						.append(C_START).append(tcpState.getValue().getBenchmarkValue() != null ? tcpState.getValue().getBenchmarkValue() : NO_DATA_CELL).append(C_END)
						.append(R_END);
			}
		} catch (Exception e) {
			return NO_DATA_FOUND_ROW;
		}
		return builder.toString();
	}

	/**
	 * Parses the text with Double.parseDouble and returns whatever DataFormatter.decimalFormat
	 * makes of that number. A null argument or non-numeric text such as n/a makes parseDouble
	 * throw; the error is logged and null is returned. Callers must therefore treat null as "no
	 * number".
	 */
	public static Double formatNumericData(String stringData) {
		Double doubleData = null;
		try {
			doubleData = Double.parseDouble(stringData);
			return DataFormatter.decimalFormat(doubleData);
		} catch (Exception e) {
			s_logger.error("Failed to convert to numeric Data: "+stringData + ", due to: "+ ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}

	/**
	 * Wraps each GC problem string in a paragraph followed by two line breaks. A null result or a
	 * null problem list gives the dash cell. An empty list gives an empty builder, so the cell is
	 * blank rather than a dash.
	 */
	public static StringBuilder buildGCProblems(YCrashGCResult data) {
		try {
			if (data == null || data.getProblem() == null) {
				return NO_DATA_CELL;
			}
			StringBuilder builder = new StringBuilder();
			for (String problem : data.getProblem()) {
				builder.append("<p>"+problem+"</p><br/><br/>");
			}
			return builder;
		} catch (Exception e) {
			s_logger.error("Failed to buildGCProblems: " + ExceptionUtil.getBriefDetails(e));
		}
		return NO_DATA_CELL;
	}

	/**
	 * Blank or invalid throughput text, judged by StringUtil.isValid, gives the dash cell.
	 * Otherwise the text goes through formatNumericData and the number's text is followed by a
	 * percent sign. If that parse fails, the null it returns is turned into the dash cell.
	 */
	public static StringBuilder buildGCThroughput(YCrashGCResult data) {
		try {
			if (data == null || !StringUtil.isValid(data.getThroughput())) {
				return NO_DATA_CELL;
			}
			Double numeric = formatNumericData(data.getThroughput());
			return (numeric != null) ? new StringBuilder().append(numeric).append("%") : NO_DATA_CELL;
		} catch (Exception e) {
			s_logger.error("Failed to buildGCThroughput: " + ExceptionUtil.getBriefDetails(e));
		}
		return NO_DATA_CELL;
	}

	/**
	 * After the StringUtil.isValid gate, the parsed average pause is handed to
	 * DataFormatter.prettyTime and the returned text becomes the cell. Any exception along the way
	 * is logged and yields the dash cell.
	 */
	public static StringBuilder buildAvgPauseTime(YCrashGCResult data) {
		try {
			if (data == null || !StringUtil.isValid(data.getAvgPauseTime())) {
				return NO_DATA_CELL;
			}
			return new StringBuilder(DataFormatter.prettyTime(formatNumericData(data.getAvgPauseTime())));
		} catch (Exception e) {
			s_logger.error("Failed to buildAvgPauseTime: " + ExceptionUtil.getBriefDetails(e));
		}
		return NO_DATA_CELL;
	}

	/**
	 * Same steps as the average pause cell, applied to the maximum pause value.
	 */
	public static StringBuilder buildMaxPauseTime(YCrashGCResult data) {
		try {
			if (data == null || !StringUtil.isValid(data.getMaxPauseTime())) {
				return NO_DATA_CELL;
			}
			return new StringBuilder(DataFormatter.prettyTime(formatNumericData(data.getMaxPauseTime())));
		} catch (Exception e) {
			s_logger.error("Failed to buildMaxPauseTime: " + ExceptionUtil.getBriefDetails(e));
		}
		return NO_DATA_CELL;
	}

	/**
	 * For every compare row this emits four table rows: problems, throughput, average pause and
	 * maximum pause. Each label carries an info anchor with a tooltip span. Two compare rows
	 * therefore produce eight table rows. Either side may be null, because the cell helpers turn
	 * null into the dash cell. A value of another type, or a null table or row list, throws; the
	 * full details are logged and NO_DATA_FOUND_ROW is returned.
	 */
	public static String buildGCCompareReport(CompareTable gcReport) {
		try {
			List<CompareRow> rows = gcReport.getRows();
			StringBuilder builder = new StringBuilder();
			for (CompareRow row : rows) {
				// CompareData holds untyped values, so each side must be a YCrashGCResult or null
				// for this cast to succeed.
				YCrashGCResult baselineData = (YCrashGCResult) row
						.getData().getBaseLineValue();
				YCrashGCResult benchmarkData = (YCrashGCResult) row
						.getData().getBenchmarkValue();

				// Each helper is called once per side, and the row order here fixes the order the
				// GC section shows.
				builder.append(R_START)
						.append(C_START).append(PROBLEMS).append(C_END)
						.append(C_START).append(buildGCProblems(baselineData)).append(C_END)
						.append(C_START).append(buildGCProblems(benchmarkData)).append(C_END)
						.append(R_END)
						.append(R_START)
						.append(C_START).append(GC_THROUGHPUT).append("<a class=\"info\"></a>")
							.append("<span class=\"tooltip\">Percentage of time spent in processing real transactions vs time spent in GC activity. Higher percentage is a good indication that GC overhead is low. One should aim for high throughput.</span>")
						.append(C_END)
						.append(C_START).append(buildGCThroughput(baselineData)).append(C_END)
						.append(C_START).append(buildGCThroughput(benchmarkData)).append(C_END)
						.append(R_END)
						.append(R_START)
						.append(C_START).append(AVG_PAUSE_TIME).append("<a class=\"info\"></a>")
							.append("<span class=\"tooltip\">This is the average amount of time taken by one Stop the World GC.</span>")
						.append(C_END)
						.append(C_START).append(buildAvgPauseTime(baselineData)).append(C_END)
						.append(C_START).append(buildAvgPauseTime(benchmarkData)).append(C_END)
						.append(R_END)
						.append(R_START)
						.append(C_START).append(MAX_PAUSE_TIME).append("<a class=\"info\"></a>")
							.append("<span class=\"tooltip\">This is the maximum amount of time taken by one Stop the World GC to run.</span>")
						.append(C_END)
						.append(C_START).append(buildMaxPauseTime(baselineData)).append(C_END)
						.append(C_START).append(buildMaxPauseTime(benchmarkData)).append(C_END)
						.append(R_END);
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build GC Compare Report: " + ExceptionUtil.getDetails(e));
		}
		return NO_DATA_FOUND_ROW;
	}

	/**
	 * Emits three rows per compare row: detected problems, thread count and thread groups. Only
	 * the whole result is null-checked, so a present result contributes each field's text
	 * directly, while a missing result gives the dash cell. A wrong value type or a null table
	 * throws and the method returns NO_DATA_FOUND_ROW.
	 */
	public static String buildThreadCompareReport(CompareTable threadReport) {
		StringBuilder builder = new StringBuilder();
		try {
			List<CompareRow> rows = threadReport.getRows();
			for (CompareRow row : rows) {
				YCrashThreadResult baselineData = (YCrashThreadResult) row
						.getData().getBaseLineValue();
				YCrashThreadResult benchmarkData = (YCrashThreadResult) row
						.getData().getBenchmarkValue();
				builder.append(R_START)
					.append(C_START).append("Detected Problems").append(C_END)
					.append(C_START).append(baselineData != null ? baselineData.getProblem() : NO_DATA_CELL).append(C_END)
					.append(C_START).append(benchmarkData != null ? benchmarkData.getProblem() : NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Thread Count").append(C_END)
					.append(C_START).append(baselineData != null ? baselineData.getThreadCount() : NO_DATA_CELL).append(C_END)
					.append(C_START).append(benchmarkData != null ? benchmarkData.getThreadCount() : NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Thread Groups").append(C_END)
					.append(C_START).append(baselineData != null ? baselineData.getThreadGroups() : NO_DATA_CELL).append(C_END)
					.append(C_START).append(benchmarkData != null ? benchmarkData.getThreadGroups() : NO_DATA_CELL).append(C_END)
					.append(R_END)
					;
			}
		} catch (Exception e) {
			return NO_DATA_FOUND_ROW;
		}
		return builder.toString();
	}

	/**
	 * A heap result counts as valid whenever it is non-null; the heap builder uses this as the
	 * gate for each side before reading any field.
	 */
	public static boolean isValid(YCrashHeapResult result) {
		if (result == null) {
			return false;
		}
		return true;
	}

	/**
	 * Emits twelve rows per compare row, from wasted memory down to inefficient primitive arrays.
	 * getRows is called before the try, so a null table throws to the caller instead of returning
	 * the fallback row; a null row list throws inside the try and does return it.
	 */
	public static String buildHeapCompareReport(CompareTable heapReport) {
		StringBuilder builder = new StringBuilder();
		List<CompareRow> rows = heapReport.getRows();
		try {
			for (CompareRow row : rows) {
				YCrashHeapResult baselineData = 
						(YCrashHeapResult) row
						.getData().getBaseLineValue();
				YCrashHeapResult benchmarkData = 
						(YCrashHeapResult) row
						.getData().getBenchmarkValue();
				
				// A compare row with both sides missing ends the whole method with
				// NO_DATA_FOUND_ROW, which also drops rows already built for earlier compare rows.
				if (baselineData == null && benchmarkData == null) {
					return NO_DATA_FOUND_ROW;
				}
				
				// Each cell uses a nested condition: the side must pass isValid and the field must
				// be non-null, otherwise the dash cell is shown. For example, a baseline whose
				// wasted percentage is null, paired with a missing benchmark, shows dashes in both
				// cells.
				builder.append(R_START)
					.append(C_START).append("Wasted Memory").append(C_END)
					.append(C_START).append(isValid(baselineData) ?  baselineData.getWastedMemoryPercentage() != null ? baselineData.getWastedMemoryPercentage() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(C_START).append(isValid(benchmarkData) ? benchmarkData.getWastedMemoryPercentage() != null ? benchmarkData.getWastedMemoryPercentage() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Total Size").append(C_END)
					.append(C_START).append(isValid(baselineData) ? baselineData.getTotalSize() != null ? baselineData.getTotalSize() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(C_START).append(isValid(benchmarkData) ? benchmarkData.getTotalSize() != null ? benchmarkData.getTotalSize() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Class Count").append(C_END)
					.append(C_START).append(isValid(baselineData) ? baselineData.getClassCount() != null ? baselineData.getClassCount() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(C_START).append(isValid(benchmarkData) ? benchmarkData.getClassCount() != null ? benchmarkData.getClassCount() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Object Count").append(C_END)
					.append(C_START).append(isValid(baselineData) ? baselineData.getObjectCount() !=null ? baselineData.getObjectCount() : NO_DATA_CELL :NO_DATA_CELL).append(C_END)
					.append(C_START).append(isValid(benchmarkData) ? benchmarkData.getObjectCount() !=null ? benchmarkData.getObjectCount() : NO_DATA_CELL :NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Thread Count").append(C_END)
					.append(C_START).append(isValid(baselineData) ? baselineData.getThreadCount() !=null ? baselineData.getThreadCount() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(C_START).append(isValid(benchmarkData) ? benchmarkData.getThreadCount() !=null ? benchmarkData.getThreadCount() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Memory wasted by boxed numbers").append(C_END)
					.append(C_START).append(isValid(baselineData) ? baselineData.getBoxedNumbersWastedMemory() !=null ? baselineData.getBoxedNumbersWastedMemory() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(C_START).append(isValid(benchmarkData) ? benchmarkData.getBoxedNumbersWastedMemory() !=null ?  benchmarkData.getBoxedNumbersWastedMemory() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Total Size of all headers").append(C_END)
					.append(C_START).append(isValid(baselineData) ? baselineData.getAllHeaderSize() !=null ? baselineData.getAllHeaderSize() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(C_START).append(isValid(benchmarkData) ? benchmarkData.getAllHeaderSize() !=null ?  benchmarkData.getAllHeaderSize() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Memory wasted by duplicate Strings").append(C_END)
					.append(C_START).append(isValid(baselineData) ? baselineData.getDuplicateStringsWastedMemory() !=null ? baselineData.getDuplicateStringsWastedMemory() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(C_START).append(isValid(benchmarkData) ? benchmarkData.getDuplicateStringsWastedMemory() !=null ?  benchmarkData.getDuplicateStringsWastedMemory() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Memory wasted by duplicate objects").append(C_END)
					.append(C_START).append(isValid(baselineData) ? baselineData.getDuplicateObjectsWastedMemory() !=null ? baselineData.getDuplicateObjectsWastedMemory() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(C_START).append(isValid(benchmarkData) ? benchmarkData.getDuplicateObjectsWastedMemory() !=null ?  benchmarkData.getDuplicateObjectsWastedMemory() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Memory wasted by primitive arrays").append(C_END)
					.append(C_START).append(isValid(baselineData) ? baselineData.getDuplicatePrimitveArraysWastedMemory() !=null ? baselineData.getDuplicatePrimitveArraysWastedMemory() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(C_START).append(isValid(benchmarkData) ? benchmarkData.getDuplicatePrimitveArraysWastedMemory() !=null ?  benchmarkData.getDuplicatePrimitveArraysWastedMemory() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Memory wasted by inefficent collections").append(C_END)
					.append(C_START).append(isValid(baselineData) ? baselineData.getInefficientCollectionsWastedMemory() !=null ? baselineData.getInefficientCollectionsWastedMemory() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(C_START).append(isValid(benchmarkData) ? benchmarkData.getInefficientCollectionsWastedMemory() !=null ?  benchmarkData.getInefficientCollectionsWastedMemory() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Memory wasted by inefficent object arrays").append(C_END)
					.append(C_START).append(isValid(baselineData) ? baselineData.getInefficientObjectArraysWastedMemory() !=null ? baselineData.getInefficientObjectArraysWastedMemory() :  NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(C_START).append(isValid(benchmarkData) ? benchmarkData.getInefficientObjectArraysWastedMemory() !=null ?  benchmarkData.getInefficientObjectArraysWastedMemory() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(R_END)
					.append(R_START)
					.append(C_START).append("Memory wasted by inefficent primitive arrays").append(C_END)
					.append(C_START).append(isValid(baselineData) ? baselineData.getInefficientPrimitiveArraysWastedMemory() !=null ? baselineData.getInefficientPrimitiveArraysWastedMemory() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(C_START).append(isValid(benchmarkData) ? benchmarkData.getInefficientPrimitiveArraysWastedMemory() !=null ?  benchmarkData.getInefficientPrimitiveArraysWastedMemory() : NO_DATA_CELL : NO_DATA_CELL).append(C_END)
					.append(R_END);
				}
		} catch (Exception e) {
			return NO_DATA_FOUND_ROW;
		}
		return builder.toString();
	}

	/**
	 * For each compare row this emits a Total Processes row, then one row per task type, then a
	 * CPU Usage row. A wrong value type, a null table, or a null task-type list on a present side
	 * throws, and the method returns NO_DATA_FOUND_ROW.
	 */
	public static String buildProcessCompareReport(CompareTable processTable) {
		StringBuilder builder = new StringBuilder();
		try {
			List<CompareRow> rows = processTable.getRows();
			for (CompareRow row : rows) {
				TopAnalysisResult baseLineData = (TopAnalysisResult) row.getData().getBaseLineValue();
				TopAnalysisResult benchMarkData = (TopAnalysisResult) row.getData().getBenchmarkValue();
				builder.append(R_START)
						.append(C_START).append("Total Processes").append(C_END)
						.append(C_START).append(baseLineData != null ? baseLineData.getTotalTasks() : NO_DATA_CELL).append(C_END)
						.append(C_START).append(benchMarkData != null ? benchMarkData.getTotalTasks() : NO_DATA_CELL).append(C_END)
						.append(R_END);
				// When both sides exist, task types are paired by list position, not by name.
				// Counts line up only if both lists hold the types in the same order.
				if (baseLineData != null && benchMarkData != null) {
					// The loop runs to the longer list. For example, with three baseline entries
					// and two benchmark entries the size is 3, and at index 2 the benchmark count
					// is null and shows as a dash.
					int size = (baseLineData.getTaskTypeCount().size() > benchMarkData.getTaskTypeCount().size()) ? baseLineData.getTaskTypeCount().size() : benchMarkData.getTaskTypeCount().size();
					for (int i = 0; i < size; i++) {
						TaskTypeCount baselineCount = i < baseLineData.getTaskTypeCount().size() ? baseLineData.getTaskTypeCount().get(i) : null;
						TaskTypeCount benchmarkCount = i < benchMarkData.getTaskTypeCount().size() ? benchMarkData.getTaskTypeCount().get(i) : null;
						// Because the index is below the longer list's size, at least one of the
						// two counts is non-null. The label falls back to the benchmark entry
						// without risk of a null.
						builder.append(R_START)
								.append(C_START).append(escapeHtml(baselineCount != null ? baselineCount.getTaskType() : benchmarkCount.getTaskType())).append(C_END)
								.append(C_START).append(baselineCount != null ? baselineCount.getCount() : "-").append(C_END)
								.append(C_START).append(benchmarkCount != null ? benchmarkCount.getCount() : "-").append(C_END)
								.append(R_END);
					}
				} else if (baseLineData != null && benchMarkData == null) {
					for (TaskTypeCount taskTypeCount : baseLineData.getTaskTypeCount()) {
						builder.append(R_START)
								.append(C_START).append(escapeHtml(taskTypeCount.getTaskType())).append(C_END)
								.append(C_START).append(taskTypeCount.getCount()).append(C_END)
								.append(C_START).append("-").append(C_END)
								.append(R_END);
					}
				} else if (baseLineData == null && benchMarkData != null) {
					// Mirror of the baseline-only branch, with the dash in the baseline column.
					for (TaskTypeCount taskTypeCount : benchMarkData.getTaskTypeCount()) {
						builder.append(R_START)
								.append(C_START).append(escapeHtml(taskTypeCount.getTaskType())).append(C_END)
								.append(C_START).append("-").append(C_END)
								.append(C_START).append(taskTypeCount.getCount()).append(C_END)
								.append(R_END);
					}
				}
				// Overall CPU goes through DataFormatter.decimalFormat and gets a spaced percent
				// sign. A missing side shows a bare dash rather than the centered dash cell.
				builder.append(R_START)
						.append(C_START).append("CPU Usage").append(C_END)
						.append(C_START).append(baseLineData != null? DataFormatter.decimalFormat(baseLineData.getOverallCPU()) + " %" : "-").append(C_END)
						.append(C_START).append(benchMarkData != null? DataFormatter.decimalFormat(benchMarkData.getOverallCPU()) + " %" : "-").append(C_END)
						.append(R_END);
			}
		} catch (Exception e) {
			return NO_DATA_FOUND_ROW;
		}
		return builder.toString();
	}

	/**
	 * Emits one three-cell row per compare row. The first cell shows the filesystem and mount
	 * point, and the other two show usage figures for baseline and benchmark. If both sides of a
	 * row are null, reading the benchmark's filesystem throws and the whole table becomes
	 * NO_DATA_FOUND_ROW.
	 */
	public static String buildStorageCompareReport(CompareTable storageTable) {
		StringBuilder builder = new StringBuilder();
		try {
			List<CompareRow> rows = storageTable.getRows();
			for (CompareRow row : rows) {
				DFData baseLineData = (DFData) row.getData().getBaseLineValue();
				DFData benchMarkData = (DFData) row.getData().getBenchmarkValue();
				builder.append(R_START)
						.append(C_START);
				// The identity cell prefers the baseline entry and falls back to the benchmark
				// entry; a null mount point shows as a dash.
				if (baseLineData != null) {
					builder.append("<p> FileSystem: " + escapeHtml(baseLineData.getFileSystem()) + "</p> \n")
							.append("<p> MountedOn: " + (baseLineData.getMountedOn() != null ? escapeHtml(baseLineData.getMountedOn()) : "-") + "</p> \n");
				} else {
					builder.append("<p> FileSystem: " + escapeHtml(benchMarkData.getFileSystem()) + "</p> \n")
							.append("<p> MountedOn: " + (benchMarkData.getMountedOn() != null ? escapeHtml(benchMarkData.getMountedOn()) : "-") + "</p> \n");
				}
				builder.append(C_END)
						.append(C_START);
				if (baseLineData != null) {
					// Used and Available go through decimalFormat with a percent sign, while
					// RawTotal and Total are appended as their plain text.
					builder.append("<p> Used: " + DataFormatter.decimalFormat(baseLineData.getUsed()) + "%</p> \n")
							.append("<p> Available: " + DataFormatter.decimalFormat(baseLineData.getAvailable()) + "% </p> \n")
							.append("<p> RawTotal: " + baseLineData.getRawTotal() + "</p> \n")
							.append("<p> Total: " + baseLineData.getTotal() + "</p> \n");
					// The comparison is inclusive, so a Used value of exactly 80.0 also gets the
					// red warning, while 79.99 does not.
					if (baseLineData.getUsed() >= 80.0f) {
						builder.append("<p class=\"warn-txt-red\"><i class=\"fa fa-exclamation-triangle\"></i> Disk usage is greater than 80.0%. </p> \n");
					}
				} else {
					// A missing side gets a centered dash paragraph so the cell is not left empty.
					builder.append("<p class=\"text-center\"> - </p> \n");
				}
				builder.append(C_END)
						.append(C_START);
				if (benchMarkData != null) {
					builder.append("<p> Used: " + DataFormatter.decimalFormat(benchMarkData.getUsed()) + "% </p> \n")
							.append("<p> Available: " + DataFormatter.decimalFormat(benchMarkData.getAvailable()) + "%  </p> \n")
							.append("<p> RawTotal: " + benchMarkData.getRawTotal() + "</p> \n")
							.append("<p> Total: " + benchMarkData.getTotal() + "</p> \n");
					// Same inclusive 80 threshold as the baseline cell, applied to the benchmark
					// usage.
					if (benchMarkData.getUsed() >= 80.0f) {
						builder.append("<p class=\"warn-txt-red\"><i class=\"fa fa-exclamation-triangle\"></i> Disk usage is greater than 80.0%. </p> \n");
					}
				} else {
					builder.append("<p class=\"text-center\"> - </p> \n");
				}
				builder
						.append(C_END)
						.append(R_END);
			}
		} catch (Exception e) {
			// Any failure in any row replaces the whole storage table with the single fallback
			// row.
			return NO_DATA_FOUND_ROW;
		}
		return builder.toString();
	}

}
