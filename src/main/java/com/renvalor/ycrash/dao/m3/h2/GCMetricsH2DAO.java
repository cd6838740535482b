/*
 * Stores and reads garbage-collection metrics (throughput, pause time, object creation rate) in
 * the H2 table gc_metrics. Each public method takes its own connection from the H2DBCreatorCore
 * singleton and binds its arguments to one of the SQL constants below. Read methods run every row
 * through buildGcMetrics, which turns the stored time_stamp into a Date after local-time
 * conversion. Time arguments arrive as strings and pass through appendZeroToTimestamp before
 * binding. Errors inside the connection block are logged and swallowed, so callers get an empty or
 * partly filled result instead of an exception.
 */
package com.renvalor.ycrash.dao.m3.h2;

import com.renvalor.framework.db.H2DBCreatorCore;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.GCMetricsDAO;
import com.renvalor.ycrash.dao.m3.M3MetricsValidator;
import com.renvalor.ycrash.entity.m3.GCMetrics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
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

public class GCMetricsH2DAO implements GCMetricsDAO{

	private static final Logger s_logger = LogManager.getLogger(GCMetricsH2DAO.class);
	
	/**
	 * Parameter order follows the column list: generated id, org, host, pid, app, timestamp,
	 * timezone id, then the three metric values.
	 */
	private static final String SQL = "INSERT INTO gc_metrics(id, org, host, process_id, app, time_stamp, timezone_id, throughput, pause_time, object_creation_rate) VALUES(?,?,?,?,?,?,?,?,?,?)";
	/**
	 * The start bound is inclusive and the end bound exclusive, so a one-day window that starts at
	 * midnight does not also pick up rows from the next midnight.
	 */
	private static final String APP_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate,timezone_id,process_id FROM gc_metrics WHERE time_stamp  >= ? AND time_stamp < ? AND app = ? AND org = ? ORDER BY time_stamp DESC";
	private static final String APP_HOST_QUERY = "select id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id,process_id FROM gc_metrics WHERE time_stamp  >=  ? AND time_stamp < ? AND app=? AND org=? AND host =? ORDER BY time_stamp DESC";
	/**
	 * Unlike APP_QUERY and APP_HOST_QUERY, both bounds here are inclusive.
	 */
	private static final String PROCESSID_APP_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate,timezone_id,process_id FROM gc_metrics WHERE time_stamp  >=  ? AND time_stamp <=  ? AND app=? and org=? and process_id=? ORDER BY time_stamp DESC";
	private static final String GROUP_JVM_PID_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id FROM gc_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? AND process_id=? ORDER BY time_stamp DESC";
	private static final String UNIQUE_APP_QUERY = "SELECT DISTINCT app AS app FROM gc_metrics";
	private static final String UNIQUE_APP_WITHIN_72_HOURS = "SELECT DISTINCT app AS app FROM gc_metrics WHERE timestamp BETWEEN ? AND ?;";
	/**
	 * No time range applies here, so every row of the app in the org is returned, newest first.
	 */
	private static final String APP_ORG_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate,timezone_id,process_id FROM gc_metrics WHERE app = ? AND org = ? ORDER BY time_stamp DESC";
	private static final String TIMEZONE_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id FROM gc_metrics WHERE org = ? ORDER BY time_stamp DESC";
	
