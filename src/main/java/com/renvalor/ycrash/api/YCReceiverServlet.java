/*
 * Receives uploads whose kind is given by the "dt" request parameter, analyzes each one by data
 * type, and writes the results into a per-incident storage directory through StoreMan. Every path
 * first copies the incoming request into a mock child request with buildChildRequest, so the
 * timestamp, OU and other parameters can be rewritten without changing the original. Thread dumps
 * and GC logs go to the thread and GC API servlets, and application logs go to the CyriZo
 * orchestrator and are summarized into ls-api-response.json. Metadata is checked and its tags are
 * moved into the notes file, and other device artifacts become RCA summaries. The handleEE* entry
 * points replay an already analyzed report through the same analyze path, a metadata packet first
 * and then the data, and then record an incident row and a report row; IncidentTracker counters
 * are bumped and mirrored into notes along the way.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.common.home.EEHomePageBuilder;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.api.GraphAPIJFreeChartResponseBuilder;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.entity.Org;
import com.renvalor.entity.Pair;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.fastthread.api.ThreadDumpAPIResponseBuilder;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.cache.CacheYcAppLogMyPattern;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.nm.entity.NativeMemoryAnalysisResult;
import com.renvalor.util.AESUtil;
import com.renvalor.util.APIKeyBuilder;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.GsonSerializationDeserialization;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.yccloud.dao.YCReportDAO;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.dao.YCIncidentsDAO;
import com.renvalor.ycrash.dao.YCIncidentsDAOFactory;
import com.renvalor.ycrash.entity.DeviceRCA;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCIncidentInfo;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.NotesParser.ErrorType;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.TagServlet;
import com.renvalor.ycrash.ui.YcAppLogMyPatternDAOServlet;
import com.renvalor.ycrash.ui.YcAppLogMyPatternServlet;
import com.renvalor.ycrash.util.AttendanceRegistryUtil;
import com.renvalor.ycrash.util.IncidentTracker;
import com.renvalor.ycrash.util.NotesUtil;
import com.renvalor.ycrash.util.YCUtil;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.ErrorCount;
import io.cyrizo.entity.FileError;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoAPIResponse;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.MyPattern;
import io.cyrizo.entity.RepeatingStatement;
import io.cyrizo.entity.TimeGapFile;
import io.cyrizo.entity.TimeGapLogLine;
import io.cyrizo.entity.YCAppLogMyPattern;
import io.cyrizo.entity.api.LogAPIResponse;
import io.cyrizo.entity.api.StatementCount;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * getWorkflow returns RCA here, and every storage directory computed below follows it, so an
 * override of getWorkflow redirects all paths at once.
 */
public class YCReceiverServlet extends BaseAPIServlet {

	private static final Logger s_logger = LogManager.getLogger(YCReceiverServlet.class);
	/**
	 * The value of this parameter selects the branch taken in analyze and in readMode.
	 */
	public static final String DATA_TYPE = "dt";
	public static final String APP_NAME_PARAM = "appName";
	/**
	 * analyze overwrites this parameter from M3FinServlet.getOrg before it computes any storage
	 * path, and computeOU prefers it over the API key.
	 */
	public static final String ORGANIZATION_UNIT = "ou";
	public static final String DEVICE = "de";
	public static final String APP_NAME = "app";
	/**
	 * When timezoneId is also present, this timestamp is normalized to UTC before storage
	 * directories are derived from it.
	 */
	public static final String TIME_STAMP = "ts";
	public static final String TIMEZONE_ID = "timezoneId";
	public static final String LOGS = "logs";
	/**
	 * This is the folder under the storage directory that holds extended data files.
	 */
	public static final String EXTENDED_DATA = "extended-data";
	public static final String LOG_NAME = "logName";
	public static final String FILE_NAME = "fileName";
	/**
	 * App-log records are stored with this extension, and getAppLogFilename strips it again.
	 */
	public static final String TEXT_FILE_EXTENSION = ".txt";
	/**
	 * This is a system property; when it is set to true, raw thread dumps and GC logs are also
	 * kept outside the RCA workflow.
	 */
	public static final String M3_DEBUG = "m3Debug";
	public static final String DEFAULT_APP_NAME = "yc";
	public static final String FIN_PACKET = "fin";
	public static final String GENERIC_ENTERPRISE = "ent";
	/**
	 * In the free offering, computeOU rejects an API key whose second part equals this value.
	 */
	public static final String GENERIC_KEY = "hh-cxn";
	/**
	 * getXMLRootElement returns this root element, and it is used for the memory-limit error
	 * response.
	 */
	public static final String XML_ROOT_ELEMENT = "ycrashReceiver";

	/**
	 * The extended data body is left unread, so analyze can copy parentRequest.getInputStream()
	 * straight to storage. Every other type is buffered into memory as lines first.
	 */
	protected PayloadReaderOne.Mode readMode(HttpServletRequest request) {
    	YCrashDataType dataType = YCrashDataType.fromText(request.getParameter(DATA_TYPE));
    	if (dataType == YCrashDataType.EXTENDED_DATA) {
    		return PayloadReaderOne.Mode.DO_NOT_READ;
    	}
    	return PayloadReaderOne.Mode.READ_TO_MEMORY;
    }

	/**
	 * This method runs only on an enterprise offering or on a dashboard or receiver cloud
	 * instance, only for a new report, and only when AppOffering.isYCrashReport is false for the
	 * request. It rebuilds the GC result as JSON with graphs and replays it as a GC upload.
	 * Exceptions are logged and never reach the caller.
	 */
	public void handleEEGCUpload(GCAnalysisResult result, String shareURL, HttpServletRequest request,
			boolean isNewReport, String tags, String timezone, String timestamp) {
		try {
			if (!AppOffering.isEnterprise() && !CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance()) {
				s_logger.info("Not EE and not cloud");
				return;
			}
			if (AppOffering.isYCrashReport(request)) {
				return;
			}

			if (!isNewReport) {
				return;
			}

			// The graphs flag is set on a copy, so the caller's request keeps its parameters.
			// buildResponse itself still receives the original request.
			MockHttpServletRequest childRequest = buildChildRequest(request);
			childRequest.setParameter("graphs", "true");
			Graphs graphs = GraphAPIJFreeChartResponseBuilder.buildGraphs(result, childRequest);
			String gcJson = (String) APIResponseBuilder.buildResponse(result, shareURL, null, AcceptType.JSON, false,
					graphs, null, request);

			// The whole JSON string becomes the single stored line, so analyze stores it without
			// running a second analysis.
			handleEEUpload(Arrays.asList(gcJson), YCrashDataType.GC, tags, request, timezone, timestamp);
		} catch (Exception e) {
			s_logger.error("Failed to build GC API JSON response: " + ExceptionUtil.getDetails(e));
		}

	}
	
	/**
	 * The gating is the same as for GC. The child request, carrying a Base64-encoded timezoneId,
	 * is what reaches handleEEUpload, so later parameter lookups there see that encoded zone.
	 */
	public void handleEENMTUpload(NativeMemoryAnalysisResult result, String shareURL, HttpServletRequest request,
			boolean isNewReport, String tags, String timezone, String timestamp) {
		try {
			if (!AppOffering.isEnterprise() && !CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance()) {
				s_logger.info("Not EE and not cloud");
				return;
			}
			if (AppOffering.isYCrashReport(request)) {
				return;
			}
			
			if (!isNewReport) {
				return;
			}
			
			MockHttpServletRequest childRequest = buildChildRequest(request);
			childRequest.setParameter("timezoneId", CodecUtil.base64Encode(GCAPIServlet.getTimeZoneId()));
			String gcJson = (String) GCAPIServlet.buildResponseNMTReport(result);
			
			handleEEUpload(Arrays.asList(gcJson), YCrashDataType.GC, tags, childRequest, timezone, timestamp);
		} catch (Exception e) {
			s_logger.error("Failed to build GC API JSON response: " + ExceptionUtil.getDetails(e));
		}
		
	}

