/*
 * Clears the yc_reaction table. deleteAll calls DBDeleteUtil.canDelete, then opens a JDBC
 * connection and executes one DELETE covering every row. Errors raised inside the try block are
 * logged with ExceptionUtil details and do not reach the caller.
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
 * Data Access Object for Reactions.
 */

public class ReactionDAO {

    public static final Logger s_logger = LogManager.getLogger(ReactionDAO.class);

    private static String DELETE_ALL_REACTION_SQL = "DELETE FROM yc_reaction";

    public ReactionDAO() {
    }

    /**
     * Deletes all reactions from the underlying data store.
     */
    public void deleteAll() {

        // Because this call is outside the try, a throw from it skips the delete and is not logged
        // by this method.
        DBDeleteUtil.canDelete();

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_REACTION_SQL)) {

            statement.execute();
        }
        catch (Exception ex) {
            s_logger.error("Failed to delete reaction data: " + ExceptionUtil.getDetails(ex));
        }
    }

}
