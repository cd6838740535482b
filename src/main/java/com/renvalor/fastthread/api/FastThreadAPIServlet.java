/*
 * Runs the thread-dump REST API flow: the overloaded analyze method parses the submitted lines
 * into dumps, rejects input that yields no usable dump, sorts the dumps by timestamp and merges
 * top CPU/memory data into them. It then analyzes each dump, compares them when there are several,
 * passes everything to YCReceiverServlet's upload handling, and builds the response in the
 * requested accept type. A finally block saves the API report once the usage-limit check has
 * passed, unless the request is a web upload. The two generateSharedURL variants build the report
 * link that is returned to the caller.
 */
package com.renvalor.fastthread.api;

import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.comparator.FastThreadComparatorOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.ui.MyThreadURLGeneratorServlet;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.license.UserLimitPE;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.util.App;
import com.renvalor.util.Channel;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.analyzer.TopHAnalyzer;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FastThreadAPIServlet extends BaseAPIServlet {

	protected static final Logger s_logger = LogManager.getLogger(FastThreadAPIServlet.class);

	public static final String LOG_PARSING_FAILED = "Thread dump format not recognized. Failed to parse.";
	public static final String LOG_ANALYSIS_FAILED = "Failed to analyze GC Log";
	public static final String FT_XML_ROOT_ELEMENT = "fastthreadResponse";

	/**
	 * Passes a null share-URL prefix, so the link is built from the request.
	 */
	public Object analyze(String filePath, String fileName, List<String> aThreadDumpContent, HttpServletRequest request, AuthData authData,
						  String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
		return analyze(filePath, fileName, aThreadDumpContent, request, authData, origin, acceptType, xmlRootElement, isNormalizedUnits, null);
	}

	public Object analyze(String filePath, String fileName, List<String> aThreadDumpContent, HttpServletRequest request, AuthData authData,
						  String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits, String shareURLPrefix) throws Exception {

		List<AnalysisResult> results = new ArrayList<>();
		// The finally block reads these flags; isWithInLimit stays false if the limit check
		// throws, so no report is saved then.
		boolean isErrorReport = Boolean.FALSE;
		boolean isWithInLimit = Boolean.FALSE;
		try{
			UsageStatsLogger.invokedRESTAPI(App.FAST_THREAD.toString());
			isWithInLimit = UserLimitPE.accept(request, App.FAST_THREAD, ReportType.API, Boolean.TRUE);
			// A valid explicit prefix wins over the request-derived one; an invalid filePath gives
			// a null URL either way.
			String URL = StringUtil.isValid(shareURLPrefix) ? generateSharedURL(shareURLPrefix, filePath) : generateSharedURL(request, filePath);
			boolean isSaveOnlyFlag = isSaveOnlyFlagPassed(request);
			// Save-only returns the link before any parsing, so the finally block saves an empty
			// results list.
			if(isSaveOnlyFlag) {
				return ThreadDumpAPIResponseBuilder.buildSaveOnlyResponse(URL, acceptType);
			}
			List<ThreadDump> threadDumps = new ArrayList<>();
			List<TopData> topDatas = null;
			ThreadDumpParserOrchestrator orchestrator = new ThreadDumpParserOrchestrator();
			try {
				ThreadDumps shellObject = orchestrator.parse(aThreadDumpContent, filePath);
				if(shellObject != null){
					threadDumps.addAll(shellObject.getThreadDumps());
					topDatas = shellObject.getTopDatas();
				}
				// threadDumps is never null here; only the first dump is checked for a thread
				// list.
				if (threadDumps == null || threadDumps.size() == 0 || threadDumps.get(0).getThreads() == null) {
					isErrorReport = Boolean.TRUE;
					return ThreadDumpAPIResponseBuilder.buildErrorResponse(LOG_PARSING_FAILED, acceptType, xmlRootElement);
				}
			} catch (IllegalStateException e) {
				s_logger.error("Failed to parse API Thread dumps: " + ExceptionUtil.getDetails(e));
				isErrorReport = Boolean.TRUE;
				String reason = e.getMessage();
				String details = null;
				// Only this exact parser message adds the curl hint about keeping line breaks.
				if(reason.contains("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing")){
					details = "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";
				}
				return ThreadDumpAPIResponseBuilder.buildErrorResponse(reason, details, acceptType, xmlRootElement);
			} catch (Throwable e) {
				s_logger.error("Failed to parse API Thread dumps: " + ExceptionUtil.getDetails(e));
				isErrorReport = Boolean.TRUE;
				return ThreadDumpAPIResponseBuilder.buildErrorResponse(e, LOG_PARSING_FAILED, acceptType, xmlRootElement);
			}

			// Sorting comes before numbering, so ids follow timestamp order.
			FastThreadComparatorOrchestrator.sortDumspsByTimestamp(threadDumps);

			List<String> filePaths = new ArrayList<>();
			filePaths.add(filePath);

			TopAnalysisResult topHAnalysisResult = TopHAnalyzer.analyze(topDatas);
			ThreadDumpAnalysisOrchestrator.embedCPUMem(threadDumps, topHAnalysisResult);

			// Ids start at 1, so three sorted dumps get 1, 2 and 3.
			int threadDumpId = 1;
			for(ThreadDump threadDump : threadDumps){
				ThreadDumpAnalysisOrchestrator analysisOrchestrator = new ThreadDumpAnalysisOrchestrator();
				AnalysisResult result = analysisOrchestrator.orchestrate(threadDump, threadDumpId, topHAnalysisResult, request);
				// filePaths holds only the one uploaded path, so every result gets the same
				// one-line path.
				result.setOneLineFilePath(ShareURLUtil.convertTo1LineFilePath(filePaths));
				results.add(result);
				threadDumpId++;
			}

			MultiDumpAnalysisResult comparativeResult = null;
			// A single dump is never compared; comparativeResult stays null and is passed as null
			// to the upload and the response.
			if(results.size()>1){
				FastThreadComparatorOrchestrator comparatorOrchestrator = new FastThreadComparatorOrchestrator();
				comparativeResult = comparatorOrchestrator.compare(results);
				comparativeResult.setOneLineFilePath(ShareURLUtil.convertTo1LineFilePath(filePaths));
			}
			// The host is replaced only here, after the save-only branch, so save-only links keep
			// the original host.
			URL = CloudUtil.replaceHost(URL);
			MockHttpServletRequest childRequest = YCReceiverServlet.buildChildRequest(request);
			// The child request carries the server's time zone id in base64.
			childRequest.setParameter("timezoneId", CodecUtil.base64Encode(GCAPIServlet.getTimeZoneId()));
			new YCReceiverServlet().handleEEFTUpload(comparativeResult, results, URL, topHAnalysisResult,
					childRequest, Boolean.TRUE, "API upload", GCAPIServlet.getTimeZone(), BundleUploadServlet.getTimeStamp());
			return ThreadDumpAPIResponseBuilder.buildResponse(comparativeResult, results, URL, acceptType, request, topHAnalysisResult);
		} finally {
			if (isWithInLimit && !APIServlet.isWebUpload(request)) {
				ReportSaver.saveFTAPIReport(request, results, filePath, fileName, origin, authData, isErrorReport);
			}
		}
	}

	/**
	 * Joins the request's URL prefix, the generated suffix and "&channel=API", then removes every
	 * "api." substring anywhere in the link, so a prefix beginning "api.host/" becomes "host/".
	 */
	public String generateSharedURL(HttpServletRequest request, String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return null;
		}
		String URLSuffix = MyThreadURLGeneratorServlet.generateURL(filePath);
		String URL = new StringBuilder().append(ShareURLUtil.urlPrefix(request)).append(URLSuffix).append("&").append("channel").append("=")
				.append(Channel.API.name()).toString();
		URL = URL.replace("api.", "");
		return URL;
	}

	/**
	 * Same as the request variant, but uses the caller's prefix as given.
	 */
	private String generateSharedURL(String urlPrefix, String filePath) {
		if (!StringUtil.isValid(filePath)) {
			return null;
		}
		String URLSuffix = MyThreadURLGeneratorServlet.generateURL(filePath);
		String URL = new StringBuilder().append(urlPrefix).append(URLSuffix).append("&").append("channel").append("=")
				.append(Channel.API.name()).toString();
		URL = URL.replace("api.", "");
		return URL;
	}

	@Override
	public String getDefaultBucketName(Org org) {
		// The bucket depends on both the app and the organization.
		return S3FormBuilder.getBucketName(App.FAST_THREAD, org);
	}

	public String getXMLRootElement() {
		return FT_XML_ROOT_ELEMENT;
	}
}
