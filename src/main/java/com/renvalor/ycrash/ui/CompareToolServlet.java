/*
 * Serves a page that compares two yCrash reports, a baseline and a benchmark, each given as a
 * report URL in a request parameter. doProcess first checks both URLs with SecurityUtil. For each
 * side it then copies the URL's query parameters into a mock request, runs ReportBuilder.process
 * on that request to get a YCrashResult, and records the heap dump report link. The two results go
 * section by section through the static do*Comparison methods, each of which sets one CompareTable
 * on a shared CompareReport. Each side then gets a time and host summary and its raw parameters,
 * and the report is put in the request under "result" and forwarded to the compare JSP.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.framework.mock.MockHttpServletResponse;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.comparator.GCComparator;
import com.renvalor.ycrash.comparator.HDSubComparator;
import com.renvalor.ycrash.comparator.HeapComparator;
import com.renvalor.ycrash.comparator.KernelComparator;
import com.renvalor.ycrash.comparator.NetstatComparator;
import com.renvalor.ycrash.comparator.ProcessesComparator;
import com.renvalor.ycrash.comparator.StorageComparator;
import com.renvalor.ycrash.comparator.ThreadComparator;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.KernelData;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareReport;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.heap.HDSub;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.DashboardCalendarHTMLBuilder;
import com.renvalor.ycrash.report.DashboardRecentHTMLBuilder;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no per-request fields: the report, the results and the link builders are passed between
 * the static helpers as arguments.
 */
