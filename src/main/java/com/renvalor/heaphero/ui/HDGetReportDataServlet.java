/*
 * Serves the JSON data behind each heap dump report page and picks the handler from the last
 * segment of the request URI. doProcess resolves the storage folder, and isPathSame keeps the
 * session in step with it. Report paths go to one of two families. Troubleshooting paths query an
 * EAT ISnapshot, which comes from HeapSnapshotCache or is rebuilt from the dump and index files in
 * storage. Performance paths read a SuperPowerResponse that is cached in the session and parsed
 * from a stored JSON file. Each handler fills a PaginationResponse, and the serialized result is
 * written once in a finally block, including when an error is handled.
 */
package com.renvalor.heaphero.ui;

import com.eat.api.EATApplication;
import com.eat.api.HDAnalyzer;
import com.eat.api.HDAnalyzerImpl;
import com.eat.exception.AnalysisException;
import com.eat.model.common.Response;
import com.eat.model.directbytebuffer.DirectByteBuffer;
import com.eat.model.dominatortree.DominatorTreeData;
import com.eat.model.heapproblem.HeapProblem;
import com.eat.model.heapproblem.Problem;
import com.eat.model.histogram.HistogramData;
import com.eat.model.inspector.AttributeWrapper;
import com.eat.model.inspector.Overview;
import com.eat.model.inspector.StaticFieldWrapper;
import com.eat.model.leaksuspect.CommonPath;
import com.eat.model.leaksuspect.LeakSuspect;
import com.eat.model.leaksuspect.Record;
import com.eat.model.leaksuspect.ShortestPath;
import com.eat.model.oql.OQLData;
import com.eat.model.oql.TableView;
import com.eat.model.oql.TreeView;
import com.eat.model.overview.HeapDetails;
import com.eat.model.systemproperties.SystemProperties;
import com.eat.model.topconsumer.TopConsumer;
import com.eat.model.unreachableobjects.UnreachableObject;
import com.eat.util.ClassHierarchyNode;
import com.eat.util.HeapSnapshotCache;
import com.eat.util.HistogramLockManager;
import com.eat.util.entity.PaginationRequest;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.gson.Gson;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.common.pagination.util.PaginationUtility;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.heaphero.entity.ErrorData;
import com.renvalor.heaphero.entity.ErrorHandler;
import com.renvalor.heaphero.entity.ServletPath;
import com.renvalor.heaphero.entity.eat.ChartNode;
import com.renvalor.heaphero.entity.eat.DataTableRequest;
import com.renvalor.heaphero.entity.eat.DuplicateClass;
import com.renvalor.heaphero.entity.eat.GCRoot;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
import com.renvalor.heaphero.reporter.TDContentBuilder;
import com.renvalor.heaphero.util.EATUtil;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.AESUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpUncompressUtilFile;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.yccloud.entity.AppSettings;
import com.renvalor.yccloud.entity.AppSettingsProperty;
import com.renvalor.yccloud.util.AppSettingsUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.LocalFileHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.mat.snapshot.ISnapshot;
import org.json.JSONObject;

/**
 * This class is used to fetch EAT report data from hd file like Leak
 * Suspect,DuplicateClass etc present in the storage.
 */
