/*
 * Hands out pooled JDBC connections from a DBCP2 BasicDataSource whose driver, URL and credentials
 * come from connector-postgres.xml. The pool is built once when the class loads. Callers borrow a
 * connection with getConnection and give it back with closeConnection, which closes it.
 */
package com.renvalor.framework.connector;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PostgressJDBCConnector {

    private static final Logger s_logger = LogManager.getLogger(PostgressJDBCConnector.class);
    
    private static final String JDBC_URL = "JDBC_URL";
    private static final String JDBC_USER = "JDBC_USER";
    private static final String JDBC_PASSWORD = "JDBC_PASSWORD";
    private static final String POSTGRES_DRIVER_CLASS = "POSTGRES_DRIVER_CLASS";
    private static final String CONNECTION_POSTGRES="connector-postgres.xml";

    // Connection pool size
    private static final int POOL_SIZE = 150;
    /**
     * Built once during class initialisation. An exception thrown here fails initialisation of
     * this class, and later uses of the class fail as well. Without connector-postgres.xml it
     * stays null.
     */
    private static DataSource dataSource = setupDataSource();
    private static Boolean isPostGresConfigured;
    
    public static Connection getConnection() throws SQLException {
        // This borrows a connection from the pool. With no configuration file, dataSource is null
        // and this line throws NullPointerException.
        Connection connection = dataSource.getConnection();
        // Auto-commit is switched on for every borrowed connection, so each statement commits on
        // its own.
        connection.setAutoCommit(true);
        return connection;
    }
    
    private static DataSource setupDataSource() {
        Properties JDBCProperties = FileUtil.loadProperties(CONNECTION_POSTGRES);
        if (JDBCProperties == null) {
            return null;
        }
        BasicDataSource dataSource = new BasicDataSource();
        // Each setting is read by key, and a key that is absent from the file gives null for that
        // setting.
        dataSource.setDriverClassName(JDBCProperties.getProperty(POSTGRES_DRIVER_CLASS));
        dataSource.setUrl(JDBCProperties.getProperty(JDBC_URL));
        dataSource.setUsername(JDBCProperties.getProperty(JDBC_USER));
        dataSource.setPassword(JDBCProperties.getProperty(JDBC_PASSWORD));
        // At most 150 connections, idle and borrowed together, exist at once.
        dataSource.setMaxTotal(POOL_SIZE);
        return dataSource;
    }

    public static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // A failure to close is logged and not rethrown, so callers never see it.
                s_logger.error("error while closing the connection " + ExceptionUtil.getDetails(e));
            }
        }
    }

    public static boolean isConfigPresent(){
        // This returns false whatever the loaded configuration holds.
        return Boolean.FALSE;
    }
}
