/*
 * Empties yc_tag. deleteAll checks DBDeleteUtil.canDelete, then prepares and runs an unconditional
 * DELETE on a connection from JDBCConnector, closing both automatically. Any exception from that
 * work is logged and swallowed.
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
 * Data Access Object for Tags.
 */

public class TagDAO {

    public static final Logger s_logger = LogManager.getLogger(TagDAO.class);

    /**
     * The statement has no WHERE clause and no parameters, so it always targets the whole table.
     */
    private static String DELETE_ALL_TAG_SQL = "DELETE FROM yc_tag";

    public TagDAO() {
    }

    /**
     * Deletes all tags from the underlying data store.
     */
    public void deleteAll() {

        DBDeleteUtil.canDelete();

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_TAG_SQL)) {

            statement.execute();
        }
        catch (Exception ex) {
            s_logger.error("Failed to delete tag data: " + ExceptionUtil.getDetails(ex));
        }
    }

}
