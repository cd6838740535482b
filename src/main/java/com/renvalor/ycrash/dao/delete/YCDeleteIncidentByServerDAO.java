/*
 * Records one run of deleting incidents for a server as a row in yc_delete_incident_by_server. The
 * values are written exactly as given, with no validation, and each insert uses its own
 * connection.
 */
package com.renvalor.ycrash.dao.delete;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCDeleteIncidentByServerDAO {
	public static final Logger s_logger = LogManager.getLogger(YCDeleteIncidentByServerDAO.class);
	private String INSERT_DELTED_INCIDENTS_BY_SERVER ="INSERT INTO yc_delete_incident_by_server (server_ip, last_executed, deleted_incidents, status) VALUES (?, ?, ?, ?)";
	/**
	 * lastExecuted and deletedIncidents are bound as plain strings, so their format is whatever
	 * the caller passes in. status goes into the fourth column as a boolean.
	 */
	public void insert( String serverIP, String lastExecuted, String deletedIncidents, boolean status) {
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(INSERT_DELTED_INCIDENTS_BY_SERVER)) {
                statement.setString(1, serverIP);
                statement.setString(2, lastExecuted);
                statement.setString(3, deletedIncidents);
                statement.setBoolean(4, status);
                statement.execute();
            }
        }catch (Exception e) {
            s_logger.error("Failed to insert deleted incidents by server. Due to:  " + ExceptionUtil.getDetails(e));
        }
    }
}
