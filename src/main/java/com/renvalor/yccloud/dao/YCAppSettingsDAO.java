/*
 * Reads and writes the ycc_app_settings table, whose rows hold flags and texts for one org, keyed
 * by org_id. Each method opens its own connection through JDBCConnector and runs one prepared
 * statement, and both are closed when the method ends. Any failure is logged and rethrown as
 * IllegalStateException, so callers never handle SQLException. selectByOrgId hands its rows to the
 * static map, which turns them into a YCAppsettings. getAppSettingsId yields the key that
 * YCAppSettingsHistoryDAO uses for its rows.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.yccloud.entity.YCAppsettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCAppSettingsDAO {
	public final static Logger s_logger = LogManager.getLogger(YCAppSettingsDAO.class);

	/**
	 * Column labels read by map. The SQL strings below spell the same names out literally, so
	 * renaming a column means changing both places.
	 */
	public final  static String ORG_ID ="org_id";
	public final static String MASK_HEAP_DATA ="mask_heap_data_status";
	/**
	 * Labels the mask_heap_percentage column, which map copies into the entity's mask-heap text
	 * field.
	 */
	public final static String MASK_HEAP_TEXT ="mask_heap_percentage";
	public final static String HEADLINE_STATUS ="headline_status";
	public final static String HEADLINE_STATUS_TEXT ="headline_status_text";
	public final static String DOWNLOAD_DUMP ="download_dump_status";
	public final static String DELETE_REPORT_STATUS = "delete_report_status";
	/**
	 * Labels the delete_report_access column, which map stores as the admin member access string.
	 */
	public final static String ADMIN_MEMBER_ACCESS = "delete_report_access";
	public final static String PARALLEL_PROCESSING ="parallel_parsing_status";
	public final static String ONLY_TROUBLE_SHOOT = "only_troubleshooting_report_status";
	public final static String ONLY_PERFORMANCE_REPORT = "only_performance_report_status";
	public final static String MACRO_METRICS = "macro_metrics_status";
	public  final static String APP_SETTINGS_ID = "app_settings_id";
	
	private static String INSERT_APP_SETTINGS_DATA_SQL="INSERT INTO ycc_app_settings (org_id, mask_heap_data_status, mask_heap_percentage,"
			+ "headline_status, headline_status_text, download_dump_status, delete_report_status, delete_report_access, parallel_parsing_status,"
			+ "only_troubleshooting_report_status,only_performance_report_status, macro_metrics_status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Inserts one settings row for the org and returns the count from executeUpdate. The arguments
	 * are bound in the order of the column list in INSERT_APP_SETTINGS_DATA_SQL, placeholders 1 to
	 * 12.
	 */
	public int insert(int OrgId, boolean maskHeapData, String maskHeapDataText, boolean headLineStatus, String headLineStatusText, boolean downloadDump,
			boolean deleteReportStatus, String adminMemberAccess, boolean parallelProcessing, boolean onlyTroubleShoot, boolean onlyPerformanceReport, boolean macroMetrics) {
		// Zero passes this check; only negative ids are refused, and that happens before any
		// connection is opened.
		if(OrgId <0) {
			throw new IllegalStateException("Org Id can not be less than 0");
		}
		try (Connection cxn = JDBCConnector.getConnection();) {
			try (PreparedStatement statement = cxn.prepareStatement(INSERT_APP_SETTINGS_DATA_SQL);) {
				statement.setInt(1, OrgId);
				statement.setBoolean(2, maskHeapData);
				statement.setString(3, maskHeapDataText);
				statement.setBoolean(4, headLineStatus);
				statement.setString(5, headLineStatusText);
				statement.setBoolean(6, downloadDump);
				statement.setBoolean(7, deleteReportStatus);
				statement.setString(8, adminMemberAccess);
				statement.setBoolean(9, parallelProcessing);
				statement.setBoolean(10, onlyTroubleShoot);
				statement.setBoolean(11, onlyPerformanceReport);
				statement.setBoolean(12, macroMetrics);
				return statement.executeUpdate();
			}
		} catch (
				Exception e) {
			// Any exception from connecting, preparing or executing ends here. Its details go only
			// to the log, and the caller gets a new IllegalStateException.
			s_logger.error("Failed to insert yc_app_settings data. : "+OrgId+", app Settings, because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the yc_app_settings data");
		}
	}

	private static String UPDATE_APP_SETTINGS_DATA_SQL="UPDATE ycc_app_settings set mask_heap_data_status = ?, mask_heap_percentage = ?, headline_status = ?, headline_status_text = ?, "
			+ "download_dump_status = ?,delete_report_status=?,delete_report_access=?, parallel_parsing_status=?,only_troubleshooting_report_status=?,only_performance_report_status=?, macro_metrics_status=? WHERE org_id = ? ";

	/**
	 * Overwrites all eleven flags and texts on the rows whose org_id matches. orgid comes last
	 * because it fills the WHERE placeholder, number 12. Returns the number of rows changed, so 0
	 * means no row exists for that org, and nothing is inserted.
	 */
	public int updateByOrgId(boolean maskHeapData, String maskHeapDataText, boolean headLineStatus, String headLineStatusText,
			boolean downloadDump, boolean deleteReportStatus,String adminMemberAcess, boolean parallelProcessing, boolean onlyTroubleShoot, boolean onlyPerformanceReport, boolean macroMetrics, int orgid) {
		try (Connection ctx = JDBCConnector.getConnection();) {
			try (PreparedStatement statement = ctx.prepareStatement(UPDATE_APP_SETTINGS_DATA_SQL);) {
				statement.setBoolean(1, maskHeapData);
				statement.setString(2, maskHeapDataText);
				statement.setBoolean(3, headLineStatus);
				statement.setString(4, headLineStatusText);
				statement.setBoolean(5, downloadDump);
				statement.setBoolean(6, deleteReportStatus);
				statement.setString(7, adminMemberAcess);
				statement.setBoolean(8, parallelProcessing);
				statement.setBoolean(9, onlyTroubleShoot);
				statement.setBoolean(10, onlyPerformanceReport);
				statement.setBoolean(11, macroMetrics);
				statement.setInt(12, orgid);
				return statement.executeUpdate();
			}
		} catch (Exception e) {
			s_logger.error("Failed to update yc_app_settings data");
			throw new IllegalStateException("Sorry, couldn't update the yc_app_settings data");
		}
	}

	private static String DELETE_YC_APP_SETTINGS_DATA_SQL="DELETE FROM ycc_app_settings";

	public void delete() {
		// canDelete is called before a connection is opened. The statement then removes every row
		// of the table, for all orgs, because it has no WHERE clause.
		DBDeleteUtil.canDelete();
		try (Connection ctx = JDBCConnector.getConnection();) {
			try (PreparedStatement statement = ctx.prepareStatement(DELETE_YC_APP_SETTINGS_DATA_SQL);) {
				statement.execute();
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete yc_app_settings data");
			throw new IllegalStateException("Sorry, couldn't delete the yc_app_settings data");
		}
	}

	private static String DELETE_YC_APP_SETTINGS_DATA_BY_ORG_ID_SQL="DELETE FROM ycc_app_settings WHERE org_id = ?";

	/**
	 * Removes the org's settings rows without reporting how many.
	 * YCAppSettingsHistoryDAO.delete(int) finds its rows through these, so call it first.
	 */
	public void deleteByOrgId(int orgId) {
		try (Connection ctx = JDBCConnector.getConnection();) {
			try (PreparedStatement statement = ctx.prepareStatement(DELETE_YC_APP_SETTINGS_DATA_BY_ORG_ID_SQL);) {
				statement.setInt(1,orgId);
				statement.execute();
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete yc_app_settings data by org id");
			throw new IllegalStateException("Sorry, couldn't delete the yc_app_settings data by org id");
		}
	}

	private static String SELECT_ALL_YC_APP_SETTINGS_SQL="SELECT * from ycc_app_settings WHERE org_id = ?";

	public YCAppsettings selectByOrgId(int orgId) {
		try (Connection ctx = JDBCConnector.getConnection();) {
			try (PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_YC_APP_SETTINGS_SQL);) {
				statement.setInt(1,orgId);
				// The result set has no try-with-resources of its own; it closes when the
				// statement closes, after map has read it.
				ResultSet resultSet = statement.executeQuery();
				return map(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select selectByOrgId()" +ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve  yc_app_settings data.");
		}
	}

	// Returns null when the result set has no rows
	public static YCAppsettings map(ResultSet resultSet) throws SQLException {
		// A single entity is filled on each pass, so if one org has several rows, the last row's
		// values win.
		YCAppsettings ycAppsettings = new YCAppsettings();
		boolean isDataPresent = Boolean.FALSE;
		while (resultSet.next()) {
			// getInt and getBoolean return 0 and false for SQL NULL, so a null flag reads as off.
			ycAppsettings.setOrgid(resultSet.getInt(ORG_ID));
			ycAppsettings.setMaskHeapDataStatus(resultSet.getBoolean(MASK_HEAP_DATA));
			ycAppsettings.setMaskHeapDataText(resultSet.getString(MASK_HEAP_TEXT));
			ycAppsettings.setHeadLineStatus(resultSet.getBoolean(HEADLINE_STATUS));
			ycAppsettings.setHeadLineStatusText(resultSet.getString(HEADLINE_STATUS_TEXT));
			ycAppsettings.setDownloadDumpStatus(resultSet.getBoolean(DOWNLOAD_DUMP));
			ycAppsettings.setDeleteReportStatus(resultSet.getBoolean(DELETE_REPORT_STATUS));
			ycAppsettings.setAdminMemberAccess(resultSet.getString(ADMIN_MEMBER_ACCESS));
			ycAppsettings.sethdParallelParsingStatus(resultSet.getBoolean(PARALLEL_PROCESSING));
			ycAppsettings.setOnlyTroubleShootStatus(resultSet.getBoolean(ONLY_TROUBLE_SHOOT));
			ycAppsettings.setOnlyPerformanceReportStatus(resultSet.getBoolean(ONLY_PERFORMANCE_REPORT));
			ycAppsettings.setMonitorMacroMetricOnly(resultSet.getBoolean(MACRO_METRICS));
			isDataPresent = Boolean.TRUE;
		}
		if (isDataPresent) {
			return ycAppsettings;
		}
		return null;
	}
	
	/**
	 * Built from APP_SETTINGS_ID, so it names the same column as the literal label read below.
	 */
	private static String GET_YC_SETTINGS_ID = "SELECT "+APP_SETTINGS_ID+" from ycc_app_settings WHERE org_id = ?";
	/**
	 * Returns the org's app_settings_id: 0 when no row matches, or the last one read when several
	 * do.
	 */
	public int getAppSettingsId(int orgId) {
		try (Connection ctx = JDBCConnector.getConnection();) {
			try (PreparedStatement statement = ctx.prepareStatement(GET_YC_SETTINGS_ID);) {
				statement.setInt(1,orgId);
				ResultSet resultSet = statement.executeQuery();
				int appSettingsId=0;
				while(resultSet.next()) {
					appSettingsId = resultSet.getInt("app_settings_id");
				}
				return appSettingsId;
			}
		} catch (Exception e) {
			s_logger.error("Failed to get getAppSettingsId() record "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve  yc_app_settings data.");
		}
	}
}
