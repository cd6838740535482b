/*
 * Stores and reads log error rules in the ycc_log_error_settings table, where each row ties an
 * org, and optionally an app, to a match pattern, match criteria, time window and count. Each
 * query method opens its own connection from JDBCConnector, binds parameters into a fixed SQL
 * string and closes everything before returning, so no connection is held between calls. A row
 * with a null app_name acts as an org-wide (global) rule. Global rules get separate update, delete
 * and select methods because an equals test against NULL matches nothing in SQL.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.yccloud.entity.YcLogErrorSettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YcLogErrorSettingsDAO {
	
	public static final Logger s_logger = LogManager.getLogger(YCAppSettingsDAO.class);

	/**
	 * Column names of ycc_log_error_settings. map and mapAll read result columns by these names,
	 * and several select and delete strings are built from them, so renaming a column means
	 * changing it here.
	 */
	public static final String ORG_ID = "org_id";
	public static final String APP_NAME = "app_name";
	public static final String ORG_NAME = "org_name";
	public static final String MATCH_PATTERN = "match_pattern";
	public static final String MATCH_CRITERIA = "match_criteria";
	public static final String TIME_WINDOW = "time_window";
	public static final String COUNT = "count";
	public static final String API_KEY = "api_key";
	public static final String LAST_UPDATED = "last_updated";
	public static final String YCC_LOG_ERROR_SETTINGS = "ycc_log_error_settings";

	
	/**
	 * The ninth column, last_updated, is filled by the database's now() rather than a bound
	 * parameter, so only eight placeholders are set below.
	 */
	private static String INSERT_YC_LOG_ERROR_SETTINGS = "INSERT INTO ycc_log_error_settings "
			+ "(org_id, org_name, app_name, api_key, match_pattern, match_criteria, time_window, count, last_updated) "
			+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?,  now())";

	/**
	 * Returns the executeUpdate row count, which is 1 for a successful insert. A negative orgId is
	 * rejected before any connection is taken; zero passes. Any database error is logged with the
	 * orgId and rethrown as IllegalStateException.
	 */
	public static int insert(int orgId, String orgName, String appName, String apikey, String matchPattern, String matchCriteria, String timeWindow,
			int count) {
		if(orgId < 0)
			throw new IllegalStateException("Org Id can not be less than 0");

		try (Connection connection = JDBCConnector.getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(INSERT_YC_LOG_ERROR_SETTINGS);){

			preparedStatement.setInt(1, orgId);
			preparedStatement.setString(2, orgName);
			preparedStatement.setString(3, appName);
			preparedStatement.setString(4, apikey);
			preparedStatement.setString(5, matchPattern);
			preparedStatement.setString(6, matchCriteria);
			preparedStatement.setString(7, timeWindow);
			preparedStatement.setInt(8, count);
			return preparedStatement.executeUpdate();
		 } catch (Exception exception) {
 			s_logger.error("Failed to insert YcLogErrorSettingsDAO data. : " + orgId + ", app Settings, because of: " + ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't insert the YcLogErrorSettingsDAO data");
		}
	}

	/**
	 * match_pattern appears twice: the first placeholder is the new pattern to write and the sixth
	 * is the current pattern used to find the row, so a rule's pattern can be renamed in place.
	 * last_updated is left unchanged by this update.
	 */
	private static String UPDATE_DISCARD_SETTINGS_DATA_BY_SQL ="UPDATE "
			+ "ycc_log_error_settings set match_pattern = ?, match_criteria = ? , time_window = ?, count = ?"
			+ " WHERE org_id = ? AND  match_pattern = ? AND app_name = ?";

	/**
	 * Argument order differs from placeholder order: updateMatchPattern is the new value and
	 * matchPattern is the existing one. For example, appName billing, updateMatchPattern timeout,
	 * orgid 7 and matchPattern error turn org 7's billing rows with pattern error into pattern
	 * timeout; the returned count is 0 when no row matches. A null appName matches no row, because
	 * app_name = NULL is never true.
	 */
	public static int updateByOrgIdAppSettings(String appName, String updateMatchPattern, String matchCriteria, int orgid, String matchPattern,
			String timewindow, int count) {
		try (Connection connection = JDBCConnector.getConnection();
			PreparedStatement preparedStatement = connection.prepareStatement(UPDATE_DISCARD_SETTINGS_DATA_BY_SQL);) {

			preparedStatement.setString(1, updateMatchPattern);
			preparedStatement.setString(2, matchCriteria);
			preparedStatement.setString(3, timewindow);
			preparedStatement.setInt(4, count);
			preparedStatement.setInt(5, orgid);
			preparedStatement.setString(6, matchPattern);
			preparedStatement.setString(7, appName);
			return preparedStatement.executeUpdate();
		 } catch (Exception exception) {
 			s_logger.error("Failed to update YcLogErrorSettingsDAO data");
			throw new IllegalStateException("Sorry, couldn't update the ycc_log_error_settings data");
		}
	}
	
	private static String UPDATE_DISCARD_SETTINGS_GLOBAL_DATA_BY_SQL ="UPDATE "
			+ "ycc_log_error_settings set match_pattern = ?, match_criteria = ?, time_window= ?, count = ?"
			+ " WHERE org_id = ? AND  match_pattern = ? AND app_name is null";

	/**
	 * Works like updateByOrgIdAppSettings but reaches only the org's global rows, those whose
	 * app_name is null, which an equals test on app_name could not select.
	 */
	public static int updateByOrgIdGlobal(String updateMatchPattern, String matchCriteria, int orgid, String matchPattern, String timewindow, int count) {
		try (Connection connection = JDBCConnector.getConnection();
			PreparedStatement preparedStatement = connection.prepareStatement(UPDATE_DISCARD_SETTINGS_GLOBAL_DATA_BY_SQL);) {

			preparedStatement.setString(1, updateMatchPattern);
			preparedStatement.setString(2, matchCriteria);
			preparedStatement.setString(3, timewindow);
			preparedStatement.setInt(4, count);
			preparedStatement.setInt(5, orgid);
			preparedStatement.setString(6, matchPattern);
			return preparedStatement.executeUpdate();
		 } catch (Exception exception) {
 			s_logger.error("Failed to update ycc_log_error_settings data");
			throw new IllegalStateException("Sorry, couldn't update the ycc_log_error_settings data");
		}
	}

	private static String DELETE_YC_LOG_ERROR_SETTINGS_ENTIRE = "DELETE FROM ycc_log_error_settings";
	
	/**
	 * Instance method, unlike the static lookups. DBDeleteUtil.canDelete is called before the
	 * connection is opened. The statement has no WHERE clause, so the rules of every org are
	 * removed.
	 */
	public void delete() {
		DBDeleteUtil.canDelete();
		try (Connection connection = JDBCConnector.getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(DELETE_YC_LOG_ERROR_SETTINGS_ENTIRE);){
				preparedStatement.execute();
		 } catch (Exception exception) {
 			s_logger.error("Failed to delete YcLogErrorSettingsDAO data");
			throw new IllegalStateException("Sorry, couldn't delete the YcLogErrorSettingsDAO data");
		}
	}
	
	private static String DELETE_YC_LOG_ERROR_SETTINGS = "DELETE FROM ycc_log_error_settings WHERE org_id = ? AND app_name = ? AND match_pattern = ?";

	/**
	 * Returns the JDBC execute flag, which is true only when the statement produces a result set.
	 * A DELETE produces an update count, so callers get false whether zero or several rows were
	 * removed. A null appname matches nothing; global rows go through deleteByOrgIdGlobal.
	 */
	public static boolean deleteByOrgIdApp(int orgId, String appname, String matchPattern) {
		try (Connection connection = JDBCConnector.getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(DELETE_YC_LOG_ERROR_SETTINGS);){
				preparedStatement.setInt(1, orgId);
				preparedStatement.setString(2, appname);
				preparedStatement.setString(3, matchPattern);
				return preparedStatement.execute();
		 } catch (Exception exception) {
 			s_logger.error("Failed to delete ycc_log_error_settings data by org id");
			throw new IllegalStateException("Sorry, couldn't delete the ycc_log_error_settings data by org id");
		}
	}
	
	private static String DELETE_YC_LOG_ERROR_SETTINGS__GLOBAL = "DELETE FROM ycc_log_error_settings WHERE org_id = ? AND app_name IS null AND match_pattern = ?";

	/**
	 * Removes only the org's global rule with this pattern; app-specific rows with the same
	 * pattern stay. The return value is the execute flag, as in deleteByOrgIdApp.
	 */
	public static boolean deleteByOrgIdGlobal(int orgId, String matchPattern) {
		try (Connection connection = JDBCConnector.getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(DELETE_YC_LOG_ERROR_SETTINGS__GLOBAL);){
				preparedStatement.setInt(1, orgId);
				preparedStatement.setString(2, matchPattern);
				return preparedStatement.execute();
		 } catch (Exception exception) {
 			s_logger.error("Failed to delete ycc_log_error_settings data by org id");
			throw new IllegalStateException("Sorry, couldn't delete the ycc_log_error_settings data by org id");
		}
	}
	

	
	/**
	 * Reads every remaining row into one shared entity, so each row overwrites the previous one
	 * and the final row's fields are returned. Returns null when the cursor yields no row. Unlike
	 * mapAll, it wraps any failure, including SQLException, into IllegalStateException.
	 */
	public static YcLogErrorSettings map(ResultSet resultSet) throws SQLException {
		try {
			YcLogErrorSettings yclogErrorSettings = new YcLogErrorSettings();
			boolean isDataPresent = Boolean.FALSE;
			while (resultSet.next()) {
				
				yclogErrorSettings.setOrgId(resultSet.getInt(ORG_ID));
				yclogErrorSettings.setApiKey(resultSet.getString(API_KEY));
				yclogErrorSettings.setOrgName(resultSet.getString(ORG_NAME));
				yclogErrorSettings.setAppName(resultSet.getString(APP_NAME));
				yclogErrorSettings.setMatchPattern(resultSet.getString(MATCH_PATTERN));
				yclogErrorSettings.setMatchCriteria(resultSet.getString(MATCH_CRITERIA));
				yclogErrorSettings.setTimeWindow(resultSet.getString(TIME_WINDOW));
				yclogErrorSettings.setCount(resultSet.getInt(COUNT));
				isDataPresent = Boolean.TRUE;
			}
			if(!isDataPresent)
				return null;

			return yclogErrorSettings;
		} catch (Exception exe) {
 			s_logger.error("Failed to map all the records" + ExceptionUtil.getDetails(exe));
			throw new IllegalStateException("Sorry, couldn't retrieve all the records ycc_log_error_settings data.");
		}
		
	}
	
	private static String SELECT_ALL_BY_LOG_ERROR_SETTINGS = "SELECT * from "
			+ YcLogErrorSettingsDAO.YCC_LOG_ERROR_SETTINGS + " WHERE " + YcLogErrorSettingsDAO.ORG_ID + " = ? ";

	/**
	 * Returns every rule of the org, both app-specific and global, in the order the database
	 * yields. mapAll reads the result set fully while the statement is still open, and closing the
	 * statement closes the result set as well.
	 */
	public static List<YcLogErrorSettings> selectAll(int orgId) {
		try (Connection connection = JDBCConnector.getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(SELECT_ALL_BY_LOG_ERROR_SETTINGS);) {
			preparedStatement.setInt(1, orgId);
			ResultSet resultSet = preparedStatement.executeQuery();
			return mapAll(resultSet);
		} catch (Exception exception) {
			s_logger.error("Failed to select all ycc_log_error_settings records " + ExceptionUtil.getDetails(exception));
 			throw new IllegalStateException("Sorry, couldn't retrieve all the records ycc_log_error_settings data.");
		}
	}
	
	private static String SELECT_ALL_BY_LOG_ERROR_SETTINGS_API_KEY = "SELECT * from "
			+ YcLogErrorSettingsDAO.YCC_LOG_ERROR_SETTINGS + " WHERE " + YcLogErrorSettingsDAO.API_KEY + " = ? ";

	/**
	 * Filters on api_key alone, with no org condition. It returns an empty list when no row
	 * carries the key.
	 */
	public static List<YcLogErrorSettings> selectAllByApiKey(String apiKey) {
		try (Connection connection = JDBCConnector.getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(SELECT_ALL_BY_LOG_ERROR_SETTINGS_API_KEY);) {
			preparedStatement.setString(1, apiKey);
			ResultSet resultSet = preparedStatement.executeQuery();
			return mapAll(resultSet);
		} catch (Exception exception) {
			s_logger.error("Failed to select all ycc_log_error_settings records " + ExceptionUtil.getDetails(exception));
 			throw new IllegalStateException("Sorry, couldn't retrieve all the records ycc_log_error_settings data.");
		}
	}
	
	/**
	 * Excludes global rows and sorts by app_name, so the rules of one app come out together.
	 */
	private static String SELECT_ALL_BY_lOG_ERROR_SETTINGS_APP = "SELECT * from "
			+ YcLogErrorSettingsDAO.YCC_LOG_ERROR_SETTINGS + " WHERE " + YcLogErrorSettingsDAO.ORG_ID + " = ? and app_name is not null order by app_name";

	public static List<YcLogErrorSettings> selectByOrgApp(int orgId) {
		try (Connection connection = JDBCConnector.getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(SELECT_ALL_BY_lOG_ERROR_SETTINGS_APP);) {
			preparedStatement.setInt(1, orgId);
			ResultSet resultSet = preparedStatement.executeQuery();
			return mapAll(resultSet);
		} catch (Exception exception) {
			s_logger.error("Failed to select all ycc_log_error_settings records " + ExceptionUtil.getDetails(exception));
 			throw new IllegalStateException("Sorry, couldn't retrieve all app ycc_log_error_settings data.");
		}
	}
	
	private static String SELECT_ALL_BY__DISCARD_SETTINGS__GLOBAL = "SELECT * from "
			+ YcLogErrorSettingsDAO.YCC_LOG_ERROR_SETTINGS + " WHERE " + YcLogErrorSettingsDAO.ORG_ID + " = ? and app_name is null ";

	/**
	 * Returns only the org's global rules, those with a null app_name, or an empty list when the
	 * org has none.
	 */
	public static List<YcLogErrorSettings> selectByOrgGlobal(int orgId) {
		try (Connection connection = JDBCConnector.getConnection();
			PreparedStatement preparedStatement = connection.prepareStatement(SELECT_ALL_BY__DISCARD_SETTINGS__GLOBAL);) {
			preparedStatement.setInt(1, orgId);
			ResultSet resultSet = preparedStatement.executeQuery();
			return mapAll(resultSet);
		} catch (Exception exception) {
			s_logger.error("Failed to select all threshold records " + ExceptionUtil.getDetails(exception));
 			throw new IllegalStateException("Sorry, couldn't retrieve all threshold data.");
		}
	}

	private static String SELECT_ALL_BY_APP_DISCARD_SETTINGS = "SELECT * from "
			+ YcLogErrorSettingsDAO.YCC_LOG_ERROR_SETTINGS + " WHERE " + YcLogErrorSettingsDAO.ORG_ID + " = ? AND "
			+ YcLogErrorSettingsDAO.APP_NAME + " = ? ";

	/**
	 * Matches app_name exactly, so a null appname returns an empty list rather than the global
	 * rules, which selectByOrgGlobal serves.
	 */
	public static List<YcLogErrorSettings> selectByApp(int orgId, String appname) {
		try (Connection connection = JDBCConnector.getConnection();
			PreparedStatement preparedStatement = connection
					.prepareStatement(SELECT_ALL_BY_APP_DISCARD_SETTINGS);) {
			preparedStatement.setInt(1, orgId);
			preparedStatement.setString(2, appname);
			ResultSet resultSet = preparedStatement.executeQuery();
			return mapAll(resultSet);
		} catch (Exception exception) {
			s_logger.error("Failed to select all threshold records " + ExceptionUtil.getDetails(exception));
 			throw new IllegalStateException("Sorry, couldn't retrieve all threshold data.");
		}
	}
	

	/**
	 * Builds a new entity per row, keeping result-set order, and returns an empty list when there
	 * are no rows. SQLException is not caught here; it propagates to the calling select method,
	 * whose catch logs and rewraps it.
	 */
	public static List<YcLogErrorSettings> mapAll(ResultSet resultSet) throws SQLException {
		List<YcLogErrorSettings> logErrorSettingsList = new ArrayList<YcLogErrorSettings>();
		while (resultSet.next()) {
			YcLogErrorSettings yclogErrorSettings = new YcLogErrorSettings();
			yclogErrorSettings.setOrgId(resultSet.getInt(ORG_ID));
			yclogErrorSettings.setOrgName(resultSet.getString(ORG_NAME));
			yclogErrorSettings.setApiKey(resultSet.getString(API_KEY));
			yclogErrorSettings.setAppName(resultSet.getString(APP_NAME));
			yclogErrorSettings.setMatchPattern(resultSet.getString(MATCH_PATTERN));
			yclogErrorSettings.setMatchCriteria(resultSet.getString(MATCH_CRITERIA));
			yclogErrorSettings.setTimeWindow(resultSet.getString(TIME_WINDOW));
			yclogErrorSettings.setCount(resultSet.getInt(COUNT));
			logErrorSettingsList.add(yclogErrorSettings);
		}
		return logErrorSettingsList;
	}

	private static String DELETE_BY_LOG_ERROR_SETTINGS_APP = "delete from "
			+ YcLogErrorSettingsDAO.YCC_LOG_ERROR_SETTINGS + " WHERE " + YcLogErrorSettingsDAO.ORG_ID
			+ " = ?";

	/**
	 * Removes every rule of one org, both global and app-specific. Errors are logged with the
	 * orgId and table name and rethrown as IllegalStateException.
	 */
	public void deleteByOrgId(int orgId) {
		String SQL = DELETE_BY_LOG_ERROR_SETTINGS_APP;
		try (Connection connection = JDBCConnector.getConnection();
				PreparedStatement preparedStatement = connection.prepareStatement(SQL);){
				preparedStatement.setInt(1, orgId);
				preparedStatement.execute();
		 } catch (Exception exception) {
 			s_logger.error("Failed to deleteByOrgId  "
					+ YcLogErrorSettingsDAO.YCC_LOG_ERROR_SETTINGS + " " + orgId + " records "+ ExceptionUtil.getDetails(exception));
			throw new IllegalStateException("Sorry, couldn't delete all " + orgId + " records "
					+ YcLogErrorSettingsDAO.YCC_LOG_ERROR_SETTINGS + " data.");
		}
	}
}
