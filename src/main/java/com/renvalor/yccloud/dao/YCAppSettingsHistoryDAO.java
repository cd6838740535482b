/*
 * Records which user last changed an app-settings row and when, in ycc_app_settings_history, keyed
 * by app_settings_id. The timestamp comes from the database's now(), not the JVM clock. Each
 * method opens its own connection and turns any failure into a logged IllegalStateException.
 * delete(int) finds its rows through ycc_app_settings, so it must run while the org's settings row
 * still exists.
 */
package com.renvalor.yccloud.dao;

import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCAppSettingsHistoryDAO {
	private final static Logger s_logger=LogManager.getLogger(YCAppSettingsHistoryDAO.class);
	
	private static String INSERT_APP_SETTINGS_HISTORY_DATA_SQL = "INSERT INTO ycc_app_settings_history (app_settings_id,last_updated_user,last_updated_timestamp) VALUES (?, ?,now())";

	/**
	 * A null user throws NullPointerException at getUserId. The catch below turns it into
	 * IllegalStateException, just as it does any SQL failure.
	 */
	public int insert(int appSettingsId,User user) {
		try (Connection cxn = JDBCConnector.getConnection();) {
			try (PreparedStatement statement = cxn.prepareStatement(INSERT_APP_SETTINGS_HISTORY_DATA_SQL);) {
				statement.setInt( 1,appSettingsId);
				statement.setInt(2,user.getUserId());
				return statement.executeUpdate();
			}
		} catch (Exception e) {
			s_logger.error("Failed to insert record in ycc_app_settings_history table "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the yc_app_settings_history data");
		}
	}
	private static String UPDATE_APP_SETTINGS_HISTORY_DATA_SQL = "update ycc_app_settings_history set last_updated_user= ? , last_updated_timestamp = now() where app_settings_id =?";

	/**
	 * Rewrites the user and timestamp on every history row for this id and returns how many rows
	 * changed. 0 means none existed, and no row is added.
	 */
	public int update(User user, int appSettingsId) {
		try (Connection cxn = JDBCConnector.getConnection();){
			try (PreparedStatement statement = cxn.prepareStatement(UPDATE_APP_SETTINGS_HISTORY_DATA_SQL);){
				statement.setInt(1,user.getUserId());
				statement.setInt(2, appSettingsId);
				return statement.executeUpdate();
			}
		} catch (Exception e) {
			s_logger.error("Failed to update record in ycc_app_settings_history table "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update ycc_app_settings_history data");
		}
	}
	
	private static String DELETE_YC_APP_SETTINGS_HISTORY_DATA_SQL="DELETE FROM ycc_app_settings_history";

	public void delete() {
		// canDelete is called first; the statement then clears the whole history table.
		DBDeleteUtil.canDelete();
		try (Connection ctx = JDBCConnector.getConnection();) {
			try (PreparedStatement statement = ctx.prepareStatement(DELETE_YC_APP_SETTINGS_HISTORY_DATA_SQL);) {
				statement.execute();
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete record in ycc_app_settings_history table "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the yc_app_settings data");
		}
	}

	private static String DELETE_APP_SETTINGS_HISTORY_DATA_SQL = "delete from ycc_app_settings_history where app_settings_id in (select app_settings_id from ycc_app_settings where org_id = ?)";

	/**
	 * The argument fills the org_id placeholder of the subquery, so it is compared with
	 * ycc_app_settings.org_id. Every history row whose app_settings_id belongs to that org is
	 * removed, and the count is returned.
	 */
	public int delete(int appSettingsId) {
		try (Connection cxn = JDBCConnector.getConnection();) {
			try (PreparedStatement statement = cxn.prepareStatement(DELETE_APP_SETTINGS_HISTORY_DATA_SQL);) {

				statement.setInt(1,appSettingsId);
				return statement.executeUpdate();
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete appSettingsId record "+appSettingsId+" in ycc_app_settings_history table "+ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the appSettingsId "+appSettingsId+"data");
		}
	}

}
