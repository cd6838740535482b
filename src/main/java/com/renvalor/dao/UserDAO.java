/*
 * Maps rows of the users table to User objects and back through the TableDAO helpers. The
 * constructor fixes the table name from the database type, and every statement has that name
 * pasted in, while all values go in as bound parameters. Reads share one mapper, map, which turns
 * stored type names back into UserType values. insert writes them through name, so a missing type
 * becomes BASIC in both directions.
 */
package com.renvalor.dao;

import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.util.DatabaseType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;


/**
 * The users: table user on MySQL (free/cloud offering, new UserDAO()), user_ee on the enterprise
 * databases (UserDAOFactory). Failures are logged; selects then return null (or an empty list),
 * updates 0.
 */
public class UserDAO extends TableDAO {
    /**
     * Always one of two constant strings chosen in the constructor; it is never taken from a
     * caller's argument.
     */
    private final String table;

    public UserDAO() {
        this(DatabaseType.MYSQL);
    }

    public UserDAO(DatabaseType databaseType) {
        super(databaseType);
        // Only MYSQL selects "user"; H2, POSTGRES, MSSQL and any other type use "user_ee".
        this.table = databaseType == DatabaseType.MYSQL ? "user" : "user_ee";
    }

    public User select(int userId) {
        // Null when no row matches or the query fails.
        return queryOne("SELECT * FROM " + table + " WHERE user_id = ?", UserDAO::map, userId);
    }

    public User selectByEmail(String email) {
        return queryOne("SELECT * FROM " + table + " WHERE email = ?", UserDAO::map, email);
    }

    public User selectByCookieId(String cookieId) {
        return queryOne("SELECT * FROM " + table + " WHERE cookie_id = ?", UserDAO::map, cookieId);
    }

    /**
     * Every user whose last visited team is orgId; an empty list on failure.
     */
    public List<User> selectUserByLastVisitedOrgId(int orgId) {
        return query("SELECT * FROM " + table + " WHERE last_visited_org_id = ?", UserDAO::map, orgId);
    }

    public void insert(User user) {
        // The thirteen placeholders follow the column list. cookie_id, the subscription and
        // customer id columns, the two org ids and last_updated are not written here, so they get
        // whatever the table gives them.
        String sql = "INSERT INTO " + table + " (name, email, password, enterprise, phone_num, user_type, ft_user_type,"
                + " hh_user_type, yc_user_type, is_verified, gc_cloud_limit, ft_cloud_limit, newsletter_subscription)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // This uses update, not TableDAO.insert, so no generated key is read, and this call does
        // not set the User's userId.
        int count = update(sql, user.getName(), user.getEmail(), user.getPassword(), user.getEnterprise(),
                user.getPhoneNum(), name(user.getUserType()), name(user.getFtUserType()), name(user.getHhUserType()),
                name(user.getYcUserType()), user.isVerified(), user.getGcCloudLimit(), user.getFtCloudLimit(),
                user.isNewsletterSubscription());
        // update gives 0 on any failure, so a failed write surfaces here as IllegalStateException
        // instead of only being logged.
        if (count != 1) {
            throw new IllegalStateException("Sorry, couldn't insert the user");
        }
    }

    public int updateCookieId(int userId, String cookieId) {
        // This and the update methods below return the affected row count: 0 when no user has that
        // id or when the statement fails.
        return update("UPDATE " + table + " SET cookie_id = ? WHERE user_id = ?", cookieId, userId);
    }

    public int updatePasswordByUserId(String password, int userId) {
        return update("UPDATE " + table + " SET password = ? WHERE user_id = ?", password, userId);
    }

    public int updateIsVerifiedByUserId(boolean verified, int userId) {
        return update("UPDATE " + table + " SET is_verified = ? WHERE user_id = ?", verified, userId);
    }

    public int updatePhoneNumberByUserId(String phoneNum, int userId) {
        return update("UPDATE " + table + " SET phone_num = ? WHERE user_id = ?", phoneNum, userId);
    }

