/*
 * Prepares a local H2 database and hands out JDBC connections to it. When the class loads, it
 * picks the URL and credentials, either from an h2-connector.xml properties file or from built-in
 * defaults pointing at a file under the upload directory. It then creates three tables, but only
 * in the enterprise offering. Every other method opens its own connection through getConnection,
 * which reads the static credential fields, so those fields must be set before any query runs.
 */
package com.renvalor.framework.db;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class H2DBCreator {
    private static final Logger s_logger = LogManager.getLogger(H2DBCreator.class);
    private static final String DB_DRIVER = "org.h2.Driver";
    /**
     * Computed during field initialization, which runs before the static block below, so it is
     * already set when initH2DBCredentials copies it.
     */
    private static final String DB_URL = "jdbc:h2:" + dbFilePath() + ";AUTO_SERVER=TRUE";
    private static final String DB_USER = "username";
    private static final String DB_PASSWORD = "password";
    private static final String CONNECTOR_PROPERTIES_LOCATION = "h2-connector.xml";
    private static final String H2_URL = "H2_URL";
    private static final String H2_USER = "H2_USER";
    private static final String H2_PASSWORD = "H2_PASSWORD";
    private static String dbURL;
    private static String dbUser;
    private static String dbPassword;

    static {
        // Credentials are resolved first because createDB's table methods connect using dbURL,
        // dbUser and dbPassword.
        initH2DBCredentials();
        createDB();
    }

    public static String dbFilePath() {
        String uploadDirectory = FileUtil.getUploadDirAbsFilePath();
        String uploadDir = StringUtil.isValid(uploadDirectory) ? uploadDirectory : ".";
        // A separator is added only when the directory lacks a trailing one. On Unix, "/data" and
        // "/data/" both give "/data/database/yc-db". An invalid upload dir gives
        // "./database/yc-db".
        return new StringBuilder(uploadDir).append(uploadDir.endsWith(File.separator)?"":File.separatorChar).append("database").append(File.separator).append("yc-db").toString();
    }

    private static void initH2DBCredentials() {
        if (isH2ConfigPresent()) {
            Properties h2Properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
            // String.valueOf turns a key absent from the file into the text "null" rather than a
            // null reference.
            dbURL = String.valueOf(h2Properties.get(H2_URL));
            dbUser = String.valueOf(h2Properties.get(H2_USER));
            dbPassword = String.valueOf(h2Properties.get(H2_PASSWORD));
        } else {
            dbURL = DB_URL;
            dbUser = DB_USER;
            dbPassword = DB_PASSWORD;
        }
    }

    private static boolean isH2ConfigPresent() {
        // The file counts as present whenever its loaded text passes StringUtil.isValid, even if
        // it lacks the three H2 keys.
        String h2Properties = FileUtil.loadPropertiesBF(CONNECTOR_PROPERTIES_LOCATION);
        return StringUtil.isValid(h2Properties);
    }

    public static Connection getConnection() throws ClassNotFoundException, SQLException {
        // Loading the driver class by name throws ClassNotFoundException when H2 is not on the
        // classpath. Callers here catch that along with SQL failures.
        Class.forName(DB_DRIVER);
        return DriverManager.getConnection(dbURL, dbUser, dbPassword);
    }

    public static void createDB() {
        try {
            // Each table method catches its own exceptions, so one failed table does not stop the
            // next from being attempted. This outer catch mainly covers the offering check and
            // logging.
            if(AppOffering.isEnterprise()) {
                s_logger.info("Local DB creation started.");
                createLogErrorTable();
                createYCIncidentsInfoTable();
                createKeyValueTable();
                s_logger.info("Local DB created.");
            } else {
                s_logger.info("Local DB will not be created!");
            }
        } catch (Exception e) {
            s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
        }
    }

    public static void createLogErrorTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {

            // IF NOT EXISTS leaves an existing table untouched. Adding or resizing a column here
            // has no effect on a database that already has log_error.
            String createLogErrorTable = "CREATE TABLE IF NOT EXISTS log_error (log_error_id INT AUTO_INCREMENT PRIMARY KEY, " +
                    "org VARCHAR(255), " +
                    "app VARCHAR(255), " +
                    "log_file VARCHAR(255), " +
                    "match_pattern VARCHAR(1250), " +
                    "raw_log_line VARCHAR(1250), " +
                    "occurred_at TIMESTAMP, " +
                    "last_updated_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";

            statement.executeUpdate(createLogErrorTable);
            s_logger.info("log_error table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
        }
    }

    public static void createYCIncidentsInfoTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {

            // The "timestamp" column is stored as VARCHAR, while created_at is a real TIMESTAMP,
            // so the two are compared differently in queries.
            String createYCIncidentInfoTable = "CREATE TABLE IF NOT EXISTS yc_incidents_info (incident_id INT AUTO_INCREMENT PRIMARY KEY, " +
                    "ou VARCHAR(255), " +
                    "incident_year_month VARCHAR(255), " +
                    "timestamp VARCHAR(255), " +
                    "appname VARCHAR(1250), " +
                    "hostname VARCHAR(1250), " +
                    "tags VARCHAR(1250), " +
                    "hide_incident BOOLEAN," +
                    "filepath VARCHAR(255)," +
                    "summary VARCHAR(2550)," +
                    "created_at TIMESTAMP," +
                    "timezone VARCHAR(255)," +
                    "is_problematic_incident BOOLEAN)";

            statement.executeUpdate(createYCIncidentInfoTable);
            s_logger.info("yc_incidents_info table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
        }
    }

    public static void createKeyValueTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {

            // Like the other creators, this method opens and closes its own connection through
            // try-with-resources.
            String createKeyValueTable = "CREATE TABLE IF NOT EXISTS key_value (id INT AUTO_INCREMENT PRIMARY KEY, " +
                    "ou VARCHAR(255), " +
                    "is_db_sync_with_fs BOOLEAN)";

            statement.executeUpdate(createKeyValueTable);
            s_logger.info("key_value table created successfully.");
        } catch (Exception e) {
            s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns 0 both when the count fails and when the table is empty, so callers cannot tell the
     * two apart.
     */
    public static int userRowCount() {
        int rowCount = 0;
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM \"user\"")) {

            if (resultSet.next()) {
                rowCount = resultSet.getInt(1);
            }

        } catch (Exception e) {
            s_logger.error("Failed to get row count: " + ExceptionUtil.getDetails(e));
        }
        return rowCount;
    }
}
