/*
 * Sets up and serves an H2 database through one lazily built HikariCP pool shared by the whole
 * class. Credentials come from a properties file, from a file-based default URL, or from
 * createInMemoryDB, and are kept in static fields. The first getConnection call builds the pool
 * from whatever those fields hold at that moment. Each create and alter method borrows a pooled
 * connection, runs mostly IF NOT EXISTS DDL, and logs rather than throws on failure. A daemon
 * timer can print pool statistics every ten seconds.
 */
package com.renvalor.framework.db;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.h2.Driver;

public class H2DBCreatorCore extends EnterpriseDBCreater {

    private static final Logger s_logger = LogManager.getLogger(H2DBCreatorCore.class);
    private static final String DB_DRIVER = "org.h2.Driver";
    /**
     * Built per instance at construction, so it reflects the upload directory at that moment.
     * DATABASE_TO_UPPER=false keeps unquoted identifiers in the case written, AUTO_SERVER=TRUE
     * lets more than one process open the same database file, and TIME ZONE=UTC fixes the session
     * time zone.
     */
    final String DB_URL = "jdbc:h2:" + dbFilePath() + ";DATABASE_TO_UPPER=false;" +
            "AUTO_SERVER=TRUE;" +
            "TIME ZONE=UTC";
    /**
     * Fallback credentials that initCredentials uses, together with DB_URL, when no connector
     * properties are loaded.
     */
    private static final String DB_USER = "username";
    private static final String DB_PASSWORD = "password";

    /**
     * Properties file whose presence isConfigPresent reports and whose H2_URL, H2_USER and
     * H2_PASSWORD keys initCredentials reads.
     */
    public static final String CONNECTOR_PROPERTIES_LOCATION = "h2-connector.xml";

    public static final String H2_URL = "H2_URL";
    public static final String H2_USER = "H2_USER";
    public static final String H2_PASSWORD = "H2_PASSWORD";

    /**
     * Shared by every instance and read only once, when buildDataSource creates the pool; changing
     * them afterwards does not affect the pool already built.
     */
    private static String dbURL;
    private static String dbUser;
    private static String dbPassword;

    private static H2DBCreatorCore h2DBCreatorCore;

    /**
     * Private so that instances come only from getInstance; the inherited init() runs as part of
     * construction.
     */
    private H2DBCreatorCore() {
        init();
    }

    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * inner test under the class lock stops two racing threads from each constructing one.
     */
    public static H2DBCreatorCore getInstance() {
        s_logger.info("H2DBCreatorCore - " + h2DBCreatorCore);
        if (h2DBCreatorCore == null) {
            synchronized (H2DBCreatorCore.class) {
                if (h2DBCreatorCore == null) {
                    h2DBCreatorCore = new H2DBCreatorCore();
                }
            }
        }
        return h2DBCreatorCore;
    }

    /**
     * Clears only the singleton reference; the static pool, credentials and monitor flag stay, so
     * the next getInstance builds a new object that still uses the existing pool.
     */
    public static void reset() {
        h2DBCreatorCore = null;
    }

    /**
     * Example on Unix: an upload directory of /data/uploads gives /data/uploads/database/yc-db,
     * and /data/uploads/ gives the same path because no second separator is added; when
     * StringUtil.isValid rejects the upload path, the result is ./database/yc-db.
     */
    public static String dbFilePath() {
        String uploadDirectory = FileUtil.getUploadDirAbsFilePath();
        String uploadDir = StringUtil.isValid(uploadDirectory) ? uploadDirectory : ".";
        return new StringBuilder(uploadDir)
                .append(uploadDir.endsWith(File.separator) ? "" : File.separatorChar)
                .append("database").append(File.separator)
                .append("yc-db").toString();
    }

    /**
     * Must run before the first getConnection, because the pool reads these fields only when it is
     * built; a later initCredentials call would also overwrite them.
     */
    public static void createInMemoryDB() {
        dbURL = "jdbc:h2:mem:testdb";
        dbUser = "username";
        dbPassword = "password";
    }

    @Override
    public void initCredentials() {
        Properties h2Properties = FileUtil.loadProperties(CONNECTOR_PROPERTIES_LOCATION);
        if (h2Properties != null) {
            // A key absent from the file becomes the text "null" here, since String.valueOf on a
            // null Object returns that string.
            dbURL = String.valueOf(h2Properties.get(H2_URL));
            dbUser = String.valueOf(h2Properties.get(H2_USER));
            dbPassword = String.valueOf(h2Properties.get(H2_PASSWORD));
        } else {
            // When loadProperties returns null, the file-based URL built at construction and the
            // fixed defaults are used instead.
            dbURL = DB_URL;
            dbUser = DB_USER;
            dbPassword = DB_PASSWORD;
        }
    }

