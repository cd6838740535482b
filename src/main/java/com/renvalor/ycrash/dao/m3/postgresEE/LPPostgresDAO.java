/*
 * Stores and looks up logical process records in the Postgres logical_process table, keyed by
 * organization, application, host and sanitized process command. A caller can first try
 * selectLPIDByAppHostSanitizedPS to reuse an existing logical pid and call insert to add a row
 * when none is found. Each method opens and closes its own pooled connection, and any failure is
 * logged rather than thrown.
 */
package com.renvalor.ycrash.dao.m3.postgresEE;

import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.LPDAO;
import com.renvalor.ycrash.dao.m3.h2.LPH2DAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LPPostgresDAO implements LPDAO {

    private static final Logger s_logger = LogManager.getLogger(LPH2DAO.class);

    private final static String SQL = "INSERT INTO logical_process(id, org, host, process_id, app, ps_cmd_sanitized, logical_pid) VALUES(?,?,?,?,?,?,?)";

    private final static String SELECT_BY_APP_HOST_PS = "SELECT logical_pid FROM logical_process WHERE app = ? AND org = ? AND host = ? AND ps_cmd_sanitized = ?";

    @Override
    public void insert(String org, String app, String processID, String host, String sanitizedPsCmd) {
        // Any exception, including a malformed processID, is caught below and only logged, so the
        // caller cannot tell whether a row was written.
        try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(
                        SQL)) {
                pstmt.setString(1, UUID.randomUUID().toString());
                pstmt.setString(2, org);
                pstmt.setString(3, host);
                // Integer.parseInt throws for non-numeric text such as "abc", and nothing is
                // inserted in that case.
                pstmt.setInt(4, Integer.parseInt(processID));
                pstmt.setString(5, app);
                pstmt.setString(6, sanitizedPsCmd);
                // The logical pid is a second random UUID, independent of the row id in parameter
                // 1.
                pstmt.setString(7, UUID.randomUUID().toString());
                pstmt.executeUpdate();
            }
        }catch (Exception e) {
            s_logger.error("Failed to insert ps cmd sanitized details: "+ ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public String selectLPIDByAppHostSanitizedPS(String organization, String app, String host, String psCmdSanitized) {

        try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {

            try (PreparedStatement pstmt = connection.prepareStatement(SELECT_BY_APP_HOST_PS)) {
                // Parameter order follows the WHERE clause (app, org, host, command), not the
                // method's argument order.
                pstmt.setString(1, app);
                pstmt.setString(2, organization);
                pstmt.setString(3, host);
                pstmt.setString(4, psCmdSanitized);

                ResultSet rs  = pstmt.executeQuery();
                // Only the first matching row's logical_pid is returned, even when several rows
                // match.
                while (rs.next()) {
                    return rs.getString(1);
                }
            }
        }catch (Exception e) {
            s_logger.error("Failed to get logical pid from logical_process: "+ ExceptionUtil.getDetails(e));
        }
        // Null means either no matching row or a failed query.
        return null;
    }
}
