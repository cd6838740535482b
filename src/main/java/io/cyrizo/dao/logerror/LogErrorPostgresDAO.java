/*
 * Stores log errors that were matched by a pattern in a PostgreSQL log_error table, and counts or
 * deletes them. Each public method opens its own connection from the PostgresDBCreator singleton
 * inside try-with-resources, binds its arguments to a prepared statement, and runs it. Most
 * methods catch and log failures instead of throwing them, so a caller gets a no-op or a zero
 * count. insertIfNotExist uses one connection for both the duplicate check in exists and the
 * insert that follows it. Deletion has three widths: the rows of one org in a time window, every
 * row, or the whole table.
 */
package io.cyrizo.dao.logerror;

import com.renvalor.framework.connector.PostgresDBCreator;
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

public class LogErrorPostgresDAO implements LogErrorDAO {
    private static final Logger s_logger = LogManager.getLogger(LogErrorPostgresDAO.class);

    /**
     * The column order here fixes parameter indexes 1 to 6 in insertIfNotExist, so reordering
     * these columns means renumbering every setter.
     */
    String INSERT_SQL = "INSERT INTO log_error (org, app, log_file, match_pattern, raw_log_line, occurred_at) VALUES (?, ?, ?, ?, ?, ?)";
    /**
     * Inserts only when no row matches on all six fields. For example, the same raw line seen at
     * 10:00:00 and again at 10:00:01 gives two rows.
     */
    @Override
    public void insertIfNotExist(LogError logError) {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();) {
            // exists runs on this same connection, so the check and the insert share one
            // connection.
            if(!exists(connection, logError)) {
                try (PreparedStatement statement = connection.prepareStatement(INSERT_SQL)) {
                    statement.setString(1, logError.getOrg());
                    statement.setString(2, logError.getApp());
                    statement.setString(3, logError.getLogFile());
                    statement.setString(4, logError.getMatchPattern());
                    statement.setString(5, logError.getRawLogLine());
                    // If occurredAt is null, Timestamp.valueOf throws a NullPointerException. The
                    // catch below logs it, and nothing is inserted.
                    statement.setTimestamp(6, Timestamp.valueOf(logError.getOccurredAt()));
                    statement.executeUpdate();
                }
            }
        } catch (Exception e) {
            // This catch covers failures in the connection, the check and the insert alike, and
            // none of them reach the caller.
            s_logger.error("Failed in insertIfNotExist(): " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    String LOG_ERROR_EXISTS_SQL = "SELECT COUNT(*) FROM log_error WHERE org = ? AND app = ? AND log_file = ? AND match_pattern = ? AND raw_log_line = ? AND occurred_at = ?";
    /**
     * BETWEEN includes both ends, and raw_log_line is not filtered, so every line for the pattern
     * in the window is counted.
     */
    public static final String SELECT_COUNT_SQL = "SELECT COUNT(*) FROM log_error WHERE org = ? AND app = ? AND log_file = ? AND match_pattern = ? AND occurred_at BETWEEN ? AND ?";

    /**
     * Returns false when the query gives no row or throws. In that case insertIfNotExist goes on
     * to attempt the insert.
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
                    return resultSet.getInt(1) > 0;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in exists(): " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return false;
    }

    // Enables logging of the selected record count in selectCount()
    public static boolean TURN_ON_LOGS = Boolean.TRUE;

    public static final String DELETE_ALL_SQL = "DELETE FROM log_error";

    /**
     * Returns 0 when nothing matches, when the query fails, and when either time is null, and a
     * caller cannot tell these cases apart. With a window of 10:00 to 10:05, rows at exactly 10:00
     * and at 10:05 are both counted.
     */
    @Override
    public int selectCount(String org, String app, String logFile, String matchPattern, LocalDateTime startTime, LocalDateTime endTime) {
        int count = 0;
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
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
            // TURN_ON_LOGS is static and not final, so changing it affects every instance and
            // every later call.
            if (TURN_ON_LOGS) {
                s_logger.info("org:" + org + ", app: " + app + ", logFile: " + logFile + ", matchPattern: " + matchPattern + ", startTime: " + startTime + ", endTime: " + endTime + ". Selected Records: " + count);
            }
        } catch (Exception e) {
            s_logger.error("Failed to retrieve count from log_error table: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return count;
    }

    /**
     * Removes every row but keeps the table. Compare dropTable, which removes the table itself.
     */
    @Override
    public void delete() {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement("DELETE FROM log_error")) {

            statement.executeUpdate();
            s_logger.info("All records deleted from log_error table.");
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from log_error table: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    private String DELETE_INCIDENTS = "DELETE FROM log_error WHERE org = ? AND occurred_at between ? and ? ";

    /**
     * Filters only by org and time window, with both bounds included, so it removes rows for every
     * app, log file and pattern of that org.
     */
    @Override
    public void delete(String orgName, LocalDateTime startDateTime, LocalDateTime endDateTime) {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement stmt = connection.prepareStatement(DELETE_INCIDENTS)) {
            stmt.setString(1, orgName);
            stmt.setTimestamp(2, Timestamp.valueOf(startDateTime));
            stmt.setTimestamp(3, Timestamp.valueOf(endDateTime));
            stmt.execute();
        } catch (Exception e) {
            s_logger.error("Failed in delete() to get the incidents info: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    private static String DROP_ALL_SQL = "DROP TABLE log_error";
    /**
     * canDelete runs before the try, so any exception it throws leaves this method before a
     * connection is opened. Failures during the drop are caught and not logged, so the caller gets
     * no sign of whether the table was dropped.
     */
    public void dropTable() {;
        DBDeleteUtil.canDelete();
        try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement preparedStatement = cxn.prepareStatement(DROP_ALL_SQL);)
        {
            preparedStatement.execute();
        } catch (Exception e) {
        }
    }
}
