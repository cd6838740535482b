/*
 * Maps heap dump analysis failures to numbered error kinds, each with a code, a short title and a
 * user-facing message. Titles double as match keys: the is… predicates and getErrorByTitle search
 * exception or error text for a title case-insensitively, and getErrorByCode maps a stored code
 * back to a constant. getErrorData then turns a chosen constant, the failure and the request
 * metadata into an ErrorData. It splices the failure's own text into the message, strips HTML for
 * non-web requests and adds a stack trace and a recommendation where they apply. Because matching
 * is by substring, renaming a title or reordering checks changes which constant a given text
 * resolves to.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;
import com.renvalor.util.TextUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Codes run from 300 to 318 and are unique except 314, which BAD_HEADER and BAD_HEADER_NEW share;
 * getErrorByCode resolves 314 to BAD_HEADER, so BAD_HEADER_NEW never round-trips through its code.
 */
public enum ErrorHandler {

    /**
     * getErrorData attaches an ErrorRecommendation for codes 300–308 and 310–314, which covers the
     * constants whose message ends by announcing recommendations, plus IBM_DUMP_NOT_SUPPORTED.
     */
    UNKNOWN_HPROF_VERSION (300, "Unknown HPROF Version",
            "Oops! We were unable to analyze your heap dump file. It appears that the file is in an invalid HPROF format. To resolve this issue you can try the following recommendation(s):"),
    NOT_HPROF_VERSION(301, "Not a HPROF heap dump",
            "Oops! We were unable to analyze your heap dump file. It appears that you have uploaded an invalid heap dump file. It usually means that the file that you are trying to analyze is not in the correct format. To resolve this issue you can try the following recommendation(s):"),
    HEAPDUMP_NOT_FOUND(302, "Parser found 0 HPROF dumps",
            "Oops! We were unable to analyze your heap dump file. It appeared that you are trying to analyze an invalid heap dump file. To resolve this issue you can try the following recommendation(s):"),
    ERROR_PARSING_JAVACORE(303, "Error parsing Javacore",
            "Oops! We were unable to analyze your heap dump file. It usually means that there is an issue with the format of the heap dump file that you are trying to analyze. To resolve this issue you can try the following recommendation(s):"),
    ERROR_OPENING_HEAPDUMP(304, "Error opening heap dump",
            "Oops! We were unable to analyze your heap dump file. It usually means that the tool failed to open your heap dump file. To resolve this issue you can try the following recommendation(s):"),
    ERROR_PARSING_ANDROID_DUMP(305, "Error parsing Android dump",
            "Oops! We were unable to analyze your heap dump file. It appears that you have uploaded an Android heap dump but it's not in standard HPROF format. The tool converted your heap dump to the standard HPROF format and tried to analyze it but it failed again. To resolve this issue you can try the following recommendation(s):"),
    ERROR_PARSING_IBM_DUMP(306, "Error parsing IBM dump",
            "Oops! We were unable to analyze your heap dump file. It appears that you have uploaded an invalid IBM heap dump file. To resolve this issue you can try the following recommendation(s):"),
    ERROR_PARSING_PHD_DUMP(307, "Error parsing PHD file",
            "Oops! We were unable to analyze your heap dump file. It appears that you have uploaded an invalid IBM heap dump file. To resolve this issue you can try the following recommendation(s):"),
    NOT_HPROF_VERSION_CHANGED_EXTN_PHD(308, "Error while reparsing heap dump with .phd extension",
            "Oops! We were unable to analyze your heap dump file. It appears that you have uploaded an invalid heap dump file. The tool tried to re-analyze the file by changing file extension to \".phd\" but it failed again. To resolve this issue you can try the following recommendation(s):"),
    /**
     * Fallback returned by getErrorByTitle and getErrorByCode when nothing matches; its own title
     * is never searched for, so text naming it still reaches it only through that fallback.
     */
    GENERIC_PARSING_ERROR(309, "Generic parsing error",
            "Oops! We were unable to analyze your heap dump file due to an unknown reason. Please get in touch with our technical support team at <a href=\"mailto:support@vendor.example\" target=\"_blank\">support@vendor.example</a> and provide them with the details of the error you received. Our team will be happy to assist you in resolving this issue. We apologize for the inconvenience."),
    IBM_DUMP_NOT_SUPPORTED(310, "IBM dump not supported",
            "Oops! We were unable to analyze your heap dump file. It seems that you have captured a heap dump from an IBM JVM. Unfortunately, the performance report does not currently support IBM heap dumps. We apologize for the inconvenience."),
    INVALID_HPROF_HEADER(311, "Invalid HPROF file header",
            "Oops! We were unable to analyze your heap dump file. It appears that the file is in an invalid HPROF format. To resolve this issue you can try the following recommendation(s):"),
    UNABLE_TO_READ(312, "Unable to read dump",
            "Oops! We were unable to analyze your heap dump file. It appears that the file is in an invalid HPROF format. To resolve this issue you can try the following recommendation(s):"),
    NOT_JAVACORE(313, "Input file corrupt or not a javacore.",
            "Oops! We were unable to analyze your heap dump file. It usually means that there is an issue with the format of the heap dump file that you are trying to analyze. To resolve this issue you can try the following recommendation(s):"),
    BAD_HEADER(314, "Bad Header",
            "Oops! We were unable to analyze your heap dump file. It appears that the heap dump file is in an invalid format. Your heap dump file doesn't contain a valid header. To resolve this issue you can try the following recommendation(s):"),
    /**
     * Reuses code 314. getErrorData reports this title for both header constants. getErrorByTitle
     * never returns this constant, because BAD_HEADER's title "Bad Header" is a substring of this
     * one and is tested first.
     */
    BAD_HEADER_NEW(314, "Bad Header in Heap Dump File",
            "Oops! We were unable to analyze your heap dump file. It appears that the heap dump file is in an invalid format. Your heap dump file doesn't contain a valid header. To resolve this issue you can try the following recommendation(s):"),
    /**
     * The empty messages of codes 315, 316 and 318 still pass through getMessage. None of these
     * three constants receives a recommendation in getErrorData.
     */
    ERROR_TROUBLESHOOT_REPORT(315, "Error troubleshoot report", ""),
    ERROR_PERFORMANCE_REPORT(316, "Error performance report", ""),
    /**
     * The title "Java heap space" is the text searched for in errors, while getErrorData displays
     * it as "OutOfMemoryError: Java heap space".
     */
    ERROR_OOM(317, "Java heap space",
            "Oops! We couldn't analyze your heap dump file due to OutOfMemoryError: Java heap space. Consider increasing the tool's heap space (-Xmx) for better performance."),
    INVALID_HEAP_DUMP(318, "Invalid heap dump file", "");

