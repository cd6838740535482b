/*
 * Deletes all rows of yc_question. deleteAll runs DBDeleteUtil.canDelete first, then opens a
 * connection and executes the fixed statement, relying on try-with-resources to close it. Any
 * exception from the database work is caught and written to the class logger.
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
 * Data Access Object for Questions.
 */

public class QuestionDAO {

    public static final Logger s_logger = LogManager.getLogger(QuestionDAO.class);

    private static String DELETE_ALL_QUESTION_SQL = "DELETE FROM yc_question";

    public QuestionDAO() {
    }

    /**
     * Delete all questions from the underlying data store.
     */
    public void deleteAll() {

        DBDeleteUtil.canDelete();

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_QUESTION_SQL)) {

            // The result of execute is ignored and no update count is read, so how many rows were
            // removed is not reported.
            statement.execute();
        }
        catch (Exception ex) {
            s_logger.error("Failed to delete question data: " + ExceptionUtil.getDetails(ex));
        }
    }

}
