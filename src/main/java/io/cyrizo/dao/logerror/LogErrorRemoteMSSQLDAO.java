/*
 * Keeps pattern-matched log errors in a log_error table on Microsoft SQL Server, giving the same
 * insert, count and delete operations over a connection from the MSSQLDBCreater singleton. Every
 * call opens and closes its own connection through try-with-resources. The exception is
 * insertIfNotExist, which keeps one connection open for the duplicate check and the insert.
 * Failures are caught inside each method, and all but dropTable pass them to
 * ExceptionUtil.getDetails for the log message.
 */
package io.cyrizo.dao.logerror;

import com.renvalor.framework.connector.MSSQLDBCreater;
import com.renvalor.util.DBDeleteUtil;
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

public class LogErrorRemoteMSSQLDAO implements LogErrorDAO {
    private static final Logger s_logger = LogManager.getLogger(LogErrorRemoteMSSQLDAO.class);

    /**
     * The values are bound by position, so this column list and the six setters below must stay in
     * the same order.
     */
    String INSERT_SQL = "INSERT INTO log_error (org, app, log_file, match_pattern, raw_log_line, occurred_at) VALUES (?, ?, ?, ?, ?, ?)";
    /**
     * A row counts as already present only if org, app, file, pattern, raw line and timestamp are
     * all equal. Any one difference inserts a new row.
     */
    @Override
    public void insertIfNotExist(LogError logError) {
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection();) {
            if(!exists(connection, logError)) {
                try (PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
                    statement.setString(1, logError.getOrg());
                    statement.setString(2, logError.getApp());
                    statement.setString(3, logError.getLogFile());
                    statement.setString(4, logError.getMatchPattern());
                    statement.setString(5, logError.getRawLogLine());
                    // A null occurredAt throws here, and the outer catch handles it, so no row is
                    // written.
                    statement.setTimestamp(6, Timestamp.valueOf(logError.getOccurredAt()));
                    statement.executeUpdate();
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in insertIfNotExist(): " + ExceptionUtil.getDetails(e));
        }
    }

    String LOG_ERROR_EXISTS_SQL = "SELECT COUNT(*) FROM log_error WHERE org = ? AND app = ? AND log_file = ? AND match_pattern = ? AND raw_log_line = ? AND occurred_at = ?";
    /**
     * Both BETWEEN bounds are included. For a window of 09:00 to 09:30, an error stamped 09:30:00
     * is part of the count.
     */
    public static final String SELECT_COUNT_SQL = "SELECT COUNT(*) FROM log_error WHERE org = ? AND app = ? AND log_file = ? AND match_pattern = ? AND occurred_at BETWEEN ? AND ?";

    /**
     * Any failure inside is logged and turned into false, so the caller treats the row as missing
     * and tries to insert it.
     */
    private boolean exists(Connection connection, LogError logError) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(LOG_ERROR_EXISTS_SQL)) {
            statement.setString(1, logError.getOrg());
            statement.setString(2, logError.getApp());
            statement.setString(3, logError.getLogFile());
            statement.setString(4, logError.getMatchPattern());
            statement.setString(5, logError.getRawLogLine());
            statement.setTimestamp(6, Timestamp.valueOf(logError.getOccurredAt()));

            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    // COUNT(*) always returns one row, and any count above zero means a matching
                    // row exists.
                    return resultSet.getInt(1) > 0;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in exists(): " + ExceptionUtil.getDetails(e));
        }
        return false;
    }

    // Enables logging of the selected record count in selectCount()
    public static boolean TURN_ON_LOGS = Boolean.TRUE;

    public static final String DELETE_ALL_SQL = "DELETE FROM log_error";

    /**
     * count starts at 0 and is only overwritten after the query succeeds, so errors and empty
     * matches both return 0.
     */
    @Override
    public int selectCount(String org, String app, String logFile, String matchPattern, LocalDateTime startTime, LocalDateTime endTime) {
        int count = 0;
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(SELECT_COUNT_SQL)) {

            statement.setString(1, org);
            statement.setString(2, app);
            statement.setString(3, logFile);
            statement.setString(4, matchPattern);
            statement.setTimestamp(5, Timestamp.valueOf(startTime));
            statement.setTimestamp(6, Timestamp.valueOf(endTime));

            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    count = resultSet.getInt(1);
                }
            }
            // The flag is a shared static and applies to every instance of this DAO.
            if (TURN_ON_LOGS) {
                s_logger.info("org:" + org + ", app: " + app + ", logFile: " + logFile + ", matchPattern: " + matchPattern + ", startTime: " + startTime + ", endTime: " + endTime + ". Selected Records: " + count);
            }
        } catch (Exception e) {
            s_logger.error("Failed to retrieve count from log_error table: " + ExceptionUtil.getDetails(e));
        }
        return count;
    }

    /**
     * Deletes all rows without any org or time filter. The table and its structure stay in place.
     */
    @Override
    public void delete() {
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM log_error")) {

            statement.executeUpdate();
            s_logger.info("All records deleted from log_error table.");
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from log_error table: " + ExceptionUtil.getDetails(e));
        }
    }

    private String DELETE_INCIDENTS = "DELETE FROM log_error WHERE org = ? AND occurred_at between ? and ? ";

    /**
     * Scoped only by org and an inclusive time window, this clears that org's rows across all
     * apps, log files and patterns.
     */
    @Override
    public void delete(String orgName, LocalDateTime startDateTime, LocalDateTime endDateTime) {
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement stmt = connection.prepareStatement(DELETE_INCIDENTS)) {
            stmt.setString(1, orgName);
            stmt.setTimestamp(2, Timestamp.valueOf(startDateTime));
            stmt.setTimestamp(3, Timestamp.valueOf(endDateTime));
            stmt.execute();
        } catch (Exception e) {
            s_logger.error("Failed in delete() to get the incidents info: " + ExceptionUtil.getDetails(e));
        }
    }

    private static String DROP_ALL_SQL = "DROP TABLE log_error";
    /**
     * DBDeleteUtil.canDelete sits outside the try, so an exception from it reaches the caller
     * before any connection opens. Errors during the drop itself are caught and dropped without
     * logging.
     */
    public void dropTable() {;
        DBDeleteUtil.canDelete();
        try (Connection cxn = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement preparedStatement = cxn.prepareStatement(DROP_ALL_SQL);)
        {
            preparedStatement.execute();
        } catch (Exception e) {
        }
    }
}
