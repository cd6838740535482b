/*
 * Routes an uploaded diagnostic file to the handler for its real format and runs that format's
 * parsing, analysis and report steps inside the servlet. Each handler stores its results in the
 * HTTP session under fixed attribute names and writes a relative report page URL to the response
 * body, or routes to an error page. When a handler finds that the content is not its format, it
 * tests for other formats and calls the matching handler directly, so the thread dump, GC log,
 * hs_err, native memory and heap dump paths call one another. A per-request counter, bumped at the
 * start of each handler, stops these hand-offs once they pass ten calls. The thread dump and GC
 * paths also log usage, save report or error records and pass the result on after the analysis.
 */
package com.renvalor.framework.servlet;

import com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator;
import com.renvalor.diamondgc.analyzer.JVMSettingsAnalyzer;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.User;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.fastthread.comparator.FastThreadComparatorOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadDumps;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.reporter.OpeningPageComputer;
import com.renvalor.fastthread.reporter.PatternsComparativeHTMLBuilder;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.license.UserLimitPE;
import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.heaphero.analyzer.HDAnalysisOrchestrator;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDAnalysisResult;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.parser.HDParserOrchestrator;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;
import com.renvalor.hserrpid.analyzer.HsErrPidAnalysisOrchestrator;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;
import com.renvalor.hserrpid.parser.HsErrPidParser;
import com.renvalor.nm.analyzer.NativeMemoryAnalysisOrchestrator;
import com.renvalor.nm.entity.NativeMemory;
import com.renvalor.nm.entity.NativeMemoryAnalysisResult;
import com.renvalor.nm.parser.NativeMemoryParser;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.Storage;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.analyzer.TopHAnalyzer;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.ui.ReportLoaderGCServlet;

import io.cyrizo.detective.UUIDDetective;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.ThreadContext;

/**
 * 
 * This class works as CrossOver Servlet if user uploads a wrong file. It also
 * embeds the parsing and analysis logic for all the libraries
 * 
 */
public class CrossOverServlet extends HttpServlet {

	/**
	 * Request attribute key for the AtomicInteger that checkLoopLimit shares across all handler
	 * calls made while serving one request.
	 */
	public static final String LOOP_COUNTER = "LOOP_COUNTER";
	/**
	 * Highest counter value checkLoopLimit allows; the eleventh handler call within one request
	 * throws.
	 */
	public static final int MAX_LOOP = 10;
	/**
	 * Cap on thread dumps analyzed per upload when AppOffering.isEE is false; see the loop in
	 * doProcessFastThread.
	 */
	public static final int CLOUD_MAX_ANALYSIS = 100;

	public static final String GC_REPORT_PAGE = "./diamondgc-report.jsp";
	public static final String HS_REPORT_PAGE = "./hs-report.jsp";
	public static final String NM_REPORT_PAGE = "/nm-report.jsp";
	/**
	 * Session attribute key under which doProcessNativeMemory stores the native memory analysis
	 * result.
	 */
	public static final String NM_ANALYSIS_RESULT = "nativeMemoryAnalysisResult";

	/**
	 * Session attribute key for the original name of the uploaded native memory file.
	 */
	public static final String NMT_FILE_NAME = "nmtFileName";

	/**
	 * Counts handler entries for the current request. The counter lives in a request attribute, so
	 * the first call creates it and every later handler the request is passed to shares it, while
	 * each new request starts again at zero. Calls 1 to 10 pass and call 11 throws
	 * IllegalStateException, whose message the thread dump and GC handlers show on the error page.
	 */
	protected void checkLoopLimit(HttpServletRequest request) {
		AtomicInteger counter = (AtomicInteger) request.getAttribute(LOOP_COUNTER);
		if (counter == null) {
			counter = new AtomicInteger(0);
			request.setAttribute(LOOP_COUNTER, counter);
		}
		int i = counter.incrementAndGet();
		if (i > MAX_LOOP) {
			throw new IllegalStateException("File not recognized. Please check whether you uploaded right file.");
		}
	}