	@Override
	public void insertGCMetrics(String hostPort, String ou, String[] timestamp,String utcOffsetAfter,HttpServletRequest request,String appName, String processId, float throughput,float pauseTime, String objectCreationRate) {
		
		// Validation runs before the try block, so anything the validator throws reaches the
		// caller instead of being logged below.
		M3MetricsValidator.validateGCMetrics(appName,request.getParameter("de"),processId, request.getParameter("ts"), utcOffsetAfter,throughput+"", pauseTime+"", objectCreationRate);
		
		try(Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
			try(PreparedStatement pstmt = connection.prepareStatement(SQL);) {
				// An app name that starts with a digit gets the org as a prefix; for example, ou
				// "org1" and app "9app" store as "org1_9app".
				if (Character.isDigit(appName.charAt(0))) {
					appName = ou + "_" + appName;
				}
				pstmt.setString(1, UUID.randomUUID().toString());
				pstmt.setString(2, ou);
				// With a "pod" parameter the host is stored as "pod|de"; without one it is just
				// the "de" parameter.
				String host = request.getParameter("pod") == null ? request.getParameter("de") : request.getParameter("pod")+"|"+request.getParameter("de");
				pstmt.setString(3, host);
				pstmt.setInt(4, Integer.parseInt(processId));
				pstmt.setString(5, appName);
				
				// Date and time parts are joined into an ISO-style value with a "T" before the
				// validator helper reshapes it and the string is bound to the timestamp column.
				String s = timestamp[0] + "T" + timestamp[1];
				s = M3MetricsValidator.replaceLastTwoHyphensWithColon(s);
				pstmt.setObject(6, s );
				
				// setting timezone_id of client
				pstmt.setString(7, CodecUtil.base64Decode(utcOffsetAfter));
				
				pstmt.setFloat(8, throughput);
				pstmt.setFloat(9, pauseTime);
				pstmt.setString(10, objectCreationRate);
				
				pstmt.executeUpdate();
				s_logger.info("inserted gc metrics data");
			}
		} catch (Exception e) {
			s_logger.error("error while inserting gc matrics in h2 "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
	}

	@Override
	public List<GCMetrics> selectAllByDurationAndAppName(String fromTimestamp, String appName, String opName) {
		List<GCMetrics> list = new ArrayList<GCMetrics>();
		try(Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
			try(PreparedStatement pstmt = connection.prepareStatement(APP_QUERY);) {
				// Seconds are added first because LocalDateTime.parse on the next line needs an
				// ISO date-time with a "T"; any other form throws, is logged, and leaves the list
				// empty.
				fromTimestamp=appendZeroToTimestamp(fromTimestamp);
				pstmt.setObject(1, fromTimestamp);
				// The window always spans exactly one day from the start; for a start of T00:00
				// the exclusive end is T00:00 on the following date.
				String endDate = LocalDateTime.parse(fromTimestamp).plusDays(1).toString();
				pstmt.setObject(2, endDate);
				pstmt.setString(3, appName);
				pstmt.setString(4, opName);
				try(ResultSet rs = pstmt.executeQuery()) {
					while(rs.next()) {
						list.add(buildGcMetrics(rs,""));
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("error while fetching the gc metrics data "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		return list;
	}
	
		 
	/**
	 * @param host when not null, only the entries of this host are kept
	 * @return metrics grouped by date
	 */
	@Override
	public Map<String, List<GCMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTimestamp, String endTimestamp, String appName, String opName,long pid,String host){
		Map<String,List<GCMetrics>> map = new HashMap<>();
		ResultSet rs=null;
		try(Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
			try(PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_PID_QUERY);) {
				startTimestamp=appendZeroToTimestamp(startTimestamp);
				endTimestamp=appendZeroToTimestamp(endTimestamp);
				pstmt.setObject(1, startTimestamp);
				pstmt.setObject(2, endTimestamp);
				pstmt.setString(3, appName);
				pstmt.setString(4, opName);
				// The long pid is narrowed to int to match the integer process_id column set by
				// insertGCMetrics.
				pstmt.setInt(5, (int) pid);
				rs =pstmt.executeQuery();
					while(rs.next()){
						String ts =rs.getString(5);
						// Rows are keyed by the text before the first space of the stored
						// timestamp, which is its date part. Because rows arrive newest first,
						// each day's list also runs newest first.
						String dateString= ts.split(" ")[0];
						if(!map.containsKey(dateString)) {
							List<GCMetrics> gcList = new ArrayList<>();
							gcList.add(buildGcMetrics(rs,""));
							map.put(dateString, gcList);
						}else {
							List<GCMetrics> gcList = map.get(dateString);
							gcList.add(buildGcMetrics(rs,""));
						}
					}
			}
		} catch (Exception e) {
			s_logger.error("error while fetching the gc metrics data "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		// The host filter runs in memory after the query, so a date with no row for that host
		// stays in the map with an empty list.
		if(host != null) {
			for(Map.Entry<String, List<GCMetrics>> m: map.entrySet() ) {
				List<GCMetrics> list = m.getValue();
				List<GCMetrics> hosts = new ArrayList<>();
				for(int i=0;i<list.size();i++) {
					GCMetrics gcMetrics = list.get(i);
					if(gcMetrics.getHost().equals(host)) {
						hosts.add(gcMetrics);
					}
				}
				// Replacing the value of an existing key does not change the map's structure, so
				// the iteration above can continue.
				map.put(m.getKey(), hosts);
			}
		}
		return map;
	}
	
	
	
	@Override
	public List<GCMetrics> selectAllByDurationAppNameAndHost(String startTimestamp, String endTimestamp, String appName, String opName,String host) {
		List<GCMetrics> list = new ArrayList<GCMetrics>();
		ResultSet rs = null;
		try(Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
			try(PreparedStatement pstmt = connection.prepareStatement(APP_HOST_QUERY);) {
				startTimestamp=appendZeroToTimestamp(startTimestamp);
				endTimestamp=appendZeroToTimestamp(endTimestamp);
				// Moving the exclusive bound one day on makes the whole end day count. An end with
				// a trailing "Z" is parsed as an Instant, any other as a local date-time.
				endTimestamp = endTimestamp.endsWith("Z") ? Instant.parse(endTimestamp).plus(1, ChronoUnit.DAYS).toString()
						: LocalDateTime.parse(endTimestamp).plusDays(1).toString();
				// The start is inclusive and the shifted end exclusive; for an end of T10:00 the
				// bound becomes T10:00 on the following date, which keeps every row of the end
				// day.
				pstmt.setObject(1, startTimestamp);
				pstmt.setObject(2, endTimestamp);
				pstmt.setString(3, appName);
				pstmt.setString(4, opName);
				pstmt.setString(5, host);
				rs = pstmt.executeQuery();
				while(rs.next()){
					list.add(buildGcMetrics(rs,""));
				}
			}
		} catch (Exception e) {
			s_logger.error("error while fetching the gc metrics data "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		return list;
	}

	@Override
	public List<GCMetrics> selectAllByDurationAppNameAndPid(String startTimestamp, String endTimestamp, String appName, String opName, String pid,String timezoneId) {
		List<GCMetrics> list = new ArrayList<GCMetrics>();
		ResultSet rs = null;
		try(Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
			try(PreparedStatement pstmt = connection.prepareStatement(PROCESSID_APP_QUERY);) {
				startTimestamp=appendZeroToTimestamp(startTimestamp);
				endTimestamp=appendZeroToTimestamp(endTimestamp);
				pstmt.setObject(1, startTimestamp);
				// Both bounds bind as given with no one-day shift, and PROCESSID_APP_QUERY keeps
				// both ends inclusive.
				pstmt.setObject(2, endTimestamp);
				pstmt.setString(3, appName);
				pstmt.setString(4, opName);
				pstmt.setString(5, pid);
				
				rs= pstmt.executeQuery();
				while(rs.next()){
					// Only this method passes a caller-supplied time zone, so its timestamps come
					// back converted to that zone. The other read methods pass an empty zone.
					list.add(buildGcMetrics(rs,timezoneId));
				}
				
			}
		} catch (Exception e) {
			s_logger.error("error while fetching the gc metrics data "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		return list;
	}

	/**
	 * Adds missing seconds to an ISO date-time. For example, a value ending in T10:15 splits into
	 * two parts on ":" and becomes T10:15:00. T10:15:30 gives three parts and is returned
	 * unchanged, as is any value without a "T".
	 */
	private String appendZeroToTimestamp(String timestamp) {
		if(timestamp.contains("T")) {
			String[] colons = timestamp.split("T")[1].split(":");
			if(colons.length==2) {
				timestamp=timestamp+":00";
			}
		}
		return timestamp;
	}
	 
	/**
	 * Column indexes follow the shared SELECT order: id, org, host, app, time_stamp, throughput,
	 * pause_time, object_creation_rate, timezone_id, process_id. A converted time that does not
	 * match yyyy-MM-dd HH:mm:ss throws ParseException. That ends the caller's loop, so the caller
	 * keeps only the rows read before it.
	 */
	private GCMetrics buildGcMetrics(ResultSet rs,String timezoneID) throws SQLException, ParseException {
		// A new formatter is made for each row because SimpleDateFormat is not thread-safe.
		SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String localTime = TimeNormalizer.convertToLocalTime(rs.getString(5),timezoneID);
		s_logger.info("localTime in buildGCMetrics->"+localTime);
		GCMetrics gcMetrics = new GCMetrics(rs.getString(1), rs.getString(2),rs.getString(3), 0L,rs.getString(4),new Date(simpleDateFormat.parse(localTime).getTime()),rs.getString(9),rs.getDouble(6),rs.getDouble(7), rs.getString(8));
		return gcMetrics;
	}


	@Override
	public List<String> selectAllUniqueAppNames() {
		List<String> list= new ArrayList<>();
		
		try(Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
			try(PreparedStatement pstmt = connection.prepareStatement(UNIQUE_APP_QUERY);) {
				try(ResultSet rs = pstmt.executeQuery();) {
					while(rs.next()) {
						// The names are distinct across all orgs, since UNIQUE_APP_QUERY has no
						// WHERE clause.
						list.add(rs.getString(1));
					}
				}
			}
		}catch (Exception e) {
			s_logger.error("error while fetching the gc metrics data "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		return list; 
	}

	@Override
	public List<GCMetrics> selectAllByDurationAndAppNameAndOrg(String appName, String org, boolean status) {
		List<GCMetrics> list= new ArrayList<>();
		
		try(Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
			try(PreparedStatement pstmt = connection.prepareStatement(APP_ORG_QUERY);) {
				pstmt.setString(1, appName);
				pstmt.setString(2, org);
				
				try(ResultSet rs = pstmt.executeQuery();) {
					while(rs.next()) {
						list.add(buildGcMetrics(rs,""));
					}
				}
			}
		}catch (Exception e) {
			s_logger.error("error while fetching the GC metrics data "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		return list; 
	}

	@Override
	public List<String> selectOneTimeZoneIDBasedOnOrg(String org) {
		List<String> list= new ArrayList<>();
		
		try(Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
			try(PreparedStatement pstmt = connection.prepareStatement(TIMEZONE_QUERY);) {
				pstmt.setString(1, org);
				
				try(ResultSet rs = pstmt.executeQuery();) {
					// Only the first row is read, and since TIMEZONE_QUERY sorts newest first, the
					// list holds the most recent timezone id for the org. It is empty when the org
					// has no rows.
					if(rs.next()) {
						list.add(rs.getString(9));
					}
				}
			}
		}catch (Exception e) {
			s_logger.error("error while fetching the timezone id from gc metrics "+ ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
		return list; 
	}
	
}
