/*
 * Persists detected M3 actions to the Postgres m3_action table, reads them back filtered by
 * organization, host, app and time window, marks them discarded, and can clear the whole table.
 * Inserts take action strings from the request flow together with per-process reasons, app names
 * and timestamps, and derive the host from the request's pod and de parameters. The read methods
 * turn rows into M3Action or M3Actions objects through two positional row mappers. Each method
 * opens its own connection, catches every exception and logs it, so failed reads return an empty
 * list and failed writes return silently.
 */
package com.renvalor.ycrash.dao.m3.postgresEE;

import com.renvalor.framework.connector.PostgresDBCreator;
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

public class M3ActionsPostgresSQLDAO implements M3ActionsDAO {
	
	
	
	private static final Logger s_logger = LogManager.getLogger(M3ActionsPostgresSQLDAO.class);

	
	private final static String SQL = "INSERT INTO m3_action(id, org, host, action, time_stamp, reasons,"
			+ " is_discarded_action, discard_rule_match_string, app) VALUES(?,?,?,?,?,?,?,?,?)";
	
	
	private final static String DURATION_PROCESS_QUERY = "SELECT id, org, host, action, time_stamp, reasons, is_discarded_action,"
			+ "discard_rule_match_string "
			
			+  " FROM m3_action WHERE org = ?";
	
	private final static String SELECT_ACTIONS_BY_HOST_ORG = "SELECT * FROM m3_action WHERE org = ? AND host = ? AND app = ?";

	private final static String ACTION_APP_ORG_TIME_QUERY = "SELECT id, org, host, action, time_stamp, reasons, "
			+ "is_discarded_action,discard_rule_match_string "
			
			+ "FROM m3_action WHERE time_stamp>=? AND time_stamp <=? "
			+ "AND org=? AND host = ?  AND app = ? ORDER BY time_stamp DESC";
	
	private final static String DELETE_ALL = "DELETE FROM m3_action";
	
	
	private final static String UPDATE_ISDISCARDED_INCIDENT = "update m3_action SET is_discarded_action = true where time_stamp = ? AND "
			+ "org = ? AND host = ? AND app = ?";
	
	
	
	@Override
	public void insertActions (StoreMan storeMan, String org, String m3ActionsHistoryStoragePath,
			Set<String> list, Map<String, Set<String>> reasons,Set<String> timeStamps, boolean isDiscarded, 
			Map<String,String> appNames, Set<String> discardReasons, HttpServletRequest request) {

		// Validation runs before any connection is opened.
		M3MetricsValidator.validateActionMetrics(list, reasons, timeStamps);
		
		try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
			 {
				try (PreparedStatement pstmt = connection.prepareStatement(
						SQL)) {
					
					
					
					// host is "pod|de" when a pod is given, otherwise just "de"
					String host = request.getParameter("pod")==null ? request.getParameter("de") : request.getParameter("pod")+"|"+request.getParameter("de");

					
					// Org and host stay bound across every executeUpdate in the loop, because a
					// PreparedStatement keeps parameter values until they are overwritten.
					pstmt.setString(2, org);
					pstmt.setString(3, host);
					
					
					int count=0;
					for(String action : list) {
						pstmt.setString(1, UUID.randomUUID().toString());
						pstmt.setString(4, action);
						
						
						// The i-th action is paired with the i-th timestamp in the set's iteration
						// order, so timeStamps needs at least as many entries as list. Otherwise
						// get(count) throws, and the loop stops with earlier rows already
						// executed.
						List<String> al = new ArrayList<String>();
						al.addAll(timeStamps);
						
						String ts = al.get(count);
						
						ts = M3MetricsValidator.replaceLastTwoHyphensWithColon(ts);
						
						pstmt.setTimestamp(5, GCMetricsPostgresSQLDAO.getTimeStamp(ts));
						// The process id is the second space-separated token of the action, for
						// example "a 1234 b" gives "1234". It is the key into both reasons and
						// appNames.
						String pid = action.split(" ")[1];
						pstmt.setString(6, M3ActionsManager.buildReasons(reasons.get(pid)));
						pstmt.setBoolean(7, isDiscarded);
						
						// New rows always get an empty discard rule match string.
						pstmt.setString(8, "");
						pstmt.setString(9, appNames.get(pid));
						
						pstmt.executeUpdate();
						count++;
					}
					
					s_logger.info("inserted action metrics data..");
				} 
			}
		}catch (Exception e) {
			s_logger.error("error while inserting m3 action data in postgres "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}

	}
	
