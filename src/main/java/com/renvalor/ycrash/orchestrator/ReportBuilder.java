/*
 * Builds the root-cause report for one incident from stored analysis results: GC, NMT, thread
 * dump, heap dump, HDSub data, app logs and access logs. StoreMan reads each result from the
 * request's RCA storage directory, and each finding passes through DiscardEngine before it becomes
 * an item on the ProblemPrinter held by a YCrashResult. Thread-dump problems are sorted into kinds
 * by their visible text, grouped per thread, lock or method, and rewritten as merged statements
 * that usually lead with a count so they can be ranked. Other helpers build the messages and HTML
 * for pages whose data is missing or unparseable, and decide whether heap index files are complete
 * locally or in remote storage. The class keeps no state beyond its logger; data moves through the
 * result, the request and the session. Metadata and notes must be read onto the result before the
 * analyses, because the app name and the M3 tag are taken from them.
 */
package com.renvalor.ycrash.orchestrator;

import com.eat.exception.AnalysisException;
import com.eat.model.heapproblem.HeapProblem;
import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.User;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.reporter.PCDescriptionFactory;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.framework.entity.Severity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.ErrorData;
import com.renvalor.heaphero.entity.ErrorHandler;
import com.renvalor.heaphero.entity.ErrorRecommendation;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.nm.entity.NMTReportResponse;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.GsonSerializationDeserialization;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.analyzer.AccessLogAnalyzer;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.accesslog.AccessLog;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult;
import com.renvalor.ycrash.entity.discard.DiscardSettings;
import com.renvalor.ycrash.entity.heap.HDSub;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.thread.UniqueBlockedThread;
import com.renvalor.ycrash.entity.thread.UniqueCPUThread;
import com.renvalor.ycrash.entity.thread.UniqueRecrusiveThread;
import com.renvalor.ycrash.entity.thread.UniqueRunnableThreads;
import com.renvalor.ycrash.entity.thread.UniqueSocketThreads;
import com.renvalor.ycrash.entity.thread.UniqueWatingThreads;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.parser.AccessLogParser;
import com.renvalor.ycrash.parser.HDSubParserFactory;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.RCAHTMLBuilder;
import com.renvalor.ycrash.ui.ReportLoaderFTServlet;
import com.renvalor.ycrash.ui.ReportLoaderServlet;
import com.renvalor.ycrash.ui.helptext.HelpTextReportRCA;
import com.renvalor.ycrash.util.DiscardRuleSettings;
import com.renvalor.ycrash.util.LogDiscardSettingsLoader;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.entity.ErrorCount;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoAPIResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Every method is static, so per-request data travels only through the arguments each caller
 * passes in: the request, the storage path, the result object and the report being filled.
 */
public class ReportBuilder {

	private static final Logger s_logger = LogManager.getLogger(ReportBuilder.class);

	/**
	 * Placeholder inside HYPERLINK that buildStackStraceHyperlink replaces with each thread-dump
	 * URL before appending the dump ID.
	 */
	public static final String HREF = "<HREF>";
	
	/**
	 * Opens an anchor and an underline tag but leaves both open, so the dump ID and separator can
	 * follow; ANCHOR_CLOSING must be appended afterwards to close them.
	 */
	public static final String HYPERLINK = "<a href=" + HREF + " class=\"hyperlink underline\" target=\"_blank\"><u>thread dump ";
	
	public static final String ANCHOR_CLOSING = "</u></a>";
	
	/**
	 * Same text as the literal that extractBlockedThreadInfo searches for to find where a blocked
	 * lock name ends.
	 */
	public static final String PROLONGED = "prolonged period";
	
	public static final String NOT_CAPTURED = "not captured";
	
	public static final String NOT_AVAILABLE = "not available";
	
	/**
	 * Shown by getReasonForHDParsingError when the stored heap JSON begins with the
	 * insufficient-memory prefix.
	 */
	public static final String INSUFFICIENT_MEMORY = "Unable to parse the heap dump, since the heap dump file size is "
			+ "larger than the tool's allocated memory size. Thus we are showing only a subset of heap information. "
			+ "To see the complete heap analysis report please increase the tool's memory size.";
	
    /**
     * Builds Issue Report
     */
	public static YCrashResult process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// The result is returned even when a failure has already routed the user to the error
		// page, so callers receive whatever analyses finished before the exception.
		YCrashResult result = new YCrashResult();
		try {
			// One report collects the items from every analysis below, each step appending to it
			// in the order the calls are made.
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			result.setRcaReport(rcaReport);
			
			StoreMan storeMan = StoreMan.getInstance(request);
			// Every analysis resolves its files relative to this RCA storage directory, so it is
			// computed once here and passed down to each step.
			String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			result.setStoragePath(storagePath);
			
			// Loaded once so every analysis filters its findings against the same rules; the nulls
			// passed to the analyses below mean this flow collects no discarded statements or
			// issues.
			DiscardSettings discardRules = DiscardRuleSettings.loadSettings(request);
			// Metadata and notes must be read before the analyses: the app name used by the
			// discard rules comes from the metadata, and doAppLogAnalysis reads the M3 tag from
			// the notes kept on the result.
			readMetadata(storeMan, result, storagePath);
			readNotes(storeMan, result, storagePath);
						
			// Device report
			DeviceReportAnalyzer.doDFAnalysis(result, rcaReport, storagePath, request);
			DeviceReportAnalyzer.doVMStatAnalysis(storeMan, result, storagePath);
			DeviceReportAnalyzer.doTopAnalysis(result, rcaReport, storagePath, request);
			
			// doGCAnalysis
			doGCAnalysis(result, rcaReport, storagePath, request, discardRules, null, null);
			
			// doNMTAnalysis
			doNMTAnalysis(result, rcaReport, storagePath, request, discardRules, null, null);
			
			// doTDAnalysis
			doTDAnalysis(result, rcaReport, storagePath, request, discardRules, null, null);
			
			// doHDAnalysis 
			doHDAnalysis(result, rcaReport, storagePath, request, discardRules, null, null);

	        // HDSub analysis
	        doHDSubAnalysis(result, rcaReport, storagePath, request);

	        // doAppLogAnalysis
	        doAppLogAnalysis(result, rcaReport, storagePath, request, discardRules, null, LogDiscardSettingsLoader.loadSettings());

			// doNetstatAnalysis
			DeviceReportAnalyzer.doNetstatAnalysis(result, rcaReport, storagePath, request);
			
			// doKernelAnalysis
			DeviceReportAnalyzer.doKernelAnalysis(result, rcaReport, storagePath, request);
		} catch(Exception e) {
			// Any failure in the chain stops the remaining analyses; the steps after the failing
			// one are not attempted.
			s_logger.error("Failed to process yc report request: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage("Sorry, Failed to handle your request", request, response, App.YC);
		}
		return result;
	}
	
