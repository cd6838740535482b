/*
 * Empties the yc_answer table. deleteAll calls DBDeleteUtil.canDelete, then borrows a connection
 * from JDBCConnector and runs one DELETE with no WHERE clause. Any failure is logged rather than
 * thrown, so callers get no signal of success.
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
 * Data Access Object for Answers.
 */

public class AnswerDAO {

    public static final Logger s_logger = LogManager.getLogger(AnswerDAO.class);

    private static String DELETE_ALL_ANSWER_SQL = "DELETE FROM yc_answer";

    public AnswerDAO() {
    }

    /**
     * Deletes all answers from the underlying data store.
     */
    public void deleteAll() {

        // This call sits outside the try block. An exception thrown here reaches the caller, and
        // no connection is opened.
        DBDeleteUtil.canDelete();

        try (Connection cxn = JDBCConnector.getConnection();
            PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_ANSWER_SQL)) {

            statement.execute();
        }
        catch (Exception ex) {
            s_logger.error("Failed to delete answer data: " + ExceptionUtil.getDetails(ex));
        }
    }

}
