/*
 * JDBC implementation of LogErrorDAO over the ycc_log_error table. Each operation takes its own
 * connection from JDBCConnector and closes it through try-with-resources. insertIfNotExist runs a
 * count query on the identifying columns and calls insert only when the count is zero. insert
 * throws IllegalStateException on failure, while the other methods log the failure and return a
 * default or do nothing.
 */
package io.cyrizo.dao.logerror;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.applog.LogError;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogErrorDBDAO implements LogErrorDAO{
    public static final Logger s_logger = LogManager.getLogger(LogErrorDBDAO.class);

    public static final String ORG_ID = "org_id";
    public static final String ORG = "org_name";
    public static final String APP = "app_name";
    public static final String LOG_FILE = "log_file";
    public static final String MATCH_PATTERN = "match_pattern";
    public static final String RAW_LOG_LINE = "raw_log_line";
    public static final String OCCURED_AT = "occurence_at";
    public static final String TIME_STAMP = "last_updated";
    public static final String YCC_LOG_ERROR = "ycc_log_error";

    /**
     * The database sets last_updated through now() at insert time, so only seven placeholders are
     * bound.
     */
    private static String INSERT_YCC_LOG_ERROR_SETTINGS_DATA_SQL =
            "INSERT INTO " + YCC_LOG_ERROR + " (org_id,org_name, app_name, log_file, match_pattern, raw_log_line,occurence_at, last_updated) VALUES (?, ?, ?, ?, ?, ?, ?, now())";

    /**
     * Treats a row as a duplicate when org name, app, log file, pattern, raw line and occurrence
     * time all match; org_id is not part of the check.
     */
    private static final String LOG_ERROR_EXISTS_SQL = "SELECT COUNT(*) FROM ycc_log_error WHERE org_name = ? AND app_name = ? AND log_file = ? AND match_pattern = ? AND raw_log_line = ? AND occurence_at = ?";


    /**
     * Returns the affected row count from executeUpdate. Any failure, including failing to get a
     * connection, is logged and rethrown as IllegalStateException without the cause attached.
     */
    public int insert( int orgId, String orgName, String appName, String logFile, String matchPattern, String rawlogLine, Timestamp timestamp) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_YCC_LOG_ERROR_SETTINGS_DATA_SQL);) {

            statement.setInt(1,orgId);
            statement.setString(2, orgName);
            statement.setString(3, appName);
            statement.setString(4, logFile);
            statement.setString(5, matchPattern);
            statement.setString(6,rawlogLine);
            statement.setTimestamp(7, timestamp);

            return statement.executeUpdate();

        } catch (Exception e) {
            s_logger.error("Failed to insert ycc_log_error data. : " + orgName + ", because of: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the ycc_log_error data");
        }
    }

    /**
     * The IllegalStateException from insert is caught by this method's catch and only logged, so
     * callers never see a failure. A null occurrence time makes Timestamp.valueOf throw, and that
     * is also just logged.
     */
    public void insertIfNotExist(LogError logError) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement checkStatement = cxn.prepareStatement(LOG_ERROR_EXISTS_SQL);)
        {
            checkStatement.setString(1, logError.getOrg());
            checkStatement.setString(2, logError.getApp());
            checkStatement.setString(3, logError.getLogFile());
            checkStatement.setString(4, logError.getMatchPattern());
            checkStatement.setString(5, logError.getRawLogLine());
            checkStatement.setTimestamp(6, Timestamp.valueOf(logError.getOccurredAt()));

            ResultSet resultSet = checkStatement.executeQuery();
            // COUNT(*) always returns one row, so next() is true whenever the query runs.
            if (resultSet.next()) {
                int count = resultSet.getInt(1);
                // If the result count is 0, then row doesn't exist, proceed with insertion
                if (count == 0) {
                    Timestamp timeStamp = Timestamp.valueOf(logError.getOccurredAt());

                    // insert opens a second connection, so the check and the insert run separately
                    // rather than in one statement.
                    insert(logError.getOrgId(), logError.getOrg(), logError.getApp(), logError.getLogFile(), logError.getMatchPattern(), logError.getRawLogLine(),timeStamp);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to check existence of data in ycc_log_error table: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * BETWEEN is inclusive at both ends, so records at exactly startTime or at endTime are
     * counted.
     */
    private static String SELECT_COUNT_SQL = "SELECT COUNT(*) FROM "+YCC_LOG_ERROR+" WHERE org_name = ? AND app_name = ? AND log_file = ? AND match_pattern = ? AND occurence_at BETWEEN ? AND ?";

    /**
     * Returns 0 both when nothing matches and when the query fails, so a zero does not tell the
     * two apart.
     */
    public int selectCount(String orgName, String app, String logFile, String matchPattern, LocalDateTime startTime, LocalDateTime endTime) {
        int count = 0;
        try (Connection connection = JDBCConnector.getConnection();
             PreparedStatement statement = connection.prepareStatement(SELECT_COUNT_SQL)) {

            statement.setString(1, orgName);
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
        } catch (Exception e) {
            s_logger.error("Failed to retrieve count from " +YCC_LOG_ERROR+ " table: " + ExceptionUtil.getDetails(e));
        }
        return count;
    }

    /**
     * Removes every row, whatever the organisation.
     */
    public static final String DELETE_ALL_SQL = "DELETE FROM " + YCC_LOG_ERROR;

    public void delete() {
        try (Connection connection = JDBCConnector.getConnection();
             PreparedStatement statement = connection.prepareStatement(DELETE_ALL_SQL)) {

            statement.executeUpdate();
            s_logger.info("All records deleted from log_error table.");
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from " +YCC_LOG_ERROR+ " table: " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Not part of the interface. Counts rows across all organisations and returns 0 on error.
     */
    public int getLogErrorCount() {
        int rowCount = 0;
        String rowCountQuery = "SELECT COUNT(*) FROM "+YCC_LOG_ERROR;

        try (Connection connection = JDBCConnector.getConnection();
             PreparedStatement statement = connection.prepareStatement(rowCountQuery)) {

            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    rowCount = resultSet.getInt(1);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to retrieve row count from log_error table: " + ExceptionUtil.getDetails(e));
        }
        return rowCount;
    }

    /**
     * Unlike the other SQL strings this is an instance field. BETWEEN makes both time bounds
     * inclusive.
     */
    private String DELETE_INCIDENTS = "DELETE FROM ycc_log_error WHERE org_name = ? AND occurence_at between ? and ? ";
    /**
     * Uses execute rather than executeUpdate, so the number of deleted rows is not reported;
     * failures, including null bounds, are only logged.
     */
    public void delete(String orgName, LocalDateTime startDateTime, LocalDateTime endDateTime) {
        try (Connection connection = JDBCConnector.getConnection();) {
            try(PreparedStatement statement = connection.prepareStatement(DELETE_INCIDENTS);)
            {
                statement.setString(1, orgName);
                statement.setTimestamp(2, Timestamp.valueOf(startDateTime));
                statement.setTimestamp(3, Timestamp.valueOf(endDateTime));
                statement.execute();
            }
        }  catch (Exception e) {
            s_logger.error("Failed in delete() to get the incidents info: " + ExceptionUtil.getDetails(e));
        }
    }

}
