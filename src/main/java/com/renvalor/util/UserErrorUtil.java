/*
 * Holds the user-facing error texts for the web apps, along with helpers that carry an error from
 * where it happens to the error page. A failing servlet or filter stores a message under the
 * "error" session attribute, or sometimes the request attribute. It then redirects, forwards,
 * includes or writes the page path from App.errorPage(). The error page later calls
 * getErrorMessage and getErrorTitle, which check an encoded "code" or a "statusCode" parameter
 * first and then the stored "error" text. That text may be Base64-encoded and may join a title and
 * a message with "_@_". The session value stays until clearSessionError runs or a new message
 * replaces it.
 */
package com.renvalor.util;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.servlet.RememberSessionFilter;
import com.renvalor.heaphero.entity.ErrorHandler;
import com.renvalor.heaphero.entity.ErrorRecommendation;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.ycrash.entity.YCrashDataType;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserErrorUtil extends BaseUserErrorUtil {
    public static final Logger s_logger = LogManager.getLogger(UserErrorUtil.class);
    // Short circuit error msg constants
    public static final String SHORT_CIRCUIT_MSG = "Only 100 dumps will be parsed in a single upload. To do unlimited analysis in a single upload <a href='ft-quote.jsp' class='hyperlink'><u>purchase Enterprise Edition</u></a>.";
    /**
     * These messages hold HTML anchors, so escaping them on output would show the tags as literal
     * text.
     */
    public static final String SIGN_IN = "To see the requested page, please <a href='gc-signin-modal.jsp' type='button' class='hover-details' data-toggle='modal' data-target='#signin_modal'><u>sign in</u></a>.";
    /**
     * FT_SIGN_IN and YCC_SIGN_IN have identical text but are separate constants, so either can
     * change without affecting the other.
     */
    public static final String FT_SIGN_IN = "To see the requested page, please <a href=\"#modal-signin\" rel=\"modal:open\" class='hyperlink font-underline font-bold'>sign in</a>.";
    public static final String YCC_SIGN_IN = "To see the requested page, please <a href=\"#modal-signin\" rel=\"modal:open\" class='hyperlink font-underline font-bold'>sign in</a>.";
    public static final String UNABLE_TO_HANDLE_REQUEST = "Sorry, we are unable to handle your request!";
    /**
     * The trailing space lets sign-in links be appended straight after this text, as
     * sessionExpiredMsg does.
     */
    public static final String SESSION_EXPIRED = "Sorry, your session has expired. ";
    public static final String REC_DISCALIMER = "(<b>CAUTION:</b> Please do thorough testing before implementing below recommendations.)";
    public static final String UPLOAD_AGAIN = "If you would like to view the report, please upload your file once again!";
    /**
     * This repeats the text of SESSION_EXPIRED and UPLOAD_AGAIN as a literal, so editing either of
     * those constants does not change it.
     */
    public static final String SESSION_EXPIRED_NEW_UPLOAD = "Sorry, your session has expired. If you would like to view the report, please upload your file once again!";
    /**
     * Like the constant above, this is a literal copy of SESSION_EXPIRED followed by SIGN_IN, not
     * a concatenation of them.
     */
    public static final String SESSION_EXPIRED_SIGN_IN = "Sorry, your session has expired. To see the requested page, please <a href='gc-signin-modal.jsp' type='button' class='hover-details' data-toggle='modal' data-target='#signin_modal'><u>sign in</u></a>.";
    public static final String GENERIC_ERROR = "Sorry, Failed to handle your request";
    public static final String REPORT_SHARING_FAILED = "Failed to share the Report";
    /**
     * This is the parameter name that getErrorData, getMessage and getTitle all read, so renaming
     * it changes all three.
     */
    public static final String STATUS_CODE="statusCode";
    public static final String AC_SIGN_IN = "To see the requested page, please <a id=\"academy-signin\" href=\"#modal-signin\" rel=\"modal:open\" data-ac=\"ac-signin\" type='button' class='hover-details color-green hyperlink'><u>sign in</u></a>.";

    /**
     * Computes session expired message for respective application
     */
    public static String sessionExpiredMsg(HttpServletRequest request) {
        // A null request yields the bare message before any App or offering lookup is attempted.
        if (request == null) {
            return SESSION_EXPIRED;
        }
        // The app is resolved before the user-data check but is only consulted inside it.
        App app = App.getApp(request);
        if (RememberSessionFilter.isUserDataNeeded(request)) {
            // When user data is needed but no app is known, this returns at once and skips the
            // academy and YCC checks below.
            if (app == null) {
                return SESSION_EXPIRED;
            }
            // App values other than GC_EASY and FAST_THREAD leave the switch without returning and
            // fall through to the offering checks.
            switch (app) {
            case GC_EASY:
                return SESSION_EXPIRED_SIGN_IN;
            case FAST_THREAD:
                return SESSION_EXPIRED + FT_SIGN_IN;
            }
        }
        // Academy pages are tested before the YCC offering, so a request matching both gets the
        // academy sign-in link.
        if (AppOffering.isAcademyAppPages(request)) {
            return SESSION_EXPIRED + AC_SIGN_IN;
        }
        if (AppOffering.isYCCloud()) {
            return SESSION_EXPIRED + YCC_SIGN_IN;
        }
        return SESSION_EXPIRED;
    }

    // Error messages
    public static final String FAILED_TO_UPLOAD_YOUR_FILE = "Failed to upload your file. It's caused because of one of the following reasons:"
            + "<br/><ol>" + "<li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>"
            + "<li> You are using old version of the browser. Try a different browser or newer version</li>"
            + "<li> File size is very large.</li>" + "</ol><br/>";
    public static final String FILE_DELETED = "Unable to find Report file. Is this file deleted?";
    public static final String FAILED_TO_UNCOMPRESS = "Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. If not upload the file with out compression.";
    public static final String PARSING_FAILED = "File not recognized. Please check whether you uploaded right file.";
    public static final String GC_PARSING_FAILED = "GC Log format not recognized. Please check whether you uploaded right GC log file.";
    /**
     * This is built from UPLOAD_AGAIN, so its tail follows any change to that constant.
     */
    public static final String REFRESH_NOT_SUPPORTED = "It looks like Refresh button is clicked. We don't support Refresh on this page, in respect to our green architecture. "
            + UPLOAD_AGAIN;
    public static final String THREAD_DUMP_UPLOADED = "You have uploaded <b>Thread dump</b> instead of GC Log. Please upload GC Log.";
    public static final String GC_PARSING_FAILED_COMPRESSED_FORMAT = "GC Log format not recognized. Failed to read the compressed file format you have sent. We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.";
    public static final String GC_UNSUPPORTED_FORMAT = "It looks like you have uploaded .hprof files. They don't contain GC Logs";
    public static final String UNABLE_RECOGNIZE_EVEN_ONE_LINE = "Unable to parse any line in the log file. Please check format of the GC log file.";
    /**
     * The upload failure text is followed by the enterprise recommendation held in
     * BusinessOppurtunity.
     */
    public static final String FAILED_TO_UPLOAD_YOUR_GC_FILE = FAILED_TO_UPLOAD_YOUR_FILE
            + BusinessOppurtunity.RECOMMEND_ENTERPRISE;
    public static final String FT_MARKETING_TEXT = "purchase <a href=\"ft-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads";
    public static final String RECOMMEND_FT_ENTERPRISE = "We recommend you to " + FT_MARKETING_TEXT;
    public static final String THREAD_PARSING_FAILED = "Thread Dump format not recognized. Please check whether you have uploaded correct file. Here are the <a href='https://blog.vendor.example/2016/06/06/how-to-take-thread-dumps-7-options/' target='_blank' class='hyperlink font-underline font-semibold'>options to capture Thread dump</a> in correct format.";
    public static final String UNABLE_TO_READ = "Unable to read the file, check whether contents in the file are valid";
    public static final String THREAD_PARSING_FAILED_COMPRESSED_FORMAT = "Thread Dump format not recognized. Failed to read the compressed file format you have sent. We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.";
    public static final String FT_UNSUPPORTED_FORMAT = "It looks like you have uploaded .hprof files. They don't contain Thread dumps";
    public static final String FAILED_TO_UPLOAD_YOUR_FT_FILE = FAILED_TO_UPLOAD_YOUR_FILE + RECOMMEND_FT_ENTERPRISE;
    public static final String ERROR_1001 = "Thread Dumps are not uploaded";
    public static final String HH_MARKETING_TEXT = "purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads";
    public static final String RECOMMEND_HH_ENTERPRISE = "We recommend you to " + HH_MARKETING_TEXT;
    /**
     * The edition check runs once, when the class is initialised, so a later change in offering
     * does not alter this text.
     */
    public static final String INCREASE_XMX = !AppOffering.isEnterprise() && !AppOffering.isEnterpriseHosted()
            ? "Heap Dump is too large to process, download <a href=\"heap-trial-registration.jsp\" target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>Enterprise Edition</u></a> and run tool locally."
            : "Heap Dump is too large to process, please increase -Xmx value in launch-heaphero.sh (or launch-heaphero.bat) file.";
    public static final String FILE_CORRUPTED = "Heap Dump file is corrupted. Please make sure to upload files in correct format.";
    public static final String IBM_NOT_SUPPORTED = "It looks like you have uploaded IBM heap dumps. We don't support IBM heap dumps yet! Sorry for the inconvenience.";
    public static final String HH_ONLY_BIN_SUPPORTED = "We support only binary format heap dumps. Text format heap dumps are NOT supported. Sorry for the inconvenience.";
    public static final String HEAP_PARSING_FAILED = "Heap Dump format not recognized. Please check whether you have uploaded correct file. Here are the <a href='https://blog.vendor.example/2016/06/06/how-to-take-thread-dumps-7-options/' target='_blank'>options to capture heap dump</a> in correct format.";
    public static final String FAILED_TO_UPLOAD_YOUR_HD_FILE = FAILED_TO_UPLOAD_YOUR_FILE + RECOMMEND_HH_ENTERPRISE;
    public static final String EXCEPTION_MSG = "Exception: ";

    /**
     * This uses getSession(Boolean.TRUE), so it creates a session even when there is nothing to
     * clear. Under the Servlet API, setting a null value is the same as removing the attribute.
     */
    public static void clearSessionError(HttpServletRequest request) {
        HttpSession session = request.getSession(Boolean.TRUE);
        session.setAttribute("error", null);
    }

    /**
     * The message goes into the session rather than the request so that it survives a redirect,
     * which starts a new request.
     */
    public static void setErrorMsgInSession(String errorMessage, HttpServletRequest request) {
        HttpSession session = request.getSession(Boolean.TRUE);
        session.setAttribute("error", errorMessage);
    }
    
    /**
     * A request attribute lives only for this request. It reaches the error page through a forward
     * or include, but not through a redirect.
     */
    public static void setErrorMsgInRequest(String errorMessage, HttpServletRequest request) {
    	request.setAttribute("error",errorMessage);            
    }

    /**
     * This sends the browser to the app's error page with an HTTP redirect. The message travels in
     * the session, and getErrorData finds it there once the error page loads.
     */
    public static void redirectErrorPage(String errorMessage, HttpServletRequest request, HttpServletResponse response,
            App app) throws IOException, ServletException {
        s_logger.error(errorMessage);
        // A null app falls back to App.NO_APP, so errorPage() always has a target.
        if (app == null) {
            app = App.NO_APP;
        }
        // set error message in session
        setErrorMsgInSession(errorMessage, request);
        // The session write above must happen before this call, because the redirected request may
        // arrive as soon as the response is sent.
        response.sendRedirect(app.errorPage());
    }

    /**
     * Rather than redirecting, this writes the error page path as the response body, after storing
     * the message in the session.
     */
    public static void routeToErrorPage(String errorMessage, HttpServletRequest request, HttpServletResponse response,
            App app) throws IOException, ServletException {
        s_logger.error(errorMessage);
        // set error message in session
        setErrorMsgInSession(errorMessage, request);
        response.getWriter().write(app.errorPage());
    }

    /**
     * This method to can be used by servlet to route to error page.
     */
    public static void routeToErrorPage(String errorMessage, ServletContext servletContext, HttpServletRequest request,
            HttpServletResponse response, App app) throws IOException, ServletException {

        // A null app maps to App.NO_APP, the same as in redirectErrorPage.
        if (app == null) {
            app = App.NO_APP;
        }
        s_logger.error(errorMessage);
        // set error message in session
        setErrorMsgInSession(errorMessage, request);

        // if response is committed, we should render the error page with out relying on request forwarding.
        if (response.isCommitted()) {
            // Under the Servlet API, forwarding after the response is committed throws
            // IllegalStateException. Include, by contrast, appends the error page to the output
            // already sent.
            request.getRequestDispatcher(app.errorPage()).include(request, response);
        } else {
            // if response is not committed, we should render using forwarding.
            request.getRequestDispatcher(app.errorPage()).forward(request, response);
        }
    }

    /**
     * Routes to error page. This code doesn't forward to error page, if it is test environment.
     */
    public static void routeToTestFriendlyErrorPage(String errorMessage, HttpServletRequest request,
            HttpServletResponse response, App app) throws IOException, ServletException {

        // Behaves like the dispatcher-based routeToErrorPage, except that it always forwards and
        // passes the page through App.fwdFriendlyURL first.
        if (app == null) {
            app = App.NO_APP;
        }
        s_logger.error(errorMessage);
        // set error message in session
        setErrorMsgInSession(errorMessage, request);
        // Under test, the call only logs and stores the message. The response is left untouched,
        // so tests can inspect the session afterwards.
        if (TContext.isTest()) {
            // NOOP
        } else {
            // do the forwarding normally
            request.getRequestDispatcher(App.fwdFriendlyURL(app.errorPage())).forward(request, response);
        }
    }

    /**
     * These headers cover HTTP/1.1 caches, HTTP/1.0 caches and the Expires header, so the browser
     * is not handed a cached copy of the page.
     */
    public static void clearBrowserCache(HttpServletResponse response) {
        try {
            response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate, post-check=0, pre-check=0");
            response.setHeader("Pragma","no-cache");
            // A date of 0 is the epoch, which marks the response as already expired.
            response.setDateHeader("Expires", 0);
        } catch (Exception e) {
            // Failures here are only logged, so header problems never stop the caller's error
            // handling.
            s_logger.error("Failed to clear browser cache: " + e);
        }
    }

    /**
     * This method extracts the raw data from the request, session or exception
     */
    public static String getErrorData(HttpServletRequest request, Throwable exception) {
        // The message comes from the first source that has one: the mapped statusCode parameter,
        // then the request attribute "error", then the request parameter "error", then the session
        // attribute "error", and finally the exception's message.
        String errorMsg = null;
        try {
            errorMsg = (request.getParameter(STATUS_CODE) != null
                    ? HttpResponseErrorStatusCode.getErrorMessage(request.getParameter(STATUS_CODE))
                    : null);
            if (errorMsg == null) {
                errorMsg = (String) request.getAttribute("error");
                if (errorMsg == null) {
                    errorMsg = request.getParameter("error");
                    if (errorMsg == null) {
                        // Per the Servlet API, getSession() creates a session if none exists, so
                        // this lookup never sees a null session.
                        errorMsg = (String) request.getSession().getAttribute("error");
                        if (errorMsg == null) {
                            if (exception != null) {
                                // A message that names a loadable class is not used as the error
                                // text.
                                if (!isThrowable(exception.getMessage())) {
                                    errorMsg = exception.getMessage();
                                }
                                // Only the text after "Exception: " is kept. For example,
                                // "Something Exception: disk full" would yield "disk full" if
                                // plough returns the text after the marker.
                                errorMsg = UserErrorUtil.extractMessageAlone(errorMsg);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A lookup failure is logged, and whatever errorMsg held at that point is still
            // returned.
            s_logger.error("Failed to retrieve error message: " + ExceptionUtil.getDetails(e));
        } finally {
            // In tight-secure mode, input that fails isSecureInput throws from the finally block.
            // That replaces the normal return and any earlier exception; getErrorMessage and
            // getErrorTitle catch it and fall back to defaults.
            if (SecurityUtil.isTightSecure(request) && !SecurityUtil.isSecureInput(errorMsg)) {
                throw new IllegalArgumentException();
            }
        }
        return errorMsg;
    }

    /**
     * This method returns error message from the request or session
     */
    public static String getErrorMessage(HttpServletRequest request, Throwable exception) {
        // The structured sources (the code or statusCode parameters) take precedence over
        // free-text error data.
        try {
            String message = UserErrorUtil.getMessage(request);
            if (StringUtil.isValid(message))
                return message;
            String errorData = getErrorData(request, exception);
            if (!StringUtil.isValid(errorData)) {
                return GENERIC_ERROR;
            }
            // The whole value is decoded first, and each piece is decoded again after the split. A
            // title and message may therefore each be Base64-encoded inside an encoded wrapper.
            errorData = decodeChecked(errorData, request);
            // The separator holds no regex metacharacters, so split treats it literally. "Upload
            // failed_@_Too big" gives the message "Too big"; any tokens beyond the second are
            // ignored.
            String[] tokens = errorData.split("_@_");
            if (tokens.length > 1) {
                return decodeChecked(tokens[1], request);
            }
            // With no separator, the whole text is the message. Because split drops trailing empty
            // strings, "Title_@_" also lands here and is shown whole.
            return decodeChecked(errorData, request);
        } catch (Exception e) {
            s_logger.error("Failed to retrieve error message: " + ExceptionUtil.getDetails(e));
            return GENERIC_ERROR;
        }
    }

    /**
     * This method returns error title from the request or session
     */
    public static String getErrorTitle(HttpServletRequest request, Throwable exception) {
        // This follows the same lookup order as getErrorMessage, but returns the first "_@_"
        // token. Data without a separator gives "Error", not the message text.
        try {
            String title = getTitle(request);
            if (StringUtil.isValid(title))
                return title;
            String errorData = getErrorData(request, exception);
            if (!StringUtil.isValid(errorData)) {
                return "Error";
            }
            errorData = decodeChecked(errorData, request);
            String[] tokens = errorData.split("_@_");
            if (tokens.length > 1) {
                return decodeChecked(tokens[0], request);
            }
        } catch (Exception e) {
            s_logger.error("Failed to retrieve error message: " + ExceptionUtil.getDetails(e));
        }
        return "Error";
    }

    /**
     * Data that CodecUtil.isBase64 accepts is decoded, and anything else is used as it stands. The
     * secure-input check runs on the decoded form, so encoding cannot hide input from it.
     */
    private static String decodeChecked(String data, HttpServletRequest request) throws Exception {
        String decoded = CodecUtil.isBase64(data) ? CodecUtil.base64Decode(data) : data;
        if (SecurityUtil.isTightSecure(request) && !SecurityUtil.isSecureInput(decoded)) {
            throw new IllegalArgumentException();
        }
        return decoded;
    }

    /**
     * Class.forName accepts any class name, not only throwables. Null or unknown names throw, and
     * the catch turns that into false.
     */
    public static boolean isThrowable(String message) {
        try {
            Class.forName(message);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * The length of "Exception: " is 11, the number of characters to skip past the marker.
     */
    public static final int EXCEPTION_MSG_LEN = "Exception: ".length();

    /**
     * Extracts the text that follows "Exception: " in the message. Returns the message itself, if no such text is
     * found.
     */
    public static String extractMessageAlone(String message) {
        // Any empty result or exception from plough hands back the original message, so callers
        // always receive text, or null when they passed null.
        try {
            String messageOnly = ParserUtil.plough(message, "Exception: ", EXCEPTION_MSG_LEN);
            if (!StringUtil.isValid(messageOnly)) {
                return message;
            }
            return messageOnly;
        } catch (Exception e) {
            return message;
        }
    }

    /**
     * These are the parameter names read by getMessage and getTitle. Each value in them is
     * Base64-encoded.
     */
    public static final String GENERIC_SIGN_IN_ERROR_MSG = "Sorry, it looks like your session has expired. Please sign in again.";
    public static final String CODE_PARAM = "code";
    public static final String IS_COMPRESSED_FILE = "is_cf";
    public static final String HD_FILENAME = "hd";

    /**
     * When no product is given, the app stored under the session attribute "application" is used.
     */
    public static String getSessionExpMessage(App product, HttpServletRequest request) {
        try {
            if (product == null) {
                // A session value that is not an App throws ClassCastException, which the catch
                // below turns into the generic message.
                product = (App) request.getSession(Boolean.TRUE).getAttribute("application");
                if (product == null)
                    return GENERIC_SIGN_IN_ERROR_MSG;
            }
            // Only GC_EASY and FAST_THREAD get a sign-in link; every other app falls through to
            // the generic text.
            switch (product) {
            case GC_EASY:
                return "Sorry, it looks like your session has expired. Please <a href=\"gc-signin-modal.jsp\" data-toggle=\"modal\" class=\"hover-details\" data-target=\"#signin_modal\"><u>sign in</u></a> again.";
            case FAST_THREAD:
                return "Sorry, it looks like your session has expired. Please <a href=\"ft-signin-modal.jsp\" class=\"hover-details\" data-toggle=\"modal\" data-target=\"#signin_modal\"><u>sign in</u></a> again.";
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute getSessionExpMessage(): " + ExceptionUtil.getDetails(e));
        }
        return GENERIC_SIGN_IN_ERROR_MSG;
    }

    /**
     * The "code" parameter has priority. It is decoded to an integer and looked up in
     * ErrorHandler, and the recommendations are built from it and from file metadata taken from
     * the is_cf and hd parameters.
     */
    public static String getMessage(HttpServletRequest request) {
        try {
            String code = request.getParameter(CODE_PARAM);
            if (StringUtil.isValid(code)) {
                code = CodecUtil.base64Decode(code);
                // A decoded code that is not an integer throws NumberFormatException, which is
                // logged and gives null.
                ErrorHandler error = ErrorHandler.getErrorByCode(Integer.parseInt(code));
                String isCompressedFileStr = request.getParameter(IS_COMPRESSED_FILE);
                // A missing is_cf parameter means not compressed. When present, it is decoded and
                // parsed, and any text other than "true" (ignoring case) counts as false.
                boolean isCompressedFile = StringUtil.isValid(isCompressedFileStr) ? Boolean.parseBoolean(CodecUtil.base64Decode(isCompressedFileStr)) : Boolean.FALSE;
                String fileName = request.getParameter(HD_FILENAME);
                HDMetaData metadata = new HDMetaData();
                // Compressed uploads are always marked as ZIP here, whatever compression format
                // was actually used.
                metadata.setContentEncdoing(isCompressedFile ? ContentEncoding.ZIP : null);
                metadata.setHDFileName(StringUtil.isValid(fileName) ? CodecUtil.base64Decode(fileName) : null);
                return ErrorRecommendation.buildRecommendations(metadata, error);
            }
            // Without a code, the HTTP status code parameter is mapped to its message, or the
            // method returns null when that parameter is absent too.
            String httpStatusCodeStr = request.getParameter(STATUS_CODE);
            if(!StringUtil.isValid(httpStatusCodeStr)){
                return null;
            }
            HttpResponseErrorStatusCode statusCode = HttpResponseErrorStatusCode.getStatusCode(httpStatusCodeStr);
            return statusCode.getErrorMessage();
        } catch (Exception ex) {
            s_logger.error("Failed to get error message for error page - " + ExceptionUtil.getDetails(ex));
        }
        return null;
    }

    /**
     * The lookup order matches getMessage: the "code" parameter first, then statusCode. Null is
     * returned when neither is present or decoding fails.
     */
    public static String getTitle(HttpServletRequest request) {
        try {
            String code = request.getParameter(CODE_PARAM);
            if (StringUtil.isValid(code)) {
                code = CodecUtil.base64Decode(code);
                ErrorHandler error = ErrorHandler.getErrorByCode(Integer.parseInt(code));
                // Only ERROR_OOM gets the "OutOfMemoryError: " prefix ahead of its handler title.
                String title = (ErrorHandler.ERROR_OOM == error) ?  "OutOfMemoryError: " + error.getTitle() : error.getTitle();
                return title;
            }
            String httpStatusCodeStr = request.getParameter(STATUS_CODE);
            if(!StringUtil.isValid(httpStatusCodeStr)){
                return null;
            }
            HttpResponseErrorStatusCode statusCode = HttpResponseErrorStatusCode.getStatusCode(httpStatusCodeStr);
            return statusCode.getTitle(); 
        } catch (Exception ex) {
            s_logger.error("Failed to get error title for error page - " + ExceptionUtil.getDetails(ex));
        }
        return null;
    }
    
    /**
     * Builds the opening of a help sentence naming the file to send. The returned text always ends
     * with "file to ".
     */
    public static String getHelpStatement(HttpServletRequest request, YCrashDataType dt) {
        StringBuilder sb = new StringBuilder("If you think this is not a valid error & need resolution, please email your <strong>");
        App.getApp();
        // Enterprise builds name the local yc.log instead of the dump type. For example, a logDir
        // of "/opt/yc" gives "/opt/yc/logs/yc.log" on Unix.
        if (AppOffering.isEnterprise()) {
            String logDir = System.getProperty("logDir");
            if (StringUtil.isValid(logDir)) {
                sb.append(logDir);
                // The separator is added only when missing, so logDir values with or without a
                // trailing slash produce the same path.
                if (!logDir.endsWith(File.separator)) {
                    sb.append(File.separator);
                }
                sb.append("logs").append(File.separator);
            }
            sb.append("yc.log</strong> file to ");
            return sb.toString();
        }

        // A dumpType request parameter overrides the passed-in type through
        // YCrashDataType.fromText.
        String dumpType = request.getParameter("dumpType");
        if (StringUtil.isValid(dumpType)) {
            dt = YCrashDataType.fromText(dumpType);
        }
        try {
            // A switch on a null enum throws NullPointerException, so a missing type reaches the
            // catch below and produces "log", the same as unlisted types.
            switch (dt) {
            case GC:
                sb.append("GC log");
                break;
            case THREAD_DUMP:
                sb.append("thread dump");
                break;
            case HEAP_DUMP:
                sb.append("heap dump");
                break;
            default:
                sb.append("log");
            }
        } catch (Exception e) {
            sb.append("log");
        }
        sb.append("</strong> file to ");
        return sb.toString();
    }
}
