/*
 * Builds the root-cause-analysis report for a stored run and writes it as JSON. doProcess checks
 * that the run's RCA folder exists and loads metadata and notes. It then asks RCAHTMLBuilder for
 * app and device issue summaries, which share discard settings, a statement set and a map of
 * discarded issues. A heap-only request stops after the app summary. Otherwise the discarded
 * issues are rendered by severity and sent with host details, CPU, memory and tags, and any
 * exception is logged rather than thrown.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.common.entity.OSType;
import com.renvalor.framework.entity.Severity;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.discard.DiscardSettings;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.DiscardRuleSettings;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RCABuilderServlet extends HttpServlet{
	
	private static final Logger s_logger = LogManager.getLogger(RCABuilderServlet.class);

    /**
     * GET and POST go to the same static handler, so either method returns the same report.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        doProcess(request, response);
    }
    
    public static void doProcess(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
    	try {
			StoreMan storeMan = StoreMan.getInstance(request);
			String rcaFilepath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			// A blank path or a missing folder means the report is gone: the message goes into the
			// session, and the body holds only the error page name, not JSON.
			if (!StringUtil.isValid(rcaFilepath)
					|| !storeMan.getStorageHandler().doesFolderExist(rcaFilepath)) {
				UserErrorUtil.setErrorMsgInSession("Sorry, no data found!" + " " + "The report you are looking for is deleted!", request);
				response.getWriter().write("yc-error.jsp");
				return;
			}

			YCrashResult ycResult = ReportBuilder.processMetaAndNotes(request);
			// The app name is HTML-escaped once and reused for the usage log and the JSON.
			String appName = SecurityUtil.forHtmlContent(RCAHTMLBuilder.appName(ycResult, request));

			UsageStatsLogger.viewedPage(appName + " " + "rca report");

			// The builder methods receive these as mutable holders, and the counts are read back
			// from them after the build calls.
			AtomicInteger appProblemCount = new AtomicInteger(0);
			AtomicInteger deviceProblemCount = new AtomicInteger(0);
			DiscardSettings discardRules = DiscardRuleSettings.loadSettings(request);
			// The same set and map go to both summary calls, so discards from the app pass are
			// still present in the device pass. buildDiscardedStatements must run after both calls
			// to see all of them.
			Set<String> discarededStatements = new HashSet<>();
			HashMap<String, Severity> discardedIssues = new HashMap<>();
			
			String issuesInApp = RCAHTMLBuilder.buildAppSummary(ycResult, request, appProblemCount,discardRules,discarededStatements,discardedIssues);
			
			// Heap-only requests return just appIssues and appIssuesCount, without the device
			// summary or discard data.
			if(RCAHTMLBuilder.isOnlyHeap(request)){
				JSONObject obj = new JSONObject();
				obj.put("appIssues", issuesInApp);
				obj.put("appIssuesCount",appProblemCount.get());
				response.setContentType("application/json");
				response.getWriter().write(obj.toString());
				return;
			}
			String issuesInDevice = RCAHTMLBuilder.buildDeviceSummary(request, ycResult,deviceProblemCount, discardRules, discarededStatements, discardedIssues);
			String discardIssues = buildDiscardedStatements(discardedIssues);
			JSONObject obj = new JSONObject();
			// The flag is true only for a shared report that actually discarded at least one
			// issue.
			Boolean sharedReportForDiscardSettings = ReportBuilder.isSharedReportForDiscardSettings(request) && discardedIssues.size()>0;
			obj.put("isSharedReport", sharedReportForDiscardSettings);
			obj.put("discardedCount", discardedIssues.size());
			obj.put("discardStatements", discardIssues);
			obj.put("appIssues", issuesInApp);
			obj.put("deviceIssues", issuesInDevice);
			obj.put("appIssuesCount",appProblemCount.get());
			obj.put("deviceIssuesCount",deviceProblemCount.get());
			obj.put("appname", appName);
			obj.put("devicename", SecurityUtil.forHtmlContent(RCAHTMLBuilder.deviceName(ycResult, request)));
			obj.put("analysisTime", SecurityUtil.forHtmlContent(RCAHTMLBuilder.time(storeMan, ycResult)));
			obj.put("whoami", SecurityUtil.forHtmlContent(RCAHTMLBuilder.whoami(ycResult)));
			obj.put("javaVersion", SecurityUtil.forHtmlContent(RCAHTMLBuilder.javaVersion(ycResult)));
			obj.put("OSVersion", SecurityUtil.forHtmlContent(RCAHTMLBuilder.osVersion(ycResult)));
			// The M3 link is built only in M3 mode when the notes' tags match M3ActionReasons;
			// otherwise the field is the literal "No data".
			if (storeMan.isM3Mode(request) && M3ActionReasons.contains(ycResult.getNotes().getTags())) {
				obj.put("M3Link", RCAHTMLBuilder.buildM3Hyperlink(ycResult, request));
			} else {
				obj.put("M3Link", "No data");
			}
			obj.put("CPU", Math.round(RCAHTMLBuilder.getCPUPercentage(ycResult)));
			// This has its own try, so a memory failure only drops the memory field and the rest
			// of the report is still written. Windows top data wins first, then a Windows or Mac
			// OS type in the notes. Both of these give unrounded winMemory; other cases give
			// rounded memory.
			try {
				if (ycResult.getTopResult() != null && ycResult.getTopResult().getTopDataType().equals(OSType.WINDOWS)) {
					obj.put("winMemory", RCAHTMLBuilder.getWinMemoryPercentage(ycResult));
				} else if (ycResult.getNotes().getOSType() != null && ycResult.getNotes().getOSType().equals(OSType.WINDOWS) || 
						ycResult.getNotes().getOSType() != null && ycResult.getNotes().getOSType().equals(OSType.MAC)) {
					obj.put("winMemory", RCAHTMLBuilder.getWinMemoryPercentage(ycResult));
				} else {
					obj.put("memory", Math.round(RCAHTMLBuilder.getMemoryPercentage(ycResult)));
				}
			} catch (Exception e) {
				s_logger.error("Failed to compute memory % in RCA report: " + ExceptionUtil.getDetails(e));
			}
			obj.put("problemCount", 0);
			// Null notes fall back to an empty tag string.
			obj.put("tags",TagServlet.buildHTMLTags(ycResult.getNotes() != null ? ycResult.getNotes().getTags() : "", true));

			response.setContentType("application/json");
			response.getWriter().write(obj.toString());
    	}catch(Exception e) {
    		s_logger.error("Failed to build the RCA report: " + ExceptionUtil.getDetails(e));
    	}

    }
    
    /**
     * Each key is a discarded statement's text and each value its severity.
     */
    private static String buildDiscardedStatements(HashMap<String, Severity> discardedIssues) {
		
		if (discardedIssues.isEmpty() || discardedIssues.size() == 0) {
			return "";
		}
		
		StringBuilder errorStatementsBuilder =  new StringBuilder();
		StringBuilder warningStatementsBuilder =  new StringBuilder();
		StringBuilder fatalStatementsBuilder =  new StringBuilder();
		String ptagStart = "<p>";
		String ptagEnd = "</p></li>";

		StringBuilder currentBuilder = null;
		String listItemStartTag = "";
		for(Map.Entry<String,Severity> entry : discardedIssues.entrySet()) {
			// DANGER maps to the error group, WARNING to the warning group, and every other
			// severity to the fatal group. Within a group, order follows HashMap iteration.
			switch (entry.getValue()) {
			case DANGER:
				currentBuilder = errorStatementsBuilder;
				listItemStartTag = "<li class=issue-error>";
				break;

			case WARNING:
				currentBuilder = warningStatementsBuilder;
				listItemStartTag = "<li class=issue-warning>";
				break;
			default:
				currentBuilder = fatalStatementsBuilder;
				listItemStartTag = "<li class=issue-fatal>";
			}
			// ptagEnd closes both the paragraph and the list item. Example: {A=WARNING, B=DANGER,
			// C=other} gives the C item with issue-fatal, then B with issue-error, then A with
			// issue-warning, each as "<li class=…><p>key</p></li>".
			currentBuilder.append(listItemStartTag).append(ptagStart).append(entry.getKey()).append(ptagEnd);
		}

		// fatal issues first, then errors, then warnings
		return new StringBuilder().append(fatalStatementsBuilder).append(errorStatementsBuilder).append(warningStatementsBuilder).toString();
	}
}
