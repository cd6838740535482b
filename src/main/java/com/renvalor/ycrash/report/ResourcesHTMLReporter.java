/*
 * Builds chart inputs for the resources section of an HTML report from the vmstat and top results
 * held in a YCrashResult. Format helpers choose CanvasJS axis date formats and a byte unit for the
 * memory axis. The build methods turn data series into comma-separated JavaScript object literals
 * of the form {x: ..., y: ...} for embedding in the page. When data is missing, the methods return
 * hidden axis values, a null format or an empty string instead of throwing, because each one
 * catches its own errors.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.entity.DateFormat;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.BytesFormatter.Format;
import com.renvalor.diamondgc.util.GraphDataFormatter;
import com.renvalor.heaphero.matpower.invoke.MatInvoker;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourcesHTMLReporter {

	private static final Logger s_logger = LogManager.getLogger(MatInvoker.class);

	/**
	 * Returns true only when the vmstat result and its getB() value are both present; any
	 * exception is logged and reported as false.
	 */
	public static boolean isResourceReportAvailable(YCrashResult ycResult) {
		try {
			if (ycResult.getVmStatResult() != null && ycResult.getVmStatResult().getB() != null) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute whether resource report is available or not: " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
	
	public static String VMStatXaxisFormat(VMStatAnalysisResult aResult) {
		try {	
			// Without timestamps, the VMStat series falls back to index x values, so the axis
			// labels are hidden rather than shown as times.
			if (aResult == null || aResult.getTimestamps() == null) {
				return DateFormat.HIDE_VALUES.getCanvasJSFormat();
			}
			return DateFormat.hh_mm_ss.getCanvasJSFormat();
		} catch (Exception e) {
			return DateFormat.HIDE_VALUES.getCanvasJSFormat();
		}
	}
	
	public static String memoryXaxisFormat(YCrashResult aResult) {
		try {
			if (aResult == null || aResult.getTopResult() == null || aResult.getTopResult().getUsedMemoryStats() == null) {
				return DateFormat.HIDE_VALUES.getCanvasJSFormat();
			}
			return DateFormat.hh_mm_ss.getCanvasJSFormat();
		} catch (Exception e) {
			return DateFormat.HIDE_VALUES.getCanvasJSFormat();
		}
	}
	
	public static Format memoryYaxisFormat(YCrashResult aResult) {
		try {
			if (aResult == null || aResult.getTopResult() == null || aResult.getTopResult().getUsedMemoryStats() == null) {
				return null;
			}
			// The unit is chosen from the first used-memory sample only; an empty list makes
			// get(0) throw, and the method returns null, which leaves values in raw bytes.
			double data = aResult.getTopResult().getUsedMemoryStats().get(0).getData();
			return BytesFormatter.preferedFormatInputInBytes((float) data);
		} catch (Exception e) {
			return null;
		}
	}
	
	public static String memYAxisLabel(Format memYAxisFormat) {
		if (memYAxisFormat == null) {
			return "";
		}
		// Wraps the format's name in parentheses, so a format named X gives the label "(X)".
		return new StringBuilder("(").append(memYAxisFormat.toString()).append(")").toString();
	}
	
	/**
	 * Overload that leaves the values unconverted.
	 */
	public static String buildVMStatJSON(List<Calendar> timeStamps, List<Integer> vmStatData) {
		return buildVMStatJSON(timeStamps, vmStatData, null);
	}
	
	public static String buildTopTotalMemJSON(YCrashResult ycResult, Format format) {
		if (ycResult == null || ycResult.getTopResult() == null) {
			return new String();
		}
		return buildTopMemJSON(ycResult.getTopResult().getTotalMemoryStats(), format);
	}
	
	public static String buildTopUsedMemJSON(YCrashResult ycResult, Format format) {
		if (ycResult == null || ycResult.getTopResult() == null) {
			return new String();
		}
		return  buildTopMemJSON(ycResult.getTopResult().getUsedMemoryStats(), format);
	}
	
	public static String buildTopMemJSON(List<DataPoint<Double> > memStats, Format perferredFormat) {
		if (memStats == null) {
			return new String();
		}
		StringBuilder jsonBuilder = new StringBuilder();
		try {
			int i = 0;
			Iterator<DataPoint<Double>> statIterator = memStats.iterator();
			GraphDataFormatter graphDataFormatter = new GraphDataFormatter();
			while (statIterator.hasNext()) {
				DataPoint<Double> dataPoint = statIterator.next();
				Calendar cal = dataPoint.getTimeCalendar();
				String xValue;
				// Points without a calendar use their position as x, so the third sample gets x:2.
				if (cal != null) {
					xValue = graphDataFormatter.buildDateString(cal, Boolean.TRUE);
				} else {
					xValue = String.valueOf(i);
				}
				
				double yRawValue = dataPoint.getData();
				String yValue =  String.valueOf(yRawValue);
				if (perferredFormat != null) {
					// Values are treated as bytes and converted to the preferred unit; a null
					// format keeps the raw double, so 1024.0 stays "1024.0".
					yValue = String.valueOf(BytesFormatter.convertTo((float) yRawValue, Format.b, perferredFormat));
				}
				// Every entry, the last included, ends with a comma and a newline, and keys are
				// unquoted, so the text is the body of a JavaScript array rather than strict JSON.
				jsonBuilder.append("{x:" + xValue + ", y: " + yValue + "}, \n");
				i++;
			}
		} catch (Exception e) {
			// Any failure discards the partly built output and returns an empty string.
			return new String();
		}
		return jsonBuilder.toString();
	}
	
	public static String buildVMStatJSON(List<Calendar> timeStamps, List<Integer> vmStatData, Format format) {
		if (vmStatData == null || vmStatData.isEmpty()) {
			return new String();
		}
		
		StringBuilder vmStatJSONBuilder = new StringBuilder();
		try {
			int i = 0;
			Iterator<Integer> vmStatItr = vmStatData.iterator();
			GraphDataFormatter graphDataFormatter = new GraphDataFormatter();
			while (vmStatItr.hasNext()) {
				String xValue;
				if (timeStamps != null) {
					// timeStamps is indexed in step with the data, so it needs at least as many
					// entries; a shorter list throws, and the whole result becomes empty.
					Calendar cal = timeStamps.get(i);
					xValue = graphDataFormatter.buildDateString(cal, Boolean.TRUE);
				} else {
					xValue = String.valueOf(i);
				}
				
				Integer yRawValue = vmStatItr.next();
				String yValue =  String.valueOf(yRawValue);
				if (format != null) {
					// Uses the int overload with only a target format, unlike the byte-to-unit
					// conversion in buildTopMemJSON.
					yValue = String.valueOf(BytesFormatter.convertTo((int) yRawValue, format));
				}
				vmStatJSONBuilder.append("{x:" + xValue + ", y: " + yValue + "}, \n");
				i++;
			}
		} catch (Exception e) {
			return new String();
		}
		return vmStatJSONBuilder.toString();
	}

	public static String buildUsersJSON(List<DataPoint<Integer> > usersStats) {
		StringBuilder usersJSONBuilder = new StringBuilder();
		try {
			int i = 0;
			// A null list throws here and yields an empty string; x is always the index, and the
			// sample time goes into a quoted label instead.
			Iterator<DataPoint<Integer>> userStatItr = usersStats.iterator();
			while (userStatItr.hasNext()) {
				DataPoint<Integer> data = userStatItr.next();
				usersJSONBuilder.append("{x: " + i + ", y: " + data.getData() + ", label: '" + data.getTime() + "' }, \n");
				i++;
			}
		} catch (Exception e) {
			return new String();
		}
		return usersJSONBuilder.toString();
	}
}
