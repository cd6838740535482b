/*
 * Writes and reads rows of the yc_server table over JDBC, recording server IPs and whether each is
 * active. Each call opens its own connection from JDBCConnector and closes it through
 * try-with-resources. Failures are logged, not thrown, so callers only see a skipped insert or a
 * null list.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.delete.YCServerIP;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCServerDAO {

    private static final Logger s_logger = LogManager.getLogger(YCServerDAO.class);
    private static String INSERT_SERVER_IP_SQL ="INSERT INTO yc_server(yc_server_ip, is_active) values (?, ?)";

    public void insert(String serverIP, boolean isActive) {
        // An IP that StringUtil.isValid rejects is logged at info level and no database call is
        // made.
        if (! StringUtil.isValid(serverIP)) {
            s_logger.info("ServerIP can't be: " + serverIP);
            return;
        }

        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(INSERT_SERVER_IP_SQL)) {
                statement.setString(1, serverIP);
                statement.setBoolean(2, isActive);
                statement.execute();
            }
        }catch (Exception e) {
            s_logger.error("Failed to insert serverIP. serverIP: " + serverIP + " - Exception:  " + ExceptionUtil.getDetails(e));
        }
    }

    private static String SELECT_ALL_Server_IP_DATA_SQL = "SELECT * FROM yc_server";
    public List<YCServerIP> selectAll() {

        // Returns null when the query fails but an empty list when the table simply has no rows,
        // so callers must handle both cases.
        try (Connection cxn = JDBCConnector.getConnection()) {
            try (PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_Server_IP_DATA_SQL)) {
                ResultSet resultSet = statement.executeQuery();
                return mapAll(resultSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to select records" + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Maps every remaining row to a YCServerIP using the yc_server_id, yc_server_ip and is_active
     * columns, and lets SQL errors propagate to the caller.
     */
    public static List<YCServerIP> mapAll(ResultSet resultSet) throws Exception {
        List<YCServerIP> ycServerIPs = new ArrayList<>();
        while (resultSet.next()) {
            YCServerIP ycServerIP = new YCServerIP();
            ycServerIP.setYcServerID(resultSet.getInt("yc_server_id"));
            ycServerIP.setServerIP(resultSet.getString("yc_server_ip"));
            ycServerIP.setActive(resultSet.getBoolean("is_active"));
            ycServerIPs.add(ycServerIP);
        }
        return ycServerIPs;
    }
}
