/*
 * MySQL-backed store for the key_value table, using connections from the static JDBCConnector and
 * closing them through try-with-resources. Failures are logged with full details and swallowed.
 * The lookup returns null when no row matches or the query fails, so callers must check for null
 * before unboxing.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * KeyValue DAO implementation for mysql
 */

public class KeyValueRemoteDAO implements KeyValueDAO {

    private static final Logger s_logger = LogManager.getLogger(KeyValueRemoteDAO.class);

    private String INSERT_KEY_VALUE = "insert into key_value (ou, is_db_sync_with_fs) values (?, ?)";

    @Override
    public void insert(String ou, Boolean isDBSyncWithFS) {

        try (Connection connection = JDBCConnector.getConnection()) {

            // A null ou means nothing is written and no error is logged.
            if (ou != null) {
                try (PreparedStatement prepareStatement = connection.prepareStatement(INSERT_KEY_VALUE);) {
                    prepareStatement.setString(1, ou);
                    // A null flag throws NullPointerException on unboxing, which is logged by the
                    // catch below.
                    prepareStatement.setBoolean(2, isDBSyncWithFS);
                    prepareStatement.executeUpdate();

                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in insert key value: " + ExceptionUtil.getDetails(e));
        }

    }

    private String SELECT_BY_OU = "SELECT is_db_sync_with_fs FROM key_value WHERE ou = ?";

    @Override
    public Boolean selectByOU(String ou) {

        try (Connection connection = JDBCConnector.getConnection()) {

            try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_BY_OU)) {
                preparedStatement.setString(1, ou);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        // Returning here still closes the result set, statement and connection
                        // through their try-with-resources blocks, and only the first row counts.
                        return resultSet.getBoolean(1);
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
        }

        // Null covers both a missing row and a failure; passing it straight to a boolean would
        // throw NullPointerException.
        return null;
    }

    /**
     * Removes all rows, whatever their ou.
     */
    public static final String DELETE_ALL_SQL = "DELETE FROM key_value";

    @Override
    public void delete() {
        try (Connection connection = JDBCConnector.getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(DELETE_ALL_SQL)) {
            preparedStatement.executeUpdate();
            s_logger.info("All records deleted from key_value table.");
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from key_value table: " + ExceptionUtil.getDetails(e));
        }
    }
}
