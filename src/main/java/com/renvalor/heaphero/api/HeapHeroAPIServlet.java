/*
 * Handles heap dump uploads posted to the API. It prepares where the upload is stored, checks
 * authorization, writes the payload to disk, runs the heap analysis, and replies in JSON or XML
 * according to the requested accept type. Analysis fills a HeapHeroJSONResponse through
 * PowerBroker, rejects results with no valid total size, and adds report links built from the
 * share URL. After analysis the dump goes to HDStorageManager for upload and cleanup whether or
 * not analysis succeeded. A written reply is also recorded as calendar incident details.
 */
package com.renvalor.heaphero.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.fastthread.api.ThreadDumpAPIResponseBuilder;
import com.renvalor.fastthread.entity.ProblemCountDescriptionType;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.api.pojo.Problem;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.parser.PowerBroker;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;

public class HeapHeroAPIServlet extends HttpServlet {
    protected static final Logger s_logger = LogManager.getLogger(HeapHeroAPIServlet.class);

    public static String HEAP_DUMP_NOT_FOUND= "Heap Dump not sent in the request";

    public static final String CONTENT_TYPE_NOT_FOUND = "Content-Type parameter not found. Please pass Content-Type in HTTP URL or in a request header.";
    /**
     * Root element for XML replies, used for success bodies, error bodies and the authorization
     * check.
     */
    public static final String HH_XML_ROOT_ELEMENT = "heapheroResponse";

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HDMetaData metadata = null;
        try {
            // Runs first, so the fileNameAsIs and filePathAsIs request attributes are set before
            // the payload is read and the metadata is built.
            preProcess(request, response);
            AcceptType acceptType = BaseAPIServlet.acceptType(request);
            s_logger.info("Accept Type: "+acceptType);
            AuthData authData = BaseAPIServlet.isAuthorized(request, response, acceptType, getXMLRootElement());
            // An unauthorized request ends here, and this method writes nothing further.
            if (!authData.isAuthorized()) {
                return;
            }
            // The dump is written to disk rather than kept in memory, and its path feeds both the
            // metadata and the analysis.
            FileIdentifier fid = PayloadReaderOne.readPayload(request, PayloadReaderOne.Mode.WRITE_TO_DISK, Boolean.FALSE, null);
            metadata = new HDMetaData(fid.getPath(), request);
            // Returns the formatted report, or an error body when analysis throws an Exception, so
            // a failed analysis still yields text to write.
            String json = analyze(fid, request, response, authData, metadata);
            s_logger.info("Heap API Response: "+json);
            if (json != null) {
                HttpResponseUtil.writeResponse(response, json, acceptType);
                // Incident details are recorded only after the reply has been written.
                CalendarIncidentBuilder.createHDDetails(metadata, json, request, response);
            }
        }catch(IllegalStateException e){
            // An IllegalStateException escaping the steps above is handled apart from other
            // errors, and its own message becomes the error text instead of the generic one.
            handleMemoryLimitError(e, request, response);
        }catch (Throwable e) {
            s_logger.error("Failed to handle API request: "+ ExceptionUtil.getDetails(e));
            APIServlet.writeErrorResponse(response, e, "Failed to handle the request", BaseAPIServlet.acceptType(request), HH_XML_ROOT_ELEMENT);
        }
    }

    protected void handleMemoryLimitError(Exception e, HttpServletRequest request, HttpServletResponse response) {
        APIServlet.writeErrorResponse(response, e,  e.getMessage(), BaseAPIServlet.acceptType(request), HH_XML_ROOT_ELEMENT);
    }

    /**
     * Picks where the upload is stored. With a calendar incident directory, the name comes from
     * the childRequest attribute and the path is the directory plus the store separator plus the
     * name. Without one, a random UUID.hprof name is set when no fileName parameter was sent.
     * Metadata, when given, is applied last and so overrides both the name and the path.
     */
    public static void preProcess(HttpServletRequest request, HttpServletResponse response, HDMetaData hdMetaData) {
        // Cool-tools and remote-location requests are tagged as web uploads, and all others as API
        // uploads.
        String tag = AppOffering.isCoolToolsRequest(request) || AppOffering.isRemoteLocation(request)
                ? "web upload" : "api upload";

        StringBuilder calendarIncidentDir = CalendarIncidentBuilder.create(request, response, tag);
        if (calendarIncidentDir != null) {
            HttpServletRequest childRequest = (HttpServletRequest)request.getAttribute("childRequest");
            StringBuilder hdFileName = YCReceiverServletHeap.computeHDFileName(childRequest);
            StoreMan storeMan = StoreMan.getInstance(request);
            request.setAttribute("fileNameAsIs", hdFileName.toString());
            String filePath = new StringBuilder(calendarIncidentDir).append(storeMan.separator()).append(hdFileName).toString();
            request.setAttribute("filePathAsIs", filePath);
        } else {
            if (request.getParameter("fileName") == null) {
                request.setAttribute("fileNameAsIs", UUID.randomUUID() + ".hprof");
            }
            if (hdMetaData != null) {
                request.setAttribute("fileNameAsIs", hdMetaData.getHDFileName());
                request.setAttribute("filePathAsIs", hdMetaData.getLocalFilePath());
            }
        }
    }

    public static void preProcess(HttpServletRequest request, HttpServletResponse response) {
        // Null metadata leaves only the incident-directory and UUID naming paths.
        preProcess(request, response, null);
    }


    /**
     * Both ProblemPrinters are built with the same premium-feature flag, and webInvoke fills them
     * along with webResponse and apiResponse. Any Exception is logged and rethrown, so the public
     * analyze logs it a second time.
     */
    private Object analyze(String filePath, HttpServletRequest request, HDMetaData metaData, AcceptType acceptType, String shareURLPrefix) throws Throwable{
        try {
            ProblemPrinter matRCAReport = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));
            ProblemPrinter superPowerRCAReport = new ProblemPrinter(AppOffering.displayFTPremiumFeature(request));

            WebResponse webResponse = new WebResponse();
            HeapHeroJSONResponse apiResponse = new HeapHeroJSONResponse();

            PowerBroker.webInvoke(filePath, metaData, matRCAReport, superPowerRCAReport, request, webResponse, apiResponse);

            // A response without a valid total size counts as a failed analysis.
            if (!isValid(apiResponse)) {
                throw new IllegalStateException("Failed to handle request");
            }

            String graphURL = buildGraphURL(request, shareURLPrefix, metaData);
            graphURL = CloudUtil.replaceHost(graphURL);
            apiResponse.setGraphURL(graphURL);
            apiResponse.setWebReport(graphURL);
            // The graph, web and PDF links share one URL, and the PDF link only adds the
            // isPrinterFriendly=true query flag.
            apiResponse.setPDFReport(graphURL + "&" + "isPrinterFriendly" + "=true");

            return buildResponseObject(acceptType, apiResponse, request);
        } catch (Exception e) {
            s_logger.error("Failed to analyze heap dump: "+ ExceptionUtil.getDetails(e));
            throw e;
        }
    }

    public static void setProblems(ProblemPrinter matRCAReport, ProblemPrinter superPowerRCAReport, HttpServletRequest request, HeapHeroJSONResponse apiResponse){
        if(apiResponse == null){
            return;
        }
        // Uses the MAT report when PowerBroker runs in MAT mode, and the other report otherwise.
        ProblemPrinter rcaReport = PowerBroker.isMatProcess()?matRCAReport : superPowerRCAReport;
        ProblemCountDescriptionType dataType = AppOffering.isYCrashReport(request)?
                ProblemCountDescriptionType.YC_HEADER:ProblemCountDescriptionType.API_DESCRIPTION;

        List<Problem> problems = ThreadDumpAPIResponseBuilder.mapProblemPrinter(rcaReport, dataType);

        // A null mapping leaves any problems already on the response untouched.
        if(problems != null){
            apiResponse.setProblem(problems);
        }
    }


    /**
     * A response is valid only when it exists and its total size passes StringUtil.isValid. An
     * exception while checking is logged and counts as invalid.
     */
    public static boolean isValid(HeapHeroJSONResponse apiResponse){
        try{
            if(apiResponse == null){
                return Boolean.FALSE;
            }
            if(StringUtil.isValid(apiResponse.getTotalSize())){
                return Boolean.TRUE;
            }
        }catch(Exception e){
            s_logger.error("Failed to isValid: "+ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }


    public String analyze(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response, AuthData authData, HDMetaData metaData)
            throws Throwable {
        AcceptType acceptType = BaseAPIServlet.acceptType(request);
        try {
            // The share-URL prefix is null here. The cast holds because buildResponseObject
            // returns a String in both branches.
            return (String)analyze(fid.getPath(), request, metaData, acceptType, null);
        } catch(Exception e){
            s_logger.error("Failed to analyze heap dump:"+ ExceptionUtil.getDetails(e));
            // Error bodies here are built with the JSON accept type and the ycrashReceiver root,
            // independent of the request's accept type.
            return (String)APIResponseBuilder.buildErrorResponse(e, e.getMessage(), AcceptType.JSON, "ycrashReceiver");
        }finally {
            // Runs on success and failure alike, after the result or error body has been built.
            HDStorageManager.uploadAndCleanup(metaData, request);
        }
    }

    public String getXMLRootElement() {
        return HH_XML_ROOT_ELEMENT;
    }


    /**
     * Any failure yields an empty string instead of an exception, so analysis continues without a
     * share URL.
     */
    public static String buildGraphURL(HttpServletRequest request, String shareURLPrefix, HDMetaData metaData){
        try{
            return ShareURLUtil.generateHeapHeroShareURL(request, shareURLPrefix, metaData);
        }catch(Exception e){
            s_logger.error("Failed to buildGraphURL: "+ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /**
     * XML converts the response bean through org.json and wraps it in the heapheroResponse root.
     * JSON, also the default for any other type, uses Gson with HTML escaping off, so characters
     * such as < and & stay literal.
     */
    public static Object buildResponseObject(AcceptType acceptType, HeapHeroJSONResponse response, HttpServletRequest request) {
        switch (acceptType) {
            case XML:
                JSONObject obj = new JSONObject(response);
                return XML.toString(obj, HeapHeroAPIServlet.HH_XML_ROOT_ELEMENT);
            case JSON:
            default:
                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                return gson.toJson(response);
        }
    }
}
