/*
 * Stores finished garbage-collection and thread-dump analyses as report rows through the report
 * DAOs, and keeps a per-user, per-month count of uploads split by product and by web or API
 * channel. Each save method first returns early on the enterprise, hosted, trial and cloud
 * offerings, then on missing users or dashboard and receiver instances, and then inserts one
 * report row. A successful normal save then calls trackUploadCount, which turns the app and report
 * type into four flags and builds a query from them to read the user's tracker row. It then either
 * inserts a fresh row or passes the row to updateCount. The thread-dump paths first fold a list of
 * analysis results into totals, a status, a joined list of action reasons and a flag through
 * ftReportSaverAnalysis, and each save method catches and logs its own exceptions, so callers
 * never see a failure.
 */
package com.renvalor.util;

import com.renvalor.common.dao.ReportUploadTrackerDAO;
import com.renvalor.common.entity.ReportUploadTrackerData;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.Pair;
import com.renvalor.entity.User;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ReportSaverAnalysis;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.framework.entity.Severity;
import com.renvalor.ycrash.entity.m3.M3ActionReasons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportSaver {

    /**
     * Shared by every method here; failures are written to it rather than thrown.
     */
    public static final Logger s_logger = LogManager.getLogger(ReportSaver.class);

    /**
     * Stores one garbage-collection report row, taking its status and pause and throughput figures
     * from the built HTML builders and the analysis result, then counts the upload. All early
     * exits and failures are silent to the caller.
     */
    public static void save(User u, HTMLBuilders hbs, GCAnalysisResult result,
                            String reportLocation, String filename, ReportType reportType,
                            Boolean isNewReport, String origin, HttpServletRequest  request) {
        try {
            // The same offering check opens each save method, so no report rows or upload counts
            // are written on these offerings.
            if  (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() || AppOffering.isTrial() || AppOffering.isYCCloud() ) {
                return;
            }
            // Only a new report is stored and counted; a null Boolean here fails when unboxed and
            // ends in the catch below.
            if (!isNewReport) {
                return;
            }
            // A user id of 0 is handled like a missing user, and nothing is stored.
            if (u == null || u.getUserId() == 0) {
                s_logger.error("Failed to retrieve the user Id. Report will not be saved");
                return;
            }
            if  (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance() ) {
                return;
            }
            // SHORT_DURATION stays when the builders have no verdict (isHappyFace null); true maps
            // to GOOD and false to DETECTED_PROBLEMS.
            ReportStatus status = ReportStatus.SHORT_DURATION;
            if (hbs.isHappyFace != null) {
                status = hbs.isHappyFace ? ReportStatus.GOOD : ReportStatus.DETECTED_PROBLEMS;
            }
            // Throughput comes from the throughput builder, while the two pause figures are
            // computed from the raw result.
            Float throughput = KPIHTMLBuilder.calculateThroughputFloat(hbs.throughputHTMLBuilder);

            Float avgPauseTime = KPIHTMLBuilder.computeAvgLatency(result);
            Float maxPauseTime = KPIHTMLBuilder.computeMaxLatency(result);

            GCLogType gcLogType = GCLogType.getGCLogType(result.getGcLog());
            List<GCProblemType> gcProblems = result.getGCProblems();
            GCReportDAO dao = new GCReportDAO();
            dao.insert(u.getUserId(), filename, reportLocation, reportType, status.getCode(), throughput,
                    avgPauseTime, maxPauseTime, gcLogType, gcProblems, origin, true);

            // Reached only when the insert did not throw, so a failed insert is never counted as
            // an upload.
            trackUploadCount(u, reportType, App.GC_EASY);

        } catch (Exception e) {
            s_logger.error("Failed to store the report: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Keeps one tracker row per user, with a count and last-updated time for each of the four
     * product and channel pairs. The row is created on the first upload and updated afterwards.
     */
    public static void trackUploadCount(User u, ReportType reportType, App app) {
        try {
            // At most one flag can be true, because app matches one case and reportType one value;
            // for example FAST_THREAD with API sets only isFtApiReport.
            boolean isGCWebReport = getGcWebReportType(app,reportType);
            boolean isGCApiReport = getGcApiReportType(app,reportType);
            boolean isFtWebReport = getFtWebReportType(app,reportType);
            boolean isFtApiReport = getFtApiReportType(app,reportType);
            String selectQuery = buildSelectQuery(isGCWebReport, isGCApiReport, isFtWebReport, isFtApiReport);
            ReportUploadTrackerDAO dao = new ReportUploadTrackerDAO();
            // The query reads only the columns of the flagged channel, with the user id bound to
            // its placeholder.
            ReportUploadTrackerData reportUploadTracker = dao.selectReportsByLastUpdatedDate(selectQuery, u.getUserId());
            // No row yet for this user: a new one starts the flagged channel at 1.
            if (reportUploadTracker == null) {
                ReportUploadTrackerData reportUploadTrackerData = setReportData(isGCWebReport, isGCApiReport, isFtWebReport, isFtApiReport, u);
                dao.insert(reportUploadTrackerData);
                return;
            }
            updateCount(isGCWebReport, isGCApiReport, isFtWebReport, isFtApiReport, u, reportUploadTracker);
        } catch (Exception e) {
            s_logger.error("Failed to track upload count: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Builds an UPDATE for the flagged channel's count and last-updated columns, then writes
     * either the stored count plus one or 1 when the previous upload was outside the current
     * month. Errors are logged and the count is left as stored.
     */
    private static void updateCount(boolean isGCWebReport, boolean isGCApiReport, boolean isFtWebReport, boolean isFtApiReport, User u, ReportUploadTrackerData reportUploadTracker) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date lastUpdatedDate = null;
            int uploadCount = 0;
            StringBuilder querryBuilder = new StringBuilder();
            // In a test context a valid injected date string replaces the clock, so tests can
            // control the written last-updated value.
            String formattedDate =  TContext.isTest() ? (StringUtil.isValid(TContext.getDate())?TContext.getDate()  :dateFormat.format(new Date())) : dateFormat.format(new Date());
            querryBuilder.append("UPDATE report_upload_tracker SET ");
            if (isGCWebReport) {
                // Each branch appends the count placeholder, a quoted timestamp literal, and reads
                // the stored date and count of its own channel.
                querryBuilder.append("gc_web_upload_count = ?").append(", gc_web_last_updated = ").append("'").append(formattedDate).append("'");
                // A stored null date counts as now, so that channel keeps counting up instead of
                // restarting at 1.
                lastUpdatedDate = reportUploadTracker.getGcWebLastUpdated() != null ? reportUploadTracker.getGcWebLastUpdated() : new Date();
                uploadCount = reportUploadTracker.getGcWebUploadCount() + 1;
            }
            if (isGCApiReport) {
                querryBuilder.append("gc_api_upload_count = ?").append(", gc_api_last_updated = ").append("'").append(formattedDate).append("'");
                lastUpdatedDate = reportUploadTracker.getGcApiLastUpdated() != null ? reportUploadTracker.getGcApiLastUpdated() : new Date();
                uploadCount = reportUploadTracker.getGcAPIUploadCount() + 1;
            }
            if (isFtWebReport) {
                querryBuilder.append("ft_web_upload_count = ?").append(", ft_web_last_updated = ").append("'").append(formattedDate).append("'");
                lastUpdatedDate = reportUploadTracker.getFtWebLastUpdated() != null ? reportUploadTracker.getFtWebLastUpdated() : new Date();
                uploadCount = reportUploadTracker.getFtWebUploadCount() + 1;
            }
            if (isFtApiReport) {
                querryBuilder.append("ft_api_upload_count = ?").append(", ft_api_last_updated = ").append("'").append(formattedDate).append("'");
                lastUpdatedDate = reportUploadTracker.getFtApiLastUpdated() != null ? reportUploadTracker.getFtApiLastUpdated() : new Date();
                uploadCount = reportUploadTracker.getFtAPIUploadCount() + 1;
            }

            // The user id is a number and is appended directly; the count is the only bound
            // parameter.
            querryBuilder.append(" WHERE user_id = ").append(u.getUserId());
            // In a test context the injected date also replaces the stored date for the month
            // check.
            Date lastUpdatedDateMonth = TContext.isTest() ? (StringUtil.isValid(TContext.getDate()) ? dateFormat.parse(TContext.getDate()) : lastUpdatedDate ) : lastUpdatedDate;
            boolean isCurrentMonthUpload = isCurrentMonthUpload(lastUpdatedDateMonth);
            // The count starts over at 1 when the last upload was in an earlier month
            if (isCurrentMonthUpload) {
                // For example, a stored count of 7 with a last update earlier this month becomes
                // 8.
                new ReportUploadTrackerDAO().updateReportUploadCount(querryBuilder.toString(), uploadCount);
            } else {
                new ReportUploadTrackerDAO().updateReportUploadCount(querryBuilder.toString(), 1);
            }

        } catch (Exception e) {
            s_logger.error("Failed to update report upload count: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns true only when the date falls in the same calendar year and month as now, both read
     * through the default Calendar. The same month in another year returns false, and a null date
     * throws from setTime.
     */
    public static boolean isCurrentMonthUpload(Date lastUpdatedDate) {

        Calendar lastUpdatedCalendar = Calendar.getInstance();
        lastUpdatedCalendar.setTime(lastUpdatedDate);

        int lastUpdatedYear = lastUpdatedCalendar.get(Calendar.YEAR);
        // The +1 on both sides turns the zero-based month into 1 to 12 and does not change the
        // comparison.
        int lastUpdatedMonth = lastUpdatedCalendar.get(Calendar.MONTH) + 1;

        Calendar currentCalendar = Calendar.getInstance();
        int currentYear = currentCalendar.get(Calendar.YEAR);
        int currentMonth = currentCalendar.get(Calendar.MONTH) + 1;
        if (lastUpdatedYear == currentYear && lastUpdatedMonth == currentMonth) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Creates the first tracker row for a user, with the flagged channel's count set to 1 and its
     * last-updated time set. A malformed test date string throws ParseException to
     * trackUploadCount, which logs it.
     */
    private static ReportUploadTrackerData setReportData(boolean isGCWebReport, boolean isGCApiReport, boolean isFtWebReport, boolean isFtApiReport, User u) throws ParseException {
        ReportUploadTrackerData reportUploadTrackerData = new ReportUploadTrackerData();
        reportUploadTrackerData.setUserId(u.getUserId());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Same test-date override as in updateCount, but parsed into a Date here.
        Date date = TContext.isTest() ? (StringUtil.isValid(TContext.getDate()) ? dateFormat.parse(TContext.getDate()) : new Date()) : new Date();
        if (isGCWebReport) {
            reportUploadTrackerData.setGcWebUploadCount(1);
            reportUploadTrackerData.setGcWebLastUpdated(date);
        }
        if (isGCApiReport) {
            reportUploadTrackerData.setGcAPIUploadCount(1);
            reportUploadTrackerData.setGcApiLastUpdated(date);
        }
        if (isFtWebReport) {
            reportUploadTrackerData.setFtWebUploadCount(1);
            reportUploadTrackerData.setFtWebLastUpdated(date);
        }
        if (isFtApiReport) {
            reportUploadTrackerData.setFtAPIUploadCount(1);
            reportUploadTrackerData.setFtApiLastUpdated(date);
        }
        return reportUploadTrackerData;
    }

    /**
     * Lists only the flagged channel's two columns; for example isGCApiReport alone gives SELECT
     * gc_api_upload_count, gc_api_last_updated FROM report_upload_tracker WHERE user_id = ?.
     */
    public static String buildSelectQuery(boolean isGCWebReport, boolean isGCApiReport, boolean isFtWebReport, boolean isFtApiReport) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        if (isGCWebReport) {
            builder.append("gc_web_upload_count, gc_web_last_updated");
        }
        if (isGCApiReport) {
            builder.append("gc_api_upload_count, gc_api_last_updated");
        }
        if (isFtWebReport) {
            builder.append("ft_web_upload_count, ft_web_last_updated");
        }
        if (isFtApiReport) {
            builder.append("ft_api_upload_count, ft_api_last_updated");
        }
        builder.append(" FROM report_upload_tracker WHERE user_id = ?");

        return builder.toString();

    }

    /**
     * True only for GC_EASY with a WEB report; every other app gives false whatever the type.
     */
    public static boolean getGcWebReportType(App app, ReportType reportType) {
        switch (app) {
            case GC_EASY:
                return ReportType.WEB == reportType ? true : false;
            default:
                return false;
        }
    }

    /**
     * True only for GC_EASY with an API report.
     */
    public static boolean getGcApiReportType(App app, ReportType reportType) {
        switch (app) {
            case GC_EASY:
                return ReportType.API == reportType ? true : false;
            default:
                return false;
        }
    }

    /**
     * True only for FAST_THREAD with a WEB report.
     */
    public static boolean getFtWebReportType(App app, ReportType reportType) {
        switch (app) {
            case FAST_THREAD:
                return ReportType.WEB == reportType ? true : false;
            default:
                return false;
        }
    }

    /**
     * True only for FAST_THREAD with an API report.
     */
    public static boolean getFtApiReportType(App app, ReportType reportType) {
        switch (app) {
            case FAST_THREAD:
                return ReportType.API == reportType ? true : false;
            default:
                return false;
        }
    }

    /**
     * Applies the same checks as save but records a garbage-collection report that could not be
     * parsed, with no metrics. It does not touch the upload counts.
     */
    public static void saveError(User u, String reportLocation, String filename, ReportType      reportType,
                                 Boolean isNewReport, String origin) {
        try {
            if  (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() || AppOffering.isTrial() || AppOffering.isYCCloud() ) {
                return;
            }
            if (!isNewReport) {
                return;
            }
            if (u == null || u.getUserId() == 0) {
                s_logger.error("Failed to retrieve the user Id. Report will not be saved");
                return;
            }
            if  (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance() ) {
                return;
            }
            GCReportDAO dao = new GCReportDAO();

            // FAILED_TO_PARSE with all metric arguments null.
            dao.insert(u.getUserId(), filename, reportLocation, reportType, ReportStatus.FAILED_TO_PARSE.getCode(),
                    null, null, null, null, null, origin, true);
            s_logger.info("Saved the report: " + reportLocation);
        } catch (Exception e) {
            s_logger.error("Failed to store the report: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Passes null builders, so the overload below builds them from the result before saving.
     */
    public static void saveAPIReport(GCAnalysisResult result, String reportLocation, String filename,
                                     Boolean isErrorReport, AuthData authData, String origin, GCThreshold      threshold, HttpServletRequest  request) {
        saveAPIReport(null, result, reportLocation, filename, isErrorReport, authData, origin, threshold, request);
    }

    /**
     * Stores a garbage-collection report that arrived through the API, for the user tied to the
     * caller's API access data.
     */
    public static void saveAPIReport(HTMLBuilders hbs, GCAnalysisResult result, String reportLocation, String filename,
                                     Boolean isErrorReport, AuthData authData, String origin, GCThreshold      threshold, HttpServletRequest  request) {
        try {
            if  (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() || AppOffering.isTrial() || AppOffering.isYCCloud() ) {
                return;
            }
            User user = null;
            // Without API access data the user stays null, so save or saveError log a missing user
            // and store nothing.
            if (authData != null && authData.getApiAccessData() != null) {
                user = new User();
                user.setUserId(authData.getApiAccessData().getUserId());
            }
            if (!isErrorReport) {
                // Builders are created only when the caller did not supply them; they are needed
                // for the status and throughput in save.
                if (hbs == null) {
                    hbs = new HTMLBuilders();
                    hbs.build(result, threshold, request);
                }
                // API uploads always count as new reports, so the isNewReport check in save always
                // passes.
                save(user, hbs, result, reportLocation, filename, ReportType.API, true, origin, request);
            } else {
                // Error reports go to saveError and are therefore not added to the upload counts.
                saveError(user, reportLocation, filename, ReportType.API, true, origin);
            }
        } catch (Exception e) {
            s_logger.error("Failed to save the report: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Stores a thread-dump report uploaded through the web, built from all analysis results of the
     * upload, then counts the upload.
     */
    public static void saveFTWEBReports(HttpServletRequest  request, User u, List<AnalysisResult> results, String reportLocation,
                                        String filename, boolean isNewReport) {
        // The finally block logs the elapsed time even on the early returns below.
        long startTime = System.currentTimeMillis();
        try {
            if  (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() || AppOffering.isTrial() || AppOffering.isYCCloud() ) {
                return;
            }
            if (!isNewReport) {
                return;
            }
            if (u == null || u.getUserId() == 0) {
                s_logger.error("Failed to retrieve the user Id. Report will not be saved");
                return;
            }
            if  (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance() ) {
                return;
            }

            // A null result here (offering excluded or analysis failure) makes the next call
            // throw, and the catch logs it, so nothing is inserted or counted.
            ReportSaverAnalysis ftReportSaverAnalysis = ftReportSaverAnalysis(results, request);

            FTReportDAO ftReportDAO = new FTReportDAO();
            // Web uploads pass a null origin.
            ftReportDAO.insert(u.getUserId(), filename, reportLocation, ReportType.WEB,
                    ftReportSaverAnalysis.getStatus().getCode(),
                    ftReportSaverAnalysis.getTotalProblemCount(), ftReportSaverAnalysis.getTotalThreadCount(),
                    ftReportSaverAnalysis.getTotalThreadGroups(), ftReportSaverAnalysis.getTotalThreadDumps(), null,
                    true, ftReportSaverAnalysis.getProblemEffects(), ftReportSaverAnalysis.getIsFM());
            // Counted only after a successful insert.
            trackUploadCount(u, ReportType.WEB, App.FAST_THREAD );

        } catch (Exception e) {
            s_logger.error("Failed to save the fastThread WEB report in ft_report table - " + ExceptionUtil.getDetails(e));
        } finally {
            s_logger.info("saveFTWEBReports took: " + (System.currentTimeMillis()-startTime) + " (ms)");
        }
    }

    /**
     * Folds the analysis results into dump, problem, thread and thread-group totals, a status, a
     * comma-joined list of action reasons and a flag from isFM. It returns null on the excluded
     * offerings or on any exception.
     */
    public static ReportSaverAnalysis ftReportSaverAnalysis(List<AnalysisResult> results, HttpServletRequest  request) {
        try {
            if  (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() || AppOffering.isTrial() || AppOffering.isYCCloud() ) {
                return null;
            }

            int totalThreadDumps = 0;
            int totalProblemCount = 0;
            int totalThreadCount = 0;
            int totalThreadGroups = 0;
            List<Severity> severities = new ArrayList<>();
            // A TreeSet keeps each reason once, in its natural order, so the joined text has no
            // duplicates.
            Set<M3ActionReasons> m3ActionReasons = new TreeSet<>();
            // el0 gathers every severity (duplicates kept, as isFM counts warnings) and el1 the
            // distinct action reasons.
            Pair<List<Severity>, Set<M3ActionReasons>> totalEffects = new Pair(severities, m3ActionReasons);
            Boolean isThreadDumpShortCircuting = Boolean.FALSE;

            for (AnalysisResult result : results) {
                // The loop stops at the first short-circuiting result; that result and any after
                // it add nothing to the totals.
                if (result.isShortCircuitingResult()) {
                    isThreadDumpShortCircuting = Boolean.TRUE;
                    break;
                }

                // Each getter returns 0 on its own failure, so one bad result lowers the totals
                // instead of aborting the fold.
                totalProblemCount += getProblemCount(result, request);
                totalThreadCount += getThreadCount(result);
                totalThreadGroups += getThreadGroups(result);

                ProblemPrinter pp = result.getHtmlContent().getPc();
                // Problems and warnings are both added to the same pair, which getProblemEffects
                // fills in place.
                totalEffects = getProblemEffects(result, pp.getProblemCountMap(),totalEffects);
                totalEffects = getProblemEffects(result, pp.getWarningCountMap(),totalEffects);

            }

            // One dump is subtracted when a short-circuiting result was met; for example, four
            // results with a short-circuit give 3 dumps, wherever that result sits.
            totalThreadDumps = isThreadDumpShortCircuting ? (results.size()-1) : results.size();
            // Only problem counts decide the status; warnings alone still give GOOD.
            ReportStatus status = (totalProblemCount > 0) ? ReportStatus.DETECTED_PROBLEMS : ReportStatus.GOOD;
            // Note that the joining step may remove THREAD_DUMP from the gathered set.
            String problemEffects = toString(totalEffects.el1);

            Boolean isFM = isFM(totalEffects.el0, totalThreadDumps);

            return new ReportSaverAnalysis(totalThreadDumps, totalProblemCount, totalThreadCount, totalThreadGroups,
                    status, problemEffects, isFM);
        } catch (Exception e) {
            s_logger.error("Failed at ftReportSaverAnalysis" + ExceptionUtil.getBriefDetails(e));
            return null;
        }
    }

    /**
     * Returns true when any severity is FATAL or DANGER, or when the warning count is at most
     * twice the dump count. Null or empty input gives false.
     */
    private static boolean isFM(List<Severity> severities, int dumpCount) {

        if (severities == null || severities.size() == 0){
            return Boolean.FALSE;
        }

        int warningCount = 0;

        // The first FATAL or DANGER returns at once; other severities only add to the warning
        // count or are ignored.
        for (Severity severity : severities) {
            switch (severity) {
                case FATAL:
                case DANGER:
                    return Boolean.TRUE;
                case WARNING:
                    warningCount = warningCount + 1;
            }
        }

        // For example, 2 dumps with 5 warnings gives 4 >= 5, false; with 3 warnings it gives true,
        // and with no warnings at all it is true.
        if (dumpCount * 2 >= warningCount) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Joins the reasons' texts with ", " in set order, returning an empty string for null or empty
     * input and whatever was joined so far if an exception occurs.
     */
    private static String toString(Set<M3ActionReasons> m3ActionReasons) {
        StringBuilder builder = new StringBuilder();
        try {
            if (m3ActionReasons == null || m3ActionReasons.size() == 0) {
                return builder.toString();
            }

            // THREAD_DUMP is kept only when it is the sole reason; otherwise it is removed from
            // the caller's set itself.
            if (m3ActionReasons.size() != 1) {
                m3ActionReasons.remove(M3ActionReasons.THREAD_DUMP);
            }
            for (M3ActionReasons m3ActionReason : m3ActionReasons) {
                if (m3ActionReason == null) {
                    continue;
                }
                // The separator goes before every entry except the first.
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(m3ActionReason.getReason());
            }
        } catch (Exception e) {
            s_logger.error("Failed to build String: " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Reads the problem counter kept by the result's problem printer, or 0 if any part of that
     * chain fails.
     */
    public static int getProblemCount(AnalysisResult result, HttpServletRequest  request) {
        try {
            ProblemPrinter pp = result.getHtmlContent().getPc();
            return pp.getProblemCounter();
        } catch (Exception e) {
            s_logger.error("Failed to get problem count to save fastThread report in ft_report table - "
                    + ExceptionUtil.getDetails(e));
            return 0;
        }
    }

    /**
     * Adds every description's severity and action reason from one count map into the given pair
     * and returns that same pair. If an exception occurs partway, the entries added so far stay,
     * and the rest of the map is skipped.
     */
    public static Pair<List<Severity>, Set<M3ActionReasons>> getProblemEffects(AnalysisResult result, Map<Pattern.Effect, List<ProblemCountDescription>> problemCountMap, Pair<List<Severity>, Set<M3ActionReasons>> totalEffects) {
        try {
            for (Pattern.Effect effect : problemCountMap.keySet()) {
                List<ProblemCountDescription> pcds = problemCountMap.get(effect);
                for (ProblemCountDescription pcd : pcds) {
                    totalEffects.el0.add(pcd.getSeverity());
                    totalEffects.el1.add(pcd.getPattern().getM3ActionReason());
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to get problem count to save fastThread report in ft_report table - "
                    + ExceptionUtil.getDetails(e));
        }
        return totalEffects;
    }

    /**
     * Number of threads in the result's dump, or 0 if any step fails.
     */
    public static int getThreadCount(AnalysisResult result) {
        try {
            return result.getThreadDump().getThreads().size();
        } catch (Exception e) {
            s_logger.error("Failed to get total thread count to save fastThread report in ft_report table - "
                    + ExceptionUtil.getDetails(e));
            return 0;
        }
    }

    /**
     * Counts the groups built from the result; since buildThreadGroups catches its own errors, a
     * failure there shows as a short count rather than 0.
     */
    public static int getThreadGroups(AnalysisResult result) {
        try {
            List<com.renvalor.fastthread.api.pojo.ThreadGroup> threadGroups = buildThreadGroups(result);
            return threadGroups.size();
        } catch (Exception e) {
            s_logger.error("Failed to get thread groups count to save fastThread report in ft_report table - "
                    + ExceptionUtil.getDetails(e));
            return 0;
        }
    }

    /**
     * Turns each SameTypeThreads into a pojo group holding its type and thread count, returning an
     * empty list when the result has no groups.
     */
    private static List<com.renvalor.fastthread.api.pojo.ThreadGroup> buildThreadGroups(AnalysisResult result) {
        List<com.renvalor.fastthread.api.pojo.ThreadGroup> threadGroupList = new ArrayList<>();
        try {
            List<SameTypeThreads> sourceThreadGroups = result.getThreadGroups();
            if (sourceThreadGroups == null || sourceThreadGroups.size() == 0) {
                return threadGroupList;
            }
            // On an exception the groups built before it are still returned.
            for (SameTypeThreads sourceThreadGroup : sourceThreadGroups) {
                int targetSize = sourceThreadGroup.getThreads().size();
                com.renvalor.fastthread.api.pojo.ThreadGroup threadStateCount = new com.renvalor.fastthread.api.pojo.ThreadGroup();
                threadStateCount.setThreadCount(targetSize);
                threadStateCount.setGroup(sourceThreadGroup.getType());
                threadGroupList.add(threadStateCount);
            }
        } catch (Exception e) {
            s_logger.error("Failed to build thread groups to save fastThread report in ft_report table - "
                    + ExceptionUtil.getDetails(e));
        }
        return threadGroupList;
    }

    /**
     * Stores a thread-dump report that arrived through the API, for the user tied to the API
     * access data, or records a parse failure when isErrorReport is true.
     */
    public static void saveFTAPIReport(HttpServletRequest  request, List<AnalysisResult> results, String reportLocation,
                                       String filename, String origin, AuthData authData, Boolean isErrorReport) {
        try {
            if  (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() || AppOffering.isTrial() || AppOffering.isYCCloud() ) {
                return;
            }
            User user = null;
            if (authData != null && authData.getApiAccessData() != null) {
                user = new User();
                user.setUserId(authData.getApiAccessData().getUserId());
            }
            // This branch has no isNewReport flag to test and no zero-id check of its own; a null
            // user makes getUserId throw, and the outer catch logs it.
            if (!isErrorReport) {
                if  (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance() ) {
                    return;
                }
                // A null analysis also throws at the insert, and the catch logs it, so nothing is
                // stored or counted.
                ReportSaverAnalysis ftReportSaverAnalysis = ftReportSaverAnalysis(results, request);

                FTReportDAO ftReportDAO = new FTReportDAO();
                ftReportDAO.insert(user.getUserId(), filename, reportLocation, ReportType.API,
                        ftReportSaverAnalysis.getStatus().getCode(),
                        ftReportSaverAnalysis.getTotalProblemCount(), ftReportSaverAnalysis.getTotalThreadCount(),
                        ftReportSaverAnalysis.getTotalThreadGroups(), ftReportSaverAnalysis.getTotalThreadDumps(), origin,
                        true, ftReportSaverAnalysis.getProblemEffects(), ftReportSaverAnalysis.getIsFM());
                trackUploadCount(user, ReportType.API, App.FAST_THREAD );
            } else {
                // Error reports are passed as new, so saveFTError applies only its user and
                // instance checks.
                saveFTError(user, reportLocation, filename, ReportType.API, true, origin);
            }
        } catch (Exception e) {
            s_logger.error("Failed to save fastThread API report in ft_report table - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Records a thread-dump report that failed to parse, with zero counts, no action reasons and
     * the flag false, after the usual offering, new-report, user and instance checks. It does not
     * change the upload counts.
     */
    public static void saveFTError(User user,  String reportLocation, String filename, ReportType reportType,
                                   Boolean isNewReport, String origin) {
        try {
            if  (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() || AppOffering.isTrial() || AppOffering.isYCCloud() ) {
                return;
            }
            s_logger.info("saveFTError invoked...");
            // The DAO is created before the checks below, but it is used only for the insert.
            FTReportDAO ftReportDAO = new FTReportDAO();
            s_logger.info("isNewReport - "+isNewReport);
            if (!isNewReport) {
                return;
            }
            if (user == null || user.getUserId() == 0) {
                s_logger.error("Failed to retrieve the user Id. fastThread report will not be saved in ft_report table");
                return;
            }
            if  (CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance() ) {
                return;
            }
            // FAILED_TO_PARSE with every count 0, null effects and the flag false.
            ftReportDAO.insert(user.getUserId(), filename, reportLocation, reportType, ReportStatus.FAILED_TO_PARSE.getCode(),
                    0, 0, 0, 0, origin, true, null, Boolean.FALSE);
            s_logger.info("Inserted record in ft_report table");
        } catch (Exception e) {
            s_logger.error("Failed to insert error in ft_report table - " + ExceptionUtil.getDetails(e));
        }
    }
}
