/*
 * Appends per-process M3 metrics to text files in storage: GC throughput, pause time and
 * allocation rate, thread counts per state from a thread dump, and CPU and memory from top. Each
 * write method builds a file path from the storage dir, host-port, the "de" parameter, process
 * name and process ID. It then splits the "ts" parameter on "T" into a date and a time, formats
 * one "time=key:value;..." line and hands it to storeMetrics. storeMetrics writes a header the
 * first time a date appears in a file. The write methods catch and log any Exception instead of
 * throwing it.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadsState;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3MetricsWriter {
	private static final Logger s_logger = LogManager.getLogger(M3MetricsWriter.class);
	
	/**
	 * Keys of the GC line; each precedes one value, and values are separated by SEMI_COLON.
	 */
	public static final String TP_PREFIX = "TP:";
	public static final String PAUSE_TIME_PREFIX = "PT:";
	public static final String OCR_PREFIX = "OCR:";
	public static final String GC_FILENAME_SUFFIX = "-m3-gc.txt";
	
	public static final String CPU_PREFIX = "CPU:";
	public static final String MEM_PREFIX = "MEM:";
	public static final String TOP_FILENAME_SUFFIX = "-macro-top.txt";
	
	/**
	 * One prefix per thread state handled in writeTDMetrics; each is followed by that state's
	 * thread count and a SEMI_COLON.
	 */
	public static final String RUNNABLE_PREFIX = "R:";
	public static final String BLOCKED_PREFIX = "B:";
	public static final String WAITING_PREFIX = "W:";
	public static final String TIMED_WAITING_PREFIX = "TW:";
	public static final String NEW_PREFIX = "N:";
	public static final String TERMINATED_PREFIX = "T:";
	public static final String IN_NATIVE_PREFIX = "IN:";
	public static final String UNABLE_DETERMINE_PREFIX ="UD:";
	public static final String TD_FILENAME_SUFFIX = "-m3-thread-dump.txt";
	public static final String SEMI_COLON = ";";
	
	/**
	 * Starts the header entry naming the OS type; only writeTopMetrics supplies one, so the GC and
	 * thread-dump files get an empty third header entry.
	 */
	public static final String OSTYPE_PREFIX = "OSType:";
	
	/**
	 * Name of the request parameter holding a base64-encoded timezone ID; TIMEZONE adds a colon
	 * and prefixes the decoded value in the header.
	 */
	public static final String TIMEZONE_ID = "timezoneID";
	public static final String TIMEZONE = TIMEZONE_ID + ":";
	
	public static final String EQUALS = "=";
	public static final String T = "T";
	
	/**
	 * Writes nothing when gcResponse is null or host-port is not valid. A "de", process name or
	 * process ID containing a path separator or NUL makes fileNamePart throw, and the catch below
	 * logs it.
	 */
	public static void writeGCMetrics(HttpServletRequest request, GCEasyJSONResponse gcResponse, String processID, String processName) {
		try {
			if (gcResponse == null) {
				return;
			}
			String hostPort = LCFilter.getHostPort();
			
			if (StringUtil.isValid(hostPort)) {
				StoreMan storeMan = StoreMan.getInstance(request);
				StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE)
					.append(storeMan.getStorageHandler().separator())
					.append(LCFilter.getHostPort())
					.append("-").append(fileNamePart(request.getParameter("de"))).append("-").append(fileNamePart(processName)).append("-").append(fileNamePart(processID));
				// A missing "ts" makes split throw, and a "ts" with no "T" makes timestamps[1]
				// throw; both reach the catch, so no line is written.
				String timestamp = request.getParameter("ts");
				String timezoneID = request.getParameter(M3MetricsWriter.TIMEZONE_ID);
				String[] timestamps = timestamp.split(M3MetricsWriter.T);
				// Builds "<time>=TP:<throughput>;PT:<average pause>;OCR:<allocation rate>" with no
				// trailing semicolon; the part of "ts" before "T" goes separately to storeMetrics
				// as the date.
				StringBuilder gcMetrics = new StringBuilder(timestamps[1]).append(M3MetricsWriter.EQUALS)
						.append(M3MetricsWriter.TP_PREFIX).append(gcResponse.getGcKPI().getThroughputPercentage()).append(M3MetricsWriter.SEMI_COLON)
						.append(M3MetricsWriter.PAUSE_TIME_PREFIX).append(gcResponse.getGcKPI().getAveragePauseTime()).append(M3MetricsWriter.SEMI_COLON)
						.append(M3MetricsWriter.OCR_PREFIX).append(gcResponse.getGcStatistics().getAvgAllocationRate());
				storeMetrics(storeMan, storagePath + GC_FILENAME_SUFFIX, timestamps[0], gcMetrics.toString(), timezoneID);
			} else {
				s_logger.info("Host-port is null");
			}
		} catch (Exception e) {
			s_logger.error("Failed to write the GC metrics to the metrics file: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static void writeTDMetrics(HttpServletRequest request, FastThreadJSONResponse ftResponse, String processID, String processName) {
		try {
			if (ftResponse == null) {
				return;
			}
			String hostPort = LCFilter.getHostPort();
			
			if (StringUtil.isValid(hostPort)) {
				StoreMan storeMan = StoreMan.getInstance(request);
				StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE)
					.append(storeMan.getStorageHandler().separator())
					.append(LCFilter.getHostPort())
					.append("-").append(fileNamePart(request.getParameter("de"))).append("-").append(fileNamePart(processName)).append("-").append(fileNamePart(processID));
				String timestamp = request.getParameter("ts");
				String[] timestamps = timestamp.split(M3MetricsWriter.T);
				String timezoneID = request.getParameter(M3MetricsWriter.TIMEZONE_ID);
				StringBuilder builder = new StringBuilder(timestamps[1]).append(M3MetricsWriter.EQUALS);
				// Only the first thread dump report is read, and an empty report list throws into
				// the catch. States appear in the order getThreadStates returns them: RUNNABLE 12
				// then BLOCKED 3 gives "<time>=R:12;B:3;", always ending in a semicolon.
				for (ThreadsState threadState : ftResponse.getThreadDumpReport().get(0).getThreadStates()) {
					switch (ThreadState.fromString(threadState.getThreadState())) {
						case RUNNABLE:
							builder.append(M3MetricsWriter.RUNNABLE_PREFIX).append(threadState.getThreadCount()).append(M3MetricsWriter.SEMI_COLON);
							break;
						case WAITING:
							builder.append(M3MetricsWriter.WAITING_PREFIX).append(threadState.getThreadCount()).append(M3MetricsWriter.SEMI_COLON);
							break;
						case TIMED_WAITING:
							builder.append(M3MetricsWriter.TIMED_WAITING_PREFIX).append(threadState.getThreadCount()).append(M3MetricsWriter.SEMI_COLON);
							break;
						case BLOCKED:
							builder.append(M3MetricsWriter.BLOCKED_PREFIX).append(threadState.getThreadCount()).append(M3MetricsWriter.SEMI_COLON);
							break;
						case NEW:
							builder.append(M3MetricsWriter.NEW_PREFIX).append(threadState.getThreadCount()).append(M3MetricsWriter.SEMI_COLON);
							break;
						case IN_NATIVE:
							builder.append(M3MetricsWriter.IN_NATIVE_PREFIX).append(threadState.getThreadCount()).append(M3MetricsWriter.SEMI_COLON);
							break;
						case TERMINATED:
							builder.append(M3MetricsWriter.TERMINATED_PREFIX).append(threadState.getThreadCount()).append(M3MetricsWriter.SEMI_COLON);
							break;
						case UNABLE_DETERMINE:
							builder.append(M3MetricsWriter.UNABLE_DETERMINE_PREFIX).append(threadState.getThreadCount()).append(M3MetricsWriter.SEMI_COLON);
							break;
					}
					
				}
				storeMetrics(storeMan, storagePath + TD_FILENAME_SUFFIX, timestamps[0], builder.toString(), timezoneID);
			} else {
				s_logger.info("Host-port is null");
			}
		} catch (Exception e) {
			s_logger.error("Failed to write the TD metrics to the metrics file: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Writes one CPU and memory line; cpu 12.5 and memory 40.0 give "<time>=CPU:12.5;MEM:40.0".
	 * processID is appended without fileNamePart, so a null ID becomes "null" in the file name.
	 */
	public static void writeTopMetrics(HttpServletRequest request, float cpu, float memory, Long processID, String processName, OSType osType) {
		try {
			String hostPort = LCFilter.getHostPort();
			if (StringUtil.isValid(hostPort)) {
				StoreMan storeMan = StoreMan.getInstance(request);
				StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.M3, Boolean.FALSE, Boolean.TRUE)
					.append(storeMan.getStorageHandler().separator())
					.append(hostPort).append("-").append(fileNamePart(request.getParameter("de"))).append("-").append(fileNamePart(processName)).append("-").append(processID);
				String topFilepath = storagePath + TOP_FILENAME_SUFFIX;
				
				String timestamp = request.getParameter("ts");
				String[] timestamps = timestamp.split(M3MetricsWriter.T);
				String timezoneID = request.getParameter(M3MetricsWriter.TIMEZONE_ID);
				StringBuilder topMetrics = new StringBuilder(timestamps[1]).append(EQUALS)
						.append(M3MetricsWriter.CPU_PREFIX).append(cpu).append(M3MetricsWriter.SEMI_COLON)
						.append(M3MetricsWriter.MEM_PREFIX).append(memory);
				// Passes osType, so a new date section in this file also records the OS type.
				storeMetrics(storeMan, topFilepath, timestamps[0], topMetrics.toString(), osType, timezoneID);
			} else {
				s_logger.info("Host-Port is null");
			}
		} catch (Exception e) {
			s_logger.error("Failed to write the CPU & memory to the metrics file: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Overload for files without an OS type; the third header entry becomes an empty string.
	 */
	public static void storeMetrics(StoreMan storeMan, String filepath, String date, String metric, String timezoneID) {
		storeMetrics(storeMan, filepath, date, metric, null, timezoneID);
	}
	
	/**
	 * When the file does not exist, or readM3Metrics returns no key equal to date, appends the
	 * header "Date:<date>", the decoded timezone entry, and "OSType:<name>" or an empty string.
	 * The metric line is always appended afterwards, so later calls with a date already present
	 * add only their line.
	 */
	public static void storeMetrics(StoreMan storeMan, String filepath, String date, String metric, OSType osType, String timezoneID) {
		if(storeMan.doesFileExist(filepath)){
			Map<String, List<String>> runnableMetrics = storeMan.readM3Metrics(filepath);
			if(!runnableMetrics.keySet().contains(date)) {
				storeMan.createOrAppend(filepath, Arrays.asList("Date:" + date, decodeTimezoneId(timezoneID), osType != null ? OSTYPE_PREFIX + osType.name() : ""));
			}
		} else {
			storeMan.createOrAppend(filepath, Arrays.asList("Date:" + date,  decodeTimezoneId(timezoneID), osType != null ? OSTYPE_PREFIX + osType.name() : ""));
		}
		storeMan.createOrAppend(filepath, Arrays.asList(metric));
	}
	
	/**
	 * Keeps a request value inside one file name segment by rejecting '/', '\\' and NUL with
	 * IllegalArgumentException; null passes through and is appended as "null".
	 */
	private static String fileNamePart(String value) {
		if (value != null && (value.indexOf('/') >= 0 || value.indexOf('\\') >= 0 || value.indexOf('\0') >= 0)) {
			throw new IllegalArgumentException("Invalid file name part: " + value);
		}
		return value;
	}
	
	/**
	 * Returns "timezoneID:" plus the base64-decoded parameter, or an empty string when the
	 * parameter is not valid or decoding throws, so a bad timezone never stops the metric from
	 * being written.
	 */
	private static String decodeTimezoneId(String timezoneId) {
		try {
			return StringUtil.isValid(timezoneId) ? new StringBuilder(M3MetricsWriter.TIMEZONE).append(CodecUtil.base64Decode(timezoneId)).toString() : "";
		} catch (Exception e) {
			s_logger.error("Failed to decode timezoneId: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
}
