/*
 * Runs follow-up mail rounds for one app: launch starts a timer that every ten minutes calls
 * runSequence for each FMEmailSequence with the same now. Each round takes a cross-instance lock,
 * queries reports per plan for its window, keeps one report per user through classifyReports,
 * sends mails on a four-thread pool and writes the collected statuses in one batch. Subclasses
 * supply the edition check, the app and both queries.
 */
package com.renvalor.framework.fm;

import com.renvalor.entity.Pair;
import com.renvalor.entity.UserType;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.dao.DistributedLockDAO;
import com.renvalor.framework.fm.dao.FMDAO;
import com.renvalor.framework.fm.entity.EmailStatus;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.framework.fm.entity.FMType;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Follow-up mails (FM) of a cloud app: 10 minutes, 1 day and 3 days after a user uploaded a report
 * with problems, a mail about it (REPORT_TIPS); a day after a trial ended, a TRIAL_END mail.
 * Every 10 minutes the reports of the window that just passed are taken, one report per user
 * (high priority first), the mails sent by EmailerTask and logged in the fm table.
 * -DfmSilentModeEmail=a@b,c@d sends every mail to those addresses instead.
 */
public abstract class FMManager {
    public static final Logger s_logger = LogManager.getLogger(FMManager.class);

    public static String fmSilentModeEmail = System.getProperty("fmSilentModeEmail");

    public static final long PERIOD_MINUTES = 10;

    public abstract boolean isCloudEdition();

    protected abstract App getApp();

    public abstract List<UserReportDetail> getUserReports(FMEmailSequence fmEmailSequence, UserType userType,
                                                          LocalDateTime startDate, LocalDateTime endDate);

    protected abstract List<UserReportDetail> findTrialEndUsers(FMEmailSequence emailSequence);

    /** Per user: (high priority reports, low priority reports). By default all are high priority. */
    public Map<Integer, Pair<List<UserReportDetail>, List<UserReportDetail>>> classifyReports(Map<Integer, List<UserReportDetail>> userReportsMap) {
        Map<Integer, Pair<List<UserReportDetail>, List<UserReportDetail>>> result = new HashMap<>();
        for (Map.Entry<Integer, List<UserReportDetail>> entry : userReportsMap.entrySet()) {
            result.put(entry.getKey(), new Pair<>(entry.getValue(), Collections.emptyList()));
        }
        return result;
    }

    public void launch() {
        try {
            // Non-cloud editions return before any timer exists, so runSequence is never scheduled
            // there.
            if (!isCloudEdition()) {
                s_logger.info("Follow-up mails are not sent: not the cloud edition of " + getApp());
                return;
            }
            // A daemon timer that first fires after one period and then every PERIOD_MINUTES, each
            // tick running all sequences in turn on the timer thread.
            new Timer("FM-" + getApp(), true).scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    for (FMEmailSequence sequence : FMEmailSequence.values()) {
                        runSequence(sequence, LocalDateTime.now());
                    }
                }
            }, TimeUnit.MINUTES.toMillis(PERIOD_MINUTES), TimeUnit.MINUTES.toMillis(PERIOD_MINUTES));
            s_logger.info("Follow-up mail job launched for " + getApp());
        } catch (Exception e) {
            s_logger.error("Failed to launch the follow-up mail job: " + ExceptionUtil.getDetails(e));
        }
    }

    /** Sends the mails of one sequence for the reports uploaded in the window ending at its delay before now. */
    public void runSequence(FMEmailSequence sequence, LocalDateTime now) {
        // The lock name joins app and sequence, so other apps and sequences run independently;
        // when tryAcquireLock returns false the round returns at once, with no retry and no
        // release.
        String lockName = "FM-" + getApp() + "-" + sequence;
        if (!DistributedLockDAO.tryAcquireLock(lockName)) {
            return;
        }
        ExecutorService executor = Executors.newFixedThreadPool(4);
        try {
            // A sequence with negative days() ends one period before now, others end days() days
            // before; each window is PERIOD_MINUTES long. Example: now 12:30 with days() 1 covers
            // 12:20 to 12:30 of the day before, and a negative value covers 12:10 to 12:20 today.
            LocalDateTime end = sequence.days() < 0 ? now.minusMinutes(PERIOD_MINUTES) : now.minusDays(sequence.days());
            LocalDateTime start = end.minusMinutes(PERIOD_MINUTES);
            // Synchronized because the same list goes to every EmailerTask, and those run on the
            // four pool threads.
            List<EmailStatus> statuses = Collections.synchronizedList(new ArrayList<>());
            List<Future<EmailerTaskResult>> results = new ArrayList<>();
            for (UserType userType : new UserType[] {UserType.BASIC, UserType.PREMIUM}) {
                Map<Integer, List<UserReportDetail>> byUser = new LinkedHashMap<>();
                for (UserReportDetail report : getUserReports(sequence, userType, start, end)) {
                    // Groups the plan's reports by user, keeping query order within each user's
                    // list.
                    byUser.computeIfAbsent(report.getUserId(), k -> new ArrayList<>()).add(report);
                }
                for (Map.Entry<Integer, Pair<List<UserReportDetail>, List<UserReportDetail>>> entry : classifyReports(byUser).entrySet()) {
                    List<UserReportDetail> high = entry.getValue().el0;
                    List<UserReportDetail> low = entry.getValue().el1;
                    // The first high-priority report, else the first low one; with the default
                    // classifyReports that is the user's first report, and a user with two empty
                    // lists gets no mail.
                    UserReportDetail report = !high.isEmpty() ? high.get(0) : (!low.isEmpty() ? low.get(0) : null);
                    if (report != null) {
                        results.add(executor.submit(new EmailerTask(entry.getKey(), report, sequence, userType, getApp(),
                                FMType.REPORT_TIPS, statuses)));
                    }
                }
            }
            // Trial-end mails go only with DAY_1, in the tick between 9:00 and 9:09 local time;
            // ticks are PERIOD_MINUTES apart, so normally one tick a day matches.
            if (sequence == FMEmailSequence.DAY_1 && now.getHour() == 9 && now.getMinute() < PERIOD_MINUTES) {
                for (UserReportDetail user : findTrialEndUsers(sequence)) {
                    results.add(executor.submit(new EmailerTask(user.getUserId(), user, sequence, UserType.BASIC, getApp(),
                            FMType.TRIAL_END, statuses)));
                }
            }
            // Waits for every task; if one failed, get throws, the round jumps to the catch and
            // the collected statuses are not logged.
            for (Future<EmailerTaskResult> result : results) {
                result.get();
            }
            if (!statuses.isEmpty()) {
                // Logs a copy, taken after all tasks have finished, in one batch.
                new FMDAO().logEmailStatusBatch(new ArrayList<>(statuses));
            }
        } catch (Exception e) {
            s_logger.error("Failed to send the " + sequence + " follow-up mails: " + ExceptionUtil.getDetails(e));
        } finally {
            // shutdown lets tasks already submitted finish, and the lock is released on every
            // path, including errors.
            executor.shutdown();
            DistributedLockDAO.releaseLock(lockName);
        }
    }
}
