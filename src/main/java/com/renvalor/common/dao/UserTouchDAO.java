/*
 * Reads and writes rows of the user_touch table through JDBC. Each public method opens its own
 * connection from JDBCConnector, runs one prepared statement and closes both through
 * try-with-resources, so no connection or state is shared between calls. Reads turn result rows
 * into UserTouch objects through mapAll. Any failure inside the connection block is logged with
 * its details and rethrown as an IllegalStateException with a fixed message, so callers see only
 * that message.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.TouchType;
import com.renvalor.common.entity.UserTouch;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserTouchDAO {

	public static final Logger s_logger = LogManager.getLogger(UserTouchDAO.class);
	private static String INSERT_USER_TOUCH_SQL = "INSERT INTO user_touch (user_id, product, touch_type, comments, country) VALUES (?, ?, ?, ?, ?)";

	/**
	 * Unpacks the entity into the field-level insert, which does the validation; a null touch type
	 * fails on toString() here, before any of those checks run.
	 */
	public void insert(UserTouch userTouch){
		
		this.insert(userTouch.getUserId(), userTouch.getProduct(), userTouch.getTouchType().toString(), userTouch.getComments(), userTouch.getCountry());
		
	}
	
	public void insert(int userId, String product, String touchType, String comments, String country){

		// Checks run before a connection is opened, so bad input never reaches the database;
		// comments is the only column not checked and may be null or empty.
		if ( userId < 1 ) throw new IllegalStateException("UserId isn't valid!");
		if ( !StringUtil.isValid(product) ) throw new IllegalStateException("Product isn't valid!");
		if ( !StringUtil.isValid(touchType) ) throw new IllegalStateException("Touchtype isn't valid!");
		if ( !StringUtil.isValid(country) ) throw new IllegalStateException("Country isn't valid!");

		// The validation exceptions above are thrown outside this try, so they reach the caller
		// with their own messages rather than the generic insert failure.
		try (Connection cxn = JDBCConnector.getConnection()){

			try (PreparedStatement statement = cxn.prepareStatement(INSERT_USER_TOUCH_SQL)){

				statement.setInt(1, userId);
				statement.setString(2, product);
				statement.setString(3, touchType);
				statement.setString(4, comments);
				statement.setString(5, country);
				statement.execute();
			}
		} catch(Exception e) {
			// The country value is not included in this log line, although it is bound above.
			s_logger.error("Failed to insert User_id: "+ userId + ", Product: " + product + ", Touchtype: " + touchType + ", Comments: " + comments +
					"- Exception: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the user_touch");
		}
	}



	private static String SELECT_USER_TOUCH_SQL = "SELECT * FROM user_touch WHERE user_id = ?";

	public List<UserTouch> selectByUserId(int userId){

		try (Connection cxn = JDBCConnector.getConnection()) {

			try (PreparedStatement statement = cxn.prepareStatement(SELECT_USER_TOUCH_SQL)){

				statement.setInt(1, userId);

				// The result set is not in its own try-with-resources; under JDBC it is closed
				// together with the statement that produced it.
				ResultSet resultSet = statement.executeQuery();

				// No matching rows yields an empty list, never null.
				List<UserTouch> userTouch = mapAll(resultSet);
				return userTouch;
			}
		} catch(Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user_touch");
		}		

	}
	
	private static String SELECT_USER_TOUCH_SQL_BY_PRODUCT = "SELECT * FROM user_touch WHERE product= ?";

	public List<UserTouch> selectByProduct(String product){

		try (Connection cxn = JDBCConnector.getConnection()) {

			try (PreparedStatement statement = cxn.prepareStatement(SELECT_USER_TOUCH_SQL_BY_PRODUCT)){

				// Matched with SQL equality, so the product must equal the stored value exactly as
				// the database compares it.
				statement.setString(1, product);

				ResultSet resultSet = statement.executeQuery();

				List<UserTouch> userTouch = mapAll(resultSet);
				return userTouch;
			}
		} catch(Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user_touch");
		}		

	}
	
	private static String SELECT_USER_TOUCH_SQL_BY_TOUCH_TYPE = "SELECT * FROM user_touch WHERE touch_type = ?";

	public List<UserTouch> selectByTouchType(String touchType){

		try (Connection cxn = JDBCConnector.getConnection()) {

			try (PreparedStatement statement = cxn.prepareStatement(SELECT_USER_TOUCH_SQL_BY_TOUCH_TYPE)){

				// Takes the raw string rather than a TouchType, so it must match the stored text
				// that insert wrote from TouchType.toString().
				statement.setString(1, touchType);

				ResultSet resultSet = statement.executeQuery();

				List<UserTouch> userTouch = mapAll(resultSet);
				return userTouch;
			}
		} catch(Exception e) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user_touch");
		}		

	}
	
	private static String DELETE_USER_TOUCH_SQL= "DELETE FROM user_touch where user_id = ?";

	/**
	 * Deleting a userId with no rows is not an error; the statement just affects nothing.
	 */
	public void deleteByUserId(int userId) {
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(DELETE_USER_TOUCH_SQL)) {
				statement.setInt(1, userId);
				statement.execute();
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete records:" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete user_touch");
		}
	}
	
	private static String DELETE_ALL_USER_TOUCH_SQL= "DELETE FROM user_touch";

	public void deleteAll() {
		// Called for its effect before any connection is opened, so it must throw if the
		// full-table delete is to be blocked.
		DBDeleteUtil.canDelete();
		
		try (Connection cxn = JDBCConnector.getConnection()) {
			try (PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_USER_TOUCH_SQL)) {
				statement.execute();
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete records:" + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete user_touch");
		}
	}

	/**
	 * Advances the cursor by exactly one row and maps it, returning null when no row is left;
	 * callers wanting every row use mapAll instead.
	 */
	protected static UserTouch map(ResultSet resultSet) throws Exception {
		UserTouch userTouch = null;

		if (resultSet.next()) {
			userTouch = new UserTouch();

			userTouch.setComments(resultSet.getString("comments"));
			userTouch.setProduct(resultSet.getString("product"));
			String TouchTypeString = resultSet.getString("touch_type");
			// The stored string goes through lineantValueOf rather than the enum's own valueOf.
			userTouch.setTouchType(TouchType.lineantValueOf(TouchTypeString));
			userTouch.setUserId(resultSet.getInt("user_id"));
			userTouch.setCountry(resultSet.getString("country"));
		}
		return userTouch;
	}

	/**
	 * Consumes the cursor from its current position to the end, so rows already read by a previous
	 * next() call are not included.
	 */
	public static List<UserTouch> mapAll(ResultSet resultSet) throws Exception {
		List<UserTouch> list = new ArrayList<UserTouch>();

		while (resultSet.next()) {
			UserTouch userTouch = new UserTouch();
			userTouch = new UserTouch();
			
			userTouch.setComments(resultSet.getString("comments"));
			userTouch.setProduct(resultSet.getString("product"));
			String TouchTypeString = resultSet.getString("touch_type");
			userTouch.setTouchType(TouchType.lineantValueOf(TouchTypeString));
			userTouch.setUserId(resultSet.getInt("user_id"));
			userTouch.setCountry(resultSet.getString("country"));

			list.add(userTouch);

		}
		return list;
	}		

}
