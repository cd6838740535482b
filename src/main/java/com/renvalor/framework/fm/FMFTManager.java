/*
 * Supplies the FMManager hooks for the FAST_THREAD app by querying the database directly.
 * getUserReports chooses one of two candidate queries by user type, binds the upload-date window
 * and maps each row to a UserReportDetail. findTrialEndUsers lists basic users whose cloud trial
 * for this app ended, binding the app name. Each call opens its own connection from JDBCConnector
 * and closes it with try-with-resources. When a query fails the error is logged and the rows
 * collected so far are returned, so callers get a partial or empty list rather than an exception.
 */
package com.renvalor.framework.fm;

import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.FMEmailSequence;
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
import java.util.ArrayList;
import java.util.List;

public class FMFTManager extends FMManager {

    /**
     * Free candidates are BASIC users with WEB reports uploaded inside the bound window, both ends
     * inclusive, that have at least one problem and are flagged is_fm.
     */
    private static final String SELECT_FREE_FOLLOW_UP_CANDIDATES_FROM_FT_REPORT = "SELECT u.user_id, u.email, u.name, u.fm_subscribe, ft.o_file_name, ft.file_path, ft.problems, ft.side_effects " +
            "FROM user u JOIN ft_report ft ON u.user_id = ft.user_id WHERE ft.uploaded_date >= ? AND ft.uploaded_date <= ? AND u.ft_user_type = 'BASIC' " +
            "AND ft.report_type = 'WEB' AND ft.problems > 0 AND ft.is_fm = TRUE";
    /**
     * Same columns and filters as the free query, but for every user type other than BASIC.
     */
    private static final String SELECT_PAID_FOLLOW_UP_CANDIDATES_FROM_FT_REPORT = "SELECT u.user_id, u.email, u.name, u.fm_subscribe, ft.o_file_name, ft.file_path, ft.problems, ft.side_effects " +
            "FROM user u JOIN ft_report ft ON u.user_id = ft.user_id WHERE ft.uploaded_date >= ? AND ft.uploaded_date <= ? AND u.ft_user_type != 'BASIC' " +
            "AND ft.report_type = 'WEB' AND ft.problems > 0 AND ft.is_fm = TRUE";
    /**
     * Matches trials whose last_updated plus 14 days falls on yesterday: last updated on day 1,
     * the date becomes day 15, which equals the query run on day 16 minus one day.
     */
    public static final String TRIAL_END_SQL = "SELECT u.email, u.name, u.fm_subscribe FROM cloud_trial ct JOIN user u ON ct.user_id = u.user_id " +
            "WHERE DATE(ct.last_updated + INTERVAL 14 DAY) = CURDATE() - INTERVAL 1 DAY AND ct.app = ? AND u.ft_user_type = 'BASIC'";

    @Override
    public boolean isCloudEdition() {
        return AppOffering.isFastThreadCloudEdition(null);
    }

    @Override
    protected App getApp() {
        return App.FAST_THREAD;
    }

    @Override
    public List<UserReportDetail> getUserReports(FMEmailSequence fmEmailSequence, UserType userType, LocalDateTime startDate, LocalDateTime endDate) {
        s_logger.info("Entered into fastThread getUserReports() method!");
        List<UserReportDetail> userReports = new ArrayList<>();
        String candidateSql;
        // Any other userType, including null, takes the paid query.
        if (UserType.BASIC == userType) {
            candidateSql = SELECT_FREE_FOLLOW_UP_CANDIDATES_FROM_FT_REPORT;
        } else {
            candidateSql = SELECT_PAID_FOLLOW_UP_CANDIDATES_FROM_FT_REPORT;
        }
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement candidateStmt = conn.prepareStatement(candidateSql)) {
            s_logger.info("Filtering records in ft_report table from: " + startDate + ", to: " + endDate);
            // Timestamp.valueOf throws on a null date; the catch below then logs it and an empty
            // list is returned.
            candidateStmt.setTimestamp(1, Timestamp.valueOf(startDate));
            candidateStmt.setTimestamp(2, Timestamp.valueOf(endDate));
            try (ResultSet rs = candidateStmt.executeQuery()) {
                while (rs.next()) {
                    UserReportDetail rd = new UserReportDetail();
                    rd.setUserId(rs.getInt("user_id"));
                    rd.setEmail(rs.getString("email"));
                    rd.setName(rs.getString("name"));
                    rd.setFileName(rs.getString("o_file_name"));
                    rd.setFilePath(rs.getString("file_path"));
                    // The problems field gets the side_effects text, while the numeric problems
                    // column becomes the issue count.
                    rd.setProblems(rs.getString("side_effects"));
                    rd.setIssueCount(rs.getInt("problems"));
                    rd.setFmSubscribe(rs.getBoolean("fm_subscribe"));
                    // Rows whose side_effects text fails StringUtil.isValid are dropped, so such a
                    // report is skipped even when its problem count is above zero.
                    if (StringUtil.isValid(rd.getProblems())) {
                        userReports.add(rd);
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to select follow-up candidates from FT report: " + ExceptionUtil.getDetails(e));
        }
        return userReports;
    }

    @Override
    protected List<UserReportDetail> findTrialEndUsers(FMEmailSequence emailSequence) {
        List<UserReportDetail> trialEndUsers = new ArrayList<>();
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement stmt = conn.prepareStatement(TRIAL_END_SQL)) {
            stmt.setString(1, getApp().toString());
            // The statement's string form depends on the JDBC driver and may or may not include
            // the bound value.
            s_logger.info("Executing query: " + stmt + " with parameter app = " + getApp().toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    UserReportDetail userDetail = new UserReportDetail();
                    userDetail.setEmail(rs.getString("email"));
                    userDetail.setName(rs.getString("name"));
                    userDetail.setFmSubscribe(rs.getBoolean("fm_subscribe"));
                    // Only email, name and subscription are set; userId, file details and problems
                    // stay at the bean's defaults.
                    trialEndUsers.add(userDetail);
                }
            }
        } catch (SQLException e) {
            s_logger.error("Failed to retrieve trial end users: " + ExceptionUtil.getDetails(e));
        }
        return trialEndUsers;
    }
}
