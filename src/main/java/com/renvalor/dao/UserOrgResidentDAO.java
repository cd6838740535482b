/*
 * Reads and writes the user_org membership table and its joins with org, user_ee, role and
 * api_access, and implements UserOrgDAO. Most public methods get their own connection from the
 * H2DBCreator singleton, bind parameters into one prepared SQL string, run it, and hand the
 * ResultSet to a static mapper. map turns the first row into a UserOrg. mapAll turns every row
 * into a UserOrg and fills only the columns the query selected. mapJoinedData and mapAllJoinedData
 * build an Org with a nested UserOrg, and two list mappers collect plain ids. Any failure is
 * logged and rethrown as an IllegalStateException with a fixed message, and no state is shared
 * between calls beyond the static SQL constants and the logger.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.connector.H2DBCreator;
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

/**
 * Holds no instance fields. Each call opens and closes its own connection, statement and result
 * set, so calls share no JDBC objects and need no set-up or call order.
 */
public class UserOrgResidentDAO implements UserOrgDAO {
    /**
     * The logger is created for the UserOrgDAO interface, so the log settings for that name govern
     * this class's error messages.
     */
    public static final Logger s_logger =
            LogManager.getLogger(UserOrgDAO.class);

    /**
     * Used with the SELECT * queries, it reads all six user_org columns by name from the first row
     * only and ignores any further rows. It returns null when the query matched nothing. Following
     * JDBC rules, a SQL NULL in an int column reads as 0 and in a boolean column as false. A
     * missing column throws, and the caller's catch block turns that into an
     * IllegalStateException.
     */
    protected static UserOrg map(ResultSet resultSet) throws Exception {
        UserOrg userOrg = null;
        // next() is called here, so the cursor passed in must still be before the first row. A
        // cursor that was already advanced would skip a row or come back null.
        if (resultSet.next()) {
            userOrg = new UserOrg();
            userOrg.setUserOrgId(resultSet.getInt("user_org_id"));
            userOrg.setUserId(resultSet.getInt("user_id"));
            userOrg.setOrgId(resultSet.getInt("org_id"));
            userOrg.setOrgAdmin(resultSet.getBoolean("is_org_admin"));
            userOrg.setInvitationStatus(resultSet.getString("invitation_status"));
            userOrg.setRoleId(resultSet.getInt("role_id"));
        }
        return userOrg;
    }

    /**
     * Builds one Org and one nested UserOrg from the first row, or returns null when there is
     * none. Every column goes through the tolerant getters below, so a query may leave columns
     * out. For example, SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL does not select
     * invitation_status, so getInvitationStatus returns null and the nested UserOrg gets a null
     * status.
     */
    protected static Org mapJoinedData(ResultSet resultSet) throws Exception {
        Org org = null;
        if (resultSet.next()) {
            int orgId = getOrgId(resultSet);
            String orgName = getOrgName(resultSet);
            int createdBy = getOrgCreatedBy(resultSet);
            int ycAnalysisLimitId = getYCAnalysisLimitId(resultSet);
            boolean idpGroup = getIsIdpGroup(resultSet);
            int userId = getUserId(resultSet);
            boolean isOrgAdmin = getIsOrgAdmin(resultSet);
            String invitationStatus = getInvitationStatus(resultSet);
            int roleId = getRoleId(resultSet);

            org = new Org();
            org.setOrgId(orgId);
            org.setOrgName(orgName);
            org.setCreatedBy(createdBy);
            org.setYcAnalysisLimitId(ycAnalysisLimitId);
            org.setIdpGroup(idpGroup);
            // The nested UserOrg takes its orgId from the same org_id value as the Org.
            // setUserOrgId is never called here, because none of the joined queries select
            // user_org_id.
            UserOrg userOrg = new UserOrg();
            userOrg.setOrgId(orgId);
            userOrg.setUserId(userId);
            userOrg.setOrgAdmin(isOrgAdmin);
            userOrg.setInvitationStatus(invitationStatus);
            userOrg.setRoleId(roleId);
            // The Org holds the membership of the single user on this row. The caller gets one
            // user's view of the org, not its member list.
            org.setUserOrg(userOrg);
        }
        return org;
    }

