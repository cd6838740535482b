/*
 * Stores and looks up logical-process rows in the H2 table logical_process, keyed by org, host,
 * app and sanitized ps command. insert writes a row with two fresh random UUIDs, one as the row id
 * and one as the logical pid, and selectLPIDByAppHostSanitizedPS reads a logical pid back for a
 * matching key. Each call opens its own connection and logs failures instead of throwing, so a
 * failed insert is silent to the caller and a failed lookup returns null.
 */
package com.renvalor.ycrash.dao.m3.h2;

import com.renvalor.framework.db.H2DBCreatorCore;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.LPDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LPH2DAO implements LPDAO {

	private static final Logger s_logger = LogManager.getLogger(LPH2DAO.class);
	
	private static final String SQL = "INSERT INTO logical_process(id, org, host, process_id, app, ps_cmd_sanitized, logical_pid) VALUES(?,?,?,?,?,?,?)";

	private static final String SELECT_BY_APP_HOST_PS = "SELECT logical_pid FROM logical_process WHERE app = ? AND org = ? AND host = ? AND ps_cmd_sanitized = ?";
	
	@Override
	public void insert(String ou, String processName, String processID, String host, String psSanitized) {

		try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(SQL)) {
			pstmt.setString(1, UUID.randomUUID().toString());
			pstmt.setString(2, ou);
			pstmt.setString(3, host);
			// Integer.parseInt throws on a null or non-numeric processID; the catch below then
			// logs it and no row is written.
			pstmt.setInt(4, Integer.parseInt(processID));
			pstmt.setString(5, processName);
			pstmt.setString(6, psSanitized);
			// The logical pid is a second UUID, unrelated to the row id; inserting the same key
			// again adds another row with a different logical pid.
			pstmt.setString(7, UUID.randomUUID().toString());
			pstmt.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to insert ps cmd sanitized details: " + ExceptionUtil.getDetails(e));
		}

	}

	@Override
	public String selectLPIDByAppHostSanitizedPS(String ou, String processName, String host, String psSanitized) {
		try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(SELECT_BY_APP_HOST_PS)) {
			pstmt.setString(1, processName);
			pstmt.setString(2, ou);
			pstmt.setString(3, host);
			pstmt.setString(4, psSanitized);
			ResultSet rs = pstmt.executeQuery();
			// Only the first matching row is read; with no match, or on error, the method falls
			// through to null.
			if(rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception e) {
			s_logger.error("Failed to get logical pid from logical_process: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
}
