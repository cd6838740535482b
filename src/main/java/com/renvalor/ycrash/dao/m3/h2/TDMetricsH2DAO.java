/*
 * Stores and reads per-process thread-state counts (runnable, waiting, blocked and so on) in the
 * H2 table td_metrics. Insertion validates the values, then writes one row keyed by a new random
 * UUID. Each of the three reads normalises its time bounds with appendZeroToTimestamp, runs a
 * time-range query filtered by app and process id, and turns each row into a TDMetrics through
 * buildTDMetrics, which converts the stored time to the caller's timezone. Every method takes its
 * own connection from the shared H2DBCreatorCore instance and logs database errors instead of
 * throwing, so callers get an empty or partial result.
 */
package com.renvalor.ycrash.dao.m3.h2;

import com.renvalor.framework.db.H2DBCreatorCore;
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

public class TDMetricsH2DAO implements TDMetricsDAO {

	private static final Logger s_logger = LogManager.getLogger(TDMetricsH2DAO.class);
	
	/**
	 * The fifteen placeholders are bound by position in insertTDMetrics, so this column order must
	 * match setter indices 1 to 15.
	 */
	private static final String SQL = "INSERT INTO td_metrics(id, org, host, process_id, app, time_stamp, timezone_id, runnable, timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * The lower bound is inclusive and the upper bound exclusive, which fits the one-day window
	 * built by selectAllByDurationJVMAndApp; rows come newest first.
	 */
	private static final String JVM_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, runnable, "
			+ "timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine FROM td_metrics "
			+ "WHERE time_stamp  >= ? AND time_stamp < ? "
			+ "and app=? and process_id=? ORDER BY time_stamp DESC";
	
	/**
	 * Both bounds are inclusive here, unlike JVM_APP_QUERY.
	 */
	private static final String PROCESSID_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, runnable, "
			+ "timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine FROM td_metrics "
			+ "WHERE time_stamp  >=  ? AND time_stamp <=  ?"
			+ " AND app=? and org=? and process_id=? "
			+ "ORDER BY time_stamp DESC";
	
	private static final String GROUP_JVM_PID_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, runnable, "
			+ "timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine FROM td_metrics "
			+ "WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? AND process_id=? ORDER BY time_stamp DESC";
	