	/**
	 * Parses one or more uploaded thread dump files, analyzes each dump and answers with a report
	 * URL: one dump gets a per-dump report, several dumps get a comparative report. filePaths,
	 * fileNames and threadDumpsContent are read by the same index, so fileNames must be at least
	 * as long as threadDumpsContent and filePaths must not be empty. When too few threads are
	 * found, the upload is offered to the hs_err and GC log handlers before an error page is
	 * shown.
	 */
	public void doProcessFastThread(HttpServletRequest request, HttpServletResponse response, List<String> filePaths, List<String> fileNames,
			List<List<String>> threadDumpsContent, boolean isNewReport) throws IOException, ServletException {

		List<AnalysisResult> results = new ArrayList<AnalysisResult>();
		StringBuilder allFilesPath = new StringBuilder();

		String ftFilePath = null;
		String ftFileName = null;
		// Both flags are read in the finally block, where an error record is saved only when a
		// failure path set isErrorReport and the limit check returned true. A failure before
		// accept returns leaves isWithInLimit false, so nothing is saved.
		boolean isErrorReport = Boolean.FALSE;
		boolean isWithInLimit = Boolean.FALSE;

		try {
			this.checkLoopLimit(request);// make sure that world doesn't end with an infinite loop

			// The result only decides, in finally, whether a failed report is saved as an error
			// record; a false result does not stop processing here.
			isWithInLimit = UserLimitPE.accept(request, App.FAST_THREAD, ReportType.WEB, isNewReport);
			UserErrorUtil.s_logger.info("IsWithInLimit - " + isWithInLimit);

			List<ThreadDump> threadDumps = new ArrayList<ThreadDump>();
			List<TopData> topDatas = new ArrayList<>();
			
			// Index into fileNames kept beside the for-each over contents, so the i-th content
			// list is parsed under the i-th file name.
			int j = 0;
			UserErrorUtil.s_logger.info("Thread Dumps to Parse: " + threadDumpsContent.size());
			
			for (List<String> aThreadDumpContent : threadDumpsContent) {
				UserErrorUtil.s_logger.info("Total Lines to Parse: " + aThreadDumpContent.size());

				ThreadDumpParserOrchestrator orchestrator = new ThreadDumpParserOrchestrator();
				// One file can yield several dumps and optional top output; dumps from all files
				// are merged into one list and sorted later.
				ThreadDumps shellObject = orchestrator.parse(aThreadDumpContent, fileNames.get(j++));
				if (shellObject != null) {
					threadDumps.addAll(shellObject.getThreadDumps());
					// Releases this file's raw lines once its dumps are parsed; after this call
					// its list in threadDumpsContent may be empty.
					deleteRawLines(shellObject.getThreadDumps(), aThreadDumpContent);
				}

				if (shellObject != null && shellObject.getTopDatas() != null) {
					topDatas.addAll(shellObject.getTopDatas());
				}
			}

			// Each path is followed by ', ', so two files give 'a, b, ' with a trailing separator;
			// the string is stored in the session as FILE and used for usage logging.
			for (String filePath : filePaths) {
				allFilesPath.append(filePath).append(", ");
			}
			
			ftFilePath = filePaths.get(0);
			// With several files only the first name is kept, plus a marker: names a.txt and b.txt
			// give 'a.txt, ...'.
			ftFileName = fileNames.size() > 1 ? fileNames.get(0) + ", ..." : fileNames.get(0);
			
			request.getSession().setAttribute("FILE", allFilesPath.toString());
			UsageStatsLogger.logFileUploadComplete("thread dump", allFilesPath.toString());
			
			// not a usable thread dump: try the other formats
			if (threadDumps == null || ((threadDumps.size() == 0) ||
					(threadDumps.size() >= 1 && (threadDumps.get(0).getThreads() == null || threadDumps.get(0).getThreads().size() <= 5)))) {

				// Reached when no dump was parsed, or when the first dump in the merged list has a
				// null thread list or five or fewer threads. Files are checked in upload order,
				// and the first one that looks like an hs_err file or a GC log is handed to that
				// handler alone; the other files are dropped. The GC handler gets isNewReport true
				// and no time filter or extra parameters.
				for (int i = 0; i < threadDumpsContent.size(); i++) {
					if (HsErrPidParser.isHsErrPidFile(threadDumpsContent.get(i), fileNames.get(i))) {
						doProcessHsErrPid(request, response, filePaths.get(i), fileNames.get(i), threadDumpsContent.get(i));
						return;
					}
					if (GCUtil.isGCLog(threadDumpsContent.get(i))) {
						doProcessGCeasy(request, response, filePaths.get(i), fileNames.get(i), threadDumpsContent.get(i), Boolean.TRUE, null, null);
						return;
					}
				}

				// No other format matched, so the first path picks the message: unsupported
				// compression first, then the other unsupported format, then the generic one.
				if (UnCompressUtil.isUnsupportedCompressedFormat(filePaths.get(0))) {
					UsageStatsLogger.logFileAnalysisFailed(filePaths.get(0));
					isErrorReport = Boolean.TRUE;
					UserErrorUtil.routeToErrorPage("Thread Dump format not recognized. Failed to read the compressed file format you have sent. We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.", request, response, App.FAST_THREAD);
					return;
				}
				
				if (UnCompressUtil.isUnSupportedFormat(filePaths.get(0))) {
					UsageStatsLogger.logFileAnalysisFailed(filePaths.get(0));
					isErrorReport = Boolean.TRUE;
					UserErrorUtil.routeToErrorPage("It looks like you have uploaded .hprof files. They don't contain Thread dumps", request, response, App.FAST_THREAD);
					return;
				}

				UsageStatsLogger.logFileAnalysisFailed(filePaths.get(0));
				isErrorReport = Boolean.TRUE;
				UserErrorUtil.routeToErrorPage("Thread Dump format not recognized. Please check whether you have uploaded correct file. Here are the <a href='https://docs.example/capture-thread-dumps/' target='_blank' class='hyperlink font-underline font-semibold'>options to capture Thread dump</a> in correct format.", request, response, App.FAST_THREAD);
				return;
			}

			// Sorting by timestamp before the loop makes the counter numbers, and so the session
			// attribute names, follow capture time.
			FastThreadComparatorOrchestrator.sortDumspsByTimestamp(threadDumps);
			// Top data from all files is analyzed once, passed to embedCPUMem with the dump list,
			// and then passed again to each per-dump analysis.
			TopAnalysisResult topHAnalysisResult = TopHAnalyzer.analyze(topDatas);
			
			HttpSession session = request.getSession(Boolean.TRUE);
			// 1-based dump number that names each result's session attribute and is passed to both
			// the analysis and the HTML builder.
			int counter = 1;

			ThreadDumpAnalysisOrchestrator.embedCPUMem(threadDumps, topHAnalysisResult);
			boolean isEnterPrise = AppOffering.isEE(request);
			
			for (ThreadDump threadDump : threadDumps) {

				// Without the enterprise offering, only the first CLOUD_MAX_ANALYSIS dumps are
				// analyzed. With 150 dumps, dumps 1 to 100 get full results, counter 101 gets a
				// short-circuit marker result stored under its own attribute, and the loop stops,
				// so results holds 101 entries.
				if (counter > CLOUD_MAX_ANALYSIS && !isEnterPrise) { // restrict the analysis to 100 - Fast Thread FREE version
					AnalysisResult result = new AnalysisResult();
					result.setShortCircuitingResult(Boolean.TRUE);

					results.add(result);
					String attributeName = SessionReportManager.aResultAttributeName(request, counter);
					session.setAttribute(attributeName, result);
					break;
				}

				ThreadDumpAnalysisOrchestrator analysisOrchestrator = new ThreadDumpAnalysisOrchestrator();
				AnalysisResult result = analysisOrchestrator.orchestrate(threadDump, counter, topHAnalysisResult, request);
				result.setOneLineFilePath(ShareURLUtil.convertTo1LineFilePath(filePaths));

				results.add(result);

				// The result goes into the session before the HTML builder runs with the same
				// session and counter; the builder is then attached to the result.
				String attributeName = SessionReportManager.aResultAttributeName(request, counter);
				session.setAttribute(attributeName, result);

				PatternsHTMLBuilder htmlContent = new PatternsHTMLBuilder();
				htmlContent.buildContent(session, counter, request);

				result.setHtmlContent(htmlContent);

				counter++;
			}
			
			// Checked after the loop over all results, including a short-circuit marker if one was
			// added.
			if (!ThreadUtil.isResultCorrect(results)) {
				UsageStatsLogger.logFileAnalysisFailed(allFilesPath.toString());
				isErrorReport = Boolean.TRUE;
				UserErrorUtil.routeToErrorPage("Thread Dump format not recognized. Please check whether you have uploaded correct file. Here are the <a href='https://docs.example/capture-thread-dumps/' target='_blank' class='hyperlink font-underline font-semibold'>options to capture Thread dump</a> in correct format.", request, response, App.FAST_THREAD);
				return;
			}

			// For a single dump the body is the per-dump report URL with dumpId 1 and the caller's
			// ts parameter. It is written before the report is saved and handed on, so a failure
			// in those later steps reaches the catch blocks after the URL is already in the body.
			if (results.size() == 1) {
				response.setContentType("text/plain");
				response.getWriter().write("./ft-thread-report.jsp?dumpId=1&ts=" + request.getParameter("ts"));
				
				// getSession(false) returns null when no session exists; one exists here because
				// session attributes were set above.
				User user = (User) request.getSession(Boolean.FALSE).getAttribute("user");
				ReportSaver.saveFTWEBReports(request, user, results, ftFilePath, ftFileName, isNewReport);

				new YCReceiverServlet().handleEEFTUpload(null, results, new FastThreadAPIServlet().generateSharedURL(request, ftFilePath),
						topHAnalysisResult, request, isNewReport, getFileName(fileNames.get(0)) + ",web upload", request.getParameter("timezone"), request.getParameter("ts"));

				UsageStatsLogger.logFileAnalysisSuccess(allFilesPath.toString());
				return;
			}

			// For several dumps, all results are compared, and one comparative result with its
			// HTML builder is stored under the session name from mResultAttributeName.
			FastThreadComparatorOrchestrator orchestrator = new FastThreadComparatorOrchestrator();
			MultiDumpAnalysisResult comparativeResult = orchestrator.compare(results);
			comparativeResult.setOneLineFilePath(ShareURLUtil.convertTo1LineFilePath(filePaths));

			PatternsComparativeHTMLBuilder comparativeHtmlContent = new PatternsComparativeHTMLBuilder();
			comparativeHtmlContent.buildContent(comparativeResult, request);

			comparativeResult.setComparativeHtmlContent(comparativeHtmlContent);

			String mResultAttributeName = SessionReportManager.mResultAttributeName(request);
			session.setAttribute(mResultAttributeName, comparativeResult);
			
			// The chosen page path gets '.' in front and 'ts=' appended directly, so any '?' or
			// '&' before ts has to come from the returned path.
			String pageURL = OpeningPageComputer.find(comparativeResult);
			pageURL = "." + pageURL + "ts=" + request.getParameter("ts");
			
			response.setContentType("text/plain");
			response.getWriter().write(pageURL);

			User user = (User) request.getSession(Boolean.FALSE).getAttribute("user");
			// The saved path is the one-line form of all paths, set on every analyzed result, not
			// the first path alone.
			ReportSaver.saveFTWEBReports(request, user, results, results.get(0).getOneLineFilePath(), ftFileName, isNewReport);
			new YCReceiverServlet().handleEEFTUpload(comparativeResult, results, new FastThreadAPIServlet().generateSharedURL(request, comparativeResult.getOneLineFilePath()),
					topHAnalysisResult, request, isNewReport, getFileName(ftFileName) + ",web upload", request.getParameter("timezone"), request.getParameter("ts"));
			UsageStatsLogger.logFileAnalysisSuccess(allFilesPath.toString());
			return;

		} catch (IllegalAccessException iae) {
			UsageStatsLogger.logFileAnalysisFailed(allFilesPath.toString());

			UserErrorUtil.routeToErrorPage(iae.getMessage(), request, response, App.FAST_THREAD);
			return;
		} catch (IllegalStateException e) {
			UsageStatsLogger.logFileAnalysisFailed(allFilesPath.toString());
			isErrorReport = Boolean.TRUE;
			UserErrorUtil.s_logger.error("Sorry, Failed to handle your request - " + ExceptionUtil.getDetails(e));

			UserErrorUtil.routeToErrorPage(e.getMessage(), request, response, App.FAST_THREAD);
			return;
		} catch (Exception e) {
			UsageStatsLogger.logFileAnalysisFailed(allFilesPath.toString());
			isErrorReport = Boolean.TRUE;
			UserErrorUtil.s_logger.error("Sorry, Failed to handle your request - " + ExceptionUtil.getDetails(e));

			UserErrorUtil.routeToErrorPage("Sorry, Failed to handle your request", request, response, App.FAST_THREAD);
			return;
		} finally {
			UserErrorUtil.s_logger.info("isErrorReport - " + isErrorReport + ", isWithInLimit - " + isWithInLimit);
			// Runs on every exit, including the early returns above and the paths that handed the
			// request to another handler; those hand-offs leave isErrorReport false here.
			if (isErrorReport && isWithInLimit) {
				User user = (User) request.getSession(Boolean.FALSE).getAttribute("user");
				ReportSaver.saveFTError(user, ftFilePath, ftFileName, ReportType.WEB, isNewReport, null);
			}
		}
	}

