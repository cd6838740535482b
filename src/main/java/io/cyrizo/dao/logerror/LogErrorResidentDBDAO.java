package io.cyrizo.dao.logerror;

import com.renvalor.framework.db.H2DBCreatorCore;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.applog.LogError;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for the log_error table. Every method takes a fresh connection from H2DBCreatorCore
 * and logs any failure instead of throwing, so callers never see an exception.
 */
public class LogErrorResidentDBDAO implements LogErrorDAO {

    private static final Logger s_logger = LogManager.getLogger(LogErrorResidentDBDAO.class);

    String INSERT_SQL = "INSERT INTO log_error (org, app, log_file, match_pattern, raw_log_line, occurred_at) VALUES (?, ?, ?, ?, ?, ?)";

    /**
     * Inserts a new `LogError` record into the `log_error` table if it does not already exist.
     * If a record with the same values already exists, no action is taken.
     *
     * @param logError The `LogError` object containing the details for insertion:
     *                 org, app, logFile, matchPattern, rawLogLine, and occurredAt.
     */
    @Override
    public void insertIfNotExist(LogError logError) {
        // The duplicate check and the insert share one connection. A row is written only when no
        // existing row matches all six columns.
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
            if (!exists(connection, logError)) {
                try (PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
                    statement.setString(1, logError.getOrg());
                    statement.setString(2, logError.getApp());
                    statement.setString(3, logError.getLogFile());
                    statement.setString(4, logError.getMatchPattern());
                    statement.setString(5, logError.getRawLogLine());
                    // Timestamp.valueOf throws on a null occurredAt. The catch below logs it, and
                    // nothing is inserted.
                    statement.setTimestamp(6, Timestamp.valueOf(logError.getOccurredAt()));
                    s_logger.info("Insert data into database in insertIfNotExist");
                    statement.executeUpdate();
                    s_logger.info("Completed data into database in insertIfNotExist");
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the caller cannot tell whether the row was written.
            s_logger.error("Failed in insertIfNotExist(): " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * Every column is compared with '='. Under SQL rules a null in any field never matches, so
     * such records are never found as duplicates.
     */
    String LOG_ERROR_EXISTS_SQL = "SELECT COUNT(*) FROM log_error WHERE org = ? AND app = ? AND log_file = ? AND match_pattern = ? AND raw_log_line = ? AND occurred_at = ?";

    /**
     * Checks if a similar record already exists in the log_error table.
     *
     * @param connection The active database connection.
     * @param logError The LogError entity to check for existence.
     * @return True if a similar record exists, otherwise false.
     */
    private boolean exists(Connection connection, LogError logError) throws SQLException {
        // Any failure here falls through to return false, and insertIfNotExist then goes on to
        // attempt the insert.
        try (PreparedStatement statement = connection.prepareStatement(LOG_ERROR_EXISTS_SQL)) {
            statement.setString(1, logError.getOrg());
            statement.setString(2, logError.getApp());
            statement.setString(3, logError.getLogFile());
            statement.setString(4, logError.getMatchPattern());
            statement.setString(5, logError.getRawLogLine());
            statement.setTimestamp(6, Timestamp.valueOf(logError.getOccurredAt()));

            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // COUNT(*) always yields one row. Any value above zero means a matching row
                    // already exists.
                    return resultSet.getInt(1) > 0;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in exists(): " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return false;
    }

    /**
     * BETWEEN includes both ends. With start 10:00 and end 10:05, a row at exactly 10:05 is
     * counted. raw_log_line is not part of this filter.
     */
    public static final String SELECT_COUNT_SQL = "SELECT COUNT(*) FROM log_error WHERE org = ? AND app = ? AND log_file = ? AND match_pattern = ? AND occurred_at BETWEEN ? AND ?";
    /**
     * This is public and mutable, and it switches the per-call info log in selectCount on or off.
     */
    public static boolean TURN_ON_LOGS = Boolean.TRUE;

    /**
     * Retrieves the count of records from the log_error table based on the provided parameters.
     *
     * @param org The organization name.
     * @param app The application name.
     * @param logFile The log file name.
     * @param matchPattern The match pattern.
     * @param startTime The start time.
     * @param endTime The end time.
     * @return The count of records matching the criteria.
     */
    @Override
    public int selectCount(String org, String app, String logFile, String matchPattern, LocalDateTime startTime, LocalDateTime endTime) {
        // Stays 0 when the query fails, which looks the same as finding no matching rows.
        int count = 0;
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(SELECT_COUNT_SQL)) {
            statement.setString(1, org);
            statement.setString(2, app);
            statement.setString(3, logFile);
            statement.setString(4, matchPattern);
            // A null start or end time throws here. It is caught below and 0 is returned.
            statement.setTimestamp(5, Timestamp.valueOf(startTime));
            statement.setTimestamp(6, Timestamp.valueOf(endTime));

            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
            if (TURN_ON_LOGS) {
                s_logger.info("org:" + org + ", app: " + app + ", logFile: " + logFile + ", matchPattern: "
                        + matchPattern + ", startTime: " + startTime + ", endTime: " + endTime + ". Selected Records: " + count);
            }
        } catch (Exception e) {
            s_logger.error("Failed to retrieve count from log_error table: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return count;
    }

    public static final String DELETE_ALL_SQL = "DELETE FROM log_error";

    /**
     * Deletes all records from the log_error table.
     */
    @Override
    public void delete() {
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(DELETE_ALL_SQL)) {
            statement.executeUpdate();
            s_logger.info("All records deleted from log_error table.");
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from log_error table: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    /**
     * Filters only by org and an inclusive time range, so rows of every app in that org are
     * removed.
     */
    private String DELETE_INCIDENTS = "DELETE FROM log_error WHERE org = ? AND occurred_at between ? and ? ";

    @Override
    public void delete(String orgName, LocalDateTime startDateTime, LocalDateTime endDateTime) {
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(DELETE_INCIDENTS);) {
            ps.setString(1, orgName);
            ps.setTimestamp(2, Timestamp.valueOf(startDateTime));
            ps.setTimestamp(3, Timestamp.valueOf(endDateTime));
            ps.execute();
        } catch (Exception ex) {
            s_logger.error("Failed in delete() to get the incidents info: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
        }
    }
}