	@Override
	public List<M3Action> selectAllByDurationProcess(String org) {
		List<M3Action> list = new ArrayList<>();
		
		ResultSet rs = null;
		
		try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
			 {
				try (PreparedStatement pstmt = connection.prepareStatement(
						DURATION_PROCESS_QUERY)) {
						
					// Only org filters this query, so every host and app of the organization is
					// returned.
					pstmt.setString(1, org);
					
					rs  = pstmt.executeQuery();
					while (rs.next()) {
						M3Action m3Action = buildAction(rs);
						list.add(m3Action);
					}
				}
			}
		}catch (Exception e) {
			s_logger.error("error while fetching the action metrics data selectAllByDurationProcess postgres"+ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		return list;
	}
	
	@Override
	public List<M3Action> selectAllByDurationProcess(String org, String host, String app) {
		List<M3Action> list = new ArrayList<>();
		
		ResultSet rs = null;
		
		try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
			 {
				// buildAction reads columns by position, so this SELECT * depends on the table's
				// column order matching the explicit list in DURATION_PROCESS_QUERY.
				try (PreparedStatement pstmt = connection.prepareStatement(
						SELECT_ACTIONS_BY_HOST_ORG)) {
						
					pstmt.setString(1, org);
					pstmt.setString(2, host);
					pstmt.setString(3, app);
					
					
					rs  = pstmt.executeQuery();
					while (rs.next()) {
						M3Action m3Action = buildAction(rs);
						list.add(m3Action);
					}
				}
			}
		}catch (Exception e) {
			s_logger.error("error while fetching the action metrics data selectAllByDurationProcess postgres"+ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		return list;
	}

	private M3Action buildAction(ResultSet rs) throws SQLException {
		// The time_stamp text has its space replaced with "T" to give an ISO-style date-time.
		// Reasons come from column 6, and the is_discarded_action column 7 is not read.
		M3Action m3Actions = new M3Action(rs.getString(5).replace(" ", "T"),
				rs.getString(4), rs.getString(6));
		
		m3Actions.setDiscardRuleMatchingString(rs.getString(8));
	
		return m3Actions;
	}
	
	@Override
	public List<M3Actions> selectAllByDurationProcess(String startTime,String endTime, String app, String org, String jvm) {
		List<M3Actions> list = new ArrayList<>();

		ResultSet rs = null;

		try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement pstmt = connection.prepareStatement(ACTION_APP_ORG_TIME_QUERY)) {
				// Both bounds get missing seconds added. The end bound then loses its trailing Z
				// so LocalDateTime.parse accepts it, and it is pushed one day later. For example
				// "T10:30Z" becomes "T10:30:00", then the same time on the next day. A parse
				// failure is caught below and yields an empty list.
				startTime = appendZeroToTimestamp(startTime);
				endTime = appendZeroToTimestamp(endTime);
				if (endTime.endsWith("Z")) {
					endTime = endTime.substring(0, endTime.length() - 1);
				}
				endTime = LocalDateTime.parse(endTime).plusDays(1).toString();
				pstmt.setTimestamp(1, GCMetricsPostgresSQLDAO.getTimeStamp(startTime));
				pstmt.setTimestamp(2, GCMetricsPostgresSQLDAO.getTimeStamp(endTime));
				pstmt.setString(3, org);
				// The jvm argument fills the host column.
				pstmt.setString(4, jvm);
				pstmt.setString(5, app);

				// Rows arrive newest first because the query orders by time_stamp DESC.
				rs = pstmt.executeQuery();
				while (rs.next()) {
					list.add(buildM3Action(rs));
				}
			}
		}catch (Exception e) {
			s_logger.error("error while fetching the m3 action metrics data selectAllByDurationProcess postgres "
					+ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		return list;
	}

	// adds missing seconds to a "HH:mm" time part ending in Z
	private String appendZeroToTimestamp(String timestamp) {
		// For "T09:15Z", splitting the time part on ":" gives ["09","15Z"], so the text is cut at
		// Z and becomes "T09:15:00Z". A value that already has seconds, such as "09:15:30Z", gives
		// three pieces and is left unchanged. A two-piece time must contain a Z, because indexOf
		// returns -1 otherwise and substring throws.
		if(timestamp.contains("T")) {
			String[] colons = timestamp.split("T")[1].split(":");
			if(colons.length == 2) {
				timestamp = timestamp.substring(0,timestamp.indexOf("Z"));
				timestamp = timestamp + ":00Z";
			}
		}
		return timestamp;
	}

	private M3Actions buildM3Action(ResultSet rs) throws SQLException {
		// Maps columns 1 to 7 in ACTION_APP_ORG_TIME_QUERY order and skips
		// discard_rule_match_string.
		return new M3Actions(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
																		rs.getTimestamp(5),
																		rs.getString(6), 
																		rs.getBoolean(7));
	}

	@Override
	public void deleteAll() {

		try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
			{
				try (PreparedStatement pstmt = connection.prepareStatement(
						DELETE_ALL)) {
					// Every row is removed, whatever its organization.
					pstmt.execute();
				}
				
			}
		}catch (Exception e) {
			s_logger.error("Failed to delete records from M3 actions table deleteAll: "
					+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		
		
	}

	@Override
	public void updateM3DetectedIncidentIsDiscarded(String timestamp, String host, String org, String app) {
		try (Connection connection = PostgresDBCreator.getInstance().getConnection()) {
			try (PreparedStatement pstmt = connection.prepareStatement(
					UPDATE_ISDISCARDED_INCIDENT)) {
				// Only rows whose time_stamp equals this instant exactly, for the same org, host
				// and app, are marked discarded. No match updates nothing and reports nothing.
				pstmt.setObject(1, GCMetricsPostgresSQLDAO.getTimeStamp(M3MetricsValidator.replaceLastTwoHyphensWithColon(timestamp)));
				pstmt.setString(2, org);
				pstmt.setString(3, host);
				pstmt.setString(4, app);
				
				pstmt.executeUpdate();
			} 
		}catch (Exception e) {
			s_logger.error("Failed to update incidents discarded: "+ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		
	}

}