    /**
     * Makes one Org per row rather than one per distinct org. A user in three orgs yields three
     * entries. An org-name lookup over an org with four members yields four Org objects that share
     * the orgId, each with a different nested user. No rows give an empty list, never null.
     */
    public static List<Org> mapAllJoinedData(ResultSet resultSet) throws Exception {
        List<Org> orgs = new ArrayList<>();
        while (resultSet.next()) {
            int orgId = getOrgId(resultSet);
            String orgName = getOrgName(resultSet);
            int createdBy = getOrgCreatedBy(resultSet);
            int ycAnalysisLimitId = getYCAnalysisLimitId(resultSet);
            boolean idpGroup = getIsIdpGroup(resultSet);
            int userId = getUserId(resultSet);
            boolean isOrgAdmin = getIsOrgAdmin(resultSet);
            String invitationStatus = getInvitationStatus(resultSet);
            int roleId = getRoleId(resultSet);

            Org org = new Org();
            org.setOrgId(orgId);
            org.setOrgName(orgName);
            org.setCreatedBy(createdBy);
            org.setYcAnalysisLimitId(ycAnalysisLimitId);
            org.setIdpGroup(idpGroup);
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
     * Walks the result set's metadata to check whether the query produced a column with this name.
     * The comparison ignores case, so a driver that reports ORG_ID still matches "org_id". A
     * result with zero columns returns false.
     */
    public static boolean doesColumnExist(String columnName, ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int numCol = meta.getColumnCount();
        // JDBC column indexes start at 1, which is why the loop runs from 1 through numCol
        // inclusive.
        for (int i = 1; i <= numCol; i++) {
            if (meta.getColumnName(i).equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns every row into a UserOrg and calls a setter only when the query selected that column,
     * so one mapper serves both the SELECT * queries and the joins with user_ee and org. Fields
     * without a matching column are never set. For example, SELECT_JOINED_DATA_BY_USER_EMAIL_SQL
     * selects name, email, is_verified, is_org_admin and role_id, so only those five setters run
     * for each row. An empty result gives an empty list.
     */
    public static List<UserOrg> mapAll(ResultSet resultSet) throws Exception {
        List<UserOrg> userOrgs = new ArrayList<>();
        while (resultSet.next()) {
            UserOrg userOrg = new UserOrg();
            // The metadata is the same for every row of a result set, so each check gives the same
            // answer on every pass. Only the values read change from row to row.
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
                userOrg.setInvitationStatus(resultSet.getString("invitation_status"));
            }
            if (doesColumnExist("role_id", resultSet)) {
                userOrg.setRoleId(resultSet.getInt("role_id"));
            }
            // name, email and is_verified come only from the queries that join user_ee. org_name
            // comes only from the queries that join org. For SELECT * on user_org these four
            // branches are skipped.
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
     * Any exception, such as a user_id column the query did not select, gives 0. A result of 0 can
     * mean the column is missing, the value is SQL NULL, or the stored id really is 0, and callers
     * cannot tell these apart.
     */
    private static int getUserId(ResultSet resultSet) {
        try {
            return resultSet.getInt("user_id");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Gives false when the column cannot be read, so a missing is_org_admin column looks the same
     * as a non-admin membership.
     */
    private static boolean getIsOrgAdmin(ResultSet resultSet) {
        try {
            return resultSet.getBoolean("is_org_admin");
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Gives null both when invitation_status is not in the select list and when the stored value
     * is SQL NULL.
     */
    private static String getInvitationStatus(ResultSet resultSet) {
        try {
            return resultSet.getString("invitation_status");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A role_id that cannot be read becomes 0, the same value JDBC returns for a SQL NULL role.
     */
    private static int getRoleId(ResultSet resultSet) {
        try {
            return resultSet.getInt("role_id");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Falls back to 0, the same value that insert rejects as an invalid org id.
     */
    private static int getOrgId(ResultSet resultSet) {
        try {
            return resultSet.getInt("org_id");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Gives null when the query has no org_name column, or when a LEFT JOIN found no org row.
     */
    private static String getOrgName(ResultSet resultSet) {
        try {
            return resultSet.getString("org_name");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get 'ac_monthly_limit' column value
     */
    private static int getACLimit(ResultSet resultSet) {
        // Any failure to read the column gives 0, matching the other int getters.
        try {
            return resultSet.getInt("ac_monthly_limit");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Get 'ic_monthly_limit' column value
     */
    private static int getICLimit(ResultSet resultSet) {
        // Uses the same 0 fallback as getACLimit.
        try {
            return resultSet.getInt("ic_monthly_limit");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Get org 'created_by' column value
     */
    private static int getOrgCreatedBy(ResultSet resultSet) {
        // In the joined queries created_by comes from the org table (o.created_by), not from
        // user_org. A failed read gives 0.
        try {
            return resultSet.getInt("created_by");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Get org 'yc_analysis_limit_id' column value
     */
    private static int getYCAnalysisLimitId(ResultSet resultSet) {
        // Gives 0 when the org row has no readable yc_analysis_limit_id.
        try {
            return resultSet.getInt("yc_analysis_limit_id");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Get is_idp_group
     */
    private static boolean getIsIdpGroup(ResultSet resultSet) {
        // Gives false when is_idp_group is absent or unreadable, so an org whose flag could not be
        // read counts as a non-IdP org.
        try {
            return resultSet.getBoolean("is_idp_group");
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Collects org_id from every row in cursor order. The queries that use it select DISTINCT
     * org_id, so each id appears once. A SQL NULL org_id would be added as 0.
     */
    private List<Integer> mapAllOrgIds(ResultSet resultSet) throws SQLException {
        List<Integer> orgIds = new ArrayList<>();
        while (resultSet.next()) {
            orgIds.add(resultSet.getInt("org_id"));
        }

        return orgIds;
    }

    /**
     * Collects user_id from every row. With SELECT_ALL_SUPER_ADMIN's DISTINCT each user id appears
     * once, however many orgs the user holds the role in.
     */
    private List<Integer> mapAllUserIds(ResultSet resultSet) throws SQLException {
        List<Integer> orgIds = new ArrayList<>();
        while (resultSet.next()) {
            orgIds.add(resultSet.getInt("user_id"));
        }

        return orgIds;
    }


    /**
     * user_org_id is not in the column list, so its value comes from the table definition.
     * last_updated is also left to the table.
     */
    private static String INSERT_USER_ORG_SQL =
            "INSERT INTO user_org (user_id, org_id, is_org_admin, invitation_status, role_id) VALUES (?, ?, ?, ?, ?)";

    /**
     * Unpacks the entity and delegates to the five-argument insert, ignoring any userOrgId the
     * object carries. A null userOrg fails with a NullPointerException here, before the try block,
     * so that error is not logged or wrapped.
     */
    @Override
    public void insert(UserOrg userOrg) {
        insert(userOrg.getUserId(),
                userOrg.getOrgId(),
                userOrg.isOrgAdmin(),
                userOrg.getInvitationStatus(),
                userOrg.getRoleId());
    }

    @Override
    public void insert(int userId, int orgId, boolean isOrgAdmin, String invitationStatus, int roleId) {
        // The connection and statement are opened before the ids are checked. A rejected call
        // still takes a connection, which the try-with-resources block then closes.
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(INSERT_USER_ORG_SQL, Statement.RETURN_GENERATED_KEYS);
        ) {
            // Zero is rejected for both ids. The IllegalStateException thrown here is caught by
            // the catch below and replaced by the generic message, so callers never see "User Id
            // isn't valid!" or "Org Id isn't valid!". Those texts reach only the log.
            if (userId == 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            if (orgId == 0) {
                throw new IllegalStateException("Org Id isn't valid!");
            }
            // The parameter order must match the column order in INSERT_USER_ORG_SQL: user_id,
            // org_id, is_org_admin, invitation_status, role_id.
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            statement.setBoolean(3, isOrgAdmin);
            statement.setString(4, invitationStatus);
            statement.setInt(5, roleId);
            statement.execute();
        } catch (Exception e) {
            // Every bound value goes into the log line, so a failed insert can be traced without
            // the original object.
            s_logger.error("Failed to insert user_org. userId: " + userId + ", orgId: " + orgId +
                    ", is_org_admin: " + isOrgAdmin +
                    ", invitationStatus: " + invitationStatus +
                    ", roleId: " + roleId +
                    ". Due to:  " + ExceptionUtil.getDetails(e));
            // The new exception is built without the caught one as its cause. The database error
            // survives only in the log line above.
            throw new IllegalStateException("Sorry, couldn't insert the user cloud org mapping data");
        }
    }

    /**
     * SELECT * gives every user_org column, so mapAll fills the membership fields and skips name,
     * email, is_verified and org_name.
     */
    private static String SELECT_BY_USER_ID_SQL =
            "SELECT * FROM user_org WHERE user_id = ?";

    /**
     * Returns every membership row of the user across all orgs, or an empty list when the user has
     * none.
     */
    @Override
    public List<UserOrg> selectByUserId(int userId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_BY_USER_ID_SQL);
        ) {
            statement.setInt(1, userId);
            // The ResultSet gets its own try-with-resources, so it is closed before the statement
            // and the connection that produced it.
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * This select list has no invitation_status, so each Org's nested UserOrg comes back with a
     * null status.
     */
    private static String SELECT_JOINED_DATA_BY_USER_ID_SQL =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, " +
                    "uo.user_id, uo.is_org_admin, " +
                    "uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo " +
                    "ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ?";

    /**
     * Returns one Org per membership of the user. An exception thrown while mapping is caught here
     * too and comes out as an IllegalStateException.
     */
    @Override
    public List<Org> selectJoinedDataByUserId(int userId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ID_SQL);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select user org records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user org mapping data");
        }
    }

    /**
     * Same columns as SELECT_JOINED_DATA_BY_USER_ID_SQL, sorted with the newest last_updated
     * first.
     */
    private static String SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, " +
                    "uo.user_id, uo.is_org_admin, " +
                    "uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo " +
                    "ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ? " +
                    "ORDER BY uo.last_updated DESC";

    /**
     * The ORDER BY together with mapJoinedData reading one row picks the user's most recently
     * updated membership. If a user's rows in orgs 4 and 9 were updated at t1 < t2, org 9 is
     * returned. Null means the user has no membership.
     */
    @Override
    public Org selectJoinedLatestDataByUserId(int userId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * The scalar subquery turns the api key into a user id. When no api_access row matches, it
     * yields NULL, the equality is never true, and no rows come back.
     */
    private static String SELECT_JOINED_DATA_BY_APIKEY_SQL =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, " +
                    "uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo " +
                    "ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = (SELECT user_id FROM api_access WHERE api_key = ?)";

    /**
     * Only the first row is mapped. For a key whose user belongs to several orgs, the Org returned
     * is whichever row the database produces first, since the query has no ORDER BY.
     */
    @Override
    public Org selectJoinedDataByAPIKey(String apikey) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_JOINED_DATA_BY_APIKEY_SQL);
        ) {
            statement.setString(1, apikey);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by apikey - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Adds org_id to the key lookup, so a result appears only when the key's user is a member of
     * that specific org.
     */
    private static String SELECT_JOINED_DATA_BY_APIKEY_ORG_ID_SQL =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, " +
                    "uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo " +
                    "ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = (SELECT user_id FROM api_access WHERE api_key = ?) AND uo.org_id = ?";

    /**
     * Returns null when the api key is unknown or its user is not a member of org_id. The key is
     * bound as a parameter, never concatenated into the SQL.
     */
    @Override
    public Org selectJoinedDataByAPIKeyAndOrgId(String apikey, int org_id) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_JOINED_DATA_BY_APIKEY_ORG_ID_SQL);
        ) {
            statement.setString(1, apikey);
            statement.setInt(2, org_id);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by apikey - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Raw user_org rows of one org, including pending invitations.
     */
    private static String SELECT_BY_ORG_ID_SQL =
            "SELECT * FROM user_org WHERE org_id = ?";

    /**
     * One UserOrg per membership of the org, with the user_org columns filled and the user and org
     * detail fields left unset.
     */
    @Override
    public List<UserOrg> selectByOrgId(int orgId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_BY_ORG_ID_SQL);
        ) {
            statement.setInt(1, orgId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by orgId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * No WHERE clause: every membership in the table is read into memory at once.
     */
    private static String SELECT_ALL_SQL =
            "SELECT * FROM user_org";

    @Override
    public List<UserOrg> selectAll() {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_ALL_SQL);
        ) {
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }


    /**
     * Under SQL comparison rules, invitation_status != 'SENT' also drops rows whose status is
     * NULL, not just the rows still marked SENT.
     */
    private static String SELECT_JOINED_DATA_BY_USER_SQL =
            "SELECT u.user_id, u.name, u.email, u.is_verified, uo.org_id, uo.is_org_admin," +
                    " uo.invitation_status" +
                    ", uo.role_id" +
                    " from user_ee u" +
                    " INNER JOIN user_org uo" +
                    " ON u.user_id = uo.user_id" +
                    " where uo.org_id = ? AND uo.invitation_status != 'SENT'";

    /**
     * mapAll fills user_id, name, email, is_verified, org_id, is_org_admin, invitation_status and
     * role_id. The user's own membership columns and profile columns end up in one object.
     */
    @Override
    public List<UserOrg> selectJoinedDataByUser(int orgId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_SQL);
        ) {
            statement.setInt(1, orgId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * The email must match exactly as stored. invitation_status, user_id and org_id are not
     * selected, so they stay unset in the returned objects.
     */
    private static String SELECT_JOINED_DATA_BY_USER_EMAIL_SQL =
            "SELECT u.name, u.email, u.is_verified, uo.is_org_admin," +
                    " uo.role_id" +
                    " from user_ee u" +
                    " INNER JOIN user_org uo" +
                    " ON u.user_id = uo.user_id" +
                    " where uo.org_id = ? AND u.email = ?";

    /**
     * Returns a list, empty when no member of the org has that email.
     */
    @Override
    public List<UserOrg> selectJoinedDataByUserEmail(int orgId, String emailId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_EMAIL_SQL);
        ) {
            statement.setInt(1, orgId);
            statement.setString(2, emailId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * No WHERE on status here, so pending rows are included. DESC orders the statuses in reverse
     * text order as the database compares them.
     */
    private static String SELECT_JOINED_DATA_BY_ORG_ID_SQL =
            "SELECT u.name, u.email, u.is_verified, uo.is_org_admin," +
                    " uo.invitation_status" +
                    ", uo.role_id" +
                    " from user_ee u" +
                    " INNER JOIN user_org uo" +
                    " ON u.user_id = uo.user_id" +
                    " where uo.org_id = ? ORDER BY uo.invitation_status DESC";

    /**
     * user_id and org_id are not selected, so each UserOrg carries profile and membership flags
     * but no ids.
     */
    @Override
    public List<UserOrg> selectJoinedDataByOrgId(int orgId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_JOINED_DATA_BY_ORG_ID_SQL);
        ) {
            statement.setInt(1, orgId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Same column set as SELECT_JOINED_DATA_BY_ORG_ID_SQL. The user_id and org_id used in the
     * filter are therefore not put back into the results.
     */
    private static String SELECT_JOINED_DATA_BY_ORG_USER_ID_SQL =
            "SELECT u.name, u.email, u.is_verified, uo.is_org_admin," +
                    " uo.invitation_status" +
                    ", uo.role_id" +
                    " from user_ee u" +
                    " INNER JOIN user_org uo" +
                    " ON u.user_id = uo.user_id" +
                    " where uo.user_id = ? AND uo.org_id = ?";

    /**
     * The user id is bound first and the org id second, the reverse of the method's argument names
     * in the SQL constant's title.
     */
    @Override
    public List<UserOrg> selectJoinedDataByUserOrgId(int userId, int orgId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_JOINED_DATA_BY_ORG_USER_ID_SQL);
        ) {
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * The subquery gathers every org the given user belongs to, and the outer query returns every
     * member row of those orgs, including the user's own. LEFT JOIN keeps a membership whose org
     * row is missing; o.org_id and org_name are then NULL, so mapAll records org id 0 and a null
     * name. For example, a user in orgs 2 and 5 that have 3 and 4 members yields 7 rows.
     */
    private static String SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL =
            "SELECT u.name, u.email, u.is_verified, o.org_name, o.org_id, o.yc_analysis_limit_id, o.is_idp_group," +
                    " o.created_by, u.user_id, uo.is_org_admin," +
                    " uo.invitation_status" +
                    ", uo.role_id" +
                    " FROM user_ee u" +
                    " INNER JOIN user_org uo" +
                    " ON u.user_id = uo.user_id" +
                    " LEFT JOIN org o ON o.org_id = uo.org_id" +
                    " WHERE uo.org_id IN (SELECT DISTINCT uo2.org_id FROM user_org uo2 WHERE uo2.user_id=?)" +
                    " ORDER BY uo.invitation_status DESC";

    /**
     * mapAll has no branch for yc_analysis_limit_id, is_idp_group or created_by, so those selected
     * org columns are dropped from the UserOrg results.
     */
    @Override
    public List<UserOrg> selectJoinedDataByUserOrg(int userId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * No filter at all: every membership of every org, joined with its user and org and sorted by
     * status in descending text order.
     */
    private static String SELECT_ALL_TEAM_JOINED_DATA_SQL =
            "SELECT u.name, u.email, u.is_verified, o.org_name, o.org_id, u.user_id, uo.is_org_admin," +
                    " uo.invitation_status" +
                    ", uo.role_id" +
                    " FROM user_ee u" +
                    " INNER JOIN user_org uo" +
                    " ON u.user_id = uo.user_id" +
                    " LEFT JOIN org o ON o.org_id = uo.org_id" +
                    " ORDER BY uo.invitation_status DESC";

    @Override
    public List<UserOrg> selectJoinedDataByUserOrg() {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_ALL_TEAM_JOINED_DATA_SQL);
        ) {
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Unlike the other org-joined queries, this one selects invitation_status, so the nested
     * UserOrg carries a real status instead of null.
     */
    private static String SELECT_JOINED_DATA_BY_USER_ID_ORG_ID_SQL =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, " +
                    "uo.user_id, uo.is_org_admin, " +
                    "uo.invitation_status, " +
                    "uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo " +
                    "ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ? AND uo.org_id = ?";

    /**
     * Returns the one Org for this user and org pair, or null when the user is not a member.
     */
    @Override
    public Org selectJoinedDataByUserIdOrgId(int userId, int orgId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance().getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ID_ORG_ID_SQL);
        ) {
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Members of one org who hold exactly the given role id. invitation_status is not selected, so
     * pending and accepted members look the same in the result.
     */
    private static String SELECT_JOINED_DATA_BY_ADMIN_USER_SQL =
            "SELECT u.name, u.email, u.is_verified, uo.is_org_admin," +
                    " uo.role_id" +
                    " from user_ee u" +
                    " INNER JOIN user_org uo" +
                    " ON u.user_id = uo.user_id" +
                    " where uo.org_id = ? AND uo.role_id = ?";

    /**
     * COUNT(*) without GROUP BY always yields exactly one row, so findTotalAdminCountByUser can
     * read it without checking next().
     */
    private static final String TOTAL_ADMIN_COUNT_BY_USER_QUERY =
            "SELECT COUNT(*) AS total_count FROM user_org " +
                    "where org_id = ? AND role_id = ?";

    /**
     * Despite the name, nothing limits the result to admin roles. Whatever roleId is passed
     * decides which members come back.
     */
    @Override
    public List<UserOrg> selectJoinedDataByAdminUser(int orgId, int roleId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_JOINED_DATA_BY_ADMIN_USER_SQL);
        ) {
            statement.setInt(1, orgId);
            statement.setInt(2, roleId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Count the user_org rows of the given org that have the given role
     */
    @Override
    public int findTotalAdminCountByUser(int orgId, int roleId) {
        // If no rows match, COUNT(*) still returns one row holding 0, so the unchecked next()
        // before getInt is sound and the method returns 0 rather than failing.
        try (
                Connection con = H2DBCreator.getInstance().getConnection();
                PreparedStatement statement =
                        con.prepareStatement(TOTAL_ADMIN_COUNT_BY_USER_QUERY);
        ) {
            statement.setInt(1, orgId);
            statement.setInt(2, roleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                int count = resultSet.getInt("total_count");
                return count;
            }
        } catch (Exception e) {
            s_logger.error("Failed to get total questions by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException(
                    "Sorry, couldn't retrieve count of all questions by userId");
        }
    }

    /**
     * Matches on both user and org. map reads only the first row if there are several.
     */
    private static String SELECT_BY_USER_ORG =
            "SELECT * FROM user_org WHERE user_id = ? AND org_id = ?";

    /**
     * Returns null when the user is not a member of the org. Callers can use that as a cheap
     * membership test.
     */
    @Override
    public UserOrg selectByUserIdOrgId(int userId, int orgId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance().getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_BY_USER_ORG);
        ) {
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by user and org - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
        }
    }

    /**
     * A user can hold the same role in several orgs, and there is no ORDER BY, so which membership
     * map returns is left to the database.
     */
    private static String SELECT_BY_USER_ROLE =
            "SELECT * FROM user_org WHERE user_id = ? AND role_id = ?";

    @Override
    public UserOrg selectByUserRole(int userId, int roleId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance().getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_BY_USER_ROLE);
        ) {
            statement.setInt(1, userId);
            statement.setInt(2, roleId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by admin data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Only settled memberships count: invitation_status must be 'n/a' or 'ACCEPTED', so a pending
     * invitation with the right role is not returned.
     */
    private static String SELECT_BY_ADMIN_ORG_SQL =
            "SELECT * FROM user_org WHERE user_id = ? AND org_id = ? AND role_id = ? AND (invitation_status = 'n/a' OR invitation_status = 'ACCEPTED')";

    /**
     * Returns null unless the user holds roleId in that org and the membership is not pending.
     */
    @Override
    public UserOrg selectByAdminForSpecificOrg(int userId, int orgId, int roleId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance().getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_BY_ADMIN_ORG_SQL);
        ) {
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            statement.setInt(3, roleId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by admin data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * The SQL text matches SELECT_JOINED_DATA_BY_USER_ID_SQL, so this method and
     * selectJoinedDataByUserId return the same list for the same user.
     */
    private static String SELECT_ALL_JOINED_DATA_BY_USER_ID_SQL =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, " +
                    "uo.user_id, uo.is_org_admin, " +
                    "uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo " +
                    "ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ?";

    @Override
    public List<Org> selectAllJoinedDataByUserId(int userId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_ALL_JOINED_DATA_BY_USER_ID_SQL);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * The role ids come from the role table by name, so only memberships with the ADMIN or
     * SUPER_ADMIN role that are 'n/a' or 'ACCEPTED' qualify. A user who is admin in two orgs gets
     * two Org entries.
     */
    private static String SELECT_ORG_DATA_BY_USER_AND_ROLE =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, " +
                    "uo.user_id, uo.is_org_admin, " +
                    "uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo " +
                    "ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ? " +
                    "AND (uo.invitation_status = 'n/a' OR uo.invitation_status = 'ACCEPTED') " +
                    "AND uo.role_id IN (SELECT role_id FROM role WHERE role IN ('ADMIN', 'SUPER_ADMIN'))";

    @Override
    public List<Org> selectOrgDataByUserAndRole(int userId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance().getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_ORG_DATA_BY_USER_AND_ROLE);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
        }
    }

    /**
     * Keeps IdP-group orgs where the user's role differs from the one given. Rows with a NULL
     * role_id also drop out, because != never holds against NULL.
     */
    private static String SELECT_IDP_ORG_DATA_BY_USER_AND_ROLE =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, " +
                    "uo.user_id, uo.is_org_admin, " +
                    "uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo " +
                    "ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ? " +
                    "AND uo.role_id != ?" +
                    " AND o.is_idp_group = true";

    /**
     * userId binds the first placeholder and roleId, the role to exclude, binds the second.
     */
    @Override
    public List<Org> selectIdpOrgDataByUserAndRole(int userId, int roleId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance().getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_IDP_ORG_DATA_BY_USER_AND_ROLE);
        ) {
            statement.setInt(1, userId);
            statement.setInt(2, roleId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select idp team by userId and roleId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
        }
    }

    /**
     * Includes invitation_status in the select list and keeps only 'n/a' or 'ACCEPTED'
     * memberships, so pending invitations never show up as orgs for the user.
     */
    private static String SELECT_ORG_DATA_BY_USER_ID_ON_DASHBOARD_SQL =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, " +
                    "uo.user_id, uo.is_org_admin, uo.invitation_status, " +
                    "uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo " +
                    "ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ?" +
                    " AND (uo.invitation_status = 'n/a' OR uo.invitation_status = 'ACCEPTED')";

    @Override
    public List<Org> selectOrgDataByUserIdOnDashboard(int userId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_ORG_DATA_BY_USER_ID_ON_DASHBOARD_SQL);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Filters on the org name, not a user id. Each member of a matching org adds its own Org
     * entry; an org with three members gives three entries with the same orgId.
     */
    private static String SELECT_ALL_JOINED_DATA_BY_USER_ID_ORG_NAME_SQL =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, " +
                    "uo.user_id, uo.is_org_admin, " +
                    "uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo " +
                    "ON o.org_id = uo.org_id " +
                    "WHERE o.org_name = ?";

    @Override
    public List<Org> selectAllJoinedDataByOrgName(String orgName) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_ALL_JOINED_DATA_BY_USER_ID_ORG_NAME_SQL);
        ) {
            statement.setString(1, orgName);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Sets the role id and the admin flag together, so the two values are changed in one
     * statement.
     */
    private static String UPDATE_ADMIN_SQL_BY_USERID =
            "UPDATE user_org set role_id = ?, is_org_admin = ? WHERE user_id = ? AND org_id = ?";

    /**
     * Returns the number of rows changed: 0 when the user is not a member of the org, which raises
     * no error.
     */
    @Override
    public int updateAdminByUserId(int roleId, boolean isOrgAdmin, int userId, int orgId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance().getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(UPDATE_ADMIN_SQL_BY_USERID);
        ) {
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
     * The WHERE clause has only user_id, so every membership of the user is moved. A user in orgs
     * 3 and 5 would have both rows pointing at the new org afterwards.
     */
    private static String UPDATE_ORG_ID_SQL_BY_USERID =
            "UPDATE user_org set org_id = ? WHERE user_id = ?";

    /**
     * The return value is the update count, which is the number of memberships the user had.
     */
    @Override
    public int updateOrgIdByUserId(int orgId, int userId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance().getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(UPDATE_ORG_ID_SQL_BY_USERID);
        ) {
            statement.setInt(1, orgId);
            statement.setInt(2, userId);
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update orgId column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update orgId column");
        }
    }

    /**
     * Changes the status on every membership of the user, not on one org's row.
     */
    private static String UPDATE_INVITATION_STATUS_SQL_BY_USERID =
            "UPDATE user_org set invitation_status = ?  WHERE user_id = ?";

    /**
     * Returns how many of the user's rows were changed, 0 when the user has no membership.
     */
    @Override
    public int updateInvitationStatusByUserId(String invitationStatus, int userId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance().getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(UPDATE_INVITATION_STATUS_SQL_BY_USERID);
        ) {
            statement.setString(1, invitationStatus);
            statement.setInt(2, userId);
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update is_invited column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update is_invited column");
        }
    }

    /**
     * Narrows the status change to one user and org pair.
     */
    private static String UPDATE_INVITATION_STATUS_SQL_BY_USER_ID_ORG_ID =
            "UPDATE user_org set invitation_status = ? WHERE user_id = ? AND org_id = ?";

    /**
     * Returns 0 when the pair does not exist. The status string is stored as given, with no check
     * against the values the queries test for, such as 'SENT' or 'ACCEPTED'.
     */
    @Override
    public int updateInvitationStatusByUserIdOrgId(String invitationStatus, int userId, int orgId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance().getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(UPDATE_INVITATION_STATUS_SQL_BY_USER_ID_ORG_ID);
        ) {
            statement.setString(1, invitationStatus);
            statement.setInt(2, userId);
            statement.setInt(3, orgId);
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update is_invited column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update is_invited column");
        }
    }

    /**
     * No WHERE clause: this removes every membership in the table.
     */
    private static String DELETE_ALL_SQL =
            "DELETE FROM user_org";

    /**
     * execute's result is ignored, so the caller cannot learn how many rows were removed.
     */
    @Override
    public void delete() {
        try (Connection cxn =
                     H2DBCreator.getInstance().getConnection();
             PreparedStatement statement =
                     cxn.prepareStatement(DELETE_ALL_SQL);
        ) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete all user cloud org mappings");
        }
    }

    /**
     * Removes one user's membership in one org. The call does nothing and reports no error when
     * the pair is absent.
     */
    private static String DELETE_BY_USER_ID_ORG_ID_SQL =
            "DELETE FROM user_org where user_id = ? AND org_id = ?";

    @Override
    public void deleteByUserIdOrgId(int userId, int orgId) {
        try (Connection cxn =
                     H2DBCreator.getInstance().getConnection();
             PreparedStatement statement =
                     cxn.prepareStatement(DELETE_BY_USER_ID_ORG_ID_SQL);
        ) {
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user org records");
        }
    }

    /**
     * Removes every membership of the org, including pending invitations.
     */
    private static String DELETE_BY_ORG_ID_SQL =
            "DELETE FROM user_org where org_id = ?";

    @Override
    public void deleteByOrgId(int orgId) {
        try (Connection cxn =
                     H2DBCreator.getInstance().getConnection();
             PreparedStatement statement =
                     cxn.prepareStatement(DELETE_BY_ORG_ID_SQL);
        ) {
            statement.setInt(1, orgId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete records");
        }
    }


    /**
     * Removes all of a user's memberships across every org.
     */
    private static String DELETE_BY_USER_ID_SQL =
            "DELETE FROM user_org where user_id = ?";

    /**
     * An org is listed when any other user has a row in it. With user 1 and user 2 both in org 4,
     * calling with 1 still lists org 4 because of user 2's row.
     */
    private static final String SELECT_ALL_ORG_WHERE_USER_NOT_MATCH =
            "SELECT DISTINCT org_id from user_org where user_id != ?";

    /**
     * DISTINCT collapses a user who holds the role in several orgs into one id.
     */
    private static final String SELECT_ALL_SUPER_ADMIN =
            "SELECT DISTINCT user_id from user_org where role_id = ?";

    /**
     * An org is listed when at least one of its rows has a different role, even if other rows in
     * that org hold the given role.
     */
    private static final String SELECT_ORG_WHERE_USER_NOT_SUPER_ADMIN =
            "SELECT DISTINCT org_id from user_org where role_id <> ?";

    /**
     * Same counting pattern as TOTAL_ADMIN_COUNT_BY_USER_QUERY, but under the alias total_users.
     */
    private static final String TOTAL_USER_COUNT_BY_ROLE =
            "SELECT COUNT(*) AS total_users FROM user_org WHERE org_id = ? AND role_id = ?";

    @Override
    public void deleteByUserId(int userId) {
        try (Connection cxn =
                     H2DBCreator.getInstance().getConnection();
             PreparedStatement statement =
                     cxn.prepareStatement(DELETE_BY_USER_ID_SQL);
        ) {
            // Binding 0 matches only rows whose stored user_id is 0. No id check is made here,
            // unlike insert.
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user org records");
        }
    }

    /**
     * Returns the distinct org ids that have at least one member other than userId, in the order
     * the database yields them.
     */
    @Override
    public List<Integer> selectAllOrgIdsWhereUserNotMatch(int userId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_ALL_ORG_WHERE_USER_NOT_MATCH);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAllOrgIds(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by orgId data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Returns the ids of users holding roleId in at least one org. The method name does not limit
     * which role id may be passed.
     */
    @Override
    public List<Integer> selectAllSuperAdmin(int roleId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_ALL_SUPER_ADMIN);
        ) {
            statement.setInt(1, roleId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAllUserIds(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by orgId data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Returns each org that has at least one membership whose role id differs from roleId.
     */
    @Override
    public List<Integer> selectAllOrgIdsWhereUserNotSuperAdmin(int roleId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance()
                                .getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(SELECT_ORG_WHERE_USER_NOT_SUPER_ADMIN);
        ) {
            statement.setInt(1, roleId);
            try (ResultSet resultSet = statement.executeQuery();
            ) {
                return mapAllOrgIds(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by roleId data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
        }
    }

    @Override
    public int getTotalUsersByRole(int orgId, int roleId) {
        try (
                Connection cxn =
                        H2DBCreator.getInstance().getConnection();
                PreparedStatement statement =
                        cxn.prepareStatement(TOTAL_USER_COUNT_BY_ROLE);
        ) {
            statement.setInt(1, orgId);
            statement.setInt(2, roleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                // COUNT(*) always yields one row, so this branch returns the count, 0 when nothing
                // matches. The return 0 after the try is reached only if the cursor reports no
                // row.
                if (resultSet.next()) {
                    return resultSet.getInt("total_users");
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to select total user count by roleId data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user count from user_org");
        }
        return 0;
    }

    @Override
    public List<UserOrg> selectAllByCreatedByAndInvitationStatus(int createdBy){
        return null;
    }
    @Override
    public List<UserOrg> selectAllByOrgIdAndInvitationStatus(int orgId){
        return null;
    }
}
