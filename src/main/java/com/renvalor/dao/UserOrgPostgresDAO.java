/*
 * Reads and writes rows of the user_org table in PostgreSQL. Each row links a user to an org and
 * carries an admin flag, an invitation status and a role id. Each public method opens its own
 * connection from PostgresDBCreator, binds its parameters into one fixed SQL string and passes the
 * ResultSet to one of three mappers: map gives a single UserOrg, mapJoinedData and
 * mapAllJoinedData give Org objects that hold a nested UserOrg, and mapAll gives UserOrg lists
 * whose fields depend on which columns the query returned. Methods that reach the database, except
 * dropTable, log any failure and throw an IllegalStateException with a fixed message.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserOrgPostgresDAO implements UserOrgDAO {

	/**
	 * Every method below uses this logger. The thrown IllegalStateException carries only a fixed
	 * message and no cause, so the failure details from ExceptionUtil.getDetails appear only in
	 * this log.
	 */
	public static final Logger s_logger = LogManager.getLogger(UserOrgPostgresDAO.class);
	
	/**
	 * Reads at most one row. It advances the cursor once and, if a row exists, copies the six
	 * user_org columns into a new UserOrg; further rows are ignored. An empty result returns null,
	 * so callers such as selectByUserIdOrgId return null when nothing matches. Unlike mapAll, it
	 * reads every column directly, so the query must return all six names, as the SELECT * queries
	 * on user_org do.
	 */
	protected static UserOrg map(ResultSet resultSet) throws Exception {
		UserOrg userOrg = null;
		if (resultSet.next()) {
			userOrg = new UserOrg();
			userOrg.setUserOrgId(resultSet.getInt("user_org_id"));
			userOrg.setUserId(resultSet.getInt("user_id"));
			userOrg.setOrgId(resultSet.getInt("org_id"));
			userOrg.setOrgAdmin(resultSet.getBoolean("is_org_admin"));
			userOrg.setInvitationStatus( resultSet.getString("invitation_status"));
			// getInt gives 0 and getBoolean gives false for SQL NULL, so a NULL role_id and a
			// stored 0 map to the same value.
			userOrg.setRoleId(resultSet.getInt("role_id"));
			

		}
		return userOrg;
	}
	
	/**
	 * Builds one Org from the first row of an org and user_org join, or returns null when the
	 * result is empty. All values are read first through the tolerant helpers below, so a column
	 * missing from the SELECT list becomes 0, false or null instead of an exception. For example,
	 * SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL has no invitation_status, so getInvitationStatus
	 * catches the lookup error and the nested UserOrg gets null.
	 */
	protected static Org mapJoinedData(ResultSet resultSet) throws Exception {
		Org org = null;
		if (resultSet.next()) {
			
			
			int orgId = getOrgId(resultSet);
			String orgName = getOrgName(resultSet);
			int orgCreatedBy = getOrgCreatedBy(resultSet);
		    int ycAnalysisLimitId = getYCAnalysisLimitId(resultSet);
		    boolean isIdpGroup = getIsIdpGroup(resultSet);
			
			int userId = getUserId(resultSet);
			boolean isOrgAdmin = getIsOrgAdmin(resultSet);
			String invitationStatus = getInvitationStatus(resultSet);
			int roleId = getRoleId(resultSet);
			
			
			org = new Org();
			org.setOrgId(orgId);
			org.setOrgName(orgName);
			org.setCreatedBy(orgCreatedBy);
			org.setYcAnalysisLimitId(ycAnalysisLimitId);
			org.setIdpGroup(isIdpGroup);
			
			
			// The nested UserOrg reuses the orgId read for the Org. user_org_id is never read
			// here, and none of the joined queries select it.
			UserOrg userOrg = new UserOrg();
			
			
			userOrg.setOrgId(orgId);
			userOrg.setUserId(userId);
			userOrg.setOrgAdmin(isOrgAdmin);
			userOrg.setInvitationStatus(invitationStatus);
			userOrg.setRoleId(roleId);
			
			org.setUserOrg(userOrg);

		}
		return org;
	}
	
	/**
	 * Applies the mapJoinedData mapping to every row, giving each row its own Org and nested
	 * UserOrg. A user in three orgs gives a list of three Orgs. An org matched through several
	 * members, as in selectAllJoinedDataByOrgName, appears once per member. An empty result gives
	 * an empty list, never null.
	 */
	public static List<Org> mapAllJoinedData(ResultSet resultSet) throws Exception {
		List<Org> orgs = new ArrayList<>();
		while (resultSet.next()) {
			
			
			int orgId = getOrgId(resultSet);
			String orgName = getOrgName(resultSet);
			int orgCreatedBy = getOrgCreatedBy(resultSet);
		    int ycAnalysisLimitId = getYCAnalysisLimitId(resultSet);
		    boolean isIdpGroup = getIsIdpGroup(resultSet);
			
			int userId = getUserId(resultSet);
			boolean isOrgAdmin = getIsOrgAdmin(resultSet);
			String invitationStatus = getInvitationStatus(resultSet);
			int roleId = getRoleId(resultSet);
			
			
			Org org = new Org();
			org.setOrgId(orgId);
			org.setOrgName(orgName);
			org.setCreatedBy(orgCreatedBy);
			org.setYcAnalysisLimitId(ycAnalysisLimitId);
			org.setIdpGroup(isIdpGroup);
			
			
			UserOrg userOrg = new UserOrg();
			
			
			userOrg.setOrgId(orgId);
			userOrg.setUserId(userId);
			userOrg.setOrgAdmin(isOrgAdmin);
			userOrg.setInvitationStatus(invitationStatus);
			userOrg.setRoleId(roleId);
			
			org.setUserOrg(userOrg);

			orgs.add(org);
		}
		return orgs;
	}
	
	/**
	 * Scans the result's metadata for a column name that matches, ignoring case. JDBC numbers
	 * columns from 1, hence the loop bounds. Each call walks the whole column list, and mapAll
	 * calls it ten times per row.
	 */
	public static boolean doesColumnExist(String columnName, ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int numCol=meta.getColumnCount();
        for (int i=1;i<=numCol;i++)
        {
            if (meta.getColumnName(i).equalsIgnoreCase(columnName))
                return true;
        }
        return false;
    }

	/**
	 * Maps every row into a UserOrg, setting only the fields whose column appears in the result.
	 * This lets one mapper serve both SELECT * on user_org and the joins with user_ee and org,
	 * which return different column sets. For example, selectJoinedDataByUserEmail returns only
	 * name, email, is_verified, is_org_admin and role_id. Each result then has those five set,
	 * while userId, orgId, invitation status and org name keep what the UserOrg constructor gives
	 * them. Columns outside this list, such as yc_analysis_limit_id, are ignored. An empty result
	 * gives an empty list.
	 */
	public static List<UserOrg> mapAll(ResultSet resultSet) throws Exception {
		List<UserOrg> userOrgs = new ArrayList<>();
		while (resultSet.next()) {
			UserOrg userOrg = new UserOrg();
			
			if (doesColumnExist("user_org_id", resultSet)) {
				userOrg.setUserOrgId(resultSet.getInt("user_org_id"));
			}
			if (doesColumnExist("user_id", resultSet)) {
				userOrg.setUserId(resultSet.getInt("user_id"));
			}
			if (doesColumnExist("org_id", resultSet)) {
				userOrg.setOrgId(resultSet.getInt("org_id"));
			}
			if (doesColumnExist("is_org_admin", resultSet)) {
				userOrg.setOrgAdmin(resultSet.getBoolean("is_org_admin"));
			}
			if (doesColumnExist("invitation_status", resultSet)) {
				userOrg.setInvitationStatus( resultSet.getString("invitation_status"));
			}
			if (doesColumnExist("role_id", resultSet)) {
				userOrg.setRoleId(resultSet.getInt("role_id"));
			}
			// In the joined queries, name, email and is_verified are selected from user_ee and
			// org_name from org.
			if (doesColumnExist("name", resultSet)) {
				userOrg.setName(resultSet.getString("name"));
			}
			if (doesColumnExist("email", resultSet)) {
				userOrg.setEmail(resultSet.getString("email"));
			}
			if (doesColumnExist("is_verified", resultSet)) {
				userOrg.setVerified(resultSet.getBoolean("is_verified"));
			}
			if (doesColumnExist("org_name", resultSet)) {
				userOrg.setOrgName(resultSet.getString("org_name"));
			}

			userOrgs.add(userOrg);
		}
		return userOrgs;
	}
	/**
	 * Each column reader below catches any exception from the lookup, typically the SQLException
	 * for a column absent from the result, and returns a default: 0 for ints, false for booleans,
	 * null for strings. A default cannot be told apart from a stored 0, false or NULL.
	 */
	private static int getUserId(ResultSet resultSet) {
		
		try {
			return resultSet.getInt("user_id");
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Boolean.FALSE is unboxed to the primitive false on return.
	 */
	private static boolean getIsOrgAdmin(ResultSet resultSet) {
		
		try {
			return resultSet.getBoolean("is_org_admin");
		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}
	
	private static String getInvitationStatus(ResultSet resultSet) {
		
		try {
			return resultSet.getString("invitation_status");
		} catch (Exception e) {
			return null;
		}
	}
	
	private static int getRoleId(ResultSet resultSet) {
		
		try {
			return resultSet.getInt("role_id");
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Both the Org and its nested UserOrg take this value, so a missing org_id sets 0 in both.
	 */
	private static int getOrgId(ResultSet resultSet) {
		
		try {
			return resultSet.getInt("org_id");
		} catch (Exception e) {
			return 0;
		}

	}
	private static String getOrgName(ResultSet resultSet) {
		
		try {
			return resultSet.getString("org_name");
		} catch (Exception e) {
			return null;
		}

	}
	private static int getACLimit(ResultSet resultSet) {
		
		try {
			return resultSet.getInt("ac_monthly_limit");
		} catch (Exception e) {
			return 0;
		}

	}
	private static int getICLimit(ResultSet resultSet) {
		
		try {
			return resultSet.getInt("ic_monthly_limit");
		} catch (Exception e) {
			return 0;
		}

	}
	private static int getOrgCreatedBy(ResultSet resultSet) {
		
		try {
			return resultSet.getInt("created_by");
		} catch (Exception e) {
			return 0;
		}

	}
	private static int getYCAnalysisLimitId(ResultSet resultSet) {
		
		try {
			return resultSet.getInt("yc_analysis_limit_id");
		} catch (Exception e) {
			return 0;
		}

	}
	
	private static boolean getIsIdpGroup(ResultSet resultSet) {
		
		try {
			return resultSet.getBoolean("is_idp_group");
		} catch (Exception e) {
			return Boolean.FALSE;
		}

	}
	/**
	 * Collects org_id from every row in cursor order; getInt turns a SQL NULL into 0. The callers
	 * run DISTINCT org_id queries, so ids repeat only if both NULL and 0 occur.
	 */
	private List<Integer> mapAllOrgIds(ResultSet resultSet) throws SQLException {
		List<Integer> orgIds = new ArrayList<>();
		while (resultSet.next()) {
			orgIds.add(resultSet.getInt("org_id"));
		}
		return orgIds;
	}
	/**
	 * Works like mapAllOrgIds but reads user_id. selectAllSuperAdmin feeds it the DISTINCT user_id
	 * query.
	 */
	private List<Integer> mapAllUserIds(ResultSet resultSet) throws SQLException {
		List<Integer> orgIds = new ArrayList<>();
		while (resultSet.next()) {
			orgIds.add(resultSet.getInt("user_id"));
		}
		return orgIds;
	}
	
	/**
	 * The five placeholders come in the order user_id, org_id, is_org_admin, invitation_status,
	 * role_id, and insert binds by these positions. user_org_id is not in the column list, so its
	 * value comes from whatever the table defines for it.
	 */
	private static String INSERT_USER_ORG_SQL = "INSERT INTO user_org (user_id, org_id, is_org_admin, invitation_status, role_id) VALUES (?, ?, ?, ?, ?)";

	/**
	 * Unpacks the entity and delegates, so the same zero-id checks and error handling apply.
	 */
	@Override
	public void insert(UserOrg userOrg) {
		insert(userOrg.getUserId(), userOrg.getOrgId(), userOrg.isOrgAdmin(),userOrg.getInvitationStatus(), userOrg.getRoleId());
		
	}

	/**
	 * Opens the connection and prepares the statement before validating, so the zero-id checks
	 * throw inside the try block. That IllegalStateException is caught below, logged with the five
	 * values, and replaced by the generic insert failure. For example, insert(5, 0, false, "n/a",
	 * 2) ends in "Sorry, couldn't insert the user cloud org mapping data", the same message a
	 * database error gives.
	 */
	@Override
	public void insert(int userId, int orgId, boolean isOrgAdmin, String invitationStatus, int roleId) {
			try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
					PreparedStatement statement = cxn.prepareStatement(INSERT_USER_ORG_SQL, Statement.RETURN_GENERATED_KEYS);) {
				 // Only 0 is rejected as an id; negative ids pass these checks.
				 if (userId == 0) {
		        		throw new IllegalStateException("User Id isn't valid!");
		        	}
		        	
		        	if (orgId == 0) {
		        		throw new IllegalStateException("Org Id isn't valid!");
		        	}
		        	
		        	statement.setInt(1, userId);
					statement.setInt(2, orgId);
					statement.setBoolean(3, isOrgAdmin);
					statement.setString(4, invitationStatus);
					statement.setInt(5, roleId);

					statement.execute();
			} catch (Exception e) {
				// All five parameters go into the log line so the failing row can be identified.
				s_logger.error("Failed to insert user_org. userId: " + userId +
											", orgId: " + orgId +
											", is_org_admin: " + isOrgAdmin +
											", invitationStatus: " + invitationStatus  +
											", roleId: " + roleId +". Due to:  " +
	  										ExceptionUtil.getDetails(e));
	        	throw new IllegalStateException("Sorry, couldn't insert the user cloud org mapping data");
			}
		
	}

	/**
	 * Selects every membership of the user, one row per org, with all user_org columns.
	 */
	private static String SELECT_BY_USER_ID_SQL = "SELECT * FROM user_org" + " WHERE user_id = ?";

	/**
	 * An unknown user gives an empty list; any failure gives IllegalStateException.
	 */
	@Override
	public List<UserOrg> selectByUserId(int userId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ID_SQL);) {
			statement.setInt(1, userId);
			// The ResultSet has its own try block, so it closes before the statement and
			// connection.
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	/**
	 * invitation_status is not selected, so mapAllJoinedData sets null there.
	 */
	private static String SELECT_JOINED_DATA_BY_USER_ID_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = ?";

	/**
	 * Returns one Org per membership of the user, with no filter on invitation status.
	 */
	@Override
	public List<Org> selectJoinedDataByUserId(int userId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ID_SQL);) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select user org records by userId - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user org mapping data");
		}
	}
	
	/**
	 * ORDER BY last_updated DESC puts the most recently updated membership first, and
	 * mapJoinedData reads only that first row.
	 */
	private static String SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = ? ORDER BY uo.last_updated DESC";

	@Override
	public Org selectJoinedLatestDataByUserId(int userId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL);) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	
	/**
	 * The subquery resolves the API key to a user_id. PostgreSQL raises an error if the subquery
	 * yields more than one row, and that error surfaces here as the IllegalStateException. An
	 * unknown key makes the subquery NULL, and user_id = NULL matches no row.
	 */
	private static String SELECT_JOINED_DATA_BY_APIKEY_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = (SELECT user_id FROM api_access WHERE api_key = ?)";

	@Override
	public Org selectJoinedDataByAPIKey(String apiKey) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_APIKEY_SQL);) {
			statement.setString(1, apiKey);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by apikey - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	
	private static String SELECT_JOINED_DATA_BY_APIKEY_ORG_ID_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = (SELECT user_id FROM api_access WHERE api_key = ?) AND uo.org_id = ?";

	@Override
	public Org selectJoinedDataByAPIKeyAndOrgId(String apiKey, int org_id) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_APIKEY_ORG_ID_SQL);) {
			statement.setString(1, apiKey);
			statement.setInt(2, org_id);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by apikey - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	
	/**
	 * Selects every member row of the org, with all user_org columns.
	 */
	private static String SELECT_BY_ORG_ID_SQL = "SELECT * FROM user_org" + " WHERE org_id = ?";

	@Override
	public List<UserOrg> selectByOrgId(int orgId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ORG_ID_SQL);) {
			statement.setInt(1, orgId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by orgId - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}

	/**
	 * Selects the whole table; an empty table gives an empty list.
	 */
	private static String SELECT_ALL_SQL = "SELECT * FROM user_org";

	@Override
	public List<UserOrg> selectAll() {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_SQL);) {
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	/**
	 * != 'SENT' also drops rows whose invitation_status is NULL, because a comparison with NULL is
	 * never true in SQL.
	 */
	private static String SELECT_JOINED_DATA_BY_USER_SQL = "SELECT u.user_id, u.name, u.email, u.is_verified, uo.org_id, uo.is_org_admin, uo.invitation_status, uo.role_id from user_ee u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.org_id = ? AND uo.invitation_status != 'SENT'";
	@Override
	public List<UserOrg> selectJoinedDataByUser(int orgId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_SQL);) {
			statement.setInt(1, orgId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	/**
	 * user_id, org_id and invitation_status are not selected, so mapAll leaves them unset. The
	 * email comparison is an exact, case-sensitive text match.
	 */
	private static String SELECT_JOINED_DATA_BY_USER_EMAIL_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_org_admin, uo.role_id from user_ee u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.org_id = ? AND u.email = ?";
	@Override
	public List<UserOrg> selectJoinedDataByUserEmail(int orgId, String emailId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_EMAIL_SQL);) {
			statement.setInt(1, orgId);
			statement.setString(2, emailId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	
	/**
	 * ORDER BY invitation_status DESC sorts the status strings in reverse collation order, with
	 * NULLs first under PostgreSQL's default.
	 */
	private static String SELECT_JOINED_DATA_BY_ORG_ID_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_org_admin, uo.invitation_status, uo.role_id from user_ee u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.org_id = ? ORDER BY uo.invitation_status DESC";
	@Override
	public List<UserOrg> selectJoinedDataByOrgId(int orgId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ORG_ID_SQL);) {
			statement.setInt(1, orgId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	/**
	 * Selects name, email, verified flag, admin flag, status and role for one user in one org.
	 */
	private static String SELECT_JOINED_DATA_BY_ORG_USER_ID_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_org_admin, uo.invitation_status, uo.role_id from user_ee u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.user_id = ? AND uo.org_id = ?";
	@Override
	public List<UserOrg> selectJoinedDataByUserOrgId(int userId, int orgId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ORG_USER_ID_SQL);) {
			statement.setInt(1, userId);
			statement.setInt(2, orgId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	/**
	 * The IN subquery collects every org the user belongs to, and the outer query then lists every
	 * member of those orgs, the user included. The LEFT JOIN keeps a member row even when no org
	 * row matches, leaving org_name null. yc_analysis_limit_id, is_idp_group and created_by are
	 * selected, but mapAll has no field for them.
	 */
	private static String SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL = "SELECT u.name, u.email, u.is_verified, o.org_name, o.org_id, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, u.user_id, "
			+ "uo.is_org_admin, uo.invitation_status, uo.role_id FROM user_ee u INNER JOIN user_org "
			+ "uo ON u.user_id = uo.user_id LEFT JOIN org o ON o.org_id = uo.org_id WHERE "
			+ "uo.org_id IN (SELECT DISTINCT uo2.org_id FROM user_org uo2 WHERE uo2.user_id=?) ORDER BY uo.invitation_status DESC";

	@Override
	public List<UserOrg> selectJoinedDataByUserOrg(int userId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL);) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	/**
	 * Has no WHERE clause, so it returns every membership of every user with names and org names.
	 */
	private static String SELECT_ALL_TEAM_JOINED_DATA_SQL = "SELECT u.name, u.email, u.is_verified, o.org_name, o.org_id, u.user_id, "
			+ "uo.is_org_admin, uo.invitation_status, uo.role_id FROM user_ee u INNER JOIN user_org "
			+ "uo ON u.user_id = uo.user_id LEFT JOIN org o ON o.org_id = uo.org_id ORDER BY uo.invitation_status DESC";

	@Override
	public List<UserOrg> selectJoinedDataByUserOrg() {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_TEAM_JOINED_DATA_SQL);) {
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	/**
	 * Unlike most Org joins here, this one selects invitation_status, so the nested UserOrg
	 * carries it.
	 */
	private static String SELECT_JOINED_DATA_BY_USER_ID_ORG_ID_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.invitation_status, uo.role_id FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = ? AND uo.org_id = ?";
	
	@Override
	public Org selectJoinedDataByUserIdOrgId(int userId, int orgId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ID_ORG_ID_SQL);) {
			statement.setInt(1, userId);
			statement.setInt(2, orgId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	/**
	 * Filters the org's members by the role id the caller passes. user_id and invitation_status
	 * are not selected, so they stay unset.
	 */
	private static String SELECT_JOINED_DATA_BY_ADMIN_USER_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_org_admin, uo.role_id from user_ee u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.org_id = ? AND uo.role_id = ?";
	@Override
	public List<UserOrg> selectJoinedDataByAdminUser(int orgId, int roleId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ADMIN_USER_SQL);) {
			statement.setInt(1, orgId);
			statement.setInt(2, roleId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAll(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	/**
	 * Counts user_org rows for one org and role under the alias total_count.
	 */
	private static final String TOTAL_ADMIN_COUNT_BY_USER_QUERY = "SELECT COUNT(*) AS total_count FROM user_org where org_id = ? AND role_id = ?";
	@Override
	public int findTotalAdminCountByUser(int orgId, int roleId) {
		try (Connection con = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = con.prepareStatement(TOTAL_ADMIN_COUNT_BY_USER_QUERY);) {
			statement.setInt(1, orgId);
			statement.setInt(2, roleId);
			 try (ResultSet resultSet = statement.executeQuery();) {
				 resultSet.next();
				 return resultSet.getInt("total_count");
			 }
         } catch (Exception e) {
        	 s_logger.error("Failed to get total questions by userId - " + ExceptionUtil.getDetails(e));
           throw new IllegalStateException("Sorry, couldn't retrieve count of all questions by userId");
     }
	}
	
	/**
	 * map reads only the first row, so if the pair occurs more than once the rest are ignored.
	 * Returns null when the pair is absent.
	 */
	private static String SELECT_BY_USER_ORG = "SELECT * FROM user_org" + " WHERE user_id = ? AND org_id = ?";
	@Override
	public UserOrg selectByUserIdOrgId(int userId, int orgId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ORG);) {
			statement.setInt(1, userId);
			statement.setInt(2, orgId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return map(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by user and org - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
		}
	}
	
	
	/**
	 * A user may hold the role in several orgs. map returns only the first row, and the query sets
	 * no order among them.
	 */
	private static String SELECT_BY_USER_ROLE = "SELECT * FROM user_org" + " WHERE user_id = ? AND role_id = ?";
	@Override
	public UserOrg selectByUserRole(int userId, int roleId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ROLE);) {
			statement.setInt(1, userId);
			statement.setInt(2, roleId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return map(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by admin data - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	/**
	 * Only rows whose status is 'n/a' or 'ACCEPTED' match. A NULL or any other status gives no
	 * row, and the method returns null.
	 */
	private static String SELECT_BY_ADMIN_ORG_SQL = "SELECT * FROM user_org" + " WHERE user_id = ? AND org_id = ? AND role_id = ? AND (invitation_status = 'n/a' OR invitation_status = 'ACCEPTED')";
	@Override
	public UserOrg selectByAdminForSpecificOrg(int userId, int orgId, int roleId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ADMIN_ORG_SQL);) {
			statement.setInt(1, userId);
			statement.setInt(2, orgId);
			statement.setInt(3, roleId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return map(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by admin data - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	/**
	 * Same SQL as SELECT_JOINED_DATA_BY_USER_ID_SQL, so this method and selectJoinedDataByUserId
	 * return the same list.
	 */
	private static String SELECT_ALL_JOINED_DATA_BY_USER_ID_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = ?";

	@Override
	public List<Org> selectAllJoinedDataByUserId(int userId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_JOINED_DATA_BY_USER_ID_SQL);) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	/**
	 * The role subquery turns the role names ADMIN and SUPER_ADMIN into ids from the role table,
	 * so no role id is written into the SQL. Together with the status filter, only the user's
	 * memberships with status 'n/a' or 'ACCEPTED' and one of those roles remain.
	 */
	private static String SELECT_ORG_DATA_BY_USER_AND_ROLE = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = ? AND (uo.invitation_status = 'n/a' OR uo.invitation_status = 'ACCEPTED') AND uo.role_id IN (SELECT role_id FROM role WHERE role IN ('ADMIN', 'SUPER_ADMIN'))";
	@Override
	public List<Org> selectOrgDataByUserAndRole(int userId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_DATA_BY_USER_AND_ROLE);) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
		}
	}
	/**
	 * Keeps the user's memberships in orgs with is_idp_group TRUE whose role differs from the
	 * given roleId. Invitation status is not checked, and role_id != ? also drops rows with a NULL
	 * role_id.
	 */
	private static String SELECT_IDP_ORG_DATA_BY_USER_AND_ROLE = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = ? AND uo.role_id != ? AND o.is_idp_group = TRUE";

	@Override
	public List<Org> selectIdpOrgDataByUserAndRole(int userId, int roleId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_IDP_ORG_DATA_BY_USER_AND_ROLE);) {
			statement.setInt(1, userId);
			statement.setInt(2, roleId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select idp team by userId and roleId - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
		}
	}
	
	
	/**
	 * Works like selectAllJoinedDataByUserId but keeps only 'n/a' and 'ACCEPTED' memberships. It
	 * also selects invitation_status, so that value reaches the nested UserOrg.
	 */
	private static String SELECT_ORG_DATA_BY_USER_ID_ON_DASHBOARD_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.invitation_status, uo.role_id FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE uo.user_id = ? AND (uo.invitation_status = 'n/a' OR uo.invitation_status = 'ACCEPTED')";

	@Override
	public List<Org> selectOrgDataByUserIdOnDashboard(int userId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_DATA_BY_USER_ID_ON_DASHBOARD_SQL);) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	/**
	 * Filters on org_name alone, so every member of every org with that exact name yields one Org
	 * in the list.
	 */
	private static String SELECT_ALL_JOINED_DATA_BY_USER_ID_ORG_NAME_SQL = "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id FROM org o INNER JOIN user_org uo ON o.org_id = uo.org_id WHERE o.org_name = ?";

	@Override
	public List<Org> selectAllJoinedDataByOrgName(String orgName) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_JOINED_DATA_BY_USER_ID_ORG_NAME_SQL);) {
			statement.setString(1, orgName);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAllJoinedData(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	/**
	 * Sets role and admin flag together for one membership.
	 */
	private static String UPDATE_ADMIN_SQL_BY_USERID = "UPDATE user_org "
			+ "set role_id = ?, is_org_admin = ?"
			+ " WHERE user_id = ? AND org_id = ?";

	@Override
	public int updateAdminByUserId(int roleId,boolean isOrgAdmin,  int userId, int orgId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_ADMIN_SQL_BY_USERID);) {
			
			statement.setInt(1, roleId);
			statement.setBoolean(2, isOrgAdmin);
			statement.setInt(3, userId);
			statement.setInt(4, orgId);

			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update admin column " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't update admin column");
		}
	}
	/**
	 * No org_id in the WHERE clause, so every user_org row of the user gets the new org id.
	 */
	private static String UPDATE_ORG_ID_SQL_BY_USERID = "UPDATE user_org "
			+ "set org_id = ?"
			+ " WHERE user_id = ?";
	@Override
	public int updateOrgIdByUserId(int orgId, int userId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_ORG_ID_SQL_BY_USERID);) {
			
			statement.setInt(1, orgId);
			statement.setInt(2, userId);
			

			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update orgId column " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't update orgId column");
		}
	}
	/**
	 * Changes the status on every membership the user has, across all orgs.
	 * updateInvitationStatusByUserIdOrgId limits the change to one org.
	 */
	private static String UPDATE_INVITATION_STATUS_SQL_BY_USERID = "UPDATE user_org "
			+ "set invitation_status = ? "
			+ " WHERE user_id = ?";
	@Override
	public int updateInvitationStatusByUserId(String invitationStatus, int userId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_INVITATION_STATUS_SQL_BY_USERID);) {
			
			statement.setString(1, invitationStatus);
			statement.setInt(2, userId);
			

			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update is_invited column " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't update is_invited column");
		}
	}
	
	private static String UPDATE_INVITATION_STATUS_SQL_BY_USER_ID_ORG_ID = "UPDATE user_org "
			+ "set invitation_status = ?"
			+ " WHERE user_id = ? AND org_id = ?";
	@Override
	public int updateInvitationStatusByUserIdOrgId(String invitationStatus, int userId, int orgId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_INVITATION_STATUS_SQL_BY_USER_ID_ORG_ID);) {
			
			statement.setString(1, invitationStatus);
			statement.setInt(2, userId);
			statement.setInt(3, orgId);

			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update is_invited column " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't update is_invited column");
		}
	}

	private static String DELETE_ALL_SQL = "DELETE FROM user_org";

	@Override
	public void delete() {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_SQL);) {

			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, failed to delete all user cloud org mappings");
		}
	}
	
	private static String DELETE_BY_USER_ID_ORG_ID_SQL = "DELETE FROM user_org where user_id = ? AND org_id = ?";

	@Override
	public void deleteByUserIdOrgId(int userId, int orgId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID_ORG_ID_SQL);) {
			statement.setInt(1, userId);
			statement.setInt(2, orgId);


			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, failed to delete user org records");
		}
	}
	
	private static String DELETE_BY_ORG_ID_SQL = "DELETE FROM user_org where org_id = ?";

	@Override
	public void deleteByOrgId(int orgId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_ORG_ID_SQL);) {
			statement.setInt(1, orgId);

			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, failed to delete records");
		}
	}
	
	private static String DELETE_BY_USER_ID_SQL = "DELETE FROM user_org where user_id = ?";

	@Override
	public void deleteByUserId(int userId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID_SQL);) {
			statement.setInt(1, userId);

			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, failed to delete user org records");
		}
	}

	@Override
	public List<UserOrg> selectAllByCreatedByAndInvitationStatus(int createdBy) {
		return null;
	}

	@Override
	public List<UserOrg> selectAllByOrgIdAndInvitationStatus(int orgId) {
		return null;
	}
	private static String DROP_ALL_SQL = "DROP TABLE user_org";
	/**
	 * DBDeleteUtil.canDelete runs before the try block, so any exception it throws reaches the
	 * caller before a connection is opened.
	 */
	public void dropTable() {
		DBDeleteUtil.canDelete();
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(DROP_ALL_SQL);) {

			statement.execute();
		} catch (Exception e) {
			
		}
	}
	
    /**
     * Selects orgs with at least one member other than the given user. An org shared by that user
     * and someone else is still included; only orgs whose sole member rows belong to that user are
     * left out. Example: user 4 is in orgs 1 and 2, and org 2 also has user 9. The result holds 2
     * but not 1, plus every org user 4 is not in.
     */
    private static final String SELECT_ALL_ORG_WHERE_USER_NOT_MATCH = 
    		"SELECT DISTINCT org_id from user_org where user_id != ?";
    
    /**
     * Selects distinct users holding the given role in any org; the caller supplies the role id.
     */
    private static final String SELECT_ALL_SUPER_ADMIN = 
    		"SELECT DISTINCT user_id from user_org where role_id = ?";
    /**
     * Selects orgs with at least one row whose role_id differs from the given one. An org where
     * every member holds that role is left out.
     */
    private static final String SELECT_ORG_WHERE_USER_NOT_SUPER_ADMIN = 
    		"SELECT DISTINCT org_id from user_org where role_id <> ?";

	@Override
	public List<Integer> selectAllOrgIdsWhereUserNotMatch(int userId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_ORG_WHERE_USER_NOT_MATCH);) {
				statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAllOrgIds(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by orgId data - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	@Override
	public List<Integer> selectAllSuperAdmin(int roleId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_SUPER_ADMIN);) {
				statement.setInt(1, roleId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAllUserIds(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by orgId data - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
		}
	}
	
	@Override
	public List<Integer> selectAllOrgIdsWhereUserNotSuperAdmin(int roleId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_WHERE_USER_NOT_SUPER_ADMIN);) {
				statement.setInt(1, roleId);
			try (ResultSet resultSet = statement.executeQuery();) {
				return mapAllOrgIds(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select records by roleId data - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
		}
	}
	
	/**
	 * Same count as TOTAL_ADMIN_COUNT_BY_USER_QUERY, under the alias total_users.
	 */
	private static final String TOTAL_USER_COUNT_BY_ROLE = "SELECT COUNT(*) AS total_users FROM user_org WHERE org_id = ? AND role_id = ?";
	@Override
	public int getTotalUsersByRole(int orgId, int roleId) {
		try (Connection cxn = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement statement = cxn.prepareStatement(TOTAL_USER_COUNT_BY_ROLE);) {
				statement.setInt(1, orgId);
				statement.setInt(2, roleId);
				int totalUsers = 0;
			try (ResultSet resultSet = statement.executeQuery();) {
				if (resultSet.next()) {
                    totalUsers = resultSet.getInt("total_users");
                }
			}
			return totalUsers;
		} catch (Exception e) {
			s_logger.error("Failed to select total user count by roleId data - " + ExceptionUtil.getDetails(e));
        	throw new IllegalStateException("Sorry, couldn't retrieve user count from user_org");
		}
	}

	

}
