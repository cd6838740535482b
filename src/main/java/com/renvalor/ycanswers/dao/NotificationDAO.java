/*
 * Wipes the yc_notification table. The single method calls DBDeleteUtil.canDelete, then prepares a
 * fixed DELETE on a connection from JDBCConnector, runs it and closes both resources. A failure
 * while connecting, preparing or executing is logged, not passed on.
 */
package com.renvalor.ycanswers.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data Access Object for Notifications.
 */

public class NotificationDAO {

    public static final Logger s_logger = LogManager.getLogger(NotificationDAO.class);

    /**
     * There is no WHERE clause, so each run removes all rows while leaving the table itself in
     * place.
     */
    private static String DELETE_ALL_NOTIFICATION_SQL = "DELETE FROM yc_notification";

    public NotificationDAO() {
    }

    /**
     * Deletes all notifications from the underlying data store.
     */
    public void deleteAll() {

        DBDeleteUtil.canDelete();

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_NOTIFICATION_SQL)) {

            statement.execute();
        }
        catch (Exception ex) {
            s_logger.error("Failed to delete notification data: " + ExceptionUtil.getDetails(ex));
        }
    }

}
