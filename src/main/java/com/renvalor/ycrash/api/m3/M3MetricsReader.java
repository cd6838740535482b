/*
 * Collects M3 metrics (GC throughput, pause time and object creation rate, thread-state counts,
 * CPU and memory, response times and transactions) from stored files through StoreMan or from the
 * M3 DAOs, and turns them into chart text for M3ReportResponse. Rows are first grouped into maps
 * from a yyyy-MM-dd date to strings shaped "yyyy-MM-dd'T'HH-mm-ss=KEY:value;KEY:value", where a
 * day's list may start with "timezoneID:" and "OSType:" header entries. A build method gathers
 * these maps; a setAllMetricsJSON variant then cuts them to the start/end window with
 * filterMetrics, splits each string into per-key series with buildGCMetrics, buildCPUMem or
 * buildThreadCount, and renders the series as {y:...,x: ...} point text with buildJSON,
 * buildTDJSON or buildRTJSON. Header entries carry no value part, so they must be dropped or
 * skipped before a string is split on "=". Many methods catch exceptions, log them and hand back
 * an empty or partly filled result instead of throwing.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.util.GraphDataFormatter;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.GCMetricsDAO;
import com.renvalor.ycrash.dao.m3.M3DataDAOFactory;
import com.renvalor.ycrash.dao.m3.ResponseTimeMetricsDAO;
import com.renvalor.ycrash.dao.m3.TDMetricsDAO;
import com.renvalor.ycrash.dao.m3.TopMetricsDAO;
import com.renvalor.ycrash.dao.m3.TransactionsDAO;
import com.renvalor.ycrash.entity.accesslog.analysis.TransactionDetails;
import com.renvalor.ycrash.entity.accesslog.analysis.TransactionsTableRow;
import com.renvalor.ycrash.entity.m3.GCMetrics;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.entity.m3.ResponseTimeMetrics;
import com.renvalor.ycrash.entity.m3.TDMetrics;
import com.renvalor.ycrash.entity.m3.TopMetrics;
import com.renvalor.ycrash.storage.StoreMan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class M3MetricsReader {
	private static final Logger s_logger = LogManager.getLogger(M3MetricsReader.class);
	public static final String M3="m3";
	public static final String COLON=":";
	public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH-mm-ss";
	/**
	 * Pattern for the timestamps that build1 and buildM3ReportResponse1 write and that buildJSON,
	 * buildTDJSON and getNoofHrsSelected parse; the time part uses hyphens, so callers turn it
	 * back into HH:mm:ss with replace("-", ":") before LocalTime.parse.
	 */
	public static final String YYYY_MM_DDTHH_MM_SS = "yyyy-MM-dd'T'HH-mm-ss";
	/**
	 * 3,600,000 milliseconds per hour; getNoofHrsSelected divides a millisecond span by it.
	 */
	public static final int MILLI_TO_HOUR = 60*60*1000;

	/**
	 * Groups the macro-top files under the org's default OU directory, limited to the start/end
	 * window, by the app name embedded in each file name. The app name is the fourth
	 * hyphen-separated token of the last path segment, so a name split as t0-t1-t2-t3-... yields
	 * t3. Any failure, including a name with fewer than four tokens, is logged and the map built
	 * so far is returned.
	 */
	public static Map<String, List<String>> getThroughPutByApp(Org org, String startTime, String endTime) {
		Map<String, List<String>> throughPutMetrics = new HashMap<>();
		try {
			StoreMan storeMan = new StoreMan(org);
			// Storage paths are listed under the m3 root, the storage separator and the org's
			// default OU, then narrowed by StoreMan.filterFiles to the window.
			List<String> allStoragePaths = storeMan.filterFiles(storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org), startTime, endTime);
			for (String storagePath : allStoragePaths) {
				List<String> filePaths = storeMan.filterFilesByPrefix(storagePath, "-macro-top.txt");
				for (String filePath : filePaths) {
					// The separator is wrapped in \Q...\E so that a backslash or any other regex
					// metacharacter used as separator is matched literally.
					String[] filePathTokens = filePath.split("\\Q" + storeMan.getStorageHandler().separator() + "\\E");
					String appName = filePathTokens[filePathTokens.length - 1].split("-")[3];
					// The app's list is created on first sight, so later files for the same app
					// append to it.
					if(throughPutMetrics.get(appName) == null){
						throughPutMetrics.put(appName, new ArrayList<>());
					}
					throughPutMetrics.get(appName).add(filePath);
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed to getThroughPutByApp: " + ExceptionUtil.getBriefDetails(e));
		}
		return throughPutMetrics;
	}
	
	/**
	 * Queries CPU/memory rows for every app name the GC DAO knows, within the window and org.
	 * LinkedHashMap keeps the apps in the order the DAO returned them, and an app with no rows
	 * still gets an entry holding whatever list the DAO returned.
	 */
	public static Map<String, List<TopMetrics>> getThroughPutByAppNew(Org org, String startTime, String endTime) {
		GCMetricsDAO gcMetricsDAO = M3DataDAOFactory.getGCMetricInstance();
		TopMetricsDAO topMetricsDAO = M3DataDAOFactory.getTopMetricInstance();
		List<String> list = gcMetricsDAO.selectAllUniqueAppNames();
		Map<String, List<TopMetrics>> throughPutMetrics = new LinkedHashMap<>() ;
		for(String app: list) {
			s_logger.info("start time->"+startTime);
			s_logger.info("end time->"+endTime);
			s_logger.info("app->"+app);
			s_logger.info("org name->"+org.getOrgName());
			List<TopMetrics> topMetrics = topMetricsDAO.selectAllByDurationAndAppName(startTime, endTime, app, org.getOrgName()); 
			throughPutMetrics.put(app, topMetrics);
		}
		s_logger.info("throughPutMetrics->"+throughPutMetrics);
		return throughPutMetrics;
	}
	
	public static List<String> getUniqueAppsWithin72Hours(String ou, String startTime, String endTime) {
		TopMetricsDAO topMetricsDAO = M3DataDAOFactory.getTopMetricInstance();
		List<String> uniqueAppsWithin72Hours  = topMetricsDAO.selectUniqueAppsWithin72Hours(ou, startTime, endTime);
		return uniqueAppsWithin72Hours;
	}
	
	/**
	 * Pages through the JVM-to-files map with buildMetrics, then fills each response's chart
	 * strings for the window, using tu as the unit for response times. If an exception escapes,
	 * the map is returned as far as it was filled, or empty if buildMetrics never returned.
	 */
	public static Map<String, M3ReportResponse> build(StoreMan storeMan, Map<String, List<String>> allFiles, String startTime, String endTime, String JVM, int pageNo, int limit, TimeUnitType tu) {
		Map<String, M3ReportResponse> filteredMetrics = new HashMap<>();
		try {
			filteredMetrics = buildMetrics(storeMan, allFiles, JVM, pageNo, limit);
			setAllMetricsJSON(filteredMetrics, startTime, endTime, tu);
		} catch(Exception e) {
			s_logger.error("Failed to build M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
		}
		return filteredMetrics;
	}
	
	/**
	 * Builds one M3ReportResponse for a single JVM from database rows instead of files and stores
	 * it under the JVM key. GC, thread-state and top rows are each grouped by their yyyy-MM-dd
	 * date into lists of "timestamp=KEY:value;..." strings, response-time rows are kept as
	 * objects, and the window is then converted to the target time zone before the chart strings
	 * are built. Unlike most methods here it lets exceptions reach the caller.
	 */
	public static Map<String, M3ReportResponse> build1( String startTime, String endTime, String filterToken, String JVM, int pageNo, int limit, String app, String org, String timezone, String processId, String host) throws Exception {
		Map<String, M3ReportResponse> filteredMetrics = new HashMap<>();
		GCMetricsDAO gcMetricsDao = M3DataDAOFactory.getGCMetricInstance();
		TDMetricsDAO tdMetricsDao = M3DataDAOFactory.getTDMetricInstance();
		TopMetricsDAO topMetricsDao = M3DataDAOFactory.getTopMetricInstance();
		ResponseTimeMetricsDAO rtMetricsDAO = M3DataDAOFactory.getResponseTimeMetricsDAO();
		
		// Both times arrive as yyyy-MM-dd'T'HH-mm-ss; the GC, thread and top DAOs get the time
		// part with colons (HH:mm:ss), while the response-time DAO below gets the original
		// strings. A time without "T" throws ArrayIndexOutOfBoundsException here.
		String [] dt = startTime.split("T");
		String [] et = endTime.split("T");
		
		List<GCMetrics> gcList = gcMetricsDao.selectAllByDurationAppNameAndPid(dt[0] + "T" + dt[1].replace("-", ":"), et[0] + "T" + et[1].replace("-", ":"), app, org, processId, timezone);
		List<TDMetrics> tdList = tdMetricsDao.selectAllByDurationAppNameAndPid(dt[0] + "T" + dt[1].replace("-", ":"), et[0] + "T" + et[1].replace("-", ":"), app, org, processId, timezone);
		List<TopMetrics> topList = topMetricsDao.selectAllByDurationAppNameAndPid(dt[0] + "T" + dt[1].replace("-", ":"), et[0] + "T" + et[1].replace("-", ":"), app, org, processId, timezone);
		// processId must be a decimal number; otherwise Long.parseLong throws
		// NumberFormatException out of build1.
		List<ResponseTimeMetrics> rtList = rtMetricsDAO.selectAllByStartEndTimeAndAppNameAndOrgAndJVM(app, org, startTime, endTime, timezone,Long.parseLong(processId),host);
		s_logger.info("topList->"+topList);
		
		Map<String, List<String>> gcMap = new HashMap<>();
		
		// Per date, the first entry is a "timezoneID:<id>" header taken from that date's first
		// row, followed by one "yyyy-MM-dd'T'HH-mm-ss=TP:<throughput>;PT:<pause>;OCR:<rate>" entry
		// per row. Timestamps are formatted in the JVM default time zone.
		for(GCMetrics gcMetrics: gcList) {
			SimpleDateFormat sdf = new SimpleDateFormat(YYYY_MM_DDTHH_MM_SS);
			String s = sdf.format(gcMetrics.getTimeStamp());
			String date = s.split("T")[0];
			if(!gcMap.containsKey(date)) {
				List<String> entries = new ArrayList<>();
				if(!entries.contains("timezoneID:" + gcMetrics.getTimezoneId())) {
					entries.add("timezoneID:" + gcMetrics.getTimezoneId());
				}
				StringBuilder sb =  new StringBuilder();
				sb.append(s).append("=TP:")
				.append(gcMetrics.getThroughput()).append(";PT:")
				.append(gcMetrics.getPauseTime())
				.append(";OCR:")
				.append(gcMetrics.getObjectCreationRate());
				entries.add(sb.toString());
				gcMap.put(date, entries);
			} else {
				// Later rows of a date only add their metric string; the header is not repeated.
				gcMap.get(date).add(s + "=TP:" + gcMetrics.getThroughput() + ";PT:" + gcMetrics.getPauseTime() + ";OCR:" + gcMetrics.getObjectCreationRate());
			}
		}
		// Thread rows use the same layout with R, W and TW counts, which buildThreadCount later
		// maps to RUNNABLE, WAITING and TIMED_WAITING.
		Map<String, List<String>> tdMap = new HashMap<>();
		for(TDMetrics tdMetrics: tdList) {
			SimpleDateFormat sdf = new SimpleDateFormat(YYYY_MM_DDTHH_MM_SS);
			String s = sdf.format(tdMetrics.getTimeStamp());
			String date = s.split("T")[0];
			if(!tdMap.containsKey(date)) {
				List<String> entries = new ArrayList<>();
				if(!entries.contains("timezoneID:" + tdMetrics.getTimezoneId())) {
					entries.add("timezoneID:" + tdMetrics.getTimezoneId());
				}
				StringBuilder sb =  new StringBuilder();
				sb.append(s).append("=")
				.append("R:").append(tdMetrics.getRunnable())
				.append(";")
				.append("W:").append(tdMetrics.getWaiting())
				.append(";")
				.append("TW:").append(tdMetrics.getTimedWaiting());
				entries.add(sb.toString());
				tdMap.put(date, entries);
			} else {
				StringBuilder sb =  new StringBuilder();
				sb.append(s).append("=")
				.append("R:").append(tdMetrics.getRunnable())
				.append(";")
				.append("W:").append(tdMetrics.getWaiting())
				.append(";")
				.append("TW:").append(tdMetrics.getTimedWaiting());
				tdMap.get(date).add(sb.toString());
			}
		}
		// Top lists start with two headers, timezoneID and OSType, so setTopJSON can detect the OS
		// before the entries are split; values use the upper-case MEM label that setTopJSON reads.
		Map<String, List<String>> topMap = new HashMap<>();
		for(TopMetrics topMetrics: topList) {
			SimpleDateFormat sdf = new SimpleDateFormat(YYYY_MM_DDTHH_MM_SS);
			String s = sdf.format(topMetrics.getTimeStamp());
			String date = s.split("T")[0];
			if(!topMap.containsKey(date)) {
				List<String> entries = new ArrayList<>();
				if(!entries.contains("timezoneID:" + topMetrics.getTimezoneId())) {
					entries.add("timezoneID:" + topMetrics.getTimezoneId());
				}
				if(!entries.contains("OSType:" + topMetrics.getOsType())) {
					entries.add("OSType:" + topMetrics.getOsType());
				}
				StringBuilder sb =  new StringBuilder();
				sb.append(s).append("=CPU:")
				.append(topMetrics.getCpu())
				.append(";")
				.append("MEM:").append(topMetrics.getMemory());
				entries.add(sb.toString());
				topMap.put(date, entries);
			} else {
				StringBuilder sb =  new StringBuilder();
				sb.append(s).append("=CPU:")
				.append(topMetrics.getCpu())
				.append(";")
				.append("MEM:").append(topMetrics.getMemory());
				topMap.get(date).add(sb.toString());
			}
		}
		
		// The result map holds this single response under the JVM key, so setAllMetricsJSON below
		// processes just this entry.
		M3ReportResponse m3ReportResponse = new M3ReportResponse();
		m3ReportResponse.setGcMetrics(gcMap);
		m3ReportResponse.setTdMetrics(tdMap);
		m3ReportResponse.setTopMetrics(topMap);
		m3ReportResponse.setRtMetrics(rtList);
		filteredMetrics.put(JVM, m3ReportResponse);
		s_logger.info("gcMap->"+gcMap);
		s_logger.info("tdMap->"+tdMap);
		s_logger.info("topMap->"+topMap);
		
		// The window is converted with TimeNormalizer into the given time zone and back into the
		// hyphen form, because filterMetrics splits on "T" and rebuilds times with replace("-",
		// ":"). The response-time unit is chosen from the fetched rows before the charts are
		// drawn.
		String [] parts = startTime.split("T");
		startTime = TimeNormalizer.convertToLocalTime(parts[0] + " " + parts[1].replace("-", ":"), timezone);
		startTime = startTime.replace(" ", "T").replace(":", "-");
		parts = endTime.split("T");
		endTime = TimeNormalizer.convertToLocalTime(parts[0] + " " + parts[1].replace("-", ":"), timezone);
		endTime = endTime.replace(" ", "T").replace(":", "-");
		setAllMetricsJSON(filteredMetrics, startTime, endTime, computeTimeUnit(rtList));
		
		return filteredMetrics;
	}

	/**
	 * Picks a display unit from response times read as milliseconds: the maximum and the average
	 * are both divided by 1000 before TimeUnitType.computeTimeUnits chooses. For values 500 and
	 * 1500 it passes an average of 1.0 and a maximum of 1.5. A null or empty list, or any
	 * exception such as a null response time, falls back to MILLISECOND.
	 */
	private static TimeUnitType computeTimeUnit(List<ResponseTimeMetrics> rtList) {
		if(rtList == null || rtList.isEmpty()) return TimeUnitType.MILLISECOND;
		try {
			Float max = rtList.stream().map(ResponseTimeMetrics::getResponseTime).max(Float::compare).orElse(null);
			OptionalDouble avgOpt = rtList.stream().mapToDouble(ResponseTimeMetrics::getResponseTime).average();
			Float avg = avgOpt.isPresent() ? (float)avgOpt.getAsDouble()/1000: null;
			return TimeUnitType.computeTimeUnits(avg, max/1000);
		} catch (Exception e) {
			return TimeUnitType.MILLISECOND;
		}
	}

	/**
	 * Single-response variant: reads only GC files into one M3ReportResponse, then sets the three
	 * GC chart strings and, when top data exists, the thread and top strings. Returns null when
	 * building fails.
	 */
	public static M3ReportResponse build(StoreMan storeMan, List<String> allFiles, String startTime, String endTime) {
		try {
			M3ReportResponse filteredMetrics = buildM3ReportResponse(storeMan, allFiles);
			setAllMetricsJSON(filteredMetrics, startTime, endTime);
			return filteredMetrics;
		} catch(Exception e) {
			s_logger.error("Failed to build M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
			return null;
		}
	}
	
	
	/**
	 * Builds CPU, memory and response-time data for one JVM from the DAOs, converts the window
	 * into the given time zone and renders the charts with setAllMetricsJSON1. Any exception,
	 * including a jvm id without a numeric suffix, is printed and logged, and null is returned.
	 */
	public static M3ReportResponse buildNew(String app, String org, String startTime, String endTime, String jvm, String timezone) {
		try {
			M3ReportResponse filteredMetrics = buildM3ReportResponse1(app, org, startTime, endTime, jvm, timezone);
			String[] parts = startTime.split("T");
			// Same conversion as in build1: out to local time in the given zone, then back to the
			// hyphen form that filterMetrics expects.
			startTime=TimeNormalizer.convertToLocalTime(parts[0] + " " + parts[1].replace("-", ":"), timezone);
			startTime = startTime.replace(" ", "T").replace(":", "-");
			parts = endTime.split("T");
			endTime = TimeNormalizer.convertToLocalTime(parts[0] + " " + parts[1].replace("-", ":"), timezone);
			endTime = endTime.replace(" ", "T").replace(":", "-");
			s_logger.info("start time after normalization->"+startTime);
			s_logger.info("end time after normalization->"+endTime);
			setAllMetricsJSON1(filteredMetrics, startTime, endTime);
			return filteredMetrics;
		} catch(Exception e) {
			e.printStackTrace();
			s_logger.error("Failed to build M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
			return null;
		}
	}

	/**
	 * For each JVM entry, cuts GC data to the window and sets the GC charts; thread and top charts
	 * are built only when a top map exists, which buildMetrics creates only when its JVM argument
	 * is non-null. An exception in any entry ends the loop, so entries not yet visited keep no
	 * JSON.
	 */
	public static void setAllMetricsJSON(Map<String, M3ReportResponse> filteredMetrics, String startTime, String endTime, TimeUnitType tu) {
		try {
			for(Map.Entry<String, M3ReportResponse> metrics : filteredMetrics.entrySet()) {
				List<String> filteredGCContents = filterMetrics(metrics.getValue().getGcMetrics(), startTime, endTime);
				setGCJSON(filteredGCContents, metrics);
				if(metrics.getValue().getTopMetrics() != null) {
					List<String> filteredTDContents = filterMetrics(metrics.getValue().getTdMetrics(), startTime, endTime);
					List<String> filteredTopContents = filterMetrics(metrics.getValue().getTopMetrics(), startTime, endTime);
					metrics.getValue().setTDJSON(buildTDJSON(filteredTDContents));
					setTopJSON(filteredTopContents, metrics);
				}
				// buildRTJSON iterates the list directly, so a null response-time list throws and
				// lands in the catch below.
				metrics.getValue().setRtJSON(buildRTJSON(metrics.getValue().getRtMetrics(), tu));
			}
		} catch(Exception e) {
			s_logger.error("Failed to Set M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	/**
	 * Same pipeline for a single response. The OCR series is passed with isOCR true so its values,
	 * which carry units, are converted to one common unit.
	 */
	public static void setAllMetricsJSON(M3ReportResponse filteredMetrics, String startTime, String endTime) {
		try {
			List<String> filteredContents = filterMetrics(filteredMetrics.getGcMetrics(), startTime, endTime);
			// For an empty filter result buildGCMetrics returns an empty map, each get yields null
			// and buildJSON returns an empty string.
			Map<String, List<String>> gcMetrics = buildGCMetrics(filteredContents);
			filteredMetrics.setGCThroughputJSON(buildJSON(gcMetrics.get("TP"), Boolean.FALSE));
			filteredMetrics.setGCPauseTimeJSON(buildJSON(gcMetrics.get("PT"), Boolean.FALSE));
			filteredMetrics.setGCCreationRateJSON(buildJSON(gcMetrics.get("OCR"), Boolean.TRUE));
			if(filteredMetrics.getTopMetrics() != null) {
				List<String> filteredTDContents = filterMetrics(filteredMetrics.getTdMetrics(), startTime, endTime);
				filterMetrics(filteredMetrics.getTopMetrics(), startTime, endTime);
				filteredMetrics.setTDJSON(buildTDJSON(filteredTDContents));
				filteredMetrics.setCPUJSON(buildJSON(filteredMetrics.getTopMetrics().get("CPU"), Boolean.FALSE));
				filteredMetrics.setMemoryJSON(buildJSON(filteredMetrics.getTopMetrics().get("MEM"), Boolean.FALSE));
			}
		} catch(Exception e) {
			s_logger.error("Failed to Set M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	/**
	 * Renders CPU, memory and response-time charts for buildNew. The OS type is read before any
	 * header is removed because getOSType scans for the "OSType:" entry; buildCPUMem later skips
	 * that entry itself. Memory is passed with the OS type so Windows and Mac readings are treated
	 * as bytes and scaled, while others go through getFormattedFloatValue.
	 */
	public static void setAllMetricsJSON1(M3ReportResponse filteredMetrics, String startTime, String endTime) {
		try {
			// filterMetrics returns a list even when it fails, so isEmpty below can be called
			// directly.
			List<String> filteredTopContents = filterMetrics(filteredMetrics.getTopMetrics(), startTime, endTime);
			OSType osType = M3MetricsReader.getOSType(filteredTopContents);
			// The filterRecords methods already drop timezone headers, but whole middle-day lists
			// are copied unfiltered, so one can still lead the list; only index 0 is checked.
			if(!filteredTopContents.isEmpty()) {
				String item = filteredTopContents.get(0);
				if (item.startsWith("timezoneID:")) {
					filteredTopContents.remove(0); // Remove the first element
				}
			}
			Map<String, List<String>> topMetrics = buildCPUMem(filteredTopContents);
			s_logger.info("--topMetrics::->"+topMetrics);
			filteredMetrics.setCPUJSON(buildJSON(topMetrics.get("CPU"), Boolean.FALSE));
			// The "Mem" key matches the mixed-case label written by buildM3ReportResponse1, unlike
			// the "MEM" label written by build1.
			filteredMetrics.setMemoryJSON(buildJSON(topMetrics.get("Mem"), Boolean.FALSE, osType));
			s_logger.info("in setAllMetricsJSON1:memJsoN::->"+filteredMetrics.getMemoryJSON());
			// The time unit is recomputed from the same list that is rendered.
			filteredMetrics.setRtJSON(buildRTJSON(filteredMetrics.getRtMetrics(), computeTimeUnit(filteredMetrics.getRtMetrics())));
		
		} catch(Exception e) {
			s_logger.error("Failed to Set M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * Turns each response-time row into one point text {y:<value>,x: <date>,legendText:
	 * "<unit>"}, each followed by a comma, the last one included. The value is converted from
	 * milliseconds into tu and rounded half-up to two decimals, and the x value comes from
	 * GraphDataFormatter using one reused Calendar. A null list throws NullPointerException to the
	 * caller.
	 */
	public static String buildRTJSON(List<ResponseTimeMetrics> rtMetrics, TimeUnitType tu) {
		StringBuilder builder = new StringBuilder();
		Calendar cal = Calendar.getInstance();
		rtMetrics.stream().forEach(rtMetric -> {
			cal.setTime(rtMetric.getTimeStamp());
			builder.append("{y:").append(roundToTwoDecimal((float)TimeUnitType.normalize(rtMetric.getResponseTime(), TimeUnitType.MILLISECOND, tu))).append(",")
			.append("x: ").append(new GraphDataFormatter().buildDateString(cal, null)).append(",")
			.append("legendText:  \"" + tu.getText() + "\"")
			.append("},");
		});
		return builder.toString();
	}

	/**
	 * Returns the whole hours between two yyyy-MM-dd'T'HH-mm-ss times as a string; integer
	 * division drops the remainder, so 10-00-00 to 13-30-00 on the same day gives 12,600,000 ms
	 * and "3". An end before the start gives a negative count, and unparsable input gives "0".
	 */
	public static String getNoofHrsSelected(String startTime, String endTime) {
		String noOfHrs = "0";
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(M3MetricsReader.YYYY_MM_DDTHH_MM_SS);
			Date startDateTime = formatter.parse(startTime);
			Date endDateTime = formatter.parse(endTime);
			return String.valueOf((endDateTime.getTime() - startDateTime.getTime()) / M3MetricsReader.MILLI_TO_HOUR);
		} catch(Exception e) {
			s_logger.error("Failed to find no of hours between start time & end time: " + ExceptionUtil.getBriefDetails(e));
			return noOfHrs;
		}
	}
	
	/**
	 * Keeps the entries of a date-keyed metric map that fall in the window given as
	 * yyyy-MM-dd'T'HH-mm-ss. On a single date only that day's list is filtered on both bounds;
	 * otherwise the first day is filtered from the start time, the last day up to the end time,
	 * and each day in between is copied whole, headers included. Failures are logged and the
	 * entries gathered so far are returned.
	 */
	public static List<String> filterMetrics(Map<String, List<String>> metrics, String startTime, String endTime) {
		List<String> filteredContents = new ArrayList<>();
		try {
			String[] startDateTime = startTime.split("T");
			String[] endDateTime = endTime.split("T");
			LocalDate startDate = LocalDate.parse(startDateTime[0]);
			LocalDate endDate = LocalDate.parse(endDateTime[0]);
			// A missing list for that date makes filterRecordsBySameDayTime throw; the catch turns
			// that into an empty result.
			if(startDate.isEqual(endDate)) {
				return filterRecordsBySameDayTime(metrics.get(startDateTime[0]), startDateTime[1], endDateTime[1]);
			}
			// Example: a start on day D and an end on D+2 give daysBetween 2; pass 0 filters D
			// from the start time, pass 1 copies D+1 whole, pass 2 filters D+2 up to the end time.
			long daysBetween = ChronoUnit.DAYS.between(startDate, endDate);
			for(int days = 0; days <= daysBetween; days++) {
				if(days == 0) {
					if(metrics.get(startDateTime[0]) != null)
						filteredContents.addAll(filterRecordsByStartTime(metrics.get(startDateTime[0]), startDateTime[1]));
				} else if(days == daysBetween) {
					if(metrics.get(endDateTime[0]) != null)
						filteredContents.addAll(filterRecordsByEndTime(metrics.get(endDateTime[0]), endDateTime[1]));
				} else {
					// startDate advances only in this middle branch, so on pass n it names day
					// D+n; the first and last days use the original date strings instead.
					startDate = startDate.plusDays(1);
					if(metrics.keySet().contains(startDate.toString()))
						filteredContents.addAll(metrics.get(startDate.toString()));
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed to filter the M3 metrics: " + ExceptionUtil.getDetails(e));
		}
		return filteredContents;
	}
	
	/**
	 * Builds a JSONArray of {y, legendText, label} objects from entries whose part after "T" is
	 * "HH-mm-ss=value"; entries with value "null" are skipped. When osType contains
	 * "OSType:WINDOWS" or "MAC" the value is taken as bytes and each point is scaled to its own
	 * preferred unit, which becomes its legend; otherwise the raw value is shown with "%". Parsing
	 * stops at the first failure and the array built so far is returned.
	 */
	public static JSONArray buildJSONArray(List<String> allMetrics, String osType) {
		JSONArray array = new JSONArray();
		try {
			if(allMetrics == null || allMetrics.isEmpty()) return array;
			BytesFormatter.Format preferredFormat = null;
			for(String metric : allMetrics) {
				String[] dateTimeMetric = metric.split("T");
				String[] metrics = dateTimeMetric[1].split("=");
				if(!metrics[1].equals("null")) {
					preferredFormat = BytesFormatter.preferedFormatInputInBytes(Float.valueOf(metrics[1]));
					float value = osType != null && (osType.contains("OSType:"+OSType.WINDOWS.name()) || osType.contains(OSType.MAC.name())) 
							? DataFormatter.decimalFormat(BytesFormatter.convertTo(Float.valueOf(metrics[1]), BytesFormatter.Format.b, preferredFormat))
							: DataFormatter.decimalFormat(Float.valueOf(metrics[1]));
					// The float goes through Float.toString before BigDecimal, so y keeps the
					// short decimal form (0.1f gives 0.1) rather than the float's full binary
					// expansion; the label is the time with colons.
					array.put(
							new JSONObject().put("y", new BigDecimal(Float.toString(value))).put("legendText", osType != null && (osType.contains("OSType:"+OSType.WINDOWS.name()) || osType.contains(OSType.MAC.name())) ? preferredFormat : "%")
							.put("label", metrics[0].replaceAll("-", ":"))
							);
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
		}
		return array;
	}

	/**
	 * Builds CPU points from the same entry layout and labels each one "%": y is the raw value
	 * rounded half-up to two decimals by roundToTwoDecimal and the label is the time with colons.
	 * "null" values are skipped, and a parse failure returns the array built so far.
	 */
	public static JSONArray buildCPUJSONArray(List<String> allMetrics, String osType) {
		JSONArray array = new JSONArray();
		try {
			if(allMetrics == null || allMetrics.isEmpty()) return array;
			BytesFormatter.Format preferredFormat = null;
			for(String metric : allMetrics) {
				String[] dateTimeMetric = metric.split("T");
				String[] metrics = dateTimeMetric[1].split("=");
				if(!metrics[1].equals("null")) {
					preferredFormat = BytesFormatter.preferedFormat(Float.valueOf(metrics[1]));
					float value = osType != null && !osType.contains(OSType.LINUX.name()) ? DataFormatter.decimalFormat(BytesFormatter.convertTo(Float.valueOf(metrics[1]), BytesFormatter.Format.kb, preferredFormat)) : DataFormatter.decimalFormat(Float.valueOf(metrics[1])); 
					array.put(
							new JSONObject().put("y", M3MetricsReader.roundToTwoDecimal(Float.valueOf(metrics[1]))).put("legendText", "%")
							.put("label", metrics[0].replaceAll("-", ":"))
							);
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
		}
		return array;
	}
	
	/**
	 * Without an OS type, memory values are not treated as bytes; they take the
	 * getFormattedFloatValue path.
	 */
	public static String buildJSON(List<String> allMetrics, Boolean isOCR) {
		return buildJSON(allMetrics, isOCR, null);
	}
	
	/**
	 * Renders "yyyy-MM-dd'T'HH-mm-ss=value" entries as point texts {y:<value>,x:
	 * <date>,legendText: "<unit>"}, each followed by a comma, skipping "null" values. The unit is
	 * fixed once per series: for OCR it is the unit of the first usable entry, for Windows or Mac
	 * the preferred unit for the first entry's byte count, and every point is converted into it.
	 * Other series use getFormattedFloatValue. Any failure stops the loop and returns the points
	 * already written.
	 */
	public static String buildJSON(List<String> allMetrics, Boolean isOCR, OSType osType) {
		StringBuilder builder = new StringBuilder();
		try {
			if(allMetrics == null || allMetrics.isEmpty()) return builder.toString();
			BytesFormatter.Format preferredFormat = null;
			if(isOCR) {
				preferredFormat = preferredFormat(allMetrics);
			}
			if(osType != null && (osType == OSType.WINDOWS || osType == OSType.MAC)) {
				// The first entry's value is taken as the byte count; a "null" first value throws
				// here and the method returns an empty string.
				preferredFormat = BytesFormatter.preferedFormatInputInBytes(Float.valueOf(allMetrics.get(0).split("=")[1]));
			}
			SimpleDateFormat dateParser = new SimpleDateFormat(M3MetricsReader.YYYY_MM_DDTHH_MM_SS);
			Calendar cal = Calendar.getInstance();
			for(String metric : allMetrics) {
				// The timestamp before "=" is parsed with the hyphenated pattern to produce the x
				// value; an entry without such a timestamp throws and ends the loop.
				cal.setTime(dateParser.parse(metric.split("=")[0]));
				String dateString = new GraphDataFormatter().buildDateString(cal, null);
				// Every hyphen in the entry becomes a comma before the split on "T"; the part
				// after "=" is the value, and the OCR branch removes those commas from the number.
				String[] dateTimeMetric = metric.replace("-", ",").split("T");
				String[] metrics = dateTimeMetric[1].split("=");
				if(!metrics[1].equals("null")) {
					float value = 0.0f;
							if(isOCR) {
								// An OCR value reads "<number> <unit>/..."; for "1,024.5 mb/..."
								// the number 1024.5 is converted from mb into the series unit, and
								// the text after the slash is ignored.
								value = DataFormatter.decimalFormat(BytesFormatter.convertTo(Float.valueOf(metrics[1].split(" ")[0].replace(",", "")), BytesFormatter.Format.valueOf(metrics[1].split(" ")[1].split("/")[0]), preferredFormat));
							} else if(osType != null && (osType == OSType.WINDOWS || osType == OSType.MAC)) {
								value = DataFormatter.decimalFormat(BytesFormatter.convertTo(Float.valueOf(metrics[1]), BytesFormatter.Format.b, preferredFormat));
							} else {
								value  = M3MetricsReader.getFormattedFloatValue(metrics[1]);
							}
					// Only Windows and Mac series get a byte-unit legend; all others, OCR
					// included, are labelled "%".
					String format = osType != null && (osType == OSType.WINDOWS || osType == OSType.MAC) ? preferredFormat.name() : "%";
					String legendText = ",legendText: \"" + format + "\"";
					builder.append("{y:").append(value).append(",")
					.append("x: ").append(dateString).append(legendText)
					.append("},");
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
		}
		s_logger.info("builder.toString()->"+builder.toString());
		return builder.toString();
	}
	
	/**
	 * Drops a leading timezone header from the filtered GC list, splits the rest into TP, PT and
	 * OCR series and stores the three chart strings on the entry's response. The list passed in is
	 * changed in place. Exceptions are swallowed without logging, so a failure leaves earlier
	 * setters applied and later ones unset.
	 */
	public static void setGCJSON(List<String> allMetrics, Map.Entry<String, M3ReportResponse> metrics) {
		try {
			s_logger.info("allMetrics sin setGCJSON->"+allMetrics);
			if(!allMetrics.isEmpty()) {
				String metric = allMetrics.get(0);
				if (metric.startsWith("timezoneID:")) {
					allMetrics.remove(0); // Remove the first element
				}
			}
			Map<String, List<String>> gcMetrics = buildGCMetrics(allMetrics);
			metrics.getValue().setGCThroughputJSON(buildJSON(gcMetrics.get("TP"), Boolean.FALSE));
			metrics.getValue().setGCPauseTimeJSON(buildJSON(gcMetrics.get("PT"), Boolean.FALSE));
			metrics.getValue().setGCCreationRateJSON(buildJSON(gcMetrics.get("OCR"), Boolean.TRUE));
		} catch(Exception e) {
		}
	}

	/**
	 * Splits "timestamp=TP:a;PT:b;OCR:c" entries into one list per label, each item
	 * "timestamp=value": the example gives TP to [timestamp=a], PT to [timestamp=b] and OCR to
	 * [timestamp=c]. Labels come from the text, so any label found gets its own list. An entry
	 * without "=", such as a header, throws at metrics[1] and silently ends parsing with the lists
	 * built so far, so headers must be removed first.
	 */
	public static Map<String, List<String>> buildGCMetrics(List<String> allMetrics) {
		Map<String, List<String>> gcMetrics = new HashMap<>();
		if(allMetrics == null || allMetrics.isEmpty()) return gcMetrics;
		try {
			for(String gcMetric : allMetrics) {
				String[] metrics = gcMetric.split("=");
				if(!metrics[1].equals("null")) { 
					String[] gc = metrics[1].split(";");
					for(String tpPtOcr : gc) {
						String[] tpPtOcrValue = tpPtOcr.split(":");
						if(gcMetrics.get(tpPtOcrValue[0]) == null) {
							gcMetrics.put(tpPtOcrValue[0], new ArrayList<>());
						}
						gcMetrics.get(tpPtOcrValue[0]).add(metrics[0] + "=" + tpPtOcrValue[1]);
					}
				}
			}
		} catch(Exception e) {
		}
		
		return gcMetrics;
	}
	
	/**
	 * Same flow as setGCJSON for top data: detect the OS from the OSType header, drop a leading
	 * timezone header, split into CPU and MEM series and store both chart strings, rendering
	 * memory with the OS type. Failures are printed, not logged.
	 */
	public static void setTopJSON(List<String> allMetrics, Map.Entry<String, M3ReportResponse> metrics) {
		try {
			OSType osType = M3MetricsReader.getOSType(allMetrics);
			s_logger.info("all metrics in setTopJSON->"+allMetrics);
			if(!allMetrics.isEmpty()) {
				String metric = allMetrics.get(0);
				if (metric.startsWith("timezoneID:")) {
					allMetrics.remove(0); // Remove the first element
				}
			} 
			Map<String, List<String>> topMetrics = buildCPUMem(allMetrics);
			s_logger.info("top metrics in setTopJSON->"+topMetrics);
			metrics.getValue().setCPUJSON(buildJSON(topMetrics.get("CPU"), Boolean.FALSE));
			metrics.getValue().setMemoryJSON(buildJSON(topMetrics.get("MEM"), Boolean.FALSE, osType));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the OS named after "OSType:" in the first entry that contains it, or LINUX when none
	 * does. The one-element array lets the lambda write the result. A name that is not an OSType
	 * constant throws inside valueOf before the write, so the result stays LINUX and the error is
	 * logged.
	 */
	public static OSType getOSType(List<String> allMetrics) {
		OSType[] osTypeContainer = {OSType.LINUX};
		try {
			allMetrics.stream().anyMatch(metric -> {
				if(metric.contains("OSType:")) {
					osTypeContainer[0] = OSType.valueOf(metric.split("OSType:")[1]);
					return true;
				}
				return false;
			});
		} catch (Exception e) {
			s_logger.error("Failed to getOSType: " + ExceptionUtil.getDetails(e));
		}
		return osTypeContainer[0];
	}
	
	/**
	 * Variant for entries shaped "timezoneID:<id>, OSType:<os>, timestamp=..." as built by
	 * buildTopMetrics: the OS name ends at the next comma, so "timezoneID:z, OSType:WINDOWS, ..."
	 * gives WINDOWS.
	 */
	public static OSType getOSTypeNew(List<String> allMetrics) {
		OSType[] osTypeContainer = {OSType.LINUX};
		try {
			allMetrics.stream().anyMatch(metric -> {
				if(metric.contains("OSType:")) {
					osTypeContainer[0] = OSType.valueOf(metric.split("OSType:")[1].split(",")[0]);
					return true;
				}
				return false;
			});
		} catch (Exception e) {
			s_logger.error("Failed to getOSType: " + ExceptionUtil.getDetails(e));
		}
		return osTypeContainer[0];
	}

	
	/**
	 * Splits "timestamp=CPU:x;MEM:y" entries into per-label lists of "timestamp=value" the way
	 * buildGCMetrics does; label text is kept as written, so "MEM" and "Mem" produce different
	 * keys. OSType headers are skipped, but a timezone header has no "=" and would silently end
	 * parsing, so callers remove it first.
	 */
	public static Map<String, List<String>> buildCPUMem(List<String> allMetrics) {
		Map<String, List<String>> topMetrics = new HashMap<>();
		if(allMetrics == null || allMetrics.isEmpty()) return topMetrics;
		try {
			for(String topMetric : allMetrics) {
				if(topMetric.startsWith("OSType:")) continue; //Skip
				String[] metrics = topMetric.split("=");
				if(!metrics[1].equals("null")) { 
					String[] top = metrics[1].split(";");
					for(String cpuMem : top) {
						String[] cpuMemValue = cpuMem.split(":");
						if(topMetrics.get(cpuMemValue[0]) == null) {
							topMetrics.put(cpuMemValue[0], new ArrayList<>());
						}
						topMetrics.get(cpuMemValue[0]).add(metrics[0] + "=" + cpuMemValue[1]);
					}
				}
			}
		} catch(Exception e) {
		}
		
		return topMetrics;
	}
	
	/**
	 * Renders thread counts as one line-series object per thread state, each with a dataPoints
	 * list of { x: <date>, y: <count> } items and a comma after every item and series. States come
	 * from a HashMap, so series order is not fixed. A bad timestamp ends rendering and returns
	 * only the series completed before it.
	 */
	public static String buildTDJSON(List<String> allMetrics) {
		StringBuilder builder = new StringBuilder();
		try {
			if(allMetrics == null || allMetrics.isEmpty()) return builder.toString();
			Map<ThreadState, List<String>> threadStates = buildThreadCount(allMetrics);
			SimpleDateFormat dateParser = new SimpleDateFormat(M3MetricsReader.YYYY_MM_DDTHH_MM_SS);
			Calendar cal = Calendar.getInstance();
			for(Map.Entry<ThreadState,List<String>> metric : threadStates.entrySet()) {
				StringBuilder dataSet = new StringBuilder();
				dataSet.append("{type:\"line\",")
				.append("name: \"" + metric.getKey() + "\",")
				.append("name: \"" + metric.getKey() + "\",")
				.append("showInLegend: true,")
				.append("markerSize: 0,")
				.append("dataPoints: [");
				for(String stateCount : metric.getValue()) {
					String[] stateAndCount = stateCount.split("=");
					cal.setTime(dateParser.parse(stateAndCount[0]));
					String dateString = new GraphDataFormatter().buildDateString(cal, null);
					dataSet.append("{ x: " + dateString + ", y: " + stateAndCount[1] + " },");
				}
				dataSet.append("]},");
				builder.append(dataSet);
			}
		} catch(Exception e) {
			s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}
	
	/**
	 * Maps each "timestamp=R:n;W:n;TW:n" entry to per-state lists of "timestamp=n"; header entries
	 * have no "=" and are skipped. The codes R, TW, W, B, N, IN, T and UD map to ThreadState
	 * constants and other codes are ignored. For "ts=R:12;W:3;TW:5" it adds ts=12 to RUNNABLE,
	 * ts=3 to WAITING and ts=5 to TIMED_WAITING.
	 */
	public static Map<ThreadState, List<String>> buildThreadCount(List<String> allMetrics) {
		Map<ThreadState, List<String>> threadStatesCount = new HashMap<>();
		try {
			for(String metrics : allMetrics) {
				s_logger.info("metrics->"+metrics);
				if(!metrics.contains("=")) continue;
				String[] threadStates = metrics.split("=");
				if(!threadStates[1].equals("null")) { 
					String[] threadCountByStates = threadStates[1].split(";");
					for(String threadCountByState : threadCountByStates) {
						String[] stateCount = threadCountByState.split(":");
						// A pair with nothing after the colon, such as "R:", splits into one
						// element and is skipped instead of throwing.
						if(stateCount.length == 1) {
							continue;
						}
						switch(stateCount[0]) {
						case "R": if(threadStatesCount.get(ThreadState.RUNNABLE) == null) {
							threadStatesCount.put(ThreadState.RUNNABLE, new ArrayList<>());
						}
						threadStatesCount.get(ThreadState.RUNNABLE).add(threadStates[0] + "=" + stateCount[1]);
						break;
						case "TW": if(threadStatesCount.get(ThreadState.TIMED_WAITING) == null) {
							threadStatesCount.put(ThreadState.TIMED_WAITING, new ArrayList<>());
						}
						threadStatesCount.get(ThreadState.TIMED_WAITING).add(threadStates[0] + "=" + stateCount[1]);
						break;
						case "W": if(threadStatesCount.get(ThreadState.WAITING) == null) {
							threadStatesCount.put(ThreadState.WAITING, new ArrayList<>());
						}
						threadStatesCount.get(ThreadState.WAITING).add(threadStates[0] + "=" + stateCount[1]);
						break;
						case "B": if(threadStatesCount.get(ThreadState.BLOCKED) == null) {
							threadStatesCount.put(ThreadState.BLOCKED, new ArrayList<>());
						}
						threadStatesCount.get(ThreadState.BLOCKED).add(threadStates[0] + "=" + stateCount[1]);
						break;
						case "N": if(threadStatesCount.get(ThreadState.NEW) == null) {
							threadStatesCount.put(ThreadState.NEW, new ArrayList<>());
						}
						threadStatesCount.get(ThreadState.NEW).add(threadStates[0] + "=" + stateCount[1]);
						break;
						case "IN": if(threadStatesCount.get(ThreadState.IN_NATIVE) == null) {
							threadStatesCount.put(ThreadState.IN_NATIVE, new ArrayList<>());
						}
						threadStatesCount.get(ThreadState.IN_NATIVE).add(threadStates[0] + "=" + stateCount[1]);
						break;
						case "T": if(threadStatesCount.get(ThreadState.TERMINATED) == null) {
							threadStatesCount.put(ThreadState.TERMINATED, new ArrayList<>());
						}
						threadStatesCount.get(ThreadState.TERMINATED).add(threadStates[0] + "=" + stateCount[1]);
						break;
						case "UD": if(threadStatesCount.get(ThreadState.UNABLE_DETERMINE) == null) {
							threadStatesCount.put(ThreadState.UNABLE_DETERMINE, new ArrayList<>());
						}
						threadStatesCount.get(ThreadState.UNABLE_DETERMINE).add(threadStates[0] + "=" + stateCount[1]);
						break;
						}
					}
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed to build M3 TD metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
		}
		return threadStatesCount;
	}
	
	/**
	 * Finds the unit of the first OCR entry that is neither a timezone header nor contains "null":
	 * the token between the first space and the slash of its value. No such entry, or a token that
	 * is not a Format constant, gives mb.
	 */
	public static BytesFormatter.Format preferredFormat(List<String> allMetrics) {
		try {
			for(String metric : allMetrics) {
				if (metric.startsWith("timezoneID:")) continue;
				String[] metrics = metric.split("=");
				if(metrics[1].contains("null")) continue;
				return BytesFormatter.Format.valueOf(metrics[1].split(" ")[1].split("/")[0]);
			}
		} catch (Exception e) {
			s_logger.error("Failed to find the OCR preferred format: " + ExceptionUtil.getDetails(e));
		}
		return BytesFormatter.Format.mb;
	}
	
	/**
	 * Keeps entries whose time lies in [startTime, endTime], both ends included: with 10-00-00 to
	 * 12-00-00, an entry at 12-00-00 stays and one at 12-00-01 goes. Timezone headers are dropped,
	 * while OSType headers are kept so getOSType can still find them. A null list throws
	 * NullPointerException, which filterMetrics catches.
	 */
	public static List<String> filterRecordsBySameDayTime(List<String> allMetrics, String startTime, String endTime) {
		List<String> filteredContents = new ArrayList<>();
		LocalTime start = LocalTime.parse(startTime.replace("-", ":"));
		LocalTime end = LocalTime.parse(endTime.replace("-", ":"));
		for(String metric : allMetrics) {
			if (metric.startsWith("timezoneID:")) continue;
			if (metric.startsWith("OSType:")) {
				filteredContents.add(metric);
				continue;
			}
			String[] dateTimeMetric = metric.split("T");
			String[] metrics = dateTimeMetric[1].split("=");
			LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));
			if(!(metricTime.isBefore(start) || metricTime.isAfter(end))) {
				filteredContents.add(metric);
			}
		}
		return filteredContents;
	}
	
	/**
	 * Same rule with only a lower bound: entries at or after startTime stay.
	 */
	public static List<String> filterRecordsByStartTime(List<String> allMetrics, String startTime) {
		List<String> filteredContents = new ArrayList<>();
		LocalTime start = LocalTime.parse(startTime.replace("-", ":"));
		for(String metric : allMetrics) {
			if (metric.startsWith("timezoneID:")) continue;
			if (metric.startsWith("OSType:")) {
				filteredContents.add(metric);
				continue;
			}
			String[] dateTimeMetric = metric.split("T");
			String[] metrics = dateTimeMetric[1].split("=");
			LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));
			if(!(metricTime.isBefore(start))) {
				filteredContents.add(metric);
			}
		}
		return filteredContents;
	}
	
	/**
	 * Same rule with only an upper bound: entries at or before endTime stay.
	 */
	public static List<String> filterRecordsByEndTime(List<String> allMetrics, String endTime) {
		List<String> filteredContents = new ArrayList<>();
		LocalTime end = LocalTime.parse(endTime.replace("-", ":"));
		for(String metric : allMetrics) {
			if (metric.startsWith("timezoneID:")) continue;
			if (metric.startsWith("OSType:")) {
				filteredContents.add(metric);
				continue;
			}
			String[] dateTimeMetric = metric.split("T");
			String[] metrics = dateTimeMetric[1].split("=");
			LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));
			if(!(metricTime.isAfter(end))) {
				filteredContents.add(metric);
			}
		}
		return filteredContents;
	}
	
	/**
	 * Reads the files of one page of JVMs into date-keyed metric maps. The page is the slice
	 * [start, end) of the key list: pageNo 1 starts at 0, pageNo 3 with limit 10 covers indexes 20
	 * to 29, and end is capped at the key count. Keys come from a HashMap, so which JVMs land on a
	 * page depends on its iteration order. Top and thread-dump files are read only when JVM is
	 * non-null. Failures are logged and the responses read so far are returned.
	 */
	public static Map<String, M3ReportResponse> buildMetrics(StoreMan storeMan, Map<String, List<String>> allFiles, String JVM, int pageNo, int limit) {
		Map<String, M3ReportResponse> response = new HashMap<>();
		try {
			List<String> JVMs = new ArrayList<>(allFiles.keySet());
			// With a positive limit, pageNo 0 or below gives a negative start, so JVMs.get throws
			// and the catch returns an empty map.
			int start = pageNo == 1 ? 0 : pageNo * limit - limit;
			int end = Math.min(start + limit, JVMs.size());
			for(int index = start; index < end; index++) {
				String key = JVMs.get(index);
				for(String file : allFiles.get(key)) {
					if(file.contains("-m3-gc.txt")) {
						if(response.get(key) == null) {
							response.put(key, new M3ReportResponse(new HashMap<>(), null, null));
						}
						// putAll merges dates across files; a date present in two files keeps the
						// later file's list.
						response.get(key).getGcMetrics().putAll(storeMan.readM3Metrics(file));
					} else if(JVM != null && file.contains("-macro-top.txt")) {
						if(response.get(key) == null) {
							response.put(key, new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>()));
						}
						// Each top file installs a new map before merging, so for a JVM with
						// several top files only the last one read remains; thread-dump files
						// below behave the same way.
						response.get(key).setTopMetrics(new HashMap<>());
						response.get(key).getTopMetrics().putAll(storeMan.readM3Metrics(file));
					} else if(JVM != null && file.contains("-m3-thread-dump.txt")) {
						if(response.get(key) == null) {
							M3ReportResponse m3ReportResponse = new M3ReportResponse();
							response.put(key, m3ReportResponse);
						}
						response.get(key).setTdMetrics(new HashMap<>());
						response.get(key).getTdMetrics().putAll(storeMan.readM3Metrics(file));
					}
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed to read m3 mertics: " + ExceptionUtil.getDetails(e));
		}
		return response;
	}
	
	/**
	 * Merges the date-keyed maps of every GC file in the list into one response whose thread and
	 * top maps are null; other files are ignored, and a date present in two files keeps the later
	 * file's list.
	 */
	public static M3ReportResponse buildM3ReportResponse(StoreMan storeMan, List<String> allFiles) {
		M3ReportResponse response = new M3ReportResponse(new HashMap<>(), null, null);
		try {
			for(String file : allFiles) {
				if(file.contains("-m3-gc.txt")) {
					response.getGcMetrics().putAll(storeMan.readM3Metrics(file));
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed to read m3 mertics: " + ExceptionUtil.getDetails(e));
		}
		return response;
	}
	
	/**
	 * Loads response-time rows and CPU/memory rows for one JVM, filtered by app, org, window, pid,
	 * host and time zone. The pid is the digits after the last hyphen of jvmId; the host is the
	 * text before the first hyphen or, when jvmId contains "|", everything before the trailing
	 * -digits: "web-1234" gives web and 1234, "web|node-77" gives web|node and 77. A jvmId without
	 * a numeric suffix makes Long.valueOf throw, and nothing here catches it.
	 */
	public static M3ReportResponse buildM3ReportResponse1(String app, String org,  String startTime, String endTime, String jvmId, String timezoneId) {
		M3ReportResponse response = new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>());
		response.setRtMetrics(new ArrayList<>());
		TopMetricsDAO topMetricsDAO = M3DataDAOFactory.getTopMetricInstance();
		ResponseTimeMetricsDAO rtMetricsDAO = M3DataDAOFactory.getResponseTimeMetricsDAO();
		
		long searchPid = 0;
		String searchHost = null;
		String[] st = startTime.split("T");
		String[] et = endTime.split("T");
		long pid = Long.valueOf(jvmId.replaceAll(".*-(\\d+)$", "$1"));
		if(searchPid == pid){
			pid = searchPid;
		}
		if(searchHost == null){
			searchHost = jvmId.contains("|") ? jvmId.replaceAll("^(.*?)(\\|.*|-.*?)-\\d+$", "$1$2")
                    : jvmId.split("-")[0];
		}
		
		s_logger.info("app->"+app);
		s_logger.info("searchHost->"+searchHost);
		s_logger.info("pid->"+pid);
		List<ResponseTimeMetrics> rtMetrics = rtMetricsDAO.selectAllByStartEndTimeAndAppNameAndOrgAndJVM(app, org, startTime, endTime, timezoneId, pid, searchHost);
			
			// The top DAO takes the window with colons in the time part, while the response-time
			// DAO above received the original hyphen strings.
			Map<String, List<TopMetrics>> topMap = topMetricsDAO.selectAllByDurationAndAppNameGroupByJVM(st[0] + "T" + st[1].replace("-", ":"), et[0] + "T" + et[1].replace("-", ":"), app, org,  pid, searchHost,timezoneId);
			s_logger.info("topMap for mem chart->"+topMap);
			Map<String, List<String>> topMap2 = new HashMap<>();
			// Each group becomes a list opened by timezoneID and OSType headers taken from its
			// first row, followed by "yyyy-MM-dd'T'HH-mm-ss=CPU:<cpu>;Mem:<mem>" entries;
			// setAllMetricsJSON1 reads the "Mem" label.
			for (Map.Entry<String, List<TopMetrics>> entry : topMap.entrySet()) {
				List<TopMetrics> topMetricList = entry.getValue();
				List<String> topList2 = new ArrayList<>();
				boolean alreadyInsert = false;
				for (TopMetrics topMetrics : topMetricList) {
					if (!alreadyInsert) {
						if (!topList2.contains("timezoneID:" + topMetrics.getTimezoneId())) {
							topList2.add("timezoneID:" + topMetrics.getTimezoneId());
						}
						if (!topList2.contains("OSType::" + topMetrics.getOsType())) {
							topList2.add("OSType:" + topMetrics.getOsType());
						}
						alreadyInsert = true;
					}
					StringBuilder sb = new StringBuilder();
					java.text.Format formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
					String date = formatter.format(topMetrics.getTimeStamp());
					sb.append(date).append("=").append("CPU:").append(topMetrics.getCpu()).append(";Mem:")
							.append(topMetrics.getMemory());
					topList2.add(sb.toString());
				}
				topMap2.put(entry.getKey(), topList2);
			}
			s_logger.info("2.topMap for mem chart->" + topMap2);
			response.getRtMetrics().addAll(rtMetrics);
			response.getTopMetrics().putAll(topMap2);
		return response;
	}
	
	
	/**
	 * Groups the files under each storage path that match filterToken by a JVM key made of the
	 * third and fifth hyphen-separated tokens of the file name: t0-t1-t2-t3-t4-... gives "t2-t4".
	 * Paths with no matching files are skipped. A name with fewer than five tokens throws
	 * ArrayIndexOutOfBoundsException to the caller.
	 */
	public static Map<String, List<String>> getAllFilePaths(StoreMan storeMan, List<String> allStoragePaths, String filterToken) {
		Map<String, List<String>> allFiles = new HashMap<>();
		for (String storagePath : allStoragePaths) {
			List<String> files = storeMan.filterFilesByPrefix(storagePath, filterToken);
			if (files == null || files.size() == 0)	continue;
			for(String file : files) {
				String[] fileNameTokens = file.split("\\Q" + storeMan.getStorageHandler().separator() + "\\E");
				String[] fileTokens = fileNameTokens[fileNameTokens.length - 1].split("-");
				String JVM = fileTokens[2] + "-" + fileTokens[4];
				if(allFiles.get(JVM) == null) {
					allFiles.put(JVM, new ArrayList<>());
				}
				allFiles.get(JVM).add(file);
			}
		}
		return allFiles;
	}
	
	/**
	 * Same grouping, but a JVM key is created only once a file for it has metrics inside the
	 * window. Only files tried while the key is absent are read and checked; once it exists, later
	 * files are added unread. If the first file has no data in the window, the next file for that
	 * JVM is checked in turn.
	 */
	public static Map<String, List<String>> getAllFilePaths(StoreMan storeMan, List<String> allStoragePaths, String filterToken, String startTime, String endTime) {
		Map<String, List<String>> allFiles = new HashMap<>();
		for (String storagePath : allStoragePaths) {
			List<String> files = storeMan.filterFilesByPrefix(storagePath, filterToken);
			if (files == null || files.size() == 0) continue;
			for(String file : files) {
				String[] fileNameTokens = file.split("\\Q" + storeMan.getStorageHandler().separator() + "\\E");
				String[] fileTokens = fileNameTokens[fileNameTokens.length - 1].split("-");
				String JVM = fileTokens[2] + "-" + fileTokens[4];
				if(allFiles.get(JVM) == null) {
					List<String> filteredMetrics = M3MetricsReader.filterMetrics(storeMan.readM3Metrics(file), startTime, endTime);
					if(filteredMetrics != null && filteredMetrics.size() != 0) {
						allFiles.put(JVM, new ArrayList<>());
						allFiles.get(JVM).add(file);
					}
					continue;
				}
				allFiles.get(JVM).add(file);
			}
		}
		return allFiles;
	}
	
	/**
	 * Reads one date-keyed metric map per path, in path order; a read failure stops the loop and
	 * returns the maps already read.
	 */
	public static List<Map<String, List<String>>> buildMetrics(StoreMan storeMan, List<String> allStoragePaths) {
		List<Map<String, List<String>>> metricsList = new ArrayList<>();
		try {
			for (String storagePath : allStoragePaths) {
				Map<String, List<String>> metrics = storeMan.readM3Metrics(storagePath);
				metricsList.add(metrics);
			}
		} catch(Exception e) {
			s_logger.error("Failed to m3 mertics: " + ExceptionUtil.getDetails(e));
		}
		return metricsList;
	}


	/**
	 * true selects CPU/memory data, false selects GC data, in both cases for every app the GC DAO
	 * lists.
	 */
	public static List<Map<String, List<String>>> buildMetricsNew(String org, boolean status) {
		if(status) {
			return buildTopMetrics(org);
		}
		return buildGCMetrics(org);
	}
	
	/**
	 * For each app the GC DAO lists, loads all its top rows for the org (empty time and time-zone
	 * filters) and emits one single-key map per date, {yyyy-MM-dd -> entries}. Each entry is
	 * "timezoneID:<id>, OSType:<os>, yyyy-MM-dd'T'HH:mm:ss=CPU:<cpu>;MEM:<mem>", with colons in
	 * the time, unlike the hyphenated keys used elsewhere. seenDates is reset per app, so a date
	 * shared by two apps yields two maps.
	 */
	public static List<Map<String, List<String>>> buildTopMetrics(String org) {
		List<Map<String, List<String>>> metricsList = new ArrayList<>();
		TopMetricsDAO topMetricsDAO = M3DataDAOFactory.getTopMetricInstance();
		List<String> apps = M3DataDAOFactory.getGCMetricInstance().selectAllUniqueAppNames();
		for(String app: apps) {
			List<TopMetrics> topList = null;
				topList = topMetricsDAO.selectAllByDurationAndAppNameAndOrg(app, org, "", "");
			
			Map<String, List<String>> topMap = null;
			List<String> seenDates = new ArrayList<>();
			// Rows of one date must arrive together: the else branch appends to the map of the
			// latest new date, and a date that reappears after another one is not in that map, so
			// get returns null and the call throws.
			for(TopMetrics topMetrics: topList) {
				java.text.Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = formatter.format(topMetrics.getTimeStamp());
				String[] ts = date.split(" ");
				if (!seenDates.contains(ts[0])) {
					if(topMap != null && !topMap.isEmpty()) {
						topMap = new HashMap<>();
					} 
					List<String> list = new ArrayList<>();
					String dt = date.replace(" ", "T");
					StringBuilder sb = new StringBuilder();
					sb.append("timezoneID:").append(topMetrics.getTimezoneId())
					.append(", OSType:").append(topMetrics.getOsType()).append(", ")
					.append(dt).append("=").append("CPU:").append(topMetrics.getCpu())
					.append(";").append("MEM:").append(topMetrics.getMemory());
					list.add(sb.toString());
					topMap = new HashMap<>();
					topMap.put(ts[0], list);
					seenDates.add(ts[0]);
					metricsList.add(topMap);
				} else {
					String dt = date.replace(" ", "T");
					StringBuilder sb = new StringBuilder();
					sb.append("timezoneID:").append(topMetrics.getTimezoneId())
					.append(", OSType:").append(topMetrics.getOsType()).append(", ")
					.append(dt).append("=").append("CPU:").append(topMetrics.getCpu())
					.append(";").append("MEM:").append(topMetrics.getMemory());
					topMap.get(ts[0]).add(sb.toString());
				}
			}
		}
		return metricsList;
	}
	
	/**
	 * Same per-date maps for one app, with rows chosen by the DAO from timestamp and timezoneId;
	 * rows of one date must again be consecutive.
	 */
	public static List<Map<String, List<String>>> buildTopMetricsByTimezone(String org, String appName, String timestamp, String timezoneId) {
		List<Map<String, List<String>>> metricsList = new ArrayList<>();
		TopMetricsDAO topMetricsDAO = M3DataDAOFactory.getTopMetricInstance();
		List<TopMetrics> topList = null;
		topList = topMetricsDAO.selectAllByDurationAndAppNameAndOrg(appName, org, timestamp, timezoneId);;
		
		Map<String, List<String>> topMap = null;
		List<String> seenDates = new ArrayList<>();
		for(TopMetrics topMetrics: topList) {
			java.text.Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = formatter.format(topMetrics.getTimeStamp());
			String[] ts = date.split(" ");
			if (!seenDates.contains(ts[0])) {
				if(topMap != null && !topMap.isEmpty()) {
					topMap = new HashMap<>();
				} 
				List<String> list = new ArrayList<>();
				String dt = date.replace(" ", "T");
				StringBuilder sb = new StringBuilder();
				sb.append("timezoneID:").append(topMetrics.getTimezoneId())
				.append(", OSType:").append(topMetrics.getOsType()).append(", ")
				.append(dt).append("=").append("CPU:").append(topMetrics.getCpu())
				.append(";").append("MEM:").append(topMetrics.getMemory());
				list.add(sb.toString());
				topMap = new HashMap<>();
				topMap.put(ts[0], list);
				seenDates.add(ts[0]);
				metricsList.add(topMap);
			} else {
				String dt = date.replace(" ", "T");
				StringBuilder sb = new StringBuilder();
				sb.append("timezoneID:").append(topMetrics.getTimezoneId())
				.append(", OSType:").append(topMetrics.getOsType()).append(", ")
				.append(dt).append("=").append("CPU:").append(topMetrics.getCpu())
				.append(";").append("MEM:").append(topMetrics.getMemory());
				topMap.get(ts[0]).add(sb.toString());
			}
		}
		return metricsList;
	}
	
	/**
	 * Groups response times by their timestamp formatted to the second in the JVM default time
	 * zone, so samples within the same second share one list; the HashMap does not keep time
	 * order.
	 */
	public static Map<String, List<Float>> buildRTMetricsByTimezone(String org, String appName, String timestamp, String timezoneId) {
		Map<String, List<Float>> filteredRTMetrics = new HashMap<>();
		ResponseTimeMetricsDAO responseTimeMetricsDAO = M3DataDAOFactory.getResponseTimeMetricsDAO();
		List<ResponseTimeMetrics> rtMetricList = responseTimeMetricsDAO.selectAllByDurationAndAppNameAndOrg(appName, org, timestamp, timezoneId);
		java.text.Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		rtMetricList.stream().forEach(rtMetrics -> {
			String time = format.format(rtMetrics.getTimeStamp());
			if(!filteredRTMetrics.containsKey(time)) {
				filteredRTMetrics.put(time, new ArrayList<>());
			}
			filteredRTMetrics.get(time).add(rtMetrics.getResponseTime());
		});
		return filteredRTMetrics;
	}
	
	public static boolean isAccessLogsEnabled() {
		ResponseTimeMetricsDAO responseTimeMetricsDAO = M3DataDAOFactory.getResponseTimeMetricsDAO();
		return responseTimeMetricsDAO.isAccessLogEnabled();
	}
	
	/**
	 * Same grouping as buildRTMetricsByTimezone, with rows picked by a start/end window instead of
	 * a single timestamp.
	 */
	public static Map<String, List<Float>> buildRTMetrics(String org, String appName, String startTime, String endTime, String timezoneId) {
		Map<String, List<Float>> filteredRTMetrics = new HashMap<>();
		ResponseTimeMetricsDAO responseTimeMetricsDAO = M3DataDAOFactory.getResponseTimeMetricsDAO();
		List<ResponseTimeMetrics> rtMetricList = responseTimeMetricsDAO.selectAllByStartEndTimeAndAppNameAndOrg(appName, org, startTime, endTime, timezoneId);
		java.text.Format format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		rtMetricList.stream().forEach(rtMetrics -> {
			String time = format.format(rtMetrics.getTimeStamp());
			if(!filteredRTMetrics.containsKey(time)) {
				filteredRTMetrics.put(time, new ArrayList<>());
			}
			filteredRTMetrics.get(time).add(rtMetrics.getResponseTime());
		});
		return filteredRTMetrics;
	}
	
	/**
	 * Summarises transactions per name: the average response time over all calls and the share of
	 * calls whose status code does not start with "2". For four calls at 100, 200, 300 and 400
	 * with one status 500, the row has average 250 and error rate 25. Rows are sorted by average
	 * response time, highest first. A failure, such as a null status code, is logged and the rows
	 * added so far are returned.
	 */
	public static List<TransactionsTableRow> buildTransactions (String org, String appName, String startTime, String endTime, String timezoneId) {
		List<TransactionsTableRow> transactions = new ArrayList<>();
		try {
			TransactionsDAO transactionsDAO = M3DataDAOFactory.getTransactionsDAO();
			List<TransactionDetails> tnxDetails = transactionsDAO.selectAllByStartEndDateAndApp(appName, org, startTime, endTime, timezoneId);
			Map<String, List<Float>> processedTransactions = new HashMap<>();
			Map<String, AtomicInteger> errorTransactions = new HashMap<>();
			tnxDetails.stream().forEach(tnx -> {
				if(processedTransactions.get(tnx.getTransactionName()) == null) {
					processedTransactions.put(tnx.getTransactionName(), new ArrayList<>());
				}
				processedTransactions.get(tnx.getTransactionName()).add(tnx.getResponseTime());
				if(!tnx.getStatusCode().startsWith("2")) {
					if(errorTransactions.get(tnx.getTransactionName()) == null) {
						errorTransactions.put(tnx.getTransactionName(), new AtomicInteger(0));
					}
					errorTransactions.get(tnx.getTransactionName()).incrementAndGet();
				}
			});
			processedTransactions.entrySet().stream().forEach(processedTnx -> {
				// The sum is taken in double and narrowed to float; each list has at least one
				// element, since it is created only when a call is added.
				float avgRT = (float)(processedTnx.getValue().stream().mapToDouble(Float::floatValue).sum() / processedTnx.getValue().size());
				float errorRate = 0f;
				AtomicInteger errorTnx = errorTransactions.get(processedTnx.getKey());
				if(errorTnx != null) {
					// The int count is cast to float before dividing, so 1 error out of 4 calls
					// gives 0.25 × 100 = 25 rather than 0.
					errorRate = (float) errorTnx.get() / processedTnx.getValue().size() * 100;
				}
				transactions.add(new TransactionsTableRow(processedTnx.getKey(), errorRate, avgRT));
			});
			transactions.sort(Comparator.comparing(TransactionsTableRow::getAvgResponseTime).reversed());
		} catch(Exception e) {
			s_logger.error("Failed to build the transactions: " + ExceptionUtil.getDetails(e));
		}
		return transactions;
	}

	/**
	 * Same per-date maps as buildTopMetricsByTimezone, with an empty time-zone id passed to the
	 * DAO.
	 */
	public static List<Map<String, List<String>>> buildTopMetricsForTimeZone(String org, String appName, String timestamp) {
		List<Map<String, List<String>>> metricsList = new ArrayList<>();
		TopMetricsDAO topMetricsDAO = M3DataDAOFactory.getTopMetricInstance();
		List<TopMetrics> topList = null;
		topList = topMetricsDAO.selectAllByDurationAndAppNameAndOrg(appName, org, timestamp, "");;
		
		Map<String, List<String>> topMap = null;
		List<String> seenDates = new ArrayList<>();
		for(TopMetrics topMetrics: topList) {
			java.text.Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = formatter.format(topMetrics.getTimeStamp());
			String[] ts = date.split(" ");
			if (!seenDates.contains(ts[0])) {
				if(topMap != null && !topMap.isEmpty()) {
					topMap = new HashMap<>();
				} 
				List<String> list = new ArrayList<>();
				String dt = date.replace(" ", "T");
				StringBuilder sb = new StringBuilder();
				sb.append("timezoneID:").append(topMetrics.getTimezoneId())
				.append(", OSType:").append(topMetrics.getOsType()).append(", ")
				.append(dt).append("=").append("CPU:").append(topMetrics.getCpu())
				.append(";").append("MEM:").append(topMetrics.getMemory());
				list.add(sb.toString());
				topMap = new HashMap<>();
				topMap.put(ts[0], list);
				seenDates.add(ts[0]);
				metricsList.add(topMap);
			} else {
				String dt = date.replace(" ", "T");
				StringBuilder sb = new StringBuilder();
				sb.append("timezoneID:").append(topMetrics.getTimezoneId())
				.append(", OSType:").append(topMetrics.getOsType()).append(", ")
				.append(dt).append("=").append("CPU:").append(topMetrics.getCpu())
				.append(";").append("MEM:").append(topMetrics.getMemory());
				topMap.get(ts[0]).add(sb.toString());
			}
		}
		return metricsList;
	}
	
	/**
	 * Same per-date maps for one app over a start/end window and time zone, loaded with
	 * selectTopMetricDetailsForAppAndOrg; rows of one date must be consecutive.
	 */
	public static List<Map<String, List<String>>> buildTopMetrics(String org, String appName, String startTime, String endTime, String timezoneId) {
		List<Map<String, List<String>>> metricsList = new ArrayList<>();
		TopMetricsDAO topMetricsDAO = M3DataDAOFactory.getTopMetricInstance();
		List<TopMetrics> topList = null;
		topList = topMetricsDAO.selectTopMetricDetailsForAppAndOrg(appName, org, startTime, endTime, timezoneId);
		
		Map<String, List<String>> topMap = null;
		List<String> seenDates = new ArrayList<>();
		for(TopMetrics topMetrics: topList) {
			java.text.Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = formatter.format(topMetrics.getTimeStamp());
			String[] ts = date.split(" ");
			if (!seenDates.contains(ts[0])) {
				if(topMap != null && !topMap.isEmpty()) {
					topMap = new HashMap<>();
				} 
				List<String> list = new ArrayList<>();
				String dt = date.replace(" ", "T");
				StringBuilder sb = new StringBuilder();
				sb.append("timezoneID:").append(topMetrics.getTimezoneId())
				.append(", OSType:").append(topMetrics.getOsType()).append(", ")
				.append(dt).append("=").append("CPU:").append(topMetrics.getCpu())
				.append(";").append("MEM:").append(topMetrics.getMemory());
				list.add(sb.toString());
				topMap = new HashMap<>();
				topMap.put(ts[0], list);
				seenDates.add(ts[0]);
				metricsList.add(topMap);
			} else {
				String dt = date.replace(" ", "T");
				StringBuilder sb = new StringBuilder();
				sb.append("timezoneID:").append(topMetrics.getTimezoneId())
				.append(", OSType:").append(topMetrics.getOsType()).append(", ")
				.append(dt).append("=").append("CPU:").append(topMetrics.getCpu())
				.append(";").append("MEM:").append(topMetrics.getMemory());
				topMap.get(ts[0]).add(sb.toString());
			}
		}
		return metricsList;
	}
	

	/**
	 * GC counterpart of buildTopMetrics(String): per app from the GC DAO, one single-key map per
	 * date with entries "timezoneID:<id>, yyyy-MM-dd'T'HH:mm:ss=TP:<tp>;PT:<pt>;OCR:<ocr>",
	 * without an OSType part. The same consecutive-date rule applies.
	 */
	public static List<Map<String, List<String>>> buildGCMetrics(String org) {
		List<Map<String, List<String>>> metricsList = new ArrayList<>();
		GCMetricsDAO gcMetricsDAO = M3DataDAOFactory.getGCMetricInstance();
		List<String> apps = M3DataDAOFactory.getGCMetricInstance().selectAllUniqueAppNames();
		for(String app: apps) {
			List<GCMetrics> gcList = null;
				gcList = gcMetricsDAO.selectAllByDurationAndAppNameAndOrg(app, org, false);
			Map<String, List<String>> gcMap = null;
			List<String> seenDates = new ArrayList<>();
			for(GCMetrics gcMetrics: gcList) {
				java.text.Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = formatter.format(gcMetrics.getTimeStamp());
				String[] ts = date.split(" ");
				if(!seenDates.contains(ts[0])) {
					if(gcMap != null && !gcMap.isEmpty()) {
						gcMap = new HashMap<>();
					}
					List<String> list = new ArrayList<>();
					String dt = date.replace(" ", "T");
					StringBuilder sb =  new StringBuilder();
					sb.append("timezoneID:").append(gcMetrics.getTimezoneId()).append(", ").append(dt).append("=").append("TP:")
					.append(gcMetrics.getThroughput())
					.append(";") 
					.append("PT:").append(gcMetrics.getPauseTime())
					.append(";OCR:") 
					.append(gcMetrics.getObjectCreationRate());
					list.add(sb.toString());
					gcMap = new HashMap<>();
					gcMap.put(ts[0], list);
					seenDates.add(ts[0]);
					metricsList.add(gcMap);
				} else {
					String dt = date.replace(" ", "T");
					StringBuilder sb = new StringBuilder();
					sb.append("timezoneID:").append(gcMetrics.getTimezoneId()).append(", ").append(dt).append("=").append("TP:")
					.append(gcMetrics.getThroughput())
					.append(";") 
					.append("PT:").append(gcMetrics.getPauseTime())
					.append(";OCR:") 
					.append(gcMetrics.getObjectCreationRate());
					gcMap.get(ts[0]).add(sb.toString());
				}
			}
		}
		return metricsList;
	}

	/**
	 * new BigDecimal(float) uses the float's exact binary value, so a half that a float cannot
	 * store exactly may round down: 2.675f is stored as 2.67499995... and becomes 2.67.
	 */
	public static BigDecimal roundToTwoDecimal(float value) {
		BigDecimal bd = new BigDecimal(value);
		BigDecimal rounded = bd.setScale(2, RoundingMode.HALF_UP);
		return rounded;
	}
	
	/**
	 * Returns 0 for "nan" in any letter case; any other value is read as kilobytes, converted into
	 * the unit BytesFormatter prefers for it and formatted by DataFormatter. A string that is not
	 * a number throws NumberFormatException to the caller.
	 */
	public static float getFormattedFloatValue(String v) {
		if("nan".equalsIgnoreCase(v)) {
			return 0;
		}
		BytesFormatter.Format preferredFormat = BytesFormatter.preferedFormat(Float.valueOf(v));
		float value = DataFormatter.decimalFormat(BytesFormatter.convertTo(Float.valueOf(v), BytesFormatter.Format.kb, preferredFormat));
		return value;
	}
}
