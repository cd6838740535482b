/*
 * Keeps one lazily built SQL Server connection pool for the whole process, configured from
 * mssql-connector.xml. The first getInstance call loads the properties. When JDBC_URL is set, it
 * borrows a pooled connection and runs the DDL files of sql/mssql through SQLResourceRunner, and
 * failures there are only logged. Later callers borrow connections from the same HikariDataSource
 * through getConnection and must close them to return them to the pool.
 */
package com.renvalor.framework.connector;

import com.renvalor.framework.db.SQLResourceRunner;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Microsoft SQL Server database from mssql-connector.xml (JDBC_URL, JDBC_USER, JDBC_PASSWORD). The
 * tables of sql/mssql/*.sql are created when the instance is built.
 */
public class MSSQLDBCreater {
    private static final Logger s_logger = LogManager.getLogger(MSSQLDBCreater.class);
    private static final String CONNECTOR_PROPERTIES_LOCATION = "mssql-connector.xml";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile MSSQLDBCreater instance;
    private final Properties properties;
    private HikariDataSource dataSource;

    private MSSQLDBCreater() {
        properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
        if (isConfigPresent()) {
            // try-with-resources returns the borrowed connection to the pool whether or not the
            // scripts succeed.
            try (Connection connection = getConnection()) {
                SQLResourceRunner.run(connection, "sql/mssql");
            } catch (Exception e) {
                s_logger.error("Failed to create the MSSQL tables: " + ExceptionUtil.getDetails(e));
            }
        }
    }

    /**
     * The unsynchronised read is the fast path. The second check inside the lock stops two threads
     * that both saw null from each building an instance, which would run the table scripts twice.
     */
    public static MSSQLDBCreater getInstance() {
        if (instance == null) {
            synchronized (MSSQLDBCreater.class) {
                if (instance == null) {
                    instance = new MSSQLDBCreater();
                }
            }
        }
        return instance;
    }

    public boolean isConfigPresent() {
        // Only JDBC_URL is required. A missing user or password reaches Hikari as null.
        return properties != null && properties.getProperty("JDBC_URL") != null;
    }

    /**
     * synchronized so the pool is built only once, even when first calls arrive together. It also
     * serialises borrowing, so each caller waits for any getConnection already in progress.
     */
    public synchronized Connection getConnection() throws SQLException {
        if (!isConfigPresent()) {
            throw new SQLException(CONNECTOR_PROPERTIES_LOCATION + " with JDBC_URL not found");
        }
        if (dataSource == null) {
            HikariConfig config = new HikariConfig();
            config.setDriverClassName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
            config.setJdbcUrl(properties.getProperty("JDBC_URL"));
            config.setUsername(properties.getProperty("JDBC_USER"));
            config.setPassword(properties.getProperty("JDBC_PASSWORD"));
            // At most 10 pooled connections. An eleventh concurrent borrower waits up to Hikari's
            // connection timeout and then gets an SQLException.
            config.setMaximumPoolSize(10);
            dataSource = new HikariDataSource(config);
        }
        return dataSource.getConnection();
    }
}