	@Override
	public void insertTDMetrics(HttpServletRequest request, String ou, String hostPort, String processName, String processID, String[] timestamps,
			String timezoneID, int runnable, int waiting, int timedWaiting, int blocked, int newThreads, int inNative, int terminated,
			int unableDetermine) {
		
		// This call sits outside the try, so anything it throws reaches the caller, while database
		// errors below are only logged.
		M3MetricsValidator.validateTDMetrics(processName, request.getParameter("de"), hostPort, processID, request.getParameter("ts"), timezoneID, runnable, timedWaiting, timedWaiting, blocked, terminated, inNative, newThreads, unableDetermine);
		
		try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(SQL);) {
			
			// A name starting with a digit gets the org prefix, so org "o1" and name "9app" give
			// "o1_9app". An empty name throws here, and the catch below logs it.
			if(Character.isDigit(processName.charAt(0))) {
				processName = ou + "_" + processName;
			}

			pstmt.setString(1, UUID.randomUUID().toString());
			pstmt.setString(2, ou);
			// With no "pod" parameter the host is just "de"; otherwise it is "pod|de", so "p1" and
			// "h1" give "p1|h1". The host filter in selectAllByDurationAndAppNameGroupByJVM
			// compares against this whole string.
			pstmt.setString(3, request.getParameter("pod")==null ? request.getParameter("de") : request.getParameter("pod")+"|" +request.getParameter("de"));	//host field
			// A non-numeric processID throws NumberFormatException, so no row is inserted.
			pstmt.setInt(4, Integer.parseInt(processID));
			pstmt.setString(5, processName);			
			
			// timestamps must hold at least a date part and a time part. The helper rewrites the
			// last two hyphens as colons, so "dateT10-15-30" becomes "dateT10:15:30".
			String  s = timestamps[0] + "T" + timestamps[1];
			s = M3MetricsValidator.replaceLastTwoHyphensWithColon(s);			
			pstmt.setObject(6, s);	
			
			// The timezone id arrives base64-encoded and is stored decoded.
			pstmt.setString(7, CodecUtil.base64Decode(timezoneID));
			pstmt.setInt(8, runnable);
			pstmt.setFloat(9, timedWaiting);
			pstmt.setInt(10, waiting);
			pstmt.setInt(11, blocked);
			pstmt.setInt(12, terminated);
			pstmt.setInt(13, inNative);
			pstmt.setInt(14, newThreads);
			pstmt.setInt(15, unableDetermine);
			pstmt.executeUpdate();
			s_logger.info("inserted td metrics data..");
			 
		} catch (Exception ex) {
			s_logger.error("error while inserting td metrics into H2 " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(ex)));
		}
	}

	@Override
	public List<TDMetrics> selectAllByDurationJVMAndApp(String timeStamp, String jvm, String appName, String timezoneId) {
		List<TDMetrics> list = new ArrayList<TDMetrics>();
		try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(JVM_APP_QUERY);) {			
			// The start must be a UTC instant ending in "Z" for Instant.parse. Otherwise the
			// exception is caught and an empty list is returned.
			timeStamp = appendZeroToTimestamp(timeStamp);			
			pstmt.setObject(1, timeStamp);
			
			// add 1 day to timestamp to get complete log for the day
			Instant instant = Instant.parse(timeStamp);
			// The end is exactly 24 hours after the start, so "...T00:00:00Z" ends at the next
			// midnight, and the strict "<" in the query leaves out rows at that instant.
			String endTime = instant.plus(1, ChronoUnit.DAYS).toString();
			pstmt.setObject(2, endTime);
			
			pstmt.setString(3, appName);
			// jvm is matched against the process_id column.
			pstmt.setString(4, jvm);

			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				list.add( buildTDMetrics(rs, timezoneId));
			}			
		} catch (Exception e) {
			s_logger.error("error while fetching the td metrics data " + ExceptionUtil.getDetails(e));
		}
		return list;
	}
	
	// Adds missing seconds to an ISO timestamp such as "...T10:15Z"
	private String appendZeroToTimestamp(String timestamp) {
		if(timestamp.contains("T")) {
			String timeStr = timestamp.split("T")[1];			
			String[] timeParts = timeStr.split(":");			
			if(timeParts.length == 2) {
				timestamp = timestamp.substring(0, timestamp.indexOf("Z"));
				timestamp = timestamp + ":00Z";
			}			
		}
		return timestamp;
	}

	@Override
	public Map<String, List<TDMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime, String endTime,
			String appName, String org, long pid, String host, String timezoneId) {
		Map<String, List<TDMetrics>> map = new HashMap<String, List<TDMetrics>>();
		ResultSet rs = null;
		try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_PID_QUERY);) {
			startTime = appendZeroToTimestamp(startTime);
			endTime = appendZeroToTimestamp(endTime);
			
			pstmt.setObject(1, startTime);
			pstmt.setObject(2, endTime);
			pstmt.setString(3, appName);
			pstmt.setString(4, org);
			// The long pid is narrowed to int, so values beyond the int range wrap.
			pstmt.setInt(5, Long.valueOf(pid).intValue());
			rs = pstmt.executeQuery();
			while (rs.next()) {				
				String ts = rs.getString(6);
				// The group key is the text before the first space of the stored time_stamp, read
				// before timezone conversion. A row can therefore be grouped under a date that
				// differs from the date of its converted timestamp.
				final String dateString = ts.split(" ")[0];
				if (!map.containsKey(dateString)) {
					List<TDMetrics> tdList = new ArrayList<>();
					tdList.add(buildTDMetrics(rs, timezoneId));
					map.put(dateString, tdList);
				} else {
					List<TDMetrics> tdList = map.get(dateString);
					tdList.add(buildTDMetrics(rs, timezoneId));
				}			
			}
		} catch (Exception e) {
			s_logger.error("error while fetching the td metrics data " + ExceptionUtil.getDetails(e));
		}
		
		// Filtering happens after the query. Each day's list is replaced by its matching rows,
		// with both sides trimmed, and a day with no match stays in the map with an empty list.
		if (host != null) {
			for (Map.Entry<String, List<TDMetrics>> m : map.entrySet()) {
				List<TDMetrics> list = m.getValue();
			
				List<TDMetrics> hosts = new ArrayList<TDMetrics>();
				for (int i = 0; i < list.size(); i++) {
					TDMetrics tdMetrics = list.get(i);					
					if (tdMetrics.getHost().trim().equals(host.trim())) {
						hosts.add(tdMetrics);
					}
				}			
				map.put(m.getKey(), hosts);
			}
		}
		return map;
	}

	private TDMetrics buildTDMetrics(ResultSet rs, String timezone) throws SQLException, ParseException {
		TDMetrics tdMetrics;
		// A fresh formatter is made for each row because SimpleDateFormat instances are not
		// thread-safe.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The converted time must match "yyyy-MM-dd HH:mm:ss". Otherwise a ParseException ends the
		// caller's loop, and the caller keeps only the rows built so far.
		String localTime = TimeNormalizer.convertToLocalTime(rs.getString(6), timezone);
		
		// Column indices follow the SELECT order shared by all three queries.
		tdMetrics = new TDMetrics(
				rs.getString(1),	//id
				rs.getString(2),	//org
				rs.getString(3),	//host
				rs.getLong(4),		//processId
				rs.getString(5),		//processName
				new Date(simpleDateFormat.parse(localTime).getTime()),	//timeStamp
				rs.getString(7),	//timezoneId
				rs.getInt(8),		//runnable
				rs.getInt(9),		//timedWaiting
				rs.getInt(10), 		//waiting
				rs.getInt(11), 		//blockedThread
				rs.getInt(12), 		//terminated
				rs.getInt(13), 		//inNative
				rs.getInt(14), 		//thread_blocked
				rs.getInt(15), 		//unable_determine
				rs.getInt(15)); 	//threadsCount
		return tdMetrics;
	}	
	
	@Override
	public List<TDMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName,
			String org, String pid, String timezoneId) {
		List<TDMetrics> list = new ArrayList<TDMetrics>();
		ResultSet rs = null;
		try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(PROCESSID_APP_QUERY);) {
			startTime = appendZeroToTimestamp(startTime);
			endTime = appendZeroToTimestamp(endTime);
			
			pstmt.setObject(1, startTime);
			pstmt.setObject(2, endTime);
			
			pstmt.setString(3, appName);
			pstmt.setString(4, org);
			// pid is bound as a string here, while the grouping query binds it as an int.
			pstmt.setString(5, pid);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				list.add( buildTDMetrics(rs, timezoneId));
			}			
		} catch (Exception e) {
			// A failure partway through the rows still returns the rows added before it.
			s_logger.error("error while fetching the td metrics data " + ExceptionUtil.getDetails(e));
		}
		return list;
	}

}
