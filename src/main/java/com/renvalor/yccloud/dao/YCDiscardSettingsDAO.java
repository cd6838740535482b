/*
 * Reads and writes the ycc_discard_settings table through static JDBC calls, one connection per
 * call. Each method that touches the database gets a connection from JDBCConnector, prepares one
 * fixed SQL string built from the column-name constants, binds positional parameters and lets
 * try-with-resources close the connection and statement. Rows are keyed by org_id and
 * match_pattern; a row whose app_name is null is org-wide, so updates, deletes and selects come in
 * separate per-app and null-app variants. Queries pass their ResultSet to mapAll, and database
 * failures are logged and rethrown as unchecked IllegalStateException.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.yccloud.entity.YCDiscardSettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCDiscardSettingsDAO {

	// fields
	public static final Logger s_logger = LogManager.getLogger(YCAppSettingsDAO.class);
	/**
	 * Column names are used both to build the SQL strings below and to read columns in map and
	 * mapAll, so renaming a column here changes both sides at once.
	 */
	public static final String ORG_ID = "org_id";
	public static final String APP_NAME = "app_name";
	public static final String MATCH_PATTERN = "match_pattern";
	public static final String MATCH_CRITERIA = "match_criteria";
	public static final String LAST_UPDATED = "last_updated";
	public static final String YC_DISCARD_SETTINGS = "ycc_discard_settings";

	// DDL and DML statements - insert
	private static String INSERT_YC_DISCARD_SETTINGS = "INSERT INTO " + YC_DISCARD_SETTINGS + " (" + ORG_ID + ", "
			+ APP_NAME + ", " + MATCH_PATTERN + ", " + MATCH_CRITERIA + ", " + LAST_UPDATED
			+ ") VALUES (?, ?, ?, ?, now())";

	// insert method
	public static int insert(int OrgId, String appName, String matchPattern, String matchCriteria) {
		// error analysis
		if (OrgId < 0)
			throw new IllegalStateException("Org Id can not be less than 0");

		else {
			// The negative-id check runs before any connection is opened, so it throws outside the
			// catch below and its message reaches the caller unchanged; an org id of 0 is
			// accepted.
			try (Connection cxn = JDBCConnector.getConnection();
					PreparedStatement statement = cxn.prepareStatement(INSERT_YC_DISCARD_SETTINGS);) {
				// Placeholders 1 to 4 follow the column order of the INSERT string; last_updated
				// has no placeholder because the database fills it with now().
				statement.setInt(1, OrgId);
				statement.setString(2, appName);
				statement.setString(3, matchPattern);
				statement.setString(4, matchCriteria);
				int insertedRows = statement.executeUpdate();
				return insertedRows;

			} catch (Exception e) {
				// The full exception details exist only in this log line, because the
				// IllegalStateException thrown next carries just a message and no cause.
				s_logger.error(
						"Failed to insert " + YC_DISCARD_SETTINGS + " data. : " + OrgId + ", app Settings, because of: "
								+ ExceptionUtil.getDetails(e));
				throw new IllegalStateException("Sorry, couldn't insert the yc_app_settings data");

			}
		}
	}

	// update
	private static String UPDATE_DISCARD_SETTINGS_DATA_BY_SQL = "UPDATE " + YC_DISCARD_SETTINGS + " set "
			+ MATCH_PATTERN + " = ?, " + MATCH_CRITERIA + " = ? " + "WHERE " + ORG_ID + " = ? AND  " + MATCH_PATTERN
			+ " = ? AND " + APP_NAME + " = ?";

	/**
	 * The argument order differs from the placeholder order: the SET part binds the new pattern
	 * and criteria first, then the WHERE part binds orgid, the old matchPattern and appName. For
	 * example, updateByOrgId("web", "err*", "contains", 7, "warn*") changes org 7's "web" row with
	 * pattern "warn*" to pattern "err*" and criteria "contains" and returns 1 if such a row
	 * exists, 0 if not.
	 */
	public static int updateByOrgId(String appName, String updateMatchPattern, String matchCriteria, int orgid,
			String matchPattern) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(UPDATE_DISCARD_SETTINGS_DATA_BY_SQL)) {
			statement.setString(1, updateMatchPattern);
			statement.setString(2, matchCriteria);
			statement.setInt(3, orgid);
			statement.setString(4, matchPattern);
			// A null appName binds SQL NULL, and "app_name = NULL" matches no row, so null-app
			// rows can only be changed through updateByOrgIdGlobal.
			statement.setString(5, appName);
			int updatedRows = statement.executeUpdate();
			return updatedRows;

		} catch (Exception e) {
			s_logger.error("Failed to update " + YC_DISCARD_SETTINGS + " data");
			throw new IllegalStateException("Sorry, couldn't update the " + YC_DISCARD_SETTINGS + " data");

		}

	}
	// update global settings
	private static String UPDATE_DISCARD_SETTINGS_GLOBAL_DATA_BY_SQL = "UPDATE " + YC_DISCARD_SETTINGS + " set "
			+ MATCH_PATTERN + " = ?, " + MATCH_CRITERIA + " = ? " + "WHERE " + ORG_ID + " = ? AND  " + MATCH_PATTERN
			+ " = ? AND " + APP_NAME + " is null" ;

	/**
	 * Same as updateByOrgId but the WHERE clause uses "is null" for app_name, so only four
	 * placeholders are bound and only org-wide rows can match.
	 */
	public static int updateByOrgIdGlobal(String updateMatchPattern, String matchCriteria, int orgid,
			String matchPattern) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(UPDATE_DISCARD_SETTINGS_GLOBAL_DATA_BY_SQL)) {
			statement.setString(1, updateMatchPattern);
			statement.setString(2, matchCriteria);
			statement.setInt(3, orgid);
			statement.setString(4, matchPattern);
			int updatedRows = statement.executeUpdate();
			return updatedRows;

		} catch (Exception e) {
			s_logger.error("Failed to update " + YC_DISCARD_SETTINGS + " data");
			throw new IllegalStateException("Sorry, couldn't update the " + YC_DISCARD_SETTINGS + " data");

		}

	}
	// delete
	private static String DELETE_YC_DISCARD_SETTINGS_ENTIRE = "DELETE FROM " + YC_DISCARD_SETTINGS + "";

	/**
	 * Instance method that empties the whole table for every org. canDelete runs before the
	 * connection is opened, so anything it checks or throws happens before a row is touched.
	 */
	public void delete() {
		DBDeleteUtil.canDelete();
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_YC_DISCARD_SETTINGS_ENTIRE);) {
			statement.execute();

		} catch (Exception e) {
			s_logger.error("Failed to delete " + YC_DISCARD_SETTINGS + " data");
			throw new IllegalStateException("Sorry, couldn't delete the " + YC_DISCARD_SETTINGS + " data");

		}
	}

	// delete a specific client(org id) and app
	private static String DELETE_YC_DISCARD_SETTINGS = "DELETE FROM " + YC_DISCARD_SETTINGS + " WHERE " + ORG_ID
			+ " = ? AND " + APP_NAME + " = ? AND " + MATCH_PATTERN + " = ?";

	// throws IllegalStateException on database error
	public static boolean deleteByOrgIdApp(int orgId, String appname, String matchPattern) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_YC_DISCARD_SETTINGS);) {
			statement.setInt(1, orgId);
			statement.setString(2, appname);
			statement.setString(3, matchPattern);

			// True when at least one row was removed; false when nothing matched, which includes
			// every call with a null appname, since "= NULL" never matches.
			boolean result = statement.executeUpdate() > 0;

			return result;
		} catch (Exception e) {
			s_logger.error("Failed to delete ycc_discard_settings data by org id");
			throw new IllegalStateException("Sorry, couldn't delete the ycc_discard_settings data by org id");

		}

	}
	/**
	 * Null-app counterpart of DELETE_YC_DISCARD_SETTINGS: it removes one org-wide row by pattern
	 * and takes no app name.
	 */
	private static String DELETE_YC_DISCARD_SETTINGS__GLOBAL = "DELETE FROM " + YC_DISCARD_SETTINGS + " WHERE " + ORG_ID
			+ " = ? AND " + APP_NAME + " IS null AND " + MATCH_PATTERN + " = ?";

	// throws IllegalStateException on database error
	public static boolean deleteByOrgIdGlobal(int orgId, String matchPattern) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_YC_DISCARD_SETTINGS__GLOBAL);) {
			statement.setInt(1, orgId);
			statement.setString(2, matchPattern);

			boolean result = statement.executeUpdate() > 0;

			return result;
		} catch (Exception e) {
			s_logger.error("Failed to delete ycc_discard_settings data by org id");
			throw new IllegalStateException("Sorry, couldn't delete the ycc_discard_settings data by org id");

		}

	}
	// map (last row wins, null when no rows)
	public static YCDiscardSettings map(ResultSet resultSet) throws SQLException {
		// The same object is overwritten for each row, and the flag separates an empty result from
		// rows whose fields happen to hold defaults. Any SQLException is caught and wrapped
		// despite the throws clause. The caller owns the ResultSet, which is left positioned after
		// its last row.
		try {
			// pojo object
			YCDiscardSettings ycDiscardSettings = new YCDiscardSettings();
			boolean isDataPresent = Boolean.FALSE;
			while (resultSet.next()) {
				ycDiscardSettings.setOrgid(resultSet.getInt(ORG_ID));
				ycDiscardSettings.setAppName(resultSet.getString(APP_NAME));
				ycDiscardSettings.setMatchPattern(resultSet.getString(MATCH_PATTERN));
				ycDiscardSettings.setMatchCriteria(resultSet.getString(MATCH_CRITERIA));
				isDataPresent = Boolean.TRUE;
			}
			if (isDataPresent == false) {
				return null;
			}

			return ycDiscardSettings;

		} catch (Exception e) {
			s_logger.error("Failed to map all the records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve all the records " + "" + YC_DISCARD_SETTINGS
					+ " data.");

		}
	}

	// select
	private static String SELECT_ALL_BY__DISCARD_SETTINGS = "SELECT * from " + YC_DISCARD_SETTINGS + " WHERE "
			+ ORG_ID + " = ? ";

	/**
	 * Returns every row of the org, both org-wide and per-app, or an empty list when there are
	 * none. The ResultSet is not closed here, but JDBC closes it along with its statement when the
	 * try block exits.
	 */
	public static List<YCDiscardSettings> selectAll(int orgId) {

		// get connection - resource handling
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_BY__DISCARD_SETTINGS)) {
			statement.setInt(1, orgId);

			// statement - execute query
			ResultSet resultSet = statement.executeQuery();
			return mapAll(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select all " + "" + YC_DISCARD_SETTINGS + " records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve all the records " + "" + YC_DISCARD_SETTINGS
					+ " data.");

		}
	}
	// select
	private static String SELECT_ALL_BY__DISCARD_SETTINGS_APP = "SELECT * from " + YC_DISCARD_SETTINGS + " WHERE "
			+ ORG_ID + " = ? and " + APP_NAME + " is not null order by "+APP_NAME;

	/**
	 * Returns only per-app rows. They are sorted by app_name so that all rows of one app sit next
	 * to each other, while the order within one app is left to the database.
	 */
	public static List<YCDiscardSettings> selectByOrgApp(int orgId) {

		// get connection - resource handling
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_BY__DISCARD_SETTINGS_APP)) {
			statement.setInt(1, orgId);

			// statement - execute query
			ResultSet resultSet = statement.executeQuery();
			return mapAll(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select all " + "" + YC_DISCARD_SETTINGS + " records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve all app " + "" + YC_DISCARD_SETTINGS
					+ " data.");

		}
	}

	// delete
	private static String DELETE_BY_DISCARD_SETTINGS_APP = "delete from " + YC_DISCARD_SETTINGS + " WHERE " + ORG_ID
			+ " = ?";

	/**
	 * Removes every row of the org, both org-wide and per-app, without the canDelete check that
	 * delete() makes; the row count is discarded, so an org with no rows ends silently.
	 */
	public void deleteByOrgId(int orgId) {
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_BY_DISCARD_SETTINGS_APP);) {
			statement.setInt(1, orgId);
			// statement - execute query
			statement.execute();

		} catch (Exception e) {
			s_logger.error("Failed to deleteByOrgId  " + "" + YC_DISCARD_SETTINGS + " " + orgId + " records "
					+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException(
					"Sorry, couldn't delete all " + orgId + " records " + YC_DISCARD_SETTINGS + " data.");
		}
	}

	// select (is null)
	private static String SELECT_ALL_BY_DISCARD_SETTINGS__GLOBAL = "SELECT * from " + YC_DISCARD_SETTINGS + " WHERE "
			+ ORG_ID + " = ? and " + APP_NAME + " is null ";

	/**
	 * Despite the name, the query returns only rows with a null app_name, that is, the org-wide
	 * settings.
	 */
	public static List<YCDiscardSettings> selectByOrgAll(int orgId) {

		// get connection - resource handling
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_BY_DISCARD_SETTINGS__GLOBAL)) {
			statement.setInt(1, orgId);

			// statement - execute query
			ResultSet resultSet = statement.executeQuery();
			return mapAll(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select all threshold records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve all threshold data.");

		}
	}

	private static String SELECT_ALL_BY_APP_DISCARD_SETTINGS = "SELECT * from " + YC_DISCARD_SETTINGS + " WHERE "
			+ ORG_ID + " = ? AND " + APP_NAME + " = ? ";

	/**
	 * Returns one app's rows for the org. A null appname binds SQL NULL, which matches nothing, so
	 * the result is an empty list.
	 */
	public static List<YCDiscardSettings> selectByApp(int orgId, String appname) {

		// get connection - resource handling
		try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_BY_APP_DISCARD_SETTINGS)) {
			statement.setInt(1, orgId);
			statement.setString(2, appname);

			// statement - execute query
			ResultSet resultSet = statement.executeQuery();
			return mapAll(resultSet);

		} catch (Exception e) {
			s_logger.error("Failed to select all threshold records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve all threshold data.");

		}
	}

	// map all
	public static List<YCDiscardSettings> mapAll(ResultSet resultSet) throws SQLException {
		// list
		List<YCDiscardSettings> discardSettingsList = new ArrayList<>();

		// A new object is built per row, so each list element is independent, and an empty result
		// gives an empty list, never null. SQLException is not caught here; the select methods
		// above wrap it. getInt returns 0 for a SQL NULL org_id.
		while (resultSet.next()) {
			// list pojo
			YCDiscardSettings ycDdiscardSettings = new YCDiscardSettings();

			ycDdiscardSettings.setOrgid(resultSet.getInt(ORG_ID));
			ycDdiscardSettings.setAppName(resultSet.getString(APP_NAME));
			ycDdiscardSettings.setMatchPattern(resultSet.getString(MATCH_PATTERN));
			ycDdiscardSettings.setMatchCriteria(resultSet.getString(MATCH_CRITERIA));
			discardSettingsList.add(ycDdiscardSettings);

		}

		return discardSettingsList;

	}
}
