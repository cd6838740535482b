/*
 * Turns uploaded log lines into a JSON analysis response and stores the upload. analyze runs the
 * orchestrator, picks table-view or text-view analytics, and fills a LogAPIResponse through
 * helpers for top errors, time gaps, repeating statements, PII hits and API-key patterns, each
 * capped at 50 entries. It then builds a child request to compute a report URL and a storage
 * folder, and hands the lines to the upload handler. The error, time-gap, repeating and my-pattern
 * helpers catch and log their own failures, so that section is left unset. Failures elsewhere are
 * logged and rethrown. The result is an insertion-ordered map, so the JSON keys come out in a
 * fixed order.
 */
package io.cyrizo.ui;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.GsonSerializationDeserialization;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.YcAppLogMyPatternServlet;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.analyzer.PIIScanner;
import io.cyrizo.entity.ErrorAnalytics;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.TimeGapLogLine;
import io.cyrizo.entity.YCAppLogMyPattern;
import io.cyrizo.entity.api.LogAPIResponse;
import io.cyrizo.entity.api.LogSummary;
import io.cyrizo.entity.api.StatementCount;
import io.cyrizo.mypatterndao.YCAppLogMyPatternDAOFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CyriZoAPIServlet extends BaseAPIServlet
{
	protected static final Logger s_logger = LogManager.getLogger(CyriZoAPIServlet.class);

	@Override
	public String getDefaultBucketName(Org org)
	{
		return null;
	}

	public String getXMLRootElement()
	{
		return null;
	}

	/**
	 * Of its parameters, only lines, fileName and request are read here; the return value is a
	 * JSON string, not the response object.
	 */
	public Object analyze(String filePath, String fileName, List<String> lines, HttpServletRequest request,
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception
	{
		LogAPIResponse response = new LogAPIResponse();
		Gson gson = GsonSerializationDeserialization.createGsonWithLocalDateTimeSupport();
		try {
			CyriZo cyriZo = CyriZoOrchestrator.analyze(lines, fileName);
			// postAnalysis runs on the analyzed CyriZo before any analytics are read from it.
			CyriZoOrchestrator.postAnalysis(cyriZo);

			// Table-view analytics are used only when the detected view is TABLE_VIEW; any other
			// view falls back to the text-view analytics.
			LogAnalytics logAnalytics = cyriZo.getCyriZoView() == CyriZoView.TABLE_VIEW ?
					cyriZo.getTableViewLogAnalytics() : cyriZo.getTextViewLogAnalytics();
			LogSummary summary = new LogSummary();
			// The total is narrowed with an int cast before it goes into the summary.
			summary.setTotalStatements((int) logAnalytics.getTotalStatements());
			summary.setLogLevelStats(logAnalytics.getLogLevelStats());
			response.setLogSummary(summary);

			// Cyrizo Errors
			cyriZoTopErrorAnalytics(response, logAnalytics);

			// Time gaps
			cyriZoTimeGap(response, logAnalytics);
			// Repeating Statements
			cyriZoRepeatingStatements(response, logAnalytics);
			// Pii Statements
			cyriZoPIIStatements(response, cyriZo);
			// My-Pattern
			cyriZoMyPatterns(request, response, cyriZo);

			// Report URL, for the folder AppLogFilter stored the upload in (its ts and timezoneId);
			// without the filter's values, the current ones.
			String timeZone = request.getAttribute("timezoneId") != null ? (String) request.getAttribute("timezoneId")
					: CodecUtil.base64Encode(GCAPIServlet.getTimeZoneId());
			String timeStamp = request.getAttribute("ts") != null ? (String) request.getAttribute("ts")
					: BundleUploadServlet.getTimeStamp();
			// Parameters are set on a child request so the report and storage helpers below read
			// these values rather than the caller's.
			MockHttpServletRequest childRequest = YCReceiverServlet.buildChildRequest(request);
			childRequest.setParameter("timezoneId", timeZone);
			childRequest.setParameter("logName", fileName);
			// Keeps only the text before the first hyphen of the host:port, so "abc-def:80" gives
			// "abc"; without a hyphen the whole value is kept.
			String de = LCFilter.computeHostPort(request).split("-")[0];
			childRequest.setParameter("de", de);
			// The report URL carries the timestamp normalized to UTC; the original ts is put back
			// before storage.
			String UTCTimestamp = TimeNormalizer.normalizeTimestamp(timeStamp, timeZone);
			childRequest.setParameter("ts", UTCTimestamp);
			StoreMan storeMan = new StoreMan(CloudUtil.getOrg(childRequest));
			// ou is set before the storage folder and report parameters are computed from
			// childRequest.
			childRequest.setParameter("ou", M3FinServlet.getOrg(childRequest, storeMan));
			StringBuilder storageDir = storeMan.computeStorageDir(childRequest, Workflow.RCA);
			String appLogFilename = YCReceiverServlet.getAppLogFilename(fileName);
			// Built as URL prefix + "/yc-report-applog.jsp?" + report parameters + "&fileName=" +
			// the app-log file name.
			String reportURL = new StringBuilder(ShareURLUtil.urlPrefix(childRequest))
					.append("/yc-report-applog.jsp?").append(ReportURL.getReportParameters(childRequest))
					.append("&fileName=").append(appLogFilename).toString();
			response.setWebReport(reportURL);

			//Storage
			childRequest.setParameter("ts", timeStamp);
			// Storage gets the server's time zone, not the timezoneId value used for the report
			// URL.
			timeZone = GCAPIServlet.getTimeZone();
			// The upload handler receives the same response, storage folder and StoreMan, so it
			// works on the folder the report URL points to.
			new YCReceiverServlet().handleEEUpload(lines, YCrashDataType.APP_LOG, "API upload", childRequest,
					timeZone, timeStamp, response, storageDir, storeMan, appLogFilename);

		} catch (Exception e) {
			s_logger.error("Error in CyriZoAPIServlet: " + ExceptionUtil.getDetails(e));
			// Rethrown after logging, so the caller gets the failure and no JSON is produced.
			throw e;
		}
		return gson.toJson(buildOrderedResponse(response));
	}

	/**
	 * Takes the 50 highest counts from the PII scan, highest first; a null scan leaves
	 * piiStatements unset. With no try/catch, an error here reaches analyze and fails the whole
	 * call.
	 */
	private void cyriZoPIIStatements(LogAPIResponse response, CyriZo cyriZo) {
		Map<String, Integer> piiScan = PIIScanner.scan(cyriZo);
		if (piiScan == null) {
			return;
		}
		List<StatementCount> piiList = piiScan.entrySet().stream()
				.sorted((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()))
				.limit(50L)
				.map(e -> new StatementCount(e.getValue(), e.getKey()))
				.collect(Collectors.toList());
		response.setPiiStatements(piiList);
	}

	private void cyriZoRepeatingStatements(LogAPIResponse response, LogAnalytics logAnalytics) {
		try {
			if (logAnalytics.getDuplicatePattern() != null) {
				// Keys are HTML-unescaped before output, so "&lt;init&gt;" becomes "<init>"; only
				// the top 50 by count, highest first, are kept.
				List<StatementCount> repeating = logAnalytics.getDuplicatePattern().entrySet().stream()
						.sorted((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()))
						.limit(50L)
						.map(e1 -> new StatementCount(e1.getValue(),
								StringEscapeUtils.unescapeHtml4(e1.getKey())))
						.collect(Collectors.toList());
				response.setRepeatingPatterns(repeating);
			}
		} catch (Exception e) {
			s_logger.error("Failed in cyriZoRepeatingStatements :" + ExceptionUtil.getBriefDetails(e));
		}
	}

	private void cyriZoTimeGap(LogAPIResponse response, LogAnalytics logAnalytics) {
		try {
			if (logAnalytics.getTimeGapLog() != null) {
				// Keeps the 50 longest gaps, longest first, each copied into a new TimeGapLogLine.
				List<TimeGapLogLine> filteredTimeGaps = logAnalytics.getTimeGapLog().stream()
						.sorted((a, b) -> Long.compare(b.getGapTimeInSeconds(), a.getGapTimeInSeconds()))
						.limit(50L)
						.map(t -> new TimeGapLogLine(t.getPrevLine(), t.getCurrentLine(), t.getGapTimeInSeconds()))
						.collect(Collectors.toList());
				response.setTimeGaps(filteredTimeGaps);
			}
		} catch (Exception e) {
			s_logger.error("Failed in cyriZoTimeGap :" + ExceptionUtil.getBriefDetails(e));
		}
	}

	private void cyriZoTopErrorAnalytics(LogAPIResponse response, LogAnalytics logAnalytics) {
		try {
			if (logAnalytics.getTopErrorAnalytics() != null) {
				// Each map entry groups the ErrorAnalytics for one error key: counts are summed (3
				// and 4 give 7), and the entry is serious if any member is. The stack trace comes
				// from the first member. An empty group throws on get(0), which is caught below
				// and leaves the whole section unset.
				List<io.cyrizo.entity.api.Error> errors = logAnalytics.getTopErrorAnalytics().entrySet().stream()
						.map(entry -> {
							io.cyrizo.entity.api.Error e1 = new io.cyrizo.entity.api.Error();
							e1.setError(entry.getKey());
							int count = entry.getValue().stream()
									.mapToInt(ErrorAnalytics::getCount)
									.sum();
							e1.setCount(count);
							boolean isSerious = entry.getValue().stream()
									.anyMatch(ErrorAnalytics::isSerious);
							e1.setSerious(isSerious);
							e1.setStacktrace(entry.getValue().get(0).getStacktrace());
							return e1;
						})
						.sorted((e1, e2) -> {
							// Arguments are reversed so serious errors sort before non-serious
							// ones; ties are ordered by count, highest first.
							int seriousnessCompare = Boolean.compare(e2.isSerious(), e1.isSerious());
							if (seriousnessCompare != 0) {
								return seriousnessCompare;
							}
							return Integer.compare(e2.getCount(), e1.getCount());
						})
						.limit(50L)
						.collect(Collectors.toList());
				response.setErrorAnalytics(errors);
			}
		} catch (Exception e) {
			s_logger.error("Failed in cyriZoTopErrorAnalytics:" + ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * Copies the response into a LinkedHashMap so keys serialize in this order: logSummary first,
	 * webReport last, both always put.
	 */
	private Map<String, Object> buildOrderedResponse(LogAPIResponse response) {
		Map<String, Object> orderedJson = new LinkedHashMap<>();

		// Add logSummary first
		orderedJson.put("logSummary", response.getLogSummary());

		// Add errorAnalytics if present
		if (response.getErrorAnalytics() != null && response.getErrorAnalytics().size() > 0) {
			orderedJson.put("errorAnalytics", response.getErrorAnalytics());
		}

		// Add timeGaps
		if (response.getTimeGaps() != null) {
			List<Map<String, Object>> simpleTimeGaps = response.getTimeGaps().stream()
					.map(timeGapLogLine -> {
						Map<String, Object> map = new LinkedHashMap<>();
						map.put("gapTimeInSeconds", timeGapLogLine.getGapTimeInSeconds());
						// Each time-gap line is reduced to its log text by
						// LSTimeGapGraphServlet.extractLogText instead of being serialized as an
						// object.
						map.put("prevLine", LSTimeGapGraphServlet.extractLogText(timeGapLogLine.getPrevLine()));
						map.put("currentLine", LSTimeGapGraphServlet.extractLogText(timeGapLogLine.getCurrentLine()));
						return map;
					})
					.collect(Collectors.toList());
			orderedJson.put("timeGaps", simpleTimeGaps);
		}

		// Add repeatingPatterns if present
		if (isResponsePresent(response.getRepeatingPatterns())) {
			orderedJson.put("repeatingPatterns", response.getRepeatingPatterns());
		}

		// Add piiStatements if present
		if (isResponsePresent(response.getPiiStatements())) {
			orderedJson.put("piiStatements", response.getPiiStatements());
		}

		// Add myPatterns
		if (isResponsePresent(response.getMyPatterns())) {
			// The key is "myPatterns" for more than one entry and "myPattern" for exactly one.
			orderedJson.put(response.getMyPatterns().size() > 1 ? "myPatterns" : "myPattern", response.getMyPatterns() );
		}
		// Add webReport last
		orderedJson.put("webReport", response.getWebReport());

		return orderedJson;
	}

	/**
	 * True only for a non-null, non-empty list.
	 */
	private static Boolean isResponsePresent(List<StatementCount> statementCount) {
		try {
			return statementCount != null && statementCount.size() > 0 ? Boolean.TRUE : Boolean.FALSE;
		}
		catch (Exception e) {
			s_logger.error("Failed in isResponsePresent" + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	private void cyriZoMyPatterns(HttpServletRequest request, LogAPIResponse response, CyriZo cyriZo) {
		try {
			String apiKey = YCReceiverServlet.getAPIKey(request);
			// Looks up only the patterns stored for the request's API key, then counts matches
			// against this analysis. Any failure, including the lookup, is logged and leaves
			// myPatterns unset.
			List<YCAppLogMyPattern> allPatternRecords = YCAppLogMyPatternDAOFactory.getappLogMyPatternDAO().selectAllAPIKey(apiKey);
			Map<String, Integer> cyriZoRecords = YcAppLogMyPatternServlet.cyriZoRecords(cyriZo, allPatternRecords);
			if (cyriZoRecords != null) {
				// The 50 highest match counts are kept, highest first.
				List<StatementCount> myPatterns = cyriZoRecords.entrySet().stream()
						.sorted((e1, e2) -> Integer.compare(e2.getValue(), e1.getValue()))
						.limit(50L)
						.map(e1 -> new StatementCount(e1.getKey(), e1.getValue()))
						.collect(Collectors.toList());
				response.setMyPatterns(myPatterns);
			}
		} catch (Exception e) {
			s_logger.error("Failed in cyriZoRestAPIMyPatterns:" + ExceptionUtil .getBriefDetails(e));

		}
	}
}
