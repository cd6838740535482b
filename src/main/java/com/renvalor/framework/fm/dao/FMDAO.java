/*
 * Records sent emails as rows of the fm table, keyed by user, email type, file name and app with a
 * last_updated time, and answers time-window questions over those rows. The insert methods write a
 * single row or a JDBC batch. The query methods find users who got a given email type in a window,
 * check whether one user got any email in a window, and list the users who got email for one app.
 * Each method takes its own connection from JDBCConnector and closes it. Most methods log SQL
 * errors and return an empty list, false or nothing, while updateEmailStatusTimestamp and delete
 * throw.
 */
package com.renvalor.framework.fm.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.EmailStatus;
import com.renvalor.util.App;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FMDAO {
    private static final Logger s_logger = LogManager.getLogger(FMDAO.class);
    /**
     * Same SQL text as INSERT_FM; last_updated comes from the database's NOW() rather than from
     * the caller.
     */
    private static final String INSERT_FM_BATCH = "INSERT INTO fm (user_id, email_type, content, file_name, problem_type, app, last_updated) VALUES (?, ?, ?, ?, ?, ?, NOW())";
    public static final String INSERT_FM = "INSERT INTO fm (user_id, email_type, content, file_name, problem_type, app, last_updated) VALUES (?, ?, ?, ?, ?, ?, NOW())";
    public static final String STATUS_SENT = "SENT";
    public static final String STATUS_FAILED = "FAILED";
    /**
     * The caller supplies last_updated here, and the placeholders put it before app, so the
     * matching logEmailStatus overload binds positions 6 and 7 in that order.
     */
    public static final String INSERT_FM_LAST_UPDATED  = "INSERT INTO fm (user_id, email_type, content, file_name, problem_type, last_updated, app) VALUES (?, ?, ?, ?, ?, ?, ?)";
    /**
     * Both time bounds are inclusive, and there is no DISTINCT, so a user with several matching fm
     * rows in the window is returned once per row.
     */
    public static final String SELECT_FOLLOW_UP_CANDIDATES = "SELECT u.user_id, u.email, u.name, fm.file_name, fm.problem_type " +
            "FROM user u " +
            "JOIN fm ON u.user_id = fm.user_id " +
            "WHERE fm.email_type = ? " +
            "AND fm.last_updated >= ? " +
            "AND fm.last_updated <= ?";
    public static final String EMAIL_COUNT_query = "SELECT COUNT(*) FROM fm WHERE user_id = ? AND last_updated >= ? AND last_updated <= ?";
    public static final String UPDATE_SQL = "UPDATE fm SET last_updated = ? WHERE user_id = ? AND file_name = ?";

    /**
     * All rows are sent in one executeBatch on one connection, and a null problem type is stored
     * as "n/a". The logged count is the length of the per-statement result array. An SQLException
     * is only logged, so the caller is not told how many rows, if any, were stored.
     */
    public void logEmailStatusBatch(List<EmailStatus> emailStatuses) {
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement stmt = conn.prepareStatement(INSERT_FM_BATCH)) {
            
            for(EmailStatus eStatus : emailStatuses) {
                stmt.setInt(1, eStatus.getUserId());
                stmt.setString(2, eStatus.getEmailType());
                stmt.setString(3, eStatus.getContent());
                stmt.setString(4, eStatus.getFileName());
                stmt.setString(5, eStatus.getProblemType() != null ? eStatus.getProblemType() : "n/a");
                stmt.setString(6, eStatus.getApp());
                stmt.addBatch(); // Add the statement to the batch
            }
            
            int[] result = stmt.executeBatch(); // Execute the batch
            s_logger.info("Inserted " + result.length + " email statuses successfully.");
        } catch (SQLException e) {
            s_logger.error("Failed to log email statuses in batch: " + ExceptionUtil.getDetails(e));
        }
    }

    
    /**
     * Single-row form of logEmailStatusBatch, with the same null-to-"n/a" rule and a timestamp set
     * by the database; failures are logged, not thrown.
     */
    public void logEmailStatus(int userId, String content, String emailType, String fileName, String problemType, String app)  {
        try (Connection conn = JDBCConnector.getConnection();
            PreparedStatement stmt = conn.prepareStatement(INSERT_FM)) {
            stmt.setInt(1, userId);
            stmt.setString(2, emailType);
            stmt.setString(3, content);
            stmt.setString(4, fileName);
            stmt.setString(5, problemType != null ? problemType : "n/a");
            stmt.setString(6, app);
            stmt.executeUpdate();
        }catch (SQLException e) {
            s_logger.error("Failed to log email status: " + ExceptionUtil.getDetails(e));
        }
    }
    
    /**
     * Stores the given lastUpdated instead of NOW() and passes problemType through unchanged, so a
     * null is stored as SQL NULL rather than "n/a".
     */
    public void logEmailStatus(int userId, String content, String emailType, String fileName, String problemType, Timestamp lastUpdated, String app) {
        try (Connection conn = JDBCConnector.getConnection();
                PreparedStatement stmt = conn.prepareStatement(INSERT_FM_LAST_UPDATED)) {
               stmt.setInt(1, userId);
               stmt.setString(2, emailType);
               stmt.setString(3, content);
               stmt.setString(4, fileName);
               stmt.setString(5, problemType);
               stmt.setTimestamp(6, lastUpdated);
               stmt.setString(7, app);
               stmt.executeUpdate();
           }catch (SQLException e) {
               s_logger.error("Failed to log email status: " + ExceptionUtil.getDetails(e));
           }
    }

    /**
     * Each returned entry copies one joined user and fm row, with problem_type going into the
     * problems field. A null tsFrom or tsTo throws NullPointerException from Timestamp.valueOf
     * before the query runs, and an SQL failure partway through returns the entries read so far.
     */
    public List<UserReportDetail> getFollowupCandidates(String previousEmailType, LocalDateTime tsFrom, LocalDateTime tsTo){
        List<UserReportDetail> userReportDetails = new ArrayList<>();
        try (Connection conn = JDBCConnector.getConnection();
        PreparedStatement stmt = conn.prepareStatement(FMDAO.SELECT_FOLLOW_UP_CANDIDATES)) {
            
            stmt.setString(1, previousEmailType);
            stmt.setTimestamp(2, Timestamp.valueOf(tsFrom));
            stmt.setTimestamp(3, Timestamp.valueOf(tsTo));

            try (ResultSet rs = stmt.executeQuery()) {

                while (rs.next()) {
                    UserReportDetail candidate = new UserReportDetail();
                    candidate.setUserId(rs.getInt("user_id"));
                    candidate.setEmail(rs.getString("email"));
                    candidate.setName(rs.getString("name"));
                    candidate.setFileName(rs.getString("file_name"));
                    candidate.setProblems(rs.getString("problem_type"));
                    userReportDetails.add(candidate);
                }
            }

        }catch (SQLException e) {
            s_logger.error("Failed to select follow-up candidates: " + ExceptionUtil.getDetails(e));
        }
        
        return userReportDetails;
    }
    
    /**
     * Counts the user's fm rows of any email type and any app whose last_updated lies between
     * tsFrom and tsTo inclusive. For example, with a window from 00:00 to 23:59:59 of one day, a
     * row stamped exactly 23:59:59 makes the result true. An SQL error returns false.
     */
    public static boolean hasReceivedEmailToday(int userId, LocalDateTime tsFrom, LocalDateTime tsTo) {
        boolean hasReceivedEmail = false;
        try(Connection conn = JDBCConnector.getConnection();
                PreparedStatement stmt = conn.prepareStatement(EMAIL_COUNT_query);
            ){
            stmt.setInt(1, userId);
            stmt.setTimestamp(2, Timestamp.valueOf(tsFrom));
            stmt.setTimestamp(3, Timestamp.valueOf(tsTo));
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next() && rs.getInt(1) > 0) {
                    hasReceivedEmail = true;
                }
            }
        } catch (SQLException e) {
            s_logger.error("Failed to check emails: " + ExceptionUtil.getDetails(e));
        }
        return hasReceivedEmail;
    }
 
    /**
     * Sets last_updated on every fm row for this user and file name, converting the Date through
     * its epoch milliseconds; no matching row changes nothing, and SQL errors propagate to the
     * caller.
     */
    public void updateEmailStatusTimestamp(int userId, String fileName, Date newTimestamp) throws SQLException {

        try (Connection connection = JDBCConnector.getConnection();
             PreparedStatement stmt = connection.prepareStatement(UPDATE_SQL)) {

            
            stmt.setTimestamp(1, new Timestamp(newTimestamp.getTime()));
            stmt.setInt(2, userId);
            stmt.setString(3, fileName);
            
            // Execute the update
            stmt.executeUpdate();
            
        } 
    }

    private static String DELETE_SQL = "DELETE FROM fm";
    public void delete() {
        // This call runs before the DELETE, which has no WHERE clause and so removes every fm row.
        DBDeleteUtil.canDelete();

        try (Connection ctx = JDBCConnector.getConnection();
             PreparedStatement statement = ctx.prepareStatement(DELETE_SQL)) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete fm data");
            // Any exception, from connecting or from executing, is logged without details and
            // surfaces to callers as an unchecked IllegalStateException.
            throw new IllegalStateException("Sorry, couldn't delete the  ft patterns");
        }
    }

    /**
     * DISTINCT returns each user once, however many fm rows they have in the window for that app.
     */
    private static final String SELECT_USERS_RECEIVED_EMAIL_TODAY =
            "SELECT DISTINCT user_id FROM fm " +
                    "WHERE last_updated >= ? AND last_updated <= ? AND app = ?";
    public List<Integer> getUsersReceivedEmailToday(LocalDateTime tsFrom, LocalDateTime tsTo, App app) {
        s_logger.info("Entered into getUsersReceivedEmailToday() method!");
        List<Integer> userIds = new ArrayList<>();
        try (Connection conn = JDBCConnector.getConnection();
                PreparedStatement stmt = conn.prepareStatement(SELECT_USERS_RECEIVED_EMAIL_TODAY)) {
            
            stmt.setTimestamp(1, Timestamp.valueOf(tsFrom));
            stmt.setTimestamp(2, Timestamp.valueOf(tsTo));
            // The app column is compared with app.toString(), so a null app throws
            // NullPointerException, which is not caught here.
            stmt.setString(3, app.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    userIds.add(rs.getInt("user_id"));
                }
            }
            
        } catch (SQLException e) {
            s_logger.error("Failed to fetch users received email today: " + ExceptionUtil.getDetails(e));
        }

        // After an SQL error the list holds only the ids read before the failure, possibly none.
        return userIds;
    }
}
