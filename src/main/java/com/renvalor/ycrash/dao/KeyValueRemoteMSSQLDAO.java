/*
 * Microsoft SQL Server-backed store for the key_value table, using connections from the
 * MSSQLDBCreater singleton. Insert, lookup and delete log and swallow errors. A lookup gives FALSE
 * for a missing row or a failure. It also offers dropTable(), which is not part of KeyValueDAO and
 * so is reachable only through this concrete type.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.connector.MSSQLDBCreater;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * KeyValue DAO implementation for microsoft sql
 */

public class KeyValueRemoteMSSQLDAO implements KeyValueDAO {

    private static final Logger s_logger = LogManager.getLogger(KeyValueRemoteMSSQLDAO.class);

    private String INSERT_KEY_VALUE = "insert into key_value (ou, is_db_sync_with_fs) values (?, ?)";

    @Override
    public void insert(String ou, Boolean isDBSyncWithFS) {

        try (Connection connection = MSSQLDBCreater.getInstance().getConnection()) {

            // Rows are only inserted for a non-null ou; otherwise the call does nothing.
            if (ou != null) {
                try (PreparedStatement prepareStatement = connection.prepareStatement(INSERT_KEY_VALUE);) {
                    prepareStatement.setString(1, ou);
                    // Unboxing a null isDBSyncWithFS throws NullPointerException, caught and
                    // logged below.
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

        try (Connection connection = MSSQLDBCreater.getInstance().getConnection()) {

            try (PreparedStatement preparedStatement = connection.prepareStatement(SELECT_BY_OU)) {
                preparedStatement.setString(1, ou);
                try (ResultSet resultSet = preparedStatement.executeQuery()) {
                    if (resultSet.next()) {
                        // Reads the first matching row only; resources are closed on return.
                        return resultSet.getBoolean(1);
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed in insertIncidentInfo(): " + ExceptionUtil.getDetails(e));
        }

        // FALSE is returned for both a missing ou and a query error, unlike the null that the
        // MySQL variant returns.
        return Boolean.FALSE;
    }

    /**
     * Empties the whole table but keeps its structure.
     */
    public static final String DELETE_ALL_SQL = "DELETE FROM key_value";

    @Override
    public void delete() {
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(DELETE_ALL_SQL)) {
            preparedStatement.executeUpdate();
            s_logger.info("All records deleted from key_value table.");
        } catch (Exception e) {
            s_logger.error("Failed to delete all records from key_value table: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Removes the table definition itself, not just its rows.
     */
    public static final String DROP_TABLE = "drop table key_value";

    /**
     * Once the table is gone, insert, selectByOU and delete fail and only log until the table
     * exists again, with selectByOU answering FALSE.
     */
    public void dropTable() {
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement preparedStatement = connection.prepareStatement(DROP_TABLE)) {
            preparedStatement.executeUpdate();
            s_logger.info("Key value table dropped from mssql");
        } catch (Exception e) {
            s_logger.error("Failed to drop the key_value table from key_value table: " + ExceptionUtil.getDetails(e));
        }
    }
}