public class CompareToolServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(CompareToolServlet.class);
	
	/**
	 * Name of the request attribute under which the finished CompareReport is handed to the JSP.
	 */
	public static final String RESULT = "result";
	/**
	 * These names are the request parameters that carry the two report URLs, and they are also
	 * passed as reportType to the helpers, which test equality with BASELINE to pick which side of
	 * the report to fill.
	 */
	public static final String BASELINE = "baseline";
	public static final String BENCHMARK = "benchmark";
	/**
	 * Marks the start of the query string in a report URL; its length is kept in
	 * QUERY_STRING_START_LEN for the ParserUtil.plough call.
	 */
	public static final String QUERY_STRING_START = "?";
	
	/**
	 * GET and POST are handled the same way.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
		throws IOException, ServletException {
		doProcess(request, response);
	}
	

	/**
	 * Builds both results first, then all comparison sections, then the per-side summaries and
	 * parameters, and always ends in the finally block.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) 
		throws IOException, ServletException {
		
		try {
			// A baseline or benchmark value that fails SecurityUtil.isSecureInput sends the user
			// to the error page with a message instead of running any report.
			if (!isValidateInput(request, response)) {
				UserErrorUtil.setErrorMsgInRequest("Sorry! This page is disabled for security reasons.", request);
				request.getRequestDispatcher("/yc-error.jsp").forward(request, response);
				return;
			}

			// buildYCResult returns the result and writes the heap dump link into these builders;
			// a side whose build fails leaves its builder empty, so its link is set as an empty
			// string.
			StringBuilder hdBaselineReportURL = new StringBuilder();
			StringBuilder hdBenchmarkReportURL = new StringBuilder();

			UsageStatsLogger.viewedPage("compare report");
			UsageStatsLogger.printCustomMessage("compared baseline - "
					+ request.getParameter(BASELINE)
					+ ", benchmarck - "+request.getParameter(BENCHMARK));
			
			// Create Baseline YCrashResult
			YCrashResult baselineResult = buildYCResult(request, BASELINE, hdBaselineReportURL);
			// Create Benchmark YCrashResult
			YCrashResult benchmarkResult = buildYCResult(request, BENCHMARK, hdBenchmarkReportURL);
			// Either result may be null when its report could not be built; the comparison steps
			// still run and hand null for that side to the comparators.
			CompareReport cReport = new CompareReport();
			
			// Adding Links to CompareReport Object
			cReport.setHdBaselineReportURL(hdBaselineReportURL.toString());
			cReport.setHdBenchmarkReportURL(hdBenchmarkReportURL.toString());

			// Each of these calls reads the two results and sets a different section of cReport.
			doNetstatComparison(cReport, baselineResult, benchmarkResult);
			doProcessComparison(cReport, baselineResult, benchmarkResult);
			doStorageComparison(cReport, baselineResult, benchmarkResult);
			doGCComparison(cReport, baselineResult, benchmarkResult);
			doThreadComparison(cReport, baselineResult, benchmarkResult);
			doHeapComparison(cReport, baselineResult, benchmarkResult);
			doHDSubComparison(cReport, baselineResult, benchmarkResult);
			doKernelComparison(cReport, baselineResult, benchmarkResult);
			
			// The summaries are worked out again from the raw URL parameter through StoreMan, not
			// from the YCrashResult, so they can still be filled when the report build failed.
			buildHyperlinks(cReport, request, BASELINE);
			buildHyperlinks(cReport, request, BENCHMARK);

			// Copies each side's query parameters into the report with the "yc-report.jsp?" prefix
			// removed.
			getParameters(cReport, request, BASELINE);
			getParameters(cReport, request, BENCHMARK);
			
			// Reached only when no step above threw; on an exception the JSP is still forwarded
			// to, but without this attribute.
			request.setAttribute(RESULT, cReport);
		} catch(Exception e) {
			// The error is only logged; the finally block still renders the compare page.
			s_logger.error("Failed to process CompareTool request: "+ExceptionUtil.getDetails(e));
		} finally {
			// Under tests TContext.isTest() is true and the caller reads the request attribute
			// directly instead.
			if(!TContext.isTest()) { // Not forwarded when running under tests
				getServletConfig().getServletContext().getRequestDispatcher(
						"/yc-dashboard-compare-report.jsp").forward(request,
						response);
			}
		}
	}
	
	

	/**
	 * Besides the netstat table, builds a one-row ping table whose row has a null label and holds
	 * both ping values, with null for a side whose result is missing.
	 */
	public static void doNetstatComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
		NetstatAnalysisResult baselineNetstatResult = (baselineResult != null) ? baselineResult.getNetstatResult() : null;
		NetstatAnalysisResult benchmarkNetstatResult = (benchmarkResult != null) ? benchmarkResult.getNetstatResult() : null;
		// Comparing the two NetstatAnalysisResult Objects
		CompareTable crNetwork = NetstatComparator.compare(baselineNetstatResult, benchmarkNetstatResult);
		cReport.setCompareReportNetwork(crNetwork);
		CompareTable table = new CompareTable();
		table.addRow(new CompareRow(null, new CompareData((baselineResult != null) ? baselineResult.getPing() : null,
				(benchmarkResult != null) ? benchmarkResult.getPing() : null)));
		cReport.setCompareReportPing(table);
	}
	
	/**
	 * Follows the same pattern as the netstat step: a null YCrashResult becomes a null side, and
	 * ProcessesComparator decides how to present it.
	 */
	public static void doProcessComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
		TopAnalysisResult baselineTopResult = (baselineResult != null) ? baselineResult.getTopResult() : null;
		TopAnalysisResult benchmarkTopResult = (benchmarkResult != null) ? benchmarkResult.getTopResult() : null;
		CompareTable process = ProcessesComparator.compare(baselineTopResult, benchmarkTopResult);
		cReport.setCompareReportProcess(process);
	}
	
	/**
	 * The storage section compares the lists of DFData entries from each side, passing null for a
	 * missing result.
	 */
	public static void doStorageComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
		List<DFData> baselineStorageResult = (baselineResult != null) ? baselineResult.getDfDatas() : null;
		List<DFData> benchmarkStorageResult = (benchmarkResult != null) ? benchmarkResult.getDfDatas() : null;
		CompareTable storage = StorageComparator.compare(baselineStorageResult, benchmarkStorageResult);
		cReport.setCompareReportStorage(storage);
	}

	public static void doGCComparison(CompareReport cReport, YCrashResult baselineResult,
			YCrashResult benchmarkResult) {
		GCEasyJSONResponse baselineGCResult = (baselineResult != null) ? baselineResult.getGcResult() : null;
		GCEasyJSONResponse benchmarkGCResult = (benchmarkResult != null) ? benchmarkResult.getGcResult() : null;
		CompareTable compareGCReport = GCComparator.compare(baselineGCResult, benchmarkGCResult);
		cReport.setCompareReportGC(compareGCReport);
	}

	public static void doThreadComparison(CompareReport cReport, YCrashResult baselineResult,
			YCrashResult benchmarkResult) {
		YCrashThreadResult baselineThreadResult = (baselineResult != null) ? baselineResult.getThreadResult() : null;
		YCrashThreadResult benchmarkThreadResult = (benchmarkResult != null) ? benchmarkResult.getThreadResult() : null;
		CompareTable compareThreadReport = ThreadComparator.compare(baselineThreadResult, benchmarkThreadResult);
		cReport.setCompareReportThread(compareThreadReport);
	}

	public static void doHeapComparison(CompareReport cReport, YCrashResult baselineResult,
			YCrashResult benchmarkResult) {
		YCrashHeapResult baselineHeapResult = (baselineResult != null) ? baselineResult.getHeapResult() : null;
		YCrashHeapResult benchmarkHeapResult = (benchmarkResult != null) ? benchmarkResult.getHeapResult() : null;
		CompareTable compareReportHeap = HeapComparator.compare(baselineHeapResult, benchmarkHeapResult);
		cReport.setCompareReportHeap(compareReportHeap);
	}

	/**
	 * HDSub values are compared in a separate section from the heap results above.
	 */
	public static void doHDSubComparison(CompareReport cReport, YCrashResult baselineResult,
			YCrashResult benchmarkResult) {
		HDSub baselineHDSubResult = (baselineResult != null) ? baselineResult.getHdSub() : null;
		HDSub benchmarkHDSubResult = (benchmarkResult != null) ? benchmarkResult.getHdSub() : null;
		CompareTable compareReportHDSub = HDSubComparator.compare(baselineHDSubResult, benchmarkHDSubResult);
		cReport.setCompareReportHDSub(compareReportHDSub);
	}
	
	public static void doKernelComparison(CompareReport cReport, YCrashResult baselineResult, YCrashResult benchmarkResult) {
		KernelData baselineKernelResult = (baselineResult != null) ? baselineResult.getKernel() : null;
		KernelData benchmarkKernelResult = (benchmarkResult != null) ? benchmarkResult.getKernel() : null;
		CompareTable compareReportKernel = KernelComparator.compare(baselineKernelResult, benchmarkKernelResult);
		cReport.setCompareReportKernel(compareReportKernel);
	}
	
	/**
	 * Replays a stored report: the URL named by reportType is turned into a mock request and
	 * response, and ReportBuilder.process is run on it as if the report page had been requested.
	 */
	protected static YCrashResult buildYCResult(
		HttpServletRequest oRequest, 
		String reportType,
		StringBuilder hdReportURL
	) {
		try {
			String reportURL = oRequest.getParameter(reportType);
			MockHttpServletRequest request = buildHttpRequest(reportURL, oRequest);
			
			MockHttpServletResponse response = new MockHttpServletResponse();
			
			YCrashResult result = ReportBuilder.process(request, response);
			// The heap dump link is derived from the built result and the mock request, then
			// appended to the caller's builder.
			hdReportURL.append(ReportURL.heapDump.get(result, request));
			
			return result;
		} catch(Exception e) {
			// Any failure, including a missing parameter or a failing ReportBuilder.process,
			// yields null instead of stopping the whole comparison.
			s_logger.error("Failed to buildBaselineYCResult: "+ExceptionUtil.getDetails(e));
			return null;
		}
	}
	/**
	 * Loads the stored incident for the side's URL (storage dir, metadata and notes) and sets that
	 * side's summary text on the report.
	 */
	public static void buildHyperlinks(CompareReport cReport, HttpServletRequest request, String reportType) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			// The storage directory is computed from the URL's parameters under the RCA workflow,
			// so the parameters must identify the same incident as the report.
			StringBuilder storageDir = storeMan.computeStorageDir(buildHttpRequest(request.getParameter(reportType), request), Workflow.RCA);
			Incident incident = storeMan.transformToIncident(storageDir.toString());
			incident.setMetaData(storeMan.readMetaData(storageDir.toString()));
			incident.setNotes(storeMan.readNotes(storageDir.toString()));
			String appName = incident.appName();
			// For example appName "shop" gives "shop | " followed by the device name; when appName
			// is not valid only the device name is used.
			String appHostName = (StringUtil.isValid(appName) ? appName + " | " : "")
					+ DashboardCalendarHTMLBuilder.computeDeviceName(incident);
			String time = DashboardRecentHTMLBuilder.buildAbsoluteTime(incident);
			String tags = (incident.getNotes() != null && StringUtil.isValid(incident.getNotes().getTags()))
					? (" (" + incident.getNotes().getTags() + ")")
					: "";
			StringBuilder builder = new StringBuilder();
			// The summary reads "<time> | <app> | <device>", or "<time> | <device>" without an app
			// name.
			builder.append(time).append(" | ").append(appHostName);
			if(reportType.equals(BASELINE))
				cReport.setBaseLineFields(builder.toString());
			else
				cReport.setBenchMarkFields(builder.toString());
		} catch (Exception e) {
			s_logger.error("Failed to buildHyperlinks: "+ExceptionUtil.getDetails(e));
			// On any failure the side's summary shows "-" so the page still has a value to
			// display.
			if(reportType.equals(BASELINE))
				cReport.setBaseLineFields("-");
			else
				cReport.setBenchMarkFields("-");
		}
	}
	/**
	 * A missing parameter makes replace throw on null; that is caught and logged, and the side's
	 * parameters stay unset.
	 */
	public static void getParameters(CompareReport cReport, HttpServletRequest request, String reportType) {
		try {
			if(reportType.equals(BASELINE))
				cReport.setBaseLineParameters(request.getParameter(reportType).replace("yc-report.jsp?", ""));
			else
				cReport.setBenchMarkParameters(request.getParameter(reportType).replace("yc-report.jsp?", ""));
		} catch (Exception e) {
			s_logger.error("Failed to get report parameters: "+ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Computed once from QUERY_STRING_START and passed to ParserUtil.plough along with the marker.
	 */
	public static final int QUERY_STRING_START_LEN = QUERY_STRING_START.length();
	/**
	 * Copies the query parameters of reportURL into a new mock request; an empty or unusable query
	 * gives an empty request, never null.
	 */
	protected static MockHttpServletRequest buildHttpRequest (
		String reportURL, 
		HttpServletRequest parentRequest
	) {
		MockHttpServletRequest newRequest = new MockHttpServletRequest();
		try {
			// The text that ParserUtil.plough returns for the '?' marker is split on '&' into
			// pairs and each pair on '='.
			String parametersString = ParserUtil.plough(reportURL, QUERY_STRING_START, QUERY_STRING_START_LEN);
			// When no valid parameter text is found, the request is returned without parameters
			// and without the organization step.
			if(!StringUtil.isValid(parametersString)) {
				return newRequest;
			}
			String[] parameters = parametersString.split("&");
			for(String parameter : parameters) {
				// The -1 limit keeps trailing empty parts, so "k=" yields key "k" with value "",
				// for example "ou=a&de=" sets ou to "a" and de to "".
				String[] keyValue = parameter.split("=", -1); 
				newRequest.setParameter(keyValue[0], keyValue[1]);
			}
			// Setting organization attribute in child request
			CloudUtil.setOrgInChildRequestSession(parentRequest, newRequest);
		} catch(Exception e) {
			// A pair with no '=' has no second element and throws here; the catch keeps the
			// parameters set so far, and the organization is then not copied.
			s_logger.error("Failed to buildHttpRequest: "+ExceptionUtil.getDetails(e));
		}
		return newRequest;
	}
	
	/**
	 * Only values that are present and valid are checked, so a missing or empty baseline or
	 * benchmark passes and is dealt with later as a failed build.
	 */
	private static boolean isValidateInput(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String baselineURL = request.getParameter(BASELINE);
		String benchMarkURL = request.getParameter(BENCHMARK);
		if (StringUtil.isValid(baselineURL) && !SecurityUtil.isSecureInput(baselineURL)) {
			return Boolean.FALSE;
		}
		if (StringUtil.isValid(benchMarkURL) && !SecurityUtil.isSecureInput(benchMarkURL)) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}
}
