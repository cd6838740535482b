/*
 * Removes every row from yc_tag_entity. The method first calls DBDeleteUtil.canDelete, then opens
 * a connection, runs the fixed DELETE and closes the resources. Failures inside the try block are
 * caught, logged with ExceptionUtil details and not rethrown.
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
 * Data Access Object for Tag Entities.
 */

public class TagEntityDAO {

    public static final Logger s_logger = LogManager.getLogger(TagEntityDAO.class);

    private static String DELETE_ALL_TAG_ENTITY_SQL = "DELETE FROM yc_tag_entity";

    public TagEntityDAO() {
    }

    /**
     * Deletes all tag entities from the underlying data store.
     */
    public void deleteAll() {

        DBDeleteUtil.canDelete();

        try (Connection cxn = JDBCConnector.getConnection();
             PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_TAG_ENTITY_SQL)) {

            statement.execute();
        }
        catch (Exception ex) {
            // This log entry is the only trace of a failed delete, because the method still
            // returns normally.
            s_logger.error("Failed to delete tag entity data: " + ExceptionUtil.getDetails(ex));
        }
    }

}