	/**
	 * This method is also skipped when the request carries an "hh" parameter. The finally block
	 * logs the elapsed time even on the early returns.
	 */
	public void handleEEFTUpload(MultiDumpAnalysisResult comparativeResult, List<AnalysisResult> results, String shareURL,
			TopAnalysisResult topHAnalysisResult, HttpServletRequest request, boolean isNewReport, String tags
			, String timezone, String timestamp) {
		long startTime = System.currentTimeMillis();
		try {
			if (!AppOffering.isEnterprise() && !CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance()) {
				s_logger.info("Not EE and not cloud");
				return;
			}
			if (AppOffering.isYCrashReport(request) || request.getParameter("hh") != null) {
				return;
			}

			if (!isNewReport) {
				return;
			}

			// The comparative result, the per-dump results and the top -H analysis are combined
			// into one JSON document.
			String tdJson = (String) ThreadDumpAPIResponseBuilder.buildResponse(comparativeResult, results, shareURL,
					AcceptType.JSON, request, topHAnalysisResult);

			handleEEUpload(Arrays.asList(tdJson), YCrashDataType.THREAD_DUMP, tags, request, timezone, timestamp);
		} catch (Exception e) {
			s_logger.error("Failed to build Threadump API JSON response: " + ExceptionUtil.getDetails(e));
		}finally {
			s_logger.info("handleEEFTUpload took: "+(System.currentTimeMillis() - startTime) + " (ms)");
		}

	}

