/*
 * Builds a daily HTML sales summary from several SQL queries and emails it, driven by a Timer that
 * launch starts. launch schedules generateAndSendSalesReport to fire first at the next 4:00 AM in
 * the PST zone and then every 24 hours. Each run takes a named lock through DistributedLockDAO, so
 * a JVM that cannot get the lock skips that run. A run picks the whole calendar day that held the
 * moment 28 hours earlier, passes its start and end to generateDailySalesReport, and mails the
 * HTML it returns. generateDailySalesReport calls one static query method per metric; each opens
 * its own JDBC connection, binds the same two timestamps and returns a map or count keyed by
 * product, and the results are laid out as three HTML tables.
 */
package com.renvalor.framework.fm.business;

import com.renvalor.common.entity.QuoteData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.fm.FMManager;
import com.renvalor.framework.fm.dao.DistributedLockDAO;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DailySalesReport {

    /**
     * Shared logger; the static query methods also log through it, so their failures appear under
     * this class.
     */
    public static final Logger s_logger = LogManager.getLogger(DailySalesReport.class);

    /**
     * Name passed to DistributedLockDAO on every run through getDailyLockName; all JVMs running
     * this job contend for this one name, and the lock is released in the run's finally block.
     */
    public static final String SALES_REPORT_LOCK = "SALES_REPORT_DAILY_LOCK";

    /**
     * Each query below has two placeholders, bound as the start and end of the window. SQL BETWEEN
     * includes both ends, so the end bound of 23:59:59.999999999 keeps the day's last instant
     * inside the window. This one yields one row per trial started in the window, with its product
     * and the owner's email from the user join.
     */
    private static final String SELECT_TRIAL_DATA_SQL =
        "SELECT t.product, u.email " +
        "FROM trial t " +
        "JOIN user u ON t.user_id = u.user_id " +
        "WHERE t.trial_start BETWEEN ? AND ?";

    /**
     * Counts PAYMENT_SUCCEEDED payment trail rows per product in the window; GROUP BY gives at
     * most one row per product, which getAllSubscriptionCounts relies on when it puts each row
     * into its map.
     */
    private static final String SELECT_SUBSCRIPTION_COUNT_SQL =
        "SELECT product, COUNT(*) AS count " +
        "FROM payment_trail " +
        "WHERE last_updated BETWEEN ? AND ? " +
        "AND activity_type = 'PAYMENT_SUCCEEDED' " +
        "GROUP BY product";

    /**
     * Counts bills with status CANCELLED and a billing date in the window, one row per product;
     * the report looks these up by literal product strings, so only rows whose product column
     * holds exactly those strings reach the table.
     */
    private static final String SELECT_CANCELD_SUBSCRIPTION_COUNT_SQL =
        "SELECT product, COUNT(*) AS cancelled_count FROM bill " +
        "WHERE status = 'CANCELLED' " +
        "AND billing_date BETWEEN ? AND ? " +
        "GROUP BY product";

    /**
     * Returns every quote uploaded in the window; getAllQuoteDetails reads only product, email and
     * estimated_analysis from each row.
     */
    private static final String SELECT_QUOTE_DATA_SQL =
        "SELECT product, email, user_count, rest_api_count, estimated_analysis FROM QUOTE WHERE uploaded_date BETWEEN ? AND ?";

    /**
     * One row per user_touch entry updated in the window, paired with the user's email; a user
     * touched on several products appears once per product.
     */
    private static final String SELECT_DEMO_DATA_SQL =
        "SELECT ut.product, u.email " +
        "FROM user_touch ut " +
        "JOIN user u ON ut.user_id = u.user_id " +
        "WHERE ut.last_updated BETWEEN ? AND ?";

    /**
     * Per app, the number of fm rows updated in the window whose user_id is not null, since COUNT
     * of a column skips nulls.
     */
    private static final String SELECT_FM_DATA_SQL =
        "SELECT f.app, COUNT(f.user_id) AS user_count " +
        "FROM fm f " +
        "WHERE f.last_updated BETWEEN ? AND ? " +
        "GROUP BY f.app";

    /**
     * Always one aggregate row: active ac_payment rows updated in the window; COUNT gives 0 rather
     * than no row when nothing matches.
     */
    private static final String SELECT_ACADEMY_DATA_SQL =
        "SELECT COUNT(user_id) AS active_user_count FROM ac_payment " +
        "WHERE is_active = true AND last_updated BETWEEN ? AND ?";

    /**
     * Emails of users whose fm_subscribe flag is false and whose row was updated in the window.
     */
    private static final String SELECT_FM_UNSUBSCRIBED_DATA_SQL =
        "SELECT email FROM user WHERE fm_subscribe = false AND last_updated BETWEEN ? AND ?";

    // Launch the DailySalesReport task
    public void launch() {
        // The edition check comes first, so installs that are not the cloud edition schedule
        // nothing. Any exception while checking or scheduling is logged and swallowed, so the
        // caller never sees a failure.
        try {
            s_logger.info("Entered into launch method");
            if (!isCloudEdition()) {
                s_logger.info("This is not a GCeasy Cloud Edition");
                return;
            }
            s_logger.info("Sales Report job will be launched on this machine!");
            // The new Timer runs tasks on its own thread. The first run waits
            // calculateInitialDelayForDailyTask milliseconds, and later runs follow every
            // 86,400,000 ms (one day). With fixed-rate scheduling, a run that starts late is
            // followed soon after by the next, so the runs keep to the original daily times.
            new Timer().scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        generateAndSendSalesReport();
                    }
                }, calculateInitialDelayForDailyTask(), TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
            s_logger.info("generateAndSendSalesReport job will be launched on this machine!");
        } catch (Exception e) {
            s_logger.error("Failed to launch DailySalesReport!", e);
        }
    }

    // Generate and send the sales report
    public void generateAndSendSalesReport() {
        // tryAcquireLock decides whether this JVM does today's work. The lock is released only on
        // the branch that acquired it, so the else branch leaves another JVM's lock alone.
        if (DistributedLockDAO.tryAcquireLock(getDailyLockName())) {
            // Start time for the duration logged in the finally block.
            long startTime = System.currentTimeMillis();
            s_logger.info("DailySalesReport Launched!");
            try {
                // Calculate start and end of the day that was 28 hours ago
                LocalDateTime now = LocalDateTime.now();
                // Example: a run at 04:00 on the 10th goes back 28 hours to 00:00 on the 9th, so
                // the window is 00:00:00 to 23:59:59.999999999 on the 9th. Both bounds come from
                // the same now.minusHours(28) in the JVM's default zone, so they always fall on
                // one calendar day.
                LocalDateTime startDate = now.minusHours(28).withHour(0).withMinute(0).withSecond(0).withNano(0);
                LocalDateTime endDate = now.minusHours(28).withHour(23).withMinute(59).withSecond(59).withNano(999999999);

                // Generate the sales report
                String reportContent = generateDailySalesReport(startDate, endDate);

                // When the silent-mode address setting passes StringUtil.isValid, the report goes
                // only to those addresses: one send per comma-separated entry, trimmed, with null
                // for the sixth argument. Otherwise it goes to the fixed team list.
                if (StringUtil.isValid(FMManager.fmSilentModeEmail)) {
                    String[] emailAddresses = FMManager.fmSilentModeEmail.split(",");
                    for (String email : emailAddresses) {
                        email = email.trim();
                        EmailSender.send("reports@vendor.example", email, "Business Today", reportContent, null, null, null);
                    }
                } else {
                    // Send the sales report to the team
                    String []toAddress = {"owner@vendor.example", "manager@vendor.example", "sales@vendor.example"};
                    // The fixed addresses are joined into one comma-separated string, which leaves
                    // a comma after the last one. They are sent in a single call that also passes
                    // one more address as the sixth argument.
                    StringBuilder toAddresses = new StringBuilder();
                    for (String to : toAddress) {
                        toAddresses.append(to).append(",");
                    }
                    EmailSender.send("reports@vendor.example", toAddresses.toString(), "Business Today", reportContent, null, "analyst@vendor.example", null);
                }
            } catch (Exception e) {
                // Catches any failure from building or sending, so the exception does not reach
                // the Timer thread and later days still run; the finally block still releases the
                // lock.
                s_logger.error("Exception in DailySalesReport: " + ExceptionUtil.getDetails(e));
            } finally {
                // Releasing here, after success or failure, lets the next day's run acquire the
                // lock again.
                DistributedLockDAO.releaseLock(getDailyLockName());
                s_logger.info("DailySalesReport completed: " + (System.currentTimeMillis() - startTime) + "(ms)");
            }
        } else {
            s_logger.info("Another JVM is running the scheduled task.");
        }
    }

    // Calculate the initial delay for the daily task based on PST timezone
    protected static long calculateInitialDelayForDailyTask() {
        // now uses the default zone and nextRun the PST zone, but after() compares absolute
        // instants, so the differing zones do not affect the test. Example: at 03:00 PST the delay
        // is 3,600,000 ms (one hour). At 05:00 PST today's 4:00 has passed, so a day is added and
        // the delay is 82,800,000 ms (23 hours).
        Calendar now = Calendar.getInstance();
        Calendar nextRun = Calendar.getInstance(TimeZone.getTimeZone("PST"));
        nextRun.set(Calendar.HOUR_OF_DAY, 4); // 4:00 AM PST
        nextRun.set(Calendar.MINUTE, 0);
        nextRun.set(Calendar.SECOND, 0);
        nextRun.set(Calendar.MILLISECOND, 0);

        if (now.after(nextRun)) {
            // If it's currently past 4:00 AM PST, schedule it for the next day
            nextRun.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Positive in both branches, except when now is exactly 4:00:00.000, which gives zero and
        // an immediate first run.
        return nextRun.getTimeInMillis() - now.getTimeInMillis();
    }

    /**
     * Single source of the lock name, so acquire and release always use the same key.
     */
    private String getDailyLockName() {
        return SALES_REPORT_LOCK;
    }

    /**
     * Passes null to the edition check; launch returns early when this is false.
     */
    private boolean isCloudEdition() {
        return AppOffering.isGCeasyCloudEdition(null);
    }

    /**
     * Runs eight queries up front and a ninth, for unsubscribed emails, while building the last
     * table. Each query opens its own connection. A failed query only blanks its own cells to "-",
     * because the query methods log errors and return what they gathered instead of throwing.
     */
    public String generateDailySalesReport(LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Integer> subscriptionCounts = getAllSubscriptionCounts(startDate, endDate);
        Map<String, Integer> cancelledSubscriptionCounts = getCancelledSubscriptionCounts(startDate, endDate);
        Map<String, List<QuoteData>> quotesByProduct = getAllQuoteDetails(startDate, endDate);
        Map<String, List<String>> trialsByProduct = getAllTrialDetails(startDate, endDate);
        Map<String, List<String>> demosByProduct = getAllDemoDetails(startDate, endDate);
        Map<String, Integer> fmUserCountsByProduct = getFMUserCounts(startDate, endDate);
        int academyActiveUserCount = getAcademyActiveUserCount(startDate, endDate);
        Map<String, Integer> renewCounts = getAllRenewCounts(startDate, endDate);

        // The header formats both bounds to the minute and appends PST as plain text; the bounds
        // themselves are not converted. Because the end bound is 23:59:59.999999999, the header
        // shows 23:59.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm");
        String durationText = startDate.format(formatter) + " PST - " + endDate.format(formatter) + " PST";

        StringBuilder report = new StringBuilder();

        report.append("<p style='font-weight: bold; font-size: 16px;'>Duration: " + durationText + "</p>");

        // The Cloud table has a label column and four product columns; each row appends exactly
        // four cells after its label to stay aligned with these headers.
        report.append("<h2>Cloud</h2>");
        report.append("<table border='1' cellpadding='5' cellspacing='0' style='border-collapse: collapse; width: 100%;'>");
        report.append("<tr>")
            .append("<th style='background-color: #08b4da; color: #fff;'></th>")
            .append("<th style='background-color: #08b4da; color: #fff;'>GCeasy</th>")
            .append("<th style='background-color: #08b4da; color: #fff;'>FastThread</th>")
            .append("<th style='background-color: #08b4da; color: #fff;'>HeapHero</th>")
            .append("<th style='background-color: #08b4da; color: #fff;'>Academy</th>")
            .append("</tr>");

        // getOrDefault with 0 plus the > 0 test turns both a missing product and a zero count into
        // "-". The second get runs only when the key exists, so it never yields null here. The
        // fourth cell takes the academy active user count.
        report.append("<tr><td>New</td>");
        report.append("<td>").append((subscriptionCounts.getOrDefault(App.GC_EASY.toString(), 0) > 0) ? subscriptionCounts.get(App.GC_EASY.toString()) : "-").append("</td>");
        report.append("<td>").append((subscriptionCounts.getOrDefault(App.FAST_THREAD.toString(), 0) > 0) ? subscriptionCounts.get(App.FAST_THREAD.toString()) : "-").append("</td>");
        report.append("<td>").append((subscriptionCounts.getOrDefault(App.HEAP_HERO.toString(), 0) > 0) ? subscriptionCounts.get(App.HEAP_HERO.toString()) : "-").append("</td>");
        report.append("<td>").append((academyActiveUserCount > 0) ? academyActiveUserCount : "-").append("</td>");
        report.append("</tr>");

        // Renew cells read the getAllRenewCounts map. Unlike the New row, the fourth cell looks up
        // the academy key in that same map.
        report.append("<tr><td>Renew</td>");
        report.append("<td>").append((renewCounts.getOrDefault(App.GC_EASY.toString(), 0) > 0) ? renewCounts.get(App.GC_EASY.toString()) : "-").append("</td>");
        report.append("<td>").append((renewCounts.getOrDefault(App.FAST_THREAD.toString(), 0) > 0) ? renewCounts.get(App.FAST_THREAD.toString()) : "-").append("</td>");
        report.append("<td>").append((renewCounts.getOrDefault(App.HEAP_HERO.toString(), 0) > 0) ? renewCounts.get(App.HEAP_HERO.toString()) : "-").append("</td>");
        report.append("<td>").append((renewCounts.getOrDefault(App.ACADEMY.toString(), 0) > 0) ? renewCounts.get(App.ACADEMY.toString()) : "-").append("</td>");
        report.append("</tr>");

        // Cancelled cells look up literal product strings rather than App values; the fourth cell
        // is always " - ".
        report.append("<tr><td>Cancelled</td>");
        report.append("<td>").append((cancelledSubscriptionCounts.getOrDefault("GCeasy", 0) > 0) ? cancelledSubscriptionCounts.get("GCeasy") : "-").append("</td>");
        report.append("<td>").append((cancelledSubscriptionCounts.getOrDefault("FastThread", 0) > 0) ? cancelledSubscriptionCounts.get("FastThread") : "-").append("</td>");
        report.append("<td>").append((cancelledSubscriptionCounts.getOrDefault("HeapHero", 0) > 0) ? cancelledSubscriptionCounts.get("HeapHero") : "-").append("</td>");
        report.append("<td>").append( " - " ).append("</td>");
        report.append("</tr></table><br>");

        // The Leads table has three product columns, so each of its rows carries three cells after
        // the label.
        report.append("<h3>Leads</h3>");
        report.append("<table border='1' cellpadding='5' cellspacing='0' style='border-collapse: collapse; width: 100%;'>");
        report.append("<tr>")
            .append("<th style='background-color: #08b4da; color: #fff;'></th>")
            .append("<th style='background-color: #08b4da; color: #fff;'>GCeasy</th>")
            .append("<th style='background-color: #08b4da; color: #fff;'>FastThread</th>")
            .append("<th style='background-color: #08b4da; color: #fff;'>HeapHero</th>")
            .append("</tr>");

        report.append("<tr><td>EE Quotes</td>");

        // get returns null when a product had no rows; the format helpers treat null and empty
        // alike and print "-".
        report.append("<td>").append(formatQuotes(quotesByProduct.get(App.GC_EASY.toString()))).append("</td>");
        report.append("<td>").append(formatQuotes(quotesByProduct.get(App.FAST_THREAD.toString()))).append("</td>");
        report.append("<td>").append(formatQuotes(quotesByProduct.get(App.HEAP_HERO.toString()))).append("</td>");
        report.append("</tr>");

        // Same "-" rule as the Cloud rows, applied to the per-app fm counts.
        report.append("<tr><td>FM Emails</td>");
        report.append("<td>").append((fmUserCountsByProduct.getOrDefault(App.GC_EASY.toString(), 0) > 0) ? fmUserCountsByProduct.get(App.GC_EASY.toString()) : "-").append("</td>");
        report.append("<td>").append((fmUserCountsByProduct.getOrDefault(App.FAST_THREAD.toString(), 0) > 0) ? fmUserCountsByProduct.get(App.FAST_THREAD.toString()) : "-").append("</td>");
        report.append("<td>").append((fmUserCountsByProduct.getOrDefault(App.HEAP_HERO.toString(), 0) > 0) ? fmUserCountsByProduct.get(App.HEAP_HERO.toString()) : "-").append("</td>");
        report.append("</tr>");

        report.append("<tr><td>Trials</td>");

        report.append("<td>").append(formatTrials(trialsByProduct.get(App.GC_EASY.toString()))).append("</td>");
        report.append("<td>").append(formatTrials(trialsByProduct.get(App.FAST_THREAD.toString()))).append("</td>");
        report.append("<td>").append(formatTrials(trialsByProduct.get(App.HEAP_HERO.toString()))).append("</td>");
        report.append("</tr>");

        report.append("<tr><td>Demos</td>");
        report.append("<td>").append(formatDemos(demosByProduct.get(App.GC_EASY.toString()))).append("</td>");
        report.append("<td>").append(formatDemos(demosByProduct.get(App.FAST_THREAD.toString()))).append("</td>");
        report.append("<td>").append(formatDemos(demosByProduct.get(App.HEAP_HERO.toString()))).append("</td>");
        report.append("</tr>");

        report.append("</table>");

        // Other Stats holds a single two-cell row; its query runs here rather than with the others
        // at the top of the method.
        report.append("<h3>Other Stats</h3>");
        report.append("<table border='1' cellpadding='5' cellspacing='0' style='border-collapse: collapse; width: 100%;'>");

        // FM unsubscribed users
        List<String> unsubscribedUserEmails = getUnsubscribedUserEmails(startDate, endDate);
        report.append("<tr><td style='width: 40%;'>FM Unsubscribed Users</td>");
        report.append("<td style='width: 40%;'>").append(formatEmails(unsubscribedUserEmails)).append("</td></tr>");
        report.append("</tr>");

        report.append("</table><br>");

        return report.toString();
    }

    /**
     * Each quote becomes "email | estimate" followed by <br>, so the cell ends with a break; two
     * quotes give two lines and two breaks.
     */
    private String formatQuotes(List<QuoteData> quotes) {
        if ( (quotes == null) || quotes.isEmpty()) {
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        for (QuoteData quote : quotes) {
            sb.append(quote.getEmail()).append(" | ").append(quote.getEstimateAnalysis()).append("<br>");
        }
        return sb.toString();
    }

    /**
     * Joins emails with <br> between them and none after the last; null or empty gives "-".
     */
    private String formatTrials(List<String> trials) {
        if ( (trials == null) || trials.isEmpty()) {
            return "-";
        }
        return String.join("<br>", trials);
    }

    /**
     * Same rule as formatTrials, for demo emails.
     */
    private String formatDemos(List<String> demos) {
        if ( (demos == null) || demos.isEmpty()) {
            return "-";
        }
        return String.join("<br>", demos);
    }

    /**
     * Same rule as formatTrials, for the unsubscribed emails.
     */
    private String formatEmails(List<String> emails) {
        if ( (emails == null) || emails.isEmpty()) {
            return "-";
        }
        return String.join("<br>", emails);
    }

    /**
     * Groups each row's email under its product, creating a list the first time a product appears;
     * an email repeats if that user started several trials in the window. On SQLException the
     * error is logged and the map built so far is returned, which may be partial or empty but is
     * never null.
     */
    public static Map<String, List<String>> getAllTrialDetails(LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, List<String>> trialsByProduct = new HashMap<>();
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_TRIAL_DATA_SQL)) {
            // Timestamp.valueOf reads the LocalDateTime in the JVM's default zone, the same zone
            // generateAndSendSalesReport used for now().
            stmt.setTimestamp(1, Timestamp.valueOf(startDate));
            stmt.setTimestamp(2, Timestamp.valueOf(endDate));
            s_logger.info("Trial executing query: " + SELECT_TRIAL_DATA_SQL);
            s_logger.info("With parameters: startDate = " + startDate + ", endDate = " + endDate);
            // The ResultSet closes before the statement, and the statement before the connection,
            // in reverse order of opening.
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String product = rs.getString("product");
                    String email = rs.getString("email");
                    trialsByProduct.computeIfAbsent(product, k -> new ArrayList<>()).add(email);
                }
            }
        } catch (SQLException e) {
            DailySalesReport.s_logger.error("Failed to select trial data: " + ExceptionUtil.getDetails(e));
        }
        return trialsByProduct;
    }


    /**
     * Stores one count per product row; because the query groups by product, put does not
     * overwrite an earlier row. A failure returns the partial map.
     */
    public static Map<String, Integer> getAllSubscriptionCounts(LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Integer> subscriptionCounts = new HashMap<>();
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_SUBSCRIPTION_COUNT_SQL)) {
            stmt.setTimestamp(1, Timestamp.valueOf(startDate));
            stmt.setTimestamp(2, Timestamp.valueOf(endDate));
            s_logger.info("Subscription count executing query: " + SELECT_SUBSCRIPTION_COUNT_SQL);
            s_logger.info("With parameters: startDate = " + startDate + ", endDate = " + endDate);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String product = rs.getString("product");
                    int count = rs.getInt("count");
                    subscriptionCounts.put(product, count);
                }
            }
        } catch (SQLException e) {
            s_logger.error("Failed to select paid subscription counts: " + ExceptionUtil.getDetails(e));
        }
        return subscriptionCounts;
    }

    /**
     * Counts distinct users per product who have a PAID bill in the window, have no CANCELLED bill
     * on any date, and have more than one PAID bill overall. Example: a user with an earlier PAID
     * bill, another PAID bill in the window and no cancellation counts once. A user whose only
     * PAID bill is in the window does not count.
     */
    public static Map<String, Integer> getAllRenewCounts(LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Integer> renewCounts = new HashMap<>();
        String sql = "SELECT product, COUNT(DISTINCT user_id) AS renew_count " +
                     "FROM bill " +
                     "WHERE status = 'PAID' " +
                     "AND user_id NOT IN (SELECT DISTINCT user_id FROM bill WHERE status = 'CANCELLED') " +
                     "AND user_id IN (SELECT user_id FROM bill WHERE status = 'PAID' GROUP BY user_id HAVING COUNT(*) > 1) " +
                     "AND billing_date BETWEEN ? AND ? " +
                     "GROUP BY product";
        // The SQL is built on each call as a local string; only the two window bounds are bound as
        // parameters.
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setTimestamp(1, Timestamp.valueOf(startDate));
            stmt.setTimestamp(2, Timestamp.valueOf(endDate));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String product = rs.getString("product");
                    int count = rs.getInt("renew_count");
                    renewCounts.put(product, count);
                }
            }
        } catch (SQLException e) {
            s_logger.error("Failed to select renew counts: " + ExceptionUtil.getDetails(e));
        }
        return renewCounts;
    }

    /**
     * One entry per product from the grouped query; a failure returns whatever was read before it.
     */
    public static Map<String, Integer> getCancelledSubscriptionCounts(LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Integer> cancelledSubscriptionCountsByProduct = new HashMap<>();
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_CANCELD_SUBSCRIPTION_COUNT_SQL)) {
            stmt.setTimestamp(1, Timestamp.valueOf(startDate));
            stmt.setTimestamp(2, Timestamp.valueOf(endDate));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String product = rs.getString("product");
                    int cancelledCount = rs.getInt("cancelled_count");
                    cancelledSubscriptionCountsByProduct.put(product, cancelledCount);
                }
            }
        } catch (SQLException e) {
            s_logger.error("Failed to select cancelled subscription counts: " + ExceptionUtil.getDetails(e));
        }
        return cancelledSubscriptionCountsByProduct;
    }

    /**
     * Builds a QuoteData per row with only email and estimate set, grouped by product in
     * result-set order.
     */
    public static Map<String, List<QuoteData>> getAllQuoteDetails(LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, List<QuoteData>> quotesByProduct = new HashMap<>();
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_QUOTE_DATA_SQL)) {
            stmt.setTimestamp(1, Timestamp.valueOf(startDate));
            stmt.setTimestamp(2, Timestamp.valueOf(endDate));
            s_logger.info("Quote executing query: " + SELECT_QUOTE_DATA_SQL);
            s_logger.info("With parameters: startDate = " + startDate + ", endDate = " + endDate);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String product = rs.getString("product");
                    QuoteData quote = new QuoteData();
                    quote.setEmail(rs.getString("email"));
                    quote.setEstimateAnalysis(rs.getString("estimated_analysis"));
                    quotesByProduct.computeIfAbsent(product, k -> new ArrayList<>()).add(quote);
                }
            }
        } catch (SQLException e) {
            DailySalesReport.s_logger.error("Failed to select quote data: " + ExceptionUtil.getDetails(e));
        }
        return quotesByProduct;
    }

    /**
     * Same grouping as getAllTrialDetails, applied to demo touches.
     */
    public static Map<String, List<String>> getAllDemoDetails(LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, List<String>> demosByProduct = new HashMap<>();
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_DEMO_DATA_SQL)) {
            stmt.setTimestamp(1, Timestamp.valueOf(startDate));
            stmt.setTimestamp(2, Timestamp.valueOf(endDate));
            s_logger.info("Demo executing query: " + SELECT_DEMO_DATA_SQL);
            s_logger.info("With parameters: startDate = " + startDate + ", endDate = " + endDate);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String product = rs.getString("product");
                    String email = rs.getString("email");
                    demosByProduct.computeIfAbsent(product, k -> new ArrayList<>()).add(email);
                }
            }
        } catch (SQLException e) {
            s_logger.error("Failed to select demo data: " + ExceptionUtil.getDetails(e));
        }
        return demosByProduct;
    }

    /**
     * Keyed by the app column, which the report looks up with App.toString values.
     */
    public static Map<String, Integer> getFMUserCounts(LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Integer> fmUserCountsByProduct = new HashMap<>();
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_FM_DATA_SQL)) {
            stmt.setTimestamp(1, Timestamp.valueOf(startDate));
            stmt.setTimestamp(2, Timestamp.valueOf(endDate));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String app = rs.getString("app");
                    int userCount = rs.getInt("user_count");
                    fmUserCountsByProduct.put(app, userCount);
                }
            }
        } catch (SQLException e) {
            s_logger.error("Failed to select FM user counts: " + ExceptionUtil.getDetails(e));
        }
        return fmUserCountsByProduct;
    }

    /**
     * Stays 0 when the query fails, the same value it has when nothing matches; the report shows
     * "-" for 0.
     */
    public static int getAcademyActiveUserCount(LocalDateTime startDate, LocalDateTime endDate) {
        int activeUserCount = 0;
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_ACADEMY_DATA_SQL)) {
            stmt.setTimestamp(1, Timestamp.valueOf(startDate));
            stmt.setTimestamp(2, Timestamp.valueOf(endDate));
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    activeUserCount = rs.getInt("active_user_count");
                }
            }
        } catch (SQLException e) {
            s_logger.error("Failed to select active Academy user count: " + ExceptionUtil.getDetails(e));
        }
        return activeUserCount;
    }

    /**
     * Returns emails in result-set order, possibly empty but never null; formatEmails turns an
     * empty list into "-".
     */
    public static List<String> getUnsubscribedUserEmails(LocalDateTime startDate, LocalDateTime endDate) {
        List<String> unsubscribedEmails = new ArrayList<>();
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement stmt = conn.prepareStatement(SELECT_FM_UNSUBSCRIBED_DATA_SQL)) {
            stmt.setTimestamp(1, Timestamp.valueOf(startDate));
            stmt.setTimestamp(2, Timestamp.valueOf(endDate));
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    unsubscribedEmails.add(rs.getString("email"));
                }
            }
        } catch (SQLException e) {
            s_logger.error("Failed to select unsubscribed user emails: " + ExceptionUtil.getDetails(e));
        }
        return unsubscribedEmails;
    }
}
