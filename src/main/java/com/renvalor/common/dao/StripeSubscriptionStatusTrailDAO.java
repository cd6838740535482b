/*
 * Records plan changes per product in the MySQL database and finds when a user last moved to a
 * given plan.
 */
package com.renvalor.common.dao;

import com.renvalor.dao.TableDAO;
import com.renvalor.util.DatabaseType;

import java.util.Date;

/**
 * Changes of a user's plan per product (stripe_subscription_status_trail, MySQL).
 */
public class StripeSubscriptionStatusTrailDAO extends TableDAO {

    public StripeSubscriptionStatusTrailDAO() {
        super(DatabaseType.MYSQL);
    }

    public int insert(int userId, String product, String prevUserType, String currUserType) {
        // Each call appends a row, so the table keeps the full history of changes; last_updated
        // uses the database clock.
        return insert("INSERT INTO stripe_subscription_status_trail (user_id, product, prev_user_type, curr_user_type, last_updated)"
                + " VALUES (?, ?, ?, ?, CURRENT_TIMESTAMP)", userId, product, prevUserType, currUserType);
    }

    /** When the user last moved to userType on the product; null when never. */
    public Date selectUserSubscriptionDate(String userType, int userId, String product) {
        // MAX is an aggregate, so the query always returns exactly one row, and its value is null
        // when no row matches.
        return queryOne("SELECT MAX(last_updated) AS last_updated FROM stripe_subscription_status_trail"
                + " WHERE curr_user_type = ? AND user_id = ? AND product = ?", rs -> rs.getTimestamp("last_updated"),
                userType, userId, product);
    }
}
