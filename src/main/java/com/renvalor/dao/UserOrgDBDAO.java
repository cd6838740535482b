/*
 * Reads and writes the user_org table over plain JDBC; each row links a user to an org and carries
 * an admin flag, a role id and an invitation status. Each public method opens its own connection
 * from JDBCConnector and binds its arguments to one fixed SQL string, held in a static field just
 * above it. It runs the statement and hands the result set to a static mapper at the bottom. map
 * builds a single user_org row, mapAll builds lists of UserOrg, mapJoinedData and mapAllJoinedData
 * build org rows joined with a membership, and two id mappers build lists of integers. A failure
 * inside a method's try block is logged with details and rethrown as an IllegalStateException that
 * carries only a short message. Calls share no state except the logger and the SQL constants, so
 * methods can be called in any order.
 */
package com.renvalor.dao;

import com.renvalor.entity.Org;
import com.renvalor.entity.UserOrg;
import com.renvalor.framework.connector.JDBCConnector;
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

/**
 * Implements UserOrgDAO with one database round trip per call. Each SQL string sits next to the
 * method that uses it, and the mapper chosen by that method decides which selected columns become
 * which fields.
 */
public class UserOrgDBDAO implements UserOrgDAO {

    /**
     * Shared by every method. It is registered under the UserOrgDAO interface name, so log
     * configuration for that logger name also governs this class.
     */
    public static final Logger s_logger = LogManager.getLogger(UserOrgDAO.class);

    /**
     * The five placeholders are bound by position in insert: user id, org id, admin flag,
     * invitation status, role id. user_org_id is not in the column list, so its value is left to
     * the database.
     */
    private static String INSERT_USER_ORG_SQL = "INSERT INTO user_org (user_id, org_id, is_org_admin, invitation_status, role_id) VALUES (?, ?, ?, ?, ?)";
    /**
     * Unpacks the entity and delegates to the field-by-field overload below, so that overload's id
     * checks and error handling apply here too. The entity's userOrgId is not passed on.
     */
    @Override
    public void insert(UserOrg userOrg) {
        insert(userOrg.getUserId(), userOrg.getOrgId(),
                userOrg.isOrgAdmin(), userOrg.getInvitationStatus(), userOrg.getRoleId());
    }

    /**
     * Inserts one membership row. The validity checks run only after a connection and statement
     * have been opened.
     */
    @Override
    public void insert(int userId, int orgId, boolean isOrgAdmin, String invitationStatus, int roleId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(INSERT_USER_ORG_SQL, Statement.RETURN_GENERATED_KEYS)) {
            // Zero is the only rejected value, so negative ids pass. This exception is thrown
            // inside the try block, so the catch below logs it and replaces it with the generic
            // insert message; callers never see the "isn't valid" text itself.
            if (userId == 0) {
                throw new IllegalStateException("User Id isn't valid!");
            }
            if (orgId == 0) {
                throw new IllegalStateException("Org Id isn't valid!");
            }
            // Binding order must match the column list in INSERT_USER_ORG_SQL; swapping userId and
            // orgId here would silently store the pair reversed.
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            statement.setBoolean(3, isOrgAdmin);
            statement.setString(4, invitationStatus);
            statement.setInt(5, roleId);
            // The boolean returned by execute is ignored. Success shows only as the absence of an
            // exception, for example one raised by a constraint on the table.
            statement.execute();
        } catch (Exception e) {
            // Logs every argument so that a failed insert can be traced back to its input. The
            // exception thrown next is created without a cause, so this log line is the only
            // record of the underlying error.
            s_logger.error("Failed to insert user_org. userId: " + userId + ", orgId: " + orgId
                    + ", is_org_admin: " + isOrgAdmin + ", invitationStatus: " + invitationStatus
                    + ", roleId: " + roleId + ". Due to:  "
                    + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't insert the user cloud org mapping data");
        }
    }

