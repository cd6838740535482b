/*
 * Reads database and search-service settings when the class loads, preferring trimmed JVM system
 * properties over the connector properties file, and exposes them through static getters.
 * getConnection lazily builds one shared Hikari pool on first use and then hands out connections
 * from it. Building the pool also runs the SQL resources under sql/mysql to create tables. Any SQL
 * failure there is logged and swallowed, so the pool is still returned.
 */
package com.renvalor.framework.connector;

import com.mysql.jdbc.Driver;
import com.renvalor.util.FileUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to make connection with MySQL database
 */
public class JDBCConnector {

    private static final Logger s_logger = LogManager.getLogger(JDBCConnector.class);
    private static final String JDBC_DRIVER = "com.mysql.jdbc.Driver";
    private static final String CONNECTION_QUERY_STRING = "?useUnicode=yes&characterEncoding=UTF-8";
    private static String DB_URL;
    private static String USER;
    private static String PASS;
    private static String YC_ANSWERS_API_URL;
    private static String HOST;
    private static String SERVICE_NAME;
    private static String ES_REGION;
    private static String ACCESS_KEY;
    private static String SECRETE_KEY;
    private static HikariDataSource cloudDBDataSource;

    static{
        // Must run before any pool is built, because buildDataSource reads DB_URL, USER and PASS.
        loadJDBCProperties();
        cloudDBDataSource = null;
    }

    /**
     * System properties take precedence over the connector properties file
     */
    public static void loadJDBCProperties(){
        Properties JDBCProperties = FileUtil.loadConnectorProperties();
        if(System.getProperty("JDBC_URL") != null){
            DB_URL  =  System.getProperty("JDBC_URL").trim();
        }else{
            // Values from the file are not trimmed. For a missing key, String.valueOf yields the
            // text "null" rather than a null reference, so an absent setting shows up as that
            // literal string.
            DB_URL  = String.valueOf(JDBCProperties.get("JDBC_URL"));
        }

        if(System.getProperty("JDBC_USER") != null){
            USER = System.getProperty("JDBC_USER").trim();
        }else{
            USER = String.valueOf(JDBCProperties.get("JDBC_USER"));
        }
        if(System.getProperty("JDBC_PASSWORD") != null){
            PASS = System.getProperty("JDBC_PASSWORD").trim();
        }else{
            PASS = String.valueOf(JDBCProperties.get("JDBC_PASSWORD"));
        }

        if(System.getProperty("YCANSWERS_API") != null){
            YC_ANSWERS_API_URL  =  System.getProperty("YCANSWERS_API").trim();
        }else{
            YC_ANSWERS_API_URL  = String.valueOf(JDBCProperties.get("YCANSWERS_API"));
        }
        if(System.getProperty("HOST") != null){
            HOST = System.getProperty("HOST").trim();
        }else{
            HOST = String.valueOf(JDBCProperties.get("HOST"));
        }

        if(System.getProperty("SERVICE_NAME") != null){
            SERVICE_NAME = System.getProperty("SERVICE_NAME").trim();
        }else{
            SERVICE_NAME = String.valueOf(JDBCProperties.get("SERVICE_NAME"));
        }

        if(System.getProperty("ES_REGION") != null){
            ES_REGION = System.getProperty("ES_REGION").trim();
        }else{
            ES_REGION = String.valueOf(JDBCProperties.get("ES_REGION"));
        }

        if(System.getProperty("ACCESS_KEY") != null){
            ACCESS_KEY = System.getProperty("ACCESS_KEY").trim();
        }else{
            ACCESS_KEY = String.valueOf(JDBCProperties.get("ACCESS_KEY"));
        }

        if(System.getProperty("SECRETE_KEY") != null){
            SECRETE_KEY = System.getProperty("SECRETE_KEY").trim();
        }else{
            SECRETE_KEY = String.valueOf(JDBCProperties.get("SECRETE_KEY"));
        }
    }

    /**
     * Once the pool exists, every call reuses it. The caller owns the returned connection and must
     * close it to give it back to the pool.
     */
    public static Connection getConnection() throws SQLException {
        cloudDBDataSource = initDataSource();
        return cloudDBDataSource.getConnection();
    }

    /**
     * Fast path that skips the lock once the pool exists; only early callers reach the
     * synchronized builder.
     */
    private static HikariDataSource initDataSource() {
        if(null != cloudDBDataSource) {
            return cloudDBDataSource;
        }
        return buildDataSource();
    }

    private static synchronized HikariDataSource buildDataSource(){
        // another thread may have built the pool while this one waited for the lock
        if(null != cloudDBDataSource) {
            return cloudDBDataSource;
        }
        HikariConfig config = new HikariConfig();
        config.setDriverClassName(Driver.class.getName());
        config.setJdbcUrl(DB_URL+CONNECTION_QUERY_STRING);
        config.setUsername(USER);
        config.setPassword(PASS);
        // Keeps at least 5 idle and at most 10 total connections. Idle connections above the
        // minimum retire after 30 s, a wait for a connection fails after 10 s, and each connection
        // is replaced after 30 minutes.
        config.setMaximumPoolSize(10);
        config.setMinimumIdle(5);
        config.setIdleTimeout(30000);
        config.setConnectionTimeout(10000);
        config.setMaxLifetime(1800000);

        // The DDL connection below is opened in try-with-resources, so it goes back to the pool
        // even when a statement fails.
        cloudDBDataSource = new HikariDataSource(config);
        // The tables the DAOs query, from the DDL files shipped under sql/mysql on the classpath.
        try (Connection connection = cloudDBDataSource.getConnection()) {
            com.renvalor.framework.db.SQLResourceRunner.run(connection, "sql/mysql");
        } catch (SQLException e) {
            // The pool stays assigned after this failure, so later calls take the fast path and
            // the table scripts are not rerun.
            s_logger.error("Failed to create the tables: " + e.getMessage());
        }
        return cloudDBDataSource;
    }

    public static String jdbcURL(){
        return DB_URL;
    }

    public static String getYCAnswersAPIURL(){
        return YC_ANSWERS_API_URL;
    }

    public static String getHost(){
        return HOST;
    }

    public static String getServiceName(){
        return SERVICE_NAME;
    }

    public static String getESRegion(){
        return ES_REGION;
    }

    public static String getESAccessKey(){
        return ACCESS_KEY;
    }

    public static String getESSecreteKey(){
        return SECRETE_KEY;
    }

}
