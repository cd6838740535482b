/*
 * Static helpers that write user activity events, such as logins, uploads, analyses, downloads,
 * deletions and page visits, as info lines through one shared logger. The label constants below
 * give uploads and reports the same wording in every line. visitedURL runs its URL through
 * LogSanitizer before writing it.
 */
package com.renvalor.framework.servlet;

import com.renvalor.util.log.LogSanitizer;
import com.renvalor.ycrash.entity.YCrashDataType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UsageStatsLogger {

    /**
     * Public, so other classes can write to the same activity log directly.
     */
    public static final Logger s_logger = LogManager.getLogger(UsageStatsLogger.class);

    /**
     * Report labels written into log lines; for example, fileDownloaded(GC_REPORT, ip) yields "GC
     * report downloaded to user's machine: " followed by ip.
     */
    public static final String GC_REPORT = "GC report";
    public static final String FT_REPORT = "thread report";
    public static final String HD_REPORT = "heap report";
    public static final String RCA_REPORT = "rca report";
    public static final String PS_REPORT = "process report";
    public static final String STORAGE_REPORT = "storage report";
    public static final String NETWORK_REPORT = "network report";
    public static final String RESOURCE_REPORT = "resource report";
    public static final String APP_LOG_REPORT = "app log report";
    public static final String KERNEL_REPORT = "kernel report";
    public static final String ACCESS_LOG_REPORT = "access log report";
    public static final String SEARCH_INCIDENT = "search incidents";
    public static final String COMPARE_REPORT = "compare report";

    /**
     * Upload-type labels; for example, logFileUploadStart(GC_UPLOAD, "a.log") writes "GC log:
     * a.log file upload started."
     */
    public static final String GC_UPLOAD = "GC log";
    public static final String TD_UPLOAD = "thread dump";
    public static final String HD_UPLOAD = "heap dump";
    public static final String HS_ERR_PID_UPLOAD = "core dump";
    public static final String NMT_UPLOAD = "native memory";
    public static final String BUNDLE_UPLOAD = "bundle upload";

    public static final String BOOMI_REPORT = "boomi Report";


    /**
     * Writes only a fixed sentence, with no user or source detail.
     */
    public static void loginFailed() {
        s_logger.info("User's login attempt failed");
    }

    /**
     * A null name is concatenated as "null".
     */
    public static void logUnauthorizedAccess(String loggedInUser) {
        s_logger.info("User " + loggedInUser + " is not authorized to access the resource.");
    }

    public static void logAuthenticatedUser(String emailID) {
        s_logger.info("signed in");
    }

    public static void logFileUpload(String filePath) {
        s_logger.info(filePath + " file upload completed");
    }

    /**
     * Start and completion lines share the "type: path" prefix, so the two can be paired in the
     * log.
     */
    public static void logFileUploadStart(String uploadType, String filePath) {
        s_logger.info(uploadType + ": " + filePath + " file upload started.");
    }

    public static void logFileUploadComplete(String uploadType, String filePath) {
        s_logger.info(uploadType + ": " + filePath + " file upload completed.");
    }

    public static void logFileUploadFail(String filePath) {
        s_logger.info(filePath + " file upload failed.");
    }
    public static void logFileAnalysisSuccess(String filePath) {
        s_logger.info(filePath + " analyzed successfully.");
    }

    public static void logFileAnalysisFailed(String filePath) {
        s_logger.info(filePath + " analysis failed.");
    }

    public static void logFileProcessingFailed(String filePath) {
        s_logger.info(filePath + " failed to process the file.");
    }
    public static void invokedRESTAPI(String apiType) {
        s_logger.info("invoked " + apiType + " REST API.");
    }

    /**
     * Uses the data type's getText() as the label; a null ycDataType throws NullPointerException.
     */
    public static void fileDownloaded(YCrashDataType ycDataType, String ipAddress) {
        s_logger.info(ycDataType.getText() + " downloaded to user's machine: " + ipAddress);
    }

    public static void fileDownloaded(String report, String ipAddress) {
        s_logger.info(report + " downloaded to user's machine: " + ipAddress);
    }

    public static void reportDeleted(String filePath) {
        s_logger.info("deleted incident " + filePath);
    }

    /**
     * TxnInitFilter calls this after every non-asset request.
     */
    public static void visitedURL(String url) {
        s_logger.info("visited URL " + LogSanitizer.sanitize(url));
    }

    public static void viewedPage(String page) {
        s_logger.info("viewed " + page);
    }

    /**
     * @param message this print the custom message and dont add any prefix and suffix to that.
     */
    public static void printCustomMessage(String message) {
        s_logger.info(message);
    }
}
