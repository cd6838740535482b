/*
 * Stores, reads and clears a boolean flag per ou key in the key_value table of the H2 database
 * that H2DBCreatorCore supplies. Each method opens and closes its own connection, so the methods
 * share no state beyond their SQL strings and can be called in any order. Every SQL error is
 * logged and swallowed, so callers never see an exception.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.db.H2DBCreatorCore;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyValueResidentDAO implements KeyValueDAO {
    private static final Logger s_logger = LogManager.getLogger(KeyValueResidentDAO.class);
    
    private String INSERT_KEY_VALUE = "insert into key_value (ou, is_db_sync_with_fs) values (?, ?)";
    /**
     * A null ou skips the insert without any log entry, although a connection is still opened. A
     * null isDBSyncWithFS fails when it is unboxed for setBoolean, and the catch below logs that
     * failure.
     */
    public void insert(String ou, Boolean isDBSyncWithFS) {
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
            if (ou != null) {
                try (PreparedStatement statement = connection.prepareStatement(INSERT_KEY_VALUE)) {
                    statement.setString(1, ou);

                    statement.setBoolean(2, isDBSyncWithFS);
                    statement.executeUpdate();
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in insert key value: " + ExceptionUtil.getDetails(e));
        }
    }
    
    private String SELECT_BY_OU = "SELECT is_db_sync_with_fs FROM key_value WHERE ou = ?";
    /**
     * Returns the flag of the first matching row. No matching row and a failed query both give
     * false, so callers can't tell "not synced" from "lookup failed".
     */
    public Boolean selectByOU(String ou) {
        boolean isDBSync = false;
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
                PreparedStatement statement = connection.prepareStatement(SELECT_BY_OU)) {
            statement.setString(1, ou);

            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    isDBSync = resultSet.getBoolean(1);
                    return isDBSync;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
        }
        return false;
    }

    public static final String DELETE_ALL_SQL = "DELETE FROM key_value";
    /**
     * Removes every row, whatever its ou, and logs success only after executeUpdate returns.
     */
    public void delete() {
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(DELETE_ALL_SQL)) {

            // Execute the delete statement
            preparedStatement.executeUpdate();

            s_logger.info("All records deleted from key_value table.");

        } catch (Exception e) {
            s_logger.error("Failed to delete all records from key_value table: " + ExceptionUtil.getDetails(e));
        }
    }

}