    public int updatePersonnelDetails(String name, String email, String password, String phoneNum, String company, int userId) {
        // company is written to the enterprise column.
        return update("UPDATE " + table + " SET name = ?, email = ?, password = ?, phone_num = ?, enterprise = ? WHERE user_id = ?",
                name, email, password, phoneNum, company, userId);
    }

    public int updateNamePasswordPhoneByUserId(String name, String password, String phoneNum, int userId) {
        return update("UPDATE " + table + " SET name = ?, password = ?, phone_num = ? WHERE user_id = ?", name, password, phoneNum, userId);
    }

    public int updateYCMyProfileDetailWithOutPassword(String name, String email, String phoneNum, int userId) {
        return update("UPDATE " + table + " SET name = ?, email = ?, phone_num = ? WHERE user_id = ?", name, email, phoneNum, userId);
    }

    public int updateLastVisitedOrgByUserId(int orgId, int userId) {
        return update("UPDATE " + table + " SET last_visited_org_id = ? WHERE user_id = ?", orgId, userId);
    }

    public int updateNewsletterSubscrptionByEmailId(boolean subscribed, String email) {
        // Matches by email rather than id, so every row with that email changes and the count can
        // be above 1.
        return update("UPDATE " + table + " SET newsletter_subscription = ? WHERE email = ?", subscribed, email);
    }

    public int updateGcUserLimitByUserId(int limit, int userId) {
        return update("UPDATE " + table + " SET gc_cloud_limit = ? WHERE user_id = ?", limit, userId);
    }

    public int updateFtUserLimitByUserId(int limit, int userId) {
        return update("UPDATE " + table + " SET ft_cloud_limit = ? WHERE user_id = ?", limit, userId);
    }

    private static String name(UserType userType) {
        // A null type is stored as BASIC.
        return userType == null ? UserType.BASIC.name() : userType.name();
    }

    private static UserType userType(String value) {
        // Reverse of name. An unknown stored text makes valueOf throw IllegalArgumentException.
        // TableDAO.query catches and logs it, so that row and every row after it are dropped from
        // the result.
        return value == null ? UserType.BASIC : UserType.valueOf(value);
    }

    /**
     * Reads columns by name, so every listed column must exist in the table. getInt and getBoolean
     * give 0 and false for SQL NULL, so a user with no last visited or default team gets 0 for
     * those ids.
     */
    private static User map(ResultSet rs) throws SQLException {
        User user = new User();
        user.setUserId(rs.getInt("user_id"));
        user.setName(rs.getString("name"));
        user.setEmail(rs.getString("email"));
        user.setPassword(rs.getString("password"));
        user.setEnterprise(rs.getString("enterprise"));
        user.setPhoneNum(rs.getString("phone_num"));
        user.setUserType(userType(rs.getString("user_type")));
        user.setFtUserType(userType(rs.getString("ft_user_type")));
        user.setHhUserType(userType(rs.getString("hh_user_type")));
        user.setYcUserType(userType(rs.getString("yc_user_type")));
        user.setIsVerified(rs.getBoolean("is_verified"));
        user.setCookieId(rs.getString("cookie_id"));
        user.setStripeCustomerId(rs.getString("stripe_customer_id"));
        user.setStripeSubscriptionId(rs.getString("stripe_subscription_id"));
        user.setFtStripeSubscriptionId(rs.getString("ft_stripe_subscription_id"));
        user.setGcCloudLimit(rs.getInt("gc_cloud_limit"));
        user.setFtCloudLimit(rs.getInt("ft_cloud_limit"));
        user.setNewsletterSubscription(rs.getBoolean("newsletter_subscription"));
        user.setLastVisitedOrgId(rs.getInt("last_visited_org_id"));
        user.setDefaultOrgId(rs.getInt("default_org_id"));
        user.setLastUpdated(rs.getTimestamp("last_updated"));
        return user;
    }
}