public class HDGetReportDataServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(HDGetReportDataServlet.class);

	/**
	 * Passed to getTopConsumer as its threshold argument, so top consumers are requested with a
	 * zero threshold.
	 */
	public static final long LEAK_SUSPECT_THRESHOLD = 0;
	/**
	 * Evaluates to 209,715,200 (200 × 1024 × 1024). It is passed as the size argument to the
	 * snapshot-based leak suspect analysis.
	 */
	public static final double LEAK_OBJECT_MAX_SIZE = 200D * 1024D * 1024D;
	/**
	 * Passed to HDAnalyzer.getThreads as the minimum thread count argument.
	 */
	public static final int MIN_THREADS_REQUIRED = 6;

	/**
	 * Session key for the parsed hd-metadata.json JSONObject. getHDMetaData fills it, isEATParsed
	 * and the other flag readers read it, and isPathSame removes it when the storage folder
	 * changes, so the next read goes back to storage.
	 */
	public static final String HD_METADATA_JSON = "hdMetaDataMap";
	/**
	 * getThreads compares the built thread section against this text, ignoring case, to detect a
	 * failed thread analysis and turn the response into an error.
	 */
	public static final String FAILED_THREAD_ANALYSIS = "Sorry! Failed to analyze threads from your heap dump.";
	private static final String DEFAULT_HD_FILE_NAME = "heapdump";
	/**
	 * Session key that holds the storage folder of the last report viewed. isPathSame compares
	 * against it and overwrites it when a new folder arrives.
	 */
	public static final String HH_STORAGE_PATH = "hhStoragePath";
	/**
	 * Session key read by disposePrevSnapshot. Any ISnapshot stored there is disposed and removed
	 * when the storage folder changes.
	 */
	public static final String EAT_SNAPSHOT = "snapshot";
	/**
	 * Session key under which getSuperPowerResponse caches the parsed performance data for the
	 * current storage folder.
	 */
	public static final String SUPER_POWER_RESPONSE = "superPowerResponse";
	private static final int HOUR = 4;
	/**
	 * One hour in milliseconds (3,600,000). With INTERVAL this allows at most 1,800 polls in
	 * getSuperPowerJSON and readEATProblems.
	 */
	private static final long TOTAL_CHECK_TIME = 60 * 60 * 1000;
	/**
	 * Poll spacing of 2,000 ms used by every wait loop in this class. Loop counters advance by
	 * this amount rather than by measured time.
	 */
	private static final int INTERVAL = 2 * 1000;
	/**
	 * Instance field on the servlet; only the getter and setter pair below touch it, and request
	 * handling never reads it.
	 */
	private String hdFileName;
	/**
	 * Twenty-four hours in milliseconds (86,400,000). At INTERVAL spacing, isIndexFileUploaded can
	 * poll up to 43,200 times before giving up.
	 */
	private static final long TOTAL_INDEX_FILE_CHECK_TIME = 24 * 60 * 60 * 1000;

	/**
	 * GET and POST share one code path, so report data can be fetched with either method.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
		return;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
		return;
	}

	/**
	 * Entry point for every report request. The steps run in a fixed order: derive the API path,
	 * reconcile the storage path with the session, serve FILENAME and PROBLEM directly, check the
	 * parse flags, then load a snapshot or a superpower object for the path's report family.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// Content type and encoding are set before getOutputStream, so they reach the response
		// headers.
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");
		ServletOutputStream output = response.getOutputStream();
		// All output goes through this writer. The finally block flushes it exactly once, with
		// either the success string or the error string.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "UTF8"));
		String paginationResponseStr = null;
		ServletPath path = null;
		ISnapshot snapshot = null;
		SuperPowerResponse superPowerResponse = null;
		String storagePath = null;
		try {
			s_logger.info("Invoked API to fetch heap report data...");
			HttpSession session = request.getSession();
			// Keeps the text from the last "/" onward, slash included, so a URI ending in
			// "/histogram" gives "/histogram", which ServletPath maps to an enum value.
			String requestPath = request.getRequestURI().substring(request.getRequestURI().lastIndexOf("/"),
					request.getRequestURI().length()
					);
			path = ServletPath.getLineantValue(requestPath);
			s_logger.info("API Path - " + path);
			String pathFromSession = (String) session.getAttribute(HH_STORAGE_PATH);
			s_logger.info("pathFromSession - " + pathFromSession);
			// Decoded and decrypted "p" parameter, or a computed folder, or null when the request
			// carries neither.
			String pathFromRequest = getStoragePath(request);
			s_logger.info("pathFromRequest - " + pathFromRequest);
			// This call has side effects. When the request brings a different valid path, the
			// session is switched to it, the cached superpower object and metadata are dropped,
			// and the old snapshot is disposed. It must run before the parse-flag checks, because
			// those read the session metadata.
			boolean isPathSame = isPathSame(pathFromRequest, pathFromSession, session);
			s_logger.info("isPathSame - " + isPathSame);
			// The session path wins when the paths match or the request has none. Example: session
			// "A/" and request "B/" make isPathSame false, so "B/" is used. With no request path,
			// isPathSame returns true and "A/" (the value read before the call) is used.
			storagePath = (isPathSame || !StringUtil.isValid(pathFromRequest)) ? pathFromSession : pathFromRequest ;
			s_logger.info("Storage path - " + storagePath);
			// Neither source gave a usable folder. The exception drops into the catch, which
			// returns an error response.
			if (!StringUtil.isValid(storagePath)) {
				throw new IllegalArgumentException("Path is missing in request");
			}
			/* start writing progress file path */
			String eatBgFilePath = getEatBgProgressFilePath(pathFromRequest, request);
			String spBgFilePath = getSpBgProgressFilePath(pathFromRequest, request);
			/* end writing progress file path */

			if (ServletPath.FILENAME == path) {
				/* start writing progress file */
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Fetching heap dump file name...", request);
				paginationResponseStr = getHDTopSectionData(isPathSame, storagePath, request);
				// This return still passes through the finally block, which writes the response
				// string.
				return;
			}

			// Problems are read from stored JSON and need no snapshot, so this path returns before
			// any snapshot is built. handleError relies on that when it sees PROBLEM with a null
			// snapshot.
			if (ServletPath.PROBLEM == path) {
				/* start writing progress file */
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Loading troubleshooting report...", request);
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Fetchinging problems...", request);
				StoreMan storeMan = StoreMan.getInstance(request);
				paginationResponseStr = getProblem(Boolean.FALSE, storeMan, storagePath);
				/* end writing progress file */
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Loaded problems...", request);
				return;
			}

			// Both flags come from the cached session metadata and default to true when it is
			// absent, for example right after isPathSame cleared it.
			boolean isEATParsed = isEATParsed(request);
			boolean isSuperPowerParsed = isSuperPowerParsed(request);

			// The exception carries the ERROR_TROUBLESHOOT_REPORT title. handleError looks the
			// error up by that title and attaches the stored EAT parser error to the response.
			if (!isEATParsed && isThroubleshootReport(path)) {
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Failed troubleshooting report...", request);
				s_logger.info("EAT parser was failed to parse heap dump. The troubleshooting report will not load...");
				throw new AnalysisException(ErrorHandler.ERROR_TROUBLESHOOT_REPORT.getTitle());
			}

			// Same pattern for performance paths. The ERROR_PERFORMANCE_REPORT title leads
			// handleError to attach the superpower parser error.
			if (!isSuperPowerParsed && isPerformanceReport(path)) {
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Failed performance report...", request);
				s_logger.info(
						"SuperPower parser was failed to parse heap dump. The performance report will not load...");
				throw new AnalysisException(ErrorHandler.ERROR_PERFORMANCE_REPORT.getTitle());
			}

			/* get EAT snapshot */
			if (isEATParsed && isThroubleshootReport(path)) {
				// getSnapshot swallows its own failures and returns null, so a null here covers
				// every build failure: a missing index count, a failed download or a parser error.
				snapshot = getSnapshot(request, session, storagePath, isPathSame, eatBgFilePath);
				if (snapshot == null) {
					s_logger.info(
							"The snapshot is not valid. The " + path + " in troubleshooting report will not load...");
					HelperUtil.writeEATBgProgress(eatBgFilePath, "Failed to build snapshot...", request);
					throw new IllegalStateException();
				}
				paginationResponseStr = getTroubleshootReports(path, snapshot, storagePath, request, eatBgFilePath,
						isPathSame);
			}

			/* get superpower object */
			if (isSuperPowerParsed && isPerformanceReport(path)) {
				// Returns the session copy when the folder is unchanged. Otherwise it reads and
				// parses the stored performance JSON, which may wait up to an hour for it to
				// appear.
				superPowerResponse = getSuperPowerResponse(request, session, storagePath, isPathSame);
				if (superPowerResponse == null) {
					s_logger.info("Failed to build the superpower object...");
					HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Failed to build superpower object...", request);
					throw new IllegalStateException(ErrorHandler.ERROR_PERFORMANCE_REPORT.getTitle());
				}
				paginationResponseStr = getPerformanceReports(path, storagePath, superPowerResponse, request,
						spBgFilePath);
			}

		} catch (Exception e) {
			PaginationResponse paginationResponse = new PaginationResponse();
			s_logger.error("Failed to load the heap report - " + ExceptionUtil.getDetails(e));
			handleError(e, paginationResponse, snapshot, superPowerResponse, path, storagePath, request);
			paginationResponseStr = convertResponse(paginationResponse);
			return;
		} finally {
			// Runs on every exit path, so the client always gets exactly one body: the report
			// JSON, the error JSON, or whatever the early-return branches set.
			writer.append(paginationResponseStr);
			writer.flush();
		}
	}

	/**
	 * This method is used to return troubleshooting report
	 * 
	 * @param path
	 * @param snapshot
	 * @param storagePath
	 * @param request
	 * @param eatBgFilePath
	 * @param isPathSame
	 * @return String
	 */
	private String getTroubleshootReports(ServletPath path, ISnapshot snapshot, String storagePath, HttpServletRequest request,
			String eatBgFilePath, boolean isPathSame) {

		// Stays empty for any path without a case, so the caller still gets a serialized, empty
		// PaginationResponse.
		PaginationResponse response = new PaginationResponse();
		DataTableRequest dataTableRequest = null;
		try {
			// Every getter is called with isAPIRequest set to false, which makes it return a
			// PaginationResponse instead of a raw analyzer Response. That is what the casts depend
			// on.
			switch (path) {
			case OVERVIEW:
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Fetchinging overview...", request);
				response = (PaginationResponse) getOverview(snapshot, Boolean.FALSE);
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Loaded overview...", request);
				break;

			case TOP_CONSUMER:
				// Turns the request's table parameters (page, size, order, column, search, ids)
				// into a DataTableRequest that the getter converts into a PaginationRequest.
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getTopConsumer(snapshot, Boolean.FALSE, dataTableRequest);
				break;

			case LEAK_SUSPECT:
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Fetching leak suspect...", request);
				// Leak suspects come from the stored leak-suspect.json rather than from the
				// snapshot. The snapshot is still built first because the path belongs to the
				// troubleshooting family.
				StoreMan storeMan = StoreMan.getInstance(request);
				response = (PaginationResponse) getLeakSuspect(storagePath, storeMan);
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Loaded leak suspect...", request);
				break;

			case LEAK_SUSPECT_BY_INDEX:
				dataTableRequest = PaginationUtility.getEATParams(request);
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Fetching leak suspect...", request);
				StoreMan storeMan2 = StoreMan.getInstance(request);
				// Returns one leak record, with its reference paths trimmed to the tree level the
				// client asked for.
				response = (PaginationResponse) getLeakByIndex(storagePath, storeMan2, dataTableRequest);
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Loaded leak suspect...", request);
				break;

			case HISTOGRAM:
				// The dump path serves as the lock key inside getHistogram and is also passed to
				// the analyzer's root histogram computation.
				String hdFilePath = getHDFilePath(request, isPathSame, storagePath);
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Fetching histogram...", request);
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getHistogram(snapshot, Boolean.FALSE, hdFilePath, dataTableRequest);
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Loaded histogram...", request);
				break;

			case GC_ROOT:
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Fetching gc root...", request);
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getGCRoots(snapshot, Boolean.FALSE, dataTableRequest);
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Loaded gc root...", request);
				break;

			case DOMINATOR_TREE_SUNSHINE:
				String hdFPath = getHDFilePath(request, isPathSame, storagePath);
				dataTableRequest = PaginationUtility.getEATParams(request);
				// Builds a nested chart tree up to three levels deep. It issues one analyzer call
				// per expanded node, so it costs more than a single dominator tree page.
				response = (PaginationResponse) getLargestObjectSunshineChart(snapshot, hdFPath, dataTableRequest);
				break;

			case DOMINATOR_TREE:
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Fetching largest objects...", request);
				String hdPath = getHDFilePath(request, isPathSame, storagePath);
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getDominatorTree(snapshot, Boolean.FALSE, hdPath, dataTableRequest);
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Loaded largest objects...", request);
				break;

			case D_CLASS:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getDuplicateClass(snapshot, Boolean.FALSE, dataTableRequest);
				break;

			case CLASSLOADER:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getClassloader(snapshot, Boolean.FALSE, dataTableRequest);
				break;

			case DIRECT_BYTE_BUFFER:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getDirectByteBuffer(snapshot, Boolean.FALSE, dataTableRequest);
				break;

			case SYS_PROPERTIES:
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Fetching system properties...", request);
				response = (PaginationResponse) getSystemProperties(snapshot, Boolean.FALSE, request);
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Loaded system properties...", request);
				break;

			case THREAD:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getThread(snapshot, Boolean.FALSE, dataTableRequest);
				break;

			case UNREACHABLE_OBJECT:
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Fetching unreachable object...", request);
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getUnreachableObjects(snapshot, Boolean.FALSE, dataTableRequest);
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Loaded unreachable object...", request);
				break;

			case OQL:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getOQLResult(snapshot, Boolean.FALSE, dataTableRequest);
				break;

			case INSPECTOR_OVERVIEW:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getInspectorOverview(snapshot, Boolean.FALSE, dataTableRequest);
				break;

			case INSPECTOR_FIELD:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getInspectorAttributes(snapshot, Boolean.FALSE, dataTableRequest, request);
				break;

			case INSPECTOR_STATIC:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getInspectorStaticFields(snapshot, Boolean.FALSE, dataTableRequest, request);
				break;

			case INSPECTOR_VALUE:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getInspectorValue(snapshot, Boolean.FALSE, dataTableRequest, request);
				break;

			case INSPECTOR_CLASS_HIERARCHY:
				dataTableRequest = PaginationUtility.getEATParams(request);
				response = (PaginationResponse) getInspectorClassHierarchy(snapshot, Boolean.FALSE, dataTableRequest, request);
				break;

			case THREADS:
				// Thread data is turned into report content by TDContentBuilder rather than
				// returned as a table.
				response = (PaginationResponse) getThreads(snapshot, request);
				break;

			default:
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get the troubleshoot reports - " + ExceptionUtil.getDetails(e));
			throw e;
		}
		// Serialized to a JSON string so that doProcess can write it directly.
		return convertResponse(response);
	}
	
	/**
	 * Used to get the performance report from the heap dump
	 * @param path
	 * @param storagePath
	 * @param superPowerResponse
	 * @param request
	 * @param spBgFilePath 
	 * @return String
	 */
	private String getPerformanceReports(ServletPath path, String storagePath, SuperPowerResponse superPowerResponse,
			HttpServletRequest request, String spBgFilePath) {
		// Each case returns the PaginationResponse already stored inside the superpower object; no
		// new analysis happens here.
		PaginationResponse response = new PaginationResponse();
		try {
			switch (path) {
			case HEAP_STATISTICS:
				// Heap statistics write no progress messages, unlike the other performance
				// sections.
				response = getHeapStatistics(superPowerResponse);
				break;

			case D_STRING:
				/* start updating the progress */
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Loading performance report...", request);
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Fetching duplicate string...", request);
				response = getDString(superPowerResponse);
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Loaded duplicate string...", request);
				break;

			case D_OBJECT:
				/* start updating the progress */
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Fetching duplicate object...", request);
				response = getDObject(superPowerResponse);
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Loaded duplicate object...", request);
				break;

			case D_PRIMITIVE_ARRAY:
				/* start updating the progress */
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Fetching duplicate primitive array...", request);
				response = getDPrimitiveArray(superPowerResponse);
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Loaded duplicate primitive array...", request);
				break;
			case I_COLLECTION:
				/* start updating the progress */
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Fetching inefficient collection...", request);
				response = getICollection(superPowerResponse);
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Loaded inefficient collection...", request);
				break;

			case I_OBJECT_ARRAY:
				/* start updating the progress */
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Fetching inefficient object array...", request);
				response = getIObjectArray(superPowerResponse);
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Loaded inefficient object array...", request);
				break;

			case I_PRIMITIVE_ARRAY:
				/* start updating the progress */
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Fetching inefficient primitive array...", request);
				response = getIPrimitiveArray(superPowerResponse);
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Loaded inefficient primitive array...", request);
				break;

			case OBJECT_HEADER:
				/* start updating the progress */
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Fetching object header...", request);
				response = getObjectHeader(superPowerResponse);
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Loaded object header...", request);
				break;

			case BOXED_NUMBBER:
				/* start updating the progress */
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Fetching boxed number...", request);
				response = getBoxedNumber(superPowerResponse);
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Loaded boxed number...", request);
				break;

			case FINALIZATION:
				/* start updating the progress */
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Fetching object waiting for finalization...", request);
				response = getObjectFinalization(superPowerResponse);
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Loaded object waiting for finalization...", request);
				break;

			case HEAP_SETTINGS:
				/* start updating the progress */
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Fetching heap settings...", request);
				response = getHeapSettings(superPowerResponse);
				HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Loaded heap settings...", request);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// Rethrown so that doProcess builds the error response. A null superpowerResponse
			// would already have been rejected by the individual getters.
			s_logger.error("Failed to get performance report - " + ExceptionUtil.getDetails(e));
			throw e;
		}
		return convertResponse(response);
	}

	/**
	 * This method is used to return top heading section data
	 * 
	 * @param isPathSame
	 * @param storagePath
	 * @param request
	 * @return String
	 */
	public String getHDTopSectionData(boolean isPathSame, String storagePath, HttpServletRequest request) {

		// Its result feeds the page header: file name, compression flag, share URL and report-only
		// flags, returned as a single data row.
		PaginationResponse response = new PaginationResponse();
		try {
			// Passing false lets a session copy be reused when the path has not changed. Otherwise
			// storage is read and the result is cached in the session for the flag checks on later
			// requests.
			JSONObject hdFileDetails = getHDMetaData(isPathSame, storagePath, request, Boolean.FALSE);
			String displayFileName = getDisplayHDFileName(hdFileDetails);
			// Metadata without a displayName falls back to "heapdump.hprof".
			if (!StringUtil.isValid(displayFileName)) {
				displayFileName = DEFAULT_HD_FILE_NAME + ".hprof";
			}
			UsageStatsLogger.viewedPage(displayFileName + " " + "heap report");
			boolean isCompressedFile = isCompressedFile(hdFileDetails);
			boolean isOnlyTroubleshootingReport = hasOnlyTrubleshootingReport(hdFileDetails);
			boolean isOnlyPerformanceReport = hasOnlyPerformanceReport(hdFileDetails);
			// The share URL is built from the raw "p" parameter, that is, the encoded form, not
			// the decrypted storage path.
			String shareURL = ShareURLUtil.generateHeapHeroShareURL(request, request.getParameter("p"));
			JSONObject res = new JSONObject();
			res.put("fileName", displayFileName);
			res.put("isCompressedFile", isCompressedFile);
			res.put("shareUrl", shareURL);
			res.put("onlyTroubleshootingReport", isOnlyTroubleshootingReport);
			res.put("onlyPerformanceReport", isOnlyPerformanceReport);
			
			// The discard settings are copied only when present, so the client can tell "not
			// configured" from an empty value.
			if(hdFileDetails.has("discardObjects")) {
				res.put("discardObjects", hdFileDetails.get("discardObjects"));
			}
			
			if(hdFileDetails.has("discardObjectPattern")) {
				res.put("discardObjectPattern", hdFileDetails.get("discardObjectPattern"));
			}
			
			// Matches getUnreachableObjects, which returns no data under the same configuration,
			// so the client hides that section.
			if(HelperUtil.isShowGCReadyObjectsConfigured()) {
				res.put("displayUnreachableObjects", Boolean.FALSE);
			}
			// The row is the JSON text of res, so it reaches the client as a string inside the
			// Gson output and must be parsed again there.
			response.setData(Arrays.asList(res.toString()));
			response.setRecordsFiltered(1);
			response.setRecordsTotal(1);
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			// Any failure, including metadata that could not be read, yields status false with no
			// data instead of an exception.
			s_logger.error("Failed to get problems - " + ExceptionUtil.getDetails(e));
			response.setStatus(Boolean.FALSE);
		}
		return convertResponse(response);
	}

	/**
	 * This method is used to get the EAT problems from HD file.
	 * 
	 * @param isAPIRequest
	 * @param storeMan
	 * @param storagePath
	 * @return JSON.
	 */
	public String getProblem(boolean isAPIRequest, StoreMan storeMan, String storagePath) {
		PaginationResponse response = new PaginationResponse();
		try {
			// Never returns null. It may block for up to an hour while a
			// leak-suspect-in-progress.json file remains in storage.
			HeapProblem heapProblem = readEATProblems(storeMan, storagePath);
			// Record counts stay at their defaults unless at least one leak problem was found. The
			// data list, however, always carries the HeapProblem, even an empty one.
			if (heapProblem != null && heapProblem.isProblemDetected()
					&& heapProblem.getLeakProblems() != null && heapProblem.getLeakProblems().size() > 0) {
				List<Problem> refinedProblems = new ArrayList<Problem>(heapProblem.getLeakProblems().size());
				List<Problem> problems = heapProblem.getLeakProblems();
				for (Problem prob: problems) {
					String desc = prob.getDescription();
					// Each HTML description is shortened by truncateHtmlString before it is sent,
					// so long problem texts end with "..." while their markup stays balanced.
					desc = truncateHtmlString(desc);
					prob.setDescription(desc);
					refinedProblems.add(prob);
				}
				heapProblem.setLeakProblems(refinedProblems);
				response.setRecordsFiltered(1);
				response.setRecordsTotal(1);
			}
			response.setData(Arrays.asList(heapProblem));
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to get problems - " + ExceptionUtil.getDetails(e));
			response.setStatus(Boolean.FALSE);
		}
		return convertResponse(response);
	}

	/**
	 * This method is used to return the over View.
	 * 
	 * @param snapshot
	 * @param isAPIRequest,
	 *            true will return based on the API call , if false, will return
	 *            normal result.
	 * @return Object
	 */
	public Object getOverview(ISnapshot snapshot, boolean isAPIRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			// A missing snapshot becomes an AnalysisException, which the catch below replaces with
			// the generic overview message.
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			Response<HeapDetails> overview = hdAnalyzer.getHeapDetails(snapshot);
			// API callers get the analyzer Response itself; page callers get it wrapped in a
			// one-row PaginationResponse.
			if (isAPIRequest)
				return overview;

			response.setData(Arrays.asList(overview.getResult()));
			response.setRecordsFiltered(1);
			// The total comes from the analyzer, while the filtered count is fixed at one because
			// the overview is a single object.
			response.setRecordsTotal(overview.getTotalSize());
			response.setStatus(overview.getStatus());
		} catch (Exception e) {
			// Every failure, a null snapshot included, surfaces as the same message, so the client
			// cannot tell the causes apart.
			s_logger.error("Failed to get overview - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Overview Data.");
		}

		return response;
	}

	/**
	 * This method is used to get the topConsumer for the Heap Dump.
	 * 
	 * @param snapshot
	 * @param isAPIRequest,
	 *            true will return based on the API call , if false, will return
	 *            normal result.
	 * @return Object
	 */
	public Object getTopConsumer(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			// Page, size, sort and search pass through to the analyzer unchanged. Unlike the
			// histogram and dominator tree, no server-side total is supplied.
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(),
					dataTableRequest.getSearch());
			Response<TopConsumer> loResponse = analyzer.getTopConsumer(snapshot, paginationRequest,
					LEAK_SUSPECT_THRESHOLD);
			if (isAPIRequest)
				return loResponse;

			response.setData(Arrays.asList(loResponse.getResult()));
			response.setRecordsFiltered(1);
			response.setRecordsTotal(loResponse.getTotalSize());
			response.setStatus(loResponse.getStatus());
		} catch (Exception e) {
			s_logger.error("Failed to get top consumer - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Top consumer Data.");
		}
		return response;
	}

	/**
	 * This method is used to retrive leak suspect.
	 * 
	 * @param storagePath
	 * @param storeMan
	 * @return Object
	 */
	public Object getLeakSuspect(String storagePath, StoreMan storeMan) {

		PaginationResponse response = new PaginationResponse();
		try {
			
			LeakSuspect ls = readLeakSuspect(storagePath, storeMan);
			// A missing or unreadable leak-suspect.json gives status false instead of an
			// exception, so the page shows no data rather than an error.
			if (ls == null) {
				response.setStatus(Boolean.FALSE);
				return response;
			}
			com.renvalor.heaphero.entity.eat.LeakSuspect content = EATUtil.buildLeakSuspectContent(ls);
			// Example: three records give filtered 1, total 3 and status true. No records give 0,
			// 0 and false, so an empty result is reported as a failure.
			int records = (content.getRecords() != null) ? content.getRecords().size() : 0;
			response.setData(Arrays.asList(content));
			response.setRecordsFiltered(records > 0 ? 1 : 0);
			response.setRecordsTotal(records > 0 ? records : 0);
			response.setStatus(records > 0 ? Boolean.TRUE : Boolean.FALSE);
		} catch (Exception e) {
			s_logger.error("Failed to get leak suspect - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Leak Suspect Data.");
		}
		return response;
	}
	
	
	/**
	 * This method is used to retrive leak suspect as per the index.
	 * 
	 * @param storagePath
	 * @param storeMan
	 * @param dataTableRequest
	 * @return Object
	 */
	public Object getLeakByIndex(String storagePath, StoreMan storeMan, DataTableRequest dataTableRequest) {
		
		PaginationResponse response = new PaginationResponse();
		try {
			
			// The file is parsed anew on every call, so the record and path edits below never
			// reach later requests.
			LeakSuspect ls = readLeakSuspect(storagePath, storeMan);
			if (ls == null) {
				response.setStatus(Boolean.FALSE);
				return response;
			}
			
			//Populate an empty data instance when there are no leaks.
			com.renvalor.heaphero.entity.eat.LeakSuspect leakedData = new com.renvalor.heaphero.entity.eat.LeakSuspect();
			// When the stored result reports no leak, an empty entity object is returned in place
			// of a pagination response.
			if(!ls.isLeakSuspectDetected()) {
				return leakedData;
			}
			
			// originId selects the leak record, isRootNode chooses between top-level paths and a
			// subtree, and idPath locates that subtree.
			int id = dataTableRequest.getOriginId();
			int pid = dataTableRequest.getParentId();
			boolean isRootNode = dataTableRequest.isRootNode();
			List<Integer> idPath = dataTableRequest.getIdPathInResultTree();
			List<Record> records = new ArrayList<>();
			// Only records whose id equals originId are kept, usually one. Duplicate ids would all
			// be kept and trimmed the same way.
			for (Record record : ls.getRecords()) {
				if(id == record.getId()) {
					// Null or empty path lists are passed through unchanged. Only non-empty lists
					// are trimmed, because the finder reads idPath element by element.
					List<CommonPath> commonPath = (record.getCommonPaths() != null && record.getCommonPaths().size() > 0)?
							getCommonPath(isRootNode, record.getCommonPaths(), idPath):record.getCommonPaths();
					List<ShortestPath> shortestPath = (record.getPaths() != null && record.getPaths().size() > 0)?
							getShortestPath(isRootNode, record.getPaths(), idPath):record.getPaths();
					record.setCommonPaths(commonPath);
					record.setPaths(shortestPath);
					records.add(record);
				}
			}
			ls.setRecords(records);
			
			response.setData(Arrays.asList(ls));
			// Status is true only when a matching record was found. An unknown originId returns
			// the leak object with an empty record list and status false.
			response.setRecordsFiltered(1);
			response.setRecordsTotal(records.size() > 0 ? records.size() : 0);
			response.setStatus(records.size() > 0 ? Boolean.TRUE : Boolean.FALSE);
		} catch (Exception e) {
			s_logger.error("Failed to get leaks by index - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get memory leak.");
		}
		return response;
	}
	
	/**
	 * For the root request the top-level nodes are returned with their children cleared, so only
	 * one level is sent. Deeper levels come from later calls that carry an id path. Clearing
	 * changes the nodes themselves, which is harmless because they were parsed for this call only.
	 */
	private List<CommonPath> getCommonPath(boolean isRootNode, List<CommonPath> commonPath, List<Integer> idPath) {
		if(isRootNode) {
			return commonPath.stream().
					map(path -> {
						path.setChildren(null);
						 return path;
					  })
					.collect(Collectors.toList());
		}
		return findCommonPathChildren(commonPath, idPath, 0);
	}

	/**
	 * Walks down the tree, matching one id of idPath per level, and returns the children of the
	 * node that matches the last id. Example: idPath [4, 9] finds objectId 4 at the top, then 9
	 * among its children, and returns 9's children. idPath must hold at least one id.
	 */
	private List<CommonPath> findCommonPathChildren(List<CommonPath> commonPath, List<Integer> idPath, int index) {
	    int targetId = idPath.get(index);
	    for (CommonPath path : commonPath) {
	        if (path.getObjectId() == targetId) {
	            // The last id has been matched, so that node's children are the answer, which may
	            // be null for a leaf.
	            if (index == idPath.size() - 1) {
	                return path.getChildren();
	            }
	            // A node matching an inner id with no children cannot hold the rest of the path,
	            // so the scan moves on to its siblings.
	            if (path.getChildren() != null && !path.getChildren().isEmpty()) {
	                List<CommonPath> result = findCommonPathChildren(path.getChildren(), idPath, index + 1);
	                // A null result means the deeper match was a leaf. The loop then keeps trying
	                // siblings that carry the same object id.
	                if (result != null) {
	                    return result;
	                }
	            }
	        }
	    }
	    // No node at this level matched, so the client receives an empty list rather than null.
	    return Collections.emptyList();
	}

	/**
	 * Same trimming rule as getCommonPath, applied to the shortest-path trees of a leak record.
	 */
	private List<ShortestPath> getShortestPath(boolean isRootNode, List<ShortestPath> shortestPath,
			List<Integer> idPath) {
		if(isRootNode) {
			return shortestPath.stream().
					map(path -> {
						path.setChildren(null);
						 return path;
					  })
					.collect(Collectors.toList());
		}
		return findShortestPathChildren(shortestPath, idPath, 0);
	}

	/**
	 * Mirror of findCommonPathChildren for ShortestPath nodes: one id per depth, the children of
	 * the last match returned, and an empty list when nothing matches.
	 */
	private List<ShortestPath> findShortestPathChildren(List<ShortestPath> shortestPath, List<Integer> idPath, int index) {
	    int targetId = idPath.get(index);
	    for (ShortestPath path : shortestPath) {
	        if (path.getObjectId() == targetId) {
	            if (index == idPath.size() - 1) {
	                return path.getChildren();
	            }
	            if (path.getChildren() != null && !path.getChildren().isEmpty()) {
	                List<ShortestPath> result = findShortestPathChildren(path.getChildren(), idPath, index + 1);
	                if (result != null) {
	                    return result;
	                }
	            }
	        }
	    }
	    return Collections.emptyList();
	}

	/**
	 * This method is used to read leak-suspect from storage
	 *
	 * @param storagePath
	 * @param storeMan
	 */
	public LeakSuspect readLeakSuspect(String storagePath, StoreMan storeMan) {
		try {
			// The local disk is checked first. When the store is remote, files are mirrored under
			// the upload directory, so that prefix is added to the path.
			StoreMan localStoreMan = StoreMan.getLocalDisk();
			StringBuilder localDiskPathBuilder = new StringBuilder();
			if (storeMan.isRemoteStorage()) {
				String uploadDir = FileUtil.getUploadDirAbsFilePath();
				localDiskPathBuilder.append(uploadDir).append(localStoreMan.separator());
			}
			localDiskPathBuilder.append(storagePath).append("eat")
					.append(localStoreMan.separator()).append("leak-suspect.json");
			// The local copy is preferred because it avoids a remote read. The path is storagePath
			// + "eat" + separator + "leak-suspect.json".
			if (localStoreMan.doesFileExist(localDiskPathBuilder.toString())) {
				List<String> content = localStoreMan.read(localDiskPathBuilder.toString());
				if (content != null && content.size() != 0) {
					// Only the first line is parsed, so the file must hold the whole JSON document
					// on that line.
					LeakSuspect ls = new Gson().fromJson(content.get(0), LeakSuspect.class);
					return ls;
				}
			}

			// Fallback to the configured store. Unlike getSuperPowerJSON, the remote content is
			// not saved locally, so every miss reads remote storage again.
			StringBuilder remoteFilePathBuilder = new StringBuilder(storagePath).append("eat")
					.append(storeMan.separator()).append("leak-suspect.json");
			if (!storeMan.doesFileExist(remoteFilePathBuilder.toString())) {
				return null;
			}
			List<String> content = storeMan.read(remoteFilePathBuilder.toString());
			if (content == null || content.size() == 0) {
				return null;
			}
			LeakSuspect ls = new Gson().fromJson(content.get(0), LeakSuspect.class);
			return ls;
		} catch (Exception e) {
			s_logger.error("Failed to read leak-suspect.json from the storage - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * This method is used to return leak suspect.
	 * 
	 * @param snapshot
	 * @param isAPIRequest
	 * @param storeMan
	 * @param storagePath
	 * @return Object
	 */
	public Object getLeakSuspect(ISnapshot snapshot, boolean isAPIRequest, StoreMan storeMan, String storagePath) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			// The threshold stays at zero bytes whether or not stored problems were found. The
			// problem check still runs and may wait on the in-progress file.
			long threshold = 0;//0sBytes
			
			HeapProblem heapProblem = readEATProblems(storeMan, storagePath);
			if (heapProblem != null && heapProblem.isProblemDetected()) {
				//Threshold is Supposed to be Zero when Problems are Detected
				threshold = 0;//0sBytes
			}

			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			// Unlike the storage-based overload, this runs a fresh leak analysis on the snapshot
			// with the zero threshold and the LEAK_OBJECT_MAX_SIZE argument.
			Response<LeakSuspect> leakSuspects = hdAnalyzer.getLeakSuspect(snapshot, threshold, LEAK_OBJECT_MAX_SIZE);
			if (isAPIRequest)
				return leakSuspects;

			com.renvalor.heaphero.entity.eat.LeakSuspect content = EATUtil
					.buildLeakSuspectContent(leakSuspects.getResult());

			response.setData(Arrays.asList(content));
			response.setRecordsFiltered(1);
			response.setRecordsTotal(content.getRecords().size());
			response.setStatus(leakSuspects.getStatus());
		} catch (Exception e) {
			s_logger.error("Failed to get leak suspect - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Leak Suspect Data.");
		}
		return response;
	}

	/**
	 * This method is used to return Histogram.
	 * 
	 * @param snapshot
	 * @param isAPIRequest,
	 *            true will return based on the API call , if false, will return
	 *            normal result.
	 * @param hdFilePath
	 * @param dataTableRequest
	 * @return Object
	 */
	public Object getHistogram(ISnapshot snapshot, boolean isAPIRequest, String hdFilePath,
			DataTableRequest dataTableRequest) {

		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			// Includes the client's known server-side total, so the analyzer can page through a
			// histogram it has already counted.
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(),
					dataTableRequest.getSearch(), dataTableRequest.getTotalServerSideRecords());
			Response<HistogramData> histoResponse = new Response<>();
			// One lock object per dump path serializes histogram computation for the same dump
			// across concurrent requests. Requests for different dumps do not block each other.
			Object lock = HistogramLockManager.getLock(hdFilePath);
			synchronized (lock) {
				// Top-level rows are computed only for the root request with parent id 0. Any
				// other request expands one row (parentId, packageName) under the same grouping.
				histoResponse = (dataTableRequest.getParentId() == 0 && dataTableRequest.isRootNode())
						? analyzer.computeHistogramInfo(snapshot,
								EATUtil.getHistogramGroup(dataTableRequest.getGroupBy()), hdFilePath, paginationRequest)
						: analyzer.getHistogramChildrenInfo(snapshot, dataTableRequest.getParentId(),
								dataTableRequest.getPackageName(),
								EATUtil.getHistogramGroup(dataTableRequest.getGroupBy()), paginationRequest);
			}
			if (isAPIRequest)
				return histoResponse;

			// The analyzer's page list becomes the data directly. The filtered count is the page
			// size and the total is the analyzer's full count.
			response.setData(histoResponse.getResults());
			response.setRecordsFiltered(histoResponse.getResults().size());
			response.setRecordsTotal(histoResponse.getTotalSize());
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to get histogram - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Histogram Data.");
		}

		return response;
	}

	/**
	 * This method is used to return Gc Roots.
	 * 
	 * @param snapshot
	 * @param isAPIRequest,
	 *            true will return based on the API call , if false, will return
	 *            normal result.
	 * @return Object
	 */
	public Object getGCRoots(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {

		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<?> gcRootResponse = null;
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(),
					dataTableRequest.getSearch());
			// The request's type field picks the level: root groups, classes under a root, or
			// objects under a class. Any other type lists the outbound references of parentId.
			GCRoot gcRoot = GCRoot.lineantValue(dataTableRequest.getType());
			switch (gcRoot) {
			case ROOT:
				// Top level of the GC root tree, the entry point before any node is expanded.
				gcRootResponse = analyzer.getGCRoot(snapshot, paginationRequest);
				break;
			case CLASS:
				gcRootResponse = analyzer.getGCRootClasses(snapshot, dataTableRequest.getRootNodeIndex(),
						paginationRequest);
				break;
			case OBJECT:
				gcRootResponse = analyzer.getGCRootObjects(snapshot, dataTableRequest.getRootNodeIndex(),
						dataTableRequest.getClassNodeIndex(), paginationRequest);
				break;
			default:
				// Used when the client drills into an object's references, keyed by parentId.
				gcRootResponse = analyzer.getOutboundOfObject(snapshot, dataTableRequest.getParentId(),
						paginationRequest);
			}
			if (isAPIRequest)
				return gcRootResponse;

			response.setStatus(Boolean.TRUE);
			response.setData(gcRootResponse.getResults());
			response.setRecordsFiltered(gcRootResponse.getResults().size());
			response.setRecordsTotal(gcRootResponse.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get gc root - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get GC Root Data.");
		}

		return response;
	}

	/**
	 * This method is used to return dominator tree.
	 * 
	 * @param snapshot
	 * @param isAPIRequest
	 * @param hdFilePath
	 * @param dataTableRequest
	 * @return Object
	 */
	public Object getDominatorTree(ISnapshot snapshot, boolean isAPIRequest, String hdFilePath,
			DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(),
					dataTableRequest.getSearch(), dataTableRequest.getTotalServerSideRecords());
			// The roots are returned only when all three hold: root node, parent id 0 and an empty
			// or missing id path. Example: parentId 0 with idPath [12] still goes to the children
			// branch with parent 0.
			Response<? extends DominatorTreeData> dominatorResponse = ((dataTableRequest.isRootNode()
					&& dataTableRequest.getParentId() == 0)
					&& (dataTableRequest.getIdPathInResultTree() == null
							|| dataTableRequest.getIdPathInResultTree().size() == 0))
									? analyzer.getDominatorTreeRoots(snapshot,
											EATUtil.getDominatoGroup(dataTableRequest.getGroupBy()), hdFilePath,
											paginationRequest)
									: analyzer.getDominatorTreeChildren(snapshot,
											Integer.valueOf(dataTableRequest.getParentId()),
											dataTableRequest.getIdPathInResultTree(),
											EATUtil.getDominatoGroup(dataTableRequest.getGroupBy()), paginationRequest,
											0.0,
											Boolean.FALSE);
			if (isAPIRequest)
				return dominatorResponse;

			response.setRecordsTotal(dominatorResponse.getTotalSize());
			response.setRecordsFiltered(dominatorResponse.getResults().size());
			response.setData(dominatorResponse.getResults());
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to get dominator tree - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Dominator Tree Data.");
		}

		return response;
	}

	/**
	 * This method is used to return Largest Object Sunshine Chart
	 * 
	 * @param snapshot
	 * @param hdFilePath
	 * @param dataTableRequest 
	 * @return PaginationResponse
	 */
	private Object getLargestObjectSunshineChart(ISnapshot snapshot, String hdFilePath,
			DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {

			// Unlike the other getters, the snapshot check is delegated to HelperUtil, and any
			// failure becomes the sunshine chart error message.
			HelperUtil.validateSnapshot(snapshot);
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(),
					dataTableRequest.getSearch()
					);
			Response<? extends DominatorTreeData> dominatorResponse = null;
			// Parent id 0 starts from the dominator roots. Any other id starts from that object's
			// children, scaled by the request's parent percentage.
			if(dataTableRequest.getParentId()==0) {
				dominatorResponse = analyzer.getDominatorTreeRoots(snapshot,
						EATUtil.getDominatoGroup(dataTableRequest.getGroupBy()), hdFilePath, paginationRequest);
			}else {
				dominatorResponse = analyzer.getDominatorTreeChildren(snapshot,
						dataTableRequest.getParentId(), dataTableRequest.getIdPathInResultTree(),
						EATUtil.getDominatoGroup(dataTableRequest.getGroupBy()), paginationRequest,
						dataTableRequest.getParentPercentage(), Boolean.TRUE);
			}
			
			List<DominatorTreeData> topObjects = dominatorResponse.getResults();
			// Expands the chosen nodes into a nested tree by calling the analyzer again for each
			// node. The dataTableRequest is changed in place during the process.
			ChartNode chartData = buildSunshineChartArray(topObjects, paginationRequest, snapshot, dataTableRequest);
			// The counts describe only the first level, not the nested nodes inside chartData.
			response.setRecordsTotal(dominatorResponse.getTotalSize());
			response.setRecordsFiltered(dominatorResponse.getResults().size());
			response.setData(Arrays.asList(chartData));
			response.setStatus(Boolean.TRUE);
			return response;
		} catch (Exception e) {
			s_logger.error("Failed to get data for the sunshine chart - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Sunshine chart data for largest objects.");
		}
	}

	/**
	 * This method is used to build the sunshine chart json.
	 * 
	 * @param topObjects
	 * @param paginationRequest 
	 * @param snapshot 
	 * @param dataTableRequest 
	 */
	private ChartNode buildSunshineChartArray(List<DominatorTreeData> topObjects,
			PaginationRequest paginationRequest, ISnapshot snapshot, DataTableRequest dataTableRequest) {

		// A synthetic root named "largeObjects" holds one child per top-level object that has a
		// non-zero retained size.
		ChartNode root = new ChartNode();
		root.setName("largeObjects");
		List<ChartNode> level1Children = new ArrayList<>();
		root.setChildren(level1Children);
		// One mutable id path is shared by the whole recursion. buildNodeJson pushes an id before
		// expanding a node and pops it after, so the path always names the node being expanded.
		// When the request already carries a path, that list itself is extended.
		List<Integer> idCurrentPath = (dataTableRequest.getIdPathInResultTree() != null && dataTableRequest.getIdPathInResultTree().size()>0)?dataTableRequest.getIdPathInResultTree():new ArrayList<>();
		for (DominatorTreeData object : topObjects) {
			ChartNode childNode = buildNodeJson(object, 1, paginationRequest, snapshot, dataTableRequest, idCurrentPath);
			// Nodes with zero retained size come back as null and are left out of the chart.
			if (childNode != null)
				level1Children.add(childNode);
		}
		return root;
	}

	/**
	 * This method is used to return child nodes.
	 * 
	 * @param treeData
	 * @param level
	 * @param paginationRequest 
	 * @param snapshot 
	 * @param dataTableRequest 
	 * @param idCurrentPath
	 * @return ChartNode
	 */
	private ChartNode buildNodeJson(DominatorTreeData treeData, int level, PaginationRequest paginationRequest,
			ISnapshot snapshot, DataTableRequest dataTableRequest, List<Integer> idCurrentPath) {
		ChartNode chartNode = new ChartNode();
		// Name and object id are set before the try, so a node that fails later still appears with
		// its label.
		chartNode.setName(HelperUtil.buildChartLabel(treeData));
		chartNode.setObjectId(HelperUtil.buildObjectId(treeData.getObjectId()));
		try {
			String percentage =  HelperUtil.formatPercentageWithoutSymbol(treeData.getPercent());
			long retainSize = treeData.getRetainedSize();
			// Zero-retained objects add nothing to the chart. Returning null lets every caller
			// skip them.
			if(retainSize == 0) {
				return null;
			}
			// Only levels 1 and 2 are expanded. Example: a root object at level 1 gets children at
			// level 2, and those get children at level 3, which become leaves. The chart is
			// therefore at most three rings deep below the synthetic root.
			if (level < 3) {
				// Pushed before fetching children so that getChildNodes sends the full path from
				// the start node down to this object.
				idCurrentPath.add(treeData.getObjectId());
				List<DominatorTreeData> children = getChildNodes(treeData, paginationRequest, snapshot, dataTableRequest, idCurrentPath);
				// A node with no children becomes a leaf carrying its own size. The pop keeps the
				// shared path balanced on this early return.
				if (children.isEmpty()) {
					chartNode.setPercentage(percentage);
					chartNode.setRetainedSize(retainSize);
					idCurrentPath.remove(idCurrentPath.size() - 1);
					return chartNode;
				}
				level++;
				List<ChartNode> childrenArray = new ArrayList<>();
				long totalRetainedSize = 0;
				double totalPercentage = 0;
				int counter = 1;
				for (DominatorTreeData childObj : children) {
					ChartNode childNodeJson = buildNodeJson(childObj, level, paginationRequest, snapshot,
							dataTableRequest, idCurrentPath);
					if (childNodeJson != null)
						childrenArray.add(childNodeJson);
				}
				
				// Only a node with no surviving children keeps its own size and percentage.
				// Otherwise the chart derives it from the children.
				if(childrenArray.size()!=0) {
					chartNode.setChildren(childrenArray);
				}else{
					chartNode.setPercentage(percentage);
					chartNode.setRetainedSize(retainSize);
				}
				
				// Pops the id pushed above, so sibling nodes see the same path their parent saw.
				idCurrentPath.remove(idCurrentPath.size() - 1);
			} else {
				chartNode.setPercentage(percentage);
				chartNode.setRetainedSize(retainSize);
			}
		} catch (Exception e) {
			// A failure is only logged; the node built so far is returned and still added by the
			// caller.
			s_logger.error("Failed to build child node - " + ExceptionUtil.getDetails(e));
		}
		return chartNode;
	}

	/**
	 * Holds the two summed values from calculateTotalChildValues as one result.
	 */
	class SunshineChartOthersCalculationResult {
		long retainedSize;
		double percentage;

		public SunshineChartOthersCalculationResult(long retainedSize, double percentage) {
			this.retainedSize = retainedSize;
			this.percentage = percentage;
		}

		public long getRetainedSize() {
			return retainedSize;
		}

		public double getPercentage() {
			return percentage;
		}
	}

	/**
	 * Sums retained size and percentage over the leaves of a chart subtree. Inner nodes contribute
	 * only through their children. Example: leaves of 40 bytes at 4.0% and 60 bytes at 6.0% give
	 * 100 bytes and 10.0%. A null node counts as zero, and a leaf's percentage string must parse
	 * as a double.
	 */
	private SunshineChartOthersCalculationResult calculateTotalChildValues(ChartNode node) {
		if (node == null || node.getChildren() == null || node.getChildren().isEmpty()) {
			return new SunshineChartOthersCalculationResult((node == null) ? 0 : node.getRetainedSize(),
					(node == null) ? 0 : Double.parseDouble(node.getPercentage()));
		}
		long totalRetainedSize = 0;
		double totalPercentage = 0;
		for (ChartNode child : node.getChildren()) {
			SunshineChartOthersCalculationResult childResult = calculateTotalChildValues(child);
			totalRetainedSize += childResult.getRetainedSize();
			totalPercentage += childResult.getPercentage();
		}
		return new SunshineChartOthersCalculationResult(totalRetainedSize, totalPercentage);
	}

	/**
	 * This method is used to return childnodes for sunshine chart
	 * 
	 * @param parent
	 * @param paginationRequest 
	 * @param snapshot
	 * @param dataTableRequest 
	 * @param idCurrentPath 
	 * @return List<DominatorTreeData>
	 */
	private List<DominatorTreeData> getChildNodes(DominatorTreeData parent, PaginationRequest paginationRequest, ISnapshot snapshot, DataTableRequest dataTableRequest, List<Integer> idCurrentPath) {
		try {
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			
			// Overwrites parentId and idPath on the shared request object for every expanded node,
			// so the request's final values come from the last node expanded.
			dataTableRequest.setParentId(parent.getObjectId());
			// The copy freezes the current path, so later pushes and pops on idCurrentPath do not
			// change the list handed to the analyzer.
			List<Integer> ipPathList = new ArrayList<>(idCurrentPath);
			dataTableRequest.setIdPathInResultTree(ipPathList);
			Response<? extends DominatorTreeData>  dominatorResponse = analyzer.getDominatorTreeChildren(snapshot,
					parent.getObjectId(), dataTableRequest.getIdPathInResultTree(),
					EATUtil.getDominatoGroup(dataTableRequest.getGroupBy()), paginationRequest,
					Double.parseDouble(HelperUtil.formatPercentageWithoutSymbol(parent.getPercent())), Boolean.TRUE);
			return dominatorResponse.getResults();
		} catch (Exception e) {
			// A failure yields an empty list, which buildNodeJson treats as a leaf, so one bad
			// node does not break the whole chart.
			s_logger.error("Failed to get child nodes for sunshaine chart - " + ExceptionUtil.getDetails(e));
			return new ArrayList<>(0);
		}
	}

	/**
	 * This method is used to return Duplicate Class Data.
	 * 
	 * @param snapshot
	 * @param isAPIRequest,
	 *            true will return based on the API call , if false, will return
	 *            normal result.
	 * @return Object
	 */
	public Object getDuplicateClass(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {

		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(),
					dataTableRequest.getSearch());
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<?> duplicateClassResponse = null;
			// The type field chooses between the list of duplicate classes and the class loaders
			// of the duplicate class with the given parentId.
			DuplicateClass dupClass = DuplicateClass.getlineantValueOf(dataTableRequest.getType());
			switch (dupClass) {
			case CLASS:
				duplicateClassResponse = analyzer.getDuplicateClasses(snapshot, paginationRequest);
				break;
			case CLASSLOADER:
				duplicateClassResponse = analyzer.getClassLoaderOfDuplicateClass(snapshot, dataTableRequest.getParentId(), paginationRequest);
				break;
			default:
				break;
			}
			if (isAPIRequest)
				return duplicateClassResponse;

			response.setStatus(Boolean.TRUE);
			response.setData(duplicateClassResponse.getResults());
			response.setRecordsFiltered(duplicateClassResponse.getResults().size());
			response.setRecordsTotal(duplicateClassResponse.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get duplicate class - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Duplicate Class Data.");
		}

		return response;
	}

	/**
	 * This method is used to return Classloader Data.
	 * 
	 * @param snapshot
	 * @param isAPIRequest,
	 *            true will return based on the API call , if false, will return
	 *            normal result.
	 * @return Object
	 */
	public Object getClassloader(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}

			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(),
					dataTableRequest.getSearch());
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<?> classLoaderResponse = null;
			// Reuses the DuplicateClass enum for its two levels: CLASS lists the class loaders,
			// and CLASSLOADER lists the children of the loader with the given parentId.
			DuplicateClass dupClass = DuplicateClass.getlineantValueOf(dataTableRequest.getType());
			switch (dupClass) {
			case CLASS:
				classLoaderResponse = analyzer.getClassLoaders(snapshot, paginationRequest);
				com.eat.model.classloaders.ClassLoader classLoader = (com.eat.model.classloaders.ClassLoader) classLoaderResponse
						.getResult();
				// The API return exists only in the CLASS branch; the children branch always
				// builds a PaginationResponse.
				if (isAPIRequest)
					return classLoaderResponse;

				response.setData(Arrays.asList(classLoaderResponse.getResult()));
				// The filtered count is the number of items on the returned page, while the total
				// comes from the analyzer.
				response.setRecordsFiltered(classLoader.getItems().size());		
				break;
			case CLASSLOADER:
				classLoaderResponse = analyzer.getClassLoadersChildren(snapshot, dataTableRequest.getParentId(), paginationRequest);	
				response.setData(classLoaderResponse.getResults());
				response.setRecordsFiltered(classLoaderResponse.getResults().size());	
				break;
			default:
				break;
			}
			response.setStatus(Boolean.TRUE);
			response.setRecordsTotal(classLoaderResponse.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get classloader - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Classloader Data.");
		}

		return response;
	}

	/**
	 * This method is used to return Direct Byte Buffer report.
	 * 
	 * @param snapshot
	 * @param isAPIRequest,
	 *            true will return based on the API call , if false, will return
	 *            normal result.
	 * @param dataTableRequest
	 * @return Object
	 */
	public Object getDirectByteBuffer(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {

		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(),
					dataTableRequest.getSearch());
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<?> directByteBuffResponse = analyzer.getDirectByteBuffer(snapshot, paginationRequest);
			// The result is cast before the API check, so API callers also need a DirectByteBuffer
			// result.
			DirectByteBuffer directByteBuffer = (DirectByteBuffer) directByteBuffResponse.getResult();
			if (isAPIRequest)
				return directByteBuffResponse;
			response.setStatus(Boolean.TRUE);
			response.setData(Arrays.asList(directByteBuffResponse.getResult()));
			response.setRecordsFiltered(directByteBuffer.getItems().size());
			response.setRecordsTotal(directByteBuffResponse.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get direct byte buffer - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Direct Byte Buffer Data.");
		}

		return response;
	}

	/**
	 * This method is used to return System Properties.
	 * 
	 * @param snapshot
	 * @param isAPIRequest,
	 *            true will return based on the API call , if false, will return
	 *            normal result.
	 * @param request 
	 * @return Object
	 */
	public Object getSystemProperties(ISnapshot snapshot, boolean isAPIRequest, HttpServletRequest request) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<SystemProperties> sysResponse = analyzer.getSystemProperties(snapshot);
			if (isAPIRequest)
				return sysResponse;

			// The properties are reshaped into table rows using the request, and the total is the
			// raw property count. No filtered count is set.
			response.setData(EATUtil.buildSystemPropertiesTable(sysResponse.getResult(), request));
			response.setRecordsTotal(sysResponse.getResult().getProperties().size());
			response.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to get system properties - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get System Properties Data.");
		}
		return response;
	}

	/**
	 * This method is used to return thread details.
	 * 
	 * @param snapshot
	 * @param isAPIRequest,
	 *            true will return based on the API call , if false, will return
	 *            normal result.
	 * @param dataTableRequest
	 * @return Object
	 */
	public Object getThread(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {

		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}

			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(),
					dataTableRequest.getSearch());
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<com.eat.model.thread.Thread> threads = analyzer.getThreads(snapshot, paginationRequest);
			if (isAPIRequest)
				return threads;

			response.setStatus(Boolean.TRUE);
			response.setData(Arrays.asList(threads.getResult()));
			// The filtered count is the number of thread items in this page; the total is the
			// analyzer's full count.
			response.setRecordsFiltered(threads.getResult().getItems().size());
			response.setRecordsTotal(threads.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get thread - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Thread Data.");
		}

		return response;
	}

	/**
	 * This method is used to return Unreachable Objects Data.
	 * 
	 * @param snapshot
	 * @param isAPIRequest,
	 *            true will return based on the API call , if false, will return
	 *            normal result.
	 * @param dataTableRequest
	 * @return Object
	 */
	public Object getUnreachableObjects(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}
			// Under this configuration no analysis runs and reportDataExists is false, matching
			// the header flag that hides the section.
			if(HelperUtil.isShowGCReadyObjectsConfigured()) {
				response.setReportDataExists(Boolean.FALSE);
				response.setStatus(Boolean.FALSE);
				return response;
			}
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(),
					dataTableRequest.getSearch());
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<UnreachableObject> unreachableObjResponse = analyzer.getUnreachableObjects(snapshot,
					paginationRequest);
			if (isAPIRequest)
				return unreachableObjResponse;
			response.setStatus(Boolean.TRUE);
			response.setData(Arrays.asList(unreachableObjResponse.getResult()));
			response.setRecordsFiltered(unreachableObjResponse.getResult().getItems().size());
			response.setRecordsTotal(unreachableObjResponse.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get unreachable object - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Unreachable Object Data.");
		}

		return response;
	}

	/**
	 * This method is used to return OQL result.
	 * 
	 * @param snapshot
	 * @param isAPIRequest
	 * @param dataTableRequest
	 * @return Object
	 */
	public Object getOQLResult(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("EAT snapshot is not valid");
			}

			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(),
					dataTableRequest.getSearch());
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			Response<OQLData> oqlResponse = analyzer.getOQLResult(snapshot, paginationRequest);
			if (isAPIRequest)
				return oqlResponse;

			OQLData data = oqlResponse.getResult();
			// The result type decides what counts as a record: type 1 is a tree counted by its
			// nodes, type 2 a table counted by its rows, and anything else counts as one record.
			int type = data.getType();

			int totalFilteredRecords = 0;
			if (type == 1) {
				TreeView tv = (TreeView) data;
				totalFilteredRecords = tv.getTreeData().size();
			} else if (type == 2) {
				TableView tblV = (TableView) data;
				totalFilteredRecords = tblV.getRowData().size();
			} else {
				totalFilteredRecords = 1;
			}

			response.setStatus(Boolean.TRUE);
			response.setData(Arrays.asList(data));
			response.setRecordsFiltered(totalFilteredRecords);
			response.setRecordsTotal(oqlResponse.getTotalSize());
		} catch (Exception e) {
			s_logger.error("Failed to get OQL result - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get OQL result Data.");
		}

		return response;
	}

	/**
	 * This method is used to get heap statistics
	 * 
	 * @param superPowerResponse
	 * @return PaginationResponse
	 */
	public PaginationResponse getHeapStatistics(SuperPowerResponse superPowerResponse) {
		// Every performance getter below follows this pattern. A null or failed superpower object
		// becomes an AnalysisException, and the catch replaces any error with the section's own
		// message. The stored PaginationResponse is returned as is.
		PaginationResponse response = new PaginationResponse();
		try {
			if (superPowerResponse == null || (superPowerResponse != null && !superPowerResponse.getStatus())) {
				throw new AnalysisException("Failed to get Heap Statistic Data.");
			}
			
			response = superPowerResponse.getStatistics();			
		} catch (Exception e) {
			s_logger.error("Failed to get heap statistic data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Heap Statistic Data.");
		}
		return response;
	}

	/**
	 * This method is used to get the Duplicate String.
	 * 
	 * @param superPowerResponse
	 * @return PaginationResponse
	 */
	public PaginationResponse getDString(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (superPowerResponse == null || (superPowerResponse != null && !superPowerResponse.getStatus())) {
				throw new AnalysisException("Failed to get Duplicate String Data.");
			}
			response = superPowerResponse.getDuplicateString();

		} catch (Exception e) {
			s_logger.error("Failed to get duplicate string data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Duplicate String Data.");
		}
		return response;
	}
	
	/**
	 * This method is used to get the Duplicate Object.
	 * 
	 * @param superPowerResponse
	 * @return PaginationResponse
	 */
	public PaginationResponse getDObject(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (superPowerResponse == null || (superPowerResponse != null && !superPowerResponse.getStatus())) {
				throw new AnalysisException("Failed to get Duplicate Object Data.");
			}
			response = superPowerResponse.getDuplicateObject();
		} catch (Exception e) {
			s_logger.error("Failed to get duplicate object data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Duplicate Object Data.");
	    }
		return response;
	}

	/**
	 * This method is used to get the Duplicate Primitive Array
	 * 
	 * @param superPowerResponse
	 * @return PaginationResponse
	 */
	public PaginationResponse getDPrimitiveArray(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (superPowerResponse == null || (superPowerResponse != null && !superPowerResponse.getStatus())) {
				throw new AnalysisException("Failed to get Duplicate Primitive Array Data.");
			}
			response = superPowerResponse.getDuplicatePrimitiveArray();

		} catch (Exception e) {
			s_logger.error("Failed to get duplicate primitive array data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Duplicate Primitive Array Data.");
		}
		return response;
	}

	/**
	 * This method is used to get the Inefficient Collection
	 * 
	 * @param superPowerResponse
	 * @return PaginationResponse
	 */
	public PaginationResponse getICollection(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (superPowerResponse == null || (superPowerResponse != null && !superPowerResponse.getStatus())) {
				throw new AnalysisException("Failed to get Inefficient Collection Data.");
			}
			response = superPowerResponse.getInefficientCollection();

		} catch (Exception e) {
			s_logger.error("Failed to get inefficient collection data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inefficient Collection Data.");
		}
		return response;
	}

	/**
	 * This method is used to get the Inefficient Object Array.
	 * 
	 * @param superPowerResponse
	 * @return PaginationResponse
	 */
	public PaginationResponse getIObjectArray(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (superPowerResponse == null || (superPowerResponse != null && !superPowerResponse.getStatus())) {
				throw new AnalysisException("Failed to get Inefficient Object Array Data.");
			}
			response = superPowerResponse.getInefficientObjectArray();

		} catch (Exception e) {
			s_logger.error("Failed to get inefficient object array data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inefficient Object Array Data.");
		}
		return response;
	}

	/**
	 * This method is used to get the Inefficient Primitive Array Data.
	 * 
	 * @param superPowerResponse
	 * @return PaginationResponse
	 */
	public PaginationResponse getIPrimitiveArray(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (superPowerResponse == null || (superPowerResponse != null && !superPowerResponse.getStatus())) {
				throw new AnalysisException("Failed to get Inefficient Primitive Array Data.");
			}
			response = superPowerResponse.getInefficientPrimitiveArray();

		} catch (Exception e) {
			s_logger.error("Failed to get inefficient primitive array data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inefficient Primitive Array Data.");
		}
		return response;
	}

	/**
	 * This method is used to get the Object Header Data.
	 * 
	 * @param superPowerResponse
	 * @return PaginationResponse
	 */
	public PaginationResponse getObjectHeader(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (superPowerResponse == null || (superPowerResponse != null && !superPowerResponse.getStatus())) {
				throw new AnalysisException("Failed to get Object Header Data.");
			}
			response = superPowerResponse.getObjectHeader();

		} catch (Exception e) {
			s_logger.error("Failed to get object header data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Object Header Data.");
		}
		return response;
	}

	/**
	 * This method is used to get the Boxed Number Data
	 * 
	 * @param superPowerResponse
	 * @return PaginationResponse
	 */
	public PaginationResponse getBoxedNumber(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (superPowerResponse == null || (superPowerResponse != null && !superPowerResponse.getStatus())) {
				throw new AnalysisException("Failed to get Boxed Number Data.");
			}
			response = superPowerResponse.getBoxedNumber();

		} catch (Exception e) {
			s_logger.error("Failed to get boxed number data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Boxed Number Data.");
		}
		return response;
	}

	/**
	 * This method is used to get the object Finalization data.
	 *
	 * @param superPowerResponse
	 * @return PaginationResponse
	 */
	private PaginationResponse getObjectFinalization(SuperPowerResponse superPowerResponse) {
		// Backs the FINALIZATION path; the list comes from the superpower object's objects waiting
		// for finalization.
		PaginationResponse response = new PaginationResponse();
		try {
			if (superPowerResponse == null || (superPowerResponse != null && !superPowerResponse.getStatus())) {
				throw new AnalysisException("Failed to get Object Finalization Data.");
			}
			response = superPowerResponse.getObjectWaitingForFinalization();

		} catch (Exception e) {
			s_logger.error("Failed to get object finalization data - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Object Finalization Data.");
		}
		return response;
	}
	
	/**
	 * This method is used to get the heap settings used by the application.
	 * @param superPowerResponse
	 * @return PaginationResponse
	 */
	private PaginationResponse getHeapSettings(SuperPowerResponse superPowerResponse) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (superPowerResponse == null || (superPowerResponse != null && !superPowerResponse.getStatus())) {
				throw new AnalysisException("Failed to get heap settings.");
			}
			response = superPowerResponse.getHeapSetting();
		} catch (Exception e) {
			// Unlike the other performance getters, a failure here is only logged, and the empty
			// PaginationResponse created above is returned.
			s_logger.error("Failed to get heap settings data - " + ExceptionUtil.getDetails(e));
	    }
		return response;
	}

	/**
	 * This method is used to return Inspector Overview Data.
	 * 
	 * @param snapshot
	 * @param isAPIRequest
	 * @param dataTableRequest
	 * @return Object
	 */
	public Object getInspectorOverview(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("Failed to get Inspector Overview Data.");
			}
			
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			
			// originId is the object being inspected. The overview is a single object, so the
			// filtered count below is fixed at one.
			Response<Overview> iOverview = hdAnalyzer.getInspectorOverview(snapshot, dataTableRequest.getOriginId());
			
			if (isAPIRequest)
				return iOverview;
			
			response.setData(Arrays.asList(iOverview.getResult()));
			response.setRecordsFiltered(1);//Only Single Row is Generated
			response.setRecordsTotal(iOverview.getTotalSize());
			response.setStatus(iOverview.getStatus());
			return response;
		} catch (Exception e) {
			s_logger.error("Failed to get inspector overview - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inspector Overview Data.");
		}
	}

	/**
	 * This method is used to return Inspector Field Data.
	 * 
	 * @param snapshot
	 * @param isAPIRequest
	 * @param dataTableRequest
	 * @param request 
	 * @return Object
	 */
	public Object getInspectorAttributes(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest, HttpServletRequest request) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("Failed to get Inspector Field Data.");
			}
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(),
					dataTableRequest.getSearch());
			
			// The MASK_DATA setting decides whether field values are masked. An enabled setting
			// has its value turned into a percentage by AppSettingsUtil.
			AppSettingsProperty appSettingsProperty = AppSettings.MASK_DATA.get(request);
			
			/** Advanced Settings Retrieval  */
			Double maskPercentage = appSettingsProperty.getStatus() ? AppSettingsUtil.getMaskpercentageValue(appSettingsProperty.getValue(), request):null;
			// A disabled setting or a missing percentage gives 0.0, which is passed to the
			// analyzer as the masking percentage.
			double mPercentage = maskPercentage != null ? maskPercentage.doubleValue():0.0D;
			
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			Response<AttributeWrapper> iFields = hdAnalyzer.getInspectorAttributes(snapshot, dataTableRequest.getOriginId(), paginationRequest, mPercentage);
			AttributeWrapper attributeWrapper = iFields.getResult();
			if (isAPIRequest)
				return attributeWrapper;
			
			// The wrapper supplies its own page, record counts and status, so this method only
			// copies them across.
			response.setData(attributeWrapper.getAttributes());
			response.setRecordsFiltered(attributeWrapper.getRecords());
			response.setRecordsTotal(attributeWrapper.getTotalRecords());
			response.setStatus(attributeWrapper.isStatus());
			return response;
		} catch (Exception e) {
			s_logger.error("Failed to get inspector fields - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inspector Field Data.");
		}
	}

	/**
	 * This method is used to return Inspector Statics Data.
	 * 
	 * @param snapshot
	 * @param isAPIRequest,
	 *            true will return based on the API call , if false, will return
	 *            normal result.
	 * @param dataTableRequest
	 * @param request 
	 * @return Object
	 */
	public Object getInspectorStaticFields(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest, HttpServletRequest request) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("Failed to get Inspector Static Data.");
			}
			PaginationRequest paginationRequest = new PaginationRequest(dataTableRequest.getPageNumber(),
					dataTableRequest.getPageSize(), dataTableRequest.getOrder(), dataTableRequest.getColumn(),
					dataTableRequest.getSearch());
			
			AppSettingsProperty appSettingsProperty = AppSettings.MASK_DATA.get(request);
			
			/** Advanced Settings Retrieval  */
			Double maskPercentage = appSettingsProperty.getStatus() ? AppSettingsUtil.getMaskpercentageValue(appSettingsProperty.getValue(), request):null;
			// Same masking rule as the field view: the enabled setting's percentage, otherwise
			// 0.0.
			double mPercentage = maskPercentage != null ? maskPercentage.doubleValue():0.0D;
			
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			
			// Returns the static fields of the class behind originId, paged and masked like the
			// instance fields.
			Response<StaticFieldWrapper> iStaticFields = hdAnalyzer.getInspectorStatics(snapshot, dataTableRequest.getOriginId(), paginationRequest, mPercentage);
			StaticFieldWrapper sFieldWrapper = iStaticFields.getResult();
			if (isAPIRequest)
				return sFieldWrapper;
			
			response.setData(sFieldWrapper.getStaticFields());
			response.setRecordsFiltered(sFieldWrapper.getRecords());
			response.setRecordsTotal(sFieldWrapper.getTotalRecords());
			response.setStatus(sFieldWrapper.isStatus());
			return response;
		} catch (Exception e) {
			s_logger.error("Failed to get inspector static - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inspector Static Data.");
		}
		
	}
	

	/**
	 * This method is used to return Inspector value.
	 * 
	 * @param snapshot
	 * @param isAPIRequest
	 * @param dataTableRequest
	 * @param request 
	 * @return Object
	 */
	public Object getInspectorValue(ISnapshot snapshot, boolean isAPIRequest, DataTableRequest dataTableRequest, HttpServletRequest request) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("Failed to get Inspector Static Data.");
			}
			
			AppSettingsProperty appSettingsProperty = AppSettings.MASK_DATA.get(request);
			
			/** Advanced Settings Retrieval  */
			Double maskPercentage = appSettingsProperty.getStatus() ? AppSettingsUtil.getMaskpercentageValue(appSettingsProperty.getValue(), request):null;
			// The single value shown for an object is masked under the same MASK_DATA rule as the
			// field and static views.
			double mPercentage = maskPercentage != null ? maskPercentage.doubleValue():0.0D;
			
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			// A single string result, returned as one data row with both counts fixed at one.
			Response<String> iValue = hdAnalyzer.getInspectorValue(snapshot, dataTableRequest.getOriginId(), mPercentage);
			if (isAPIRequest)
				return iValue;
			
			String value = iValue.getResult();
			response.setData(Arrays.asList(value));
			response.setRecordsFiltered(1);
			response.setRecordsTotal(1);
			response.setStatus(iValue.getStatus());
			return response;
		} catch (Exception e) {
			s_logger.error("Failed to get inspector static - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get Inspector Static Data.");
		}
	}
	
	/**
	 * Used to get the class hierarchy data.
	 * @param snapshot
	 * @param isAPIRequest
	 * @param dataTableRequest
	 * @param request
	 * @return Object
	 */
	public Object getInspectorClassHierarchy(ISnapshot snapshot, boolean isAPIRequest,
			DataTableRequest dataTableRequest, HttpServletRequest request) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("Failed to get class hierarchy data.");
			}
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			// Returns the hierarchy tree for the class of originId as one node with nested
			// children.
			Response<ClassHierarchyNode> classHierarchy = hdAnalyzer.getClassHierarchy(snapshot,
					dataTableRequest.getOriginId());
			if (isAPIRequest)
				return classHierarchy;
			ClassHierarchyNode node = classHierarchy.getResult();
			response.setData(Arrays.asList(node));
			response.setRecordsFiltered(1);
			response.setRecordsTotal(1);
			response.setStatus(classHierarchy.getStatus());
			return response;
		} catch (Exception e) {
			s_logger.error("Failed to get class hierarchy - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get class hierarchy data.");
		}	
	}
	
	/**
	 * This method is used to get the threads from heap dump
	 * @param snapshot
	 * @param request
	 * @return threads
	 */
	private Object getThreads(ISnapshot snapshot, HttpServletRequest request) {
		PaginationResponse response = new PaginationResponse();
		try {
			if (snapshot == null) {
				s_logger.error("EAT snapshot is not valid");
				throw new AnalysisException("Failed to get threads from heap dump");
			}
			
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			// A blank result means no thread content could be produced. The status and message
			// from the analyzer are kept and no data row is added.
			Response<String> resp = hdAnalyzer.getThreads(snapshot, MIN_THREADS_REQUIRED);
			response.setStatus(resp.getStatus());
			response.setError(resp.getMessage());
			response.setRecordsFiltered(1);
			response.setRecordsTotal(1);
			if(!StringUtil.isValid(resp.getResult())) {
				return response;
			}
			
			// The raw thread text is turned into the content of the heap report's thread section.
			String threadReportLink = TDContentBuilder.buildThreadsSectionContentForHeapReport(resp.getResult(), request);
			response.setData(Arrays.asList(threadReportLink));
			
			// The builder returns the FAILED_THREAD_ANALYSIS text on failure, so an equal string
			// is turned into an error with zero counts instead of data.
			if(FAILED_THREAD_ANALYSIS.equalsIgnoreCase(threadReportLink)) {
				response.setError(FAILED_THREAD_ANALYSIS);
				response.setStatus(Boolean.FALSE);
				response.setRecordsFiltered(0);
				response.setRecordsTotal(0);
				return response;
			}
			return response;
		} catch (Exception e) {
			s_logger.error("Failed to get threads from heap dump - " + ExceptionUtil.getDetails(e));
			throw new AnalysisException("Failed to get threads from heap dump.");
		}
	}
	
	/**
	 * Reads one fixed local JSON file into a string. Any read failure prints the stack trace and
	 * returns null; the stream is closed in the finally block.
	 */
	public static String getJson() throws IOException {
		String filePath = "D:\\Git_repo\\tier1app-main\\tier1app\\test\\hd-data\\string-duplicate-clone\\hh\\jxray-response.json";
		InputStream inputStream = null;
		try {
			File file = new File(filePath);
			inputStream = new FileInputStream(file);
			String fileContent = inputStreamToString(inputStream);
			return fileContent;
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		return null;

	}

	/**
	 * Reads the stream to its end in 1 KB chunks and decodes UTF-8 only once at the end, so a
	 * multibyte character split across chunks still decodes correctly.
	 */
	private static String inputStreamToString(InputStream inputStream) throws Exception {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int length;
		while ((length = inputStream.read(buffer)) != -1) {
			result.write(buffer, 0, length);
		}
		return result.toString("UTF-8");
	}

	/**
	 * This method is used to return the path from the request.
	 * 
	 * @param request
	 * @return String
	 */
	public static String getStoragePath(HttpServletRequest request) {
		String pathFromRequest = null;
		try {
			// The "p" parameter holds the storage folder as Base64 text around an AES cipher text.
			// It is decoded first, then decrypted.
			pathFromRequest = request.getParameter("p");
			// Decrypt if path is valid
			if (StringUtil.isValid(pathFromRequest)) {
				String encString = CodecUtil
						.base64Decode(pathFromRequest);
				pathFromRequest = AESUtil.decrypt(encString,
						"AES_KEY_PLACEHOLDER");
			}
			// When no path was supplied and the request is a world-class report request, the RCA
			// workflow folder computed by StoreMan is used instead.
			if(!StringUtil.isValid(pathFromRequest) && AppOffering.isWorldClassReportRequest(request)) {
				// retrieve RCA storage path
				StoreMan storeMan = StoreMan.getInstance(request);
				pathFromRequest = storeMan.computeStorageDir(request, Workflow.RCA).toString();
				s_logger.info("yCrash computed storage path - " + pathFromRequest);
			}
			if(StringUtil.isValid(pathFromRequest)) {
				// Applied to both the decrypted and the computed path, so both end in the "hd"
				// subfolder outside HEAP_HERO.
				pathFromRequest = validateStoragePath(pathFromRequest, request);
			}
		} catch (Exception e) {
			// On any exception the method returns whatever pathFromRequest held at that moment,
			// which may be the undecoded parameter.
			s_logger.error("Failed to get the storage path from request - " + ExceptionUtil.getDetails(e));
			return pathFromRequest;
		}
		return pathFromRequest;
	}
	
	/**
	 * Used to validate the storage path and set the storage path 
	 * @param storagePath
	 * @param request 
	 * @return String
	 */
	public static String validateStoragePath(String storagePath, HttpServletRequest request) {
		// In the HEAP_HERO app the path is used as given. Other apps store heap dumps under an
		// "hd" subfolder of the supplied folder.
		App app = App.getApp();
		if(App.HEAP_HERO==app) {
			return storagePath;
		}
		
		StoreMan storeMan = StoreMan.getInstance(request);
		String splitBy = storeMan.separator();
		// The local separator is taken from the path itself. "\\\\" is the regex for one
		// backslash, since getNthPart splits with String.split.
		if(!storeMan.isRemoteStorage()) {
			//the separator is based on the OS where the services are running.
			splitBy = storagePath.contains("/")?"/":"\\\\";
		}
		// Example: "store/abc/" splits into ["store", "abc"] because split drops trailing empty
		// parts, so the last part is "abc" and the result is "store/abc/hd/". A path already
		// ending in "hd/" is returned unchanged. The path is expected to end with a separator.
		String lastFolderName = getNthPart(storagePath, -1, splitBy);
		StringBuilder builder = new StringBuilder(storagePath);
		//add only the hd
		if(!"hd".equals(lastFolderName)) {
			builder.append("hd").append(storeMan.separator());
		}
		return builder.toString();
	}
	
	/**
	 * This method is used to check if the path is same
	 * 
	 * @param pathFromRequest
	 * @param pathFromSession
	 * @param session
	 * @return boolean
	 */
	private boolean isPathSame(final String pathFromRequest, final String pathFromSession, HttpSession session) {
		// Returns false only when the request carries a valid path that differs from the session
		// path. In that case the session moves to the new folder and all per-folder state is
		// dropped before the method returns.
		if (StringUtil.isValid(pathFromRequest) && !pathFromRequest.equals(pathFromSession)) {
			session.setAttribute(HH_STORAGE_PATH, pathFromRequest);
			session.removeAttribute(SUPER_POWER_RESPONSE);
			/* clear cached hd-metadata.json so that fresh data is read */
			session.removeAttribute(HD_METADATA_JSON);
			// Frees any snapshot under EAT_SNAPSHOT so that a folder switch does not keep the
			// previous dump's snapshot in the session.
			disposePrevSnapshot(session);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
	
	/**
	 * This method is used to dispose the previous snapshot.
	 * 
	 * @param session
	 */
	private void disposePrevSnapshot(HttpSession session) {
		// A failed dispose is logged and the attribute is left in place. A successful one removes
		// it, so later calls find nothing to dispose.
		ISnapshot snapshot = (ISnapshot) session.getAttribute(EAT_SNAPSHOT);
		if (snapshot != null) {
			try {
				s_logger.info("Disposing the previous snapshot object...");
				EATApplication.disposeSnapshot(snapshot);
				snapshot = null;
				session.removeAttribute(EAT_SNAPSHOT);
				s_logger.info("Disposed the previous snapshot object...");
			} catch (Exception e) {
				s_logger.error("Failed to disponse the previous snapshot - " + ExceptionUtil.getDetails(e));
			}
		}
	}
	
	/**
	 * This method is used to get the snapshot object from cache if found. If not,
	 * builds the snapshot object and returns it
	 * 
	 * @param isPathSame
	 * @param eatBgFilePath
	 * @return ISnapshot
	 */
	private ISnapshot getSnapshot(HttpServletRequest request, HttpSession session, String storagePath, boolean isPathSame, String eatBgFilePath) {
		try {
			/* get snapshot from cache*/
			ISnapshot snapshot = null;
			// The dump path (storagePath + "eat" + separator + file name) is the key in
			// HeapSnapshotCache, so snapshots are shared by dump, not by session.
			String hdPath = getHDFilePath(request, isPathSame, storagePath);
			
			// A new folder always triggers a rebuild and overwrites the cache entry for that dump,
			// whether or not one existed.
			if (!isPathSame) {
				snapshot = buildSnapshot(hdPath, storagePath, eatBgFilePath, request, isPathSame);
				HeapSnapshotCache.putSnapshot(hdPath, snapshot);
				s_logger.info("Stored snapshot in cached with key - " + hdPath);
				Cache<String, ISnapshot> heapCache = HeapSnapshotCache.getHeapSnapshotCache();
				s_logger.info("Cache Size: " + heapCache.size());
				s_logger.info("Eviction Count: " + heapCache.stats().evictionCount());
				return snapshot;
			}
			
			// Same folder: the cached snapshot is reused. Entries can be evicted, which shows up
			// as null.
			snapshot = HeapSnapshotCache.getSnapshot(hdPath);	
			s_logger.info("Fetched snapshot - " + snapshot + " from cache for key - " + hdPath);
			if (snapshot != null) {
				return snapshot;
			}else {
				s_logger.info("The snapshot object in session is invalid. Building snapshot again...");
				// The retry passes false, so it takes the rebuild branch and recurses only once.
				return getSnapshot(request, session, storagePath, Boolean.FALSE, eatBgFilePath);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build the EAT snapshot - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * This method is used to build snapshot object.
	 * 
	 * @param path
	 * @return ISnapshot
	 */
	private ISnapshot buildSnapshot(String path) throws Exception {
		// The OSGi initialization runs before EATApplication in both builders; snapshot creation
		// comes after it.
		Platform.initfakeOsgi();
		Map<String, String> options = HelperUtil.buildParsingOptions();
	    EATApplication application = new EATApplication();
		ISnapshot snapshot = application.getSnapshot(path, options, Boolean.FALSE);
		return snapshot;
	}
	
	/**
	 * This method is used to build the snapshot
	 *
	 * @param hdFilePath
	 * @param storagePath
	 * @param eatBgFilePath 
	 * @param request 
	 * @param isPathSame 
	 * @return ISnapshot
	 * @throws Exception
	 */
	public ISnapshot buildSnapshot(String hdFilePath, String storagePath, String eatBgFilePath, HttpServletRequest request,
			boolean isPathSame) throws Exception {

		try {
			s_logger.info("Started building snapshot object...");
			// The OSGi setup comes before any parsing, as in the one-argument overload.
			Platform.initfakeOsgi();
			/* start updating the progress */
			HelperUtil.writeEATBgProgress(eatBgFilePath, "Initialized EAT parser...", request);
			StringBuilder localDiskPathBuilder = new StringBuilder();
			StoreMan storeMan = StoreMan.getInstance(request);
			// With remote storage, downloads are mirrored under the upload directory, so both the
			// dump path and the index folder get that prefix.
			if (storeMan.isRemoteStorage()) {
				String uploadDir = FileUtil.getUploadDirAbsFilePath();
				localDiskPathBuilder.append(uploadDir).append(storeMan.separator());
			}
			// The index folder is storagePath + "eat" + separator. The dump and its index files
			// sit together there, and downloadHDFile and downloadIndexFiles both write into it.
			StringBuilder indexLocalPathBuilder = new StringBuilder(localDiskPathBuilder);
			indexLocalPathBuilder.append(storagePath).append("eat")
					.append(storeMan.separator());
			// hdFilePath from getHDFilePath already includes storagePath and "eat", so this local
			// path is the same file that downloadHDFile writes.
			localDiskPathBuilder.append(hdFilePath);

			String filePath = localDiskPathBuilder.toString();
			s_logger.info("Local HD file path - " + filePath);
			File[] indexFiles = new File(indexLocalPathBuilder.toString()).listFiles();
			// listFiles returns null for a missing folder, which counts as zero local files and
			// forces a download.
			int localIndexFileCount = (indexFiles != null) ? indexFiles.length : 0;
			s_logger.info("Index file count on local disk - " + localIndexFileCount);
			JSONObject hdMetaDataDetails = getHDMetaData(isPathSame, storagePath, request, Boolean.FALSE);
			// The analysis records the expected index file count in the metadata. A count of 0 or
			// a missing count means no index exists to rebuild from.
			int hdMetadataIndexFileCount = getIndexFileCount(hdMetaDataDetails);
			s_logger.info("Index file count in hd-metadata.json file - " + hdMetadataIndexFileCount);
			
			if(hdMetadataIndexFileCount == 0) {
				s_logger.info("Index file count is 0 in hd-metadata.json file. Snapshot will not be built.");
				return null;
			}
			
			//use the local snapshot Index and build the snapshot
			if(localIndexFileCount!=0 && (localIndexFileCount >= hdMetadataIndexFileCount)) {
				s_logger.info("Index file count from the local disk and hd-metadata.json file match...");
				s_logger.info("Building snapshot using the local index files...");
				EATApplication application = new EATApplication();
				/* start updating the progress */
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Building snapshot...", request);
				Map<String, String> options = HelperUtil.buildParsingOptions();
				ISnapshot snapshot = application.getSnapshot(filePath, options, Boolean.FALSE);
				/* end updating the progress */
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Built snapshot...", request);
				return snapshot;
			}else {
				/* start updating the progress */
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Downloading heap dump...", request);
				/* download heap dump for the snapshot */
				boolean isHDownloaded = downloadHDFile(hdMetaDataDetails, storeMan, storagePath, indexLocalPathBuilder,
						eatBgFilePath, request);
				if(!isHDownloaded) {
					s_logger.info("Failed to download heap dump file...");
					/* start updating the progress */
					HelperUtil.writeEATBgProgress(eatBgFilePath, "Failed to download heap dump...", request);
					return null;
				}
				/* start updating the progress */
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Downloading index files...", request);
				/* download index for the snapshot */
				boolean isIndexFilesDownloaded = downloadIndexFiles(storeMan, storagePath, indexLocalPathBuilder,
						hdMetadataIndexFileCount, eatBgFilePath, isPathSame, request);
				if (!isIndexFilesDownloaded) {
					s_logger.info("Failed to download index.zip file...");
					/* start updating the progress */
					HelperUtil.writeEATBgProgress(eatBgFilePath, "Failed to Download index files...", request);
					return null;
				}
				
				EATApplication application = new EATApplication();
				/* start updating the progress */
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Building snapshot...", request);
				Map<String, String> options = HelperUtil.buildParsingOptions();
				// Opens the dump at the same local path used by the local-index branch, now that
				// both dump and index files exist there.
				ISnapshot snapshot = application.getSnapshot(filePath, options, Boolean.FALSE);
				/* end updating the progress */
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Built snapshot...", request);
				return snapshot;
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to read MAT index files from the storage - " + ExceptionUtil.getDetails(e));
			s_logger.info("Failed to build the snapshot...");
			return null;
		}
	}

	/**
	 * Used to return the hd file name
	 * 
	 * @param fileName
	 * @return String
	 */
	private static String getHDFileName(final String fileName) {
		// Strips only the last extension of a supported compressed format. Example:
		// "heap.hprof.zip" gives "heap.hprof", and an unsupported name comes back unchanged.
		boolean isCompressedFormat = UnCompressUtil.isSupportedCompressedFormat(fileName);
		if (isCompressedFormat) {
			return fileName.substring(0, fileName.lastIndexOf("."));
		}
		return fileName;
	}

	/**
	 * Uses the compressedFileName from the metadata when present, otherwise the plain file name
	 * plus ".zip". Example: "heap.hprof" gives "heap.hprof.zip".
	 */
	private static String getCompressedHDFileName(JSONObject hdMetadata) {
		String compressedFileName = getCompressedFileName(hdMetadata);
		if (!StringUtil.isValid(compressedFileName)) {
			String uncompressedFileName = getHDFileName(hdMetadata);
			compressedFileName = uncompressedFileName + ".zip";
		}
		return compressedFileName;
	}

	private static ContentEncoding getContentEncoding(String compressedFileName) {
		try {
			// tar.gz is checked first because the last-dot rule below would see only "gz" for a
			// name such as "heap.hprof.tar.gz".
			if (compressedFileName.endsWith(ContentEncoding.TAR_GZ.fileExtension())) {
				return ContentEncoding.TAR_GZ;
			}

			// Everything after the last dot is the type. Example: "heap.hprof.zip" gives "zip",
			// which ContentEncoding.fromType maps.
			String extenstion = compressedFileName.substring(compressedFileName.lastIndexOf(".") + 1, compressedFileName.length());
			ContentEncoding encoding = ContentEncoding.fromType(extenstion);
			return encoding;
		} catch (Exception e) {
			s_logger.error("Failed to calculate the content endcoding to uncompress heap dump file - "
					+ ExceptionUtil.getBriefDetails(e));
			// Any failure in finding the encoding falls back to ZIP, the same format
			// getCompressedHDFileName assumes when the metadata names no archive.
			return ContentEncoding.ZIP;
		}
	}

	/**
	 * This method is used to download HD file from storage and extract it in
	 * local disk
	 * 
	 * @param hdMetaDataDetails
	 * @param storeMan
	 * @param hdStoragePath
	 * @param localDiskPathBuilder
	 * @param eatBgFilePath 
	 * @param request 
	 * @return boolean
	 */
	private static boolean downloadHDFile(JSONObject hdMetaDataDetails, StoreMan storeMan,String hdStoragePath,
			StringBuilder localDiskPathBuilder, String eatBgFilePath, HttpServletRequest request) {
		try {
			s_logger.info("Downloading heap dump file...");
			String compressedFileName = getCompressedHDFileName(hdMetaDataDetails);
			StringBuilder hdFilePathBuilder = new StringBuilder(hdStoragePath);
			// The compressed dump is stored remotely under the "eat" folder next to index.zip and
			// the problem files.
			hdFilePathBuilder.append("eat").append(storeMan.separator())
					.append(compressedFileName);
			ContentEncoding encoding = getContentEncoding(compressedFileName);
			// The target folder is created first so that the uncompressing writer has a directory
			// to write into.
			FileUtil.createDirectory(localDiskPathBuilder.toString());
			// Target is the local index folder plus the uncompressed file name, the same path
			// buildSnapshot later passes to getSnapshot.
			String hdFilePath = localDiskPathBuilder + getHDFileName(hdMetaDataDetails);
			s_logger.info("Heap dump file path - " + hdFilePath);
			boolean isHDFileExists = storeMan.doesFileExist(hdFilePathBuilder.toString());
			s_logger.info("Is heap dump file exists? - " + isHDFileExists);
			if (!isHDFileExists) {
				return Boolean.FALSE;
			}
			
			// try-with-resources closes the storage stream even when uncompressing fails. The
			// failure then reaches the outer catch and returns false.
			try(InputStream iStream = storeMan.getStream(hdFilePathBuilder.toString());){
				s_logger.info("Downloaded heap dump file from the storage...");
				// Reads the compressed stream and writes the uncompressed dump to hdFilePath
				// through HttpUncompressUtilFile, with the encoding chosen above.
				PayloadReaderOne.readBinaryPayload(encoding, iStream, new HttpUncompressUtilFile(hdFilePath), Boolean.FALSE);
				/* start updating the progress */
				HelperUtil.writeEATBgProgress(eatBgFilePath, "Heap dump Downloaded...", request);
			}
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to download HD file - " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * This method is used to read index.zip file from storage and store it in the
	 * local disk
	 * 
	 * @param storeMan
	 * @param hdStoragePath           -> heap dump storage path
	 * @param localDiskPathBuilder    -> Path builder to build the location on Local
	 *                                DIsk
	 * @param indexFileCount
	 * @param eatBgFilePath 
	 * @param isPathSame 
	 * @param request 
	 * @return boolean
	 */
	private boolean downloadIndexFiles(StoreMan storeMan, String hdStoragePath, StringBuilder localDiskPathBuilder,
			int indexFileCount, String eatBgFilePath, boolean isPathSame, HttpServletRequest request) {

		s_logger.info("Started downloading index.zip file from the storage...");
		// No download starts until the metadata reports the upload complete; otherwise a partial
		// index.zip could be extracted.
		if(!isIndexFileUploaded(storeMan, hdStoragePath, isPathSame, request)) {
			return Boolean.FALSE;
		}

		StringBuilder indexPathBuilder = new StringBuilder();
		indexPathBuilder.append(hdStoragePath).append("eat")
				.append(storeMan.separator()).append("index.zip");
		boolean isIndexFileExists = storeMan.doesFileExist(indexPathBuilder.toString());
		s_logger.info("Is index.zip file exists? - " + isIndexFileExists);
		if (!isIndexFileExists) {
			return Boolean.FALSE;
		}
		// Both streams are opened in the try header, so they are closed on every exit, including
		// when an entry fails.
		try (final InputStream iStream = storeMan.getStream(indexPathBuilder.toString());
				final ZipInputStream zis = new ZipInputStream(iStream);) {
			LocalFileHeader localFileHeader;
			int readLen = -1;
			FileOutputStream zos = null;
			byte[] buff = new byte[4096];
			while ((localFileHeader = zis.getNextEntry()) != null) {
				// Each zip entry name is appended directly to the local index folder, so entries
				// land beside the heap dump.
				String filePath = localDiskPathBuilder + localFileHeader.getFileName();
				File file = new File(filePath);
				// Existing files are kept, so an interrupted earlier download resumes with only
				// the missing entries.
				if(file.exists()) {
					continue;
				}
				zos = new FileOutputStream(file);
				try {
					while ((readLen = zis.read(buff)) != -1) {
						zos.write(buff, 0, readLen);
					}
				} catch (Exception ex) {
					zos.close();
					file.delete();
					throw ex;
				}
				if (zos != null) {
					zos.close();
					zos = null;
				}
				s_logger.info("Stored " + localFileHeader.getFileName() + " in " + filePath);
			}
			if (zis != null) {
				zis.close();
			}
			if (iStream != null)
				iStream.close();

			/* start updating the progress */
			HelperUtil.writeEATBgProgress(eatBgFilePath, "Index files Downloaded...", request);

			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to download index files from storage - " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Used to read the hd-metadata.json file from storage
	 * 
	 * @param storagePath
	 * @param request
	 * @return JSONObject
	 */
	public JSONObject getHDMetaDataFromStorage(String storagePath, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder hdMetadataContentBuilder = new StringBuilder();
			// The metadata file sits directly in the storage folder, not under "eat" or
			// "superpower".
			String hdMetadataFilePath = getHDMetaDataStoragePath(storagePath);
			s_logger.info("Reading hd-metadata.json from local disk...");
			List<String> hdMetadataContent = null;
			s_logger.info("Reading hd-metadata.json from remote storage...");
			boolean isRemoteHDMetaDataExists = storeMan.doesFileExist(hdMetadataFilePath);
			s_logger.info("Is hd-metadata.json file exists? - " + isRemoteHDMetaDataExists);
			if (isRemoteHDMetaDataExists) {
				hdMetadataContent = storeMan.read(hdMetadataFilePath);
			}
			s_logger.info("The hd-metadata.json content from remote storage - " + hdMetadataContent);
			if (hdMetadataContent == null) {
				return null;
			}
			// Lines are joined without separators before parsing, which is harmless because JSON
			// ignores line breaks between tokens.
			for (String hdMeta : hdMetadataContent) {
				hdMetadataContentBuilder.append(hdMeta);
			}
			JSONObject json = new JSONObject(hdMetadataContentBuilder.toString());
			return json;
		} catch (Exception e) {
			// Any read or parse failure returns null. getHDMetaData caches that null, and the flag
			// readers then fall back to their defaults.
			s_logger.error("Failed to get the HD file name - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Used to return the HD metadata storage path from root storage path.
	 * 
	 * @param storagePath
	 * @return String
	 */
	private String getHDMetaDataStoragePath(String storagePath) {
		// Plain concatenation, so storagePath must end with a separator. Example: "store/abc/hd/"
		// gives "store/abc/hd/hd-metadata.json".
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append(storagePath);
		pathBuilder.append("hd-metadata.json");
		return pathBuilder.toString();
	}

	/**
	 * This method is used to return the superPowerResponse object.
	 * 
	 * @param request
	 * @param session
	 * @param storagePath
	 * @param isPathSame 
	 * @return SuperPowerResponse
	 */
	private SuperPowerResponse getSuperPowerResponse(HttpServletRequest request, HttpSession session, String storagePath, boolean isPathSame) {
		try {
			s_logger.info("Fetching superpower resposne...");
			SuperPowerResponse superPowerResponse = null;
			// A changed folder always rebuilds and stores the new object in the session, even when
			// building failed and returned null.
			if(!isPathSame) {
				session.removeAttribute(SUPER_POWER_RESPONSE);
				superPowerResponse = buildSuperPowerResponse(storagePath, request);
				session.setAttribute(SUPER_POWER_RESPONSE, superPowerResponse);
				return superPowerResponse;
			}
			// Same folder: the session copy is reused without reading storage.
			superPowerResponse = (SuperPowerResponse) session.getAttribute(SUPER_POWER_RESPONSE);
			if (superPowerResponse != null) {
				return superPowerResponse;
			}
			s_logger.info("Superpower object is not valid in session. Building superpower object again...");
			// The retry passes false, which forces the rebuild branch, so this recursion is at
			// most one level deep.
			return getSuperPowerResponse(request, session, storagePath, Boolean.FALSE);
		} catch (Exception e) {
			s_logger.error("Failed to get the super power JSON response from the storage - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * This method is used to build the super power report.
	 * 
	 * @param rootStoragePath
	 * @param request 
	 * @return SuperPowerResponse
	 */
	public SuperPowerResponse buildSuperPowerResponse(String rootStoragePath, HttpServletRequest request) {
		try {

			s_logger.info("Building SuperPower object...");
			// The progress path is rebuilt from the root path passed in, so messages go to that
			// folder's superpower progress file.
			String spBgFilePath = getSpBgProgressFilePath(rootStoragePath, request);
			/* start updating the progress */
			HelperUtil.writeSuperPowerBgProgress(spBgFilePath, "Computing performance report...", request);
			StoreMan storeMan = StoreMan.getInstance(request);
			SuperPowerResponse superPowerResponse = null;
			// May block for up to an hour polling remote storage while the performance analysis is
			// still writing its output.
			String responseContent = getSuperPowerJSON(storeMan, rootStoragePath, request);
			s_logger.info("SuperPower response - " + responseContent);
			if (!StringUtil.isValid(responseContent)) {
				s_logger.info("SuperPower object doesn't exists in storage...");
				return superPowerResponse;
			}
			// The stored JSON maps directly onto SuperPowerResponse; each section getter later
			// returns one of its stored PaginationResponses.
			superPowerResponse = new Gson().fromJson(responseContent, SuperPowerResponse.class);
			/* start updating the progress */
			HelperUtil.writeEATBgProgress(spBgFilePath, "Computed performance report...", request);
			return superPowerResponse;
		} catch (Exception e) {
			s_logger.error("Failed to build super power JSON response - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * This method is used to get the super power report from the remote storage and store it in the local disk
	 * 
	 * @param storeMan
	 * @param rootStoragePath
	 * @param request 
	 * @return String
	 * @throws InterruptedException
	 */
	private String getSuperPowerJSON(StoreMan storeMan, String rootStoragePath, HttpServletRequest request) throws InterruptedException {
		StringBuilder builder = new StringBuilder(rootStoragePath);
		// Remote layout: storagePath + "superpower" + separator + the heap dump data file name.
		builder.append("superpower").append(storeMan.separator());
		// Copy taken before the file name is appended, so it points to the superpower folder where
		// the error file is looked for.
		StringBuilder spErrorStoragePath = new StringBuilder(builder);
		builder.append(YCrashDataType.HEAP_DUMP.fileName());
		
		StoreMan localStoreMan = StoreMan.getLocalDisk();
		StringBuilder localDiskPathBuilder = new StringBuilder();
		
		// With remote storage a local mirror under the upload directory is used, so later requests
		// skip the remote read.
		if (storeMan.isRemoteStorage()) {
			String uploadDir = FileUtil.getUploadDirAbsFilePath();
			localDiskPathBuilder.append(uploadDir).append(localStoreMan.separator());
		}
		localDiskPathBuilder.append(builder.toString());
		
		s_logger.info("Reading hd-api-response.json from local disk...");
		List<String> localContent = null;
		boolean isLocalSpResponseExists = localStoreMan.doesFileExist(localDiskPathBuilder.toString());
		s_logger.info("Is hd-api-response.json exists on local disk? - " + isLocalSpResponseExists);
		if(isLocalSpResponseExists) {
			localContent = localStoreMan.read(localDiskPathBuilder.toString());
		}
		s_logger.info("The hd-api-response.json content from local disk - " + localContent);
		// A non-empty local copy wins immediately; an empty local file falls through to the remote
		// polling.
		if(localContent!=null && localContent.size()>0) {
			StringBuilder responseContent = new StringBuilder();
			for(String c: localContent) {
				responseContent.append(c);
			}
			return responseContent.toString();
		}else {
			s_logger.info("Reading hd-api-response.json from remote storage...");
			long totalCheckTime = 0L;
			// Polls every INTERVAL for up to TOTAL_CHECK_TIME. It stops early on an error file, a
			// found response, the only-troubleshoot setting, or missing metadata.
			while (totalCheckTime < TOTAL_CHECK_TIME) {
				// An error file means the analysis has failed for good, so waiting longer cannot
				// help.
				if (ReportBuilder.doesSuperPowerErrorFileExists(storeMan, spErrorStoragePath)) {
					s_logger.info("The hd-superpower-error.txt file found in storage...");
					s_logger.info("The peformance report will not load...");
					return null;
				}
				List<String> content = null;
				boolean isRemoteSpResponseExists = storeMan.doesFileExist(builder.toString());
				s_logger.info("Is hd-api-response.json file exists in remote storage? - " + isRemoteSpResponseExists);
				if(isRemoteSpResponseExists) {
					content = storeMan.read(builder.toString());
				}
				s_logger.info("The hd-api-response.json content from remote storage - " + content);
				if (content != null) {
					StringBuilder responseContent = new StringBuilder();
					for(String line : content) {
						responseContent.append(line);
					}
					try {
						// A failed local write is only logged. The content is still returned, and
						// the next request reads remote storage again.
						localStoreMan.create(localDiskPathBuilder.toString(), content);
						s_logger.info("Stored hd-api-response.json file on local disk...");
					} catch (Exception e) {
						s_logger.info(
								"Received hd-api-response.json from the remote storage but failed to store it on the local disk - "
										+ ExceptionUtil.getDetails(e));
					}
					return responseContent.toString();
				} else {
					s_logger.info("The hd-api-response.json file not found in remote storage.");
					// With only the troubleshooting report enabled, no performance output will
					// ever be written, so there is nothing to wait for.
					boolean isOnlyTroubleshootingReport = AppSettings.ONLY_TROUBLE_SHOOT.get(request).getStatus();
					if (isOnlyTroubleshootingReport) {
						return null;
					}
					// Without hd-metadata.json the folder holds no analysis at all, so polling
					// stops at once.
					String hdMetadataFilePath = getHDMetaDataStoragePath(rootStoragePath);
					boolean isHdMetaDataExists = storeMan.doesFileExist(hdMetadataFilePath);
					if (!isHdMetaDataExists) {
						return null;
					}
					s_logger.info("Sleeping for " + (INTERVAL / 1000) + " seconds...");
					// Sleeps 2 seconds per round, so reaching the one-hour limit takes 1,800
					// rounds while the request thread stays blocked.
					Thread.sleep(INTERVAL);
					totalCheckTime = totalCheckTime + INTERVAL;

				}
			}
		}
		return null;
	}

	/**
	 * This method is used to return the EAT Problem
	 * 
	 * @param storeMan
	 * @param storagePath
	 * @return HeapProblem
	 */
	public HeapProblem readEATProblems(StoreMan storeMan, String storagePath) {
		// Starts as an empty HeapProblem and is returned on every exit, so callers never get null.
		HeapProblem heapProblem = new HeapProblem();
		try {
			StringBuilder leaksInProgressStoragePath = new StringBuilder(storagePath);
			leaksInProgressStoragePath.append("eat").append(storeMan.separator())
					.append("leak-suspect-in-progress.json");
			s_logger.info("leak-suspect-in-progress.json filepath - " + leaksInProgressStoragePath);

			// While the in-progress marker exists, leak analysis is still writing. The loop checks
			// every 2 seconds for up to an hour until the marker disappears.
			boolean isLeaksInProgressExists = storeMan.doesFileExist(leaksInProgressStoragePath.toString());
			if (isLeaksInProgressExists) {
				s_logger.info("leak-suspect-in-progress.json found in storage. Sleeping for 1 minute...");
				long totalCheckTime = 0L;
				while (totalCheckTime < TOTAL_CHECK_TIME) {
					Thread.sleep(INTERVAL);
					totalCheckTime = totalCheckTime + INTERVAL;
					isLeaksInProgressExists = storeMan.doesFileExist(leaksInProgressStoragePath.toString());

					if (!isLeaksInProgressExists) {
						s_logger.info("leak-suspect-in-progress.json not found in storage. Breaking loop...");
						break;
					}
					s_logger.info("leak-suspect-in-progress.json found in storage. Checking again after 1 minute...");
				}
			}

			StringBuilder problemFileStoragePath = new StringBuilder(storagePath);
			problemFileStoragePath.append("eat").append(storeMan.separator())
					.append("hd-eat-problem.json");

			boolean isProblemExists = storeMan.doesFileExist(problemFileStoragePath.toString());
			s_logger.info("Is problem file exists - " + isProblemExists);
			// A missing problem file is treated as no problems rather than as an error.
			if (!isProblemExists) {
				return heapProblem;
			}
			InputStream is = storeMan.getStream(problemFileStoragePath.toString());
			if (is == null) {
				return heapProblem;
			}
			ObjectMapper mapper = new ObjectMapper();
			// AUTO_CLOSE_SOURCE makes Jackson close the storage stream once readValue finishes.
			mapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
			List<Problem> leakProblems = mapper.readValue(is, new TypeReference<List<Problem>>() {
			});
			if (leakProblems != null) {
				heapProblem.setLeakProblems(leakProblems);
				// problemDetected is true only for a non-empty list. An empty JSON array gives an
				// empty HeapProblem with the flag false.
				heapProblem.setProblemDetected((leakProblems.size() > 0) ? Boolean.TRUE : Boolean.FALSE);
			}
		} catch (Exception e) {
			// A read or parse error is only logged, and the caller gets whatever was set before
			// the failure.
			s_logger.error("Failed to read problems from hd-eat-problem.json file - " + ExceptionUtil.getDetails(e));
		}
		return heapProblem;
	}

	/**
	 * This method is used to build the HD file data.
	 * @param isSamePath
	 * @param storagePath
	 * @param request
	 * @param needFreshData
	 * @return JSONObject
	 */
	private JSONObject getHDMetaData(boolean isSamePath, String storagePath, HttpServletRequest request, boolean needFreshData) {
		/* get file name */
		JSONObject hdFileDetails = null;
		HttpSession session = request.getSession();
		// The session copy is used only when the folder is unchanged and fresh data was not
		// requested. isIndexFileUploaded passes true to force a storage read on every poll.
		if (isSamePath && !needFreshData) {
			hdFileDetails = (JSONObject) session.getAttribute(HD_METADATA_JSON);
		}
		
		if (hdFileDetails == null) {
			hdFileDetails = getHDMetaDataFromStorage(storagePath, request);
			// Every storage read replaces the session copy. A null result clears the attribute,
			// since setting a session attribute to null removes it.
			session.setAttribute(HD_METADATA_JSON, hdFileDetails);
		}
		
		return hdFileDetails;
	}
	/**
	 * Used to check if EAT parser is able to parse the heap dump
	 * @param request
	 * @return boolean
	 */
	private static boolean isEATParsed(HttpServletRequest request) {
		// Defaults to true when the metadata is not cached or has no isEATParse key, so an unknown
		// state still tries to load the report.
		HttpSession session = request.getSession();
		JSONObject hdFileDetails = (JSONObject) session.getAttribute(HD_METADATA_JSON);
		if(hdFileDetails != null && hdFileDetails.has("isEATParse")) {
			return hdFileDetails.getBoolean("isEATParse");
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Used to check if SuperPower parser is able to parse the heap dump
	 * @param request
	 * @return boolean
	 */
	private static boolean isSuperPowerParsed(HttpServletRequest request) {
		// Same rule as isEATParsed, using the isSuperPowerParse key.
		HttpSession session = request.getSession();
		JSONObject hdFileDetails = (JSONObject) session.getAttribute(HD_METADATA_JSON);
		if(hdFileDetails != null && hdFileDetails.has("isSuperPowerParse")) {
			return hdFileDetails.getBoolean("isSuperPowerParse");
		}
		return Boolean.TRUE;
	}
	
	/**
	 * This method is used to get the file name from json
	 * 
	 * @param json
	 * @return String
	 */
	private static String getHDFileName(final JSONObject json) {
		// Returns the stored dump file name, or null when there is no metadata or no fileName key.
		// getHDFilePath builds the dump path from it.
		if (json != null && json.has("fileName")) {
			return json.getString("fileName");
		}
		return null;
	}
	
	/**
	 * This method is used to get the display file name from json
	 * 
	 * @param json
	 * @return String
	 */
	public String getDisplayHDFileName(final JSONObject json) {
		// The display name is kept apart from the stored fileName; the page header shows it.
		if (json != null && json.has("displayName")) {
			return json.getString("displayName");
		}
		return null;
	}
	
	/**
	 * This method is used to get the Zip status from json
	 * 
	 * @param json
	 * @return boolean
	 */
	public boolean isCompressedFile(final JSONObject json) {
		// Defaults to false when the metadata or its isCompressedFile key is missing.
		if (json != null && json.has("isCompressedFile")) {
			 return json.getBoolean("isCompressedFile");
		}
		return Boolean.FALSE;
	}

	/**
	 * This method is used to get the Zip file name from json
	 * 
	 * @param json
	 * @return String
	 */
	private static String getCompressedFileName(final JSONObject json) {
		// The name of the archive holding the dump. getCompressedHDFileName derives a ".zip" name
		// when this returns null.
		if (json != null && json.has("compressedFileName")) {
			return json.getString("compressedFileName");
		}
		return null;
	}

	/**
	 * This method is used to get the Index File Count from json
	 * 
	 * @param json
	 * @return int
	 */
	public int getIndexFileCount(final JSONObject json) {
		// A missing count becomes 0, which makes buildSnapshot return null instead of attempting a
		// download.
		if (json != null && json.has("indexFileCount")) {
			return json.getInt("indexFileCount");
		}
		return 0;
	}

	public String getHdFileName() {
		return hdFileName;
	}

	public void setHdFileName(String hdFileName) {
		this.hdFileName = hdFileName;
	}
	
	/**
	 * Used to return the part of the string at the given position after splitting it.
	 * A negative position counts from the end.
	 * 
	 * @param str
	 * @param position
	 * @param splitBy
	 * @return String
	 */
	public static String getNthPart(String str, int position, String splitBy) {
		// splitBy is a regular expression and trailing empty parts are dropped. Example: "a/b/hd/"
		// with "/" gives ["a", "b", "hd"], and position -1 becomes 2, giving "hd". A position
		// outside the array throws.
		String[] parts = str.split(splitBy);
		if (position < 0) {
			position = parts.length + position;
		}
		return parts[position];
	}
	
	/**
	 * This method is used to check if the troubleshooting report exists
	 * @param request
	 * @return isTroubleshootReportExists
	 */
	private static boolean isTroubleshootReportExists(HttpServletRequest request) {
		// Boolean.valueOf is true only for "true" in any case; any other non-blank text, and a
		// missing parameter, give false.
		String trStatusParam = request.getParameter("trs");
		if(!StringUtil.isValid(trStatusParam)) {
			return Boolean.FALSE;
		}
		return Boolean.valueOf(trStatusParam);
	}
	
	/**
	 * This method is used to check if the performance report exists
	 * @param request
	 * @return isPerformanceReportExists
	 */
	private static boolean isPerformanceReportExists(HttpServletRequest request) {
		// Same parsing rule as the troubleshooting flag, read from the "prs" parameter.
		String prStatusParam = request.getParameter("prs");
		if(!StringUtil.isValid(prStatusParam)) {
			return Boolean.FALSE;
		}
		return Boolean.valueOf(prStatusParam);
	}
	
	/**
	 * This method is used to check if the current request is for Troubleshooting Report.
	 * @param path
	 * @return boolean
	 */
	private static boolean isThroubleshootReport(ServletPath path) {
		// PROBLEM is listed, but doProcess returns for PROBLEM before this check is reached. Paths
		// in neither list skip both snapshot and superpower loading.
		switch (path) {
		case OVERVIEW:
		case TOP_CONSUMER:
		case LEAK_SUSPECT:
		case LEAK_SUSPECT_BY_INDEX:
		case HISTOGRAM:
		case GC_ROOT:
		case DOMINATOR_TREE_SUNSHINE:
		case DOMINATOR_TREE:
		case D_CLASS:
		case CLASSLOADER:
		case DIRECT_BYTE_BUFFER:
		case SYS_PROPERTIES:
		case THREAD:
		case UNREACHABLE_OBJECT:
		case OQL:
		case INSPECTOR_OVERVIEW:
		case INSPECTOR_FIELD:
		case INSPECTOR_STATIC:
		case INSPECTOR_VALUE:
		case INSPECTOR_CLASS_HIERARCHY:
		case THREADS:
		case PROBLEM:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * This method is used to check if the path is for performance report
	 * @param path
	 * @return isPerformanceReport
	 */
	private static boolean isPerformanceReport(ServletPath path) {
		// These paths need the superpower object. doProcess rejects them when the metadata says
		// that parser failed.
		switch (path) {
		case HEAP_STATISTICS:
		case D_STRING:
		case D_OBJECT:
		case D_PRIMITIVE_ARRAY:
		case I_COLLECTION:
		case I_OBJECT_ARRAY:
		case I_PRIMITIVE_ARRAY:
		case OBJECT_HEADER:
		case BOXED_NUMBBER:
		case FINALIZATION:
		case HEAP_SETTINGS:
			return true;
		default:
			return false;
		}
	}
	
	

	/**
	 * Reads the flag from metadata passed in directly; missing metadata or a missing key gives
	 * false.
	 */
	public static boolean hasOnlyTrubleshootingReport(final JSONObject hdFileDetails) {
		if (hdFileDetails != null && hdFileDetails.has("onlyTroubleshootingReport")) {
			return hdFileDetails.getBoolean("onlyTroubleshootingReport");
		}
		return Boolean.FALSE;
	}

	public static boolean hasOnlyPerformanceReport(final JSONObject hdFileDetails) {
		if (hdFileDetails != null && hdFileDetails.has("onlyPerformanceReport")) {
			return hdFileDetails.getBoolean("onlyPerformanceReport");
		}
		return Boolean.FALSE;
	}

	/**
	 * Used to check if the analysis performed with only performance report
	 * @param request
	 * @return boolean
	 */
	private static boolean isAnalyzedWithOnlyPerformanceReportFlag(HttpServletRequest request) {
		// Same flag as hasOnlyPerformanceReport, read from the session copy of the metadata
		// instead of a passed object.
		HttpSession session = request.getSession();
		JSONObject hdFileDetails = (JSONObject) session.getAttribute(HD_METADATA_JSON);
		if (hdFileDetails != null && hdFileDetails.has("onlyPerformanceReport")) {
			return hdFileDetails.getBoolean("onlyPerformanceReport");
		}
		return Boolean.FALSE;
	}

	/**
	 * Used to check if the analysis performed with only troubleshooting report
	 * @param request
	 * @return boolean
	 */
	private static boolean isAnalyzedWithOnlyTroubleshootingReportFlag(HttpServletRequest request) {
		// Session-based version of hasOnlyTrubleshootingReport, with the same false default.
		HttpSession session = request.getSession();
		JSONObject hdFileDetails = (JSONObject) session.getAttribute(HD_METADATA_JSON);
		if (hdFileDetails != null && hdFileDetails.has("onlyTroubleshootingReport")) {
			return hdFileDetails.getBoolean("onlyTroubleshootingReport");
		}
		return Boolean.FALSE;
	}
	
	
	/**
	 * A stored EAT error description is preferred. A missing file, or a failure while reading it,
	 * gives the generic parsing error.
	 */
	private static ErrorData getEATUserFriendlyMessage(String rootStoragePath, HttpServletRequest request) {
		try {
			//Try to get the EAT error from storage, else fall back to the generic error
			ErrorData error = getEATErrorData(rootStoragePath, request);
			if(error!=null) {
				return error;
			}
		} catch (Exception e) {
			s_logger.error("Sorry! Failed to get user friendly message for EAT parser - " + ExceptionUtil.getDetails(e));
		}
		ErrorData error = ErrorHandler.getErrorData(ErrorHandler.GENERIC_PARSING_ERROR, null, null);
		return error;
	}
	
	/**
	 * Same fallback as for EAT, using the superpower error file instead.
	 */
	private static ErrorData getSuperPowerUserFriendlyMessage(String rootStoragePath, HttpServletRequest request) {
		try {
			//Try to get the SuperPower error from storage, else fall back to the generic error
			ErrorData error = getSuperPowerErrorData(rootStoragePath, request);
			if(error!=null) {
				return error;
			}
		} catch (Exception e) {
			s_logger.error("Sorry! Failed to get user friendly message for SuperPower parser - " + ExceptionUtil.getDetails(e));
		}
		ErrorData error = ErrorHandler.getErrorData(ErrorHandler.GENERIC_PARSING_ERROR, null, null);
		return error;
	}
	
	/**
	 * Used to check if the EAT parser throws error
	 * @param rootStoragePath 
	 * @param request 
	 * @return ErrorData
	 */
	public static ErrorData getEATErrorData(String rootStoragePath, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			// Path is rootStoragePath + "eat" + separator + "hd-eat-error.txt". Despite the
			// extension, the file holds ErrorData as JSON.
			StringBuilder errorPath = new StringBuilder(rootStoragePath);
			errorPath.append("eat")
					.append(storeMan.separator()).append("hd-eat-error.txt");
			
			boolean isEatErrorExists = storeMan.doesFileExist(errorPath.toString());
			s_logger.info("Is hd-eat-error.text exists? - " + isEatErrorExists);
			if(!isEatErrorExists) {
				return null;
			}
			
			s_logger.info("Reading hd-eat-error.txt file from storage...");
			InputStream is = storeMan.getStream(errorPath.toString());
			if(is == null) {
				return null;
			}
			// The stream is closed only after Gson finishes; an exception before the close skips
			// it and ends in the catch, which returns null.
			Reader reader = new InputStreamReader(is, "UTF-8");
			ErrorData error = new Gson().fromJson(reader, ErrorData.class);
			is.close();
			return error;
		} catch (Exception e) {
			s_logger.error("Failed to read hd-eat-error.txt file from storage - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	 
	/**
	 * Used to check if the Superpower parser throws error
	 * @param rootStoragePath 
	 * @param request 
	 * @return ErrorData
	 */
	public static ErrorData getSuperPowerErrorData(String rootStoragePath, HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			// Path is rootStoragePath + "superpower" + separator + "hd-superpower-error.txt", the
			// same folder getSuperPowerJSON checks for errors while polling.
			StringBuilder errorPath = new StringBuilder(rootStoragePath);
			errorPath.append("superpower")
					.append(storeMan.separator()).append("hd-superpower-error.txt");
			
			boolean isSpErrorExists = storeMan.doesFileExist(errorPath.toString());
			s_logger.info("Is superpower-error.txt exists? - " + isSpErrorExists);
			if(!isSpErrorExists) {
				return null;
			}
			
			s_logger.info("Reading hd-superpower-error.txt file from storage...");
			InputStream is = storeMan.getStream(errorPath.toString());
			Reader reader = new InputStreamReader(is, "UTF-8");
			ErrorData error = new Gson().fromJson(reader, ErrorData.class);
			is.close();
			return error;
		} catch (Exception e) {
			s_logger.error("Failed to read hd-eat-error.txt file from storage - " + ExceptionUtil.getDetails(e));
		}
		return null;		
	}

	/**
	 * This method is used to get the EAT progress file path.
	 * @param storagePath
	 * @param request
	 * @return EAT Progress File path name
	 */
	public String getEatBgProgressFilePath(String storagePath, HttpServletRequest request) {
		try {
			// Returns null for a missing path, which doProcess gets whenever the request itself
			// carried no storage path.
			if(!StringUtil.isValid(storagePath)) {
				return null;
			}
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder pathBuilder = new StringBuilder();
			// Progress messages for the troubleshooting report go to the "eat" folder;
			// getSpBgProgressFilePath uses the "superpower" folder.
			pathBuilder.append(storagePath).append("eat").append(storeMan.separator()).append("hd-eat-bg-progress.txt");
			return pathBuilder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build EAT background progress filepath - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * This method is used to build the super power progress file path.
	 * 
	 * @param storagePath
	 * @param request
	 * @return SuperPower File path name
	 */
	private static String getSpBgProgressFilePath(String storagePath, HttpServletRequest request) {
		// Same null rule as the EAT version. buildSuperPowerResponse calls it with the resolved
		// path, whereas doProcess passes the request path.
		try {
			if (!StringUtil.isValid(storagePath)) {
				return null;
			}
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder pathBuilder = new StringBuilder();
			pathBuilder.append(storagePath).append("superpower")
					.append(storeMan.separator()).append("hd-superpower-bg-progress.txt");
			return pathBuilder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build SuperPower background progress filepath - " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Used to return the error response if any error occurs
	 * @param e
	 * @param paginationResponse
	 * @param snapshot 
	 * @param superPowerResponse 
	 * @param path 
	 * @param storagePath 
	 * @param request 
	 */
	private void handleError(Exception e, PaginationResponse paginationResponse, ISnapshot snapshot, SuperPowerResponse superPowerResponse, ServletPath path, String storagePath, HttpServletRequest request) {
		try {
			// Status false and the raw message are always set. The checks below add
			// reportDataExists false and a user-facing ErrorData only for parser failures.
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(e.getMessage());
			// The error family is found by matching this message against the ErrorHandler titles
			// that doProcess throws.
			String errorMessage = HelperUtil.getExceptionMessage(e);
			// PROBLEM returns before any snapshot is built, so any PROBLEM failure, or the
			// troubleshooting title, attaches the EAT error description.
			if ((ServletPath.PROBLEM == path && snapshot == null)
					|| ErrorHandler.getErrorByTitle(errorMessage) == ErrorHandler.ERROR_TROUBLESHOOT_REPORT) {
				paginationResponse.setReportDataExists(Boolean.FALSE);
				paginationResponse.setErrorData(getEATUserFriendlyMessage(storagePath, request));
			}

			// D_STRING is the first performance section requested, so a missing superpower object
			// there, or the performance title, attaches the superpower error description.
			if ((ServletPath.D_STRING == path && superPowerResponse == null) || ErrorHandler
					.getErrorByTitle(errorMessage) == ErrorHandler.ERROR_PERFORMANCE_REPORT) {
				paginationResponse.setReportDataExists(Boolean.FALSE);
				paginationResponse.setErrorData(getSuperPowerUserFriendlyMessage(storagePath, request));
			}

		} catch (Exception ex) {
			s_logger.error("Failed to handler the catch block - " + ExceptionUtil.getDetails(e));
		}

	}

	/**
	 * This method is used to convert the JSON object to JSON string.
	 * 
	 * @param response
	 * @return String
	 */
	private static String convertResponse(PaginationResponse response) {
		// A fresh Gson per call. A serialization failure marks the response false and is tried
		// once more, which throws if it fails again.
		Gson gson = new Gson();
		try {
			if(response != null) {
				return gson.toJson(response);
			}
		} catch (Exception e) {
			s_logger.error("Failed to conver JSON object to JSON string - " + ExceptionUtil.getDetails(e));
			response.setStatus(Boolean.FALSE);
		}
		return gson.toJson(response);
	}
	
	/**
	 * Used to check if index.zip file is completely uploaded to the storage.
	 * @param storeMan
	 * @param hdStoragePath
	 * @param isPathSame
	 * @param request 
	 * @return boolean
	 */
	private boolean isIndexFileUploaded(StoreMan storeMan, String hdStoragePath, boolean isPathSame, HttpServletRequest request) {
		try {
			s_logger.info("Checking if the index.zip file is completely uploaded to the storage...");
			// Passing true bypasses the session copy, so the flag is read from the current storage
			// content.
			JSONObject hdMetaDataDetails = getHDMetaData(isPathSame, hdStoragePath, request, Boolean.TRUE);
			// Metadata without the flag allows the download at once. A later failure while reading
			// the flag returns false instead.
			if(!hdMetaDataDetails.has("isIndexFileUploaded")) {
				s_logger.info("The isIndexFileUploaded flag not found in hd-metadata.json file. Allowing to download index files...");
				return Boolean.TRUE;
			}
			long totalCheckTime = 0L;
			// Polls every 2 seconds for up to 24 hours while the flag is false, reading fresh
			// metadata from storage on every round.
			while (totalCheckTime < TOTAL_INDEX_FILE_CHECK_TIME) {
				/* fetch fresh data from hd-metadata.json file */
				hdMetaDataDetails = getHDMetaData(isPathSame, hdStoragePath, request, Boolean.TRUE);
				s_logger.info("Reading isIndexFileUploaded flag from hd-metadata.json file...");
				boolean isIndexFileUploaded = hdMetaDataDetails.getBoolean("isIndexFileUploaded");
				if(isIndexFileUploaded) {
					s_logger.info("The isIndexFileUploaded=true flag found in hd-metadata.json file.");
					return Boolean.TRUE;
				}
				s_logger.info("The index.zip file is not yet uploded. Sleeping for " + (INTERVAL / 1000) + " seconds...");
				Thread.sleep(INTERVAL);
				totalCheckTime = totalCheckTime + INTERVAL;
			}
		} catch (Exception e) {
			s_logger.info("Failed to check if index.zip is uploaded to storage - " + ExceptionUtil.getDetails(e));
		}
		// Reached after the 24-hour limit or an exception, and in both cases the index download is
		// refused.
		s_logger.info("The isIndexFileUpload flag not found in hd-metadata.json file...");
		return Boolean.FALSE;
	}
	
	
	/**
	 * This method is used to return the heap file path
	 * @param request 
	 * @param isPathSame
	 * @param storagePath
	 * @return String
	 */
	public String getHDFilePath(HttpServletRequest request, boolean isPathSame, String storagePath) {

		/* heap dump file name */
		StringBuilder hdFilePathBuilder = new StringBuilder();
		// StoreMan provides the separator, so the path follows the layout of the active store.
		StoreMan storeMan = StoreMan.getInstance(request);
		/* metadata detail */
		JSONObject hdFileDetails = getHDMetaData(isPathSame, storagePath, request, Boolean.FALSE);
		/* heap dump file name */
		String fileName= getHDFileName(hdFileDetails);
		// Result is storagePath + "eat" + separator + fileName. It is both the HeapSnapshotCache
		// key and the remote-relative dump path.
		hdFilePathBuilder.append(storagePath).append("eat")
		.append(storeMan.separator()).append(fileName);
		return hdFilePathBuilder.toString();
	}
	
	private static String truncateHtmlString(String input) {
		// Leak descriptions with a "Biggest instances:" list keep up to the third <li> item.
		// Example: five items are cut after the third </li> and end with "...<br/>". Two items are
		// both kept and the marker is still added, and a list with no <li> is returned unchanged.
		if (input.contains("Biggest instances:")) {
			int index = -1;
			int fromIndex = 0;
			// index ends at the start of the last <li> found, at most the third, and fromIndex
			// moves past each match so the same tag is not counted twice.
			for (int count = 0; count < 3; count++) {
				int liIndex = input.indexOf("<li>", fromIndex);
				if (liIndex == -1) {
					break;
				}
				index = liIndex;
				fromIndex = liIndex + "<li>".length();
			}
			if (index != -1) {
				// The cut comes right after that item's closing </li>, so no list item is left
				// half open. With no closing tag the input is returned whole.
				int endIndex = input.indexOf("</li>", index);
				if (endIndex != -1) {
					return input.substring(0, endIndex + "</li>".length()) + "...<br/>";
				}
			}
			return input;
		} else {
			// Other descriptions are cut at 500 characters. Anything at or under that length is
			// returned unchanged.
			int maxLength = 500;
			if (input.length() <= maxLength) {
				return input;
			}

			String truncated = input.substring(0, maxLength);

			// A '<' after the last '>' marks a tag cut in half, so the text is shortened to just
			// before it. Example: "...<br" at the end is dropped.
			int lastOpenAngle = truncated.lastIndexOf('<');
			int lastCloseAngle = truncated.lastIndexOf('>');

			if (lastOpenAngle > lastCloseAngle) {
				truncated = truncated.substring(0, lastOpenAngle);
			}

			// One "</b>" is added when more bold tags are opened than closed. Example: two "<b>"
			// and one "</b>" gain a single closing tag before "...".
			int openB = countOccurrences(truncated, "<b>");
			int closeB = countOccurrences(truncated, "</b>");

			if (openB > closeB) {
				truncated += "</b>";
			}

			return truncated + "...";
		}
	}

	/**
	 * Counts non-overlapping matches by moving past each one. Example: "<b>x</b><b>" has two "<b>"
	 * and one "</b>".
	 */
	private static int countOccurrences(String str, String sub) {
		int count = 0, fromIndex = 0;
		while ((fromIndex = str.indexOf(sub, fromIndex)) != -1) {
			count++;
			fromIndex += sub.length();
		}
		return count;
	}

}
