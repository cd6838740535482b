/*
 * Keeps one lazily built PostgreSQL connection pool for the whole process, configured from
 * connector-postgres.xml. The first getInstance call loads the properties. When JDBC_URL is
 * present, it runs the DDL files of sql/postgres through SQLResourceRunner on a pooled connection
 * and only logs failures. Callers then borrow connections from the same HikariDataSource through
 * getConnection and must close each one to hand it back.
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
 * PostgreSQL database from connector-postgres.xml (JDBC_URL, JDBC_USER, JDBC_PASSWORD). The
 * tables of sql/postgres/*.sql are created when the instance is built.
 */
public class PostgresDBCreator {
    private static final Logger s_logger = LogManager.getLogger(PostgresDBCreator.class);
    private static final String CONNECTOR_PROPERTIES_LOCATION = "connector-postgres.xml";

    /**
     * volatile is what makes the double-checked locking below publish a completely constructed
     * object.
     */
    private static volatile PostgresDBCreator instance;
    private final Properties properties;
    private HikariDataSource dataSource;

    private PostgresDBCreator() {
        properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
        if (isConfigPresent()) {
            // The connection used for the scripts goes back to the pool when this block ends, even
            // after an exception.
            try (Connection connection = getConnection()) {
                SQLResourceRunner.run(connection, "sql/postgres");
            } catch (Exception e) {
                s_logger.error("Failed to create the Postgres tables: " + ExceptionUtil.getDetails(e));
            }
        }
    }

    /**
     * The outer check avoids locking once the instance exists. The inner check, under the lock,
     * keeps two racing first callers from building two pools and running the scripts twice.
     */
    public static PostgresDBCreator getInstance() {
        if (instance == null) {
            synchronized (PostgresDBCreator.class) {
                if (instance == null) {
                    instance = new PostgresDBCreator();
                }
            }
        }
        return instance;
    }

    public boolean isConfigPresent() {
        // Only JDBC_URL is needed. Absent user or password values go to Hikari as null.
        return properties != null && properties.getProperty("JDBC_URL") != null;
    }

    /**
     * The lock makes pool creation happen once. It also means concurrent borrowers take turns
     * inside this method.
     */
    public synchronized Connection getConnection() throws SQLException {
        if (!isConfigPresent()) {
            throw new SQLException(CONNECTOR_PROPERTIES_LOCATION + " with JDBC_URL not found");
        }
        if (dataSource == null) {
            HikariConfig config = new HikariConfig();
            config.setDriverClassName("org.postgresql.Driver");
            config.setJdbcUrl(properties.getProperty("JDBC_URL"));
            config.setUsername(properties.getProperty("JDBC_USER"));
            config.setPassword(properties.getProperty("JDBC_PASSWORD"));
            // No more than 10 connections. A further concurrent borrower blocks until Hikari's
            // connection timeout and then receives an SQLException.
            config.setMaximumPoolSize(10);
            dataSource = new HikariDataSource(config);
        }
        return dataSource.getConnection();
    }
}
