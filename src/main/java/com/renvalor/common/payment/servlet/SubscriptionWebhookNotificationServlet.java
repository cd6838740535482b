/*
 * Two static helpers, not request handlers. One logs a plan change and records it in the trail
 * table; the other zeroes one product's web and API upload counters for a user.
 */
package com.renvalor.common.payment.servlet;

import com.renvalor.common.dao.StripeSubscriptionStatusTrailDAO;
import com.renvalor.entity.User;
import com.renvalor.entity.UserType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.servlet.http.HttpServlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Payment notifications: the plan-change trail, and the month's upload count of a product that
 * starts again when the user pays.
 */
public class SubscriptionWebhookNotificationServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(SubscriptionWebhookNotificationServlet.class);

    public static void insertStripeSubscriptionStatusTrail(User user, String product, UserType prevUserType,
                                                           UserType currUserType, String event) {
        s_logger.info("Plan of user " + user.getUserId() + " on " + product + ": " + prevUserType + " -> " + currUserType + " (" + event + ")");
        // String.valueOf stores the text "null" for a missing type instead of failing.
        new StripeSubscriptionStatusTrailDAO().insert(user.getUserId(), product, String.valueOf(prevUserType), String.valueOf(currUserType));
    }

    public static void updateCountForPaidUser(String product, User user) {
        // A product equal to App.FAST_THREAD.toString() selects the ft_ columns; anything else,
        // null included, selects the gc_ columns.
        String prefix = App.FAST_THREAD.toString().equals(product) ? "ft" : "gc";
        // Column names cannot be bound as parameters, so the prefix, always one of the two
        // literals above, is joined into the SQL text.
        String sql = "UPDATE report_upload_tracker SET " + prefix + "_web_upload_count = ?, " + prefix + "_api_upload_count = ? WHERE user_id = ?";
        try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
            statement.setInt(1, 0);
            statement.setInt(2, 0);
            statement.setInt(3, user.getUserId());
            statement.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to reset the upload count of user " + user.getUserId() + ": " + ExceptionUtil.getDetails(e));
        }
    }
}
