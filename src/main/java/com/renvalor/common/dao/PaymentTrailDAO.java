/*
 * Appends one MySQL row for each step a user takes in a payment flow.
 */
package com.renvalor.common.dao;

import com.renvalor.dao.TableDAO;
import com.renvalor.diamondgc.entity.ActivityType;
import com.renvalor.util.DatabaseType;

/**
 * What a user did on the way through a payment (payment_trail, MySQL).
 */
public class PaymentTrailDAO extends TableDAO {

    public PaymentTrailDAO() {
        super(DatabaseType.MYSQL);
    }

    public int insert(int userId, String email, ActivityType activityType, String product, String subscriptionType) {
        return insert("INSERT INTO payment_trail (user_id, email, activity_type, product, subscription_type, last_updated)"
                + " VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", userId, email, activityType.toString(), product, subscriptionType);
    }
}
