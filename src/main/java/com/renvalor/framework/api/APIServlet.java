/*
 * Runs every analysis API through one template in doProcess: authorise, read the payload as the
 * subclass's readMode says, call analyze, then write its answer. Subclasses supply authorisation,
 * analysis and bucket choice, and may override readMode and the XML root. Errors never escape:
 * IllegalStateException goes to handleMemoryLimitError and anything else to a generic error answer
 * in the requested form.
 */
package com.renvalor.framework.api;

import com.renvalor.entity.Org;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the analysis APIs: a POST is authorised, its payload read (readMode) and handed to
 * analyze(); the answer is written in the form the "accept" parameter asks for.
 */
public abstract class APIServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(APIServlet.class);

    public static final String API_KEY = "apiKey";

    /**
     * filePath is null unless the payload went to disk, and lines is null under DO_NOT_READ.
     * origin is the client's remote address. A null return means the method wrote the response
     * itself.
     */
    protected abstract Object analyze(String filePath, String fileName, List<String> lines, HttpServletRequest request,
                                      AuthData authData, String origin, AcceptType acceptType, String xmlRootElement,
                                      boolean isNormalizedUnits) throws Exception;

    /**
     * doProcess writes nothing when this returns null or an unauthorised AuthData, so an
     * implementation that refuses must write its own rejection to the response.
     */
    public abstract AuthData isTxnAuthorized(HttpServletRequest request, HttpServletResponse response,
                                             AcceptType acceptType, String xmlRootElement);

    public abstract String getDefaultBucketName(Org org);

    public String getXMLRootElement() {
        return "response";
    }

    /**
     * Writes the payload to disk by default; subclasses may choose memory or leave the body
     * unread.
     */
    protected PayloadReaderOne.Mode readMode(HttpServletRequest request) {
        return PayloadReaderOne.Mode.WRITE_TO_DISK;
    }

    /** The apiKey parameter, else the apiKey header. */
    public static String getAPIKey(HttpServletRequest request) {
        String apiKey = request.getParameter(API_KEY);
        // Only the parameter is trimmed; the header value is returned as sent, and null when
        // neither is present.
        return StringUtil.isValid(apiKey) ? apiKey.trim() : request.getHeader(API_KEY);
    }

    public static AcceptType acceptType(HttpServletRequest request) {
        return AcceptType.fromText(request.getParameter("accept"));
    }

    /** The client asks only to store the file (parameter saveOnly=true): no analysis, just the report link. */
    public static boolean isSaveOnlyFlagPassed(HttpServletRequest request) {
        // parseBoolean accepts only "true", in any case; a missing parameter counts as false, here
        // and in isWebUpload.
        return Boolean.parseBoolean(request.getParameter("saveOnly"));
    }

    /** Uploads made through the web tools (request parameter isWebUpload=true) rather than by an API client. */
    public static boolean isWebUpload(HttpServletRequest request) {
        return Boolean.parseBoolean(request.getParameter("isWebUpload"));
    }

    public static void writeErrorResponse(HttpServletResponse response, Throwable e, String message,
                                          AcceptType acceptType, String xmlRootElement) {
        // OBJECT can't be written to an HTTP body, so it falls back to JSON text, which also makes
        // the String cast below hold.
        AcceptType type = acceptType == AcceptType.OBJECT ? AcceptType.JSON : acceptType;
        try {
            String content = (String) BaseAPIResponseBuilder.buildErrorResponse(e, message, type, xmlRootElement);
            HttpResponseUtil.writeResponse(response, content, type);
        } catch (Exception ioe) {
            // A failure while writing the error answer is only logged, as there is no further way
            // to answer.
            s_logger.error("Failed to write the error response: " + ExceptionUtil.getDetails(ioe));
        }
    }

    protected void handleMemoryLimitError(Exception e, HttpServletRequest request, HttpServletResponse response) {
        // The exception message becomes the error reason the client sees, so texts such as
        // PayloadReaderOne's unsupported-format message reach the caller.
        writeErrorResponse(response, e, e.getMessage(), acceptType(request), getXMLRootElement());
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Only POST is routed here; GET falls to HttpServlet's default handling.
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        AcceptType acceptType = acceptType(request);
        String xmlRootElement = getXMLRootElement();
        try {
            AuthData authData = isTxnAuthorized(request, response, acceptType, xmlRootElement);
            if (authData == null || !authData.isAuthorized()) {
                return;
            }
            String filePath = null;
            // This parameter is kept only under DO_NOT_READ. Reading the payload replaces it with
            // the name readPayload resolved, which checks the fileNameAsIs attribute before this
            // same parameter.
            String fileName = request.getParameter("fileName");
            List<String> lines = null;
            PayloadReaderOne.Mode mode = readMode(request);
            if (mode != PayloadReaderOne.Mode.DO_NOT_READ) {
                // keepCompressed false makes the payload arrive uncompressed, and a null name lets
                // readPayload resolve the name itself.
                FileIdentifier fid = PayloadReaderOne.readPayload(request, mode, false, null);
                filePath = fid.getPath();
                fileName = fid.getFileName();
                // In-memory reads carry their lines; disk reads carry only a path, so the file is
                // read back here.
                lines = fid.getContent() != null ? fid.getContent() : FileUtil.readFileContents(filePath);
            }
            boolean isNormalizedUnits = Boolean.parseBoolean(request.getParameter("normalizeUnits"));
            Object result = analyze(filePath, fileName, lines, request, authData, request.getRemoteAddr(),
                    acceptType, xmlRootElement, isNormalizedUnits);
            // A null result means analyze already wrote the response. A String is sent as is, and
            // any other object is rendered, with OBJECT turned into JSON.
            if (result != null) {
                String content = result instanceof String ? (String) result
                        : (String) BaseAPIResponseBuilder.render(result, acceptType == AcceptType.OBJECT ? AcceptType.JSON : acceptType, xmlRootElement);
                HttpResponseUtil.writeResponse(response, content, acceptType);
            }
        } catch (IllegalStateException e) {
            handleMemoryLimitError(e, request, response);
        } catch (Throwable e) {
            s_logger.error("Failed to handle API request: " + ExceptionUtil.getDetails(e));
            writeErrorResponse(response, e, "Failed to handle the request", acceptType, xmlRootElement);
        }
    }
}
