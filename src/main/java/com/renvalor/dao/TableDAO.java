/*
 * Runs every SQL statement of the DAOs that extend it. getConnection picks the database from
 * databaseType, prepare binds the arguments in order, and query, update and insert each open a
 * connection, run one statement and close everything before returning. queryOne builds on query.
 * No connection or statement outlives a call, so calls share only the logger and the databaseType
 * fixed at construction.
 */
package com.renvalor.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.connector.MSSQLDBCreater;
import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.framework.db.H2DBCreatorCore;
import com.renvalor.util.DatabaseType;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shared JDBC plumbing of the account DAOs: the connection of the chosen database, parameterised
 * queries and updates. Failures are logged; queries then give an empty list, updates 0, inserts -1.
 */
public abstract class TableDAO {
    private static final Logger s_logger = LogManager.getLogger(TableDAO.class);

    /**
     * Turns the current row into one object. query calls it once per row after rs.next(), so it
     * must not move the cursor itself.
     */
    public interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    protected final DatabaseType databaseType;

    protected TableDAO(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * Any type the switch does not name, MYSQL included, falls to JDBCConnector. The caller must
     * close the connection; the methods below do so with try-with-resources.
     */
    protected Connection getConnection() throws Exception {
        switch (databaseType) {
            case H2:
                return H2DBCreatorCore.getInstance().getConnection();
            case POSTGRES:
                return PostgresDBCreator.getInstance().getConnection();
            case MSSQL:
                return MSSQLDBCreater.getInstance().getConnection();
            default:
                return JDBCConnector.getConnection();
        }
    }

    /**
     * Resources close in reverse order: result set, statement, connection. If mapping fails
     * partway, the rows mapped before the failure are still returned, so a non-empty list does not
     * prove the whole result was read.
     */
    protected <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) {
        List<T> rows = new ArrayList<>();
        try (Connection cxn = getConnection(); PreparedStatement statement = prepare(cxn, sql, false, params);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                rows.add(mapper.map(rs));
            }
        } catch (Exception e) {
            s_logger.error("Failed to run " + sql + " due to: " + ExceptionUtil.getDetails(e));
        }
        return rows;
    }

    protected <T> T queryOne(String sql, RowMapper<T> mapper, Object... params) {
        List<T> rows = query(sql, mapper, params);
        // Null means either no row or a failure; the two cannot be told apart here.
        return rows.isEmpty() ? null : rows.get(0);
    }

    protected int update(String sql, Object... params) {
        try (Connection cxn = getConnection(); PreparedStatement statement = prepare(cxn, sql, false, params)) {
            // Gives the affected row count. A failure also gives 0, so callers that compare with 1
            // treat both cases the same.
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to run " + sql + " due to: " + ExceptionUtil.getDetails(e));
        }
        return 0;
    }

    /** Runs an INSERT and gives the generated key, or -1. */
    protected int insert(String sql, Object... params) {
        try (Connection cxn = getConnection(); PreparedStatement statement = prepare(cxn, sql, true, params)) {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                // Only the first column of the first key row is read, as an int. A statement that
                // makes no key gives -1 even though the row was written.
                return keys.next() ? keys.getInt(1) : -1;
            }
        } catch (Exception e) {
            s_logger.error("Failed to run " + sql + " due to: " + ExceptionUtil.getDetails(e));
        }
        return -1;
    }

    private static PreparedStatement prepare(Connection cxn, String sql, boolean keys, Object... params) throws SQLException {
        PreparedStatement statement = keys ? cxn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : cxn.prepareStatement(sql);
        // JDBC parameters are numbered from 1, so params[0] binds the first ?. setObject leaves
        // the SQL type to the driver, which chooses it from each argument's Java type.
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
