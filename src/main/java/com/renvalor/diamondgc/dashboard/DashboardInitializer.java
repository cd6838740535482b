/*
 * Seeds a user's dashboard with sample reports: init writes six fixed GC reports through
 * GCReportDAO, and initFastThread writes four fixed thread reports through FTReportDAO. Each
 * method does this only when that user's existing list comes back empty. Within a call, one
 * Calendar is shared, and subtractDays moves it backwards in place, so later samples get
 * progressively older timestamps. Any exception, including one from a null user, is caught and
 * logged, and rows already inserted are kept.
 */
package com.renvalor.diamondgc.dashboard;

import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.User;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardInitializer {
    private static final Logger s_logger = LogManager.getLogger(DashboardInitializer.class);

    public static void init(User user) {
        try {
            GCReportDAO dao = new GCReportDAO();
            List<GCReport> gcReports = dao.selectAllReportsByUserId(user.getUserId());
            // A null list or any existing report skips seeding, so repeated calls never duplicate
            // the samples; only an empty list lets the inserts run.
            if (gcReports == null || gcReports.size() > 0) return;

            // Starts at the current time; each subtractDays call below shifts this same object
            // backwards, so the offsets add up rather than each counting from now.
            Calendar calendar = Calendar.getInstance();

            dao.insert(user.getUserId(), "Sample_G1_GC.log",
                    "shared/2017/11/4/----perf_seda_141_G1_400mb_gc.zip--4-32-13-ALL_PRIVILEAGES",
                    ReportType.WEB, ReportStatus.GOOD.getCode(), 99.919f, 35f, 990f, GCLogType.G1, null, null, calendar.getTime(), true);

            List<GCProblemType> problems  = new ArrayList<>();
            problems.add(GCProblemType.MEMORY_LEAK);
            problems.add(GCProblemType.LONG_PAUSE);
            // The subtractDays call moves the shared calendar to now minus 2 days and 1024
            // seconds; that becomes this report's date and the base for the next shift.
            dao.insert(user.getUserId(), "Sample_memory_leak_GC.log",
                    "shared/2017/01/28/--3.perfectMemorLeak-1--19-33-13-ALL_PRIVILEAGES",
                    ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 99.303f, 2350f, 19030f, GCLogType.OTHER, problems, null, subtractDays(calendar, 2, 1024), true);

            // Builds on the previous shift: now minus 2 days 1024 s, minus 1 day 1807 s, gives now
            // minus 3 days 2831 s. The CMS and long-pause samples both use this date.
            Date secondDate = subtractDays(calendar, 1, 1807);
            problems  = new ArrayList<>();
            problems.add(GCProblemType.LONG_PAUSE);
            dao.insert(user.getUserId(), "Sample_CMS_GC.log",
                    "shared/2017/11/4/--sample-cms--23-6-14-ALL_PRIVILEAGES",
                    ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 98.984f, 483f, 74090f, GCLogType.CMS, problems, null, secondDate, true);

            problems  = new ArrayList<>();
            problems.add(GCProblemType.LONG_PAUSE);
            dao.insert(user.getUserId(), "Sample_long_GC.log",
                    "shared/2017/12/23/--enclosed_snapshot_no_queries_less_threads6.log-15-49-24--18-45-38-ALL_PRIVILEAGES",
                    ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 49.688f, 2587f, 50300f, GCLogType.G1, problems, null, secondDate, true);

            // Shifts the calendar once more, to now minus 5 days and 3098 seconds (2831 + 267).
            dao.insert(user.getUserId(), "Sample_Serial_GC.log",
                    "shared/2016/12/12/--serialGC.log.txt--0-8-34-ALL_PRIVILEAGES",
                    ReportType.WEB, ReportStatus.GOOD.getCode(), 96.861f, 261f, 6550f, GCLogType.OTHER, null, null, subtractDays(calendar, 2, 267), true);

            problems  = new ArrayList<>();
            problems.add(GCProblemType.CONS_FULL_GC);
            problems.add(GCProblemType.LONG_PAUSE);
            // Takes a fresh Calendar rather than the shifted one, so this sample is stamped with
            // the current time.
            dao.insert(user.getUserId(), "Sample_consecutive_GC.log", "shared/2017/12/23/--gcEasyNoMemoryLeak.zip--16-11-34-ALL_PRIVILEAGES",
                    ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 99.769f, 1264f, 16460f, GCLogType.G1, problems, null, Calendar.getInstance().getTime(), true);
        } catch (Exception e) {
            // The exception is only logged, never rethrown: a failing insert stops the ones after
            // it, and the caller cannot tell that seeding fell short.
            s_logger.error("Failed to insert records in to Database: " + ExceptionUtil.getDetails(e));
        }
    }

    public static void initFastThread(User user) {
        try {
            FTReportDAO dao = new FTReportDAO();
            List<FTReport> ftReports = dao.selectAllReportsByUserId(user.getUserId());
            // Same guard as in init, applied to the user's thread reports.
            if (ftReports == null || ftReports.size() > 0) return;

            Calendar calendar = Calendar.getInstance();

            dao.insert(user.getUserId(), "Transitive blocks",
                    "shared/2017/03/14/--transitive-blocks-1.zip--11-55-30-ALL_PRIVILEAGES",
                    ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 2, 2899, 11, 1, null, calendar.getTime(), true, null, false);


            dao.insert(user.getUserId(), "Unresponsive JVM",
                    "shared/2017/03/14/--blocked-threads.zip--12-25-1-ALL_PRIVILEAGES",
                    ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 1, 750, 11, 1, null, subtractDays(calendar, 2, 1024), true, null, false);

            // As in init, the shared calendar now sits at now minus 3 days and 2831 seconds, and
            // the last two samples reuse this date.
            Date secondDate = subtractDays(calendar, 1, 1807);

            dao.insert(user.getUserId(), "Sudden CPU spike",
                    "shared/2017/03/14/--theraeddump_QC2-031214.txt--12-23-11;;--threaddump_QC1-031214.txt--12-23-11-ALL_PRIVILEAGES",
                    ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 1, 363, 9, 1, null, secondDate, true, null, false);

            dao.insert(user.getUserId(), "Thread Leaks",
                    "shared/2017/03/14/--threadDump-2.txt--12-28-33-ALL_PRIVILEAGES",
                    ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 1, 1859, 11, 1, null, secondDate, true, null, false);

        } catch (Exception e) {
            s_logger.error("Failed to insert fastThread reports in to Database: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Has an empty body, so calling it inserts nothing.
     */
    public static void initHeapHero(User user) {

    }

    /**
     * Moves cal back by the given days, then by the given seconds, and returns a Date of the
     * result. cal itself is changed, so successive calls add up: (2, 1024) then (1, 1807) lands 3
     * days and 2831 seconds earlier. A null calendar returns null.
     */
    private static Date subtractDays(Calendar cal, int days, int seconds) {
        if (cal == null) return null;
        cal.add(Calendar.DATE, days * -1);
        cal.add(Calendar.SECOND, seconds * -1);
        return cal.getTime();
    }
}
