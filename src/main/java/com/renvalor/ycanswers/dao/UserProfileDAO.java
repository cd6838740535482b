/*
 * Clears the yc_user_profile table. deleteAll runs DBDeleteUtil.canDelete before opening a JDBC
 * connection, then executes one DELETE for all rows and closes the statement and connection. Any
 * exception from the database work is written to s_logger instead of being thrown.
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
 * Data Access Object for User Profiles.
 */

public class UserProfileDAO {

    /**
     * The logger is public and static, so other classes can log under this class's name.
     */
    public static final Logger s_logger = LogManager.getLogger(UserProfileDAO.class);

    private static String DELETE_ALL_USER_PROFILE_SQL = "DELETE FROM yc_user_profile";

    public UserProfileDAO() {
    }

    /**
     * Deletes all user profiles from the underlying data store.
     */
    public void deleteAll() {

        DBDeleteUtil.canDelete();

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_USER_PROFILE_SQL)) {

            // A single statement runs on its own connection, and the method does no explicit
            // transaction handling.
            statement.execute();
        }
        catch (Exception ex) {
            s_logger.error("Failed to delete user profile data: " + ExceptionUtil.getDetails(ex));
        }
    }

}