    private static volatile boolean monitorStarted = Boolean.FALSE; // Flag to ensure single monitor
    public static void startMonitoring(HikariDataSource dataSource) {
        // The check and the set happen under one lock, so of concurrent callers only the first
        // goes on to schedule the timer; the others return at once.
        synchronized (JDBCConnector.class) {
            if (monitorStarted) {
                return; // Monitoring already started, exit early
            }
            monitorStarted = true; // Mark monitoring as started
        }

        // Create a Timer to periodically log pool stats (every 10 seconds)
        Timer timer = new Timer("H2Core-HikariCP-Monitor", true);
        // The timer thread is a daemon, so it does not hold the JVM open at shutdown.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Every exception is caught because an exception escaping run() would cancel the
                // Timer and stop all later samples.
                try {
                    // Get the MBean for pool monitoring
                    HikariPoolMXBean poolBean = dataSource.getHikariPoolMXBean();

                    // Log metrics: total connections, active, idle, and threads waiting
                    System.out.printf("H2Core HikariCP - Pool: %s | Total: %d | Active: %d | Idle: %d | Awaiting: %d%n",
                            residentDBDataSource.getPoolName(),
                            poolBean.getTotalConnections(),
                            poolBean.getActiveConnections(),
                            poolBean.getIdleConnections(),
                            poolBean.getThreadsAwaitingConnection());
                } catch (Exception exception) {
                    // Log any monitoring issues
                    System.err.println("Failed to log HikariCP metrics: " + exception.getMessage());
                }
            }
        }, 0, 10000); // Initial delay 0s, repeat every 10s
    }

    /**
     * Single pool shared by every instance; null until the first getConnection.
     */
    private static HikariDataSource residentDBDataSource = null;

    @Override
    public Connection getConnection() throws SQLException {
        // Every call passes through initDataSource, which builds the pool on the first call only
        // and then returns that same pool; callers must close the connection to hand it back to
        // the pool.
        residentDBDataSource = initDataSource();
        return residentDBDataSource.getConnection();
    }

    private static HikariDataSource initDataSource() {
        if (residentDBDataSource == null) {
            synchronized (H2DBCreatorCore.class) {
                if (residentDBDataSource == null) {
                    residentDBDataSource = buildDataSource();
                    s_logger.info("H2Core: Initialized the connection pool - " + residentDBDataSource.getPoolName());
                }
            }
        }
        return residentDBDataSource;
    }

    private static HikariDataSource buildDataSource() {
        HikariConfig config = new HikariConfig();

        // Unique pool name per data source
        config.setPoolName("H2Core-Pool-" + System.nanoTime());

        // Database connection details
        config.setDriverClassName(Driver.class.getName());
        // Credentials are copied from the static fields at this moment, so initCredentials or
        // createInMemoryDB must already have run.
        config.setJdbcUrl(dbURL);
        config.setUsername(dbUser);
        config.setPassword(dbPassword);

        // Pool settings
        config.setMaximumPoolSize(10); // Cap total connections
        config.setMinimumIdle(5); // Minimum idle connections
        config.setIdleTimeout(30000); // 30s to evict idle connections
        // With at most 10 connections, an eleventh concurrent borrower waits up to this 10 s
        // timeout and then gets an SQLException.
        config.setConnectionTimeout(10000); // 10s timeout to avoid blocking
        config.setMaxLifetime(1800000); // 30m max connection lifetime (1800000ms)
        // A connection held longer than 5 s makes HikariCP log a possible-leak warning; the
        // connection itself is not taken back.
        config.setLeakDetectionThreshold(5000); // Detect leaks after 5s

        // Enable JMX for monitoring
        config.setRegisterMbeans(Boolean.TRUE);

        // Assigned here as well as in initDataSource; both store the same object.
        residentDBDataSource  = new HikariDataSource(config);

        return residentDBDataSource;
    }
    @Override
    public void createLogErrorTable() {
        // Try-with-resources closes the statement and returns the connection to the pool even when
        // the DDL fails; failures are only logged, so callers cannot tell whether the table
        // exists.
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            String createLogErrorTable = "CREATE TABLE IF NOT EXISTS log_error (" +
                    "log_error_id INT AUTO_INCREMENT PRIMARY KEY, " +
                    "org VARCHAR(255), " +
                    "app VARCHAR(255), " +
                    "log_file VARCHAR(255), " +
                    "match_pattern VARCHAR(1250), " +
                    "raw_log_line VARCHAR(1250), " +
                    "occurred_at TIMESTAMP, " +
                    "last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";
            statement.executeUpdate(createLogErrorTable);
            s_logger.info("log_error table created successfully.");
        } catch (Exception exception) {
            s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(exception));
        }
    }

    @Override
    public void createYCIncidentsInfoTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            String createYCIncidentInfoTable = "CREATE TABLE IF NOT EXISTS yc_incidents_info (" +
                    "incident_id INT AUTO_INCREMENT PRIMARY KEY, " +
                    "ou VARCHAR(255), " +
                    "incident_year_month VARCHAR(255), "  +
                    "timestamp VARCHAR(255), " +
                    "appname VARCHAR(1250), " +
                    "hostname VARCHAR(1250), " +
                    "tags VARCHAR(1250), " +
                    "hide_incident BOOLEAN," +
                    "filepath VARCHAR(255)," +
                    "summary TEXT," +
                    "created_at TIMESTAMP," +
                    "timezone VARCHAR(255)," +
                    "is_problematic_incident BOOLEAN)";
            statement.executeUpdate(createYCIncidentInfoTable);
            s_logger.info("yc_incidents_info table created successfully.");
        } catch (Exception exception) {
            s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(exception));
        }
    }

    @Override
    public void createKeyValueTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            String createKeyValueTable = "CREATE TABLE IF NOT EXISTS key_value (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY, " +
                    "ou VARCHAR(255), " +
                    "is_db_sync_with_fs BOOLEAN)";
            statement.executeUpdate(createKeyValueTable);
            s_logger.info("key_value table created successfully.");
        } catch (Exception exception) {
            s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(exception));
        }
    }

    @Override
    public void alterYCIncidentsInfoTable() {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            // Requires yc_incidents_info to exist, so it must follow createYCIncidentsInfoTable;
            // if stored rows already share a (timestamp, created_at) pair, H2 rejects the
            // constraint and the error is only logged.
            String alterTable = "ALTER TABLE yc_incidents_info ADD CONSTRAINT IF NOT EXISTS UC_Timestamp_CreatedAt UNIQUE (timestamp, created_at)";
            statement.executeUpdate(alterTable);
            s_logger.info("Checked and altered yc_incidents_info table if needed successfully.");
        } catch (Exception exception) {
            s_logger.error("Failed to alter yc_incidents_info table: " + ExceptionUtil.getDetails(exception));
        }
    }

    @Override
    public void createM3MetricsTables() {
        // All statements share one connection and one try block, so the first failing statement
        // skips every later one, while tables already created remain.
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            // Each metrics table keys on (id, time_stamp), so one id holds at most one row per
            // timestamp.
            String createGcMetricsTable = "CREATE TABLE IF NOT EXISTS gc_metrics (" +
                    "id text, " +
                    "org text, " +
                    "host text, " +
                    "process_id int, " +
                    "app text, " +
                    "time_stamp timestamp, " +
                    "timezone_id text, " +
                    "throughput FLOAT, " +
                    "pause_time FLOAT, " +
                    "object_creation_rate text, " +
                    "PRIMARY KEY (id, time_stamp))";

            statement.executeUpdate(createGcMetricsTable);
            s_logger.info("gc_metrics table created successfully.");

            String createM3ActionMetricsTable = "CREATE TABLE IF NOT EXISTS m3_action (" +
                    "id text, " +
                    "org text, " +
                    "host text, " +
                    "action text, " +
                    "time_stamp timestamp, " +
                    "reasons text, " +
                    "is_discarded_action boolean, " +
                    "discard_rule_match_string text, " +
                    "PRIMARY KEY (id, time_stamp))";

            statement.executeUpdate(createM3ActionMetricsTable);
            s_logger.info("m3_action table created successfully.");

            String createTdMetricsTable = "CREATE TABLE IF NOT EXISTS td_metrics (" +
                    "id text, " +
                    "org text, " +
                    "host text, " +
                    "process_id int, " +
                    "app text, " +
                    "time_stamp timestamp, " +
                    "timezone_id text, " +
                    "runnable int, "      +
                    "timed_waiting int, " +
                    "waiting int, "       +
                    "blocked_thread int, " +
                    "terminated int, "    +
                    "in_native int, "     +
                    "thread_blocked int, " +
                    "unable_determine int, " +
                    "PRIMARY KEY (id, time_stamp))";
            statement.executeUpdate(createTdMetricsTable);
            s_logger.info("td_metrics table created successfully.");

            String createTopMetricsTable = "CREATE TABLE IF NOT EXISTS top_metrics (" +
                    "id text, " +
                    "org text, " +
                    "host text, " +
                    "process_id int, " +
                    "app text, " +
                    "time_stamp timestamp, " +
                    "timezone_id text, " +
                    "os_type text, " +
                    "cpu float, " +
                    "memory float, " +
                    "PRIMARY KEY (id, time_stamp))";
            statement.executeUpdate(createTopMetricsTable);
            s_logger.info("top_metrics table created successfully.");

            String createResponseTimeMetricsTable = "CREATE TABLE IF NOT EXISTS response_time_metrics (" +
                    "id text, " +
                    "org text, " +
                    "host text, " +
                    "process_id int, " +
                    "app text, " +
                    "time_stamp timestamp, " +
                    "timezone_id text, " +
                    "response_time FLOAT, " +
                    "PRIMARY KEY (id, time_stamp))";
            statement.executeUpdate(createResponseTimeMetricsTable);

            String createTransactionsTable = "CREATE TABLE IF NOT EXISTS transactions (" +
                    "id text, " +
                    "org text, " +
                    "host text, " +
                    "process_id int, " +
                    "app text, " +
                    "time_stamp timestamp, " +
                    "timezone_id text, " +
                    "transaction_name text, " +
                    "response_time FLOAT, " +
                    "status_code text, " +
                    "PRIMARY KEY (id, time_stamp))";
            statement.executeUpdate(createTransactionsTable);

            // Keyed by id alone, unlike the time-series tables, so each id has a single row.
            String createLogicalProcessTable = "CREATE TABLE IF NOT EXISTS logical_process (" +
                    "id text, " +
                    "org text, " +
                    "host text, " +
                    "process_id int, " +
                    "app text, " +
                    "ps_cmd_sanitized text, " +
                    "logical_pid text, " +
                    "PRIMARY KEY (id))";
            statement.executeUpdate(createLogicalProcessTable);

            // The indexes and the column addition run only after all tables above exist, since
            // each one refers to one of them.
            String gcMetricsIndex            = "CREATE INDEX IF NOT EXISTS idx_gc_metrics_id_timestamp " +
                                               " on gc_metrics(id, time_stamp);";
            String tdMetricsIndex            = "CREATE INDEX IF NOT EXISTS idx_td_metrics_id_timestamp " +
                                               " on td_metrics(id, time_stamp);";
            String topMetricsIndex           = "CREATE INDEX IF NOT EXISTS idx_top_metrics_id_timestamp " +
                                               "on top_metrics(id, time_stamp);";
            String responseTimeMetricsIndex  = "CREATE INDEX IF NOT EXISTS idx_response_time_metrics_id_timestamp " +
                                               "on response_time_metrics(id, time_stamp);";
            String transactionsIndex         = "CREATE INDEX IF NOT EXISTS idx_transactions_id_timestamp " +
                                               "on transactions(id, time_stamp);";
            // Besides the id and time index, transactions gets one led by app, org and host, which
            // serves lookups that filter on those columns before time.
            String quickTransactionsIndex    = "CREATE INDEX IF NOT EXISTS idx_transactions_app_org_host_time " +
                                               "on transactions(app, org, host, time_stamp);";
            String m3ActionMetricsIndex      = "CREATE INDEX IF NOT EXISTS idx_m3_action_id_timestamp " +
                                               "on m3_action(id, time_stamp);";
            // IF NOT EXISTS makes this a no-op once the column is present, so repeated calls
            // succeed.
            String alterM3ActionTable        = "ALTER TABLE m3_action ADD COLUMN IF NOT EXISTS app text";
            statement.executeUpdate(gcMetricsIndex);
            statement.executeUpdate(tdMetricsIndex);
            statement.executeUpdate(topMetricsIndex);
            statement.executeUpdate(responseTimeMetricsIndex);
            statement.executeUpdate(transactionsIndex);
            statement.executeUpdate(quickTransactionsIndex);
            statement.executeUpdate(m3ActionMetricsIndex);
            statement.executeUpdate(alterM3ActionTable);

            s_logger.info("m3 metrics indices created successfully.");

        } catch (Exception exception) {
            s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(exception));
        }
    }

    @Override
    public boolean isConfigPresent() {
        // Checks only that the properties file exists, not that it loads or holds the H2 keys.
        return FileUtil.exists(CONNECTOR_PROPERTIES_LOCATION);
    }

    public int userRowCount() {
        // Returns 0 both for an empty table and when the query fails, for instance if user_ee does
        // not exist, since the error is only logged.
        String query = "SELECT COUNT(*) FROM user_ee";
        int rowCount = 0;
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            if (resultSet.next()) {
                rowCount = resultSet.getInt(1);
            }
        } catch (Exception exception) {
            s_logger.error("Failed to get row count: " + ExceptionUtil.getDetails(exception));
        }
        return rowCount;
    }

    @Override
    public void alterYcIncidentsInfoTableSummaryColumn() throws SQLException {
        try (Connection connection = getConnection();
             Statement statement = connection.createStatement()) {
            String alterTable = "ALTER TABLE yc_incidents_info ALTER COLUMN summary TEXT";
            statement.executeUpdate(alterTable);
            s_logger.info("alterYCIncidentsInfoTableSummaryColumn: summary column altered to TEXT successfully.");
        } catch (Exception exception) {
            s_logger.error("Failed to alter yc_incidents_info table: " + ExceptionUtil.getDetails(exception));
        }
    }
}
