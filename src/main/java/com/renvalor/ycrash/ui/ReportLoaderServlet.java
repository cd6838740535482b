/*
 * Base flow for opening a stored analysis result and routing to its report page. doProcess builds
 * the RCA storage path for the subclass's data type and loads the file when it exists, or always
 * for heap dumps. Loading parses the first line into the subclass's response class, copies the
 * query parameters of its graph URL into request attributes, and then runs the subclass analysis
 * hook. The resulting type selects a page through getPrefixURL. That URL is either stored in the
 * session or forwarded to, depending on whether a storage path is set.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.ResultType;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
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
 * Once the endpoint servlet accepts a dump, it forwards request to a
 * bussiness specific landing page.
 * This class takes care of forwarding request to a landing page and loads
 * its JSON output to the request
 */
public abstract class ReportLoaderServlet extends HttpServlet {
    private final static Logger s_logger = LogManager.getLogger(ReportLoaderServlet.class);
    public static final String RETURN_URL = "returnURL";

    public void doGet(HttpServletRequest oRequest, HttpServletResponse oResponse)
            throws IOException, ServletException {
        doProcess(oRequest, oResponse);
    }

    public void doPost(HttpServletRequest oRequest, HttpServletResponse oResponse)
            throws IOException, ServletException {
        doProcess(oRequest, oResponse);
    }

    public void doProcess(HttpServletRequest oRequest, HttpServletResponse oResponse) {
        ResultType resultType = ResultType.NO_DATA;
        try {
            StoreMan storeMan = StoreMan.getInstance(oRequest);
            // This clears a fault message left by an earlier report; handleFault may set it again
            // during this request.
            oRequest.getSession().removeAttribute("faultDetails");

            String dirPath = storeMan.computeStorageDir(oRequest, Workflow.RCA).toString();
            String jsonFileName = dataType().fileName();
            // The directory string and the file name are joined with no separator added here.
            String jsonFilePath = dirPath + jsonFileName;

            boolean isFileExist = storeMan.doesFileExist(jsonFilePath);
            // Heap dump reports go ahead even without the file; then the read below may return
            // null and only the analysis hook runs.
            boolean isHeapReport = YCrashDataType.HEAP_DUMP.fileName()
                    .equalsIgnoreCase(jsonFileName);
            resultType = (isFileExist || isHeapReport) ? loadResultToSession(oRequest, jsonFilePath)
                    : ResultType.NO_DATA;
            s_logger.info("Result Type: " + resultType);
            String prefixURL = getPrefixURL(resultType, oRequest);
            String url = ReportURL.suffixURL(prefixURL, oRequest);
            // With a storage path set, nothing is forwarded; the target URL is only saved in the
            // session under returnURL.
            if (StringUtil.isValid(TContext.storagePath())) {
                oRequest.getSession().setAttribute(ReportLoaderServlet.RETURN_URL, url);
            } else {
                // The native memory page is forwarded to without the query suffix, while every
                // other page gets ReportURL.suffixURL appended.
                String redirectUrl = prefixURL.contains("/nm-report.jsp") ? prefixURL : url;
                getServletConfig().getServletContext().getRequestDispatcher(redirectUrl)
                        .forward(oRequest, oResponse);
            }
        } catch (Exception e) {
            s_logger.error("Failed to load doProcess: " + ExceptionUtil.getDetails(e));
            // Any failure, including one during the forward, becomes an IllegalArgumentException
            // with a generic message, and the original exception is not attached as its cause.
            throw new IllegalArgumentException("Sorry, Failed to handle your request");
        }
    }

    protected abstract String getPrefixURL(ResultType resultType, HttpServletRequest request);

    /**
     * Should return correct Data Type or NPE issues will happen.
     */
    protected abstract YCrashDataType dataType();


    protected ResultType loadResultToSession(HttpServletRequest oRequest, String filePath) {
        List<String> content = null;
        try {
            StoreMan storeMan = StoreMan.getInstance(oRequest);
            content = storeMan.read(filePath);
            if (content != null) {
                Gson gson = new Gson();
                // Only the first line is parsed, so the stored JSON must sit on a single line.
                BaseJSONResponse jsonResponseObj = (BaseJSONResponse) gson
                        .fromJson(content.get(0), getJSONResponseClass());
                populateORequest(oRequest, jsonResponseObj);
            }
            return loadAnalysisResultToSession(oRequest);
        } catch (Exception e) {
            s_logger.error("Failed to load" + dataType() + " AnalysisResultToSession, because: " +
                    ExceptionUtil.getDetails(e));
            // content is still null if the read itself failed, and handleFault then returns at
            // once.
            handleFault(oRequest, content);
            return ResultType.FAULT;
        }
    }

    protected abstract ResultType loadAnalysisResultToSession(HttpServletRequest oRequest)
            throws Exception;

    protected abstract Class getJSONResponseClass();

    /**
     * Sample: "details": "com.google.gson.stream.MalformedJsonException:
     * Unterminated string at line 1 column 7,212 path $.gcEvents[449].clockTime,
     */
    public static final String DETAILS = "\"details\": \"";
    /**
     * DETAILS_LEN is the marker's own length, passed to ParserUtil.plough together with the marker
     * and the closing quote.
     */
    public static final int DETAILS_LEN = DETAILS.length();
    public static final String END_TEXT = "\"";
    public static final String FAULT_DETAILS = "faultDetails";

    /**
     * Lines are scanned in order, and the first valid text ParserUtil.plough returns for the
     * details marker is stored as faultDetails, ending the scan. Null or empty content leaves the
     * session untouched, and errors are only logged.
     */
    protected static void handleFault(HttpServletRequest request, List<String> content) {
        try {
            if (content == null || content.size() == 0) {
                return;
            }

            for (String line : content) {
                String fault = ParserUtil.plough(line, DETAILS, DETAILS_LEN, END_TEXT);
                if (StringUtil.isValid(fault)) {
                    request.getSession().setAttribute(FAULT_DETAILS, fault);
                    return;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to handle Fault: " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Takes the query part ParserUtil.plough returns from the graph URL after '?', splits it on
     * '&', and sets one request attribute per pair. A later duplicate key overwrites an earlier
     * one, and values are used as-is, with no URL decoding.
     */
    public static void populateORequest(HttpServletRequest oRequest, BaseJSONResponse jsonResponse) {
        String webReportURL = jsonResponse.getGraphURL();
        String parameters = ParserUtil.plough(webReportURL, "?", 1);
        String[] keyValues = parameters.split("&");
        for (String keyValue : keyValues) {
            // With limit 2 only the first '=' splits, so "a=b=c" sets attribute a to "b=c", and a
            // bare "flag" sets flag to an empty string.
            String[] tokens = keyValue.split("=", 2);
            oRequest.setAttribute(tokens[0], tokens.length > 1 ? tokens[1] : "");
        }
    }
}