	/**
	 * Clears a file's raw lines to free memory once its dumps are parsed, but only when the first
	 * dump of that file has a thread list of at least five threads; null, empty or smaller results
	 * keep the lines. trimToSize shrinks the backing array when the list is an ArrayList. Any
	 * failure, such as an unmodifiable list throwing on clear, is logged and ignored so parsing
	 * continues.
	 */
	private static void deleteRawLines(List<ThreadDump> threadDumps, List<String> aThreadDumpContent) {
		try {
			if (threadDumps == null || (threadDumps.size() == 0) ||
					(threadDumps.size() > 0 && (threadDumps.get(0).getThreads() == null || threadDumps.get(0).getThreads().size() < 5))) {
				return;
			}

			aThreadDumpContent.clear();
			if (aThreadDumpContent instanceof ArrayList) {
				((ArrayList<String>) aThreadDumpContent).trimToSize();
			}

		} catch (Exception e) {
			UserErrorUtil.s_logger.error("Failed to deleteRawLines: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Parses GC log lines, optionally narrowed by a time filter and extra parameters, analyzes
	 * them, stores the result and its HTML builders in the session and writes the report URL. If
	 * parsing yields no GC events, the lines are tested as a thread dump, an hs_err file and a
	 * native memory report, in that order, and the first match takes over the request. Flag
	 * handling in finally follows doProcessFastThread.
	 */
	public void doProcessGCeasy(HttpServletRequest request, HttpServletResponse response, String filePath, String originalFileName,
			List<String> gcLines, Boolean isNewReport, TimeFilterInput tf, OtherParameters oParams) throws IOException, ServletException {

		boolean isErrorReport = Boolean.FALSE;
		boolean isWithInLimit = Boolean.FALSE;
		try {
			this.checkLoopLimit(request);// make sure that world doesn't end with an infinite loop
			isWithInLimit = UserLimitPE.accept(request, App.GC_EASY, ReportType.WEB, isNewReport);
			UserErrorUtil.s_logger.info("Parsing the file: " + filePath);

			UsageStatsLogger.logFileUploadComplete("GC log", filePath);

			request.getSession().setAttribute("FILE", filePath);
			// Puts the path in the log4j thread context so that later log lines on this request
			// thread can carry it.
			ThreadContext.put("FILE", filePath);
			DiamondGCParserOrchestrator orchestrator = new DiamondGCParserOrchestrator();
			GCLog gcLog = orchestrator.parse(gcLines, tf, oParams);

			// A null parse result, a missing event list and an empty event list all count as not a
			// GC log.
			if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {

				if (ThreadUtil.isThreadDump(gcLines)) {
					// Wraps the single file in the one-element lists the thread dump handler
					// expects, and passes isNewReport true whatever value this call received.
					List<List<String>> threadDumpsContent = new ArrayList<List<String>>();
					threadDumpsContent.add(gcLines);

					List<String> fileNames = new ArrayList<String>();
					fileNames.add(originalFileName);

					List<String> filePaths = new ArrayList<String>();
					filePaths.add(filePath);

					// redirect the request to FastThread
					this.doProcessFastThread(request, response, filePaths, fileNames, threadDumpsContent, Boolean.TRUE);
					return;
				}

				if (HsErrPidParser.isHsErrPidFile(gcLines, originalFileName)) {
					// redirect the request to HsErrPid
					doProcessHsErrPid(request, response, filePath, originalFileName, gcLines);
					return;
				}

				if (NativeMemoryParser.isNativeMemory(gcLines)) {
					// redirect the request to Native Memory
					NativeMemory nativeMemory = NativeMemoryParser.parse(gcLines);
					// Native memory is parsed and analyzed here, before doProcessNativeMemory,
					// which only stores the finished result and writes its URL; the upload
					// hand-off then reuses the same share URL. The label is getFileName plus 'web
					// upload', so 'nmt.txt' gives 'nmt.txt,web upload'.
					NativeMemoryAnalysisResult nativeMemoryAnalysisResult = NativeMemoryAnalysisOrchestrator.analyze(nativeMemory, 
							filePath, getFileName(originalFileName) + "web upload", UserErrorUtil.getIncidentId(), GCAPIServlet.generateShareURL(request, filePath));
					doProcessNativeMemory(request, response, filePath, originalFileName, gcLines, nativeMemory, nativeMemoryAnalysisResult);
					
					new YCReceiverServlet().handleEENMTUpload(nativeMemoryAnalysisResult, 
							GCAPIServlet.generateShareURL(request, filePath), request, isNewReport, 
							getFileName(originalFileName) + "web upload", request.getParameter("timezone"), request.getParameter("timestamp"));
					return;
				}
				
				if (UnCompressUtil.isUnsupportedCompressedFormat(filePath)) {
					UsageStatsLogger.logFileAnalysisFailed(filePath);
					isErrorReport = Boolean.TRUE;
					UserErrorUtil.routeToErrorPage("GC Log format not recognized. Failed to read the compressed file format you have sent. We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.", 
							request, response, App.GC_EASY);
					return;
				}
				
				if (UnCompressUtil.isUnSupportedFormat(filePath)) {
					UsageStatsLogger.logFileAnalysisFailed(filePath);
					isErrorReport = Boolean.TRUE;
					UserErrorUtil.routeToErrorPage("It looks like you have uploaded .hprof files. They don't contain GC Logs", 
							request, response, App.GC_EASY);
					return;
				}

				UsageStatsLogger.logFileAnalysisFailed(filePath);
				isErrorReport = Boolean.TRUE;
				UserErrorUtil.routeToErrorPage("GC Log format not recognized. Please check whether you uploaded right GC log file.", request, response, App.GC_EASY);
				return;
			}

			// The threshold comes from the logged-in user and is null when there is no user or the
			// lookup fails.
			GCThreshold threshold = getGCThreshold(request);
			DiamondGCAnalysisOrchestrator analysisOrchestrator = new DiamondGCAnalysisOrchestrator();
			GCAnalysisResult result = analysisOrchestrator.orchestrate(gcLog, originalFileName, threshold, tf, request);
			result.setArchivedfilePath(filePath);

			String attributeName = SessionReportManager.getGCResultAttributeName(request);
			request.getSession().setAttribute(attributeName, result);

			// response may be null; then no URL is written, but HTML building, saving and the
			// upload hand-off still run.
			if (response != null) {
				response.getWriter().write("./diamondgc-report.jsp?ts=" + request.getParameter("ts"));
			}
			
			// The result is in the session before the HTML builders are built, and the builders
			// are stored under their own name before JVMSettingsAnalyzer and the save step run.
			HTMLBuilders hbs = new HTMLBuilders();
			hbs.build(result, threshold, request);

			String htmlBuilderAttributeName = SessionReportManager.getGCHTMLBuildersAttributeName(request);
			request.getSession().setAttribute(htmlBuilderAttributeName, hbs);

			JVMSettingsAnalyzer.find(result, request);

			User user = (User) request.getSession(Boolean.FALSE).getAttribute("user");
			ReportSaver.save(user, hbs, result, filePath, originalFileName, ReportType.WEB, isNewReport, null, request);
			
			new YCReceiverServlet().handleEEGCUpload(result, GCAPIServlet.generateShareURL(request, filePath), 
					request, isNewReport, getFileName(originalFileName) + "web upload", request.getParameter("timezone"), 
					request.getParameter("timestamp"));
			
			UsageStatsLogger.logFileAnalysisSuccess(filePath);
		} catch (IllegalAccessException iae) {
			UsageStatsLogger.logFileAnalysisFailed(filePath);

			UserErrorUtil.routeToErrorPage(iae.getMessage(), request, response, App.GC_EASY);
			return;
		} catch (IllegalStateException e) {
			UsageStatsLogger.logFileAnalysisFailed(filePath);
			isErrorReport = Boolean.TRUE;
			UserErrorUtil.s_logger.error("Sorry, Failed to handle your request - " + ExceptionUtil.getDetails(e));

			UserErrorUtil.routeToErrorPage(e.getMessage(), request, response, App.GC_EASY);
			return;
		} catch (Exception e) {
			UsageStatsLogger.logFileAnalysisFailed(filePath);
			isErrorReport = Boolean.TRUE;
			UserErrorUtil.s_logger.error("Sorry, Failed to handle your request - " + ExceptionUtil.getDetails(e));

			UserErrorUtil.routeToErrorPage("Sorry, Failed to handle your request", request, response, App.GC_EASY);
			return;
		} finally {
			if (isErrorReport && isWithInLimit) {
				User user = (User) request.getSession(Boolean.FALSE).getAttribute("user");
				ReportSaver.saveError(user, filePath, originalFileName, ReportType.WEB, isNewReport, null);
			}
		}
	}

	/**
	 * Returns the name followed by a comma, for use as a label prefix, or an empty string when the
	 * name, with every '.txt' removed, is detected as a UUID. For example 'gc.log' gives
	 * 'gc.log,'. The name must not be null.
	 */
	public static String getFileName(String fileName) {
		boolean isUUID = UUIDDetective.doDetect(fileName.replace(".txt", ""));
		return (! isUUID) ? fileName + "," : "";
	}

	/**
	 * Reads the threshold of the session's user. With no session, getSession(false) returns null
	 * and the call on it throws; that failure and any other is logged and gives null, as does a
	 * session with no stored user.
	 */
	private static GCThreshold getGCThreshold(HttpServletRequest request) {

		try {
			User user = (User) request.getSession(Boolean.FALSE).getAttribute("user");
			if(user == null) {
				return null;
			}
			return user.getGCThreshold();
		} catch (Exception e) {
			UserErrorUtil.s_logger.error("Failed to get Threshold from HttpRequest: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}	
	
	/**
	 * Parses and analyzes an hs_err crash file, stores the result in the session as
	 * hsErrPidAnalysisResult and writes the hs_err report URL. Unlike the thread dump and GC
	 * handlers, it makes no user limit check and saves no report or error record. Every failure,
	 * including the loop limit exception, ends on the generic error page under the thread dump app
	 * constant, so the loop limit message is not shown.
	 */
	public void doProcessHsErrPid(HttpServletRequest request, HttpServletResponse response, String filePath, String originalFileName,
			List<String> lines) throws IOException, ServletException {

		try {
			this.checkLoopLimit(request);// make sure that world doesn't end with an infinite loop
			UserErrorUtil.s_logger.info("Parsing the file: " + filePath);

			UsageStatsLogger.logFileUploadComplete("core dump", filePath);

			request.getSession().setAttribute("FILE", filePath);
			ThreadContext.put("FILE", filePath);
			HsErrPidParser parser = new HsErrPidParser();
			HsErrPid hsErrPid = parser.analyze(lines, originalFileName);

			HsErrPidAnalysisOrchestrator analysisOrchestrator = new HsErrPidAnalysisOrchestrator();
			HsErrPidAnalysisResult result = analysisOrchestrator.analyze(hsErrPid, filePath, originalFileName);

			UsageStatsLogger.logFileAnalysisSuccess(originalFileName);

			request.getSession().setAttribute("hsErrPidAnalysisResult", result);

			response.getWriter().write("./hs-report.jsp");
		} catch (Exception e) {
			UsageStatsLogger.logFileAnalysisFailed(filePath);

			UserErrorUtil.s_logger.error("Sorry, Failed to handle your request - " + ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage("Sorry, Failed to handle your request", request, response, App.FAST_THREAD);
		}
	}

	/**
	 * Takes a native memory result that the caller has already parsed and analyzed. It only logs
	 * usage, stores the original file name and the result in the session, marks the request with
	 * NMT_REPORT_SUCCESS and writes the report URL. A failure ends on the generic error page.
	 */
	public void doProcessNativeMemory(HttpServletRequest request, HttpServletResponse response, 
			String filePath, String originalFileName,
			List<String> lines, NativeMemory nativeMemory, NativeMemoryAnalysisResult result) throws IOException, ServletException {

		try {
			this.checkLoopLimit(request);// make sure that world doesn't end with an infinite loop
			UserErrorUtil.s_logger.info("Parsing the file for Native Memory: " + filePath);

			UsageStatsLogger.logFileUploadComplete("native memory", filePath);

			request.getSession().setAttribute("FILE", filePath);
			ThreadContext.put("FILE", filePath);
			UsageStatsLogger.logFileAnalysisSuccess(originalFileName);
			request.getSession().setAttribute(NMT_FILE_NAME, originalFileName);
			request.getSession().setAttribute(NM_ANALYSIS_RESULT, result);
			
			request.setAttribute(ReportLoaderGCServlet.NMT_REPORT_SUCCESS, Boolean.TRUE);
			
			response.getWriter().write("./nm-report.jsp");
		} catch (Exception e) {
			UsageStatsLogger.logFileAnalysisFailed(filePath);

			UserErrorUtil.s_logger.error("Sorry, Failed to handle your request - " + ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage("Sorry, Failed to handle your request", request, response, App.FAST_THREAD);
		}
	}	
	
	/**
	 * Parses and analyzes a heap dump with the storage type kept in the session, then stores both
	 * the analysis orchestrator and its result in the session and writes the heap report URL.
	 * Memory usage is printed after upload, parsing and analysis. Exceptions end on the generic
	 * error page; errors that are not exceptions, such as OutOfMemoryError, are not caught here.
	 */
	public void doProcessHeapDump(HttpServletRequest request, HttpServletResponse response, String filePath, String fileName) throws IOException, ServletException {

		HeapDump heapDump = null;
		try {
			this.checkLoopLimit(request);// make sure that world doesn't end with an infinite loop

			UsageStatsLogger.logFileUpload(filePath);

			Storage storageType = (Storage) request.getSession().getAttribute("storage");
			MemoryProfiler.printMemoryUsage("File Upload completed");

			HDParserOrchestrator orchestrator = new HDParserOrchestrator();
			request.getSession().setAttribute("FILE", filePath.toString());

			heapDump = orchestrator.parse(request, filePath, fileName, storageType);
			MemoryProfiler.printMemoryUsage("Heap Dump Parsing completed");

			HDAnalysisOrchestrator analysisOrchestrator = new HDAnalysisOrchestrator();
			HDAnalysisResult result = analysisOrchestrator.orchestrate(heapDump);
			MemoryProfiler.printMemoryUsage("Heap Dump Analysis completed");

			HttpSession session = request.getSession(Boolean.TRUE);
			session.setAttribute("hdAnalysisOrchestrator", analysisOrchestrator);
			session.setAttribute("hdAnalysisResult", result);

			response.getWriter().write("./heap-report.jsp");
		} catch (Exception e) {
			UserErrorUtil.s_logger.error("Sorry, Failed to handle your request - " + ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage("Sorry, Failed to handle your request", request, response, App.HEAP_HERO);
		} finally {

			heapDump = null;
		}
	}

	/**
	 * Runs the newer heap dump analysis on the file at metaData's local path. A file that is not
	 * binary is first tried as a thread dump or hs_err file; if neither matches, an
	 * IllegalArgumentException with the text-format message is thrown, routed to the error page,
	 * logged and then rethrown to the caller. Other failures are routed to an error page without a
	 * rethrow.
	 */
	public void doProcessHeapDump2_0(HttpServletRequest request, HttpServletResponse response, HDMetaData metaData) throws IOException, ServletException {	
		
		try {
			
			this.checkLoopLimit(request);// make sure that world doesn't end with an infinite loop

			if (! FileUtil.isBinaryFile(new File(metaData.getLocalFilePath()), FileUtil.CLOSE_STREAM)) {

				boolean result = handleOtherFormatsForHD(request, response, metaData);
				if (result) {
					return; // handled by FastThread/GCEasy/HSErrPid
				}

				throw new IllegalArgumentException(
						"We support only binary format heap dumps. Text format heap dumps are NOT supported. Sorry for the inconvenience.");
			}

			UsageStatsLogger.logFileUpload(metaData.getLocalFilePath());

			MemoryProfiler.printMemoryUsage("Before invoking SuperPower");

			// Both report printers are built with the same premium-display flag and filled by
			// webInvoke.
			ProblemPrinter matRCAReport = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));

			ProblemPrinter superPowerRCAReport = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
			WebResponse webResponse = new WebResponse();
			HeapHeroJSONResponse apiResponse = null;
			// A JSON response object is created only for the enterprise offering, or for the free
			// offering on a dashboard or receiver instance; otherwise null is passed to webInvoke
			// and createHDDetails.
			if(AppOffering.isEnterprise() || 
					(AppOffering.isFree() && (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()))) {
				apiResponse = new HeapHeroJSONResponse();
			}
			PowerBroker.webInvoke(metaData.getLocalFilePath(), metaData, matRCAReport, superPowerRCAReport, request, webResponse, apiResponse);
			
			MemoryProfiler.printMemoryUsage("After invoking SuperPower");
			// A response with no total count counts as a failed analysis; the exception lands in
			// the Throwable branch, which shows its message.
			if(! PowerBroker.isTotalCountPresent(webResponse)) {
				throw new IllegalStateException("Heap dump analysis failed");
			}
			
			HttpSession session = request.getSession(Boolean.TRUE);
			session.setAttribute("hdJsonResponse", webResponse); //JSON response
			session.setAttribute("hdMetaData", metaData); //HDMetaData response
			
			response.getWriter().write("./heap-report2_0.jsp");
			
			// Incident details are built only after the report URL has been written.
			CalendarIncidentBuilder.createHDDetails(apiResponse, metaData, null, request, response);
		} catch(IllegalArgumentException e) {			
			UserErrorUtil.routeToErrorPage(e.getMessage(), request, response, App.HEAP_HERO);
			UsageStatsLogger.logFileProcessingFailed(metaData.getLocalFilePath());
			throw e;
		} catch (DumpCorruptedException e) {
			UserErrorUtil.s_logger.error("File is corrupted: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage("Heap Dump file is corrupted. Please make sure to upload files in correct format.", request, response, App.HEAP_HERO);
		} catch (OutOfMemoryError e) {
			UserErrorUtil.s_logger.error("OOM: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage(UserErrorUtil.INCREASE_XMX, request, response, App.HEAP_HERO);
		} catch (Throwable e) {
			UserErrorUtil.s_logger.error("Sorry, Failed to handle your request - " + ExceptionUtil.getDetails(e));
			UserErrorUtil.routeToErrorPage(e.getMessage(), request, response, App.HEAP_HERO);
		}
	}
	
	/**
	 * Reads the whole file as lines and hands it to the thread dump handler or, failing that, the
	 * hs_err handler, returning true once one of them has been called, whatever that handler then
	 * wrote. GC logs are not tried here. A read or detection failure is logged and gives false,
	 * which makes the caller report an unsupported text-format dump. This method bumps the loop
	 * counter itself, and the handler it calls bumps it again.
	 */
	protected boolean handleOtherFormatsForHD(HttpServletRequest request, HttpServletResponse response, HDMetaData metaData) {
		
		try {
			this.checkLoopLimit(request);// make sure that world doesn't end with an infinite loop
			
			List<String> contents = FileUtil.readFileContents(metaData.getLocalFilePath());
			
			if (ThreadUtil.isThreadDump(contents)) {
				List<List<String>> threadDumpsContent = new ArrayList<List<String>>();
				threadDumpsContent.add(contents);

				List<String> fileNames = new ArrayList<String>();
				fileNames.add(metaData.displayName());
				
				List<String> filePaths = new ArrayList<String>();
				filePaths.add(metaData.getLocalFilePath());
				
				this.doProcessFastThread(request, response, filePaths, fileNames, threadDumpsContent, Boolean.TRUE);
				return Boolean.TRUE;
			}

			if(HsErrPidParser.isHsErrPidFile(contents, metaData.displayName())) {
				this.doProcessHsErrPid(request, response, metaData.getLocalFilePath(), metaData.displayName(), contents);
				return Boolean.TRUE;
			}
			
			return false;
		} catch(Exception e) {
			UserErrorUtil.s_logger.error("Failed to handleOtherFormatsForHD: " + ExceptionUtil.getDetails(e));
		}
		return false;
	}
}
