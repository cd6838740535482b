/*
 * Stores thread-state counts for one process sample in the td_metrics Postgres table and reads
 * them back by time window, app and process id. The insert builds its row from request parameters
 * and arguments. The three readers share one pattern: pad minute-only ISO timestamps to seconds,
 * bind them through GCMetricsPostgresSQLDAO.getTimeStamp, then turn each row into a TDMetrics with
 * buildTDMetrics, which shifts the stored time into the caller's zone. Each method opens and
 * closes its own connection and logs failures raised inside its try block instead of throwing, so
 * readers return whatever they collected before the error.
 */
package com.renvalor.ycrash.dao.m3.postgresEE;

import com.renvalor.framework.connector.PostgresDBCreator;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TDMetricsPostgresSQLDAO implements TDMetricsDAO {
	private static final Logger s_logger = LogManager.getLogger(TDMetricsPostgresSQLDAO.class);
	/**
	 * Fifteen placeholders bound by position in insertTDMetrics; the id is a fresh random UUID on
	 * each call.
	 */
	private static final String SQL = "INSERT INTO td_metrics(id, org, host, process_id, app, time_stamp, timezone_id, runnable, timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Half-open window, start inclusive and end exclusive, newest rows first.
	 */
	private static final String JVM_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, runnable, timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine FROM td_metrics WHERE time_stamp  >= ? AND time_stamp < ? and app=? and process_id=? ORDER BY time_stamp DESC";
	/**
	 * Closed window with both ends inclusive, further narrowed by org.
	 */
	private static final String PROCESSID_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, runnable, timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine FROM td_metrics WHERE time_stamp  >=  ? AND time_stamp <=  ? AND app=? and org=? and process_id=? ORDER BY time_stamp DESC";

	/**
	 * Same filter and order as PROCESSID_APP_QUERY; the grouping reader buckets its rows by day.
	 */
	private static final String GROUP_JVM_PID_QUERY =  "SELECT id, org, host, process_id, app, time_stamp, timezone_id, runnable, timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine FROM td_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? AND process_id=? ORDER BY time_stamp DESC";


	@Override
	public void insertTDMetrics(HttpServletRequest request, String ou, String hostPort, String processName, String processID, String[] timestamps, String timezoneID,
			int runnable, int waiting, int timedWaiting, int blocked, int newThreads, int inNative,	int terminated, int unableDetermine) {

		// Validation runs before the try block, so anything it throws reaches the caller rather
		// than the log.
		M3MetricsValidator.validateTDMetrics(processName, request.getParameter("de"), hostPort, processID, request.getParameter("ts"), timezoneID,
				runnable, timedWaiting, timedWaiting, blocked, terminated,	inNative, newThreads, unableDetermine);

		try (Connection connection = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(SQL) ) { 
			// A process name starting with a digit gets the ou and an underscore prepended, e.g.
			// "8080app" under ou "o1" becomes "o1_8080app". An empty name fails charAt(0) inside
			// the try, so the error is logged and nothing is inserted.
			if(Character.isDigit(processName.charAt(0))) {
				processName = ou+"_"+processName;
			}
			pstmt.setString(1, UUID.randomUUID().toString());
			pstmt.setString(2, ou);
			// The host column holds "de" alone, or "pod|de" when a pod parameter is present, e.g.
			// pod "p1" and de "h1" give "p1|h1".
			pstmt.setString(3, request.getParameter("pod") == null ? request.getParameter("de") :  request.getParameter("pod") + "|" + request.getParameter("de"));
			// processID must parse as a decimal int; a NumberFormatException is caught below and
			// the row is skipped.
			pstmt.setInt(4, Integer.parseInt(processID));
			pstmt.setString(5, processName);

			// Date and time parts are joined ISO-style with a T, then passed through the
			// validator's hyphen rewrite before conversion.
			String s = timestamps[0]+"T"+timestamps[1];
			s = M3MetricsValidator.replaceLastTwoHyphensWithColon(s);
			pstmt.setObject(6, GCMetricsPostgresSQLDAO.getTimeStamp(s));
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
		} catch (Exception e) {
			s_logger.error("error while inserting td metrics into postgres " + com.renvalor.util.ExceptionUtil.dbLogSanitization(com.renvalor.util.ExceptionUtil.getBriefDetails(e)));
		}

	}


	@Override
	public List<TDMetrics> selectAllByDurationJVMAndApp(String timeStamp, String jvm, String appName, String timezoneId){
		List<TDMetrics> list = new ArrayList<TDMetrics>();
		try (Connection connection = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(JVM_APP_QUERY) ) { 
			// Padding happens before both getTimeStamp and Instant.parse read the string.
			timeStamp = appendZeroToTimestamp(timeStamp);
			pstmt.setTimestamp(1, GCMetricsPostgresSQLDAO.getTimeStamp(timeStamp) );
			// The end bound is the start plus 24 hours, exclusive, so the query covers exactly one
			// day of samples.
			String endTime = Instant.parse(timeStamp).plus(1, ChronoUnit.DAYS).toString();
			pstmt.setObject(2, GCMetricsPostgresSQLDAO.getTimeStamp(endTime));

			pstmt.setString(3, appName);
			pstmt.setInt(4, Integer.parseInt(jvm));
			ResultSet rs = pstmt.executeQuery();
			while(rs.next()) {
				list.add(buildTDMetrics(rs, timezoneId));
			}
		} catch (Exception e) {
			s_logger.error("error while fetching the td metrics data selectAllByDurationJVMAndApp postgres " + com.renvalor.util.ExceptionUtil.dbLogSanitization(com.renvalor.util.ExceptionUtil.getBriefDetails(e)));
		}
		// Empty when no rows match or when any step in the try block failed.
		return list;

	}

	// Adds missing seconds to a "...THH:mmZ" timestamp, giving "...THH:mm:00Z"
	private String appendZeroToTimestamp(String timestamp) {
		// Only the part after the first T is checked. If it holds exactly one colon, everything
		// from the first Z on is cut and ":00Z" added, so "T10:15Z" becomes "T10:15:00Z". The
		// string must contain a Z for that cut. Times that already have seconds are returned
		// unchanged.
		if(timestamp.contains("T")  ) {
			String time = timestamp.split("T")[1];
			String[] split = time.split(":");
			if(split.length == 2) {
				timestamp = timestamp.substring(0, timestamp.indexOf("Z"));
				timestamp = timestamp+":00Z";	
			}
		}
		return timestamp;
	}

	@Override
	public Map<String, List<TDMetrics>> selectAllByDurationAndAppNameGroupByJVM(
			String startTime, String endTime, String appName, String org, long pid, String host, String timezoneId) {
		Map<String, List<TDMetrics>> map = new HashMap<String, List<TDMetrics>> ();
		ResultSet rs = null;
		try (Connection connection = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_PID_QUERY) ) { 

			startTime = appendZeroToTimestamp(startTime);
			endTime = appendZeroToTimestamp(endTime);

			pstmt.setTimestamp(1, GCMetricsPostgresSQLDAO.getTimeStamp(startTime));
			pstmt.setTimestamp(2, GCMetricsPostgresSQLDAO.getTimeStamp(endTime));
			pstmt.setString(3, appName);
			pstmt.setString(4, org);
			// The long pid is narrowed to int to match the column binding.
			pstmt.setInt(5, Long.valueOf(pid).intValue());
			rs = pstmt.executeQuery();
			while(rs.next()) {
				String ts = rs.getString(6);
				// The key is the text before the first space of the stored time_stamp. That is the
				// day as the database renders it, not the day in the caller's zone that
				// buildTDMetrics applies.
				String dateString = ts.split(" ")[0];

				// The first row of a day creates that day's list and later rows append to it, so
				// each list keeps the query's newest-first order.
				if(!map.containsKey(dateString)) {
					List<TDMetrics> tdList = new ArrayList<TDMetrics> ();
					TDMetrics tdMetrics = buildTDMetrics(rs, timezoneId);
					tdList.add(tdMetrics);
					map.put(dateString, tdList);
				} else {
					List<TDMetrics> tdList = map.get(dateString);
					TDMetrics tdMetrics = buildTDMetrics(rs, timezoneId);
					tdList.add(tdMetrics);
				}
			}
		} catch(Exception e) {
			s_logger.error("error while fetching the td metrics data selectAllByDurationAndAppNameGroupByJVM postgres" + com.renvalor.util.ExceptionUtil.dbLogSanitization(com.renvalor.util.ExceptionUtil.getBriefDetails(e)));
		}

		// Host filtering runs after the query. It replaces each day's list with the rows whose
		// trimmed host equals the trimmed argument, so days with no match stay as keys with empty
		// lists. Each put only replaces the value of an existing key, so the map's structure is
		// unchanged and the entry iterator stays valid.
		if(host != null) {
			Set<Entry<String, List<TDMetrics>>> entrySet = map.entrySet();
			Iterator<Entry<String, List<TDMetrics>>> iterator = entrySet.iterator();
			while(iterator.hasNext()) {
				Entry<String, List<TDMetrics>> m =  iterator.next();
				List<TDMetrics> list = m.getValue();
				List<TDMetrics> hosts = new ArrayList<TDMetrics>();
				for (int i=0 ; i < list.size(); i++) {					
					TDMetrics tdMetrics = list.get(i);
					if(tdMetrics.getHost().trim().equals(host.trim())) {
						hosts.add(tdMetrics);
					}
				}
				map.put(m.getKey(), hosts);
			}
		}
		return map;
	}

	/**
	 * Reads columns by position in the SELECT order. Column 6 is converted to the given zone by
	 * TimeNormalizer and parsed with the pattern in the JVM default zone into a Date. A new
	 * formatter is created on each call.
	 */
	private TDMetrics buildTDMetrics(ResultSet rs, String timezone) throws SQLException, ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String localTime = TimeNormalizer.convertToLocalTime(rs.getString(6), timezone);
		TDMetrics tdMetrics = new TDMetrics(rs.getString(1), rs.getString(2), rs.getString(3),
				rs.getLong(4), rs.getString(5), new Date(simpleDateFormat .parse(localTime).getTime()), rs.getString(7),
				rs.getInt(8), rs.getInt(9), rs.getInt(10), rs.getInt(11), 
				rs.getInt(12), rs.getInt(13), rs.getInt(14), rs.getInt(15), rs.getInt(15));
		return tdMetrics;
	}

	@Override
	public List<TDMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName,
			String org, String pid, String timezoneId) {
		List<TDMetrics> list = new ArrayList<TDMetrics>();
		ResultSet rs = null;
		try (Connection connection = PostgresDBCreator.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(PROCESSID_APP_QUERY) ) { 

			startTime = appendZeroToTimestamp(startTime);
			endTime = appendZeroToTimestamp(endTime);

			pstmt.setTimestamp(1, GCMetricsPostgresSQLDAO.getTimeStamp(startTime));
			pstmt.setTimestamp(2, GCMetricsPostgresSQLDAO.getTimeStamp(endTime));
			pstmt.setString(3, appName);
			pstmt.setString(4, org);
			// pid must parse as a decimal int, or the error is logged and the empty list returned.
			pstmt.setInt(5, Integer.parseInt(pid));
			rs = pstmt.executeQuery();
			while(rs.next()) {
				TDMetrics tdMetrics = buildTDMetrics(rs, timezoneId);
				list.add(tdMetrics);
			}
		} catch (Exception e) {
			s_logger.error("error while fetching the td metrics data selectAllByDurationAppNameAndPid postgres "  + com.renvalor.util.ExceptionUtil.dbLogSanitization(com.renvalor.util.ExceptionUtil.getBriefDetails(e)));
		}

		// Rows built before any failure are kept; otherwise empty.
		return list;
	}



}