	/**
	 * Checks whether the incident metadata carries a Java version or an OS version.
	 */
	public static boolean isAgentIncident(HttpServletRequest request) {
		// Only incidents from the report offering can count as agent incidents; anything else
		// answers false before storage is touched.
		try {
			if(!AppOffering.isYCrashReport(request)) {
				return Boolean.FALSE;
			}
			
			StoreMan storeMan = StoreMan.getInstance(request);
			String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			MetaData metaData = storeMan.readMetaData(storagePath);
			
			// With no stored metadata nothing points to an agent, so the answer is false.
			if(metaData == null) {
				return Boolean.FALSE;
			}
			
			boolean isJavaVersionPresent = Boolean.FALSE;
			// A Java version counts only when its text contains "java" in any case, so "Java 17"
			// passes while a bare "17" does not.
			if(StringUtil.isValid(metaData.getJavaVersion())) {
				isJavaVersionPresent = metaData.getJavaVersion().toLowerCase().contains("java") ? Boolean.TRUE : Boolean.FALSE;
			}
			
			// Any OS version that passes StringUtil.isValid counts, with no check on its content.
			boolean isOSVersionPresent = StringUtil.isValid(metaData.getOSVersion()) ? Boolean.TRUE : Boolean.FALSE;
			
			s_logger.info("isJavaVersionPresent: " + isJavaVersionPresent + ", isOSVersionPresent: " + isOSVersionPresent);
			
			// Even if one of these fields above is there.
			return isJavaVersionPresent || isOSVersionPresent;
		} catch(Exception e) {
			// Errors while reading storage are logged and the incident is treated as a non-agent
			// one.
			s_logger.error("Failed to check report type: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Unlike process, reads neither metadata nor notes, so the caller's result must already carry
	 * them; otherwise the app name falls back to empty and app-log analysis sees no M3 tag. The
	 * app-log step receives discarded issues but not the discarded-statements set.
	 */
	public static YCrashResult processAppArtifacts(YCrashResult result, HttpServletRequest request, DiscardSettings discardRules,
			Set<String> discardedStaements, HashMap<String, Severity> discardedIssues) {
		try {
			// A fresh report replaces any report already on the result, so items from an earlier
			// run are not carried over.
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			result.setRcaReport(rcaReport);
			
			StoreMan storeMan = StoreMan.getInstance(request);
			String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			result.setStoragePath(storagePath);
			
			// For heap-only requests the heap analysis is the only one run, and the result is
			// returned at once.
			if (RCAHTMLBuilder.isOnlyHeap(request)) {
				doHDAnalysis(result, rcaReport, storagePath, request, discardRules, discardedStaements, discardedIssues);
				return result;
			}
			
			// doGCAnalysis
			doGCAnalysis(result, rcaReport, storagePath, request, discardRules, discardedStaements, discardedIssues);

			// doNMTAnalysis
			doNMTAnalysis(result, rcaReport, storagePath, request, discardRules, discardedStaements, discardedIssues);

			// doTDAnalysis
			doTDAnalysis(result, rcaReport, storagePath, request, discardRules, discardedStaements, discardedIssues);

			// doHDAnalysis 
			doHDAnalysis(result, rcaReport, storagePath, request, discardRules, discardedStaements, discardedIssues);

		    // doAppLogAnalysis
		    doAppLogAnalysis(result, rcaReport, storagePath, request, discardRules, discardedIssues, LogDiscardSettingsLoader.loadSettings());
		} catch(Exception e) {
			// Failures are only logged; the result keeps whatever analyses completed before the
			// exception.
			s_logger.error("Failed to process yc report request: " + ExceptionUtil.getDetails(e));
		}
	    return result;
	}

	/**
	 * Builds a result that carries only metadata and notes, with no report attached, for callers
	 * that need just those two.
	 */
	public static YCrashResult processMetaAndNotes(HttpServletRequest request) {
		YCrashResult result = new YCrashResult();
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();

			// doMetadata
			readMetadata(storeMan, result, storagePath);
			
			// doNotes
			readNotes(storeMan, result, storagePath);
		} catch(Exception e) {
			s_logger.error("Failed to process metadata and notes request: " + ExceptionUtil.getDetails(e));
		}
		return result;		
	}

	/**
	 * Reports whether the thread-dump analysis JSON exists in the RCA directory; a storage error
	 * counts as absent.
	 */
	public static boolean doesTDFileExist(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			if(storeMan.doesFileExist(dirPath + YCrashDataType.THREAD_DUMP.fileName())) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to do doTDAnalysis: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
    /**
     * do Thread Dump Analysis
     */
	public static void doTDAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request, DiscardSettings discardRules,
			Set<String> discardedStatements, HashMap<String, Severity> discardedIssues) {
		// Returns silently when no thread-dump JSON was stored; only the first stored line is
		// parsed, so the whole JSON must sit on that line.
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			if (!storeMan.doesFileExist(dirPath + YCrashDataType.THREAD_DUMP.fileName())) {
				return;
			}
			List<String> content = storeMan.read(dirPath + YCrashDataType.THREAD_DUMP.fileName());
			FastThreadJSONResponse ftResponse = new Gson().fromJson(content.get(0), FastThreadJSONResponse.class);
			// The parsed response is pushed into the request and then the session before the
			// report parameters are read, and the thread items built below carry those parameters
			// in their links.
			ReportLoaderServlet.populateORequest(request, ftResponse);
			ReportLoaderFTServlet.loadFTAnalysisResultToSession(request);
			String ycParameters = ReportURL.getReportParameters(request);
			// The app name comes from metadata already on the result, with an empty string when
			// none was loaded.
			addThreadAnalysisToRCAReport(rcaReport, ycParameters, ftResponse, discardRules, result.getMetaData() != null ? result.getMetaData().getAppName() : "", request, discardedStatements, discardedIssues);
			// The per-dump reports are kept on the result for the thread section, regardless of
			// which problems survived the discard filter.
			YCrashThreadResult threadResult = new YCrashThreadResult(ftResponse.getThreadDumpReport());
			result.setThreadResult(threadResult);
		} catch (Exception e) {
			s_logger.error("Failed to read thread analysis data, because: " +ExceptionUtil.getDetails(e));
		}	
	}
	
    /**
     * do Metadata Analysis
     */
	public static void readMetadata(StoreMan storeMan, YCrashResult result, String dirPath) {
		try {
			// A storage failure leaves the result's metadata unset rather than aborting the
			// caller's flow.
			MetaData metaData = storeMan.readMetaData(dirPath);
			result.setMetaData(metaData);
		} catch (Exception e) {
			s_logger.error("Failed to do readMetadata: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void readNotes(StoreMan storeMan, YCrashResult result, String dirPath) {
		try {
			// Same pattern as readMetadata; the notes' tags later decide in doAppLogAnalysis
			// whether app logs belong to an M3 incident.
			Notes notes = storeMan.readNotes(dirPath);
			result.setNotes(notes);
		} catch (Exception e) {
			s_logger.error("Failed to do readMetadata: " + ExceptionUtil.getDetails(e));
		}
	}

    /**
     * Checks whether the heap dump analysis result exists.
     */	
	public static boolean doesHDFileExist(HttpServletRequest request, boolean shouldThrowError) {
		// Unlike the other existence checks, exceptions are logged and rethrown, so callers must
		// handle storage and analysis errors themselves.
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			boolean doesFileExist = false;
			boolean isWorldClassReportRequest = AppOffering.isWorldClassReportRequest(request);
			// World-class report requests count index files and may throw AnalysisException when
			// shouldThrowError is true; other requests only look for the heap JSON.
			if (isWorldClassReportRequest) {
				doesFileExist = doesIndexFilesExists(request, shouldThrowError);
			} else {
				doesFileExist = storeMan.doesFileExist(dirPath + YCrashDataType.HEAP_DUMP.fileName());
			}
			return doesFileExist;
		} catch (Exception e) {
			s_logger.error("Failed to do doHDAnalysis: " + ExceptionUtil.getDetails(e));
			throw e;
		}
	}
	
	public static boolean isValidHDResponse(HttpServletRequest request) {
		// A heap JSON counts as valid only when it carries a graph URL that passes
		// StringUtil.isValid; a null read, unparseable JSON or any other error gives false.
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			List<String> content = storeMan.read(dirPath + YCrashDataType.HEAP_DUMP.fileName());
			if (content == null) {
				return Boolean.FALSE;
			}
			BaseJSONResponse jsonResponseObj = new Gson().fromJson(content.get(0), HeapHeroJSONResponse.class);
			if (StringUtil.isValid(jsonResponseObj.getGraphURL())) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		} catch (Exception e) {
			s_logger.error("Failed to do doHDAnalysis: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Checks the legacy tracker location first and then the one under hd/, so analyses started
	 * under either layout are recognised as in progress.
	 */
	public static boolean doesHDAnalysisInProgressFileExist(HttpServletRequest request) {
		try {
			s_logger.info("Checking hd-analysis-tracker file in storage...");
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			StringBuilder hdAnalysisPath = new StringBuilder(dirPath);
			// The legacy tracker sits directly in the RCA storage directory.
			hdAnalysisPath.append("hd-analysis-in-progress.txt");
			s_logger.info("Old hd-analysis-tracker file path - " + hdAnalysisPath);
			if (storeMan.doesFileExist(hdAnalysisPath.toString())) {
				s_logger.info("Old hd-analysis-tracker found in storage");
				return Boolean.TRUE;
			}
			s_logger.info("Old hd-analysis-tracker not found in storage");
			String hdProgressAnalysisPath = getHDAnalysisPath(dirPath, storeMan);
			s_logger.info("New hd-analysis-tracker file path - " + hdProgressAnalysisPath);
			if (storeMan.doesFileExist(hdProgressAnalysisPath)) {
				s_logger.info("New hd-analysis-tracker found in storage");
				return Boolean.TRUE;
			}
			s_logger.info("New hd-analysis-tracker not found in storage");
		} catch (Exception e) {
			s_logger.error("Failed to do doesHDAnalysisInProgressFileExist: " + ExceptionUtil.getDetails(e));
		}
		// Any storage error is logged and falls through to false.
		return Boolean.FALSE;	
	}
	
	/**
	 * Example: dirPath "base/" with separator "/" gives "base/hd/hd-analysis-in-progress.txt";
	 * "hd" is appended directly, so dirPath is expected to end with a separator already.
	 */
	public static String getHDAnalysisPath(String dirPath, StoreMan storeMan) {
		StringBuilder hdAnalysisPath = new StringBuilder();
		hdAnalysisPath.append(dirPath).append("hd").append(storeMan.separator());
		hdAnalysisPath.append("hd-analysis-in-progress.txt");
		return hdAnalysisPath.toString();
	}
	
	/**
	 * Reports whether the HDSub file exists in the RCA directory; storage errors count as absent.
	 */
	public static boolean doesHDSubFileExist(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			if(storeMan.doesFileExist(dirPath + YCrashDataType.HDSUB.fileName())) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to check hdsub.txt file exists: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	public static void doHDAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request, 
			DiscardSettings discardRules, Set<String> discardedStaements, HashMap<String, Severity> discardedIssues) {
		// Tries the stored forms in order: the legacy heap JSON, then the hd/ folder with its EAT
		// problems, its superpower JSON and its troubleshooting metrics file.
		try {
			s_logger.info("HD json reading started");
			StoreMan storeMan = StoreMan.getInstance(request);
			// When the legacy JSON exists it alone supplies the problems and the heap result, and
			// the hd/ files are ignored.
			if(storeMan.doesFileExist(dirPath + YCrashDataType.HEAP_DUMP.fileName())) {
				List<String> content = storeMan.read(dirPath + YCrashDataType.HEAP_DUMP.fileName());
				HeapHeroJSONResponse hdResponse = new Gson().fromJson(content.get(0), HeapHeroJSONResponse.class);
				
				addHDProblemsToRCAReport(rcaReport, hdResponse, request, discardRules, result.getMetaData() != null ? result.getMetaData().getAppName() : "",
						discardedStaements, discardedIssues);
				YCrashHeapResult heapResult = new YCrashHeapResult(hdResponse);
				result.setHeapResult(heapResult);
				
				return;
			}
			
			// From here the hd/ layout is assumed; the EAT problems are added to the report
			// whether or not the later files exist.
			HDGetReportDataServlet serv = new HDGetReportDataServlet();
			
			// Based on errors add problems.
			HeapProblem problems = serv.readEATProblems(storeMan, dirPath + "hd" + storeMan.separator());

			// The same app-name fallback to an empty string applies as for the legacy problems.
			addNewHDProblemsToRCAReport(rcaReport, problems, request, discardRules, result.getMetaData() != null ? result.getMetaData().getAppName() : "",
	            		discardedStaements, discardedIssues);

			// Super power result, if present
			String superPowerPath = new StringBuilder(dirPath).append("hd").append(storeMan.separator())
			        .append("superpower").append(storeMan.separator())
			        .append(YCrashDataType.HEAP_DUMP.fileName()).toString();
			// The superpower JSON, when present, becomes the heap result; the troubleshooting file
			// below may then add fields to it.
			if (storeMan.doesFileExist(superPowerPath)) {
				List<String> content = storeMan.read(superPowerPath);
				SuperPowerResponse superPowerResponse = new Gson().fromJson(content.get(0), SuperPowerResponse.class);
				YCrashHeapResult heapResult = new YCrashHeapResult(superPowerResponse);
				result.setHeapResult(heapResult);
			}
			
			// Troubleshooting and performance report fall back.
		    String troubleShootingPath = new StringBuilder(dirPath).append("hd").append(storeMan.separator())
		            .append("eat").append(storeMan.separator()).append("hd-compare-metrics.json").toString();
			// The metrics file overlays overview, leak suspects, large objects and problem count
			// onto the existing heap result, or onto a new one when none was set.
			if (storeMan.doesFileExist(troubleShootingPath)) {
				List<String> content = storeMan.read(troubleShootingPath);
				JSONObject troubleShootingData = new JSONObject(content.get(0));
				YCrashHeapResult heapResult = result.getHeapResult();
				if (heapResult == null) {
					heapResult = new YCrashHeapResult();
				}
				// getJSONObject, getJSONArray and getInt throw when a key is missing, which jumps
				// to the catch; a heap result set from the superpower file then stays on the
				// result.
				heapResult.setOverview(troubleShootingData.getJSONObject("overview"));
				heapResult.setLeakSuspect(troubleShootingData.getJSONArray("leakSuspects"));
				heapResult.setLargeObjects(troubleShootingData.getJSONArray("largeObjects"));
				heapResult.setTotalProblems(troubleShootingData.getInt("problems"));

				result.setHeapResult(heapResult);
				return;
			}
			// Reached only when neither the legacy JSON nor the metrics file exists, even if a
			// superpower result was already set.
			s_logger.info("HD json doesn't exist!");
		} catch (Exception e) {
			s_logger.error("Failed to read HeapDump analysis data, because: " +ExceptionUtil.getDetails(e));
		}	
	}
	
	public static String getReasonForHDParsingError(HttpServletRequest request, String titlePart, boolean isHDSubAvailable) {
		// Builds an HTML notice explaining why heap data is partial or missing; any exception
		// yields an empty string.
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			
			String superPowerPath = new StringBuilder(dirPath).append("hd").append(storeMan.separator())
			        .append("superpower").append(storeMan.separator())
			        .append(YCrashDataType.HEAP_DUMP.fileName()).toString();
			StringBuilder sb = new StringBuilder();
			sb.append("<div class=\"row row-boxes\"><div class=\"box box-no-data\">");
			// An insufficient-memory superpower message takes precedence over every other reason.
			if (storeMan.doesFileExist(superPowerPath)) {
				List<String> content = storeMan.read(superPowerPath);
				SuperPowerResponse superPowerResponse = new Gson().fromJson(content.get(0), SuperPowerResponse.class);
				if (superPowerResponse.getMessage().startsWith("Insufficient Memory:")) {
					// split(":")[1] keeps only the text between the first and second colon, so
					// "Insufficient Memory: need more heap" gives " need more heap".
					String msg = superPowerResponse.getMessage().split(":")[1];
					sb.append("<h3 class=\"no-data-heading\">Insufficient Memory!</h3>")
					.append("<h3 class=\"no-data-text\">").append(msg).append(" Due to this error we are showing only a subset of heap information.")
					.append("</h3>");
					sb.append("</div></div>");
					return sb.toString();
				}
			}
			
			// With no heap JSON a separate upload prompt is returned; its unsupported-heap image
			// is shown only when HDSub data is available.
			if(!storeMan.doesFileExist(dirPath + YCrashDataType.HEAP_DUMP.fileName())) {
				s_logger.info("HD json doesn't exist!");
	            StringBuilder stringBuilder = new StringBuilder();
	            stringBuilder.append("<div class=\"row row-boxes\" style=\"margin-top: 0;\">")
	            .append("<div class=\"box box-no-data\">")
                .append("<div class=\"img-container\"> " + (isHDSubAvailable ? "<img src=\"./assets/yc-images/unsupported-heap.png\">" : "") + "</div>")
	            .append("<div class='text-container'><h3 class=\"no-data-heading\">Heap dump " + titlePart + "!")
	            .append("<a href=\"https://help.example/faq/heap-dump-not-generated.html\" class=\"hyperlink hyperlink-more font-underline\" target=\"_blank\">Learn more</a></div>\n")
	            .append("</h3>")
	            .append("<h4 id=\"myHeading\" class=\"no-data-text\">If you have a heap dump file, please upload.</h4>")
                .append("<div class=\"no-data-upload-btn\">")
                .append("<a href=\"#modal-ind-upload\" rel=\"modal:open\" class=\"btn-app btn-fill-primary btn-action\"> Upload Data</a>")
                .append("</div>")
	            .append("</div></div>");
				return stringBuilder.toString();
			} 
			// Only the first stored line is examined, first for the insufficient-memory prefix and
			// then for the word fault.
			String response = storeMan.read(dirPath + YCrashDataType.HEAP_DUMP.fileName()).get(0);
			if (response.startsWith("Insufficient Memory:")) {
				sb.append("Insufficient Memory!</h3>")
				.append("<h3 class=\"no-data-text\">").append(INSUFFICIENT_MEMORY)
				.append("</h3>");
			} else if(response.contains("fault")) {
				sb.append("Unsupported Heap Dump!</h3>")
				.append("<h3 class=\"no-data-text\">")
				.append("Thus we are showing only a subset of heap information.")
				.append("</h3>");
			}
			// When neither condition matches, only the opening and closing wrapper divs are
			// returned.
			sb.append("</div></div>");
			return sb.toString();
		} catch (Exception e) {
			s_logger.error("Failed to read HeapDump analysis data, because: " +ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	/**
	 * Shorthand with no hyperlink and no error data.
	 */
	private static String getMessage(String message, HttpServletRequest request, boolean shouldSuffix) {
		return getMessage(message, "", request, shouldSuffix);
	}
	
	/**
	 * Shorthand with a hyperlink but no error data.
	 */
	private static String getMessage(String message, String hyperlink, HttpServletRequest request, boolean shouldSuffix) {
		return getMessage(message, hyperlink, request, shouldSuffix, null);
	}
	
	/**
	 * Priority: the noLicense parameter first, then the inProgress parameter, then any error data
	 * title, and only then the message with its optional suffix.
	 */
	private static String getMessage(String message, String hyperlink, HttpServletRequest request, boolean shouldSuffix, ErrorData errorData) {
		boolean isInProgress = request.getParameter("inProgress") != null;
		boolean isNotLicensed = request.getParameter("noLicense") != null;
		StringBuilder messageBuilder = new StringBuilder();
		if (isNotLicensed) {
			messageBuilder.append("Sorry! To see this feature you need to buy yCrash License.");
		} else if (isInProgress) {
			messageBuilder.append(message).append(" analysis is <b>still in progress</b>. Please visit this page in few minutes");
		} else {
			// When error data is supplied its title is returned alone, without the message, suffix
			// or hyperlink.
			if(errorData != null) {
				return errorData.getTitle();
			}
			messageBuilder.append(message);
			if (shouldSuffix) {
				// The hyperlink is attached only for captured data, because the ternary binds it
				// to the second branch; manual uploads get " not available!" with no link.
				// Example: "GC log" on a non-manual incident becomes "GC log not captured!"
				// followed by the link.
				messageBuilder.append(isManualUpload(request) ? " not available!" : " not captured!" + hyperlink);
			}
		}
		return messageBuilder.toString();
	}
	
	/**
	 * imgURL is an out-parameter: each branch that chooses an image appends its path to it, while
	 * the returned string is the message.
	 */
	public static String getGCErrorMessage(StringBuilder imgURL, HttpServletRequest request, StoreMan storeMan, String hyperlink) {
		String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		if(!storeMan.doesFileExist(dirPath + YCrashDataType.GC.fileName())) {
			s_logger.info("GC json doesn't exist!");
			imgURL.append("assets/yc-images/gc-not-available.png");
			return getMessage("GC log", hyperlink, request, Boolean.TRUE);
		}
		String response = storeMan.read(dirPath + YCrashDataType.GC.fileName()).get(0);
        // Example: details "Insufficient Memory_@_Increase heap" become "Insufficient Memory!
        // Increase heap"; this branch adds no image and uses the suffix without a hyperlink.
        if(response.contains("Insufficient Memory_@_")) {
        	JSONObject json = new JSONObject(response);
            String msg = ((JSONObject)json.get("fault")).getString("details").replace("_@_", "! ");
            return getMessage(msg, request, Boolean.TRUE);
        } 
		// Any other stored GC JSON is treated as an unsupported format, with no suffix.
		imgURL.append("assets/yc-images/unsupported-gc.png");
		return getMessage("Unsupported GC log format.", request, Boolean.FALSE);
	}
	
	/**
	 * Mirrors getGCErrorMessage for thread dumps.
	 */
	public static String getTDErrorMessage(StringBuilder imgURL, HttpServletRequest request, StoreMan storeMan, String hyperlink) {
		String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		if(!storeMan.doesFileExist(dirPath + YCrashDataType.THREAD_DUMP.fileName())) {
			s_logger.info("TD json doesn't exist!");
			imgURL.append("assets/yc-images/td-not-available.png");
			return getMessage("Thread dump", hyperlink, request, Boolean.TRUE);
		}
		String response = storeMan.read(dirPath + YCrashDataType.THREAD_DUMP.fileName()).get(0);
		// Unlike the GC version, the insufficient-memory message here also carries the hyperlink.
		if(response.contains("Insufficient Memory_@_")) {
			JSONObject json = new JSONObject(response);
            String msg =((JSONObject)json.get("fault")).getString("details").replace("_@_", "! ");
            return getMessage(msg, hyperlink, request, Boolean.TRUE);
		}
		imgURL.append("assets/yc-images/unsupported-td.png");
		return getMessage("Unsupported Thread dump format.", hyperlink, request, Boolean.FALSE);
	}
	
	public static String getHDErrorMessage(StringBuilder imgURL, HttpServletRequest request, StoreMan storeMan, String hyperlink, HeapHeroErrorWrapper wrapper) {
		// The checks run in a fixed order and the first match returns. The wrapper is filled only
		// by the three parse-failure branches, so its error code stays 0 in every other case.
		String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		
		//Errors in case of world class
        StringBuilder rootStoragePath = new StringBuilder();
        // The hd/ folder is the root for both the heap metadata and the error files read below.
        rootStoragePath.append(dirPath).append("hd").append(storeMan.separator());
        HDGetReportDataServlet hdReportServlet = new HDGetReportDataServlet();
        // The hd/ metadata decides which report types were produced; null here means no heap
        // metadata was stored.
        JSONObject hdFileDetails = hdReportServlet.getHDMetaDataFromStorage(rootStoragePath.toString(), request);
        boolean isOnlyTroubleshootingReport = HDGetReportDataServlet.hasOnlyTrubleshootingReport(hdFileDetails);
        boolean isOnlyPerformanceReport = HDGetReportDataServlet.hasOnlyPerformanceReport(hdFileDetails);
        ErrorData eatError = HDGetReportDataServlet.getEATErrorData(rootStoragePath.toString(), request);
        ErrorData superPowerError = HDGetReportDataServlet.getSuperPowerErrorData(rootStoragePath.toString(), request);
        
        // Troubleshooting-only run in which both engines failed: the EAT error's code and title
        // are reported.
        if (isOnlyTroubleshootingReport && !isOnlyPerformanceReport && eatError != null && superPowerError != null) {
        	boolean isCompressedFile = hdReportServlet.isCompressedFile(hdFileDetails);
    		String fileName = hdReportServlet.getDisplayHDFileName(hdFileDetails);
    		wrapper.setCompressedFile(isCompressedFile);
    		wrapper.setFileName(fileName);
    		wrapper.setErrorCode(eatError.getCode());
            imgURL.append("assets/yc-images/unsupported-td.png");
            return getMessage("Sorry! Failed to parse heap dump.", hyperlink, request, Boolean.FALSE, eatError);
        }
        
        // Performance-only run in which both engines failed: the superpower error's code and title
        // are reported instead.
        if(isOnlyPerformanceReport && !isOnlyTroubleshootingReport) {
        	if (eatError != null && superPowerError != null) {
            	boolean isCompressedFile = hdReportServlet.isCompressedFile(hdFileDetails);
        		String fileName = hdReportServlet.getDisplayHDFileName(hdFileDetails);
        		wrapper.setCompressedFile(isCompressedFile);
        		wrapper.setFileName(fileName);
        		wrapper.setErrorCode(superPowerError.getCode());
                imgURL.append("assets/yc-images/unsupported-td.png");
        		return getMessage("Sorry! Failed to parse heap dump.", hyperlink, request, Boolean.FALSE, superPowerError);
            }
        }
        
        // Both report types present and both engines failed: the EAT error takes precedence.
        if(isOnlyTroubleshootingReport && isOnlyPerformanceReport && eatError != null && superPowerError != null) {
        	boolean isCompressedFile = hdReportServlet.isCompressedFile(hdFileDetails);
    		String fileName = hdReportServlet.getDisplayHDFileName(hdFileDetails);
    		wrapper.setCompressedFile(isCompressedFile);
    		wrapper.setFileName(fileName);
    		wrapper.setErrorCode(eatError.getCode());
            imgURL.append("assets/yc-images/unsupported-td.png");
			return getMessage("Sorry! Failed to parse heap dump.", hyperlink, request, Boolean.FALSE, eatError);
        }
		//super power error
		SuperPowerResponse superPowerResponse = getSuperPowerJSONResponse(rootStoragePath.toString(), request, storeMan);
		// A failed superpower run whose message mentions insufficient memory is shown verbatim
		// with no suffix; getNoDataPageMessage later splits it into message and details.
		if (superPowerResponse != null && !superPowerResponse.getStatus() && superPowerResponse.getMessage().contains("Insufficient Memory:")) {
			imgURL.append("assets/yc-images/unsupported-td.png");
            return getMessage(superPowerResponse.getMessage(), hyperlink, request, Boolean.FALSE);
		}
		
		// No heap dump json
        if(!storeMan.doesFileExist(dirPath + YCrashDataType.HEAP_DUMP.fileName())) {
            // Without the legacy heap JSON the message becomes "Heap dump" plus the not-captured
            // or not-available suffix.
            s_logger.info("HD json doesn't exist!");
            imgURL.append("assets/yc-images/heap-dump-not-avaliable.svg");
            return getMessage("Heap dump", hyperlink, request, Boolean.TRUE);
        }
        
        String response = storeMan.read(dirPath + YCrashDataType.HEAP_DUMP.fileName()).get(0);
        // Same "_@_" rewrite as for GC, so "Insufficient Memory_@_Increase heap" becomes
        // "Insufficient Memory! Increase heap".
        if(StringUtil.isValid(response) && response.contains("Insufficient Memory_@_")) {
            JSONObject json = new JSONObject(response);
            String msg = ((JSONObject)json.get("fault")).getString("details").replace("_@_", "! ");
            return getMessage(msg, hyperlink, request, Boolean.TRUE);
        }
                
        // The legacy JSON exists but no hd/ metadata was stored; if an EAT error exists, its title
        // replaces the message.
        if(hdFileDetails == null) {
			s_logger.info("HD doesn't exist!");
            imgURL.append("assets/yc-images/heap-dump-not-avaliable.svg");
            return getMessage("Heap dump", hyperlink, request, Boolean.TRUE, eatError);
        }

        // Fallback when none of the earlier cases apply.
        imgURL.append("assets/yc-images/unsupported-td.png");
        return getMessage("Unsupported heap dump format.", hyperlink, request, Boolean.FALSE);
	}
	
	public static Map<String, String> getNoDataPageMessage(YCrashDataType dumpType, HttpServletRequest request, HttpSession session) {
		// Keys written are heading, message, details, imageURL and recommendations; all puts come
		// after the messages are built, so an exception leaves the map empty.
		Map<String, String> map = new HashMap<String, String>();
		try {
			String heading = null;
			String message = null;
			String hyperlink = null;
			String recommendations = null;
			StringBuilder imgURL = new StringBuilder();
			StoreMan storeMan = StoreMan.getInstance(request);
			// Any type other than GC or THREAD_DUMP is handled as a heap dump.
			if (YCrashDataType.GC == dumpType) {
				heading = "GC Analysis Report";
				hyperlink = "<a href=\"https://help.example/faq/gc-report-not-generated.html\" class=\"help-text hyperlink underline thread-heap-no-report\" target=\"_blank\">Learn more</a>";
				message = getGCErrorMessage(imgURL, request, storeMan, hyperlink);
			} else if (YCrashDataType.THREAD_DUMP == dumpType) {
				heading = "Thread Dump Analysis Report";
				hyperlink = "<a href=\"https://help.example/faq/thread-dump-not-generated.html\" class=\"help-text hyperlink underline thread-heap-no-report\" target=\"_blank\">Learn more</a>";
				message = getTDErrorMessage(imgURL, request, storeMan, hyperlink);
        	} else {
				heading = "Heap Dump Analysis Report";
				hyperlink = "<a href=\"https://help.example/faq/heap-dump-not-generated.html\" class=\"help-text hyperlink underline thread-heap-no-report\" target=\"_blank\">Learn more</a>";
				HeapHeroErrorWrapper wrapper = new HeapHeroErrorWrapper(Boolean.FALSE);
				message = getHDErrorMessage(imgURL, request, storeMan, hyperlink, wrapper);
				
				// Recommendations are built only when the wrapper's code maps to an ErrorHandler
				// other than the generic parsing error; a code that maps to no handler gives none.
				ErrorHandler errorHandler = ErrorHandler.getErrorByCode(wrapper.getErrorCode());
				if(errorHandler != null && ErrorHandler.GENERIC_PARSING_ERROR != errorHandler) {
					HDMetaData metadata = new HDMetaData();
					// The compression flag is carried as ZIP content encoding, or as null when the
					// file was not compressed.
					metadata.setContentEncdoing(wrapper.isCompressedFile() ? ContentEncoding.ZIP : null);
					metadata.setHDFileName(wrapper.getFileName());
					
					recommendations  = ErrorRecommendation.buildRecommendations(metadata, errorHandler);
				}
			}
			
			// Fault details come from the session only when the request carries a fault parameter.
			boolean isFault = request.getParameter("fault") != null;
			String details = isFault ? (String) session.getAttribute("faultDetails") : null;
			// An insufficient-memory message is split at colons: "Insufficient Memory: 8 GB
			// needed" gives message "Insufficient Memory" and details " 8 GB needed", replacing
			// any fault details.
			if (message.startsWith("Insufficient Memory:")) {
				String[] splitVal = message.split(":");
				message = splitVal[0];
				details = splitVal[1];
			}
			map.put("heading", heading);
			map.put("message", message);
			map.put("details", details);
			map.put("imageURL", imgURL.toString());
			map.put("recommendations", recommendations);
		} catch (Exception e) {
			s_logger.error("Failed to get message for no data page - " + ExceptionUtil.getDetails(e));
		}
		return map;
	}
	
	/**
	 * True only for a non-null map whose recommendations value passes StringUtil.isValid.
	 */
	public static boolean hasRecommendation(Map<String, String> messages) {
		if (messages == null) {
			return Boolean.FALSE;
		}
		
		String recommendations = messages.get("recommendations");
		if (!StringUtil.isValid(recommendations)) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Returns the stored message, or an empty string when the map or the value is missing or
	 * invalid, so pages can print it directly.
	 */
	public static String getTitle(Map<String, String> messages) {
		if (messages == null) {
			return "";
		}
		String title = messages.get("message");
		if (!StringUtil.isValid(title)) {
			return "";
		}
		return title;
	}

	/**
	 * Empty unless hasRecommendation holds, so the value returned is never null.
	 */
	public static String getRecommendations(Map<String, String> messages) {
		if (!hasRecommendation(messages)) {
			return "";
		}
		String recommendations = messages.get("recommendations");
		return recommendations;
	}
	
	/**
	 * Same null and validity guard as getTitle, applied to the image URL.
	 */
	public static String getImgUrl(Map<String, String> messages) {
		if (messages == null) {
			return "";
		}
		String url = messages.get("imageURL");
		if (!StringUtil.isValid(url)) {
			return "";
		}
		return url;
	}

	/**
	 * Standalone entry that always returns a result with a report attached; that report stays
	 * empty because HDSub parsing only sets the HDSub data.
	 */
	public static YCrashResult doHDSubAnalysis(HttpServletRequest request) {
		YCrashResult result = new YCrashResult();
		StoreMan storeMan = StoreMan.getInstance(request);
		try {
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
			result.setRcaReport(rcaReport);
			
			// Unlike the call in process, this entry checks that the file exists first and returns
			// the empty result when it is missing.
			if(!storeMan.doesFileExist(dirPath + YCrashDataType.HDSUB.fileName())) {
				s_logger.info("HDSub.txt doesn't exist!");
				return result;
			}
			doHDSubAnalysis(result, rcaReport, dirPath, request);
			
		} catch (Exception e) {
			s_logger.error("Failed to read hdsub.txt data, because: " +ExceptionUtil.getDetails(e));
		}
		
		return result;
	}
	
	public static void doHDSubAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			List<String> content = storeMan.read(dirPath + YCrashDataType.HDSUB.fileName());
			// The parser is picked from the content itself and then applied to the same lines; any
			// failure leaves the HDSub unset.
			HDSub hdSub = HDSubParserFactory.chooseHDSubParser(content).parse(content);
			result.setHdSub(hdSub);
		} catch(Exception e) {
			s_logger.error("Failed to do hdsub analysis, because: " +ExceptionUtil.getDetails(e));
		}
	}
	
	public static void addHDProblemsToRCAReport(ProblemPrinter rcaReport, HeapHeroJSONResponse hdResponse, HttpServletRequest request, 
			DiscardSettings discardRules, String appName, Set<String> discardedStaements, HashMap<String, Severity> discardedIssues) {
		// Each legacy heap problem is filtered on its raw description and its level-derived
		// severity before being added with the heap report URL.
		try {
			s_logger.info("Adding HD problems to the report!");
			String url = ReportURL.heapDump.get(request);
			List<Problem> problems = hdResponse.getProblems();
			// A response with no problem list adds nothing.
			if(problems == null) {
				s_logger.info("No HD problems reported!");
				return;
			}
			s_logger.info(problems.size() + " reported!");
			for(Problem problem: problems) {
				Severity severity = getSeverity(problem);
            	if (DiscardEngine.canDisplayError(problem.getDescription(), discardRules, appName, discardedStaements, severity, discardedIssues)) {
            		RCAReportItemFactoryYC.buildHDItem(rcaReport, problem, url);
            	}
			}
		} catch(Exception e) {
			s_logger.error("Failed to add HD Problems to RCA Report: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static void addNewHDProblemsToRCAReport(ProblemPrinter rcaReport, HeapProblem heapProblems, HttpServletRequest request, 
			DiscardSettings discardRules, String appName, Set<String> discardedStatements, HashMap<String, Severity> discardedIssues) {
		// Handles problems from the EAT analysis, which carry their own severity type.
		try {
			s_logger.info("Adding HD problems to the report!");
			String url = ReportURL.heapDump.get(request);
			
			// Only the leak problems are read from the HeapProblem.
			List<com.eat.model.heapproblem.Problem> problems = heapProblems.getLeakProblems();
			if(problems == null) {
				s_logger.info("No HD problems reported!");
				return;
			}
			s_logger.info(problems.size() + " reported!");
			for(com.eat.model.heapproblem.Problem problem: problems) {
				// Descriptions are stripped of HTML, then special characters are encoded, then the
				// text is trimmed to 200 characters before the detail link is added.
				String trimmedProbDesc = TextUtil.trimStr(TextUtil.encodeSpecialCharacters(TextUtil.removeHTML(problem.getDescription())), 200, Boolean.FALSE);	
				String headerText = trimmedProbDesc + " " + "See the <a class=\"hyperlink underline\" href='<URL>'><u>detail here</u></a>.";
        		// With dual processes configured, the link also asks for the matReport view by
        		// appending "&reportType=matReport" to the heap URL.
        		headerText = headerText.replace("<URL>", PowerBroker.isDualProcessConfigured() ? url + "&reportType=matReport" : url);
        		
        		// EAT DANGER maps to DANGER; every other EAT severity becomes WARNING.
        		Severity severity = problem.getSeverity() == com.eat.model.heapproblem.Severity.DANGER ? Severity.DANGER 
        				: Severity.WARNING;
        		
				// The discard check runs on the full header text including the link, unlike the
				// legacy method, which checks the bare description.
				if (DiscardEngine.canDisplayError(headerText, discardRules, appName, discardedStatements, severity, discardedIssues)) {
            		RCAReportItemFactoryYC.buildNewHDItem(rcaReport, problem, headerText);
            	}
			}
			
		} catch(Exception e) {
			s_logger.error("Failed to add HD Problems to RCA Report: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * PATH_EQUALS_LEN is 2, the length of "p=".
	 */
	public static final int PATH_EQUALS_LEN = "p=".length();
	public static final String PATH_EQUALS = "p=";

	/**
	 * Reports whether the GC analysis JSON exists; storage errors count as absent.
	 */
	public static boolean doesGCFileExist(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			if(storeMan.doesFileExist(dirPath + YCrashDataType.GC.fileName())) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to do doesGCFileExist: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
    /**
     * do GC Analysis
     */
	public static void doGCAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request,
			DiscardSettings discardRules, Set<String> discardedStaements, HashMap<String, Severity> discardedIssues) {
		// Fatals, problems and warnings from the GC JSON are added with FATAL, DANGER and WARNING
		// severity in that order, and the whole GC response is kept on the result afterwards.
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			if(!storeMan.doesFileExist(dirPath + YCrashDataType.GC.fileName())) {
				return;
			}
			List<String> content = storeMan.read(dirPath + YCrashDataType.GC.fileName());
			// Only the first stored line is parsed.
			GCEasyJSONResponse gcResponse = new Gson().fromJson(content.get(0), GCEasyJSONResponse.class);
			
			// The app name for the discard rules falls back to an empty string when no metadata is
			// on the result.
			addToRCAReport(rcaReport, gcResponse.getFatals(), Severity.FATAL, request, discardRules, result.getMetaData() != null ? result.getMetaData().getAppName() : "", discardedStaements, discardedIssues);
			addToRCAReport(rcaReport, gcResponse.getProblem(), Severity.DANGER, request, discardRules, result.getMetaData() != null ? result.getMetaData().getAppName() : "", discardedStaements, discardedIssues);
			addToRCAReport(rcaReport, gcResponse.getWarnings(), Severity.WARNING, request, discardRules, result.getMetaData() != null ? result.getMetaData().getAppName() : "", discardedStaements, discardedIssues);
			result.setGcResult(gcResponse);
		} catch (Exception e){
			s_logger.error("Failed to doGCAnalysis, because: " +ExceptionUtil.getDetails(e));
		}
	}

	public static void doNMTAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request,
			DiscardSettings discardRules, Set<String> discardedStaments, HashMap<String, Severity> discardedIssues) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			// Reads the same stored file as doGCAnalysis, parsed into the NMT response shape.
			if(!storeMan.doesFileExist(dirPath + YCrashDataType.GC.fileName())) {
				return;
			}
			List<String> content = storeMan.read(dirPath + YCrashDataType.GC.fileName());
			NMTReportResponse nmtResponse = new Gson().fromJson(content.get(0), NMTReportResponse.class);
			// The GC file holds a native memory answer only for an NMT upload; a GC analysis has no trendsIncreasing.
			if (nmtResponse.getTrendsIncreasing() == null) {
				return;
			}
			// Each increasing trend becomes a WARNING item linked to the GC report URL, because
			// addToRCAReport always uses that link.
			addToRCAReport(rcaReport, nmtResponse.getTrendsIncreasing(), Severity.WARNING, request, discardRules, result.getMetaData() != null ? result.getMetaData().getAppName() : "", discardedStaments, discardedIssues);
			result.setNmtResult(nmtResponse);
		} catch (Exception e){
			s_logger.error("Failed to doGCAnalysis, because: " +ExceptionUtil.getDetails(e));
		}
	}
	
	private static void addToRCAReport(ProblemPrinter rcaReport, List<String> problems, Severity severity, HttpServletRequest request, 
			DiscardSettings discardRules, String appName, Set<String> discardedStatements, HashMap<String, Severity> discardedIssues) {
		try {
			// Null or empty lists add nothing.
			if(problems == null || problems.size() == 0) {
				return;
			}
			String url = ReportURL.gc.get(request);
			for(String errorStatement: problems) {
				
				// Example: "Heap usage high" becomes "Heap usage high See the <a ...><u>detail
				// here</u></a>." with the GC report URL put in place of the URL placeholder.
				String headerText = errorStatement + " " + "See the <a class=\"hyperlink underline\" href='<URL>'><u>detail here</u></a>.";
				headerText = headerText.replace("<URL>", url);
				
				// The discard rules see the full header text including the link, together with the
				// caller's severity.
				if (DiscardEngine.canDisplayError(headerText, discardRules, appName, discardedStatements, severity, discardedIssues)) {
					RCAReportItemFactoryYC.buildGCItem(rcaReport, headerText, severity, url);
				}
			}
		} catch(Exception e) {
			s_logger.error("Failed to addToRCAReport, because: " +ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Adds every recommendation as a WARNING item linked to the GC report, without consulting any
	 * discard rules.
	 */
	private static void addGCRecosToRCAReport(ProblemPrinter rcaReport, List<String> recommendations, HttpServletRequest request) {
		try {
			if(recommendations == null || recommendations.size() == 0) {
				return;
			}
			String url = ReportURL.gc.get(request);
			for(String errorStatement: recommendations) {
				RCAReportItemFactoryYC.buildGCItem(rcaReport, errorStatement, Severity.WARNING, url);	
			}
		} catch(Exception e) {
			s_logger.error("Failed to addToRCAReport, because: " +ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Marker lengths used with ParserUtil when cutting fields out of thread problem descriptions:
	 * THREAD_CONSUMING_HIGH_CPU_LEN is 29 and BLOCKED_RSI_API_lEN is 24.
	 */
	public static final int THREAD_CONSUMING_HIGH_CPU_LEN = "thread is consuming high CPU ".length();
	public static final int BLOCKED_RSI_API_lEN = " threads are BLOCKED on ".length();
	public static final String START_BRACKET = " (";
	public static final int START_BRACKET_LEN = START_BRACKET.length();
	public static final String PERCENTAGE_END_BRACKET = "%)";
	public static final String HREF_QUOTE = "href=\"";
	/**
	 * Matches any href in the raw HTML; a problem is routed to a consolidator only when its
	 * description has one, since the extractors read the URL from it.
	 */
	public static final String HREF_CPU_BLOCKTHREAD = "href";
	public static final int HREF_QUOTE_LEN = HREF_QUOTE.length();
	public static final String QUOTE = "\"";
	/**
	 * The extractors read the dump ID from the URL, between "dumpId=" and the next "&".
	 */
	public static final String DUMP_ID = "dumpId=";
	public static final int DUMP_ID_LEN = DUMP_ID.length();
	public static final String AMPERSAND = "&";
	public static final String ANCHOR_CLOSING_TAG = "</a> ";
	public static final int ANCHOR_CLOSING_TAG_LEN = ANCHOR_CLOSING_TAG.length();
	/**
	 * Start marker for the CPU percentage, read up to PERCENTAGE_END_BRACKET, so "CPU (85.5%)"
	 * yields 85.5.
	 */
	public static final String CPU = "CPU (";
	
	protected static void addThreadAnalysisToRCAReport(ProblemPrinter rcaReport, String ycParameters, FastThreadJSONResponse response,
			DiscardSettings discardRules, String appName, HttpServletRequest request, Set<String> discardedStatements, HashMap<String, Severity> discardedIssues) {
		try {
			// Keyed by description text with the HTML removed. Only problems added directly are
			// recorded, so the same plain problem from several dumps appears once, while set-aside
			// kinds may repeat and are merged later.
			Map <String, Boolean> uniqueErrors = new HashMap<>();
			List<Problem> stuckWaitingThreadsProblems = new ArrayList<>();
			List<Problem> blockedThreadsProblems = new ArrayList<>();
			// At the top level only blocked and stuck-waiting problems are set aside for
			// consolidation.
			if (response.getProblem() != null && response.getProblem().size() > 0) {
				Iterator<Problem> iterator = response.getProblem().iterator();
				while(iterator.hasNext()) {
					// A problem that throws while being read, such as one without a description,
					// is skipped without stopping the loop.
					try {
						Problem problem = iterator.next();
						Severity severity = getSeverity(problem);
						boolean hrefContains = problem.getDescription().contains(HREF_CPU_BLOCKTHREAD);
						// Jsoup removes the markup so that classification and deduplication work
						// on visible text, while the raw description keeps its href for the
						// extractors.
						String descWithOutHTML = Jsoup.parse(problem.getDescription()).text();
						if(!uniqueErrors.containsKey(descWithOutHTML)) {
							if(descWithOutHTML.contains(" threads are BLOCKED on ".trim()) && hrefContains) {
								blockedThreadsProblems.add(problem);
							} else if(descWithOutHTML.contains("waiting for response from external system. It can slow down transactions.".trim()) && hrefContains) {
								stuckWaitingThreadsProblems.add(problem);
							} else {
								uniqueErrors.put(descWithOutHTML, Boolean.TRUE);
								addToRCAReportFTProblem(rcaReport, ycParameters, problem, discardRules, appName, discardedStatements, severity, discardedIssues);
							}	
						}
					} catch(Exception e) {
						// skip problems that cannot be read
					}
				}
			}	
			
			// With no per-dump reports the method returns here, before any consolidation runs.
			List<ThreadDumpReport> threadDumpReports = response.getThreadDumpReport();
			if (threadDumpReports == null) {
				return; 
			}
			List<Problem> cpuThreadsProblems = new ArrayList<>();
			List<Problem> waitingThreadsProblems = new ArrayList<>();
			List<Problem> runnableThreadsProblems = new ArrayList<Problem>();
			List<Problem> recrusiveThreadProblems = new ArrayList<Problem>();
			List<Problem> exceptionThreadProblems = new ArrayList<Problem>();
		    // Problems from every dump share the same dedup map and buckets, so the same kind
		    // found in several dumps is merged across dumps.
		    for (ThreadDumpReport threadDumpReport : threadDumpReports) {
		        List<Problem> problems = threadDumpReport.getProblem();
		        if (problems == null) {
		            continue;
		        }
		        for (Problem problem : problems) {
		        	try {
						boolean hrefContains = problem.getDescription().contains(HREF_CPU_BLOCKTHREAD);
						Severity severity = getSeverity(problem);
						String descWithOutHTML = Jsoup.parse(problem.getDescription()).text();
						if(!uniqueErrors.containsKey(descWithOutHTML)) {
							// The order of this chain decides the bucket: a description matching
							// several phrases goes to the first matching branch, so CPU wins over
							// blocked.
							if (descWithOutHTML.contains("thread is consuming high CPU ".trim()) && hrefContains) {
								cpuThreadsProblems.add(problem);
							}else if(descWithOutHTML.contains(" threads are BLOCKED on ".trim()) && hrefContains) {
								blockedThreadsProblems.add(problem);
							} else if(descWithOutHTML.contains(" If your application's CPU consumption is high,".trim()) && hrefContains) {
								runnableThreadsProblems.add(problem);
							}else if(descWithOutHTML.contains(" and they all have same stack trace. ".trim()) && hrefContains) {
								waitingThreadsProblems.add(problem);
							} else if(descWithOutHTML.contains("waiting for response from external system. It can slow down transactions.".trim()) && hrefContains) {
								stuckWaitingThreadsProblems.add(problem);
							}else if(descWithOutHTML.contains(" thread is recursively looping. ".trim()) && hrefContains) {
								recrusiveThreadProblems.add(problem);
							}else if(descWithOutHTML.contains(" threads are throwing errors.") && hrefContains ||
									descWithOutHTML.contains(" thread is throwing an error.") && hrefContains) {
								// Both the plural and the singular error phrases go to one bucket,
								// which consolidateExceptionThreadProblems merges.
								exceptionThreadProblems.add(problem);
							}else {
								uniqueErrors.put(descWithOutHTML, Boolean.TRUE);
								addToRCAReportFTProblem(rcaReport, ycParameters, problem, discardRules, appName, discardedStatements, severity, discardedIssues);
							}
						}
		        	} catch(Exception e) {
		        		// skip problems that cannot be read
		        	}
		        }
		    }
		    
		    // Consolidated items are added in this fixed order, after all the problems that were
		    // added directly.
		    consolidateCPUThreadsProblems(rcaReport, ycParameters, cpuThreadsProblems, discardRules, appName, request, discardedStatements, discardedIssues);
		    consolidateBlockedThreadsProblems(rcaReport, ycParameters, blockedThreadsProblems, discardRules, appName, discardedStatements, discardedIssues);
		    consolidateWaitingThreadsProblems(rcaReport, ycParameters, waitingThreadsProblems, discardRules, appName, discardedStatements, discardedIssues);
		    consolidateRunnableThreadsProblems(rcaReport, ycParameters, runnableThreadsProblems, discardRules, appName, discardedStatements, discardedIssues);
		    
		    consolidateSocketThreadsProblems(rcaReport, ycParameters, stuckWaitingThreadsProblems, discardRules, appName, discardedStatements, discardedIssues);
		    
		    consolidateRecursiveThreadProblems(rcaReport, ycParameters, recrusiveThreadProblems, discardRules, appName, discardedStatements, discardedIssues);
		    consolidateExceptionThreadProblems(rcaReport, ycParameters, exceptionThreadProblems, discardRules, appName, discardedStatements, discardedIssues);
		} catch (Exception e) {
			s_logger.error("Failed to addToRCAReportThreadAnalysis, because: " +ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Groups stuck-backend problems by the bold target name, merges duplicates, and re-adds one
	 * statement per target, sorted by count.
	 */
	private static void consolidateThreadsStuckBackendProblems(ProblemPrinter rcaReport, String ycParameters, List<Problem> runnableThreadProblems,
			DiscardSettings discardRules, String appName, Set<String> discardedStatements, HashMap<String, Severity> discardedIssues) {
		try {
			// An empty list adds nothing.
			if(runnableThreadProblems.size() == 0) {
				return;
			}
			List<UniqueRunnableThreads> uniqueRunnableThreads = new ArrayList<UniqueRunnableThreads>();
			for(Problem runnableThreads: runnableThreadProblems) {
				try {
					// An extraction failure is logged and only that problem is skipped.
					UniqueRunnableThreads extractRunningThreadsInfo = extractThreadsStuckBackend(runnableThreads, " threads are stuck waiting for response from");
					if(extractRunningThreadsInfo == null) {
						continue;
					}
					UniqueRunnableThreads originalRunnableThreads = doesExistsRunningThreads(uniqueRunnableThreads, extractRunningThreadsInfo);
					if(originalRunnableThreads == null) {
						uniqueRunnableThreads.add(extractRunningThreadsInfo);
					} else {
						originalRunnableThreads.merge(extractRunningThreadsInfo);
					}
				} catch(Exception e) {
					s_logger.error("Failed to consolidateRunnableThreadsProblems, because: " +ExceptionUtil.getDetails(e));
				}
			}
			
			// Each merged entry is rebuilt into a statement and passed through the same discard
			// check as any other thread item.
			List<Problem> createRunnableThreads = createThreadsStuckBackend(uniqueRunnableThreads);
			for(Problem problem: createRunnableThreads) {
				addToRCAReportFTProblem(rcaReport, ycParameters, problem, discardRules, appName, discardedStatements, getSeverity(problem), discardedIssues);
			}	
		} catch(Exception e) {
			s_logger.error("Failed to consolidateRunnableThreadsProblems, because: " + ExceptionUtil.getDetails(e));
		}
		
	}
	/**
	 * Same grouping for bottleneck problems, keyed by the "threads ... file" span extracted from
	 * each description.
	 */
	private static void consolidateLastExecutedBottleNeck(ProblemPrinter rcaReport, String ycParameters, List<Problem> runnableThreadProblems,
			DiscardSettings discardRules, String appName, Set<String> discardedStatements, HashMap<String, Severity> discardedIssues) {
		try {
			if(runnableThreadProblems.size() == 0) {
				return;
			}
			List<UniqueRunnableThreads> uniqueRunnableThreads = new ArrayList<UniqueRunnableThreads>();
			for(Problem runnableThreads: runnableThreadProblems) {
				try {
					// The marker is the bottleneck sentence that createLastExecutedBottleNeck
					// writes back, so rebuilt statements keep the same shape.
					UniqueRunnableThreads extractRunningThreadsInfo = extractLastExecutedBottleNeckThreads(runnableThreads, ". This typically occurs during a bottleneck, where a large number of threads converge on the same method. ");
					if(extractRunningThreadsInfo == null) {
						continue;
					}
					UniqueRunnableThreads originalRunnableThreads = doesExistsRunningThreads(uniqueRunnableThreads, extractRunningThreadsInfo);
					if(originalRunnableThreads == null) {
						uniqueRunnableThreads.add(extractRunningThreadsInfo);
					} else {
						originalRunnableThreads.merge(extractRunningThreadsInfo);
					}
				} catch(Exception e) {
					s_logger.error("Failed to consolidateRunnableThreadsProblems, because: " +ExceptionUtil.getDetails(e));
				}
			}
			
			List<Problem> createRunnableThreads = createLastExecutedBottleNeck(uniqueRunnableThreads);
			for(Problem problem: createRunnableThreads) {
				addToRCAReportFTProblem(rcaReport, ycParameters, problem, discardRules, appName, discardedStatements, getSeverity(problem), discardedIssues);
			}	
		} catch(Exception e) {
			s_logger.error("Failed to consolidateRunnableThreadsProblems, because: " + ExceptionUtil.getDetails(e));
		}
		
	}

	private static void consolidateExceptionThreadProblems(ProblemPrinter rcaReport, String ycParameters,
			List<Problem> exceptionList, DiscardSettings discardRules, String appName, Set<String> discardedStatements,
			HashMap<String, Severity> discardedIssues) {
		
		// Null or empty input adds nothing.
		if(exceptionList == null || exceptionList.isEmpty()) {
			return;
		}
		
		// A lone problem with the singular phrase is re-added as WARNING with its description
		// unchanged; a lone plural problem goes through the merge below instead.
		if(exceptionList.size() == 1) {
			if(exceptionList.get(0).getDescription().contains(" thread is throwing an error.")) {
				String description = exceptionList.get(0).getDescription();
				Problem problem = new Problem(ProblemLevel.WARNING, 
						description,
						M3ActionReasons.EXCEPTION_IN_THREADS.getReason());
				addToRCAReportFTProblem(rcaReport, ycParameters, problem, discardRules, appName, discardedStatements, getSeverity(problem), discardedIssues);
				return;
			}
		}
		
		List<String> exceptionNames = new ArrayList<>();
		for(Problem problem: exceptionList) {
			String description = problem.getDescription();
			try {
				// Plural form: the text before the phrase is a comma-separated list, so
				// "IOException, TimeoutException threads are throwing errors." yields two names.
				if(description.contains(" threads are throwing errors.")) {
					String[] splitMultipleMessage = description.split(" threads are throwing errors.");
					String[] exceptions = splitMultipleMessage[0].split(",");
					for(String ex: exceptions) {
						exceptionNames.add(ex.trim());
					}
				} else if(description.contains(" thread is throwing an error.")) {
					// Singular form: the whole text before the phrase is one name.
					String[] split = description.split(" thread is throwing an error.");
					exceptionNames.add(split[0].trim());
				}
			} catch(Exception e) {
				s_logger.error("Failed to consolidateExceptionThreadProblems, because: " + ExceptionUtil.getDetails(e));
			}
		}
		// Names are joined with " ,", so IOException and TimeoutException give "IOException
		// ,TimeoutException threads are throwing errors."; the merged problem is always WARNING.
		String combinedExceptions = String.join(" ,", exceptionNames) + " threads are throwing errors.";
		Problem problem = new Problem(ProblemLevel.WARNING, 
				combinedExceptions,
				M3ActionReasons.EXCEPTION_IN_THREADS.getReason());
		addToRCAReportFTProblem(rcaReport, ycParameters, problem, discardRules, appName, discardedStatements, getSeverity(problem), discardedIssues);
		return;
	}
	
	private static void consolidateSocketThreadsProblems(ProblemPrinter rcaReport, String ycParameters,
			List<Problem> socketThreadProblems, DiscardSettings discardRules, String appName,
			Set<String> discardStatements, HashMap<String, Severity> discardedIssues) {
		// Groups stuck socket-wait problems by method name and re-adds one statement per method,
		// sorted by thread count.
		try {
			if(socketThreadProblems.size() == 0) {
				return;
			}
			List<UniqueSocketThreads> uniqueSocketThreads = new ArrayList<UniqueSocketThreads>();	
			for(Problem socketThreadProblem: socketThreadProblems) {
				try {
					UniqueSocketThreads extractSocketThreadsInfo = extractSocketThreadsInfo(socketThreadProblem);
					if(extractSocketThreadsInfo == null) {
						continue;
					}
					UniqueSocketThreads originalSocketThreads = doesExtractSocketThreads(uniqueSocketThreads, extractSocketThreadsInfo);
					if(originalSocketThreads == null) {
						uniqueSocketThreads.add(extractSocketThreadsInfo);
					} else {
						originalSocketThreads.merge(extractSocketThreadsInfo);
					}
				} catch(Exception e) {
					s_logger.error("Failed to addToRCAReportThreadAnalysis, because: " + ExceptionUtil.getDetails(e));
				}
			}
			// Entries become statements sorted by their highest count before the discard check.
			List<Problem> createSocketThreads = createStuckWatingThreads(uniqueSocketThreads);
			for(Problem problem: createSocketThreads) {
				addToRCAReportFTProblem(rcaReport, ycParameters, problem, discardRules, appName, discardStatements, getSeverity(problem), discardedIssues);
			}
			
		} catch(Exception e) {
			
		}
	}

	/**
	 * Linear search for the first collected entry with the same method name; null tells the caller
	 * to add a new entry rather than merge.
	 */
	private static UniqueSocketThreads doesExtractSocketThreads(List<UniqueSocketThreads> uniqueSocketThreads, UniqueSocketThreads extractSocketThreads) {
		for(UniqueSocketThreads originalSocketThread: uniqueSocketThreads) {
			if(originalSocketThread.getMethodName().equals(extractSocketThreads.getMethodName())) {
				return originalSocketThread;
			}
		}
		return null;
	}

	private static UniqueSocketThreads extractSocketThreadsInfo(Problem socketThreadProblem) {
		String problemDescription = socketThreadProblem.getDescription();
		ProblemLevel level = socketThreadProblem.getLevel();
		// The text before the waiting phrase must begin with the thread count, so "7
		// com.app.Client.call" gives count 7 and method "com.app.Client.call".
		String uniqueSocketMethod = ParserUtil.ploughBeforeLastIndex(problemDescription, "waiting for response from external system. It can slow down transactions.", "waiting for response from external system. It can slow down transactions.".length());
		int firstSpaceIndex = uniqueSocketMethod.indexOf(' ');
		// A non-numeric first token throws NumberFormatException, which the consolidator logs
		// before skipping the problem.
		int socketThreadCount = Integer.parseInt(uniqueSocketMethod.split(" ")[0]);
		uniqueSocketMethod = uniqueSocketMethod.substring(firstSpaceIndex+1).trim();		
		// The URL is the first href value in the raw description.
		String url = ParserUtil.plough(problemDescription, HREF_QUOTE, HREF_QUOTE_LEN, QUOTE);
		// The dump ID is optional here, unlike the other extractors; without it the entry is built
		// with the shorter constructor.
		if (problemDescription.contains(DUMP_ID)) {
			String dumpIdString = ParserUtil.plough(url, DUMP_ID, DUMP_ID_LEN, AMPERSAND);
			int dumpId = Integer.valueOf(dumpIdString);
			return new UniqueSocketThreads(uniqueSocketMethod, socketThreadCount, Integer.valueOf(dumpId), 
					url, level, url);
		} else {
			return new UniqueSocketThreads(uniqueSocketMethod, socketThreadCount, url, level, url);
		}
	}

	/**
	 * Groups runnable-thread problems by method name and re-adds one merged statement per method.
	 */
	private static void consolidateRunnableThreadsProblems(ProblemPrinter rcaReport, String ycParameters, List<Problem> runnableThreadProblems,
			DiscardSettings discardRules, String appName, Set<String> discardStatements, HashMap<String, Severity> discardedIssues) {
		try {
			if(runnableThreadProblems.size() == 0) {
				return;
			}
			List<UniqueRunnableThreads> uniqueRunnableThreads = new ArrayList<UniqueRunnableThreads>();
			for(Problem runnableThreads: runnableThreadProblems) {
				try {
					UniqueRunnableThreads extractRunningThreadsInfo = extractRunningThreadsInfo(runnableThreads);
					if(extractRunningThreadsInfo == null) {
						continue;
					}
					UniqueRunnableThreads originalRunnableThreads = doesExistsRunningThreads(uniqueRunnableThreads, extractRunningThreadsInfo);
					if(originalRunnableThreads == null) {
						uniqueRunnableThreads.add(extractRunningThreadsInfo);
					} else {
						originalRunnableThreads.merge(extractRunningThreadsInfo);
					}
				} catch(Exception e) {
					s_logger.error("Failed to consolidateRunnableThreadsProblems, because: " +ExceptionUtil.getDetails(e));
				}
			}
			
			List<Problem> createRunnableThreads = createRunnableThreads(uniqueRunnableThreads);
			for(Problem problem: createRunnableThreads) {
				addToRCAReportFTProblem(rcaReport, ycParameters, problem, discardRules, appName, discardStatements, getSeverity(problem), discardedIssues);
			}	
		} catch(Exception e) {
			s_logger.error("Failed to consolidateRunnableThreadsProblems, because: " + ExceptionUtil.getDetails(e));
		}
		
	}
	
	/**
	 * Variant keyed on the longer CPU-consumption sentence, emitted through
	 * createLastExecutedThreads.
	 */
	private static void consolidateLastExecutedMethodThreadsProblems(ProblemPrinter rcaReport, String ycParameters, 
			List<Problem> runnableThreadProblems,
			DiscardSettings discardRules, String appName, Set<String> discardStatements, HashMap<String, Severity> discardedIssues) {
		try {
			if(runnableThreadProblems.size() == 0) {
				return;
			}
			List<UniqueRunnableThreads> uniqueRunnableThreads = new ArrayList<UniqueRunnableThreads>();
			for(Problem runnableThreads: runnableThreadProblems) {
				try {
					// The marker must match the sentence createLastExecutedThreads writes, so
					// descriptions it rebuilt parse back the same way.
					UniqueRunnableThreads extractRunningThreadsInfo = extractExecuteLastMethodsInfo(runnableThreads, ". If your application's CPU consumption is high or slowing down it could be caused because of these threads. ");
					if(extractRunningThreadsInfo == null) {
						continue;
					}
					UniqueRunnableThreads originalRunnableThreads = doesExistsRunningThreads(uniqueRunnableThreads, extractRunningThreadsInfo);
					if(originalRunnableThreads == null) {
						uniqueRunnableThreads.add(extractRunningThreadsInfo);
					} else {
						originalRunnableThreads.merge(extractRunningThreadsInfo);
					}
				} catch(Exception e) {
					s_logger.error("Failed to consolidateRunnableThreadsProblems, because: " + ExceptionUtil.getDetails(e));
				}
			}
			
			List<Problem> createRunnableThreads = createLastExecutedThreads(uniqueRunnableThreads);
			for(Problem problem: createRunnableThreads) {
				addToRCAReportFTProblem(rcaReport, ycParameters, problem, discardRules, appName, discardStatements, getSeverity(problem), discardedIssues);
			}	
		} catch(Exception e) {
			s_logger.error("Failed to consolidateRunnableThreadsProblems, because: " + ExceptionUtil.getDetails(e));
		}
		
	}

	/**
	 * Linear search by method name; the first match receives merges, so each method name appears
	 * once in the list.
	 */
	private static UniqueRunnableThreads doesExistsRunningThreads(List<UniqueRunnableThreads> uniqueRunnableThreads, UniqueRunnableThreads extractRunningThreadsInfo) {
		for(UniqueRunnableThreads originalRunnableThread: uniqueRunnableThreads) {
			if(originalRunnableThread.getMethodName().equals(extractRunningThreadsInfo.getMethodName())) {
				return originalRunnableThread;
			}
		}
		return null;
	}


	private static UniqueRunnableThreads extractRunningThreadsInfo(Problem runnableThreads) {
		String problemDescription = runnableThreads.getDescription();
		ProblemLevel level = runnableThreads.getLevel();
		// Example: "12 com.app.Worker.run If your application's CPU consumption is high, ..."
		// gives count 12 and method "com.app.Worker.run".
		String uniqueRunnableThreads = ParserUtil.ploughBeforeLastIndex(problemDescription, " If your application's CPU consumption is high,", " If your application's CPU consumption is high,".length());
		int firstSpaceIndex = uniqueRunnableThreads.indexOf(' ');
		int runnableThreadCount = Integer.parseInt(uniqueRunnableThreads.split(" ")[0]);
		uniqueRunnableThreads = uniqueRunnableThreads.substring(firstSpaceIndex+1).trim();		
		String url = ParserUtil.plough(problemDescription, HREF_QUOTE, HREF_QUOTE_LEN, QUOTE);
		// When the dump ID cannot be read as an integer, valueOf throws, and the consolidator logs
		// and skips that problem.
		String dumpIdString = ParserUtil.plough(url, DUMP_ID, DUMP_ID_LEN, AMPERSAND);
		int dumpId = Integer.valueOf(dumpIdString);
		return new UniqueRunnableThreads(uniqueRunnableThreads, runnableThreadCount, Integer.valueOf(dumpId), 
				url, level, url);
	}
	
	/**
	 * Same parse as extractRunningThreadsInfo, with the marker supplied by the caller.
	 */
	private static UniqueRunnableThreads extractExecuteLastMethodsInfo(Problem runnableThreads, String thread) {
		String problemDescription = runnableThreads.getDescription();
		ProblemLevel level = runnableThreads.getLevel();
		String uniqueRunnableThreads = ParserUtil.ploughBeforeLastIndex(problemDescription, thread, thread.length());
		int firstSpaceIndex = uniqueRunnableThreads.indexOf(' ');
		int runnableThreadCount = Integer.parseInt(uniqueRunnableThreads.split(" ")[0]);
		uniqueRunnableThreads = uniqueRunnableThreads.substring(firstSpaceIndex+1).trim();		
		String url = ParserUtil.plough(problemDescription, HREF_QUOTE, HREF_QUOTE_LEN, QUOTE);
		String dumpIdString = ParserUtil.plough(url, DUMP_ID, DUMP_ID_LEN, AMPERSAND);
		int dumpId = Integer.valueOf(dumpIdString);
		return new UniqueRunnableThreads(uniqueRunnableThreads, runnableThreadCount, Integer.valueOf(dumpId), 
				url, level, url);
	}
	private static UniqueRunnableThreads extractThreadsStuckBackend(Problem runnableThreads, String thread) {
		String problemDescription  = runnableThreads.getDescription();
		ProblemLevel level = runnableThreads.getLevel();
		String uniqueRunnableThreads  = ParserUtil.ploughBeforeLastIndex(problemDescription, thread, thread.length());
		// The count is the first token of the text before the marker.
		int runnableThreadCount = Integer.parseInt(uniqueRunnableThreads.split(" ")[0]);
		// The name is the first non-greedy <b>...</b> span, so "4 threads are stuck waiting for
		// response from <b>db.query</b>" gives "db.query"; without bold text the name stays the
		// text before the marker.
		Pattern pattern = Pattern.compile("<b>(.*?)</b>");
		Matcher matcher = pattern.matcher(problemDescription);
		if (matcher.find()) {
			uniqueRunnableThreads = matcher.group(1);
		}
		String url = ParserUtil.plough(problemDescription, HREF_QUOTE, HREF_QUOTE_LEN, QUOTE);
		String dumpIdString = ParserUtil.plough(url, DUMP_ID, DUMP_ID_LEN, AMPERSAND);
		int dumpId = Integer.valueOf(dumpIdString);
		return new UniqueRunnableThreads(uniqueRunnableThreads, runnableThreadCount, Integer.valueOf(dumpId),
				url, level, url);
	}
	private static UniqueRunnableThreads extractLastExecutedBottleNeckThreads(Problem runnableThreads, String thread) {
		String problemDescription = runnableThreads.getDescription();
		ProblemLevel level = runnableThreads.getLevel();
		String uniqueRunnableThreads = ParserUtil.ploughBeforeLastIndex(problemDescription, thread, thread.length());
		int runnableThreadCount = Integer.parseInt(uniqueRunnableThreads.split(" ")[0]);
		// Keeps only the span from "threads " through the next "file", dropping the leading count:
		// "9 threads stuck in Foo.java file" becomes "threads stuck in Foo.java file"; text
		// without that span is unchanged.
		uniqueRunnableThreads = uniqueRunnableThreads.replaceAll(".*?(threads .*?file)", "$1");
		String url = ParserUtil.plough(problemDescription, HREF_QUOTE, HREF_QUOTE_LEN, QUOTE);
		String dumpIdString = ParserUtil.plough(url, DUMP_ID, DUMP_ID_LEN, AMPERSAND);
		int dumpId = Integer.valueOf(dumpIdString);
		return new UniqueRunnableThreads(uniqueRunnableThreads, runnableThreadCount, Integer.valueOf(dumpId),
				url, level, url);
	}

	private static List<Problem> createStuckWatingThreads(List<UniqueSocketThreads> uniqueSocketThreads) {
		List<Problem> problems = new ArrayList<Problem>(uniqueSocketThreads.size());
		for(UniqueSocketThreads uniqueSocketThread: uniqueSocketThreads) {
			// The statement starts with the highest merged count, so sortProblems can rank it, and
			// keeps the waiting phrase; its level is the first entry of getProblemLevels().
			String desc = uniqueSocketThread.getHighStuckedCount() + " " 
					+ uniqueSocketThread.getMethodName() + "&nbsp;" 
					+ "waiting for response from external system. It can slow down transactions." 
					+ "you might want to examine " 
					+ "<a href=" + uniqueSocketThread.getHighestThreadDumpURL() + " target='_blank'><u>their stacktrace.</u></a>"
					+ "&nbsp;" 
					+ "Here are the tips to resolve the <a href=https://blog.example/2018/09/02/threads-stuck-in-java-net-socketinputstream-socketread0 target='_blank'><u> this problem</u></a>";
			// Every merged socket statement carries the runnable-threads action reason.
			problems.add(new Problem(uniqueSocketThread.getProblemLevels().get(0), desc, M3ActionReasons.RUNNABLE_THREADS.getReason()));
        }
		// Sorted in place by the leading count, highest first.
		sortProblems(problems);
		return problems;
	}
	
	/**
	 * Builds last-executed statements around the highest count and the URL of the dump with that
	 * count, then sorts them by that count.
	 */
	private static List<Problem> createLastExecutedThreads(List<UniqueRunnableThreads> uniqueRunnableThreads) {
		List<Problem> problems = new ArrayList<Problem>(uniqueRunnableThreads.size());
		for(UniqueRunnableThreads uniqueRunnableThread: uniqueRunnableThreads) {
			String desc = uniqueRunnableThread.getHighRunnableThreadCount() + " " 
					+ uniqueRunnableThread.getMethodName() + ". If your application's CPU consumption is high or slowing down it could be caused because of these threads. " 
					+ "Review their <a href=" + uniqueRunnableThread.getHighestCountThreadDumpURL() + " target='_blank'><u>their stacktraces.</u></a> to see any potential issues exist.";
			problems.add(new Problem(uniqueRunnableThread.getProblemLevels().get(0), desc, M3ActionReasons.RUNNABLE_THREADS.getReason()));
        }
		sortProblems(problems);
		return problems;
	}
	/**
	 * Rebuilds stuck-backend statements with the target in bold, so extractThreadsStuckBackend
	 * could read the same name back.
	 */
	private static List<Problem> createThreadsStuckBackend(List<UniqueRunnableThreads> uniqueRunnableThreads) {
		List<Problem> problems = new ArrayList<Problem>(uniqueRunnableThreads.size());
		for (UniqueRunnableThreads uniqueRunnableThread: uniqueRunnableThreads) {
			String desc = uniqueRunnableThread.getHighRunnableThreadCount() + " " 
					+ " threads are stuck waiting for response from"
					+ " <b>" + uniqueRunnableThread.getMethodName() + "</b>" + ". It can slow down transactions. "
					+ "Review their <a href=" + uniqueRunnableThread.getHighestCountThreadDumpURL() + " target='_blank'><u>their stacktraces.</u></a> to see any potential issues exist.";
			problems.add(new Problem(uniqueRunnableThread.getProblemLevels().get(0), desc, M3ActionReasons.RUNNABLE_THREADS.getReason()));
        }
		sortProblems(problems);
		return problems;
	}
	/**
	 * Rebuilds bottleneck statements whose name already holds the "threads ... file" span, sorted
	 * by leading count.
	 */
	private static List<Problem> createLastExecutedBottleNeck(List<UniqueRunnableThreads> uniqueRunnableThreads) {
		List<Problem> problems = new ArrayList<Problem>(uniqueRunnableThreads.size());
		for(UniqueRunnableThreads uniqueRunnableThread: uniqueRunnableThreads) {
			String desc = uniqueRunnableThread.getHighRunnableThreadCount() + " " 
					+ uniqueRunnableThread.getMethodName() + ". This typically occurs during a bottleneck, where a large number of threads converge on the same method. " 
					+ "Review their <a href=" + uniqueRunnableThread.getHighestCountThreadDumpURL() + " target='_blank'><u>their stacktraces.</u></a> to see any potential issues exist.";
			problems.add(new Problem(uniqueRunnableThread.getProblemLevels().get(0), desc, M3ActionReasons.RUNNABLE_THREADS.getReason()));
        }
		sortProblems(problems);
		return problems;
	}
	/**
	 * Rebuilds each runnable statement around the highest count and the URL of the dump with that
	 * count, so the text begins with a number for sortProblems.
	 */
	private static List<Problem> createRunnableThreads(List<UniqueRunnableThreads> uniqueRunnableThreads) {
		List<Problem> problems = new ArrayList<Problem>(uniqueRunnableThreads.size());
		for(UniqueRunnableThreads uniqueRunnableThread: uniqueRunnableThreads) {
			String desc = new StringBuilder().append(uniqueRunnableThread.getHighRunnableThreadCount() + " ")
					.append(uniqueRunnableThread.getMethodName())
					.append(" If your application's CPU consumption is high,")
					.append("you might want to examine &nbsp;")
					.append("<a href=" + uniqueRunnableThread.getHighestCountThreadDumpURL() + " target='_blank'><u>their stacktrace.</u></a>")
					.toString();
			problems.add(new Problem(uniqueRunnableThread.getProblemLevels().get(0), desc, M3ActionReasons.RUNNABLE_THREADS.getReason()));
        }
		sortProblems(problems);
		return problems;
	}
	
	private static void consolidateRecursiveThreadProblems(ProblemPrinter rcaReport, String ycParameters, 
			List<Problem> recrusiveThreadProblems, DiscardSettings discardRules, String appName, 
			Set<String> discardStatements, HashMap<String, Severity> discardedIssues) {
		// Groups recursive-looping problems by thread name and adds one statement per thread in
		// first-seen order, since these statements do not start with a number.
		try {
			if(recrusiveThreadProblems.size() == 0 || recrusiveThreadProblems == null) {
				return;
			}
			List<UniqueRecrusiveThread> uniqueRecrusiveThreads = new ArrayList<UniqueRecrusiveThread>();
			for(Problem uniqueRecrusiveThread: recrusiveThreadProblems) {
				try {
					UniqueRecrusiveThread extractRecrusiveThreadInfo = extractRecrusiveThreadInfo(uniqueRecrusiveThread);
					if(extractRecrusiveThreadInfo == null) {
						continue;
					}
					UniqueRecrusiveThread orginalRecursiveThreads = doesExistsRecrusiveThreads(uniqueRecrusiveThreads, extractRecrusiveThreadInfo);
					if(orginalRecursiveThreads == null) {
						uniqueRecrusiveThreads.add(extractRecrusiveThreadInfo);
					} else {
						orginalRecursiveThreads.merge(extractRecrusiveThreadInfo);
					}
				} catch(Exception e) {
					s_logger.error("Failed to consolidateRecursiveThreadProblems in loop, because: " + ExceptionUtil.getDetails(e));
				}
			}
			List<Problem> createRecrusiveThreads = createRecrusiveThreads(uniqueRecrusiveThreads);
			for(Problem problem: createRecrusiveThreads) {
				addToRCAReportFTProblem(rcaReport, ycParameters, problem, discardRules, appName, discardStatements, getSeverity(problem), discardedIssues);
			}
		} catch (Exception e) {
			s_logger.error("Failed to consolidateRecursiveThreadProblems because: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Each statement names the thread and links the highest-count dump, with its level taken from
	 * the first entry of getProblemLevels().
	 */
	private static List<Problem> createRecrusiveThreads(List<UniqueRecrusiveThread> uniqueRecrusiveThreads) {
		List<Problem> problems = new ArrayList<Problem>(uniqueRecrusiveThreads.size());
		for(UniqueRecrusiveThread uniquerecursiveThread: uniqueRecrusiveThreads) {
			String desc = new StringBuilder().append(uniquerecursiveThread.getThreadName()).append("&nbsp;")
					.append(" thread is recursively looping. ").append("It can cause CPU spike. Examine it's ")
					.append("<a href=" + uniquerecursiveThread.getHighestThreadDumpURL() + " target='_blank'><u> stacktrace.</u></a>")
					.toString();
			problems.add(new Problem(uniquerecursiveThread.getProblemLevels().get(0), desc, M3ActionReasons.RECRUSIVE_THREADS.getReason()));
		}
		return problems;
	}

	/**
	 * Linear search by thread name; null tells the caller to add a new entry.
	 */
	private static UniqueRecrusiveThread doesExistsRecrusiveThreads(List<UniqueRecrusiveThread> uniqueRecrusiveThreads, UniqueRecrusiveThread extractRecrusiveThreadInfo) {
		for(UniqueRecrusiveThread originalRecrusive: uniqueRecrusiveThreads) {
			if(originalRecrusive.getThreadName().equals(extractRecrusiveThreadInfo.getThreadName())) {
				return originalRecrusive;
			}
		}
		return null;
	}

	private static UniqueRecrusiveThread extractRecrusiveThreadInfo(Problem uniqueRecrusiveThread) {
		String problemDescription = uniqueRecrusiveThread.getDescription();
		ProblemLevel level = uniqueRecrusiveThread.getLevel();
		// The thread name is the text before the looping phrase; unlike the other kinds no count
		// is parsed, and the dump ID is required.
		String uniqueRecrsiveThread = ParserUtil.ploughBeforeLastIndex(problemDescription, " thread is recursively looping. ", " thread is recursively looping. ".length());
		String url = ParserUtil.plough(problemDescription, HREF_QUOTE, HREF_QUOTE_LEN, QUOTE);
		String dumpIdString = ParserUtil.plough(url, DUMP_ID, DUMP_ID_LEN, AMPERSAND);
		int dumpId = Integer.valueOf(dumpIdString);
		return new UniqueRecrusiveThread(uniqueRecrsiveThread, Integer.valueOf(dumpId), url, level, url);		
	}

	private static UniqueWatingThreads extractWaitingThreadInfo(Problem waitingThreads) {
		String problemDescription = waitingThreads.getDescription();
		ProblemLevel level = waitingThreads.getLevel();
		// The marker length comes from PCDescriptionFactory rather than from the literal; the
		// first token is the count and the rest the method, as in extractRunningThreadsInfo.
		String uniqueWaitingMethod = ParserUtil.ploughBeforeLastIndex(problemDescription, " and they all have same stack trace. ", 
				PCDescriptionFactory.WAITING_EXHIBIT_SAME_TRACKTRACE_LEN);
		int firstSpaceIndex = uniqueWaitingMethod.indexOf(' ');
		int waitingThreadsCount= Integer.parseInt(uniqueWaitingMethod.split(" ")[0]);
		uniqueWaitingMethod = uniqueWaitingMethod.substring(firstSpaceIndex+1).trim();
		String url = ParserUtil.plough(problemDescription, HREF_QUOTE, HREF_QUOTE_LEN, QUOTE);
		String dumpIdString = ParserUtil.plough(url, DUMP_ID, DUMP_ID_LEN, AMPERSAND);
		int dumpId = Integer.valueOf(dumpIdString);
		return new UniqueWatingThreads(uniqueWaitingMethod, waitingThreadsCount, Integer.valueOf(dumpId), 
				url, level, url);
	}

	/**
	 * Groups same-stack-trace waiting problems by the extracted method text, held as the thread
	 * name, and re-adds one merged statement for each.
	 */
	private static void consolidateWaitingThreadsProblems(ProblemPrinter rcaReport, String ycParameters, List<Problem> waitingThreadsProblems, 
			DiscardSettings discardRules, String appName, Set<String> discardStatements, HashMap<String, Severity> discardedIssues) {
		try {
			if(waitingThreadsProblems.size() == 0) {
				return;
			}
			List<UniqueWatingThreads> uniqueWatingThreads = new ArrayList<UniqueWatingThreads>();
			for(Problem waitingThreads: waitingThreadsProblems) {
				try {
					UniqueWatingThreads extractWaitingThreadInfo = extractWaitingThreadInfo(waitingThreads);
					if(extractWaitingThreadInfo == null) {
						continue;
					}
					UniqueWatingThreads originalWaitingThreads = doesExistsWaitingThreads(uniqueWatingThreads, extractWaitingThreadInfo);
					if(originalWaitingThreads == null) {
						uniqueWatingThreads.add(extractWaitingThreadInfo);
					} else {
						originalWaitingThreads.merge(extractWaitingThreadInfo);
					}
				} catch(Exception e) {
					s_logger.error("Failed to consolidateWaitingThreadsProblems in loop because: " + ExceptionUtil.getDetails(e));
				}
			}
			
			List<Problem> createWaitingThreads = createWaitingThreads(uniqueWatingThreads);
			for(Problem problem: createWaitingThreads) {
				addToRCAReportFTProblem(rcaReport, ycParameters, problem, discardRules, appName, discardStatements, getSeverity(problem), discardedIssues);
			}
		} catch (Exception e) {
			s_logger.error("Failed to consolidateWaitingThreadsProblems because: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Linear search by the stored name; the first match receives merges.
	 */
	private static UniqueWatingThreads doesExistsWaitingThreads(List<UniqueWatingThreads> uniqueWatingThreads, UniqueWatingThreads extractWaitingThreadInfo) {
		for(UniqueWatingThreads originalWaitingThread: uniqueWatingThreads) {
			if(originalWaitingThread.getThreadName().equals(extractWaitingThreadInfo.getThreadName())) {
				return originalWaitingThread;
			}
		}
		return null;
	}

	/**
	 * Groups blocked problems by lock name and re-adds one merged statement per lock, highest
	 * count first.
	 */
	private static void consolidateBlockedThreadsProblems(ProblemPrinter rcaReport, String ycParameters, 
			List<Problem> blockedThreadsProblems,
			DiscardSettings discardRules, String appName, Set<String> discardedStatements, HashMap<String, Severity> discardedIssues) {
		try {
			if(blockedThreadsProblems.size() == 0) {
				return;
			}
			List<UniqueBlockedThread> uniqueBlockedThread = new ArrayList<UniqueBlockedThread>();
			for(Problem blockedThreadProblem: blockedThreadsProblems) {
				try {
					UniqueBlockedThread blockedThread = extractBlockedThreadInfo(blockedThreadProblem);
					if(blockedThread == null) {
						continue;
					}
					UniqueBlockedThread originalBlockedThread = doesExistsBlockedThread(uniqueBlockedThread, blockedThread);
					if(originalBlockedThread == null) {
						uniqueBlockedThread.add(blockedThread);
					} else {
						originalBlockedThread.merge(blockedThread);
					}
				} catch(Exception e) {
					s_logger.error("Failed to consolidateBlockedThreadsProblems in loop because: " + ExceptionUtil.getDetails(e));
				}
			}
			List<Problem> uniqueBlocked = createBlockedThreadStatements(uniqueBlockedThread);
			for(Problem problem: uniqueBlocked) {
				addToRCAReportFTProblem(rcaReport, ycParameters, problem, discardRules, appName, discardedStatements, getSeverity(problem), discardedIssues);
			}
		} catch (Exception e) {
			s_logger.error("Failed to consolidateBlockedThreadsProblems in loop because: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * SEVERE maps to DANGER, FATAL to FATAL, and any other level, null included, to WARNING.
	 */
	public static Severity getSeverity(Problem problem) {
		return ProblemLevel.SEVERE == problem.getLevel() ? Severity.DANGER : 
			(ProblemLevel.FATAL == problem.getLevel() ? Severity.FATAL : Severity.WARNING);
	}

	/**
	 * Groups high-CPU problems by thread name; the app name and request select the per-app CPU
	 * threshold in createCPUProblemStatements.
	 */
	private static void consolidateCPUThreadsProblems(ProblemPrinter rcaReport, String ycParameters,
			List<Problem> cpuThreadsProblems, DiscardSettings discardRules, String appName, HttpServletRequest request,
			Set<String> discardedStatements, HashMap<String, Severity> discardedIssues) {
		try {
			if(cpuThreadsProblems.size() == 0) {
				return;
			}
			List<UniqueCPUThread> uniqueCPUThreads = new ArrayList<UniqueCPUThread>();
			for(Problem cpuThreadProblem: cpuThreadsProblems) {
				try {
					UniqueCPUThread newCPUThread = extractCPUThreadInfo(cpuThreadProblem);
					if(newCPUThread == null) {
						continue;
					}
					UniqueCPUThread originalCPUThread = doesExists(uniqueCPUThreads, newCPUThread);
					if(originalCPUThread == null) {
						uniqueCPUThreads.add(newCPUThread);
					} else {
						originalCPUThread.merge(newCPUThread);
					}
				} catch(Exception e) {
					s_logger.error("Failed to consolidateCPUThreadsProblems in loop because: " + ExceptionUtil.getDetails(e));
				}
			}
			List<Problem> cpuProblems = createCPUProblemStatements(uniqueCPUThreads, request, appName);
			for(Problem problem: cpuProblems) {
				addToRCAReportFTProblem(rcaReport, ycParameters, problem, discardRules, appName, discardedStatements, getSeverity(problem), discardedIssues);
			}
		} catch (Exception e) {
			s_logger.error("Failed to consolidateCPUThreadsProblems because: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Builds a CPU problem statement for each thread whose peak CPU reaches the configured threshold.
	 */
	private static List<Problem> createCPUProblemStatements(List<UniqueCPUThread> uniqueCPUThreads, HttpServletRequest request, String appName) {
		List<Problem> problems = new ArrayList<Problem>(uniqueCPUThreads.size());
		ProblemLevel problemLevel = null;
		// The per-app threshold decides which merged threads become problems at all.
		float threadCpu = Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE.value(appName, request);

 		for (UniqueCPUThread uniqueCPUThread: uniqueCPUThreads) {    	
			// The peak recorded CPU is reported, not the average; a peak of 85.0 appears as
			// "(85.0%)" in the statement.
			Float cpu = uniqueCPUThread.getMaxCPUPercentage();
    			// Any suffix text kept from the source description is re-attached after ". ", so
    			// extra advice survives the merge.
    			String desc = new StringBuilder().append(uniqueCPUThread.getThreadName()).append("thread is consuming high CPU ")
    					.append(START_BRACKET).append(cpu).append(PERCENTAGE_END_BRACKET)
    					.append(". Examine its ")					
    					.append("<a href=" + uniqueCPUThread.getHighestCountThreadDumpURL() + " target='_blank'><u>stacktrace</u></a>")    								
    					.append(uniqueCPUThread.getSuffixDescription() != null ? ". " + uniqueCPUThread.getSuffixDescription() : "")
    					.toString();
	    		// These statements are not sorted, so they keep the order in which threads first
	    		// appeared.
	    		showErrorWarning(problems, cpu, desc, problemLevel, threadCpu);
	    }
    	return problems;
	}
	/**
	 * The problemLevel argument is only a local starting value; the method assigns its own level
	 * before adding the problem.
	 */
	public static void showErrorWarning(List<Problem> problems, Float cpu, String desc, ProblemLevel problemLevel, float threadCpu) {
		// Threads below threadCpu add nothing. Example with threadCpu 50: 85 gives SEVERE and 50
		// gives WARNING; exactly 80 is SEVERE because that test runs first.
		if(cpu >= threadCpu) {
			if(cpu >= 80.0f) {
    			problemLevel = ProblemLevel.SEVERE;
			} else if(cpu >= 20 && cpu <= 80.0f) {
				problemLevel = ProblemLevel.WARNING;
			}
			problems.add(new Problem(problemLevel, desc,  M3ActionReasons.THREAD_LEVEL_CPU_UTILIZATION.getReason()));
		}
	}

	/**
	 * Average of all CPU percentages recorded for the thread.
	 */
	public static Float avgCpu(UniqueCPUThread uniqueCPUThread) {
		// Example: recorded values 40, 60 and 80 sum to 180 and average 60, which DataFormatter
		// then formats; any exception gives 0.
		List<Float> allCpuPercentages = uniqueCPUThread.getAllCpuPercentages();
		Float cpuPercentage = 0.0f;
		try {
			for(Float avgCpus :allCpuPercentages) {
				cpuPercentage = cpuPercentage + avgCpus;
			}
			Float avgCpu = cpuPercentage/allCpuPercentages.size();
			cpuPercentage = DataFormatter.decimalFormat(avgCpu);
		} catch (Exception e) {
			cpuPercentage = 0.0f;
		}
		return cpuPercentage;
	}	
	
	/**
	 * Each statement starts with the highest merged count and the method, then links the dump with
	 * that count.
	 */
	private static List<Problem> createWaitingThreads(List<UniqueWatingThreads> uniqueWaitingThreads) {
		List<Problem> problems = new ArrayList<Problem>(uniqueWaitingThreads.size());
		for(UniqueWatingThreads uniqueWaitingThread: uniqueWaitingThreads) {
			String desc = new StringBuilder().append(uniqueWaitingThread.getHighBlockedNumber()+ " ")
					.append(uniqueWaitingThread.getThreadName())
					.append(" and they all have same stack trace. ")
					.append("If multiple threads exhibit same stack trace it might be a concern, you need to examine ")
					.append("<a href=" + uniqueWaitingThread.getHighestThreadDumpURL() + " target='_blank'><u>their stacktrace.</u></a>")
					.toString();
			problems.add(new Problem(uniqueWaitingThread.getProblemLevels().get(0), desc, M3ActionReasons.WAITING_THREADS.getReason()));
        }
		sortProblems(problems);
		return problems;
	}

	/**
	 * Sorts in place by the integer before the first space, highest first; descriptions without a
	 * leading number rank as 0. Collections.sort is stable, so equal counts keep their order.
	 */
	private static void sortProblems(List<Problem> problems) {
		Collections.sort(problems, new Comparator<Problem>() {
			@Override
			public int compare(Problem p1, Problem p2) {
				int int1 = extractInt(p1.getDescription());
				int int2 = extractInt(p2.getDescription());
				return Integer.compare(int2, int1); // descending order
			}
		});
	}

	/**
	 * Statements start with the highest blocked count so sortProblems can rank locks, putting "12
	 * threads are BLOCKED on ..." before "3 ...".
	 */
	private static List<Problem> createBlockedThreadStatements(List<UniqueBlockedThread> uniqueBlockedThreads) {
		List<Problem> problems = new ArrayList<Problem>(uniqueBlockedThreads.size());
		for(UniqueBlockedThread uniqueBlockThread: uniqueBlockedThreads) {
			String desc = new StringBuilder().append(uniqueBlockThread.getHighBlockedNumber())
					.append(" threads are BLOCKED on ").append(uniqueBlockThread.getThreadName()).append(", your application may become unresponsive.")
					.append(" Examine their")
					.append("&nbsp;")
					.append("<a href=" + uniqueBlockThread.getHighestCountThreadDumpURL() + " class='hyperlink underline' target='_blank'><u>stacktrace</u></a>")
					.toString();
			problems.add(new Problem(uniqueBlockThread.getProblemLevels().get(0), desc, M3ActionReasons.BLOCKED_THREADS.getReason()));
        }
		sortProblems(problems);
		return problems;
	}
	
	/**
	 * Example: "12 threads are BLOCKED" gives 12; "" or "abc def" log the error and give 0.
	 */
	public static int extractInt(String str){
         try{
             return Integer.parseInt(str.split(" ")[0]);
         } catch(NumberFormatException e){
        	 s_logger.error("Failed to extractInt, because: " +ExceptionUtil.getDetails(e));
             return 0;
         }
    }
	
	/**
	 * Builds Hyper link to multiple stack traces.
	 */
	public static String buildStackStraceHyperlink(List<String> threadDumpURLs, List<Integer> threadDumpIDs) {
		// threadDumpIDs must hold at least as many entries as threadDumpURLs, matched by position;
		// an empty URL list gives an empty string.
		int count = 0;
		StringBuilder hyperlink = new StringBuilder();
		int size = threadDumpURLs.size() -1;
		for(String threadDumpURL: threadDumpURLs) {
			// Every link except the last gets ", " inside its anchor: two URLs with IDs 3 and 7
			// give "...thread dump 3, &nbsp;</u></a>...thread dump 7&nbsp;</u></a>".
			String comma = count == size ? "" : ", ";
			hyperlink	.append(HYPERLINK.replace(HREF, threadDumpURL))
						.append(threadDumpIDs.get(count))
						.append(comma)
						.append("&nbsp;")
						.append(ANCHOR_CLOSING);
			count++;
		}
		return hyperlink.toString();
	}
	
	/**
	 * Linear search by thread name, returning the first collected CPU entry or null.
	 */
	private static UniqueCPUThread doesExists(List<UniqueCPUThread> uniqueCPUThreads, UniqueCPUThread newCPUThread) {
		for(UniqueCPUThread originalCPUThread: uniqueCPUThreads) {
			if(originalCPUThread.getThreadName().equals(newCPUThread.getThreadName())) {
				return originalCPUThread;
			}
		}
		return null;
	}

	/**
	 * Linear search by lock name, returning the first collected blocked entry or null.
	 */
	private static UniqueBlockedThread doesExistsBlockedThread(List<UniqueBlockedThread> uniqueBlockedThreads, UniqueBlockedThread blockedThread) {
		for(UniqueBlockedThread originalBlockedThread: uniqueBlockedThreads) {
			if(originalBlockedThread.getThreadName().equals(blockedThread.getThreadName())) {
				return originalBlockedThread;
			}
		}
		return null;
	}
	
    /**
     * Extracts core information from Statement.
     */
	private static UniqueCPUThread extractCPUThreadInfo(Problem cpuThreadProblem) {
		// Pulls the thread name, percentage, URL, dump ID and trailing text from one description;
		// any parse failure is logged and null tells the consolidator to skip it.
		try {
			String problemDescription = cpuThreadProblem.getDescription();
			String threadName = ParserUtil.ploughBeforeLastIndex(problemDescription, "thread is consuming high CPU ", THREAD_CONSUMING_HIGH_CPU_LEN);
			// Example: "...CPU (85.5%)..." gives 85.5.
			String percentageString = ParserUtil.plough(problemDescription, CPU, CPU.length(), PERCENTAGE_END_BRACKET);
			float percentage = Float.valueOf(percentageString);
			String url = ParserUtil.plough(problemDescription, HREF_QUOTE, HREF_QUOTE_LEN, QUOTE);
			String dumpIdString = ParserUtil.plough(url, DUMP_ID, DUMP_ID_LEN, AMPERSAND);
			int dumpId = Integer.valueOf(dumpIdString);
			// Whatever follows the first "</a> " becomes the suffix that
			// createCPUProblemStatements re-attaches.
			String suffixDescription = ParserUtil.plough(problemDescription, ANCHOR_CLOSING_TAG, ANCHOR_CLOSING_TAG_LEN);
			return new UniqueCPUThread(threadName, Integer.valueOf(dumpId), url, suffixDescription, Float.valueOf(percentage), url);
		} catch (Exception e) {
			s_logger.error("Failed to extractCPUThreadInfo, because: " +ExceptionUtil.getDetails(e));
			return null;
		}
	}	
    /**
     * Extracts unique Blocked Thread implementation.
     */
	private static UniqueBlockedThread extractBlockedThreadInfo(Problem uniqueBlockedThread) {
		try {
			String problemDescription = uniqueBlockedThread.getDescription();
			ProblemLevel level = uniqueBlockedThread.getLevel();
			// The text that comes back for the marker must parse as the blocked count, or the
			// catch returns null.
			String blockedStringNumber = ParserUtil.ploughBeforeLastIndex(problemDescription, " threads are BLOCKED on ", BLOCKED_RSI_API_lEN);
			int blockedThreadCount = Integer.parseInt(blockedStringNumber);
			// The end offset lies just past the last "prolonged period". With none found,
			// lastIndexOf's -1 plus 16 gives 15, the name comes back null, and the catch returns
			// null.
			int findLastIndexOfSubstring = findLastIndexOfSubstring(problemDescription, "prolonged period") + "prolonged period".length();
			// ploughBeforeLastIndexBlockedThreads returns the name starting past the count, and
			// trim removes the marker's trailing space.
			String threadName = ploughBeforeLastIndexBlockedThreads(problemDescription, " threads are BLOCKED on ", findLastIndexOfSubstring, blockedThreadCount).trim();
			String url = ParserUtil.plough(problemDescription, HREF_QUOTE, HREF_QUOTE_LEN, QUOTE);
			String dumpIdString = ParserUtil.plough(url, DUMP_ID, DUMP_ID_LEN, AMPERSAND);
			int dumpId = Integer.valueOf(dumpIdString);
			return new UniqueBlockedThread(threadName, blockedThreadCount,  Integer.valueOf(dumpId), url, level, url);
		} catch (Exception e) {
			s_logger.error("Failed to extract UniqueBlockedThread, because: " +ExceptionUtil.getDetails(e));
			return null;
		}
	}	
	
	private static void addToRCAReportFTProblem(ProblemPrinter rcaReport, String ycParameters, 
			Problem problem, DiscardSettings discardRules, String appName, Set<String> discardedStatements, Severity severity, HashMap<String, Severity> discardedIssues) {
		try {
			// YC parameters are inserted into the description's links first, then a duplicated ts=
			// parameter is dropped, and only then is the discard check applied to the final text.
			String problemStatement = RCAReportItemFactoryYC.insertYCParametersInHref(problem.getDescription(), ycParameters);
			problemStatement = appearsMoreThanOnce(problemStatement, "ts=");
			
			if (DiscardEngine.canDisplayError(problemStatement, discardRules, appName, discardedStatements, severity, discardedIssues)) {
				RCAReportItemFactoryYC.buildThreadItem(rcaReport, problem.getLevel(), ycParameters, problemStatement);
			}
		} catch (Exception e) {
			s_logger.error("Failed to addToRCAReportFTProblems, because: " +ExceptionUtil.getDetails(e));
		}
	}

	public static String appearsMoreThanOnce(String text, String searchString) {
		try {
			// Find the first index of the search string
			int firstIndex = text.indexOf(searchString);
	
			// If the first index is -1, or if the second index (after the first) is also -1, return the original text
			if (firstIndex == -1 || text.indexOf(searchString, firstIndex + searchString.length()) == -1) {
				return text;
			}
	
			// Removes the first searchString parameter preceded by & or ? together with its value,
			// keeping that delimiter: "a?x=1&ts=5&y=2&ts=6" becomes "a?x=1&y=2&ts=6".
			// Pattern.quote keeps the search text literal.
			return text.replaceFirst("([&?])" + Pattern.quote(searchString) + "[^&]*(&?)", "$1");
		} catch (Exception e) {
			s_logger.error("Failed to appearsMoreThanOnce, because: " +ExceptionUtil.getDetails(e));
			// Any regex error returns the text unchanged.
			return text;
		}
	}
	
	/**
	 * Returns null, not an empty result, when the storage lookup fails.
	 */
	public static YCrashResult doAccessLogAnalysis(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			YCrashResult result = new YCrashResult();
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			doAccessLogAnalysis(storeMan, result, dirPath);
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to do doVMStatAnalysis: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	public static void doAccessLogAnalysis(StoreMan storeMan, YCrashResult result, String dirPath) {
		try {
			AccessLogAnalysisResult accessLogAnalysisResult = null;
			// A missing access log, or a parse that yields null, leaves the result without
			// access-log data.
			if(!storeMan.doesFileExist(dirPath + YCrashDataType.ACCESS_LOG.fileName())) {
				return;
			}
			List<String> content = storeMan.read(dirPath + YCrashDataType.ACCESS_LOG.fileName());
			AccessLog accessLogData = AccessLogParser.parse(content);
			if (accessLogData != null) {
				accessLogAnalysisResult = AccessLogAnalyzer.analyze(accessLogData);
				result.setAccessLogAnalysisResult(accessLogAnalysisResult);
			}
		} catch (Exception e) {
			s_logger.error("Failed to do accesslog analysis, because: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public static YCrashResult analyzeAppLogsFromFile(HttpServletRequest request, String fileName) {
		long startTime = System.currentTimeMillis();
		s_logger.info("Start: doAppLogAnalysis method " + startTime);
		YCrashResult result = new YCrashResult();
		StoreMan storeMan = StoreMan.getInstance(request);
		Notes notes = storeMan.readNotes(storeMan.computeStorageDir(request, Workflow.RCA).toString());
		// Notes tagged "log-error#" mark an M3 incident, whose logs live under the M3 workflow
		// directory.
		boolean isM3Incident = notes != null && notes.getTags() != null && notes.getTags().contains("log-error#"); // this is m3 incident
		if(isM3Incident) {
			String timezoneId = request.getParameter("timezoneId");
			// For M3 incidents the request is replaced by a child request carrying the timestamp
			// taken from the tags, and the storage paths below are computed from that child.
			request = BundleUploadServlet.buildChildRequest(null, request.getParameter("de"),
				ReportURL.getTimeStampFromTag(notes.getTags()), timezoneId, APIServlet.getAPIKey(request), YCrashDataType.APP_LOG, request);
		}

		// A name with a ".." segment skips the logs folder altogether; a null name builds a path
		// ending in "null.txt", since StringBuilder appends null as text.
		String dirPath = staysInLogsFolder(fileName) ? getAppLogDirPath(request, fileName, storeMan, isM3Incident) : null;

		// Falls back to the single app log file in the RCA directory when the named file is
		// absent.
		if(dirPath == null || !storeMan.doesFileExist(dirPath)) {
			dirPath = storeMan.computeStorageDir(request, Workflow.RCA).append(YCrashDataType.APP_LOG.fileName()).toString();
		}

		// A fresh empty report is attached; this path produces only the analysis object, not
		// report items.
		ProblemPrinter rcaReport = new ProblemPrinter(Boolean.TRUE);
		result.setRcaReport(rcaReport);
		analyzeAppLogsFromLines(result, dirPath, request, fileName);
		s_logger.info("End: doAppLogAnalysis method took (ms): " + (System.currentTimeMillis() - startTime));
		return result;
	}
	
	/**
	 * Example: fileName "svc/app" gives ".../logs/svc/app.txt" under the M3 or the RCA directory.
	 */
	public static String getAppLogDirPath(HttpServletRequest request, String fileName, StoreMan storeMan, boolean isM3Incident) {
		if (!staysInLogsFolder(fileName)) {
			throw new IllegalArgumentException("Invalid log file name: " + fileName);
		}
		// The extension ".txt" is always added, so callers pass the name without it.
		return storeMan.computeStorageDir(request, isM3Incident ? Workflow.M3 : Workflow.RCA).append("logs").append(storeMan.separator()).append(fileName).append(".txt").toString();
	}

	// A log file name may name sub folders, but must not step out of the logs folder
	private static boolean staysInLogsFolder(String fileName) {
		// A null name passes the check.
		if (fileName == null) {
			return true;
		}
		// Segments split on / or \ are trimmed, and any equal to ".." fails: "a/../b" and "a/
		// ../b" fail while "a..b" passes.
		for (String segment : fileName.split("[/\\\\]")) {
			if ("..".equals(segment.trim())) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same tag test as analyzeAppLogsFromFile; errors count as not M3.
	 */
	public static boolean isM3AppLogIncident(StoreMan storeMan, HttpServletRequest request) {
		try {
			Notes notes = storeMan.readNotes(storeMan.computeStorageDir(request, Workflow.RCA).toString());
			return (notes != null && notes.getTags() != null && notes.getTags().contains("log-error#"));
		} catch (Exception e) {
			s_logger.error("Failed in isM3AppLogIncident :" + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * True when the logs folder holds any file at any depth, or when the legacy single app log
	 * exists.
	 */
	public static boolean isAppLogsExists(HttpServletRequest request) {
		StoreMan storeMan = StoreMan.getInstance(request);
		String oldDirPath = storeMan.computeStorageDir(request, Workflow.RCA).append(YCrashDataType.APP_LOG.fileName()).toString();
		String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).append("logs").append(storeMan.separator()).toString();
		List<String> arrayList = new ArrayList<>();
		storeMan.getStorageHandler().listFilesRecursively(dirPath, arrayList);
		if (arrayList.isEmpty() && !storeMan.doesFileExist(oldDirPath)) {
    		return Boolean.FALSE;
    	}
    	
    	return Boolean.TRUE;
	}
	
	public static void doAppLogAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath, HttpServletRequest request, 
			DiscardSettings discardRules, HashMap<String, Severity> discardedIssues, DiscardSettings logDiscardSettings) {
		try {
			// Works from a stored log-analysis response rather than the raw logs; each file with
			// errors becomes one report item.
			StoreMan storeMan = StoreMan.getInstance(request);
			
			Notes notes = result.getNotes();
			// The M3 flag comes from notes already on the result, so readNotes must have run
			// first.
			boolean isM3Incident = notes != null && notes.getTags() != null && notes.getTags().contains("log-error#");
			
			String url = ReportURL.applog.get(request);
			// Only the first line is parsed, and a missing or empty file adds nothing.
			List<String> lines = storeMan.read(dirPath + "ls-api-response.json");
			if (lines == null || lines.size() == 0) {
				return;
			}
			
			String appName = result.getMetaData() != null && StringUtil.isValid(result.getMetaData().getAppName()) ? result.getMetaData().getAppName() : "";
			
			// The Gson instance registers java.time support, which the response's time fields
			// need.
			CyriZoAPIResponse response = GsonSerializationDeserialization.createGsonWithJavaTimeSupport()
					.fromJson(lines.get(0), CyriZoAPIResponse.class);
			List<String> logFiles = new ArrayList<>();
			// M3 log files are listed so that short names in the response can be matched to full
			// stored names.
			if (isM3Incident) {
				String storageDir = storeMan.computeStorageDir(request, Workflow.M3).append("logs").append(storeMan.separator()).toString();
				storeMan.getStorageHandler().listFilesRecursively(storageDir, logFiles); 
			}
			response.getFileErrors().stream().forEach(entry -> {
				StringBuilder builder = new StringBuilder();
				// One serious error in a file makes that whole file's item DANGER.
				boolean hasSerious = entry.getErrorCount().stream()
						.anyMatch(ErrorCount::isSerious);
				Severity severity = hasSerious ? Severity.DANGER : Severity.WARNING;
				
				String shortName = entry.getFileName();
	           	String originalFileName = shortName;
	           	
	           	// Find match from logFiles
	           	if (isM3Incident && shortName != null && !logFiles.isEmpty()) {
	           		// The first listed file whose name, as ReportURL resolves it, ends with the
	           		// short name wins; otherwise the short name is kept.
	           		for (String log : logFiles) {
	           			String candidate = ReportURL.getAppLogFilename(storeMan, log);
	           			if (candidate != null && candidate.endsWith(shortName)) {
	           				originalFileName = candidate;
	           				break;
	           			}
	           		}
	           	}
	           	
				// Files with several error kinds get an HTML table with one row per kind that
				// passes extracted; a file with one kind gets plain "count error" text.
				if (entry.getErrorCount().size() > 1) {
					// A separate local copy is needed because originalFileName is reassigned
					// above, so the lambda cannot capture it directly.
					String fileName = originalFileName;
					builder.append("<div class=\"issue-table\">");
					entry.getErrorCount().stream().forEach(e -> {
						StringBuilder error = new StringBuilder()
			  					.append("<p>")
			  					.append("<span class=\"count\">").append(e.getCount()).append(e.getCount() > 1 ? " Errors" : " Error").append("</span>&nbsp;")
			  					.append("<span class=\"text\">").append(e.getError()).append("</span>")
			  					.append("</p>");
				  		// Each row is checked against both the general and the log-specific
				  		// discard settings for this file.
				  		Boolean extracted = extracted(discardRules, discardedIssues, logDiscardSettings, appName, severity,
								fileName, error);
						if (extracted) {
			  				builder.append(error.toString());
					  	}
					});
					builder.append("</div>");
					// The item is added even when every row was filtered out, in which case the
					// table is empty.
					RCAReportItemFactoryYC.buildApplogItem(rcaReport, url, builder.toString(), entry.getFileName(), 
							isM3Incident, discardRules, appName, discardedIssues, severity, originalFileName);
				} else {
					entry.getErrorCount().stream().forEach(e -> {
						builder.append(e.getCount()).append(" ").append(e.getError());
					});
					
					// Single-kind text is not filtered here; the discard inputs are passed to
					// buildSingleApplogItem along with it.
					RCAReportItemFactoryYC.buildSingleApplogItem(rcaReport, url, builder.toString(), entry.getFileName(), 
							isM3Incident, discardRules, appName, discardedIssues, severity, originalFileName);
				}

			});
		} catch(Exception e) {
			s_logger.error("Failed to read applogs, because: " +ExceptionUtil.getDetails(e));
		}
	}

	public static Boolean extracted(DiscardSettings discardRules, HashMap<String, Severity> discardedIssues,
			DiscardSettings logDiscardSettings, String appName, Severity severity, String fileName,
			StringBuilder error) {
		// Two routes lead to true: the general rules allow the row and no log settings exist, or
		// the log settings allow it for this file and the general rules are null or allow it.
		// Fresh empty sets mean no discarded statements are recorded.
		try {
			if (DiscardEngine.canDisplayError(
					error.toString(),
					discardRules, appName, new HashSet<String>(), severity, discardedIssues)) {		  					
				if (logDiscardSettings == null) {
					return Boolean.TRUE;
				}
			}
			
			if (DiscardEngine.canDisplayError(
					error.toString(),
					logDiscardSettings, fileName)) {
				if (discardRules == null || DiscardEngine.canDisplayError(error.toString(), discardRules, appName, new HashSet<String>(), severity, discardedIssues)) {
					return Boolean.TRUE;
				}
			
			}
		} catch (Exception e) {
			// Any exception hides the row.
			return Boolean.FALSE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Reads the whole file into memory and hands the lines and file name to
	 * CyriZoOrchestrator.analyze; a missing file leaves the result's CyriZo unset.
	 */
	public static void analyzeAppLogsFromLines(YCrashResult result, String dirPath, HttpServletRequest request, String fileName) {
		long startTime = System.currentTimeMillis();
		s_logger.info("Start: doAppLogAnalysis1 method " + startTime);
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			if(!storeMan.doesFileExist(dirPath)) {
				return;
			}
			startTime = System.currentTimeMillis();
			s_logger.info("Start: Reading applog file " + startTime);
			List<String> lines = storeMan.read(dirPath);
			s_logger.info("End: Reading applog file " + (System.currentTimeMillis() - startTime));
			startTime = System.currentTimeMillis();
			s_logger.info("Start: Analyze applog file " + startTime);
			// startTime is reset before each phase, so each log line times only its own phase.
			CyriZo cyriZo = CyriZoOrchestrator.analyze(lines, fileName);
			result.setCyriZo(cyriZo);
			s_logger.info("End: Analyze applog file " + (System.currentTimeMillis() - startTime));
		} catch(Exception e) {
			s_logger.error("Failed to read applog.txt, because: " +ExceptionUtil.getDetails(e));
		}
	}

	public static boolean isManualUpload(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			Notes notes = storeMan.readNotes(storeMan.computeStorageDir(request, Workflow.RCA).toString());
			String tags = (notes != null ? notes.getTags() : null);
			if(StringUtil.isValid(tags)) {
				// "manual upload" must match case exactly, while "web upload" and "api upload"
				// match in any case.
				return tags.contains("manual upload") || tags.toLowerCase().contains("web upload") || tags.toLowerCase().contains("api upload");
			}
		} catch (Exception e) {
			s_logger.error("Failed to check manual upload, because: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Looks only for hd/hd-metadata.json; errors give false.
	 */
	public static boolean isHDMetaDataExists(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder dirPath = storeMan.computeStorageDir(request, Workflow.RCA);
			StringBuilder hdMetadataPath = new StringBuilder();
			hdMetadataPath.append(dirPath).append("hd").append(storeMan.separator());
			hdMetadataPath.append("hd-metadata.json");
			return storeMan.doesFileExist(hdMetadataPath.toString());
		} catch (Exception e) {
			s_logger.error("Failed to check whether hd-metadata.txt exists - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public static boolean isNewHDReport(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			String hdProgressAnalysisPath = getHDAnalysisPath(dirPath, storeMan);
			List<String> content = storeMan.read(hdProgressAnalysisPath);
			StringBuilder fileContent = new StringBuilder();
			for(String data : content) {
				fileContent.append(data);
			}
			// The tracker file's lines are joined and parsed as one JSON object; isWCReport only
			// needs to be present, whatever its value, and any read or parse failure gives false.
			JSONObject object = new JSONObject(fileContent.toString());
			if (object.has("isWCReport")) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to check whether its new heap report - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Resolves the RCA directory and delegates; exceptions propagate to the caller.
	 */
	public static boolean doesIndexFilesExists(HttpServletRequest request, boolean shouldThrowException) {	
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder dirPath = storeMan.computeStorageDir(request, Workflow.RCA);
			return doesIndexFilesExists(dirPath.toString(), storeMan, request, shouldThrowException);
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static boolean doesIndexFilesExists(String storageDir, StoreMan storeMan, HttpServletRequest request, boolean shouldThrowException)  {
		try {
			s_logger.info("Checking index files in the storage...");
			StringBuilder rootStoragePath = new StringBuilder();
			rootStoragePath.append(storageDir).append("hd").append(storeMan.separator());
			s_logger.info("Checking hdMetaData file in storage...");
            HDGetReportDataServlet hdReportServlet = new HDGetReportDataServlet();
            JSONObject hdFileDetails = hdReportServlet.getHDMetaDataFromStorage(rootStoragePath.toString(), request);
            // Without heap metadata the expected index count is unknown, so the answer is false.
            if(hdFileDetails == null) {
				s_logger.info("hdMetaData file not found in storage");
            	return Boolean.FALSE;
            }
            // The expected count from the metadata is what the local and remote checks compare
            // against.
            int indexFileCount = hdReportServlet.getIndexFileCount(hdFileDetails);
            s_logger.info("Index file count - " + indexFileCount);
            StringBuilder eatStoragePath = new StringBuilder();
			eatStoragePath.append(rootStoragePath).append("eat").append(storeMan.separator());
			// Dashboard and receiver instances check remote storage only.
			if (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
				return checkRemoteIndexFile(storeMan, eatStoragePath, storageDir, indexFileCount, shouldThrowException, request);
			}
			boolean isIndexFileExists = checkLocalIndexFile(storeMan, eatStoragePath, storageDir, indexFileCount, shouldThrowException, request);
			s_logger.info("Index file status in local - " + isIndexFileExists);
			// Other instances check local files first and fall back to remote storage only when
			// the store is remote.
			if(!isIndexFileExists && storeMan.isRemoteStorage()) {
				s_logger.info("Checking index files in remote storage");
				isIndexFileExists = checkRemoteIndexFile(storeMan, eatStoragePath, storageDir, indexFileCount, shouldThrowException, request);
				s_logger.info("Index file status in remote storage - " + isIndexFileExists);
			}
			return isIndexFileExists;
		} catch(Exception e) {
			s_logger.error("Failed to check whether all index files are stored or not - " + ExceptionUtil.getDetails(e));
			// Errors, including AnalysisException from the checks, are logged and rethrown.
			throw e;
		}
	}
    
	/**
	 * True only when the EAT error file exists and has at least one line; errors give false.
	 */
	private static boolean doesEatErrorFileExists(StoreMan storeMan, StringBuilder eatStoragePath) {
	    try {
		    s_logger.info("Checking eat error in storage...");
			String errorPath = eatStoragePath.toString() + "hd-eat-error.txt";
	        List<String> hdEATErrorFile = null;
	        boolean isEatErrorFileExists = storeMan.doesFileExist(errorPath);
			s_logger.info("Is EAT error file exists? - " + isEatErrorFileExists);
	        if (isEatErrorFileExists) {
	            hdEATErrorFile = storeMan.read(errorPath);
	        }
	        return hdEATErrorFile != null && hdEATErrorFile.size() > 0 ? Boolean.TRUE : Boolean.FALSE;
	    } catch (Exception e) {
	        s_logger.error("Failed to check if hd-eat-error.txt file is present - " + ExceptionUtil.getDetails(e));
	        return Boolean.FALSE;
	    }
	}

    /**
     * True only when the superpower error file exists and has at least one line; errors give
     * false.
     */
    public static boolean doesSuperPowerErrorFileExists(StoreMan storeMan, StringBuilder spStoragePath) {
        try {
            //Check hd-superpower-error.txt file storage
			s_logger.info("Checking superpower error in storage...");
			String errorPath = spStoragePath.toString() + "hd-superpower-error.txt";
            List<String> hdSPErrorFile = null;
            boolean isSpErrorFileExists = storeMan.doesFileExist(errorPath);
			s_logger.info("Is superpower error file exists? - " + isSpErrorFileExists);
            if (isSpErrorFileExists) {
                hdSPErrorFile = storeMan.read(errorPath);
            }
            return hdSPErrorFile != null && hdSPErrorFile.size() > 0 ? Boolean.TRUE : Boolean.FALSE;
        } catch (Exception e) {
            s_logger.error("Failed to check if hd-superpower-error.txt file is present - " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }
	
    /**
     * Appends hd/ to the given directory; any non-null superpower response counts, whatever its
     * status.
     */
    private static boolean doesSuperPowerJSONExists(StringBuilder storagePath, StoreMan storeMan, HttpServletRequest request) {
        try {
            StringBuilder rootStoragePath = new StringBuilder();
            rootStoragePath.append(storagePath).append("hd").append(storeMan.separator());
            SuperPowerResponse superPowerResponse = getSuperPowerJSONResponse(rootStoragePath.toString(), request, storeMan);
            if(superPowerResponse != null) {
				s_logger.info("SuperPower JSON exists");
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to check if superpower response exists - " + ExceptionUtil.getDetails(e));
        }
		s_logger.info("SuperPower JSON doesn't exists");
        return Boolean.FALSE;
    }

	private static boolean checkLocalIndexFile(StoreMan storeMan, StringBuilder eatStoragePath, String storageDir, int indexFileCount, boolean shouldThrowException, HttpServletRequest request) {
		try {
			s_logger.info("Checking index files locally");
			StringBuilder uploadDirBuilder = new StringBuilder();
			// With remote storage the local copy sits under the upload directory, so both paths
			// get that prefix; otherwise the prefix is empty.
			if (storeMan.isRemoteStorage()) {
				String uploadDir = FileUtil.getUploadDirAbsFilePath();
				uploadDirBuilder.append(uploadDir).append(storeMan.separator());
			}
			StringBuilder storagePathBuilder = new StringBuilder(uploadDirBuilder);
			storagePathBuilder.append(eatStoragePath);
			s_logger.info("Checking EAT error file in storage");
			// An EAT error file means the answer rests on the superpower JSON alone, throwing
			// AnalysisException when it is missing and shouldThrowException is set.
			if (doesEatErrorFileExists(storeMan, storagePathBuilder)) {
				s_logger.info("EAT error file found");
				StringBuilder superPowerStoragePathBuilder = new StringBuilder(uploadDirBuilder);
				superPowerStoragePathBuilder.append(storageDir);
				s_logger.info("Checking SuperPower JSON in storage");
				boolean doesSuperPowerJSONExists = doesSuperPowerJSONExists(superPowerStoragePathBuilder, storeMan, request);
				if(!doesSuperPowerJSONExists) {
					if (shouldThrowException) {
						s_logger.info("SuperPower JSON not found and throwing exception");
						throw new AnalysisException("Sorry! Failed to analyze heap dump.");
					}
					s_logger.info("SuperPower JSON not found");
					return Boolean.FALSE;
				}
				s_logger.info("SuperPower JSON found");
				return doesSuperPowerJSONExists;
			}
			
			s_logger.info("Checking index files in local dir - " + storagePathBuilder);
			// listFiles gives null for a missing directory. At least indexFileCount entries must
			// be present, so 6 files pass for an expected 5.
			File[] indexFiles = new File(storagePathBuilder.toString()).listFiles();
			if ((indexFiles != null) && (indexFiles.length >= indexFileCount)) {
				s_logger.info("Index files found in local dir");
				return Boolean.TRUE;
			}
			s_logger.info("Index files not found in local dir");
		} catch (Exception e) {
			s_logger.error("Failed to check if index files are present on local disk - " + ExceptionUtil.getDetails(e));
			// Rethrown so the caller's catch logs and rethrows it as well.
			throw e;
		}
		return Boolean.FALSE;
	}

	private static boolean checkRemoteIndexFile(StoreMan storeMan, StringBuilder eatStoragePath, String storageDir, int indexFileCount, boolean shouldThrowException, HttpServletRequest request) {
		InputStream iStream = null;
		ZipInputStream zis = null;
		try {
		    s_logger.info("Checking index files in remote storage...");
			// Same EAT-error rule as the local check, without the upload-dir prefix.
			if (doesEatErrorFileExists(storeMan, eatStoragePath)) {
				s_logger.info("EAT error file found in storage");
				StringBuilder superPowerStoragePathBuilder = new StringBuilder(storageDir);
				s_logger.info("Checking SuperPower JSON in storage");
				boolean doesSuperPowerJSONExists = doesSuperPowerJSONExists(superPowerStoragePathBuilder, storeMan, request);
				if(!doesSuperPowerJSONExists) {
					if (shouldThrowException) {
						s_logger.info("SuperPower JSON not found in storage");
						throw new AnalysisException("Sorry! Failed to analyze heap dump.");
					}
					return Boolean.FALSE;
				}
				s_logger.info("SuperPower JSON found in storage");
				return doesSuperPowerJSONExists;
			}

			s_logger.info("Checking index files in remote storage...");
			String indexFilePath = eatStoragePath.toString() + "index.zip";
			boolean isIndexFileExists = storeMan.doesFileExist(indexFilePath);
			s_logger.info("Is index.zip file exists? - " + isIndexFileExists);
			if (isIndexFileExists) {
				iStream = storeMan.getStream(indexFilePath);
			}
			// A missing index.zip gives false, or AnalysisException when shouldThrowException is
			// set.
			if (iStream == null) {
				s_logger.info("Index files not found in remote storage");
				if (!shouldThrowException) {
					return Boolean.FALSE;
				}
				throw new AnalysisException("Sorry! Failed to analyze heap dump.");
			}
			
			zis = new ZipInputStream(new BufferedInputStream(iStream));
			ZipEntry ze;
			int count = 0;
			s_logger.info("Index files found in remote storage");
			// Entries are counted without reading their data.
			while ((ze = zis.getNextEntry()) != null) {
				count++;
				zis.closeEntry();
			}
			zis.close();
			iStream.close();
			// The remote count must match exactly, unlike the local at-least test: 5 entries pass
			// for 5 expected, while 6 do not.
			if (count == indexFileCount) {
				s_logger.info("Index files count matched");
				return Boolean.TRUE;
			}
			s_logger.info("Index files count didn't match");
		} catch (Exception e) {
			s_logger.error("Failed to check index.zip file in the remote storage - " + ExceptionUtil.getDetails(e));
			// Every exception, including an AnalysisException thrown above, is rethrown as a new
			// AnalysisException with the same message.
			throw new AnalysisException(e.getMessage());
		}
		return Boolean.FALSE;
	}
	
    /**
     * Starts with an empty response that is returned if building fails, so an exception does not
     * surface as null; otherwise the builder's result is returned as is.
     */
    private static SuperPowerResponse getSuperPowerJSONResponse(String rootStoragePath, HttpServletRequest request, StoreMan storeMan) {
        SuperPowerResponse superPowerResponse = new SuperPowerResponse();
        try {
			s_logger.info("getSuperPowerJSONResponse invoked");
            HDGetReportDataServlet hdReportData = new HDGetReportDataServlet();
            superPowerResponse = hdReportData.buildSuperPowerResponse(rootStoragePath, request);
        } catch (Exception e) {
            s_logger.error("Failed to get superpower response from storage - " + ExceptionUtil.getDetails(e));
        }
		s_logger.info("SuperPower - " + superPowerResponse);
        return superPowerResponse;
    }
    
    /**
     * Agent incidents get the agent help text; an exception falls back to the normal text.
     */
    public static String buildDeviceTooltip(HttpServletRequest request) {
    	try {
    	    return isAgentIncident(request) ? HelpTextReportRCA.DEVICE_AGENT.getHelpText() : HelpTextReportRCA.DEVICE_NORMAL.getHelpText();
    	} catch (Exception e) {
    		s_logger.error("Failed to get deviceTooltip " + ExceptionUtil.getDetails(e));
			return HelpTextReportRCA.DEVICE_NORMAL.getHelpText();
    	}
    }
	    
    /**
     * Same choice as buildDeviceTooltip, for the incident-reported help text.
     */
    public static String buildIncidentTooltip(HttpServletRequest request) {
        try {
            return isAgentIncident(request) ? HelpTextReportRCA.INCIDENT_REPORTED_AGENT.getHelpText() : HelpTextReportRCA.INCIDENT_REPORTED_NORMAL.getHelpText();
    	} catch (Exception e) {
    		s_logger.error("Failed to get incidentTooltip " + ExceptionUtil.getDetails(e));
			return HelpTextReportRCA.INCIDENT_REPORTED_NORMAL.getHelpText();
    	}
	}
    
    /**
     * True only for HEAP_DUMP.
     */
    public static boolean isHeapReport(YCrashDataType dumpType) {
		if (YCrashDataType.HEAP_DUMP == dumpType) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
    
    /**
     * Carries details out of getHDErrorMessage, namely the compression flag, display file name and
     * error code, which getNoDataPageMessage turns into recommendations.
     */
    private static class HeapHeroErrorWrapper {

    	private boolean isCompressedFile;
    	private String fileName;
    	/**
    	 * Stays 0 unless one of the parse-failure branches sets it.
    	 */
    	private int errorCode;

		public HeapHeroErrorWrapper(boolean isCompressedFile) {
    		this.isCompressedFile = isCompressedFile;
    	}
    	
		public boolean isCompressedFile() {
			return isCompressedFile;
		}

		public void setCompressedFile(boolean isCompressedFile) {
			this.isCompressedFile = isCompressedFile;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}
    }

    /**
     * Manual uploads read "not Uploaded!" and others "not Captured!"; an exception falls back to
     * the upload wording.
     */
    public static String notUploadedCaptured(HttpServletRequest request) {
    	try {
			return isManualUpload(request) ? "not Uploaded!" : "not Captured!";
    	} catch (Exception e) {
    		s_logger.error("Failed to notUploadedCaptured, because: " + ExceptionUtil.getDetails(e));
			return "not Uploaded!";
    	}
    }

	public static String ploughBeforeLastIndexBlockedThreads(String currentLine,
															 String startText, int methodEnd, int blockNumber) {
		try {
			// lastIndex only guards against a missing marker; the start offset assumes the marker
			// follows a count at the start of the line.
			int lastIndex = currentLine.lastIndexOf(startText);
			if (lastIndex == -1) {
				return null;
			}

			// Skip the extra digits of the blocked thread count
			int no = 0;
			// Extra digits beyond the first: 0 below 10, 1 for 10 to 99, 2 for 100 to 999, and 3
			// otherwise.
			if (blockNumber < 10) {
				no = 0;
			} else if (blockNumber >= 10 && blockNumber <= 99) {
				no = 1;
			} else if (blockNumber >= 100 && blockNumber <= 999) {
				no = 2;
			} else {
				no = 3;
			}

			// Example: "12 threads are BLOCKED on lockA ..." with the 24-character marker starts
			// at 25, the marker's trailing space, which the caller trims.
			return currentLine.substring(startText.length() + no, methodEnd);
		} catch (Exception e) {
			// Any substring error, such as an end offset before the start, is logged and gives
			// null.
			s_logger.error("Failed to get ploughBeforeLastIndex " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Returns -1 when absent; extractBlockedThreadInfo adds the target length to get an end
	 * offset.
	 */
	public static int findLastIndexOfSubstring(String input, String target) {
		return input.lastIndexOf(target);
	}

	public static Boolean isSharedReportForDiscardSettings(HttpServletRequest request) {
		try {
			// Enterprise installs always qualify; elsewhere a user object in the session is
			// needed, and errors give false.
			if (AppOffering.isEnterprise()) {
				return Boolean.TRUE;
			}

			User loggedInUser = (User) request.getSession().getAttribute("user");
			if (loggedInUser != null) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed in isSharedReport:  " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	public static String showDiscardedSettingsPath(HttpServletRequest request) {
		// The srId value is URL-encoded before it goes into the settings link.
		String shareId = StringUtil.isValid(request.getParameter("srId")) ? "&srId=" + encodeParam(request.getParameter("srId")) : "";
		StringBuilder builder = new StringBuilder("<p class='modal-sub-heading'>");
		// The dashboard and enterprise blocks are independent; when both apply, both are added
		// inside the same paragraph.
		if(CloudUtil.isDashboardInstance()) {
			builder.append("To change the discard settings, <a class=\"hyperlink\" href=\"yc-app-settings.jsp?subpage=Discard"
					+ shareId + "\" target=\"_blank\">click here</a>");
		}
		
		// Every "current" in the upload dir path is removed before the settings file name is
		// appended.
		if(AppOffering.isEnterprise()) {
			builder.append("To change the discard settings, Please refer the below path</br>")		
			.append("&nbsp;<a class='hyperlink'>")
			.append(FileUtil.getUploadDir().replaceAll("current", "") + "discard-settings.json")
			.append("</a>");
		}
		builder.append("</p>");
		return builder.toString();
	}

	// URL-encodes a request value before it is placed into a link
	private static String encodeParam(String value) {
		// UTF-8 is a charset every Java platform must support, so the empty-string fallback is not
		// expected to run.
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

    /**
     * Example: ts "123" and "app.log" give "CYRIZO_123_app.log"; a null timestamp gives
     * "CYRIZO__app.log".
     */
    public static String buildSessionKey(String timestamp, String fileName) {
    	return "CYRIZO_" + (timestamp != null ? timestamp : "") + "_" + fileName;
    }    
    
    public static CyriZo fetchCyriZo(HttpServletRequest request, String fileName) {
    	long startTime = System.currentTimeMillis();
    	
    	String timestamp = request.getParameter("ts");
    	String sessionKey = buildSessionKey(timestamp, fileName);
    	HttpSession session = request.getSession();
		
    	// Parsed results are cached in the session per timestamp and file, so repeat views skip
    	// parsing.
    	CyriZo cyriZo = (CyriZo) session.getAttribute(sessionKey);
    	s_logger.info("cyriZo object: " + cyriZo + " " + (System.currentTimeMillis() - startTime));
		
    	if(cyriZo == null) {
    		YCrashResult ycResult = ReportBuilder.analyzeAppLogsFromFile(request, fileName);
    		cyriZo = ycResult.getCyriZo();
    		startTime = System.currentTimeMillis();
    		// Post-analysis runs once before caching, so cached objects are already post-processed
    		// when read back.
    		CyriZoOrchestrator.postAnalysis(cyriZo);
    		s_logger.info("Post analysis took (ms): " + (System.currentTimeMillis() - startTime));
    		session.setAttribute(sessionKey, cyriZo);
    		s_logger.info("cyriZo object is NULL. So applog parsed : " + (System.currentTimeMillis() - startTime));
    	}
		return cyriZo;
    }
}
