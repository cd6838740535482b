/*
 * Produces a heap report's thread section by posting the dump's thread text to a thread-dump
 * analysis REST API and turning the JSON reply into HTML. threadReportContent also records each
 * reported problem on the given ProblemPrinter, while buildThreadsSectionContentForHeapReport
 * returns only a link to the remote report. computeAPIEndPoint chooses the endpoint from the
 * offering and a system property, caching some results in the static s_ftApiEndPoint.
 * resetFtAPIEndpoint clears that cache. Both builders return an empty string when no valid thread
 * dump text is given.
 */
package com.renvalor.heaphero.reporter;

import com.google.gson.Gson;
import com.renvalor.common.home.EEHomePageBuilder;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.util.RCAReportItemFactoryHH;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Product;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TDContentBuilder {

    protected static final Logger s_logger = LogManager.getLogger(TDContentBuilder.class);

    public static final String NO_STACKTRACE = "Thread stacktraces aren't reported!";
    public static final String LOCAL_THREAD_REPORT_PAGE = "heap-report-thread.jsp";
    /**
     * The builders swap the page name in this href for another target with String.replace.
     */
    public static final String STACKTRACE_HYPERLINK = "<i class=\"fas fa-code-branch orange fa-3x\"></i></i>&nbsp;To view all threads " +
            "stacktrace <a href=\"" + LOCAL_THREAD_REPORT_PAGE + "\"" +
            "target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>click here. <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i></u></a>";

    public static final String FT_REPORT_HYPERLINK = "To view complete thread analysis report " +
            " <a href=\"" + LOCAL_THREAD_REPORT_PAGE + "\"target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>click here. <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i></u></a>";
    public static final String NO_CONTENT = "";
    public static final String WARNING_ICON = "<i class='fa fa-exclamation-triangle fa-2x' style='color:#FB4D2A;'></i> ";

    /**
     * Endpoint cache, null until computeAPIEndPoint sets it. The cloud and co-located branches
     * never set it, so those branches recompute on every call.
     */
    protected static String s_ftApiEndPoint;
    public static final String FT_SERVER_SYS_PROPERTY = "fastThreadServer";
    public static final String FT_API_KEY_VAL = "YOUR_API_KEY";
    public static final String FT_HH_PARAM = "hh";
    public static final String FT_HH_PARAM_VAL = "t";
    public static final String FT_SERVER_PUBLIC = "https://api.fastthread.io";
    public static final String FT_URL_SUFFIX = "/fastthread-api?apiKey=" + FT_API_KEY_VAL + "&hh=t";
    /**
     * Ends with "apiKey=" so that the receiver's API key can be appended directly.
     */
    public static final String FT_URL_SUFFIX_CLOUD = "/fastthread-api?hh=t&apiKey=";
    public static final String FT_CONFIG_MSG = "In this page raw thread dump is printed. " +
            "To see detailed thread dump analysis report (with proper graphs & visuals) refer to 'Thread dump analysis in HeapHero' section in <a href=" +
            "'https://docs.example/enterprise-edition-admin-manual/' target='_blank'><u>this document</u></a>.";

    /**
     * Calls the API, parses the JSON with Gson, and lists every problem with a warning icon above
     * a link to the remote report. It returns STACKTRACE_HYPERLINK if any step throws.
     */
    public static String threadReportContent(String threadDump, ProblemPrinter rcaReport, HttpServletRequest request) {
        if (threadDump != null && StringUtil.isValid(threadDump)) {
            try {
                String ftAPIJSON = invokeFTAPI(threadDump, request);

                FastThreadJSONResponse ftResponse = new Gson().fromJson(ftAPIJSON, FastThreadJSONResponse.class);
                StringBuilder content = new StringBuilder();
                List<Problem> problems = extractAllProblems(ftResponse) ;
                // For example, if getReportParameters returns "p=1", the href becomes the graph
                // URL followed by "&p=1&s=t".
                String ycParams = AppOffering.isYCrashReport(request) ? "&" + ReportURL.getReportParameters(request) : "";
                String hyperlink = FT_REPORT_HYPERLINK.replace(LOCAL_THREAD_REPORT_PAGE, ftResponse.getGraphURL() + ycParams + "&s=t");
                // A null list, returned when extraction fails, is handled the same way as an empty
                // one: only the icon and the link are shown.
                if (problems != null && !problems.isEmpty()) {
                    content.append("Detected below problems in the threads:").append("<br/>");
                    for (Problem problem : problems) {
                        content.append("<p style='font-size: 15px; font-weight: 500;'>" + WARNING_ICON).append(problem.getDescription() + "</p>");
                        // Each problem also becomes a ProblemCountDescription added to rcaReport,
                        // so rcaReport ends up with one count per listed problem.
                        ProblemCountDescription pc = RCAReportItemFactoryHH.buildFTProblems(problem, rcaReport, ftResponse.getGraphURL()+ycParams);
                        rcaReport.addProblemCount(pc);
                    }
                    content.append("<br/>").append(hyperlink);
                } else {
                    content.append("<i class=\"fas fa-code-branch orange fa-3x\"></i>").append("&nbsp;").append(hyperlink);
                }
                return content.toString();
            } catch (Exception e) {
                s_logger.error("Failed to compute threadReportErrors(): " + ExceptionUtil.getDetails(e));
                // The fallback links to the local thread page, with "?y=t" added for yC reports.
                return AppOffering.isYCrashReport(request) ? STACKTRACE_HYPERLINK.replace(LOCAL_THREAD_REPORT_PAGE,
                        LOCAL_THREAD_REPORT_PAGE+"?y=t") : STACKTRACE_HYPERLINK;
            }
        }
        return NO_CONTENT;
    }

    /**
     * Makes the same API call as threadReportContent but ignores the problems and returns only the
     * report link.
     */
    public static String buildThreadsSectionContentForHeapReport(String threadDump, HttpServletRequest request) {
        if (threadDump != null && StringUtil.isValid(threadDump)) {
            try {
                String ftAPIJSON = invokeFTAPI(threadDump, request);

                FastThreadJSONResponse ftResponse = new Gson().fromJson(ftAPIJSON, FastThreadJSONResponse.class);
                String ycParams = AppOffering.isYCrashReport(request) ? "&" + ReportURL.getReportParameters(request) : "";
                String hyperlink = FT_REPORT_HYPERLINK.replace(LOCAL_THREAD_REPORT_PAGE, ftResponse.getGraphURL() + ycParams + "&s=t");
                return hyperlink;
            } catch (Exception e) {
                s_logger.error("Failed to compute threadReportErrors(): " + ExceptionUtil.getDetails(e));
                return "Sorry! Failed to analyze threads from your heap dump.";
            }
        }
        return NO_CONTENT;
    }

    /**
     * Merges the top-level problems with each thread dump's problem list. It returns null if any
     * step throws, for example a null getThreadDumpReport() in the enhanced for loop.
     */
    private static List<Problem> extractAllProblems(FastThreadJSONResponse tdResponse) {
        try {
            List<Problem> problems = new ArrayList<>();
            if (tdResponse.getProblem() != null) {
                problems.addAll(tdResponse.getProblem());
            }
            for(ThreadDumpReport tdReport : tdResponse.getThreadDumpReport()) {
                problems.addAll(tdReport.getProblem());
            }
            return problems;
        } catch (Exception e) {
            s_logger.error("Failed to extractAllProblems: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * True only when threadStacksTable has entries. Any exception, such as a null heap, yields
     * false.
     */
    public static boolean isThreadDumpAvailable(HeapStats hs) {
        try {
            return hs.heap.threadStacksTable.size() > 0;
        } catch (Exception e) {
            s_logger.error("Failed to compute isStacktracesAvailable(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }


    /**
     * Throws before computing the endpoint when TContext reports a network error. The log lines
     * use a regex to mask the apiKey value up to the next "&". The thread dump is posted as the
     * body, and the response text is returned.
     */
    public static String invokeFTAPI(String threadDump, HttpServletRequest request) throws Exception {

        if (TContext.isNetworkError()) {
            throw new IllegalStateException("Failed to connect with remote host");
        }
        String endpoint = computeAPIEndPoint(request);
        if (TContext.isTest()) {
            endpoint += "&isTest=true";
            s_logger.info("Appended test flag - " + String.valueOf(endpoint).replaceAll("apiKey=[^&]*", "apiKey=***"));
        }
        s_logger.info("FT API endpoint - " + String.valueOf(endpoint).replaceAll("apiKey=[^&]*", "apiKey=***"));
        return HTTPConnector.postRequest(endpoint, threadDump, "text");
    }

    /**
     * Checks in order: the cache, then free on the yC cloud (receiver host plus the request's
     * key), then the enterprise, trial or hosted editions, and finally the public server. For
     * example, an enterprise instance with the fastThreadServer property set to V gets V +
     * FT_URL_SUFFIX, and that value is cached.
     */
    public static String computeAPIEndPoint(HttpServletRequest request) {
        if (s_ftApiEndPoint != null) {
            return s_ftApiEndPoint;
        }
        s_logger.info("Starting to computeAPIEndPoint!");
        // Free hosted HeapHero on the yCrash cloud uses the receiver's fastThread API.
        if (AppOffering.isFree() && AppOffering.isYCCloud()) {
            s_logger.info("fastThread and HeapHero is co-existing");
            String hostName = CloudUtil.getReceiverHostURL();
            String url = hostName + FT_URL_SUFFIX_CLOUD + YCReceiverServlet.getAPIKey(request);
            return url;
        } else {
            // Self-hosted editions use a configured or co-located fastThread server.
            if (AppOffering.isEnterprise() || AppOffering.isTrial() || AppOffering.isEnterpriseHosted()) {
                String ftServer = System.getProperty(FT_SERVER_SYS_PROPERTY);
                s_logger.info("fastThreadServer configured as: " + ftServer);
                if (StringUtil.isValid(ftServer)) {
                    s_ftApiEndPoint = ftServer + FT_URL_SUFFIX;
                    s_logger.info("fastThreadServer is configured. EndPoint: " + s_ftApiEndPoint);
                    return s_ftApiEndPoint;
                }
                // If both run in same instance.
                else if( EEHomePageBuilder.isSubscribed(Product.FT_WEB) && request!= null) {
                    s_logger.info("fastThread and HeapHero is co-existing");
                    return ShareURLUtil.urlPrefix(request)+ FT_URL_SUFFIX;
                }else {
                    // Falls through to return null when no server is configured and no co-located
                    // product is subscribed.
                    s_logger.info("fastThreadServer is not configured.");
                }
            }// HeapHero public
            else {
                // Any offering not matched above uses the public server, and that endpoint is
                // cached.
                s_ftApiEndPoint = FT_SERVER_PUBLIC + FT_URL_SUFFIX;
                s_logger.info("ftAPI EndPoint is: " + s_ftApiEndPoint);
                return s_ftApiEndPoint;
            }
        }
        return null;
    }

    /**
     * Clears the cache so that the next computeAPIEndPoint call goes through the decision again.
     */
    protected static void resetFtAPIEndpoint() {
        s_ftApiEndPoint = null;
    }
}
