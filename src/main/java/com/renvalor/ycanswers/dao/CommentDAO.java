/*
 * Removes every row from yc_comment through deleteAll. It passes DBDeleteUtil.canDelete before
 * opening a JDBC connection and running one unconditional DELETE, and database errors are logged
 * with ExceptionUtil details and swallowed.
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
 * Data Access Object for Comments.
 */

public class CommentDAO {

    public static final Logger s_logger = LogManager.getLogger(CommentDAO.class);

    private static String DELETE_ALL_COMMENT_SQL = "DELETE FROM yc_comment";

    public CommentDAO() {
    }

    /**
     * Deletes all comments from the underlying data store.
     */
    public void deleteAll() {

        DBDeleteUtil.canDelete();

        // Try-with-resources closes the statement and then the connection, even when execute
        // fails.
        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_COMMENT_SQL)) {

            statement.execute();
        }
        catch (Exception ex) {
            // Failures end here: nothing is rethrown and the method returns normally.
            s_logger.error("Failed to delete comment data: " + ExceptionUtil.getDetails(ex));
        }
    }

}
