/*
 * Provides pooled JDBC connections to an H2 database and makes sure the metrics schema exists. On
 * class load, the static block first builds a DBCP pool from properties read from
 * connector-h2.xml. It then uses that pool to create the gc_metrics, m3_action, td_metrics and
 * top_metrics tables and their indices. This order matters because table creation calls
 * getConnection, which needs dataSource to be set. Callers borrow connections through
 * getConnection and hand them back through closeConnection.
 */
package com.renvalor.framework.connector;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class H2JDBCConnector {
	private static final Logger s_logger = LogManager.getLogger(H2JDBCConnector.class);
	
	private static final String JDBC_URL = "JDBC_URL";
	private static final String JDBC_USER = "JDBC_USER";
	private static final String JDBC_PASSWORD = "JDBC_PASSWORD";
	private static final String H2_DRIVER_CLASS = "H2_DRIVER_CLASS";
	private static final String CONNECTION_H2 = "connector-h2.xml";
	
	/**
	 * Caps how many connections the pool has open at once. With 150 in use, another borrow cannot
	 * get a new connection until one is closed.
	 */
	private static final int POOL_SIZE = 150;
	private static DataSource dataSource;
	
	static {
		dataSource = setupDataSource();
		createGCMetricsTables();
	}
	
	public static Connection getConnection() throws SQLException {
		Connection connection =  dataSource.getConnection();
		// Autocommit is forced on at each borrow, so every statement commits by itself, even on a
		// pooled connection last used with autocommit off.
		connection.setAutoCommit(true);
		return connection;
	}
	
	private static DataSource setupDataSource() {
		// Each setting is read under the key constants above, and a missing key leaves that
		// setting null. BasicDataSource opens its pool lazily, so such problems first appear at
		// the first getConnection, which happens in createGCMetricsTables.
		Properties JDBCProperties =  FileUtil.loadProperties(CONNECTION_H2);
		BasicDataSource dataSource = new BasicDataSource();
		dataSource.setDriverClassName(JDBCProperties.getProperty(H2_DRIVER_CLASS));
		dataSource.setUrl(JDBCProperties.getProperty(JDBC_URL));
		dataSource.setUsername(JDBCProperties.getProperty(JDBC_USER));
		dataSource.setPassword(JDBCProperties.getProperty(JDBC_PASSWORD));
		dataSource.setMaxTotal(POOL_SIZE);

		return dataSource;
	}
	
	public static void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				// For a pooled connection, close returns it to the pool. Close errors are logged
				// and not rethrown.
				connection.close();
			} catch (SQLException e) {
				s_logger.error("error while closing the connection " + ExceptionUtil.getDetails(e));
			}
		}
	}
	/**
	 * Each statement uses IF NOT EXISTS, so running this on every startup is harmless once the
	 * schema exists. The statements run in order with autocommit, so a failure keeps the tables
	 * already created, skips the rest and is only logged, and the class still loads.
	 */
	private static void createGCMetricsTables() {
		try (Connection connection = getConnection();
			 Statement statement = connection.createStatement()) {
			String createGcMetricsTable = "CREATE TABLE IF NOT EXISTS gc_metrics " +
					"(id text," +
					" org text," +
					" host text," +
					" process_id int," +
					" app text," +
					" time_stamp timestamp," +
					" timezone_id text," +
					" throughput FLOAT," +
					" pause_time FLOAT," +
					" object_creation_rate text," +
					" PRIMARY KEY (id, time_stamp))";
			statement.executeUpdate(createGcMetricsTable);
			s_logger.info("gc_metrics table created successfully.");
			
			String createM3ActionMetricsTable = "CREATE TABLE IF NOT EXISTS m3_action " +
					"(id text," +
					" org text," +
					" host text," +
					" action text," +
					" time_stamp timestamp," +
					" reasons text," +
					" is_discarded_action boolean," +
					" PRIMARY KEY (id, time_stamp))";
			
			statement.executeUpdate(createM3ActionMetricsTable);
			s_logger.info("m3_action table created successfully.");
			
			String createTdMetricsTable = "CREATE TABLE IF NOT EXISTS td_metrics " +
					"(id text," +
					" org text," +
					" host text," +
					" process_id int," +
					" app text," +
					" time_stamp timestamp," +
					" timezone_id text," +
					" runnable int," +
					" timed_waiting int," +
					" waiting int," +
					" blocked_thread int," +
					" terminated int," +
					" in_native int," +
					" thread_blocked int," +
					" unable_determine int," +
					" PRIMARY KEY (id, time_stamp))";
			statement.executeUpdate(createTdMetricsTable);
			s_logger.info("td_metrics table created successfully.");
			
			String createTopMetricsTable = "CREATE TABLE IF NOT EXISTS top_metrics " +
					"(id text," +
					" org text," +
					" host text," +
					" process_id int," +
					" app text," +
					" time_stamp timestamp," +
					" timezone_id text," +
					" os_type text," +
					" cpu float," +
					" memory float," +
					" PRIMARY KEY (id, time_stamp))";
			statement.executeUpdate(createTopMetricsTable);
			s_logger.info("top_metrics table created successfully.");
			
			String createIndexGCMetrics = "CREATE INDEX IF NOT EXISTS idx_gc_metrics_id_timestamp  on gc_metrics(id, time_stamp);";
			String createIndexTDMetrics = "CREATE INDEX IF NOT EXISTS idx_td_metrics_id_timestamp  on td_metrics(id, time_stamp);";
			String createIndexTopMetrics = "CREATE INDEX IF NOT EXISTS idx_top_metrics_id_timestamp on top_metrics(id, time_stamp);";
			String createIndexM3ActionMetrics = "CREATE INDEX IF NOT EXISTS idx_m3_action_id_timestamp   on m3_action(id, time_stamp);";

			
			statement.executeUpdate(createIndexGCMetrics);
			statement.executeUpdate(createIndexTDMetrics);
			statement.executeUpdate(createIndexTopMetrics);
			statement.executeUpdate(createIndexM3ActionMetrics);
			s_logger.info("m3 metrics indices created successfully.");
		} catch (Exception e) {
			s_logger.error("Failed to create DB: " + ExceptionUtil.getDetails(e));
		}
	}
	
	
	/**
	 * Calling getConnection forces class initialisation, so running this builds the pool and the
	 * schema.
	 */
	public static void main(String[] args) throws SQLException {
		getConnection();
	}
	
}
