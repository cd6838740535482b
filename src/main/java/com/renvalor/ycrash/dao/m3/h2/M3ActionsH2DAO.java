/*
 * Persists and reads M3 action records in the H2 table m3_action. insertActions writes one row per
 * action, pairing each action with a timestamp by iteration position and resolving reasons and app
 * through the pid parsed from the action text. The three selectAllByDurationProcess overloads read
 * rows back by org, by org, host and app, or by a time window, and map them through buildAction or
 * buildM3Action. The update method flags stored rows as discarded, matching on the timestamp text
 * converted the same way as on insert. Every method borrows its own connection from
 * H2DBCreatorCore and logs exceptions instead of propagating them, so reads return an empty or
 * partial list on failure.
 */
package com.renvalor.ycrash.dao.m3.h2;

import com.renvalor.framework.db.H2DBCreatorCore;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.api.m3.M3ActionsManager;
import com.renvalor.ycrash.dao.m3.M3ActionsDAO;
import com.renvalor.ycrash.dao.m3.M3MetricsValidator;
import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3Actions;
import com.renvalor.ycrash.storage.StoreMan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3ActionsH2DAO implements M3ActionsDAO {

	private static final Logger s_logger = LogManager.getLogger(M3ActionsH2DAO.class);

	private static final String SQL = "INSERT INTO m3_action(id, org, host, action, time_stamp, reasons, is_discarded_action, discard_rule_match_string, app) VALUES(?,?,?,?,?,?,?,?,?)";
	private static final String DURATION_PROCESS_QUERY = "SELECT id, org, host, action, time_stamp, reasons, is_discarded_action,discard_rule_match_string FROM m3_action WHERE org = ?";
	private static final String SELECT_ACTIONS_BY_HOST_ORG = "SELECT * FROM m3_action WHERE org = ? AND host = ? AND app = ?";

	private static final String ACTION_APP_ORG_TIME_QUERY = "SELECT id, org, host, action, time_stamp, reasons, is_discarded_action,discard_rule_match_string FROM m3_action WHERE time_stamp>=? AND time_stamp <=? AND org=? AND host = ? AND app = ? ORDER BY time_stamp DESC";
	private static final String DELETE_ALL = "DELETE FROM m3_action";
	
	private static final String UPDATE_ISDISCARDED_INCIDENT = "update m3_action SET is_discarded_action = true where time_stamp = ? AND org = ? AND host = ? AND app = ?";

	@Override
	public void insertActions(StoreMan storeMan, String ou, String m3ActionsHistoryStoragePath, Set<String> actions,
			Map<String, Set<String>> reasons, Set<String> timeStamps, boolean isDiscarded, Map<String, String> appNames,
			Set<String> discardReasons, HttpServletRequest request) {
		// Runs outside the try, so anything it throws reaches the caller instead of being logged.
		M3MetricsValidator.validateActionMetrics(actions, reasons, timeStamps);
		try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(SQL)) {
			// Host is the "de" parameter alone, or "pod|de" when pod is present; pod "web-1" with
			// de "jvm7" gives "web-1|jvm7".
			String host = request.getParameter("pod") == null ? request.getParameter("de")
					: request.getParameter("pod") + "|" + request.getParameter("de");
			// Org and host are bound once; a PreparedStatement keeps bound parameters across
			// executeUpdate calls, so every row in the loop reuses them.
			pstmt.setString(2, ou);
			pstmt.setString(3, host);
			int count = 0;
			for (String action : actions) {
				pstmt.setString(1, UUID.randomUUID().toString());
				pstmt.setString(4, action);
				// The count-th timestamp is paired with the count-th action, so the pairing
				// follows both sets' iteration order; if timeStamps has fewer elements than
				// actions, al.get throws, the catch logs it and the loop stops at that action.
				List<String> al = new ArrayList<>();
				al.addAll(timeStamps);
				String ts = al.get(count);
				ts = M3MetricsValidator.replaceLastTwoHyphensWithColon(ts);
				pstmt.setObject(5, ts);
				// The pid is the second space-separated token of the action, so "a 42 b" yields
				// "42"; it keys both reasons and appNames, and an action without a space throws
				// here.
				String pid = action.split(" ")[1];
				pstmt.setString(6, M3ActionsManager.buildReasons(reasons.get(pid)));
				pstmt.setBoolean(7, isDiscarded);
				// New rows start with an empty discard rule match string.
				pstmt.setString(8, "");
				pstmt.setString(9, appNames.get(pid));
				pstmt.executeUpdate();
				count++;
			}
			s_logger.info("inserted action metrics data..");
		} catch (Exception e) {
			s_logger.error("error while inserting m3 action data in H2 " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
	}

	@Override
	public List<M3Action> selectAllByDurationProcess(String org) {
		List<M3Action> list = new ArrayList<M3Action>();
		ResultSet rs = null;
		try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(DURATION_PROCESS_QUERY)) {
			pstmt.setString(1, org);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				M3Action m3Action = buildAction(rs);
				list.add(m3Action);
			}

		} catch (Exception e) {
			s_logger.error("error while fetching the action metrics data " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		return list;
	}

	@Override
	public List<M3Action> selectAllByDurationProcess(String org, String host, String app) {
		List<M3Action> list = new ArrayList<M3Action>();
		ResultSet rs = null;
		try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(SELECT_ACTIONS_BY_HOST_ORG)) {
			pstmt.setString(1, org);
			pstmt.setString(2, host);
			pstmt.setString(3, app);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				M3Action m3Action = buildAction(rs);
				list.add(m3Action);
			}

		} catch (Exception e) {
			s_logger.error("error while fetching the action metrics data " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		return list;
	}
	
	private M3Action buildAction(ResultSet rs) throws SQLException {
		// Columns are read by position (5 time_stamp, 4 action, 6 reasons, 8
		// discard_rule_match_string), and the space in the stored timestamp becomes "T". The
		// explicit column list in DURATION_PROCESS_QUERY puts them there, while SELECT * relies on
		// the table's own column order.
		M3Action m3Actions = new M3Action(rs.getString(5).replace(" ", "T"), rs.getString(4), rs.getString(6));
		m3Actions.setDiscardRuleMatchingString(rs.getString(8));
		return m3Actions;

	}

	@Override
	public List<M3Actions> selectAllByDurationProcess(String startTime, String endTime, String app, String org,
			String jvm) {
		List<M3Actions> list = new ArrayList<M3Actions>();
		ResultSet rs = null;
		try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(ACTION_APP_ORG_TIME_QUERY)) {
			// Both bounds are normalized to carry seconds before use.
			startTime = appendZeroToTimestamp(startTime);
			endTime = appendZeroToTimestamp(endTime);

			// LocalDateTime.parse rejects a trailing zone designator, so the Z is dropped before
			// parsing.
			if (endTime.endsWith("Z")) {
				endTime = endTime.substring(0, endTime.length() - 1);
			}
			// The end bound is pushed a full day later, so an end of 10:15 on day D becomes 10:15
			// on day D+1; the start keeps its Z and is bound as text.
			endTime = LocalDateTime.parse(endTime).plusDays(1).toString();
			pstmt.setObject(1, startTime);
			pstmt.setObject(2, endTime);
			pstmt.setString(3, org);
			// The jvm argument is matched against the host column.
			pstmt.setString(4, jvm);
			pstmt.setString(5, app);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				list.add(buildM3Action(rs));
			}

		} catch (Exception e) {
			s_logger.error("error while fetching the m3 action metrics data " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		return list;
	}

	private String appendZeroToTimestamp(String timestamp) {
		// Given "...T10:15Z", the time part splits on ":" into two pieces, so the text up to Z
		// gets ":00Z" appended, giving "...T10:15:00Z". Without a Z, indexOf returns -1 and
		// substring throws; the caller's catch then returns an empty list.
		if (timestamp.contains("T")) {
			// split the string by T
			String[] colons = timestamp.split("T");
			// colons[1] will have HH:MM:SS
			String[] split = colons[1].split(":");
			if (split.length == 2) {
				// seconds are missing
				timestamp = timestamp.substring(0, timestamp.indexOf("Z"));
				timestamp = timestamp + ":00Z";
			}
		}
		return timestamp;
	}

	private M3Actions buildM3Action(ResultSet rs) throws SQLException {
		// All seven selected columns map by position, with column 5 read as a Timestamp.
		return new M3Actions(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getTimestamp(5),
				rs.getString(6), rs.getBoolean(7));
	}

	@Override
	public void deleteAll() {
		try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(DELETE_ALL)) {
			// Deletes every row in the table, across all orgs.
			pstmt.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete records from M3 actions table: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
	}
	
	@Override
	public void updateM3DetectedIncidentIsDiscarded(String timestamp, String host, String org, String app) {
		try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(UPDATE_ISDISCARDED_INCIDENT)) {
			// The timestamp is converted as in insertActions so it equals the stored value; every
			// row matching the timestamp, org, host and app is flagged.
			pstmt.setObject(1, M3MetricsValidator.replaceLastTwoHyphensWithColon(timestamp));
			pstmt.setString(2, org);
			pstmt.setString(3, host);
			pstmt.setString(4, app);
			pstmt.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update incidents discarded: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
	}

}
