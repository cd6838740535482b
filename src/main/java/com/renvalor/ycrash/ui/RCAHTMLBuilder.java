/*
 * Static helpers that turn a YCrashResult and the current servlet request into HTML fragments and
 * display strings for an RCA report page. App and device summaries come from the ProblemPrinter's
 * problem and warning content. The variants that take discard settings first run
 * ReportBuilder.processAppArtifacts, or read stored device RCA JSON lines and filter each
 * statement through DiscardEngine. They report how many issues were emitted through a
 * caller-supplied AtomicInteger. CPU and memory figures come from the top table row keyed by the
 * metadata process id when a top result exists, otherwise from the notes. Most metadata and time
 * accessors catch exceptions and fall back to placeholder constants such as NO_DATA or N_A.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.DeviceRCA;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.discard.DiscardSettings;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.orchestrator.DeviceReportAnalyzer;
import com.renvalor.ycrash.orchestrator.DiscardEngine;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.DashboardCompareReportHTMLBuilder;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RCAHTMLBuilder {

    private static final Logger s_logger = LogManager.getLogger(RCAHTMLBuilder.class);

    public static final String NO_CONTENT = "";
    public static final String NO_CONTENT_HYPHEN = "-";
    public static final String NO_APP_ISSUES = "No Major Application Issues are Found!";
    public static final String NO_DEVICE_ISSUES = "No Major Device Issues are Found!";
    public static final String TIME_PREFIX = "0";
    public static final String COLON =   ":";
    public static final String NO_DATA = "No data";
    public static final String EMPTY_STRING = "";
    public static final String N_A = "n/a";

    /**
     * Request parameter name read by isOnlyHeap.
     */
    public static final String ONLY_HEAP_PARAM = "onlyHeap";


    /**
     * True only when an RCA report exists and at least one of its app problem or warning count
     * maps is non-empty. Any exception, for example from a null map, is logged and the result is
     * false.
     */
    public static boolean isAppSummaryPresent(YCrashResult ycResult) {
        try {
            if (ycResult == null || ycResult.getRcaReport() == null) {
                return Boolean.FALSE;
            }
            if (ycResult.getRcaReport().getProblemCountMap().size() == 0 && ycResult.getRcaReport().getWarningCountMap().size() == 0) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to build isAppSummaryPresent(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Sums the list sizes across all effects; for example {A: [x, y], B: [z]} gives 3. Null or
     * empty maps give 0, but a null list value throws, because nothing here catches it.
     */
    public static int getIssuesCount(Map<Pattern.Effect, List<ProblemCountDescription>> issues) {
        int count = 0;
        if (issues == null || issues.size() == 0) {
            return 0;
        }
        for (Map.Entry<Pattern.Effect, List<ProblemCountDescription>> issue : issues.entrySet()) {
            count += issue.getValue().size();
        }
        return count;
    }

    /**
     * Appends problem content before warning content, skipping either part when its builder is
     * null. When there is nothing to report, a single "no issues" list item is returned instead.
     */
    public static String buildAppSummary(YCrashResult ycResult) {
        try {
            if (!isAppSummaryPresent(ycResult)) {
                return "<li>" + NO_APP_ISSUES + "</li>";
            }
            ProblemPrinter rcaReport = ycResult.getRcaReport();
            StringBuilder builder = new StringBuilder();
            StringBuilder problemContent = rcaReport.buildAppProblemSummary();
            if (problemContent != null) {
                builder.append(problemContent);
            }
            StringBuilder warningContent = rcaReport.buildAppWarningSummary();
            if (warningContent != null) {
                builder.append(warningContent);
            }

            String content = builder.toString();
            // The last "<hr/>" is replaced with NO_CONTENT, so no separator trails the final
            // entry.
            return TextUtil.replaceLastStringOccurance(content, "<hr/>", NO_CONTENT);
        } catch (Exception e) {
            s_logger.error("Build RCA Summary: " + ExceptionUtil.getDetails(e));
        }
        return NO_CONTENT;
    }


    /**
     * processAppArtifacts runs before the presence check, so the check and the summaries see the
     * report as that call leaves it. On the no-issues path and on exceptions problemCount is left
     * untouched.
     */
    public static String buildAppSummary(YCrashResult ycResult, HttpServletRequest request, AtomicInteger problemCount,
                                         DiscardSettings discardRules, Set<String> discardedStaements,
                                         HashMap<String, Severity> discardedIssues) {
        try {
            ReportBuilder.processAppArtifacts(ycResult, request, discardRules, discardedStaements, discardedIssues);
            if (!isAppSummaryPresent(ycResult)) {
                return "<li>" + NO_APP_ISSUES + "</li>";
            }
            ProblemPrinter rcaReport = ycResult.getRcaReport();
            StringBuilder builder = new StringBuilder();
            StringBuilder problemContent = rcaReport.buildAppProblemSummary();
            if (problemContent != null) {
                builder.append(problemContent);
            }
            StringBuilder warningContent = rcaReport.buildAppWarningSummary();
            if (warningContent != null) {
                builder.append(warningContent);
            }
            // set overwrites any earlier value with the total number of problem entries plus
            // warning entries, for example 2 problems and 3 warnings give 5.
            problemCount.set(getIssuesCount(rcaReport.getProblemCountMap()) + getIssuesCount(rcaReport.getWarningCountMap()));
            String content = builder.toString();
            return TextUtil.replaceLastStringOccurance(content, "<hr/>", NO_CONTENT);
        } catch (Exception e) {
            s_logger.error("Build RCA Summary: " + ExceptionUtil.getDetails(e));
        }
        return NO_CONTENT;
    }


    /**
     * Same test as isAppSummaryPresent, but on the device problem and warning count maps.
     */
    public static boolean isDeviceSummaryPresent(YCrashResult ycResult) {
        try {
            if (ycResult == null || ycResult.getRcaReport() == null) {
                return Boolean.FALSE;
            }
            if (ycResult.getRcaReport().getDeviceProblemCountMap().size() == 0 &&
                    ycResult.getRcaReport().getDeviceWarningCountMap().size() == 0) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to build isAppSummaryPresent(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }



    /**
     * Fallback device path used by buildDeviceSummary when no stored RCA record exists.
     * processDeviceArtifacts runs first so the device maps are filled before the presence check.
     * The trailing "<hr/>" is not stripped here; the caller strips it.
     */
    public static String buildOldReportDeviceSummary(HttpServletRequest request, YCrashResult ycResult, AtomicInteger problemCount) {
        try {
            DeviceReportAnalyzer.processDeviceArtifacts(request, ycResult);
            if (!isDeviceSummaryPresent(ycResult)) {
                return "<li>" + NO_DEVICE_ISSUES + "</li>";
            }
            ProblemPrinter rcaReport = ycResult.getRcaReport();
            StringBuilder builder = new StringBuilder();
            StringBuilder problemContent = rcaReport.buildDeviceProblemSummary();
            if (problemContent != null) {
                builder.append(problemContent);
            }
            StringBuilder warningContent = rcaReport.buildDeviceWarningSummary();
            if (warningContent != null) {
                builder.append(warningContent);
            }
            problemCount.set(getIssuesCount(rcaReport.getDeviceProblemCountMap()) + getIssuesCount(rcaReport.getDeviceWarningCountMap()));
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Build RCA Summary: " + ExceptionUtil.getDetails(e));
        }
        return NO_CONTENT;
    }

    /**
     * Computes the RCA storage directory and the crash record path inside it. When that record
     * exists, each non-blank line is parsed as a DeviceRCA and its danger statements, then its
     * warning statements, are rendered through buildSummary. Otherwise the old ProblemPrinter path
     * is used. In the stored path problemCount is only incremented, so the caller's starting value
     * is added to; the fallback path sets it instead.
     */
    public static String buildDeviceSummary(HttpServletRequest request, YCrashResult ycResult, AtomicInteger problemCount,
                                            DiscardSettings discardRules, Set<String> discardStatements,
                                            HashMap<String, Severity> discardedIssues) {
        try {
            String problemStatements = null;
            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);

            String storageFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir,
                    YCrashDataType.RCA, storeMan.separator(), request);
            // The storage path is recorded before branching because time() and date() later derive
            // the report time from it.
            ycResult.setStoragePath(storageDir.toString());
            if(storeMan.doesFileExist(storageFilePath)){
                List<String> contents = storeMan.read(storageFilePath);
                if (contents == null || contents.size() == 0) {
                    return "<li>" + NO_DEVICE_ISSUES + "</li>";
                }
                StringBuilder builder = new StringBuilder();
                String appName =  appName(ycResult, request);
                for (String content : contents) {
                    if (!StringUtil.isValid(content)) {
                        continue;
                    }
                    // A malformed JSON line throws, which abandons the whole summary and returns
                    // NO_CONTENT through the catch below.
                    DeviceRCA rca = new Gson().fromJson(content, DeviceRCA.class);
                    buildSummary(builder, rca.getDangerStatements(), Severity.DANGER, problemCount, discardRules, appName, discardStatements, discardedIssues, request);
                    buildSummary(builder, rca.getWarningStatements(), Severity.WARNING, problemCount, discardRules, appName, discardStatements, discardedIssues, request);
                }
                problemStatements = builder.toString();
                // Every emitted item carries well over 10 characters of fixed markup. Output this
                // short therefore means every statement was discarded or missing, and it is shown
                // as "no issues".
                if(problemStatements.length() < 10){
                    return "<li>" + NO_DEVICE_ISSUES+ "</li>";
                }
            }else{
                problemStatements = buildOldReportDeviceSummary(request, ycResult, problemCount);
            }
            return TextUtil.replaceLastStringOccurance(problemStatements, "<hr/>", NO_CONTENT);
        } catch (Exception e) {
            s_logger.error("Build RCA Summary: " + ExceptionUtil.getDetails(e));
        }
        return NO_CONTENT;
    }

    /**
     * Appends one list item per statement that DiscardEngine.canDisplayError accepts and
     * increments problemCount once per appended item. Rejected statements add nothing and do not
     * count.
     */
    private static void buildSummary(StringBuilder builder, List<String> summary, Severity severity,
                                     AtomicInteger problemCount,
                                     DiscardSettings discardRules, String appName, Set<String> discardStatements,
                                     HashMap<String, Severity> discardedIssues, HttpServletRequest request){
        if(summary == null || summary.size() == 0) return;
        StringBuilder sridBuilder = new StringBuilder();
        // The share id is read once per call and URL-encoded, so "a b" becomes "srId=a+b". It is
        // then appended to links inside each statement.
        String shareId = request.getParameter("srId");
        if (StringUtil.isValid(shareId)) {
            sridBuilder.append("srId").append("=").append(encodeQueryValue(shareId));
        }
        for (String statement : summary) {
            if(!DiscardEngine.canDisplayError(statement, discardRules, appName,
                    discardStatements, severity, discardedIssues)){
                continue;
            }
            // DANGER maps to "issue-error", WARNING to "issue-warning", and any other severity to
            // "issue-fatal".
            String severityIssue = severity.equals(Severity.DANGER) ? "issue-error" : severity.equals(Severity.WARNING) ? "issue-warning" : "issue-fatal";
            builder.append("<li class= "+severityIssue+"> ").append("<div class=\"line-container\">").append("<p>").append(RCAReportItemFactoryYC.appendYCParamsInHref(statement, sridBuilder.toString())).append("</p>").append("</div>").append("</li>");
            problemCount.incrementAndGet();
        }
    }

    /**
     * Without a top result, the notes CPU value is divided by the CPU count, so 200 with 4 CPUs
     * gives 50; a count of 0 returns the raw value. With a top result, the CPU of the table row
     * for the metadata process id is returned unscaled. A null notes CPU gives 0, and any
     * exception, such as a non-numeric process id, is logged and also gives 0.
     */
    public static float getCPUPercentage(YCrashResult ycResult) {
        try {
            if (ycResult.getTopResult() == null) {
                Float cpu = ycResult.getNotes().getCPU();
                if (cpu == null) return 0.0f;
                return (ycResult.getMetaData().getCpuCount() != 0) ? (cpu / ycResult.getMetaData().getCpuCount()) : cpu;
            } else {
                if (ycResult.getMetaData() == null || ycResult.getTopResult() == null) {
                    return 0.0f;
                }
                return ycResult.getTopResult().getTable().get(Long.parseLong(ycResult.getMetaData().getProcessId())).getCpu();
            }
        } catch (Exception e) {
            s_logger.error("Failed to build CPU percentage: " + ExceptionUtil.getDetails(e));
        }
        return 0.0f;
    }

    /**
     * Same source choice as getCPUPercentage, but the notes memory value is returned unscaled. A
     * missing value or any exception gives 0.
     */
    public static float getMemoryPercentage(YCrashResult ycResult) {
        try {
            if (ycResult.getTopResult() == null) {
                Float memory = ycResult.getNotes().getMemory();
                if (memory == null) return 0.0f;
                return memory;
            } else {
                if (ycResult.getMetaData() == null || ycResult.getTopResult() == null) {
                    return 0.0f;
                }
                return ycResult.getTopResult().getTable().get(Long.parseLong(ycResult.getMetaData().getProcessId())).getMemory();
            }
        } catch (Exception e) {
            s_logger.error("Failed to build memory percentage: " + ExceptionUtil.getDetails(e));
        }
        return 0.0f;
    }

    /**
     * Returns a formatted byte size, not a percentage. Either the notes memory value or the top
     * row memory is cast to long, dropping any fraction, and passed to BytesFormatter. A null
     * notes memory throws and ends in NO_DATA_CELL.
     */
    public static String getWinMemoryPercentage(YCrashResult ycResult) {
        try {
            if (ycResult.getTopResult() == null) {
                return BytesFormatter.toStringInputInBytes((long)ycResult.getNotes().getMemory().floatValue());
            } else {
                if (ycResult.getMetaData() == null || ycResult.getTopResult() == null) {
                    return DashboardCompareReportHTMLBuilder.NO_DATA_CELL.toString();
                }
                return BytesFormatter.toStringInputInBytes((long) ycResult.getTopResult().getTable().get(Long.
                        parseLong(ycResult.getMetaData().getProcessId())).getMemory());
            }
        } catch (Exception e) {
            s_logger.error("Failed to build memory percentage: " + ExceptionUtil.getDetails(e));
        }
        return DashboardCompareReportHTMLBuilder.NO_DATA_CELL.toString();
    }

    /**
     * Whenever metadata exists, its host name replaces the "de" request parameter, even when that
     * host name is null. N_A is returned only when an exception occurs.
     */
    public static String deviceName(YCrashResult result, HttpServletRequest request){
        try {
            String deviceName = request.getParameter("de");
            if(result.getMetaData() != null){
                deviceName = result.getMetaData().getHostName();
            }
            return deviceName;
        }catch (Exception e){}
        return N_A;
    }

    /**
     * The metadata app name wins only when StringUtil.isValid accepts it; otherwise the "app"
     * request parameter is used. That parameter may itself be null.
     */
    public static String appName(YCrashResult result, HttpServletRequest request){
        try {
            String appName = request.getParameter("app");
            if(result.getMetaData() != null){
                appName = StringUtil.isValid(result.getMetaData().getAppName()) ? result.getMetaData().getAppName() : appName;
            }
            return appName;
        }catch (Exception e){}
        return N_A;
    }

    /**
     * Strips the "java version " text, so "java version 1.8.0" becomes "1.8.0"; replace removes
     * every occurrence, not just a leading one.
     */
    public static String javaVersion(YCrashResult result) {
        try {
            if (result.getMetaData() == null) {
                return NO_DATA;
            }
            return StringUtil.isValid(result.getMetaData().getJavaVersion()) ?
                    result.getMetaData().getJavaVersion().replace("java version ", "") : NO_DATA;
        } catch (Exception e) {
        }
        return NO_DATA;
    }

    public static String whoami(YCrashResult result) {
        try {
            if (result.getMetaData() == null) {
                return NO_DATA;
            }
            return StringUtil.isValid(result.getMetaData().getWhoami()) ?
                    result.getMetaData().getWhoami() : NO_DATA;
        } catch (Exception e) {
        }
        return NO_DATA;
    }

    /**
     * Strips every "OS Name: " occurrence from the OS version, falling back to NO_DATA.
     */
    public static String osVersion(YCrashResult result) {
        try {
            if (result.getMetaData() == null) {
                return NO_DATA;
            }
            return StringUtil.isValid(result.getMetaData().getOSVersion()) ?
                    result.getMetaData().getOSVersion().replace("OS Name: ", "") : NO_DATA;
        } catch (Exception e) {
        }
        return NO_DATA;
    }

    /**
     * Builds a "live" anchor to the action history page with app, JVM (the "de" parameter plus "-"
     * plus the process id), a timestamp range, and timezone, all URL-encoded. The range is
     * getTimeStampByTimeZone(180, ...) then "to" then getTimeStampByTimeZone(0, ...). The whole
     * string is computed before the single append, so an exception such as null metadata leaves
     * the builder empty and returns an empty string.
     */
    public static String buildM3Hyperlink(YCrashResult result, HttpServletRequest request){
        StringBuilder builder = new StringBuilder();
        try {
            MetaData metadata = result.getMetaData();
            builder.append("<a class=\"info-link hyperlink\" href=\"yc-m3-action-history.jsp?app=" + encodeQueryValue(metadata.getAppName()) + "&JVM=" + encodeQueryValue(request.getParameter("de") + "-" + metadata.getProcessId()) + "&ts=" +
                    encodeQueryValue(M3LandingPageHTMLBuilder.getTimeStampByTimeZone(180, CodecUtil.base64Encode(metadata.getTimezoneId()), Boolean.FALSE) + "to" + M3LandingPageHTMLBuilder.getTimeStampByTimeZone(0, CodecUtil.base64Encode(metadata.getTimezoneId()), Boolean.FALSE)) +
                    "&timezone=" + encodeQueryValue(metadata.getTimezoneId()) + "\" target=\"_blank\">live</a>");
        } catch (Exception e){
        }
        return builder.toString();
    }

    /**
     * String.valueOf turns null into the text "null" instead of throwing. UTF-8 is a charset every
     * Java platform must support, so the catch branch is not expected to run.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return EMPTY_STRING;
        }
    }


    /**
     * Prefers the metadata timestamp. An invalid timestamp, or any exception such as null metadata
     * or a malformed stamp, falls back to the time derived from the storage path.
     */
    public static String time(StoreMan storeMan, YCrashResult result){
        try {
            if(StringUtil.isValid(result.getMetaData().getTimeStamp())){
                return formatTime(result.getMetaData().getTimeStamp(), result.getMetaData().getTimeZone());
            }else {
                return timeFromStoragePath(storeMan, result);
            }
        }catch (Exception e){
            return timeFromStoragePath(storeMan, result);
        }
    }

    /**
     * Expects "YYYY-MM-DD" then "T" then a dash-separated time, for example month 03, day 05 and
     * time "14-07-09" with zone "UTC". In an English default locale that gives "14:07:09 UTC Mar'
     * 05". Nothing is caught here, so a stamp without "T" throws to the caller.
     */
    public static String formatTime(String timeStamp, String timezone){
        String[] timeDate = timeStamp.split("T");
        String[] date = timeDate[0].split("-");
        StringBuilder formateTime = new StringBuilder();
        formateTime.append(timeDate[1].replace("-", ":"))
                .append(" ").append(StringUtil.isValid(timezone) ? (timezone + " ") : EMPTY_STRING) //loading timezone
                .append(new DateFormatSymbols().getShortMonths()[Integer.valueOf(date[1]) - 1] + "' " + date[2]);
        return formateTime.toString();
    }


    /**
     * Splits the WhereWhenWho ts on "-" and left-pads single-digit parts, so "9-5-30" becomes
     * "09:05:30". A null timezone is omitted; null metadata or any parse failure yields N_A.
     */
    private static String timeFromStoragePath(StoreMan storeMan, YCrashResult result) {
        try {
            String storagePath = result.getStoragePath();
            WhereWhenWho www = storeMan.generateWWW(storagePath, false);
            StringBuilder timeBuilder = new StringBuilder();
            String[] ts = www.ts.split("-");
            timeBuilder.append((ts[0].length() > 1 ? ts[0] : TIME_PREFIX + ts[0]) + COLON + (ts[1].length() > 1 ? ts[1] : TIME_PREFIX + ts[1])
                    + COLON + (ts[2].length() > 1 ? ts[2] : TIME_PREFIX + ts[2]))
                    .append(" ").append(result.getMetaData().getTimeZone() != null ? result.getMetaData().getTimeZone() + " ": "") //loading timezone
                    .append(new DateFormatSymbols().getShortMonths()[Integer.valueOf(www.mm)-1]+ "' " + www.dd);
            return timeBuilder.toString();
        } catch (Exception e) {}
        return N_A;
    }

    /**
     * Month and day only, taken from the storage path; mm "3" with dd "7" gives "Mar' 7", and the
     * day is not padded. Any failure yields an empty string.
     */
    public static String date(StoreMan storeMan, YCrashResult result){
        try {
            String storagePath = result.getStoragePath();
            WhereWhenWho www = storeMan.generateWWW(storagePath, false);
            return new DateFormatSymbols().getShortMonths()[Integer.valueOf(www.mm)-1]+ "' " + www.dd;
        }catch (Exception e) { }
        return EMPTY_STRING;
    }

    /**
     * Boolean.valueOf is true only for "true", ignoring case; any other value or an absent
     * parameter gives false.
     */
    public static boolean isOnlyHeap(HttpServletRequest request){
        try {
            String param = request.getParameter(ONLY_HEAP_PARAM);
            if (StringUtil.isValid(param)) {
                return Boolean.valueOf(param);
            }
        }catch (Exception e){
            s_logger.error("Failed to check whether request came only for heap dump - " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
}