    /**
     * Carried into ErrorData and mapped back to a constant by getErrorByCode.
     */
    private int code;
    /**
     * Shown to users and also used as the lower-cased substring key by every matcher in this enum,
     * so editing it changes classification.
     */
    private String title;
    /**
     * Template that getMessage may fill with an "actualCause" fragment built from the failure's
     * text.
     */
    private String message;

    ErrorHandler(int code, String title, String message) {
        this.code = code;
        this.title = title;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True for any SecurityException whatever the text, or when the text contains the title of
     * UNKNOWN_HPROF_VERSION, ERROR_PARSING_JAVACORE or NOT_JAVACORE. For example, "Unknown HPROF
     * version JAVA PROFILE 1.0.3" gives true. A null throwable with null or empty text gives
     * false.
     */
    public static boolean isAndroidDump(Throwable e, String errorMessage) {
        if (e != null && e instanceof SecurityException) {
            return Boolean.TRUE;
        }
        // Lower-cases once so all three contains checks ignore case; text that fails isValid
        // becomes null, and the isValid test below then short-circuits before any contains call.
        errorMessage = StringUtil.isValid(errorMessage) ? errorMessage.toLowerCase() : null;
        if (StringUtil.isValid(errorMessage) && (errorMessage.contains(UNKNOWN_HPROF_VERSION.getTitle().toLowerCase())
                || errorMessage.contains(ERROR_PARSING_JAVACORE.getTitle().toLowerCase())
                || errorMessage.contains(NOT_JAVACORE.getTitle().toLowerCase()))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Requires a non-null throwable but inspects only the passed text, not the throwable's own
     * message. For example, "File is not a HPROF heap dump" gives true.
     */
    public static boolean isInvalidHPROF(Throwable e, String errorMessage) {
        if (e == null) {
            return Boolean.FALSE;
        }
        if (StringUtil.isValid(errorMessage) && errorMessage.toLowerCase().contains(NOT_HPROF_VERSION.getTitle().toLowerCase())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Unlike isInvalidHPROF, reads the text from the throwable itself through
     * HelperUtil.getExceptionMessage; the next two predicates follow the same pattern with other
     * titles.
     */
    public static boolean isInvalidHPROFHeader(Throwable e) {
        if (e == null) {
            return Boolean.FALSE;
        }
        String errorMessage = HelperUtil.getExceptionMessage(e);
        if (StringUtil.isValid(errorMessage) && errorMessage.toLowerCase().contains(INVALID_HPROF_HEADER.getTitle().toLowerCase())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * For example, a throwable whose message is "Unable to read dump /tmp/x/heap.hprof" gives
     * true; a null throwable gives false before any message lookup.
     */
    public static boolean isUnableToReadHeapDump(Throwable e) {
        if (e == null) {
            return Boolean.FALSE;
        }
        String errorMessage = HelperUtil.getExceptionMessage(e);
        if (StringUtil.isValid(errorMessage) && errorMessage.toLowerCase().contains(UNABLE_TO_READ.getTitle().toLowerCase())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Matches "error opening heap dump" anywhere in the throwable's message, ignoring case.
     */
    public static boolean isFailedToOpenFile(Throwable e) {
        if (e == null) {
            return Boolean.FALSE;
        }
        String errorMessage = HelperUtil.getExceptionMessage(e);
        if (StringUtil.isValid(errorMessage) && errorMessage.toLowerCase().contains(ERROR_OPENING_HEAPDUMP.getTitle().toLowerCase())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Works on text alone, with no throwable needed; null or invalid text gives false.
     */
    public static boolean isIBMDumpNotSupported(String errorMessage) {
        if (StringUtil.isValid(errorMessage) && errorMessage.toLowerCase().contains(IBM_DUMP_NOT_SUPPORTED.getTitle().toLowerCase())) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Decided by type rather than text: true for DumpCorruptedException and its subclasses,
     * whatever their message.
     */
    public static boolean isDumpCorrupted(Throwable e) {
        if (e != null && e instanceof DumpCorruptedException) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Decided only by the extension, ignoring case: "heap.PHD" gives true, while "heap.phd.gz"
     * gives false because the path must end with ".phd".
     */
    public static boolean isIBMDump(String filePath) {
        if (StringUtil.isValid(filePath) && filePath.toLowerCase().endsWith(".phd")) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Every branch sets code, title, message and stack trace from the chosen constant, but only
     * codes 300–308 and 310–314 also get a recommendation. The message comes from the constant's
     * template combined with the failure's text, and the stack trace comes only for web requests.
     */
    public static ErrorData getErrorData(ErrorHandler error, Throwable e, HDMetaData metadata) {
        ErrorData errorData = new ErrorData();
        switch (error) {
            case UNKNOWN_HPROF_VERSION:
                errorData.setCode(UNKNOWN_HPROF_VERSION.getCode());
                errorData.setTitle(UNKNOWN_HPROF_VERSION.getTitle());
                errorData.setMessage(getMessage(UNKNOWN_HPROF_VERSION.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(UNKNOWN_HPROF_VERSION, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            case NOT_HPROF_VERSION:
                errorData.setCode(NOT_HPROF_VERSION.getCode());
                errorData.setTitle(NOT_HPROF_VERSION.getTitle());
                errorData.setMessage(getMessage(NOT_HPROF_VERSION.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(NOT_HPROF_VERSION, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            case HEAPDUMP_NOT_FOUND:
                errorData.setCode(HEAPDUMP_NOT_FOUND.getCode());
                errorData.setTitle(HEAPDUMP_NOT_FOUND.getTitle());
                errorData.setMessage(getMessage(HEAPDUMP_NOT_FOUND.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(HEAPDUMP_NOT_FOUND, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            case ERROR_PARSING_JAVACORE:
                errorData.setCode(ERROR_PARSING_JAVACORE.getCode());
                errorData.setTitle(ERROR_PARSING_JAVACORE.getTitle());
                errorData.setMessage(getMessage(ERROR_PARSING_JAVACORE.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(ERROR_PARSING_JAVACORE, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            case ERROR_OPENING_HEAPDUMP:
                errorData.setCode(ERROR_OPENING_HEAPDUMP.getCode());
                errorData.setTitle(ERROR_OPENING_HEAPDUMP.getTitle());
                errorData.setMessage(getMessage(ERROR_OPENING_HEAPDUMP.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(ERROR_OPENING_HEAPDUMP, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            case ERROR_PARSING_ANDROID_DUMP:
                errorData.setCode(ERROR_PARSING_ANDROID_DUMP.getCode());
                errorData.setTitle(ERROR_PARSING_ANDROID_DUMP.getTitle());
                errorData.setMessage(getMessage(ERROR_PARSING_ANDROID_DUMP.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(ERROR_PARSING_ANDROID_DUMP, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            case ERROR_PARSING_IBM_DUMP:
                errorData.setCode(ERROR_PARSING_IBM_DUMP.getCode());
                errorData.setTitle(ERROR_PARSING_IBM_DUMP.getTitle());
                errorData.setMessage(getMessage(ERROR_PARSING_IBM_DUMP.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(ERROR_PARSING_IBM_DUMP, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            case ERROR_PARSING_PHD_DUMP:
                errorData.setCode(ERROR_PARSING_PHD_DUMP.getCode());
                errorData.setTitle(ERROR_PARSING_PHD_DUMP.getTitle());
                errorData.setMessage(getMessage(ERROR_PARSING_PHD_DUMP.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(ERROR_PARSING_PHD_DUMP, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            case NOT_HPROF_VERSION_CHANGED_EXTN_PHD:
                errorData.setCode(NOT_HPROF_VERSION_CHANGED_EXTN_PHD.getCode());
                errorData.setTitle(NOT_HPROF_VERSION_CHANGED_EXTN_PHD.getTitle());
                errorData.setMessage(getMessage(NOT_HPROF_VERSION_CHANGED_EXTN_PHD.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(NOT_HPROF_VERSION_CHANGED_EXTN_PHD, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            case IBM_DUMP_NOT_SUPPORTED:
                errorData.setCode(IBM_DUMP_NOT_SUPPORTED.getCode());
                errorData.setTitle(IBM_DUMP_NOT_SUPPORTED.getTitle());
                errorData.setMessage(getMessage(IBM_DUMP_NOT_SUPPORTED.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(IBM_DUMP_NOT_SUPPORTED, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            case INVALID_HPROF_HEADER:
                errorData.setCode(INVALID_HPROF_HEADER.getCode());
                errorData.setTitle(INVALID_HPROF_HEADER.getTitle());
                errorData.setMessage(getMessage(INVALID_HPROF_HEADER.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(INVALID_HPROF_HEADER, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            case UNABLE_TO_READ:
                errorData.setCode(UNABLE_TO_READ.getCode());
                errorData.setTitle(UNABLE_TO_READ.getTitle());
                errorData.setMessage(getMessage(UNABLE_TO_READ.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(UNABLE_TO_READ, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            case NOT_JAVACORE:
                errorData.setCode(NOT_JAVACORE.getCode());
                errorData.setTitle(NOT_JAVACORE.getTitle());
                errorData.setMessage(getMessage(NOT_JAVACORE.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(NOT_JAVACORE, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            // Both header constants yield identical ErrorData: code 314, BAD_HEADER_NEW's longer
            // title, and BAD_HEADER's message and recommendation.
            case BAD_HEADER:
            case BAD_HEADER_NEW:
                errorData.setCode(BAD_HEADER.getCode());
                errorData.setTitle(BAD_HEADER_NEW.getTitle());
                errorData.setMessage(getMessage(BAD_HEADER.getMessage(), e, metadata));
                errorData.setRecommendation(ErrorRecommendation.getRecommendation(BAD_HEADER, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            // The message is filled as usual, but no recommendation is set, and the title gains
            // the "OutOfMemoryError: " prefix.
            case ERROR_OOM:
                errorData.setCode(ERROR_OOM.getCode());
                errorData.setTitle("OutOfMemoryError: " + ERROR_OOM.getTitle());
                errorData.setMessage(getMessage(ERROR_OOM.getMessage(), e, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            // The empty template means any message here comes only from the actualCause
            // substitution; no recommendation is set.
            case INVALID_HEAP_DUMP:
                errorData.setCode(INVALID_HEAP_DUMP.getCode());
                errorData.setTitle(INVALID_HEAP_DUMP.getTitle());
                errorData.setMessage(getMessage(INVALID_HEAP_DUMP.getMessage(), e, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
            // Reached by GENERIC_PARSING_ERROR, ERROR_TROUBLESHOOT_REPORT and
            // ERROR_PERFORMANCE_REPORT, which use their own fields and get no recommendation.
            default:
                errorData.setCode(error.getCode());
                errorData.setTitle(error.getTitle());
                errorData.setMessage(getMessage(error.getMessage(), e, metadata));
                errorData.setStacktrace(getStacktrace(metadata, e));
                break;
        }
        return errorData;
    }

    /**
     * Returns the first constant whose title the text contains, ignoring case, so check order
     * decides ties. Text containing both "Unknown HPROF Version" and "Not a HPROF heap dump" gives
     * UNKNOWN_HPROF_VERSION, and "Bad Header in Heap Dump File" gives BAD_HEADER. Null or empty
     * text, or no match, gives GENERIC_PARSING_ERROR.
     */
    public static ErrorHandler getErrorByTitle(String message) {
        if (!StringUtil.isValid(message)) {
            return GENERIC_PARSING_ERROR;
        }
        if (message.toLowerCase().contains(UNKNOWN_HPROF_VERSION.getTitle().toLowerCase())) {
            return UNKNOWN_HPROF_VERSION;
        } else if (message.toLowerCase().contains(NOT_HPROF_VERSION.getTitle().toLowerCase())) {
            return NOT_HPROF_VERSION;
        } else if (message.toLowerCase().contains(HEAPDUMP_NOT_FOUND.getTitle().toLowerCase())) {
            return HEAPDUMP_NOT_FOUND;
        } else if (message.toLowerCase().contains(ERROR_PARSING_JAVACORE.getTitle().toLowerCase())) {
            return ERROR_PARSING_JAVACORE;
        } else if (message.toLowerCase().contains(ERROR_OPENING_HEAPDUMP.getTitle().toLowerCase())) {
            return ERROR_OPENING_HEAPDUMP;
        } else if (message.toLowerCase().contains(ERROR_PARSING_ANDROID_DUMP.getTitle().toLowerCase())) {
            return ERROR_PARSING_ANDROID_DUMP;
        } else if (message.toLowerCase().contains(ERROR_PARSING_IBM_DUMP.getTitle().toLowerCase())) {
            return ERROR_PARSING_IBM_DUMP;
        } else if (message.toLowerCase().contains(NOT_HPROF_VERSION_CHANGED_EXTN_PHD.getTitle().toLowerCase())) {
            return NOT_HPROF_VERSION_CHANGED_EXTN_PHD;
        } else if (message.toLowerCase().contains(ERROR_TROUBLESHOOT_REPORT.getTitle().toLowerCase())) {
            return ERROR_TROUBLESHOOT_REPORT;
        } else if (message.toLowerCase().contains(ERROR_PERFORMANCE_REPORT.getTitle().toLowerCase())) {
            return ERROR_PERFORMANCE_REPORT;
        } else if (message.toLowerCase().contains(IBM_DUMP_NOT_SUPPORTED.getTitle().toLowerCase())) {
            return IBM_DUMP_NOT_SUPPORTED;
        } else if (message.toLowerCase().contains(INVALID_HPROF_HEADER.getTitle().toLowerCase())) {
            return INVALID_HPROF_HEADER;
        } else if (message.toLowerCase().contains(UNABLE_TO_READ.getTitle().toLowerCase())) {
            return UNABLE_TO_READ;
        } else if (message.toLowerCase().contains(ERROR_PARSING_PHD_DUMP.getTitle().toLowerCase())) {
            return ERROR_PARSING_PHD_DUMP;
        } else if (message.toLowerCase().contains(NOT_JAVACORE.getTitle().toLowerCase())) {
            return NOT_JAVACORE;
        } else if (message.toLowerCase().contains(BAD_HEADER.getTitle().toLowerCase())) {
            return BAD_HEADER;
        } else if (message.toLowerCase().contains(ERROR_OOM.getTitle().toLowerCase())) {
            return ERROR_OOM;
        } else if (message.toLowerCase().contains(INVALID_HEAP_DUMP.getTitle().toLowerCase())) {
            return INVALID_HEAP_DUMP;
        } 
        return GENERIC_PARSING_ERROR;
    }

    /**
     * When the throwable has usable text, it is wrapped as " The tool has returned
     * <strong>…</strong> error." and handed to TextBuilder under the key "actualCause". For
     * example, "Unable to read dump /tmp/a/heap.hprof" becomes "<strong>Unable to read dump
     * heap.hprof</strong>" on a system whose separator is "/".
     */
    private static String getMessage(String message, Throwable e, HDMetaData metadata) {
        String actualCause = e != null ? HelperUtil.getExceptionMessage(e) : null;
        if (StringUtil.isValid(actualCause)) {
            StringBuilder sb = new StringBuilder();
            sb.append(" The tool has returned <strong>").append(getCause(actualCause)).append("</strong> error.");
            Map<String, Object> inputMap = new HashMap<String, Object>();
            inputMap.put("actualCause", sb.toString());
            message = TextBuilder.buildText(message, inputMap);
        }
        // HTML is stripped only when metadata exists and marks a non-web request; null metadata
        // keeps the markup. getStacktrace, by contrast, returns null for null metadata.
        if (metadata != null && !metadata.isWebRequest()) {
            message = TextUtil.removeHTML(message);
        }
        return message;
    }

    /**
     * Only web requests receive the exception details; every other caller, including one with null
     * metadata, gets null.
     */
    private static String getStacktrace(HDMetaData metadata, Throwable e) {
        if (metadata != null && metadata.isWebRequest()) {
            return ExceptionUtil.getDetails(e);
        }
        return null;
    }

    /**
     * For "unable to read dump" text, keeps the title plus everything after the last
     * File.separator. "Unable to read dump /tmp/a/heap.hprof" becomes "Unable to read dump
     * heap.hprof" where the separator is "/". With no separator, lastIndexOf gives -1, so the
     * whole text is appended after the title, repeating it. Any other text is returned unchanged.
     */
    private static String getCause(String cause) {
        if (cause.toLowerCase().contains(UNABLE_TO_READ.getTitle().toLowerCase())) {
            StringBuilder sb = new StringBuilder();
            sb.append(UNABLE_TO_READ.getTitle()).append(" ").append(cause.substring(cause.lastIndexOf(File.separator) + 1));
            return sb.toString();
        }
        return cause;
    }

    /**
     * Returns null for a null throwable or one whose message fails isValid; otherwise it applies
     * the string overload to that message.
     */
    private static String getCause(Throwable e) {
        String actualCause = e != null ? HelperUtil.getExceptionMessage(e) : null;
        if (!StringUtil.isValid(actualCause)) {
            return null;
        }
        return getCause(actualCause);
    }

    /**
     * Builds the same "actualCause" fragment as the three-argument overload, but takes the cause
     * ready-made and never strips HTML; an invalid cause returns the template untouched.
     */
    private static String getMessage(String cause, String message) {
        if (StringUtil.isValid(cause)) {
            StringBuilder sb = new StringBuilder();
            sb.append(" The tool has returned <strong>").append(cause).append("</strong> error.");
            Map<String, Object> inputMap = new HashMap<String, Object>();
            inputMap.put("actualCause", sb.toString());
            return TextBuilder.buildText(message, inputMap);
        }
        return message;
    }

    /**
     * Inverse of getCode for every constant except BAD_HEADER_NEW, since 314 maps to BAD_HEADER.
     * Zero and any unlisted code, such as 999, both give GENERIC_PARSING_ERROR.
     */
    public static ErrorHandler getErrorByCode(int code) {
        if (code == 0) {
            return GENERIC_PARSING_ERROR;
        }
        switch (code) {
            case 300:
                return UNKNOWN_HPROF_VERSION;
            case 301:
                return NOT_HPROF_VERSION;
            case 302:
                return HEAPDUMP_NOT_FOUND;
            case 303:
                return ERROR_PARSING_JAVACORE;
            case 304:
                return ERROR_OPENING_HEAPDUMP;
            case 305:
                return ERROR_PARSING_ANDROID_DUMP;
            case 306:
                return ERROR_PARSING_IBM_DUMP;
            case 307:
                return ERROR_PARSING_PHD_DUMP;
            case 308:
                return NOT_HPROF_VERSION_CHANGED_EXTN_PHD;
            case 309:
                return GENERIC_PARSING_ERROR;
            case 310:
                return IBM_DUMP_NOT_SUPPORTED;
            case 311:
                return INVALID_HPROF_HEADER;
            case 312:
                return UNABLE_TO_READ;
            case 313:
                return NOT_JAVACORE;
            case 314:
                return BAD_HEADER;
            case 315:
                return ERROR_TROUBLESHOOT_REPORT;
            case 316:
                return ERROR_PERFORMANCE_REPORT;
            case 317:
                return ERROR_OOM;
            case 318:
                return INVALID_HEAP_DUMP;
        }
        return ErrorHandler.GENERIC_PARSING_ERROR;
    }

}