    /**
     * Returns every membership of one user. An unknown user yields an empty list, not null,
     * because mapAll always starts from a fresh list.
     */
    private static String SELECT_BY_USER_ID_SQL = "SELECT * FROM user_org WHERE user_id = ?";
    @Override
    public List<UserOrg> selectByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ID_SQL);
        ) {
            statement.setInt(1, userId);
            // The nested try closes the result set first, then the outer one closes the statement
            // and the connection, in reverse order of opening.
            try (ResultSet resultSet = statement.executeQuery()) {
                // SELECT * supplies every user_org column, so mapAll fills the ids, admin flag,
                // status and role. Name, email, verified and org name stay unset because those
                // columns are not in user_org's result.
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            // The same catch pattern repeats in every query below. Any SQL or mapping exception is
            // logged through ExceptionUtil and turned into an IllegalStateException with a fixed
            // message.
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Joins each of the user's memberships to its org. created_by, is_idp_group and
     * invitation_status are not selected, so mapAllJoinedData leaves them as 0, false and null
     * through its catch-all getters.
     */
    private static String SELECT_JOINED_DATA_BY_USER_ID_SQL =
            "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, o.yc_analysis_limit_id, " +
                    "uo.user_id, uo.is_org_admin, uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ?";
    @Override
    public List<Org> selectJoinedDataByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ID_SQL);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Produces one Org per membership row. A user in three orgs yields three Org
                // objects, each holding its own nested UserOrg.
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Same join as the query above, but with the most recently updated membership first by
     * last_updated.
     */
    private static String SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL =
            "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, o.yc_analysis_limit_id, " +
                    "uo.user_id, uo.is_org_admin, uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ? " +
                    "ORDER BY uo.last_updated DESC";
    @Override
    public Org selectJoinedLatestDataByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_LATEST_DATA_BY_USER_ID_SQL);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery()) {
                // mapJoinedData consumes only the first row, so the result is the org of the
                // latest-updated membership, or null if the user has none. When two rows share a
                // last_updated value, the database decides which comes first.
                return mapJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Finds the user through api_access by key and joins that user's memberships to their orgs.
     * user_id sits in a different position here than in the other joins, which is harmless because
     * the mappers read columns by name.
     */
    private static String SELECT_JOINED_DATA_BY_APIKEY_SQL =
            "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, uo.user_id, o.yc_analysis_limit_id, uo.is_org_admin, uo.role_id " +
            "FROM org o INNER JOIN user_org uo " +
            "ON o.org_id = uo.org_id " +
            "WHERE uo.user_id = (SELECT user_id FROM api_access WHERE api_key = ?)";
    @Override
    public Org selectJoinedDataByAPIKey(String apiKey) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_APIKEY_SQL);
        ) {
            statement.setString(1, apiKey);
            try (ResultSet resultSet = statement.executeQuery()) {
                // The scalar subquery must return at most one user_id. If no key matches, it
                // yields NULL, the equality is never true, and the method returns null. If several
                // api_access rows share the key, the database raises an error that surfaces as the
                // IllegalStateException below. With several memberships there is no ORDER BY, so
                // the returned org depends on row order.
                return mapJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by apikey - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * The API-key lookup narrowed to one org, so only that membership of the key's user can match.
     */
    private static String SELECT_JOINED_DATA_BY_APIKEY_ORG_ID_SQL =
            "SELECT o.org_id, o.org_name, o.ac_monthly_limit, o.ic_monthly_limit, o.yc_analysis_limit_id, uo.user_id, uo.is_org_admin, uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = (SELECT user_id FROM api_access WHERE api_key = ?) " +
                    "AND uo.org_id = ?";
    @Override
    public Org selectJoinedDataByAPIKeyAndOrgId(String apiKey, int org_id) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_APIKEY_ORG_ID_SQL);
        ) {
            // Bound in SQL order: the key fills the subquery placeholder first and the org id
            // fills the outer placeholder second.
            statement.setString(1, apiKey);
            statement.setInt(2, org_id);
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by apikey - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * All memberships of one org, read via SELECT * into fully populated UserOrg objects. An org
     * with no members gives an empty list.
     */
    private static String SELECT_BY_ORG_ID_SQL = "SELECT * FROM user_org WHERE org_id = ?";
    @Override
    public List<UserOrg> selectByOrgId(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ORG_ID_SQL);
        ) {
            statement.setInt(1, orgId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by orgId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Unfiltered scan of the whole table; the list size equals the table's row count.
     */
    private static String SELECT_ALL_SQL = "SELECT * FROM user_org";
    @Override
    public List<UserOrg> selectAll() {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_SQL);
        ) {
            // There is nothing to bind. The statement is still prepared so that it goes through
            // the same resource handling as the other queries.
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Members of one org with their user details. Rows whose status is 'SENT' are dropped, and
     * because != is never true against NULL, rows with a NULL status are dropped as well.
     */
    private static String SELECT_JOINED_DATA_BY_USER_SQL = "SELECT u.user_id, u.name, u.email, u.is_verified, uo.org_id, uo.is_org_admin, uo.role_id, uo.invitation_status from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.org_id = ? AND uo.invitation_status != 'SENT'";
    @Override
    public List<UserOrg> selectJoinedDataByUser(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_SQL);
        ) {
            statement.setInt(1, orgId);
            try (ResultSet resultSet = statement.executeQuery()) {
                // mapAll finds name, email and is_verified in this result and copies them onto
                // each UserOrg. user_org_id and org_name are not selected, so those fields stay
                // unset.
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Narrows an org's members to one email. It returns a list because nothing in the query limits
     * the match to one row. No ids or invitation_status are selected, so mapAll leaves those
     * fields at their defaults.
     */
    private static String SELECT_JOINED_DATA_BY_USER_EMAIL_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_org_admin, uo.role_id from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.org_id = ? AND u.email = ?";
    @Override
    public List<UserOrg> selectJoinedDataByUserEmail(int orgId, String emailId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_EMAIL_SQL);
        ) {
            statement.setInt(1, orgId);
            statement.setString(2, emailId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Lists an org's members ordered by invitation_status descending as text. For example, 'SENT'
     * sorts ahead of 'ACCEPTED' because S comes after A. Where 'n/a' lands depends on the column's
     * collation.
     */
    private static String SELECT_JOINED_DATA_BY_ORG_ID_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_org_admin, uo.role_id, uo.invitation_status from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.org_id = ? ORDER BY uo.invitation_status DESC";
    @Override
    public List<UserOrg> selectJoinedDataByOrgId(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ORG_ID_SQL);
        ) {
            statement.setInt(1, orgId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Same column set as the org listing, but for a single user/org pair. The user id binds first
     * and the org id second, matching the WHERE order. A pair with no row gives an empty list.
     */
    private static String SELECT_JOINED_DATA_BY_ORG_USER_ID_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_org_admin, uo.role_id, uo.invitation_status from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.user_id = ? AND uo.org_id = ?";
    @Override
    public List<UserOrg> selectJoinedDataByUserOrgId(int userId,int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ORG_USER_ID_SQL);
        ) {
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Two-step filter: the subquery collects every org the given user belongs to, and the outer
     * query lists all members of those orgs. A user in orgs 5 and 9 therefore gets every member
     * row of both orgs. The LEFT JOIN keeps a membership even when no org row matches, and then
     * org_id and org_name read as 0 and null.
     */
    private static String SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL = "SELECT u.name, u.email, u.is_verified, o.org_name, o.org_id, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, u.user_id, uo.is_org_admin, uo.invitation_status, uo.role_id FROM user u INNER JOIN user_org uo ON u.user_id = uo.user_id LEFT JOIN org o ON o.org_id = uo.org_id WHERE uo.org_id IN (SELECT org_id FROM user_org WHERE user_id=?) ORDER BY uo.invitation_status DESC";
    @Override
    public List<UserOrg> selectJoinedDataByUserOrg(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ORG_ID_SQL);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Of the queries handed to mapAll in this class, this is the only one that selects
                // org_name, so only its UserOrg results carry an org name.
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    @Override
    public List<UserOrg> selectJoinedDataByUserOrg() {
        return null;
    }

    /**
     * Joins a single user/org pair to its org. Every column that mapJoinedData reads is selected
     * here, so no field falls back to a getter default.
     */
    private static String SELECT_JOINED_DATA_BY_USER_ID_ORG_ID_SQL =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id, uo.invitation_status " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ? AND uo.org_id = ?";

    @Override
    public Org selectJoinedDataByUserIdOrgId(int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_USER_ID_ORG_ID_SQL);
        ) {
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Returns null when the user has no membership in that org.
                return mapJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Members of one org who hold the given role, with their user details. invitation_status is
     * neither filtered nor selected, so rows of every status are included and the field stays
     * unset.
     */
    private static String SELECT_JOINED_DATA_BY_ADMIN_USER_SQL = "SELECT u.name, u.email, u.is_verified, uo.is_org_admin, uo.role_id from user u INNER JOIN user_org uo ON u.user_id = uo.user_id where uo.org_id = ? AND uo.role_id = ?";
    @Override
    public List<UserOrg> selectJoinedDataByAdminUser(int orgId, int roleId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_JOINED_DATA_BY_ADMIN_USER_SQL);
        ) {
            statement.setInt(1, orgId);
            statement.setInt(2, roleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select all records - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * COUNT(*) without GROUP BY returns exactly one row, holding 0 when nothing matches.
     */
    private static final String TOTAL_ADMIN_COUNT_BY_USER_QUERY = "SELECT COUNT(*) AS total_count FROM user_org where org_id = ? AND role_id = ?";
    @Override
    public int findTotalAdminCountByUser(int orgId, int roleId) {
        try (Connection con = JDBCConnector.getConnection();
             PreparedStatement statement = con.prepareStatement(TOTAL_ADMIN_COUNT_BY_USER_QUERY)) {
            // Org id binds first and role id second, following the WHERE clause.
            statement.setInt(1, orgId);
            statement.setInt(2, roleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                // The result of next is not checked, since the aggregate always yields one row for
                // getInt to read.
                resultSet.next();
                int totalCount = resultSet.getInt("total_count");
                return totalCount;
            }
        } catch (Exception e) {
            s_logger.error("Failed to get total questions by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve count of all questions by userId");
        }
    }

    /**
     * At most one membership is returned: map reads only the first row. An absent pair gives null,
     * and any duplicate rows for the pair stay hidden.
     */
    private static String SELECT_BY_USER_ORG = "SELECT * FROM user_org WHERE user_id = ? AND org_id = ?";
    @Override
    public UserOrg selectByUserIdOrgId(int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ORG);
        ) {
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by user and org - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
        }
    }

    /**
     * A user may hold the role in several orgs. Only the first returned row is mapped, and without
     * ORDER BY the database chooses which row that is.
     */
    private static String SELECT_BY_USER_ROLE = "SELECT * FROM user_org WHERE user_id = ? AND role_id = ?";
    @Override
    public UserOrg selectByUserRole(int userId, int roleId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_ROLE);
        ) {
            statement.setInt(1, userId);
            statement.setInt(2, roleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by admin data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Every membership of a user with org details, including the idp flag and creator.
     * invitation_status is not selected, so it comes back null on each nested UserOrg.
     */
    private static String SELECT_ALL_JOINED_DATA_BY_USER_ID_SQL =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ?";
    @Override
    public List<Org> selectAllJoinedDataByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_JOINED_DATA_BY_USER_ID_SQL);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Orgs where the user's status is 'n/a' or 'ACCEPTED' and whose role id resolves, through the
     * role table, to ADMIN or SUPER_ADMIN. Roles are matched by name, so the caller passes no role
     * id.
     */
    private static String SELECT_ORG_DATA_BY_USER_AND_ROLE =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ? " +
                    "AND (uo.invitation_status = 'n/a' OR uo.invitation_status = 'ACCEPTED') " +
                    "AND uo.role_id IN (SELECT role_id FROM role WHERE role IN ('ADMIN', 'SUPER_ADMIN'))";
    @Override
    public List<Org> selectOrgDataByUserAndRole(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_DATA_BY_USER_AND_ROLE);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
        }
    }

    /**
     * Idp orgs (is_idp_group = 1) that the user belongs to under any role except the one passed.
     * For example, passing role 3 drops memberships with role 3 and keeps those with roles 1 and
     * 2.
     */
    private static String SELECT_IDP_ORG_DATA_BY_USER_AND_ROLE =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ? AND uo.role_id != ? AND o.is_idp_group = 1";

    @Override
    public List<Org> selectIdpOrgDataByUserAndRole(int userId, int roleId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_IDP_ORG_DATA_BY_USER_AND_ROLE);
        ) {
            // User id binds first and the excluded role second.
            statement.setInt(1, userId);
            statement.setInt(2, roleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select idp teams by userId and roleId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
        }
    }

    /**
     * Uses the same status filter as the admin lookup but accepts any role. It also selects
     * invitation_status, so mapAllJoinedData fills that field.
     */
    private static String SELECT_ORG_DATA_BY_USER_ID_ON_DASHBOARD_SQL =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id, uo.invitation_status " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE uo.user_id = ? " +
                    "AND (uo.invitation_status = 'n/a' OR uo.invitation_status = 'ACCEPTED')";
    @Override
    public List<Org> selectOrgDataByUserIdOnDashboard(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_DATA_BY_USER_ID_ON_DASHBOARD_SQL);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }


    /**
     * Matches orgs by exact name and returns one Org per member row. An org with three members
     * yields three Org objects that share the org fields but carry different UserOrg entries. Two
     * orgs with the same name are both included.
     */
    private static String SELECT_ALL_JOINED_DATA_BY_USER_ID_ORG_NAME_SQL =
            "SELECT o.org_id, o.org_name, o.yc_analysis_limit_id, o.is_idp_group, o.created_by, uo.user_id, uo.is_org_admin, uo.role_id " +
                    "FROM org o " +
                    "INNER JOIN user_org uo ON o.org_id = uo.org_id " +
                    "WHERE o.org_name = ?";
    @Override
    public List<Org> selectAllJoinedDataByOrgName(String orgName) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_JOINED_DATA_BY_USER_ID_ORG_NAME_SQL);
        ) {
            statement.setString(1, orgName);
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapAllJoinedData(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by userId - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Matches only when the user holds exactly this role in this org with status 'n/a' or
     * 'ACCEPTED'. A null result means no row met all four conditions.
     */
    private static String SELECT_BY_ADMIN_ORG_SQL = "SELECT * FROM user_org WHERE user_id = ? AND org_id = ? AND role_id = ? AND (invitation_status = 'n/a' OR invitation_status = 'ACCEPTED')";

    @Override
    public UserOrg selectByAdminForSpecificOrg(int userId, int orgId, int roleId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ADMIN_ORG_SQL);
        ) {
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            statement.setInt(3, roleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return map(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by admin data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Sets the role and the admin flag together for one user/org pair, so the two cannot be
     * updated apart through this method.
     */
    private static String UPDATE_ADMIN_SQL_BY_USERID = "UPDATE user_org set role_id = ?, is_org_admin = ? WHERE user_id = ? AND org_id = ?";
    @Override
    public int updateAdminByUserId(int roleId, boolean isOrgAdmin, int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_ADMIN_SQL_BY_USERID);
        ) {
            statement.setInt(1, roleId);
            statement.setBoolean(2, isOrgAdmin);
            statement.setInt(3, userId);
            statement.setInt(4, orgId);
            // Returns the affected-row count, which is 0 when the pair does not exist.
            return statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to update admin column " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't update admin column");
        }
    }

    /**
     * Rewrites org_id on every row of the user, not on a single membership. A user in orgs 5 and 9
     * ends up with two rows that both point at the new org.
     */
    private static String UPDATE_ORG_ID_SQL_BY_USERID = "UPDATE user_org set org_id = ? WHERE user_id = ?";
    @Override
    public int updateOrgIdByUserId(int orgId, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_ORG_ID_SQL_BY_USERID);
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
     * Changes the status on every membership row of the user. The method below narrows the same
     * update to one org.
     */
    private static String UPDATE_INVITATION_STATUS_SQL_BY_USERID = "UPDATE user_org set invitation_status = ? WHERE user_id = ?";
    @Override
    public int updateInvitationStatusByUserId(String invitationStatus, int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_INVITATION_STATUS_SQL_BY_USERID);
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
     * Status update for a single user/org pair; it returns 0 when no such row exists.
     */
    private static String UPDATE_INVITATION_STATUS_SQL_BY_USER_ID_ORG_ID = "UPDATE user_org set invitation_status = ? WHERE user_id = ? AND org_id = ?";
    @Override
    public int updateInvitationStatusByUserIdOrgId(String invitationStatus, int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(UPDATE_INVITATION_STATUS_SQL_BY_USER_ID_ORG_ID);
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
     * Removes every row in user_org.
     */
    private static String DELETE_ALL_SQL = "DELETE FROM user_org";
    @Override
    public void delete() {
        // Runs before any connection is opened and outside the try block. Whatever it throws
        // therefore reaches the caller unchanged instead of being converted to the
        // IllegalStateException below.
        DBDeleteUtil.canDelete();

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_SQL)) {
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete all user cloud org mappings");
        }
    }

    /**
     * Deleting a pair that does not exist is not an error. The result of execute is ignored, so
     * the call simply returns.
     */
    private static String DELETE_BY_USER_ID_ORG_ID_SQL = "DELETE FROM user_org where user_id = ? AND org_id = ?";
    @Override
    public void deleteByUserIdOrgId(int userId, int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID_ORG_ID_SQL)) {
            statement.setInt(1, userId);
            statement.setInt(2, orgId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user org records");
        }
    }

    /**
     * Removes every membership of one org; an org with no rows is a no-op.
     */
    private static String DELETE_BY_ORG_ID_SQL = "DELETE FROM user_org where org_id = ?";
    @Override
    public void deleteByOrgId(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_BY_ORG_ID_SQL)) {
            statement.setInt(1, orgId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete records");
        }
    }

    /**
     * Removes every membership of one user across all orgs.
     */
    private static String DELETE_BY_USER_ID_SQL = "DELETE FROM user_org where user_id = ?";
    @Override
    public void deleteByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_BY_USER_ID_SQL)) {
            statement.setInt(1, userId);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, failed to delete user org records");
        }
    }

    /**
     * Maps at most one row: it advances the cursor once and returns null when the result is empty.
     * Every column is read by name without an existence check, so map needs queries that select
     * all six columns, as the SELECT * queries here do. A missing column throws, and the caller
     * converts that into an IllegalStateException.
     */
    protected static UserOrg map(ResultSet resultSet) throws Exception {
        UserOrg userOrg = null;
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
     * Builds one Org from the first row, or returns null when there is none. Values come through
     * the guarded getters, so a column the query did not select becomes 0, false or null instead
     * of failing.
     */
    protected static Org mapJoinedData(ResultSet resultSet) throws Exception {
        Org org = null;
        if (resultSet.next()) {
            org = new Org();
            int orgId = getOrgId(resultSet);
            String orgName = getOrgName(resultSet);
            int ycAnalysisLimitId = getYCAnalysisLimitId(resultSet);
            int createdBy = getCreatedBy(resultSet);
            boolean isIdpGroup = getIsIdpGroup(resultSet);
            int userId = getUserId(resultSet);
            boolean isOrgAdmin = getIsOrgAdmin(resultSet);
            String invitationStatus = getInvitationStatus(resultSet);
            int roleId = getRoleId(resultSet);
            org.setOrgId(orgId);
            org.setOrgName(orgName);
            org.setYcAnalysisLimitId(ycAnalysisLimitId);
            org.setCreatedBy(createdBy);
            org.setIdpGroup(isIdpGroup);

            // The membership fields go into a nested UserOrg that reuses the org id read above.
            // user_org_id is never set, since none of the joined queries select it.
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
     * Applies the same mapping as mapJoinedData to every row. Rows are not merged, so one Org
     * appears per matching membership, and an empty result gives an empty list.
     */
    public static List<Org> mapAllJoinedData(ResultSet resultSet) throws Exception {
        List<Org> orgs = new ArrayList<>();
        while (resultSet.next()) {
            Org org = new Org();
            int orgId = getOrgId(resultSet);
            String orgName = getOrgName(resultSet);
            int ycAnalysisLimitId = getYCAnalysisLimitId(resultSet);
            int createdBy = getCreatedBy(resultSet);
            boolean isIdpGroup = getIsIdpGroup(resultSet);
            int userId = getUserId(resultSet);
            boolean isOrgAdmin = getIsOrgAdmin(resultSet);
            String invitationStatus = getInvitationStatus(resultSet);
            int roleId = getRoleId(resultSet);
            org.setOrgId(orgId);
            org.setOrgName(orgName);
            org.setYcAnalysisLimitId(ycAnalysisLimitId);
            org.setCreatedBy(createdBy);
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
     * Walks the result set metadata and compares column names case-insensitively, so "ORG_ID"
     * matches "org_id". JDBC column indexes start at 1, hence the loop bounds. A result with no
     * columns returns false.
     */
    public static boolean doesColumnExist(String columnName, ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        int numCol = meta.getColumnCount();
        for (int i = 1; i <= numCol; i++) {
            if (meta.getColumnName(i).equalsIgnoreCase(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps every row to a UserOrg and copies only the fields whose columns the query selected.
     * This lets the same method serve both the SELECT * queries and the narrower user joins. A
     * field whose column is absent keeps the value a new UserOrg starts with.
     */
    public static List<UserOrg> mapAll(ResultSet resultSet) throws Exception {
        List<UserOrg> userOrgs = new ArrayList<>();
        while (resultSet.next()) {
            UserOrg userOrg = new UserOrg();

            // The metadata check repeats for each field on each row. With a six-column result,
            // each row runs ten scans, each over up to six names.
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
            // name, email and is_verified come only from the joins with the user table. user_org's
            // own columns appear only in the blocks above.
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
     * These getters back mapJoinedData and mapAllJoinedData. Each reads one column by name and
     * returns a default when the read throws, which is how a column missing from the SELECT
     * becomes a default instead of an error. A column that is present but SQL NULL also gives 0 or
     * false, because getInt and getBoolean return those for NULL.
     */
    private static int getUserId(ResultSet resultSet) {
        try {
            return resultSet.getInt("user_id");
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean getIsOrgAdmin(ResultSet resultSet) {
        try {
            return resultSet.getBoolean("is_org_admin");
        } catch (Exception e) {
            // Boolean.FALSE unboxes to the primitive false for the return type.
            return Boolean.FALSE;
        }
    }

    private static String getInvitationStatus(ResultSet resultSet) {
        try {
            return resultSet.getString("invitation_status");
        } catch (Exception e) {
            // null is the default for text columns, so callers must allow a missing
            // invitation_status.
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

    /**
     * Every joined query here selects yc_analysis_limit_id, so this default applies only if a
     * future query omits it.
     */
    private static int getYCAnalysisLimitId(ResultSet resultSet) {
        try {
            return resultSet.getInt("yc_analysis_limit_id");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * created_by is absent from the user-id join, the latest-by-user join and both API-key joins.
     * Orgs from those queries get 0 here.
     */
    private static int getCreatedBy(ResultSet resultSet) {
        try {
            return resultSet.getInt("created_by");
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A missing is_idp_group column gives false, so orgs from queries that do not select it look
     * like non-idp orgs.
     */
    private static boolean getIsIdpGroup(ResultSet resultSet) {
        try {
            return resultSet.getBoolean("is_idp_group");
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * The argument is bound to user_id. Only rows whose invitation_status equals the literal n/a
     * are returned, so rows with any other status or NULL are excluded.
     */
    private static String SELECT_ALL_BY_CREATEDBY_AND_INVITATION_STATUS = "SELECT * FROM user_org where user_id = ? && invitation_status = \"n/a\"";
    @Override
    public List<UserOrg> selectAllByCreatedByAndInvitationStatus(int createdBy) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_BY_CREATEDBY_AND_INVITATION_STATUS);
        ) {
            // Whatever number the caller passes as createdBy is compared with user_id by this
            // binding.
            statement.setInt(1, createdBy);
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by createdBy data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    /**
     * Same status filter as the query above, but keyed by org id.
     */
    private static String SELECT_ALL_BY_ORGID_AND_INVITATION_STATUS = "SELECT * FROM user_org where org_id = ? && invitation_status = \"n/a\"";
    /**
     * Orgs with at least one member other than the given user. If org 5 has only user 7 and org 9
     * has users 7 and 8, passing 7 returns [9].
     */
    private static final String SELECT_ALL_ORG_WHERE_USER_NOT_MATCH = "SELECT DISTINCT org_id from user_org where user_id != ?";
    /**
     * Distinct user ids holding the given role in any org, one entry per user even if the user
     * holds the role in several orgs.
     */
    private static final String SELECT_ALL_SUPER_ADMIN  = "SELECT DISTINCT user_id from user_org where role_id = ?";
    /**
     * Distinct orgs with at least one row whose role differs from the given one. For example, an
     * org whose rows have roles 2 and 4 is returned when 2 is passed, because of the role-4 row.
     */
    private static final String SELECT_ORG_WHERE_USER_NOT_SUPER_ADMIN  = "SELECT DISTINCT org_id from user_org where role_id <> ?";
    /**
     * Counts the rows for one role in one org; getTotalUsersByRole reads this under the
     * total_users alias.
     */
    private static final String TOTAL_USER_COUNT_BY_ROLE  = "SELECT COUNT(*) AS total_users FROM user_org WHERE org_id = ? AND role_id = ?";

    @Override
    public List<UserOrg> selectAllByOrgIdAndInvitationStatus(int orgId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_BY_ORGID_AND_INVITATION_STATUS);
        ) {
            statement.setInt(1, orgId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by orgId data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    @Override
    public List<Integer> selectAllOrgIdsWhereUserNotMatch(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_ORG_WHERE_USER_NOT_MATCH);
        ) {
            statement.setInt(1, userId);
            try (ResultSet resultSet = statement.executeQuery()) {
                // mapAllOrgIds keeps the database's row order. DISTINCT in the query means each
                // org id appears once.
                return mapAllOrgIds(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by orgId data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user cloud org mapping data");
        }
    }

    @Override
    public List<Integer> selectAllSuperAdmin(int roleId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_SUPER_ADMIN);
        ) {
            statement.setInt(1, roleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                // The column read is user_id, so this goes through mapAllUserIds rather than the
                // org-id mapper.
                return mapAllUserIds(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by roleId data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
        }
    }

    @Override
    public List<Integer> selectAllOrgIdsWhereUserNotSuperAdmin(int roleId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(SELECT_ORG_WHERE_USER_NOT_SUPER_ADMIN);
        ) {
            statement.setInt(1, roleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                // Reuses mapAllOrgIds because this query also returns only org_id.
                return mapAllOrgIds(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records by roleId data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user_org data");
        }
    }

    @Override
    public int getTotalUsersByRole(int orgId, int roleId) {
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(TOTAL_USER_COUNT_BY_ROLE);
        ) {
            statement.setInt(1, orgId);
            statement.setInt(2, roleId);
            try (ResultSet resultSet = statement.executeQuery()) {
                int count = 0;
                // COUNT(*) yields a row, so count takes the real total. The 0 initial value
                // remains only if no row arrives.
                if (resultSet.next()) {
                    count = resultSet.getInt("total_users");
                }
                return count;
            }
        } catch (Exception e) {
            s_logger.error("Failed to select total user count by roleId data - " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't retrieve user count from user_org");
        }
    }

    /**
     * Collects org_id from each row in order. The caller's query decides whether repeats can
     * occur, and an empty result gives an empty list.
     */
    private List<Integer> mapAllOrgIds(ResultSet resultSet) throws SQLException {
        List<Integer> orgIds = new ArrayList<>();
        while (resultSet.next()) {
            orgIds.add(resultSet.getInt("org_id"));
        }
        return orgIds;
    }

    /**
     * Same loop as mapAllOrgIds but reading user_id. Each row adds one entry, and an empty result
     * gives an empty list.
     */
    private List<Integer> mapAllUserIds(ResultSet resultSet) throws SQLException {
        List<Integer> orgIds = new ArrayList<>();
        while (resultSet.next()) {
            orgIds.add(resultSet.getInt("user_id"));
        }
        return orgIds;
    }
}
