/*
 * Keeps each user's named stack-line patterns as rows of a JDBC table, opening one connection and
 * prepared statement per call and closing both with try-with-resources. Every per-user query first
 * resolves the user id through getUserID, which reads the logged-in User from the session or,
 * failing that, looks up the owner of the request's API key. Reads go through selectAll and
 * mapAll, or selectByUserId and map, and stackPatterns turns the rows of selectAll into
 * StackPattern objects. Failures inside the JDBC blocks are logged with their details and rethrown
 * as IllegalStateException, so callers never receive an SQLException.
 */
package com.renvalor.ycrash.dao.mypattern;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.entity.User;
import com.renvalor.fastthread.entity.FTMyPattern;
import com.renvalor.fastthread.entity.StackPattern;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MyPatternDBDAO implements MyPatternDAO {

	public final static Logger s_logger = LogManager.getLogger(MyPatternDBDAO.class);
	
	/**
	 * Column names that mapAll and map read from result rows. The SQL strings below spell the same
	 * columns literally, so renaming a column means changing both.
	 */
	public static final String USER_ID = "user_id";
	public static final String PATTERN_NAME = "pattern_name";
	public static final String STACKLINES = "stack_lines";
	public static final String UPDATED_BY = "updated_by";
	public static final String TIME_STAMP = "last_updated";
	public static final String FT_MY_PATTERN_TABLE = "ft_my_pattern";
	
	/******************************************* INSERT ******************************************/
	
	private static String INSERT_PATTERN_SETTINGS_DATA_SQL = "INSERT INTO " + FT_MY_PATTERN_TABLE + " (user_id, pattern_name, stack_lines, last_updated) "
																+ "VALUES (?, ?, ?, now())";
	@Override
	public int insert(String patternName, String stackLines,HttpServletRequest request) {
		Integer userID=getUserID(request);
		// getUserID returns -1 on any failure, so a negative id means the user could not be
		// resolved, and no row is written.
		if(userID<0) throw new IllegalStateException("User Id can not be less than 0");
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_PATTERN_SETTINGS_DATA_SQL);) {
			// last_updated is not bound here because the SQL fills it with now() on the database
			// side.
			statement.setInt(1, userID);
			statement.setString(2, patternName);
			statement.setString(3, stackLines);
			// Returns the row count reported by the driver for the insert.
			return statement.executeUpdate();
		} catch (Exception e) {
			// Any failure, including one while getting the connection, is logged with the user id
			// and rethrown as an unchecked IllegalStateException.
			s_logger.error("Failed to insert " + FT_MY_PATTERN_TABLE + " data. : " + userID + ", because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the "+ FT_MY_PATTERN_TABLE + " data");
		}
	}
	
	/******************** UPDATE ********************************************/
	
	private static String UPDATE_PATTERN_SETTINGS_DATA_SQL = "UPDATE " + FT_MY_PATTERN_TABLE + " set user_id = ?, pattern_name = ?, stack_lines = ?, last_updated = now()"
															+ " WHERE user_id = ? and pattern_name = ?";
	@Override
		public int update(String oldPattern, String patternName, String stackLines, HttpServletRequest request) {
		Integer userID= getUserID(request);
		if(userID<0) throw new IllegalStateException("user Id can not be less than 0");
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_PATTERN_SETTINGS_DATA_SQL);) {
				// user_id is bound twice: once as the SET value, which is unchanged, and once in
				// the WHERE clause. Positions 4 and 5 pick the row by its old name, so update("a",
				// "b", lines) renames the user's pattern a to b and replaces its lines.
				statement.setInt(1, userID);
				statement.setString(2, patternName);
				statement.setString(3, stackLines);
				statement.setInt(4, userID);
				statement.setString(5, oldPattern);
			// Returns the number of rows changed, which is 0 when the user has no pattern named
			// oldPattern.
			return  statement.executeUpdate();
		} catch (Exception e) {
				s_logger.error("Failed to update " + FT_MY_PATTERN_TABLE + " data. : " + userID + ", , because of: " + ExceptionUtil.getDetails(e));
				throw new IllegalStateException("Sorry, couldn't update the  "+ FT_MY_PATTERN_TABLE + " data");
		}
	}
	
	/**************************SELECT ALL *********************************************/
	
	// select all query for pattern name.
	private static String SELECT_PATTERN__DATA_SQL = "SELECT * FROM "+ FT_MY_PATTERN_TABLE + " where user_id =? ";
		@Override
		public List<FTMyPattern> selectAll(HttpServletRequest request) {
			try (	Connection ctx = JDBCConnector.getConnection();
					PreparedStatement statement = ctx.prepareStatement(SELECT_PATTERN__DATA_SQL);) {
					Integer userID=getUserID(request);
					statement.setInt(1, userID);
					ResultSet rs = statement.executeQuery();
					// mapAll turns each matching row into an FTMyPattern, so a user with no rows
					// gets an empty list rather than null.
					return mapAll(rs);
			} catch (Exception e) {
				s_logger.error("Failed to select selectAll() " + ExceptionUtil.getDetails(e));
				throw new IllegalStateException("Sorry, couldn't retrieve  "+ FT_MY_PATTERN_TABLE + " data.");
			}
		}
		
		/**
		 * Reads every remaining row of rs, in order, into a new FTMyPattern that holds only user
		 * id, name and stack lines; last_updated is not read. Returns an empty list when rs has no
		 * rows.
		 */
		public static List<FTMyPattern> mapAll(ResultSet rs) throws SQLException {
			List<FTMyPattern> stack = new ArrayList<FTMyPattern>();
	
				while (rs.next()) {
					FTMyPattern ftPattern = new FTMyPattern();
					ftPattern.setUserId(rs.getInt(USER_ID));
					ftPattern.setName(rs.getString(PATTERN_NAME));
					ftPattern.setStackLines(rs.getString(STACKLINES));
					stack.add(ftPattern);
				}
			return stack;
		}
		/******************************************* delete ****************/
		
		private static String DELETE_FT_PATTERN_DATA_SQL = "DELETE FROM " + FT_MY_PATTERN_TABLE + " ";

		/**
		 * Removes every row in the table for all users, because the SQL has no WHERE clause.
		 * DBDeleteUtil.canDelete() is called first, before any connection is opened.
		 */
		public void delete() {
			DBDeleteUtil.canDelete(); 
			try (Connection ctx = JDBCConnector.getConnection();
					PreparedStatement statement = ctx.prepareStatement(DELETE_FT_PATTERN_DATA_SQL);) {
				statement.execute();
			} catch (Exception e) {
				s_logger.error("Failed to delete " + FT_MY_PATTERN_TABLE + " data");
				throw new IllegalStateException("Sorry, couldn't delete the  ft patterns");
			}
		}
		/**
		 * Copies each row into the same object, so when several rows match, the last row's values
		 * are kept. Returns null when rs is empty, which is how selectByUserId reports a missing
		 * pattern.
		 */
		public static FTMyPattern map(ResultSet rs) throws SQLException {
			FTMyPattern ftPattern = new FTMyPattern();
			boolean isDataPresent = Boolean.FALSE;
			while (rs.next()) {
				ftPattern.setUserId(rs.getInt(USER_ID));
				ftPattern.setName(rs.getString(PATTERN_NAME));
				ftPattern.setStackLines(rs.getString(STACKLINES));
				isDataPresent = Boolean.TRUE;
			}
			if(isDataPresent)
				return ftPattern;
			else return null;
		}
		
		private static String SELECT_ALL_BY_USER_ID_SQL = "SELECT * from " + FT_MY_PATTERN_TABLE + " WHERE user_id = ? and pattern_name = ?";
		@Override
		public FTMyPattern selectByUserId(String pattern, HttpServletRequest request) {
			try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(SELECT_ALL_BY_USER_ID_SQL);) {
				Integer userID=getUserID(request);
				statement.setInt(1, userID);
				statement.setString(2, pattern);
				ResultSet resultSet = statement.executeQuery();
				// Returns null when the user has no pattern of that name.
				return map(resultSet);
			} catch (Exception e) {
				s_logger.error("Failed to select selectByUserId() " + ExceptionUtil.getDetails(e));
				throw new IllegalStateException("Sorry, couldn't retrieve " + FT_MY_PATTERN_TABLE + " data selectByUserId.");
			}
		}
		/**************** Delete by UserId *************************************************/
		private static String DELETE_ALL_BY_USER_ID_SQL = "delete from " + FT_MY_PATTERN_TABLE + " WHERE user_id = ? and pattern_name = ?";
		@Override
		public int deleteMyPattern(HttpServletRequest request, String pattern) {
			try (Connection ctx = JDBCConnector.getConnection();
				PreparedStatement statement = ctx.prepareStatement(DELETE_ALL_BY_USER_ID_SQL);) {
				Integer userID=getUserID(request);
				statement.setInt(1, userID);
				statement.setString(2, pattern);
				// Returns the number of deleted rows, which is 0 when the user has no pattern of
				// that name.
				return statement.executeUpdate();
			} catch (Exception e) {
				s_logger.error("Failed to delete deleteMyPattern " + ExceptionUtil.getDetails(e));
				throw new IllegalStateException("Sorry, couldn't retrieve deleteMyPattern");
			}
		}
		
		/************************** StackPatterns *******************************/
		@Override
		public List<StackPattern> stackPatterns(HttpServletRequest request) {
			List<StackPattern> stackPatterns = new ArrayList<>();
			// selectAll throws IllegalStateException when the database fails, and this method does
			// not catch it.
			List<FTMyPattern> selectAll = selectAll(request);
			if(selectAll==null || selectAll.size()==0){
				return stackPatterns;
			}
			for (FTMyPattern ftPattern : selectAll) {
				String name = ftPattern.getName();
				// StringUtil.transformToList turns the stored stack_lines string into the
				// List<String> that StackPattern is built from.
				List<String> stackLines = StringUtil.transformToList(ftPattern.getStackLines());
				StackPattern stackPattern = new StackPattern(name, stackLines);
				stackPatterns.add(stackPattern);
			}
			return stackPatterns;
		}
		
		/**************** user **********************************************/
		public static int getUserID(HttpServletRequest request) {
			// The session's "user" attribute is used first, and the API key only without it. Every
			// exception in either path is caught and reported as -1, such as a request with no API
			// key (the split then hits null) or a key without "@". insert and update reject that
			// -1.
			try {
				User user = (User)request.getSession().getAttribute("user");
				s_logger.info("User is present :"+(user!=null));
				if(user!=null){
					s_logger.info("User is present :"+user.getUserId() + "email :" + user.getEmail());
					return user.getUserId();
				}
				else{
					String apiKey = YCReceiverServlet.getAPIKey(request);
					s_logger.info("APIKey in MyPatternDBDAO is present : "+(apiKey!=null));
					// Keeps only the second "@"-separated part: "abc@def" looks up "def", and
					// "a@b@c" looks up "b". With no "@", index 1 does not exist, so the call
					// throws and the method returns -1.
					apiKey = apiKey.split("@")[1];
					int userId = new APIAccessDAO().select(apiKey).getUserId();
					// Stores the resolved id in the session under "userId" as a String. This
					// method reads only "user", so later calls repeat the API-key lookup.
					request.getSession().setAttribute("userId", String.valueOf(userId));
					return userId;
				}
			} catch (Exception e) {
				s_logger.error("Failed to get the user id: " + ExceptionUtil.getBriefDetails(e));
				return -1;
			}
		}
}
