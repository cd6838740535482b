/*
 * Stores and reads thread-state counts for a process in the td_metrics table through JDBC
 * connections from MSSQLDBCreater. insertTDMetrics validates its input, builds one row with a
 * random UUID id and writes it; the three select methods bind a time window plus app and process
 * filters and turn each row into a TDMetrics through buildTDMetrics, which converts the stored
 * time_stamp into the caller's timezone. Every method takes and closes its own connection, and
 * every failure is logged rather than thrown, so a select that fails part way returns only the
 * rows read before the error.
 */
package com.renvalor.ycrash.dao.m3.mssql;

import com.renvalor.framework.connector.MSSQLDBCreater;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.M3MetricsValidator;
import com.renvalor.ycrash.dao.m3.TDMetricsDAO;
import com.renvalor.ycrash.entity.m3.TDMetrics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TDMetricsMSSQLDAO implements TDMetricsDAO{
	private static final Logger s_logger = LogManager.getLogger(TDMetricsMSSQLDAO.class);
	/**
	 * Fifteen placeholders in column order; insertTDMetrics binds them by index 1 to 15, so adding
	 * or moving a column means renumbering every setter.
	 */
	private static final String SQL = "INSERT INTO td_metrics(id, org, host, process_id, app, time_stamp, timezone_id, runnable, timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	/**
	 * The window is half-open (start inclusive, end exclusive), unlike the two queries below,
	 * which include rows exactly at the end time.
	 */
	private static final String JVM_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, runnable, timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine FROM td_metrics WHERE time_stamp  >= ? AND time_stamp < ? and app=? and process_id=? ORDER BY time_stamp DESC";
	/**
	 * Both app-and-pid queries return rows newest first, and buildTDMetrics reads the columns by
	 * these positions.
	 */
	private static final String PROCESSID_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, runnable, timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine FROM td_metrics WHERE time_stamp  >=  ? AND time_stamp <=  ? AND app=? and org=? and process_id=? ORDER BY time_stamp DESC";
	private static final String GROUP_JVM_PID_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, runnable, timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine FROM td_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? AND process_id=? ORDER BY time_stamp DESC";
	
	@Override
	public void insertTDMetrics(HttpServletRequest request, String ou, String hostPort, String processName,
			String processID, String[] timestamps, String timezoneID, int runnable, int waiting, int timedWaiting,
			int blocked, int newThreads, int inNative, int terminated, int unableDetermine) {
		
		M3MetricsValidator.validateTDMetrics(processName, request.getParameter("de"), hostPort, processID, request.getParameter("ts"), timezoneID, 
				runnable, timedWaiting, timedWaiting, blocked, terminated, inNative, newThreads, unableDetermine);
		
		// The connection and statement close automatically when the block exits, including after
		// an exception.
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(SQL);
			){
			// A process name starting with a digit gets the org as a prefix, for example ou "ou1"
			// and name "9app" become "ou1_9app"; an empty name throws here, and the catch below
			// logs it, so no row is written.
			if (Character.isDigit(processName.charAt(0))) 
				processName = ou + "_" + processName;
		
			pstmt.setString(1, UUID.randomUUID().toString());
			pstmt.setString(2, ou);
			// The host column is the "de" parameter alone, or "pod|de" when a pod parameter is
			// present, and the host filter in selectAllByDurationAndAppNameGroupByJVM compares
			// against this whole string.
			pstmt.setString(3, request.getParameter("pod")==null?request.getParameter("de"): request.getParameter("pod") + "|" + request.getParameter("de"));
			// A non-numeric process id throws NumberFormatException, which is caught below, so the
			// insert is skipped and only logged.
			pstmt.setInt(4, Integer.parseInt(processID));
			pstmt.setString(5, processName);
			// date and time joined with 'T'
			String dateTime = timestamps[0] + "T" + timestamps[1];
			// The helper runs after the date and time are joined, so it sees the full "dateT time"
			// string before it is bound as a plain object.
			dateTime = M3MetricsValidator.replaceLastTwoHyphensWithColon(dateTime);
			pstmt.setObject(6,dateTime);
			// The timezone id is decoded with CodecUtil.base64Decode before storage, and
			// buildTDMetrics later returns the stored value unchanged.
			pstmt.setString(7, CodecUtil.base64Decode(timezoneID));
			pstmt.setInt(8, runnable);
			pstmt.setFloat(9, timedWaiting);
			pstmt.setInt(10, waiting);
			pstmt.setInt(11, blocked);
			pstmt.setInt(12, terminated);
			pstmt.setInt(13, inNative);
			pstmt.setInt(14, newThreads);
			pstmt.setInt(15, unableDetermine);
			// Execute the INSERT statement
			pstmt.executeUpdate();
			s_logger.info("inserted td metrics data..");
		   } catch (Exception exception) {
	            // Failures are not rethrown, so callers cannot tell whether the row was stored.
	            s_logger.error("error while inserting td metrics into insertTDMetrics mssql  " + ExceptionUtil.getDetails(exception));
	        }
		
		
		
	}

	@Override
	public List<TDMetrics> selectAllByDurationJVMAndApp(String timeStamp,  String jvm, String appName, String timezoneId) {
		List<TDMetrics> list = new ArrayList<>();
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(JVM_APP_QUERY);
			){
			// Seconds are padded first so that Instant.parse gets a full instant, and the query
			// spans exactly 24 hours from that start.
			timeStamp = appendZeroToTimestamp(timeStamp);
			pstmt.setObject(1, timeStamp);
		    String endTime = java.time.Instant.parse(timeStamp).plus(1, ChronoUnit.DAYS).toString();
			pstmt.setObject(2, endTime);
			pstmt.setString(3, appName);
			pstmt.setString(4, jvm);
			ResultSet rs = pstmt.executeQuery();
			while(rs.next()) {//select id, org, host, process_id, app, time_stamp,timezone_id, runnable, timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine
				list.add(buildTDMetrics(rs, timezoneId));
			}
		   } catch (Exception exception) {
	            s_logger.error("error while fetching the td metrics data selectAllByDurationJVMAndApp mssql "  + ExceptionUtil.getDetails(exception));
	        }
		
		return list;
	}
	
	    /**
	     * Adds ":00" seconds to an ISO timestamp that ends in 'Z' and has only hours and minutes,
	     * for example "...T10:30Z" becomes "...T10:30:00Z"; "...T10:30:15Z" and strings without a
	     * 'T' are returned unchanged.
	     */
	    private String appendZeroToTimestamp(String timestamp) {
        // Check if the timestamp contains "T" and time includes only hours and minutes
        if (timestamp.contains("T")) {
            String[] timestampParts = timestamp.split("T");
            String[] timePart = timestampParts[1].split(":");
            if (timePart.length == 2) {
                // Add ":00" to the time part without affecting the 'Z'
                timestamp = timestamp.substring(0, timestamp.indexOf("Z"));

                timestamp = timestamp + ":00Z";
            }
        }
        return timestamp;
    }

	@Override
	public Map<String, List<TDMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime, String endTime,
			String appName, String org, long pid, String host, String timezoneId) {
		Map<String, List<TDMetrics>> map = new HashMap<>();
        ResultSet rs = null;
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_PID_QUERY);
			){
			startTime = appendZeroToTimestamp(startTime);
			endTime = appendZeroToTimestamp(endTime);
			pstmt.setObject(1, startTime);
			pstmt.setObject(2, endTime);
			pstmt.setString(3, appName);
			pstmt.setString(4, org);
			// The query binds the pid as an int, so the long is narrowed here.
			pstmt.setInt(5, Long.valueOf(pid).intValue());
			rs = pstmt.executeQuery();
			while(rs.next()) {//select id, org, host, process_id, app, time_stamp,timezone_id, runnable, timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine
				//get the date and add to the map
				
				String ts  =  rs.getString(6);
				// Rows are grouped by the date part of the stored time_stamp (the text before the
				// first space), not by the caller's local date. Because the rows arrive newest
				// first, each day's list also stays newest first.
				String dateString = ts.split(" ")[0];
				if(!map.containsKey(dateString)) {
					List<TDMetrics> tdList = new ArrayList<TDMetrics>();
					tdList.add(buildTDMetrics(rs, timezoneId));
					map.put(dateString, tdList);
				}else {
					List<TDMetrics> tdList = map.get(dateString);
					tdList.add(buildTDMetrics(rs, timezoneId));
				}
				
			}
		   } catch (Exception exception) {
	            s_logger.error("error while fetching the td metrics data selectAllByDurationAndAppNameGroupByJVM mssql " + ExceptionUtil.getDetails(exception));
	        }
		
		//filter by host if given
		if(host != null) {
			// The host filter runs after the query, comparing trimmed values exactly. Days with no
			// matching host keep their key with an empty list.
			for(Map.Entry<String, List<TDMetrics>> m: map.entrySet()) {
				List<TDMetrics> list =  m.getValue();
				List<TDMetrics> hosts = new ArrayList<>();
				for(int i=0; i < list.size(); i++) {
					TDMetrics  tdMetrics =  list.get(i);
					if(tdMetrics.getHost().trim().equals(host.trim())) {
						hosts.add(tdMetrics);
					}
				}
				// Replacing the value of an existing key is not a structural change to the map, so
				// the entrySet iteration continues without a ConcurrentModificationException.
				map.put(m.getKey(), hosts);
			}
		}
		
		return map;
	}

	/**
	 * Maps one result row to TDMetrics by column position. A ParseException or SQLException here
	 * propagates to the calling method's catch, which ends the whole read at that row.
	 */
	private TDMetrics buildTDMetrics(ResultSet rs, String timezone) throws SQLException, ParseException {
		// A new formatter is made for each call because SimpleDateFormat is not thread-safe. It
		// parses the converted text in the JVM's default timezone.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The stored UTC-style time_stamp is shifted into the caller's timezone before parsing, so
		// the Date carries local wall-clock time.
		String localTime = TimeNormalizer.convertToLocalTime(rs.getString(6), timezone);
		TDMetrics tdMetrics = new TDMetrics(rs.getString(1), rs.getString(2), 
				rs.getString(3), rs.getLong(4), rs.getString(5), new Date(simpleDateFormat.parse(localTime).getTime()), rs.getString(7),
				rs.getInt(8), rs.getInt(9), rs.getInt(10),
				rs.getInt(11), rs.getInt(12),  rs.getInt(13),  rs.getInt(14), 
				rs.getInt(15),  rs.getInt(15));
		return tdMetrics;
	}

	@Override
	public List<TDMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName,
			String org, String pid, String timezoneId) {
		List<TDMetrics> list = new ArrayList<>();
        ResultSet rs = null;
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(PROCESSID_APP_QUERY);
			){
			// The pid is bound as a string here, while the grouped query binds it as an int.
			startTime = appendZeroToTimestamp(startTime);
			endTime = appendZeroToTimestamp(endTime);
			pstmt.setObject(1, startTime);
			pstmt.setObject(2, endTime);
			pstmt.setString(3, appName);
			pstmt.setString(4, org);
			pstmt.setString(5, pid);
			rs = pstmt.executeQuery();
			while(rs.next()) {//select id, org, host, process_id, app, time_stamp,timezone_id,runnable, timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine 
				list.add(buildTDMetrics(rs, timezoneId));
			}
		} catch (Exception exception) {
            s_logger.error("error while fetching the td metrics data selectAllByDurationAppNameAndPid " + ExceptionUtil.getDetails(exception));
        }
		
		// This list can be empty or hold only the rows built before a failure, since errors are
		// logged and swallowed above.
		return list;
	}
	

}