	/**
	 * The replay happens in two steps. First a "meta" packet built from host, app name and tags
	 * goes through analyze, so metadata and tags reach the notes. Then the data type itself is
	 * sent with its analysis counters bumped. The device falls back to the part of
	 * LCFilter.getHostPort() before the first "-", so "node1-8080" gives "node1". Request tags
	 * come before the caller's tag, for example "prod,GC". Failures are logged and the incident
	 * row is then not written.
	 */
	private void handleEEUpload(List<String> rawDumpLines, YCrashDataType dataType, String tag,
			HttpServletRequest parentRequest, String timezone, String timestamp) {

		try {
			String de = StringUtil.isValid(parentRequest.getParameter("host"))
					? parentRequest.getParameter("host")
					: LCFilter.getHostPort().split("-")[0];
			String appName = StringUtil.isValid(parentRequest.getParameter(APP_NAME_PARAM))
					? parentRequest.getParameter(APP_NAME_PARAM)
					: appName(dataType);
			String tags = StringUtil.isValid(parentRequest.getParameter("tags"))
					? parentRequest.getParameter("tags") + "," + tag
					: tag;

			MockHttpServletRequest request = buildChildRequest(parentRequest);

			// The child already holds the parent's ts when one exists, so the caller's timestamp
			// is only filled in when the parent has none.
			if(!StringUtil.isValid(parentRequest.getParameter(TIME_STAMP))) {
				request.setParameter(TIME_STAMP, timestamp);
			}
			
			request.setParameter(DEVICE, de);
			request.setParameter(DATA_TYPE, "meta");
			// getAPIKey may prefix the key with the default OU and "@", so the child carries an
			// explicit, OU-qualified key.
			request.setParameter("apiKey", getAPIKey(parentRequest));
			analyze(null, null, buildMetaDataForCoolTools(de, appName, tags, request, timezone, timestamp), request,
					null, null, null, null, false);

			// Only these three types send a second packet. Any other type stops after the metadata
			// packet.
			switch (dataType) {
			case THREAD_DUMP:
				request.setParameter(DATA_TYPE, dataType.getText());
				writeAnalysisCount(request, false, "TD");
				// The lines are passed as processedLines with null dumpLines, so analyze stores
				// the supplied JSON and only updates notes, without calling the thread or GC
				// servlets again.
				analyze(null, null, null, request, null, null, null, null, false, rawDumpLines);
				break;

			case GC:
				request.setParameter(DATA_TYPE, dataType.getText());
				writeAnalysisCount(request, false, "GC");
				analyze(null, null, null, request, null, null, null, null, false, rawDumpLines);
				break;

			case APP_LOG:
				request.setParameter(DATA_TYPE, dataType.getText());
				writeAnalysisCount(request, false, "AL");
				// Because processedLines is not null, the CyriZo analysis and summary are skipped
				// and the raw log lines are stored directly.
				analyze(null, null, rawDumpLines, request, null, null, null, null, false, rawDumpLines);
				break;

			}

			// The parent's ts is preferred over the caller's timestamp. The UTC result is set on
			// the child so that the storage directory and the incident month below agree.
			String UTCTimestamp = TimeNormalizer.normalizeTimestamp(
					StringUtil.isValid(parentRequest.getParameter(TIME_STAMP)) ? parentRequest.getParameter(TIME_STAMP)
							: timestamp,
					parentRequest.getParameter(TIMEZONE_ID));
			request.setParameter(TIME_STAMP, UTCTimestamp);

			YCIncidentsDAO ycIncidentsDAO = YCIncidentsDAOFactory.getYCIncidentsDAO();
			// createAt supplies the year and month for the incident key, formed as "year-" plus
			// YCUtil.getObsoluteValue of the month.
			LocalDateTime createAt = YCFinServlet.getCreateAt(UTCTimestamp);
			StoreMan storeMan = StoreMan.getInstance(request);
			String dir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			s_logger.info("Storage Dir: "+dir);
			// The incident row records the OU, the month key, the raw timestamp, app name, device,
			// tags, the RCA directory, the zone, and whether the notes flag an application error.
			YCIncidentInfo ycIncidentInfo = new YCIncidentInfo(computeOU(request),
					createAt.getYear() + "-" + YCUtil.getObsoluteValue(createAt.getMonthValue()), timestamp, appName,
					de, tags, false, dir, "", createAt, timezone, storeMan.readNotes(dir).isAppError());
			ycIncidentsDAO.insertIncidentInfo(ycIncidentInfo);
			
			// This writes a report row only on receiver or dashboard instances, and it returns
			// quietly elsewhere.
			insertYcReportData(request);
			
		} catch (Exception e) {
			s_logger.error(
					"Failed to handle the upload. Data will not be saved in calendar: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The trimmed log summary is written first and the lines are replayed afterwards. A failure
	 * while writing the summary is logged inside the helper and does not stop the replay.
	 */
	public void handleEEUpload(List<String> rawDumpLines, YCrashDataType dataType, String tags,
			HttpServletRequest parentRequest, String timezone, String timestamp, LogAPIResponse response,
			StringBuilder storageDir, StoreMan storeMan, String fileName) {
		try {
			writeTrimmedResponseForAppIssues(response, fileName, timestamp, storageDir, storeMan);
			handleEEUpload(rawDumpLines, dataType, tags, parentRequest, timezone, timestamp);

		} catch (Exception e) {
			s_logger.error("Failed in overloaded handleEEUpload(): " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The result is the last path segment with every ".txt" removed, so "/var/log/server.txt"
	 * gives "server". A name without "/" is kept whole, because lastIndexOf returns -1 and the
	 * substring starts at 0.
	 */
	public static String getAppLogFilename(String log) {
		return log.substring(log.lastIndexOf("/") + 1, log.length()).replace(TEXT_FILE_EXTENSION, "");
	}

	/**
	 * An API response is trimmed to at most five entries per section and merged into
	 * ls-api-response.json under fileName. Errors are ordered serious first and then by count,
	 * highest first. For example, (A, serious, 2), (B, 10) and (C, serious, 7) become C, A, B.
	 */
	private void writeTrimmedResponseForAppIssues(LogAPIResponse response, String fileName, String timestamp,
			StringBuilder storageDir, StoreMan storeMan) {
		try {
			List<ErrorCount> topErrors = null;
			if (response.getErrorAnalytics() != null && !response.getErrorAnalytics().isEmpty()) {
				topErrors = response.getErrorAnalytics().stream()
						.sorted(Comparator.comparing((io.cyrizo.entity.api.Error e) -> !e.isSerious()) // serious errors first
								.thenComparing(e -> -e.getCount())) // then by count DESC
						.limit(5) // take top 5 after sorting
						.map(e -> {
							ErrorCount errorCount = new ErrorCount(e.getError(), e.getCount(), e.isSerious());
							errorCount.setStacktrace(e.getStacktrace());
							return errorCount;
						})
						.collect(Collectors.toList());
			}

			List<MyPattern> myPatterns = null;
			if (response.getMyPatterns() != null && !response.getMyPatterns().isEmpty()) {
				List<StatementCount> statementCounts = response.getMyPatterns();
				Map<String, Integer> combinedPatterns = new HashMap<>();

				for (StatementCount statementCount : statementCounts) {
					// When two statements share a matching pattern, the later count overwrites the
					// earlier one.
					combinedPatterns.put(statementCount.getMatchingPattern(), statementCount.getCount());
				}

				// Only one MyPattern is built, because writeTopErrorsToJson reads just the first
				// element of the list.
				myPatterns = Collections.singletonList(new MyPattern(fileName, combinedPatterns));
			}

			// The response's repeats and gaps are already sorted, most and longest first.
			List<ErrorCount> repeats = response.getRepeatingPatterns() == null ? null
					: response.getRepeatingPatterns().stream().limit(5)
							.map(s -> new ErrorCount(s.getMatchingPattern(), s.getCount(), false))
							.collect(Collectors.toList());
			// The gaps are taken in the order the response gives them, and only the first five are
			// kept.
			List<TimeGapLogLine> timeGaps = response.getTimeGaps() == null ? null
					: response.getTimeGaps().stream().limit(5).collect(Collectors.toList());

			writeTopErrorsToJson(fileName, topErrors, storeMan, storageDir, myPatterns, repeats, timeGaps);

		} catch (Exception e) {
			s_logger.error("Failed to write trimmed ls-api-response.json: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * This builds the same summary as above, but from a CyriZo analysis, using the table-view or
	 * text-view analytics depending on getCyriZoView. Exception groups are ordered serious first
	 * and then by summed count. Each group's entries are sorted the same way, then all entries are
	 * flattened and cut to five, so one large group can fill every slot.
	 */
	public void writeApplogErrors(HttpServletRequest request, StringBuilder storageDir, StoreMan storeMan,
			CyriZo cyriZo, String fileName) {
		try {
			String appLogFilename = getAppLogFilename(fileName);

			Map<String, List<ErrorAnalytics>> topErrors = cyriZo
					.getCyriZoView() == CyriZoView.TABLE_VIEW
							? cyriZo.getTableViewLogAnalytics().getTopErrorAnalytics()
							: cyriZo.getTextViewLogAnalytics().getTopErrorAnalytics();

			final int LIMIT = 5;
			List<ErrorCount> errorCounts = new ArrayList<>();

			if (topErrors != null && !topErrors.isEmpty()) {
				List<Map.Entry<String, List<ErrorAnalytics>>> sortedEntries = new ArrayList<>(topErrors.entrySet());

				// For example, X = {serious 3}, Y = {10} and Z = {1, 1} order as X (serious), then
				// Y (sum 10), then Z (sum 2).
				sortedEntries.sort((a, b) -> {
					boolean aSerious = a.getValue().stream().anyMatch(ErrorAnalytics::isSerious);
					boolean bSerious = b.getValue().stream().anyMatch(ErrorAnalytics::isSerious);
					if (aSerious && !bSerious)
						return -1;
					if (!aSerious && bSerious)
						return 1;

					int aCount = a.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum();
					int bCount = b.getValue().stream().mapToInt(ErrorAnalytics::getCount).sum();
					return Integer.compare(bCount, aCount);
				});

				for (Map.Entry<String, List<ErrorAnalytics>> e : sortedEntries) {
					String exceptionKey = e.getKey();
					List<ErrorAnalytics> list = e.getValue();
					if (list == null || list.isEmpty())
						continue;

					// The list is sorted in place, so the CyriZo analytics passed in are reordered
					// as well.
					list.sort((ea1, ea2) -> {
						if (ea1.isSerious() && !ea2.isSerious())
							return -1;
						if (!ea1.isSerious() && ea2.isSerious())
							return 1;
						return Integer.compare(ea2.getCount(), ea1.getCount());
					});

					for (ErrorAnalytics ea : list) {
						int count = ea.getCount();
						boolean isSerious = ea.isSerious();
						// The trimmed first stacktrace line replaces the group key as the message
						// when it is present and non-blank.
						String errorMessage = exceptionKey;
						List<String> st = ea.getStacktrace();
						if (st != null && !st.isEmpty()) {
							String first = st.get(0);
							if (first != null && !first.trim().isEmpty()) {
								errorMessage = first.trim();
							}
						}
						ErrorCount errorCount = new ErrorCount(errorMessage, count, isSerious);
						errorCount.setStacktrace(st);
						errorCounts.add(errorCount);
					}
				}

				if (errorCounts.size() > LIMIT) {
					errorCounts = new ArrayList<>(errorCounts.subList(0, LIMIT));
				}
			}

			// The org's cached patterns are matched against the CyriZo result, and an entry is
			// added only when at least one pattern matched.
			int orgId = YcAppLogMyPatternDAOServlet.getOrgId(request);
			List<YCAppLogMyPattern> allPatternRecords = CacheYcAppLogMyPattern.getAppLogMyPatterns(orgId);
			List<MyPattern> myPatterns = new ArrayList<>();
			if (allPatternRecords != null) {
				Map<String, Integer> cyriZoRecords = YcAppLogMyPatternServlet.cyriZoRecords(cyriZo,
						allPatternRecords);
				if (cyriZoRecords != null && !cyriZoRecords.isEmpty()) {
					myPatterns.add(new MyPattern(appLogFilename, cyriZoRecords));
				}
			}

			LogAnalytics logAnalytics = cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW
					? cyriZo.getTableViewLogAnalytics() : cyriZo.getTextViewLogAnalytics();
			// Duplicate statements are HTML-unescaped, and the five most frequent are kept.
			List<ErrorCount> repeats = logAnalytics.getDuplicatePattern() == null ? null
					: logAnalytics.getDuplicatePattern().entrySet().stream()
							.sorted((a, b) -> Integer.compare(b.getValue(), a.getValue())).limit(LIMIT)
							.map(e -> new ErrorCount(StringEscapeUtils.unescapeHtml4(e.getKey()), e.getValue(), false))
							.collect(Collectors.toList());
			// Unlike the API-response path, gaps here are sorted by gap length, longest first,
			// before the top five are taken.
			List<TimeGapLogLine> timeGaps = logAnalytics.getTimeGapLog() == null ? null
					: logAnalytics.getTimeGapLog().stream()
							.sorted((a, b) -> Long.compare(b.getGapTimeInSeconds(), a.getGapTimeInSeconds())).limit(LIMIT)
							.collect(Collectors.toList());

			// An empty error list skips the error section, but zero is still written as the
			// app-log error count in the notes.
			writeTopErrorsToJson(appLogFilename, (errorCounts != null && !errorCounts.isEmpty()) ? errorCounts : Collections.emptyList(), storeMan, storageDir,
					myPatterns, repeats, timeGaps);

		} catch (Exception e) {
			s_logger.error("Failed to write app log errors: " + ExceptionUtil.getDetails(e));
		}
	}


	/**
	 * This is a read-modify-write of the single-line JSON file in storageDir, which must end with
	 * a separator because the file name is appended directly. Existing sections are loaded, and
	 * each non-empty new section is added under a name that is unique across all four sections.
	 * The number of errors is then written to the notes.
	 */
	public static void writeTopErrorsToJson(String fileName, List<ErrorCount> errorCounts, StoreMan storeMan,
			StringBuilder storageDir, List<MyPattern> myPatterns, List<ErrorCount> repeatingStatements,
			List<TimeGapLogLine> timeGaps) {
		try {
			String finalStoragePath = storageDir.toString() + "ls-api-response.json";
			Gson gson = GsonSerializationDeserialization.createGsonWithLocalDateTimeSupport();
			CyriZoAPIResponse response = new CyriZoAPIResponse();

			// Only the first line is parsed, matching the single-line format written below. A
			// missing or empty file starts a new response.
			if (storeMan.doesFileExist(finalStoragePath)) {
				List<String> lines = storeMan.read(finalStoragePath);
				if (lines != null && !lines.isEmpty()) {
					response = gson.fromJson(lines.get(0), CyriZoAPIResponse.class);
				}
			}

			if (response.getFileErrors() == null) {
				response.setFileErrors(new ArrayList<>());
			}
			if (response.getMyPatterns() == null) {
				response.setMyPatterns(new ArrayList<>());
			}
			if (response.getRepeatingStatements() == null) {
				response.setRepeatingStatements(new ArrayList<>());
			}
			if (response.getTimeGapFiles() == null) {
				response.setTimeGapFiles(new ArrayList<>());
			}
			
			// Names are gathered from every section, so a second upload of "server" becomes
			// "server1" rather than replacing the first.
			Set<String> existingNames = new HashSet<>();
			for (FileError fe : response.getFileErrors()) {
				existingNames.add(fe.getFileName());
			}
			for (MyPattern mp : response.getMyPatterns()) {
				existingNames.add(mp.getFileName());
			}
			for (RepeatingStatement rs : response.getRepeatingStatements()) {
				existingNames.add(rs.getFileName());
			}
			for (TimeGapFile tg : response.getTimeGapFiles()) {
				existingNames.add(tg.getFileName());
			}

			// For example, with "server" and "server1" already present, the new entries go under
			// "server2".
			String uniqueFileName = generateUniqueFileName(fileName, existingNames);
			if (errorCounts != null && !errorCounts.isEmpty()) {
				response.getFileErrors().removeIf(f -> f.getFileName().equals(uniqueFileName));
				response.getFileErrors().add(new FileError(uniqueFileName, errorCounts));
			}
			if (myPatterns != null && !myPatterns.isEmpty()) {
				response.getMyPatterns().removeIf(p -> p.getFileName().equals(uniqueFileName));
				response.getMyPatterns().add(new MyPattern(uniqueFileName, myPatterns.get(0).getMyPattern()));
			}
			if (repeatingStatements != null && !repeatingStatements.isEmpty()) {
				response.getRepeatingStatements().removeIf(r -> r.getFileName().equals(uniqueFileName));
				response.getRepeatingStatements().add(new RepeatingStatement(uniqueFileName, repeatingStatements));
			}
			if (timeGaps != null && !timeGaps.isEmpty()) {
				response.getTimeGapFiles().removeIf(t -> t.getFileName().equals(uniqueFileName));
				response.getTimeGapFiles().add(new TimeGapFile(uniqueFileName, timeGaps));
			}
			// The whole response is written back as one JSON line, replacing the previous file.
			storeMan.create(finalStoragePath, Arrays.asList(gson.toJson(response)));

			// A null error list counts as zero in the notes.
			int errorCountSize = errorCounts != null ? errorCounts.size() : 0;
			NotesUtil.writeErrorCountToNotes(storeMan, ErrorType.APPLOG_ERROR, errorCountSize, storageDir);
		} catch (Exception e) {
			s_logger.error("Failed to write error summary JSON: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Digits are appended with no separator until a free name is found: "app" taken and "app1"
	 * taken gives "app2". The chosen name is added to the set, so later calls with the same set
	 * keep getting fresh names.
	 */
	private static String generateUniqueFileName(String baseName, Set<String> existingNames) {
		if (!existingNames.contains(baseName)) {
			existingNames.add(baseName);
			return baseName;
		}

		int counter = 1;
		String newName;
		do {
			newName = baseName + counter;
			counter++;
		} while (existingNames.contains(newName));

		existingNames.add(newName);
		return newName;
	}

	/**
	 * This reads the current IncidentTracker counters and increments them. A top-analyzer upload
	 * bumps DC. Any other upload bumps IC, the all-teams IC and JC, and then the per-type counter
	 * for "GC", "TD", "HD" or "AL"; any other code changes no type counter. The counters are
	 * stored back, and the DC or JC line plus the all-teams IC line are appended to the notes. For
	 * example, JC 2 and team IC 4 append lines with 3 and 5.
	 */
	public void writeAnalysisCount(HttpServletRequest parentRequest, boolean isTopAnalyzer, String dataType)
			throws Exception {
		MockHttpServletRequest request = buildChildRequest(parentRequest);

		// The timestamp is normalized the same way analyze does it, so both resolve the same
		// storage directory. Top-analyzer uploads keep their timestamp as given.
		if (StringUtil.isValid(parentRequest.getParameter(TIMEZONE_ID))
				&& !StringUtil.isValid(request.getParameter("top-analyzer"))) {
			String UTCTimestamp = TimeNormalizer.normalizeTimestamp(parentRequest.getParameter(TIME_STAMP),
					parentRequest.getParameter(TIMEZONE_ID));
			request.setParameter(TIME_STAMP, UTCTimestamp);
		}

		StoreMan storeMan = StoreMan.getInstance(request);
		StringBuilder storageDir = storeMan.computeStorageDir(request, getWorkflow());
		IncidentTracker incidentTrackerForAllTeams = IncidentTracker.getTeamsIC(request, null);
		IncidentTracker incidentTracker = IncidentTracker.getIC(request, null);

		int teamsIC = incidentTrackerForAllTeams.getIC();
		int IC = incidentTracker.getIC();
		int DC = incidentTracker.getDC();
		int JC = incidentTracker.getJC();
		int GC = incidentTracker.getGC();
		int TD = incidentTracker.getTD();
		int HD = incidentTracker.getHD();
		int AL = incidentTracker.getAL();

		List<String> notes = new ArrayList<>();
		if (isTopAnalyzer) {
			// IC and the all-teams IC stay unchanged here, but the IC line is still written with
			// the current team count.
			notes.add(ErrorType.DC.getError() + "=" + ++DC);
		} else {
			IC++;
			teamsIC++;
			notes.add(ErrorType.JC.getError() + "=" + ++JC);
		}
		notes.add(ErrorType.IC.getError() + "=" + teamsIC);

		switch (dataType) {
		case "GC":
			GC++;
			break;

		case "TD":
			TD++;
			break;

		case "HD":
			HD++;
			break;

		case "AL":
			AL++;
			break;
		}

		IncidentTracker.setIC(IC, DC, JC, GC, TD, HD, AL, request);
		// These lines are appended, so older DC, JC and IC lines stay in the notes.
		// updateAnalysisCountInNotes is the method that replaces them.
		storeMan.createOrAppend(storageDir + (YCrashDataType.NOTES.fileName()), notes);

	}

	/**
	 * This delegates with processedLines set to null, so every type gets its full fresh analysis.
	 */
	@Override
	public Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request,
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits)
			throws Exception {
		return analyze(filePath, fileName, dumpLines, request, authData, origin, acceptType, xmlRootElement,
				isNormalizedUnits, null);
	}

	/**
	 * An error JSON built from the exception message is stored where the crash record would go, so
	 * later reads find the error instead of data. A failure here is only logged.
	 */
	@Override
	protected void handleMemoryLimitError(Exception e, HttpServletRequest request, HttpServletResponse response) {
		try {
			YCrashDataType dataType = getDataType(request);
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder storageDir = storeMan.computeStorageDir(request, getWorkflow());
			s_logger.info("StorageDir: " + storageDir.toString() + ", dataType: " + dataType.getText());

			String errorJSON = (String) APIResponseBuilder.buildErrorResponse("", e.getMessage(),
					acceptType(request), getXMLRootElement());

			String storageFilePath = computeCrashRecordFilePath(storageDir, dataType, storeMan.separator(), request);

			storeMan.create(storageFilePath, Arrays.asList(errorJSON));

		} catch (Exception exp) {
			s_logger.error("Failed to write the memory limit error to storage: " + ExceptionUtil.getDetails(exp));
		}
	}

	/**
	 * The request is copied, ts is normalized to UTC when a zone is given, the OU is resolved, and
	 * the storage directory is computed. Per-type processing then yields processedLines, which are
	 * written to the crash record path; extended data is streamed from the request instead. The
	 * method returns JSON true, the normalized timestamp for top-analyzer requests, or false for
	 * rejected metadata or any exception.
	 */
	protected Object analyze(String filePath, String fileName, List<String> rawDumpLines,
			HttpServletRequest parentRequest, AuthData authData, String origin, AcceptType acceptType,
			String xmlRootElement, boolean isNormalizedUnits, List<String> processedLines) throws Exception {
		try {
			MockHttpServletRequest request = buildChildRequest(parentRequest);
			if (StringUtil.isValid(parentRequest.getParameter(TIMEZONE_ID))) {
				String UTCTimestamp = TimeNormalizer.normalizeTimestamp(parentRequest.getParameter(TIME_STAMP),
						parentRequest.getParameter(TIMEZONE_ID));
				request.setParameter(TIME_STAMP, UTCTimestamp);
			}

			// The StoreMan here is built for the request's org rather than taken from
			// StoreMan.getInstance.
			StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
			// The OU must be set before computeStorageDir, because the directory is derived from
			// it.
			request.setParameter(ORGANIZATION_UNIT, M3FinServlet.getOrg(request, storeMan));

			YCrashDataType dataType = getDataType(request);
			StringBuilder storageDir = storeMan.computeStorageDir(request, getWorkflow());
			s_logger.info("StorageDir: " + storageDir.toString() + ", dataType: " + dataType.getText());

			switch (dataType) {
			case THREAD_DUMP:
				if (processedLines == null) {
					// Only the text before the first dot is kept and ".out" is added: "dump.txt"
					// gives "dump.out", and "a.b.txt" gives "a.out". A missing name falls back to
					// the agent file name.
					fileName = StringUtil.isValid(fileName) ? fileName.split("\\.")[0] + ".out"
							: dataType.agentFileName();
					String rawRecordStorageFilePath = computeCrashRawRecordFilePath(storageDir, dataType, request,
							fileName);
					// The raw dump is stored only for the RCA workflow or when m3Debug is true.
					// Analysis runs either way.
					if (getWorkflow() == Workflow.RCA || isM3DebugConfigured()) {
						storeMan.create(rawRecordStorageFilePath, rawDumpLines);
					}
					// Analysis receives the agent file name, not the uploaded name used for the
					// raw copy.
					processedLines = doThreadDumpAnalysis(rawRecordStorageFilePath, dataType.agentFileName(),
							rawDumpLines, request, authData, origin, acceptType, xmlRootElement, isNormalizedUnits);
				}
				MetaData metadata = storeMan.readMetaData(storageDir.toString());
				// The app name comes from metadata stored earlier in the same directory, or is
				// empty when there is none.
				NotesUtil.writeTDErrorCount(storeMan, processedLines, storageDir, request, metadata != null ? metadata.getAppName() : "");
				break;

			case GC:
				if (processedLines == null) {
					// GC follows the same naming rule as thread dumps but with ".log", so "gc.txt"
					// gives "gc.log".
					fileName = StringUtil.isValid(fileName) ? fileName.split("\\.")[0] + ".log"
							: dataType.agentFileName();
					String rawRecordStorageFilePath = computeCrashRawRecordFilePath(storageDir, dataType, request,
							fileName);
					if (getWorkflow() == Workflow.RCA || isM3DebugConfigured()) {
						storeMan.create(rawRecordStorageFilePath, rawDumpLines);
					}
					processedLines = doGCAnalysis(rawRecordStorageFilePath, dataType.agentFileName(), rawDumpLines,
							request, authData, origin, acceptType, xmlRootElement, isNormalizedUnits);
				}
				NotesUtil.writeGCErrorCount(storeMan, processedLines, storageDir);
				break;

			case APP_LOG:
				if (processedLines == null) {
					// The log name loses its last extension, so "server.log" gives "server".
					String logFileName = computeLogFileName(request.getParameter(LOG_NAME));
					CyriZo cyriZo = CyriZoOrchestrator.analyzeWithSessionManagement(parentRequest, logFileName,
							rawDumpLines, request.getParameter(TIME_STAMP));
					// The summary is written only for a fresh analysis. Replayed lines skip both
					// CyriZo and the summary.
					writeApplogErrors(request, storageDir, storeMan, cyriZo, logFileName);
				}
				processedLines = rawDumpLines;
				break;

			case META_DATA:
				// A single line that fails SecurityUtil.isSecureInput rejects the whole packet,
				// and nothing is stored.
				if (!validateMetaData(rawDumpLines)) {
					return new Gson().toJson(Boolean.FALSE);
				}
				processedLines = rawDumpLines;
				// Tag lines are removed from the list in place, so the stored metadata file has no
				// tags line.
				writeAgentTagsToNotes(storeMan, processedLines, storageDir);
				break;

			default:
				// In this default branch, every other type is processed as a device artifact. A
				// TOP upload with top-analyzer outside M3 also bumps the DC count and creates an
				// incident with app name "Top-Upload" and tag "manual upload", taking its zone
				// from the stored metadata.
				YCrashResult rcaResults = dataType.processDeviceArtifacts(rawDumpLines, request);
				if (dataType == YCrashDataType.TOP && getWorkflow() != Workflow.M3
						&& StringUtil.isValid(request.getParameter("top-analyzer"))) {
					writeAnalysisCount(request, true, "top");
					YCIncidentsDAO ycIncidentsDAO = YCIncidentsDAOFactory.getYCIncidentsDAO();
					LocalDateTime createAt = YCFinServlet.getCreateAt(request.getParameter(TIME_STAMP));
					String dir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
					YCIncidentInfo ycIncidentInfo = new YCIncidentInfo(computeOU(request),
							createAt.getYear() + "-" + YCUtil.getObsoluteValue(createAt.getMonthValue()),
							request.getParameter(TIME_STAMP), "Top-Upload", request.getParameter(DEVICE),
							"manual upload", false, dir, "", createAt,
							storeMan.readMetaData(dir).getTimeZone(),
							storeMan.readNotes(dir).isAppError());
					ycIncidentsDAO.insertIncidentInfo(ycIncidentInfo);
					insertYcReportData(request);
				}

				storeDeviceProblems(rcaResults, storageDir, request, storeMan, dataType);
				processedLines = rawDumpLines;

				break;

			}

			// For uploads from the report page, the counters in the notes are replaced rather than
			// appended.
			if (StringUtil.isValid(request.getParameter("fromReportPage"))) {
				updateAnalysisCountInNotes(storageDir, request, storeMan, dataType);
			}

			// The path depends on pid, the data type, an optional file name, and, for app logs, on
			// which files already exist.
			String storageFilePath = computeCrashRecordFilePath(storageDir, dataType, storeMan.separator(), request);

			int lineCount = processedLines != null ? processedLines.size() : 0;
			s_logger.info(lineCount + " lines will be written in to: " + storageFilePath.toString());

			if (dataType == YCrashDataType.EXTENDED_DATA) {
				// The body is read from the original request, since readMode left it unread.
				storeMan.create(storageFilePath, parentRequest.getInputStream());
			} else {
				storeMan.create(storageFilePath, processedLines);
			}

			// Top-analyzer callers get the normalized timestamp back, which identifies where the
			// upload was stored.
			if (StringUtil.isValid(request.getParameter("top-analyzer"))) {
				return new Gson().toJson(request.getParameter(TIME_STAMP));
			}
			return new Gson().toJson(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to received data: " + ExceptionUtil.getDetails(e));
			return new Gson().toJson(Boolean.FALSE);
		}

	}

	/**
	 * This is true only when the property is set and Boolean.valueOf reads it as "true", ignoring
	 * case.
	 */
	private boolean isM3DebugConfigured() {
		if(StringUtil.isValid(System.getProperty(M3_DEBUG))) {
			return Boolean.valueOf(System.getProperty(M3_DEBUG));
		}
		return Boolean.FALSE;
	}

	/**
	 * A null result stores nothing. The problem count goes into the notes when the type's text
	 * maps to an ErrorType. Danger and warning summaries are stored only when they are non-empty,
	 * and the JSON is appended to the RCA file, so each device type adds its own line.
	 */
	private void storeDeviceProblems(YCrashResult result, StringBuilder storageDir, HttpServletRequest request,
			StoreMan storeMan, YCrashDataType dataType) {
		if (result == null) {
			return;
		}
		ErrorType errorType = ErrorType.fromText(dataType.getText());
		if (errorType != null) {
			NotesUtil.writeErrorCountToNotes(storeMan, errorType, result.getRcaReport().getProblemCounter(),
					storageDir);
		}

		DeviceRCA rca = new DeviceRCA();
		rca.setReportType(dataType);
		List<String> dangerContents = result.getRcaReport().buildRCAProblemSummary();
		if (dangerContents != null && dangerContents.size() != 0) {
			rca.setDangerStatements(dangerContents);
		}

		List<String> warningContents = result.getRcaReport().buildRCAWarningSummary();
		if (warningContents != null && warningContents.size() != 0) {
			rca.setWarningStatements(warningContents);
		}

		String json = new Gson().toJson(rca);
		String storageFilePath = computeCrashRecordFilePath(storageDir, YCrashDataType.RCA, storeMan.separator(),
				request);

		storeMan.createOrAppend(storageFilePath, Arrays.asList(json));
	}

	/**
	 * This works like writeAnalysisCount, but device logs bump DC and others bump IC and JC, and
	 * only the lowercase codes "gc", "td" and "hd" raise a type counter. The IC line uses the
	 * tracker's own IC, not the all-teams count. The older matching lines are then replaced in the
	 * notes instead of appended.
	 */
	public void updateAnalysisCountInNotes(StringBuilder storageDir, HttpServletRequest request, StoreMan storeMan,
			YCrashDataType dataType) {
		try {
			IncidentTracker incidentTracker = IncidentTracker.getIC(request, null);
			int IC = incidentTracker.getIC();
			int DC = incidentTracker.getDC();
			int JC = incidentTracker.getJC();
			int GC = incidentTracker.getGC();
			int TD = incidentTracker.getTD();
			int HD = incidentTracker.getHD();
			int AL = incidentTracker.getAL();
			List<String> notes = new ArrayList<String>();
			if (dataType.isDeviceLogs()) {
				notes.add(ErrorType.DC.getError() + "=" + ++DC);
			} else {
				IC++;
				notes.add(ErrorType.JC.getError() + "=" + ++JC);
			}
			notes.add(ErrorType.IC.getError() + "=" + IC);

			switch (dataType.getText()) {
			case "gc":
				GC++;
				break;

			case "td":
				TD++;
				break;

			case "hd":
				HD++;
				break;

			}

			StringBuilder notesDir = new StringBuilder(storageDir).append(YCrashDataType.NOTES.fileName());
			List<String> readNotes = storeMan.read(notesDir.toString());
			// Lines are matched by substring against the ErrorType text. Every existing DC or JC
			// line for this kind, and every IC line, is dropped before the new ones are added.
			for (Iterator<String> iterator = readNotes.iterator(); iterator.hasNext();) {
				String line = iterator.next();
				if (dataType.isDeviceLogs() && line.contains(ErrorType.DC.getError())) {
					iterator.remove();
				}
				if (!dataType.isDeviceLogs() && line.contains(ErrorType.JC.getError())) {
					iterator.remove();
				}
				if (line.contains(ErrorType.IC.getError())) {
					iterator.remove();
				}
			}
			readNotes.addAll(notes);

			IncidentTracker.setIC(IC, DC, JC, GC, TD, HD, AL, request);
			// The notes file is rewritten as a whole with the filtered lines followed by the new
			// counters.
			storeMan.create(notesDir.toString(), readNotes);

		} catch (Exception e) {
			s_logger.error("Failed to update analysis count in notes: " + ExceptionUtil.getDetails(e));
		}
	}

	public Workflow getWorkflow() {
		return Workflow.RCA;
	}

	/**
	 * This builds the six key=value lines that the META_DATA branch of analyze checks and stores.
	 * processId is fixed at 0. Request tags are added after the given tags, so "x" with request
	 * tags "y" gives "x,y".
	 */
	public List<String> buildMetaDataForCoolTools(String de, String appName, String tags,
			HttpServletRequest request, String timezone, String timestamp) {
		List<String> metainfo = new ArrayList<String>();
		// A missing timezone becomes an empty value rather than "null".
		timezone = StringUtil.isValid(timezone) ? timezone : "";
		tags = StringUtil.isValid(request.getParameter("tags")) ? tags + "," + request.getParameter("tags") : tags;
		metainfo.add("hostName=" + de);
		metainfo.add("processId=0");
		metainfo.add("appName=" + appName);
		metainfo.add("tags=" + tags);
		metainfo.add("timestamp=" + timestamp);
		metainfo.add("timezone=" + timezone);

		return metainfo;
	}

	/**
	 * Unlike the overload above, this one ignores request tags and falls back to the per-type
	 * default app name when appName is invalid.
	 */
	public List<String> buildMetaDataForCoolTools(String de, YCrashDataType dataType, String tags, String appName, String timezone, String timestamp) {
		List<String> metainfo = new ArrayList<String>();
		timezone = StringUtil.isValid(timezone) ? timezone : "";
		metainfo.add("hostName=" + de);
		metainfo.add("processId=0");
		metainfo.add("appName=" + (StringUtil.isValid(appName) ? appName : appName(dataType)));
		metainfo.add("tags=" + tags);
		metainfo.add("timestamp=" + timestamp);
		metainfo.add("timezone=" + timezone);

		return metainfo;
	}

	/**
	 * Each upload type has its own default app name. Any other type gets an empty string.
	 */
	public String appName(YCrashDataType dataType) {
		switch (dataType) {
		case THREAD_DUMP:
			return "fastThread-upload";

		case GC:
			return "gceasy-upload";

		case APP_LOG:
			return "applog-upload";
			
		case HEAP_DUMP:
			return "HeapHero-upload";

		}

		return "";
	}

	/**
	 * An explicit "ou" parameter wins. Otherwise the first part of the key pair from extractOUKey
	 * is used, and null is returned when there is no key. IllegalAccessError is an Error, so it
	 * passes through the catch (Exception) blocks in this class.
	 */
	public static String computeOU(HttpServletRequest request) {
		String reqOU = request.getParameter(ORGANIZATION_UNIT);
		if (StringUtil.isValid(reqOU)) {
			return reqOU;
		}

		Pair<String, String> ouKey = extractOUKey(request);
		if (ouKey == null) {
			return null;
		}
		if (AppOffering.isFree() && GENERIC_KEY.equals(ouKey.el1))
			throw new IllegalAccessError("Invalid API Key");
		return (String) ouKey.el0;
	}

	/**
	 * The record path comes from the request's StoreMan and the given workflow, plus the type's
	 * fixed file name. It has no pid or health-check handling.
	 */
	public static String computeCrashRecordFilePath(HttpServletRequest request, YCrashDataType dataType,
			Workflow workflow) {
		return StoreMan.getInstance(request).computeStorageDir(request, workflow).append(dataType.fileName())
				.toString();
	}

	/**
	 * This uses "/" as the separator with no request, so there is no pid prefix or health-check
	 * name. EXTENDED_DATA and APP_LOG both need a request.
	 */
	public static String computeCrashRecordFilePath(StringBuilder storageDir, YCrashDataType dataType) {
		return computeCrashRecordFilePath(storageDir, dataType, "/", null);
	}

	/**
	 * A pid "1234" prefixes the name as "1234-" for every type except app logs, which place the
	 * prefix inside the logs folder. Health checks use the uploaded fileName with ".out" changed
	 * to ".txt" when it is given.
	 */
	public static String computeCrashRecordFilePath(StringBuilder storageDir, YCrashDataType dataType, String sep,
			HttpServletRequest request) {
		StringBuilder filePath = new StringBuilder(storageDir);
		String healthCheckFileName = null;
		if (request != null) {
			String pid = request.getParameter("pid");
			if (StringUtil.isValid(pid) && dataType != YCrashDataType.APP_LOG) {
				filePath.append(pid).append("-");
			}

			if (dataType == YCrashDataType.HEALTH_CHECK) {
				healthCheckFileName = StringUtil.isValid(request.getParameter(FILE_NAME))
						? request.getParameter(FILE_NAME).replace(".out", ".txt")
						: null;
			}
		}

		if (dataType == YCrashDataType.APP_LOG) {
			return computeApplogFilePath(filePath, request, sep, 0);
		}

		if (dataType == YCrashDataType.EXTENDED_DATA) {
			// Extended data lands under extended-data/ with a sanitized name, so this branch needs
			// a request.
			return filePath.append(EXTENDED_DATA).append(sep)
					.append(extendedDataFileName(request.getParameter(FILE_NAME)))
					.toString(); // ed - extended data
		}

		return filePath
				.append(StringUtil.isValid(healthCheckFileName) ? healthCheckFileName : dataType.fileName())
				.toString();
	}

	/**
	 * App-log path under the local storageDir for the given log file name; a number is added to the
	 * name while that file already stands locally or, when remoteStorageDir is given, remotely.
	 */
	public static String computeCrashRecordFilePath(StringBuilder storageDir, StringBuilder remoteStorageDir,
			YCrashDataType dataType, String sep, String logFileName, HttpServletRequest request) {
		// Any type other than APP_LOG falls back to the four-argument path rule.
		if (dataType != YCrashDataType.APP_LOG) {
			return computeCrashRecordFilePath(storageDir, dataType, sep, request);
		}
		// The local check always uses the local disk handler. The remote store is checked only
		// when remoteStorageDir is given.
		StoreMan localStore = new StoreMan(LocalDiskHandler.getInstance());
		StoreMan remoteStore = remoteStorageDir != null ? StoreMan.getInstance(request) : null;
		String name = LOGS + sep + appendPIDToAppLogFileName(request) + (logFileName == null ? "" : logFileName);
		// The first name that is free in both places is returned as a local path. For example, if
		// logs/1234-server.txt exists, the result is logs/1234-server1.txt.
		for (int fileCount = 0;; fileCount++) {
			String fileName = name + (fileCount == 0 ? "" : String.valueOf(fileCount)) + TEXT_FILE_EXTENSION;
			if (!localStore.doesFileExist(storageDir + fileName)
					&& (remoteStore == null || !remoteStore.doesFileExist(remoteStorageDir + fileName))) {
				return storageDir + fileName;
			}
		}
	}

	/**
	 * An empty name gives "ed". A name without a ".." segment is kept, so "a/b.bin" stays
	 * "a/b.bin", while "../x/y.bin" keeps only "y.bin".
	 */
	private static String extendedDataFileName(String fileName) {
		if (!StringUtil.isValid(fileName)) {
			return "ed";
		}
		// a name with a ".." segment would leave the folder, so only its last segment is kept
		if (!Arrays.asList(fileName.split("[/\\\\]")).contains("..")) {
			return fileName;
		}
		// The last segment after either kind of slash is kept. If that leaves nothing, ".", or
		// "..", the name falls back to "ed".
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		return StringUtil.isValid(name) && !".".equals(name) && !"..".equals(name) ? name : "ed";
	}

	/**
	 * This checks only the request's StoreMan and counts upward from fileCount, where 0 means no
	 * suffix. It recurses once per existing file, so depth grows with the number of earlier
	 * uploads of the same log.
	 */
	public static String computeApplogFilePath(StringBuilder filePath, HttpServletRequest request, String sep,
			int fileCount) {
		StoreMan storeMan = StoreMan.getInstance(request);
		StringBuilder fileNameBuilder = new StringBuilder(filePath);
		String pidPrefix = appendPIDToAppLogFileName(request);
		String logFileName = computeLogFileName(request.getParameter(LOG_NAME));

		if (fileCount == 0) {
			fileNameBuilder.append(LOGS).append(sep).append(pidPrefix).append(logFileName).append(TEXT_FILE_EXTENSION);
		} else {
			fileNameBuilder.append(LOGS).append(sep).append(pidPrefix).append(logFileName).append(fileCount)
					.append(TEXT_FILE_EXTENSION);
		}

		if (storeMan.doesFileExist(fileNameBuilder.toString())) {
			fileCount++;
			return computeApplogFilePath(filePath, request, sep, fileCount);
		}

		return fileNameBuilder.toString();
	}

	/**
	 * Only the last extension is stripped: "a.b.log" gives "a.b", a name without a dot is
	 * unchanged, ".env" gives an empty name, and an invalid input gives "".
	 */
	public static String computeLogFileName(String logFileName) {
		if (!StringUtil.isValid(logFileName)) {
			return "";
		}

		return logFileName.lastIndexOf('.') != -1 ? logFileName.substring(0, logFileName.lastIndexOf('.'))
				: logFileName;
	}

	/**
	 * A pid "1234" gives "1234-", and no pid gives an empty prefix.
	 */
	public static String appendPIDToAppLogFileName(HttpServletRequest request) {
		String pid = request.getParameter("pid");
		if (StringUtil.isValid(pid)) {
			return new StringBuilder(pid).append("-").toString();
		}

		return "";
	}

	/**
	 * The original name is kept unchanged, with only the pid prefix applied.
	 */
	public static String computeCrashRawRecordFilePath(StringBuilder storageDir, YCrashDataType dataType,
			HttpServletRequest request, String oFileName) {
		StringBuilder filePath = new StringBuilder(storageDir);
		if (request != null) {
			String pid = request.getParameter("pid");
			if (StringUtil.isValid(pid)) {
				filePath.append(pid).append("-");
			}
		}
		filePath.append(oFileName).toString();
		return filePath.toString();
	}

	/**
	 * Tags go to the notes and are removed from dumpLines. When the tags contain "-[", the entry
	 * for this pid is unwrapped: with pid 12, "12-[a$b]" gives "a,b". processId must come before
	 * tags for that match, and with no matching entry the whole tag string is kept. A tags value
	 * containing "=" splits into more than two parts and is dropped without reaching the notes.
	 */
	protected void writeAgentTagsToNotes(StoreMan storeMan, List<String> dumpLines, StringBuilder storageDir) {
		String pid = "";
		for (Iterator<String> metadata = dumpLines.iterator(); metadata.hasNext();) {
			// appName,
			// hostName,
			// processId,
			// tags,
			// timestamp,
			// timezone
			String dumpline = metadata.next();
			if (dumpline.startsWith("processId=")) {
				// The pid is whatever follows the first "=".
				pid = dumpline.split("=")[1];
			}
			if (dumpline.startsWith("tags=")) {
				String[] tags = dumpline.split("=");
				if (tags.length == 2) {
					String allTags = tags[1];
					if (allTags.contains("-[")) {
						String[] m3Tags = tags[1].split(",");
						for (String m3Tag : m3Tags) {
							if (m3Tag.startsWith(pid + "-")) {
								allTags = m3Tag.replace(pid + "-", "").replace("[", "").replace("]", "")
										.replaceAll("\\$", ",");
							}
						}
					}
					TagServlet.writeTagsToNotes(storeMan, allTags,
							storageDir + (YCrashDataType.NOTES.fileName()));
				}

				metadata.remove();
			}
		}
	}

	/**
	 * This counts the distinct lines of this host's attendance registry for the day of the ts
	 * parameter. A read failure is logged and gives 0.
	 */
	public static int getDevicesCount(HttpServletRequest request) {
		Set<String> devices = new HashSet<>();
		StoreMan storeMan = StoreMan.getInstance(request);
		StringBuilder storagePath = storeMan.computeStorageDir(request, Workflow.RCA, false, true);
		try {
			String storageDir = storagePath.append(storeMan.getStorageHandler().separator())
					.append(AttendanceRegistryUtil.getDay(request.getParameter(TIME_STAMP)))
					.append(storeMan.getStorageHandler().separator()).append(LCFilter.getHostPort())
					.append("-attendance-registry.txt").toString();
			devices.addAll(storeMan.read(storageDir));
		} catch (Exception e) {
			s_logger.error("Failed to read attendance registry file: " + ExceptionUtil.getDetails(e));
		}
		return devices.size();
	}

	/**
	 * Every line must pass SecurityUtil.isSecureInput, and the first failure stops the check. An
	 * empty list passes.
	 */
	private boolean validateMetaData(List<String> dumpLines) {
		for (Iterator<String> iterator = dumpLines.iterator(); iterator.hasNext();) {
			String dumpline = iterator.next();
			if (!SecurityUtil.isSecureInput(dumpline)) {
				return Boolean.FALSE;
			}
		}

		return Boolean.TRUE;
	}

	/**
	 * The GC servlet runs on a child request flagged y=t with graphs enabled, and its JSON comes
	 * back as a one-element list.
	 */
	private List<String> doGCAnalysis(String filePath, String fileName, List<String> dumpLines,
			HttpServletRequest parentRequest, AuthData authData, String origin, AcceptType acceptType,
			String xmlRootElement, boolean isNormalizedUnits) throws Exception {
		MockHttpServletRequest childRequest = buildGCChildRequest(parentRequest);
		String jsonResponse = (String) (new GCAPIServlet()).analyze(filePath, fileName, dumpLines, childRequest,
				authData, origin, acceptType, xmlRootElement, isNormalizedUnits);
		return Arrays.asList(jsonResponse);
	}

	public MockHttpServletRequest buildGCChildRequest(HttpServletRequest parentRequest) {
		MockHttpServletRequest childRequest = buildChildRequest(parentRequest);
		childRequest.setParameter("y", "t");
		childRequest.setParameter("graphs", "true");
		return childRequest;
	}

	/**
	 * Scheme, ports, context path, server name and the first value of each parameter are copied.
	 * The API key goes into the child's session only when no apiKey parameter was copied, and the
	 * org is copied last.
	 */
	public static MockHttpServletRequest buildChildRequest(HttpServletRequest parentRequest) {
		MockHttpServletRequest request = new MockHttpServletRequest();

		request.setScheme(parentRequest.getScheme());
		request.setServerPort(parentRequest.getServerPort());
		request.setRemotePort(parentRequest.getRemotePort());
		request.setContextPath(parentRequest.getContextPath());
		request.setServerName(parentRequest.getServerName());

		Enumeration<String> parameters = parentRequest.getParameterNames();
		String key;
		String value;
		// setParameter runs in the update clause, after each key and value has been read in the
		// body.
		for (; parameters.hasMoreElements(); request.setParameter(key, value)) {
			key = parameters.nextElement();
			value = parentRequest.getParameter(key);
		}

		if (!StringUtil.isValid(request.getParameter("apiKey"))) {
			request.getSession().setAttribute("apiKey", BaseAPIServlet.getAPIKey(parentRequest));
		}

		CloudUtil.setOrgInChildRequest(parentRequest, request);
		return request;
	}

	/**
	 * Stored top -H output is appended to dumpLines before analysis, so the list must accept
	 * additions whenever that file exists, and the caller's list is changed.
	 */
	private List<String> doThreadDumpAnalysis(String filePath, String fileName, List<String> dumpLines,
			HttpServletRequest parentRequest, AuthData authData, String origin, AcceptType acceptType,
			String xmlRootElement, boolean isNormalizedUnits) throws Exception {

		List<String> topHContent = getTopHContent(parentRequest);
		if (topHContent != null) {
			dumpLines.addAll(topHContent);
		}

		MockHttpServletRequest childRequest = buildChildRequest(parentRequest);
		childRequest.setParameter("y", "t");

		String jsonResponse = (String) (new FastThreadAPIServlet()).analyze(filePath, fileName, dumpLines,
				childRequest, authData, origin, acceptType, xmlRootElement, isNormalizedUnits);
		return Arrays.asList(jsonResponse);
	}

	/**
	 * Returns null when there is no top -H record in the RCA directory, or when reading it fails.
	 */
	private List<String> getTopHContent(HttpServletRequest parentRequest) {
		try {
			String topHFilePath = computeCrashRecordFilePath(parentRequest, YCrashDataType.TOP_H, getWorkflow());
			StoreMan storeMan = StoreMan.getInstance(parentRequest);
			if (!storeMan.doesFileExist(topHFilePath)) {
				return null;
			}
			return storeMan.read(topHFilePath);

		} catch (Exception e) {
			s_logger.error("Failed to getTopHContent(): " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	protected static YCrashDataType getDataType(HttpServletRequest request) {
		String dataTypeText = request.getParameter(DATA_TYPE);
		return YCrashDataType.fromText(dataTypeText);
	}

	@Override
	public String getDefaultBucketName(Org org) {
		return S3FormBuilder.getBucketName(App.YC, org);
	}

	public String getXMLRootElement() {
		return XML_ROOT_ELEMENT;
	}

	/**
	 * A key that contains "@" is returned as it is. Otherwise it is prefixed with the default OU
	 * and "@" when one exists, so "k1" with OU "ouA" gives "ouA@k1". A missing key is taken from
	 * the user number, which is cached in the session, and then from the license.
	 */
	public static String getAPIKey(HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		String apiKey = BaseAPIServlet.getAPIKey(request);

		if (!StringUtil.isValid(apiKey)) {
			apiKey = APIKeyBuilder.getUserNoKey(request);
			request.getSession().setAttribute("apiKey", apiKey);
		}

		if (StringUtil.isValid(apiKey) && apiKey.contains("@")) {
			return apiKey;
		}

		StoreMan storeMan = StoreMan.getInstance(request);
		s_logger.info("StoreMan handler - " + storeMan.getStorageHandler());
		String defaultOu = storeMan.defaultOU(CloudUtil.getOrg(request));
		if (StringUtil.isValid(defaultOu)) {
			builder.append(defaultOu).append("@");
		}

		builder.append(StringUtil.isValid(apiKey) ? apiKey : APIKeyBuilder.getUserNoFromLicense());
		return builder.toString();
	}
	
	/**
	 * Outside the enterprise and cloud offerings, the home page key is used. Otherwise the given
	 * key is used, falling back to getAPIKey.
	 */
	public static String getStandAloneProdAPIKey(HttpServletRequest request, String apiKey) {
		if (!AppOffering.isEnterprise() && !AppOffering.isYCCloud()) {
			return EEHomePageBuilder.getApiKey(request);
		}
		return StringUtil.isValid(apiKey) ? apiKey : getAPIKey(request);
	}
	
	/**
	 * This runs only on receiver or dashboard instances and needs an "org" request attribute. It
	 * stores the user id, the org id, the org id encrypted with AESUtil and Base64-encoded, and
	 * the de and ts parameters. Failures are logged and not rethrown.
	 */
	public static void insertYcReportData(HttpServletRequest request) {
		   try {
		      if (!CloudUtil.isReceiverInstance() && !CloudUtil.isDashboardInstance()) {
		         return;
		      } 
		      Org org = (Org)request.getAttribute("org");
		      if (org != null) {
		         String ou = CodecUtil.base64Encode(AESUtil.encrypt(String.valueOf(org.getOrgId()), "<AES_KEY_PLACEHOLDER>"));
		         String de = request.getParameter("de");
		         String ts = request.getParameter("ts");
		         YCReportDAO.insert(org.getUserOrg().getUserId(), org.getOrgId(), ou, de, ts);
		      } else {
		         s_logger.info("Org object is null");
		      } 
		   } catch (Exception e) {
		      s_logger.error("Failed to insert yc report data: " + ExceptionUtil.getDetails(e));
		   } 
		}
}
