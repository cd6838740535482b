/*
 * Data access for the gc_report table over plain JDBC: it inserts report rows, reads them back as
 * GCReport objects, counts them for usage windows, updates tags, deletes rows outright or marks
 * them inactive, and joins with user rows to list follow-up candidates. Each method gets its own
 * connection from JDBCConnector and closes it with try-with-resources, so no connection or
 * statement is shared between calls. Row-to-object conversion goes through mapAll for lists and
 * map for single rows, and both read the same columns the insert methods write. Most methods log
 * failures and rethrow them as IllegalStateException, while getUserReports logs SQLException and
 * returns what it has. No state is shared apart from the static SQL strings and the logger.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.framework.entity.UserReportDetail;
import com.renvalor.framework.fm.entity.FMEmailSequence;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCReportDAO {

    /**
     * Every failure path logs its details here before the method throws a generic message, so the
     * log is the only place the cause of a failure survives.
     */
    public static final Logger s_logger = LogManager.getLogger(GCReportDAO.class);
    /**
     * Thirteen placeholders in column order; the index passed to each setter in the 13-argument
     * insert must match this list. last_updated is not set by this statement.
     */
    private static String INSERT_USER_REPORT_DATA_SQL = "INSERT INTO gc_report (user_id, o_file_name, file_path, report_type, status, throughput, avg_pause_time, max_pause_time, gc_log_type, problems, origin, uploaded_date, report_active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Same as the full insert, but uploaded_date is the moment of the call, taken from new Date().
     */
    public void insert(int userId, String oFileName, String filePath, ReportType reportType, String status, Float throughput, Float avgPauseTime, Float maxPauseTime, GCLogType gcLogType,
                       List<GCProblemType> gcProblems, String origin, Boolean report_active){
        insert(userId, oFileName, filePath, reportType, status, throughput, avgPauseTime, maxPauseTime, gcLogType, gcProblems, origin, new Date(), report_active);
    }
    /**
     * Validates before opening a connection, so bad input never reaches the database: userId must
     * be 1 or more, the file name and path must pass StringUtil.isValid, and reportType must be
     * non-null. Each check throws IllegalStateException.
     */
    public void insert(int userId, String oFileName, String filePath, ReportType reportType, String status, Float throughput, Float avgPauseTime, Float maxPauseTime, GCLogType gcLogType, List<GCProblemType> gcProblems, String origin, Date uploadedDate, Boolean report_active){

        if(userId <= 0) {
            throw new IllegalStateException("User Id can not be less than 0");
        }

        if(!StringUtil.isValid(oFileName)) {
            throw new IllegalStateException("Ofile Name isn't valid!");
        }

        if(!StringUtil.isValid(filePath)) {
            throw new IllegalStateException("File Path isn't valid!");
        }

        if(reportType == null) {
            throw new IllegalStateException("Report Type isn't valid!");
        }

        // The nested try-with-resources closes the statement and then the connection, including
        // when a setter or execute throws.
        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(INSERT_USER_REPORT_DATA_SQL)) {
                statement.setInt(1, userId);
                statement.setString(2, oFileName);
                statement.setString(3, filePath);
                // Stored with toString, but mapAll reads it back with ReportType.valueOf, so a row
                // only maps back if this text equals a constant name.
                statement.setString(4, reportType.toString());
                statement.setString(5, status);
                // Nullable Float values are bound as SQL NULL here, because setFloat would unbox
                // null and throw NullPointerException.
                if(throughput == null) {
                    statement.setNull(6, Types.FLOAT);
                } else {
                    statement.setFloat(6, throughput);
                }
                if(avgPauseTime == null) {
                    statement.setNull(7, Types.FLOAT);
                } else {
                    statement.setFloat(7, avgPauseTime);
                }
                if(maxPauseTime == null) {
                    statement.setNull(8, Types.FLOAT);
                } else {
                    statement.setFloat(8, maxPauseTime);
                }
                if(gcLogType == null) {
                    statement.setNull(9, Types.VARCHAR);
                } else {
                    // name() stores the enum constant's name.
                    statement.setString(9, gcLogType.name());
                }
                // A null list and an empty list are both stored as NULL, so readers cannot tell
                // them apart. A non-empty list is turned into text by GCProblemType.generateText
                // and parsed back by parseText in mapAll.
                if(gcProblems == null || gcProblems.size() == 0) {
                    statement.setNull(10, Types.VARCHAR);
                } else {
                    statement.setString(10, GCProblemType.generateText(gcProblems));
                }
                // Any origin that fails StringUtil.isValid becomes NULL rather than being stored
                // as given.
                if(!StringUtil.isValid(origin)) {
                    statement.setNull(11, Types.VARCHAR);
                } else {
                    statement.setString(11, origin);
                }
                if(uploadedDate == null) {
                    statement.setNull(12, Types.TIMESTAMP);
                } else {
                    // The Date is converted through epoch milliseconds, so millisecond precision
                    // is kept in the timestamp.
                    statement.setTimestamp(12, new java.sql.Timestamp(uploadedDate.getTime()));
                }
                // report_active is a Boolean that is unboxed here, so a null value fails at this
                // point and the catch below reports it as a failed insert.
                statement.setBoolean(13, report_active);
                statement.execute();
            }
        } catch(Exception ex) {
            // Any exception, including a failed unboxing, is logged with the main field values and
            // replaced by a generic IllegalStateException.
            s_logger.error("Failed to insert gc_report: " + userId + ", " + oFileName + ",  " + filePath + ", " + reportType  + ", " + status + ", " + throughput + ", "+ avgPauseTime + ", " + maxPauseTime + ", because of: " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't insert the user report data");
        }
    }

    /**
     * Same column list as the first insert plus last_updated as the 13th column, which moves
     * report_active to index 14.
     */
    private static String INSERT_USER_REPORT_DATA_SQL_2 = "INSERT INTO gc_report (user_id, o_file_name, file_path, report_type, status, throughput, avg_pause_time, max_pause_time, gc_log_type, problems, origin, uploaded_date, last_updated, report_active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Same validation and binding as the 13-argument insert, except that the caller also supplies
     * last_updated. A null for either date is stored as SQL NULL.
     */
    public void insert(int userId, String oFileName, String filePath, ReportType reportType, String status, Float throughput, Float avgPauseTime, Float maxPauseTime, GCLogType gcLogType, List<GCProblemType> gcProblems, String origin, Date uploadedDate, Date lastUpdated, Boolean report_active){

        if(userId <= 0) {
            throw new IllegalStateException("User Id can not be less than 0");
        }

        if(!StringUtil.isValid(oFileName)) {
            throw new IllegalStateException("Ofile Name isn't valid!");
        }

        if(!StringUtil.isValid(filePath)) {
            throw new IllegalStateException("File Path isn't valid!");
        }

        if(reportType == null) {
            throw new IllegalStateException("Report Type isn't valid!");
        }

        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(INSERT_USER_REPORT_DATA_SQL_2)) {
                statement.setInt(1, userId);
                statement.setString(2, oFileName);
                statement.setString(3, filePath);
                statement.setString(4, reportType.toString());
                statement.setString(5, status);
                if(throughput == null) {
                    statement.setNull(6, Types.FLOAT);
                } else {
                    statement.setFloat(6, throughput);
                }
                if(avgPauseTime == null) {
                    statement.setNull(7, Types.FLOAT);
                } else {
                    statement.setFloat(7, avgPauseTime);
                }
                if(maxPauseTime == null) {
                    statement.setNull(8, Types.FLOAT);
                } else {
                    statement.setFloat(8, maxPauseTime);
                }
                if(gcLogType == null) {
                    statement.setNull(9, Types.VARCHAR);
                } else {
                    statement.setString(9, gcLogType.name());
                }
                if(gcProblems == null || gcProblems.size() == 0) {
                    statement.setNull(10, Types.VARCHAR);
                } else {
                    statement.setString(10, GCProblemType.generateText(gcProblems));
                }
                if(!StringUtil.isValid(origin)) {
                    statement.setNull(11, Types.VARCHAR);
                } else {
                    statement.setString(11, origin);
                }
                if(uploadedDate == null) {
                    statement.setNull(12, Types.TIMESTAMP);
                } else {
                    statement.setTimestamp(12, new java.sql.Timestamp(uploadedDate.getTime()));
                }
                // last_updated takes index 13 here, between uploaded_date and report_active.
                if(lastUpdated == null) {
                    statement.setNull(13, Types.TIMESTAMP);
                } else {
                    statement.setTimestamp(13, new java.sql.Timestamp(lastUpdated.getTime()));
                }

                // Index 14 matches the extra column in INSERT_USER_REPORT_DATA_SQL_2.
                statement.setBoolean(14, report_active);
                statement.execute();
            }
        } catch(Exception ex) {
            s_logger.error("Failed to insert gc_report: " + userId + ", " + oFileName + ",  " + filePath + ", " + reportType  + ", " + status + ", " + throughput + ", "+ avgPauseTime + ", " + maxPauseTime + ", because of: " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't insert the user report data");
        }
    }

    /**
     * Every row in the table, newest upload first.
     */
    private static String SELECT_ALL_USER_REPORT_DATA_SQL = "SELECT * FROM gc_report ORDER BY uploaded_date desc";

    /**
     * Declared to throw Exception, but every failure inside is caught and rethrown as
     * IllegalStateException.
     */
    public List<GCReport> selectAll() throws Exception {
        List<GCReport> reports;

        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORT_DATA_SQL)) {
                try (ResultSet resultSet = statement.executeQuery()) {
                    // mapAll consumes the whole result set inside the resource block, so the list
                    // is complete before the set and connection close.
                    reports = mapAll(resultSet);
                }
            }
        } catch(Exception ex) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
        return reports;
    }


    /**
     * Includes inactive reports as well, because there is no report_active filter; newest first.
     */
    private static String SELECT_ALL_USER_REPORTS_SQL = "SELECT * FROM gc_report WHERE user_id = ? ORDER BY uploaded_date desc";

    /**
     * Returns an empty list, not null, when the user has no reports.
     */
    public List<GCReport> selectAllReportsByUserId(int userId){
        List<GCReport> reports;
        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORTS_SQL)) {
                statement.setInt(1, userId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    reports = mapAll(resultSet);
                }
            }
        } catch(Exception ex) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
        return reports;
    }

    /**
     * Sorted oldest first, unlike the other list queries, and not filtered on report_active.
     */
    private static String SELECT_ALL_USER_REPORT_DATA_BY_TYPE_SQL = "SELECT * FROM gc_report WHERE user_id = ? AND report_type = ? ORDER BY uploaded_date";

    public List<GCReport> selectAllReportsByType(int userId, ReportType reportType) {
        List<GCReport> reports;

        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORT_DATA_BY_TYPE_SQL)) {
                statement.setInt(1, userId);
                // A null reportType binds SQL NULL, and report_type = NULL matches no row under
                // SQL comparison rules, so the result is an empty list.
                statement.setString(2, reportType != null ? reportType.toString(): null);

                try (ResultSet resultSet = statement.executeQuery()) {
                    reports = mapAll(resultSet);
                }
            }
        } catch(Exception ex) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
        return reports;
    }

    /**
     * Only rows still marked active, so reports removed through the soft-delete methods are left
     * out; newest first.
     */
    private static String SELECT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL = "SELECT * FROM gc_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE ORDER BY uploaded_date desc";

    public List<GCReport> selectAllReportsByTypeActive(int userId, ReportType reportType) {
        List<GCReport> reports;

        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL)) {
                statement.setInt(1, userId);
                statement.setString(2, reportType != null ? reportType.toString(): null);

                try (ResultSet resultSet = statement.executeQuery()) {
                    reports = mapAll(resultSet);
                }
            }
        } catch(Exception ex) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
        return reports;
    }

    /**
     * COUNT(*) without GROUP BY yields exactly one row, read through the total alias.
     */
    private static String COUNT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL = "SELECT COUNT(*) AS total FROM gc_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE ORDER BY uploaded_date desc LIMIT 300";

    /**
     * Wraps the count in timing logs; the elapsed milliseconds are logged only on success, because
     * failures leave through the catch.
     */
    public int getAllReportsByTypeActiveCount(int userId, ReportType reportType) {
        // Start timer
        long startTime = System.currentTimeMillis();
        s_logger.info("Starting getAllReportsByTypeActiveCount() for userId: " + userId + ", reportType: " + reportType);

        int result = 0;
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(COUNT_ALL_USER_REPORT_DATA_BY_TYPE_ACTIVE_SQL)) {
                statement.setInt(1, userId);
                statement.setString(2, reportType != null ? reportType.toString() : null);

                try (ResultSet resultSet = statement.executeQuery()) {
                    // The zero fallback covers a result set with no row; a normal COUNT query
                    // returns one row.
                    result = resultSet.next() ? resultSet.getInt("total") : 0;
                }
            }
        } catch (Exception ex) {
            s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data count");
        }

        // End timer
        long endTime = System.currentTimeMillis();
        long executionTime = endTime - startTime;
        s_logger.info("getAllReportsByTypeActiveCount() completed in " + executionTime + " ms for userId: " + userId + ", reportType: " + reportType);

        return result;
    }

    /**
     * Counts non-FAILED reports of one type whose last_updated is in the database's current
     * calendar month and year. A row with NULL last_updated is not counted, because MONTH(NULL)
     * compares as unknown.
     */
    private static String COUNT_NO_OF_REPORT_DATA_BY_USERID_REPORT_TYPE_SQL = "SELECT COUNT(*) AS usage_count FROM gc_report WHERE report_type= ? AND MONTH(last_updated) = MONTH(CURRENT_DATE()) AND YEAR(last_updated) = YEAR(CURRENT_DATE())AND user_id = ? AND status != 'FAILED'";

    /**
     * Parameters bind in SQL order, type first and then user, which is the reverse of the argument
     * order in getCurrentMonthReportCountByUserId.
     */
    public int getCurrentMonthReportCountByUserIdAndType(ReportType reportType, int userId) {

        int result = 0;
        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(COUNT_NO_OF_REPORT_DATA_BY_USERID_REPORT_TYPE_SQL)) {
                // A null reportType binds NULL, which matches no rows, so the count is 0.
                statement.setString(1, reportType != null ? reportType.toString(): null);
                statement.setInt(2, userId);

                try (ResultSet resultSet = statement.executeQuery()) {
                    result = resultSet.next() ? resultSet.getInt("usage_count") : 0;
                }
            }
        } catch(Exception ex) {
            s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data count");
        }
        return result;
    }

    /**
     * Same filter as the query above: one type, one user, the current month by last_updated, and
     * status other than FAILED.
     */
    private static String COUNT_NO_OF_REPORT_DATA_BY_USERID_SQL = "SELECT COUNT(*) AS usage_count FROM gc_report WHERE report_type = ? AND MONTH(last_updated) = MONTH(CURRENT_DATE()) AND YEAR(last_updated) = YEAR(CURRENT_DATE())AND user_id = ? AND status != 'FAILED'";

    /**
     * Same count as getCurrentMonthReportCountByUserIdAndType with the arguments in the other
     * order; the SQL still takes the type first.
     */
    public int getCurrentMonthReportCountByUserId(int userId, ReportType reportType) {

        int result = 0;
        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(COUNT_NO_OF_REPORT_DATA_BY_USERID_SQL)) {
                statement.setString(1, reportType != null ? reportType.toString(): null);
                statement.setInt(2, userId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    result = resultSet.next() ? resultSet.getInt("usage_count") : 0;
                }
            }
        } catch(Exception ex) {
            s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data count");
        }
        return result;
    }

    /**
     * The subquery finds the user's latest billing_date among bills matching the given status and
     * product. The outer query then counts reports of the type uploaded from that date up to one
     * month later, excluding the end. For example, if the latest billing date falls on the 15th,
     * reports up to just before the 15th of the next month are counted. With no matching bill the
     * join is empty and the count is 0.
     */
    private static String COUNT_NO_OF_REPORT_DATA_BY_USER_BILLING_DATE_SQL =
                    "SELECT COUNT(*) AS usage_count " +
                    "FROM gc_report r " +
                    "JOIN ( SELECT user_id, MAX(billing_date) AS max_billing_date " +
                                    "FROM bill WHERE user_id = ? AND STATUS = ? AND product = ? " +
                                    "GROUP BY user_id ) b ON r.user_id = b.user_id " +
                    "WHERE r.report_type = ? " +
                        "AND r.user_id = ? " +
                        "AND r.uploaded_date >= b.max_billing_date " +
                        "AND r.uploaded_date < DATE_ADD(b.max_billing_date, INTERVAL 1 MONTH)";

    /**
     * userId is bound twice, at index 1 for the bill subquery and at index 5 for the outer filter,
     * so both sides refer to the same user.
     */
    public int getReportCountByBillingDate(int userId, ReportType reportType, String status, String product) {

        int result = 0;
        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(COUNT_NO_OF_REPORT_DATA_BY_USER_BILLING_DATE_SQL)) {
                statement.setInt(1, userId);
                statement.setString(2, status);
                statement.setString(3, product);
                // A null type binds NULL, which matches no report, so the result is 0.
                statement.setString(4, reportType != null ? reportType.toString(): null);
                statement.setInt(5, userId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    result = resultSet.next() ? resultSet.getInt("usage_count") : 0;
                }
            }
        } catch(Exception ex) {
            s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data count");
        }
        return result;
    }

    private static String UPDATE_TAG_NAME_SQL_BY_ID = "UPDATE gc_report set tags = ?  WHERE id = ?";

    /**
     * Returns the number of rows changed, which is 0 when no report has that id. The id check runs
     * inside the try, after the connection opens, so its IllegalStateException is caught and
     * replaced by the generic update failure.
     */
    public int updateReportTagsById(String tags, int id) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(UPDATE_TAG_NAME_SQL_BY_ID)) {

                if (id <= 0) {
                    throw new IllegalStateException("Id isn't valid!");
                }

                // tags is bound as given, and a null string stores NULL.
                statement.setString(1, tags);
                statement.setInt(2, id);

                return statement.executeUpdate();
            }
        } catch (Exception ex) {
            s_logger.error("Failed to update User record " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't update User");
        }
    }

    private static String SELECT_TAGS_BY_REPORT_ID_SQL = "SELECT * FROM gc_report WHERE id = ?";

    /**
     * Loads the full row for the id, not only tags. Returns null when no row matches.
     */
    public GCReport selectTagById(int id) {
        GCReport report;
        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(SELECT_TAGS_BY_REPORT_ID_SQL)) {
                statement.setInt(1, id);
                try (ResultSet resultSet = statement.executeQuery()) {
                    // map returns null on an empty result, and that null is passed straight back
                    // to the caller.
                    report = map(resultSet);
                }
            }
        } catch(Exception ex) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
        return report;
    }

    /**
     * Lookup is by file_path, not by the numeric id.
     */
    private static String SELECT_REPORT_BY_REPORT_ID_SQL = "SELECT * FROM gc_report WHERE file_path = ?";

    /**
     * If several rows share the path, map keeps the last one the result set returns, and null
     * means no match.
     */
    public GCReport selectReportById(String filePath) {
        GCReport report;
        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(SELECT_REPORT_BY_REPORT_ID_SQL)) {
                statement.setString(1, filePath);
                try (ResultSet resultSet = statement.executeQuery()) {
                    report = map(resultSet);
                }
            }
        } catch(Exception ex) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, couldn't retrieve user report data");
        }
        return report;
    }

    /**
     * Turns every remaining row into a GCReport, in result-set order. An empty result gives an
     * empty list, never null. Any row whose report_type does not name a ReportType constant throws
     * and aborts the whole mapping.
     */
    public static List<GCReport> mapAll(ResultSet resultSet) throws Exception {
        List<GCReport> GCUserReportList = new ArrayList<>();

        while(resultSet.next()) {
            GCReport gCReportData = new GCReport();
            gCReportData.setId(resultSet.getInt( "id"));
            gCReportData.setUserId(resultSet.getInt("user_id"));
            gCReportData.setFileName(resultSet.getString("o_file_name"));
            gCReportData.setFilePath(resultSet.getString("file_path"));
            String typeOfReport = resultSet.getString("report_type");
            // ReportType.valueOf needs the exact constant name, which is what insert writes when
            // toString returns the name.
            gCReportData.setReportType(ReportType.valueOf(typeOfReport));
            gCReportData.setStatus(ReportStatus.fromCode(resultSet.getString("status")));
            // JDBC getFloat returns 0 for SQL NULL, so a throughput stored as NULL by insert reads
            // back as 0.0; the two pause-time columns below behave the same way.
            gCReportData.setThroughput(resultSet.getFloat("throughput"));
            gCReportData.setAvgPauseTime(resultSet.getFloat("avg_pause_time"));
            gCReportData.setMaxPauseTime(resultSet.getFloat("max_pause_time"));
            gCReportData.setOrigin(resultSet.getString("origin"));
            // Reverses GCProblemType.generateText from insert; a NULL column here means either no
            // list or an empty list at insert time.
            gCReportData.setProblems(GCProblemType.parseText(resultSet.getString("problems")));
            // Timestamps can be null, for example when the 13-argument insert left last_updated
            // unset.
            gCReportData.setLastUpdated(resultSet.getTimestamp("last_updated"));
            gCReportData.setUploadedDate(resultSet.getTimestamp("uploaded_date"));
            // getBoolean returns false for SQL NULL.
            gCReportData.setReportActive(resultSet.getBoolean("report_active"));
            gCReportData.setTags(resultSet.getString("tags"));
            GCUserReportList.add(gCReportData);
        }
        return GCUserReportList;
    }

    /**
     * Same column mapping as mapAll, which must be kept in step with it, but returns one object:
     * each row overwrites the last, so the final row wins and an empty result returns null.
     */
    public static GCReport map(ResultSet resultSet) throws SQLException {
        GCReport gCReportData = null;
        while(resultSet.next()) {
            gCReportData = new GCReport();
            gCReportData.setId(resultSet.getInt( "id"));
            gCReportData.setUserId(resultSet.getInt("user_id"));
            gCReportData.setFileName(resultSet.getString("o_file_name"));
            gCReportData.setFilePath(resultSet.getString("file_path"));
            String typeOfReport = resultSet.getString("report_type");
            gCReportData.setReportType(ReportType.valueOf(typeOfReport));
            gCReportData.setStatus(ReportStatus.fromCode(resultSet.getString("status")));
            gCReportData.setThroughput(resultSet.getFloat("throughput"));
            gCReportData.setAvgPauseTime(resultSet.getFloat("avg_pause_time"));
            gCReportData.setMaxPauseTime(resultSet.getFloat("max_pause_time"));
            gCReportData.setOrigin(resultSet.getString("origin"));
            gCReportData.setProblems(GCProblemType.parseText(resultSet.getString("problems")));
            gCReportData.setLastUpdated(resultSet.getTimestamp("last_updated"));
            gCReportData.setUploadedDate(resultSet.getTimestamp("uploaded_date"));
            gCReportData.setReportActive(resultSet.getBoolean("report_active"));
            gCReportData.setTags(resultSet.getString("tags"));
        }
        return gCReportData;
    }

    private static String DELETE_ALL_USER_REPORT_DATA_SQL = "DELETE FROM gc_report";

    /**
     * DBDeleteUtil.canDelete() runs before any connection is opened; the unconditional DELETE runs
     * only if that call returns normally.
     */
    public void delete() {
        DBDeleteUtil.canDelete();

        try(Connection cxn = JDBCConnector.getConnection()) {
            // Removes every row in gc_report; no WHERE clause and no soft-delete flag.
            try(PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_USER_REPORT_DATA_SQL)) {
                statement.execute();
            }

        } catch(Exception ex) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, failed to delete user report data");
        }
    }

    private static String DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL = "DELETE FROM gc_report where user_id = ?";

    /**
     * Hard delete of every row for one user; the userId is not range-checked, and an id with no
     * rows deletes nothing without error.
     */
    public void deleteByUserId(int userId) {
        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_BY_USER_ID_REPORT_DATA_SQL)) {
                statement.setInt(1, userId);
                statement.execute();
            }
        } catch(Exception ex) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, failed to delete report data.");
        }
    }

    /**
     * Soft delete: the row stays but report_active becomes FALSE, so the active-only queries stop
     * returning it. Matching on user_id as well as id means a report owned by another user is not
     * changed.
     */
    private static String SOFTDELETE_GC_REPORT_BY_USERID_AND_ID = "UPDATE gc_report SET report_active = FALSE WHERE id = ? AND user_id = ?";

    /**
     * Nothing signals when the id and user pair matches no row, because the update count is
     * ignored.
     */
    public void delete(int userId, int id){
        try(Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(SOFTDELETE_GC_REPORT_BY_USERID_AND_ID)) {
                // id goes to index 1 and userId to index 2, following the WHERE clause order
                // rather than the argument order.
                statement.setInt(1, id);
                statement.setInt(2, userId);
                statement.execute();
            }
        } catch(Exception ex) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, failed to delete report");
        }
    }

    /**
     * %s is replaced by one ? per id before the statement is prepared, so each id is still bound
     * as a parameter.
     */
    private static String SOFT_DELETE_GC_REPORT = "UPDATE gc_report SET report_active = FALSE WHERE user_id = ? AND id IN (%s)";

    /**
     * Rejects a userId below 1 and an empty id list before building SQL, because an empty IN ()
     * would not be valid SQL.
     */
    public void deleteReports(int userId, List<Integer> ids) {
        if(userId < 1) {
            throw new IllegalStateException("User Id is not valid");
        }

        if(ids.size() == 0) {
            throw new IllegalStateException("Report Id list is empty while deleting report(s)");
        }

        // For ids [7, 9] the placeholder text is "?,?", giving "... id IN (?,?)", with userId at
        // index 1 and the ids at 2 and 3.
        final String query = String.format(SOFT_DELETE_GC_REPORT, getPrepareStatementPlaceholder(ids.size()));
        try (Connection cxn = JDBCConnector.getConnection()) {
            try(PreparedStatement statement = cxn.prepareStatement(query)) {
                statement.setInt(1, userId);
                // setValues starts at index 2 because index 1 already holds userId.
                setValues(statement, ids);
                statement.execute();
            }
        } catch(Exception ex) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
            throw new IllegalStateException("Sorry, failed to delete GCeasy report(s)");
        }
    }

    /**
     * Builds comma-separated ? markers, for example 3 gives "?,?,?" and 0 gives an empty string.
     */
    public static String getPrepareStatementPlaceholder(final int length) {
        return String.join(",",  Collections.nCopies(length, "?"));
    }

    /**
     * The fixed offset of 2 ties this helper to statements whose first parameter is already taken,
     * like SOFT_DELETE_GC_REPORT; ids are bound in list order.
     */
    public static PreparedStatement setValues(PreparedStatement statement, List<Integer> ids) throws SQLException {
        for (int i = 0; i < ids.size(); i++) {
            statement.setInt(i + 2, ids.get(i));
        }
        return statement;
    }

    /**
     * Joins users with their WEB reports that have problems recorded and whose last_updated lies
     * within the window, including both ends, for users of type BASIC.
     */
    private static final String SELECT_FREE_FOLLOW_UP_CANDIDATES_FROM_GC_REPORT = "SELECT u.user_id, u.email, u.name, u.fm_subscribe, gr.o_file_name, gr.file_path, gr.problems FROM user u JOIN gc_report gr ON u.user_id = gr.user_id WHERE gr.last_updated >= ? AND gr.last_updated <= ? AND u.user_type = 'BASIC' AND gr.report_type = 'WEB' AND gr.problems IS NOT NULL";
    /**
     * Same query and columns for every user type other than BASIC.
     */
    private static final String SELECT_PAID_FOLLOW_UP_CANDIDATES_FROM_GC_REPORT = "SELECT u.user_id, u.email, u.name, u.fm_subscribe, gr.o_file_name, gr.file_path, gr.problems FROM user u JOIN gc_report gr ON u.user_id = gr.user_id WHERE gr.last_updated >= ? AND gr.last_updated <= ? AND u.user_type != 'BASIC' AND gr.report_type = 'WEB' AND gr.problems IS NOT NULL";

    /**
     * Any userType other than BASIC, including null, selects the paid query. Only SQLException is
     * caught: the error is logged and the list collected so far is returned, so callers get an
     * empty or partial list instead of an exception.
     */
    public List<UserReportDetail> getUserReports(FMEmailSequence sequence, UserType userType, LocalDateTime startDate, LocalDateTime endDate){
        s_logger.info("Entered into GCReportDAO#getUserReports() method!");
        List<UserReportDetail> reports = new ArrayList<>();

        String sqlStatement = UserType.BASIC == userType
                ? SELECT_FREE_FOLLOW_UP_CANDIDATES_FROM_GC_REPORT
                : SELECT_PAID_FOLLOW_UP_CANDIDATES_FROM_GC_REPORT;

        try (Connection conn = JDBCConnector.getConnection()) {
            try (PreparedStatement stmt = conn.prepareStatement(sqlStatement)) {
                s_logger.info("Filtering records in gc_report table from: " + startDate + ", to: " + endDate);
                // Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone, and
                // the window is then compared with last_updated in the database.
                stmt.setTimestamp(1, Timestamp.valueOf(startDate)); // startDate
                stmt.setTimestamp(2, Timestamp.valueOf(endDate)); // endDate

                s_logger.info("start date: " + Timestamp.valueOf(startDate) + " End date: " + Timestamp.valueOf(endDate));
                try(ResultSet rs = stmt.executeQuery()){
                    while (rs.next()) {
                        UserReportDetail report = new UserReportDetail();
                        report.setUserId(rs.getInt("user_id"));
                        report.setEmail(rs.getString("email"));
                        report.setName(rs.getString("name"));
                        report.setFmSubscribe(rs.getBoolean("fm_subscribe"));
                        report.setFileName(rs.getString("o_file_name"));
                        report.setFilePath(rs.getString("file_path"));
                        // problems is passed on as the raw stored text, not parsed with
                        // GCProblemType.parseText.
                        report.setProblems(rs.getString("problems"));
                        reports.add(report);
                    }
                }
            }
        } catch (SQLException ex) {
            s_logger.error("Failed to select follow-up candidates from GC report: " + ExceptionUtil.getDetails(ex));
        }
        return reports;
    }

    /**
     * Prints window bounds computed from the current time, with seconds and nanoseconds cleared,
     * and touches no database. For example, at 12:34:56 the start is 12:29:00.
     */
    public static void main(String[] args) {
        LocalDateTime startDate = LocalDateTime.now().minusMinutes(5).withSecond(0).withNano(0);
        LocalDateTime endDate = LocalDateTime.now().minusMinutes(10).withSecond(0).withNano(0).minusSeconds(1);
        System.out.println("from: " + Timestamp.valueOf(startDate) + " to: " + Timestamp.valueOf(endDate));
    }
}
