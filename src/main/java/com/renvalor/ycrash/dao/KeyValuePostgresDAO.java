/*
 * Postgres-backed store for the key_value table. Each method borrows a connection from the
 * PostgresDBCreator singleton and closes it through try-with-resources. Errors are logged in
 * sanitized form and never rethrown, so callers can't tell success from failure. A lookup answers
 * FALSE when no row is found or on error.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * KeyValue DAO implementation for postgres
 */

public class KeyValuePostgresDAO implements KeyValueDAO {

    private static final Logger s_logger = LogManager.getLogger(KeyValuePostgresDAO.class);

    private String INSERT_KEY_VALUE = "insert into key_value (ou, is_db_sync_with_fs) values (?, ?)";

    @Override
    public void insert(String ou, Boolean isDBSyncWithFS) {

        try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {

            // A null ou skips the insert silently, while the connection is still opened and
            // closed.
            if (ou != null) {
                try (PreparedStatement prepareStatement = connection.prepareStatement(INSERT_KEY_VALUE);) {
                    prepareStatement.setString(1, ou);
                    // setBoolean takes a primitive, so a null isDBSyncWithFS unboxes into a
                    // NullPointerException, which the catch below logs.
                    prepareStatement.setBoolean(2, isDBSyncWithFS);
                    prepareStatement.executeUpdate();

                }
            }
        } catch (Exception e) {
            // Insert failures, including a duplicate-key rejection if the table enforces one, end
            // here as a log line only.
            s_logger.error("Failed in insert key value: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }

    }

    private String SELECT_BY_OU = "SELECT is_db_sync_with_fs FROM key_value WHERE ou = ?";

    @Override
    public Boolean selectByOU(String ou) {
        // Starts at FALSE so that a missing row and a failed query both come back as FALSE, never
        // null.
        Boolean isDBSyncWithFS = Boolean.FALSE;

        try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {

            try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_BY_OU)) {
                preparedStatement.setString(1, ou);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    // Only the first matching row is read; any further rows for the same ou are
                    // ignored.
                    if (resultSet.next()) {
                        isDBSyncWithFS = resultSet.getBoolean(1);
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }

        return isDBSyncWithFS;
    }


    /**
     * Has no WHERE clause, so every row for every ou is removed.
     */
    public static final String DELETE_ALL_SQL = "DELETE FROM key_value";

    @Override
    public void delete() {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(DELETE_ALL_SQL)) {
            preparedStatement.executeUpdate();
            s_logger.info("All records deleted from key_value table.");
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from key_value table: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }
}
