/*
 * Reads and writes garbage-collection metrics in the gc_metrics table of an MSSQL database.
 * insertGCMetrics validates one sample and writes it as a row. The query methods normalize their
 * time bounds with appendZeroToTimestamp, bind them to one of the fixed SELECT strings and turn
 * each row into a GCMetrics through buildGcMetrics. Every method opens its own connection from the
 * MSSQLDBCreater singleton and closes it with try-with-resources. Exceptions inside the try are
 * logged and swallowed, so callers get an empty or partly filled result instead of an error.
 */
package com.renvalor.ycrash.dao.m3.mssql;

import com.renvalor.framework.connector.MSSQLDBCreater;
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

public class GCMetricsMSSQLDAO implements GCMetricsDAO{
	private static final Logger s_logger = LogManager.getLogger(GCMetricsMSSQLDAO.class);
	
	/**
	 * The placeholder order here matches setter indices 1 to 10 in insertGCMetrics, so a column
	 * added here needs its setter renumbered to match.
	 */
	private static final String SQL = "INSERT INTO gc_metrics(id, org, host, process_id, app, time_stamp, timezone_id, throughput, pause_time, object_creation_rate) VALUES(?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Every row-returning query lists its columns in this same order, because buildGcMetrics and
	 * selectAllJVmsByAppAndOrg read them by position (5 is time_stamp, 9 is timezone_id, 10 is
	 * process_id). The end bound here is exclusive.
	 */
	private static final String APP_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate,timezone_id,process_id FROM gc_metrics "
			+ "WHERE time_stamp  >= ? AND time_stamp < ? AND app = ? AND org = ? ORDER BY time_stamp DESC";

	private static final String APP_HOST_QUERY = "select id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id,process_id FROM gc_metrics WHERE time_stamp  >=  ? AND time_stamp < ? AND app=? AND org=? AND host =? ORDER BY time_stamp DESC";
	
	/**
	 * Unlike APP_QUERY and APP_HOST_QUERY, both bounds here are inclusive.
	 */
	private static final String PROCESSID_APP_QUERY ="SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate,timezone_id,process_id "
			+ "FROM gc_metrics WHERE time_stamp  >=  ? AND time_stamp <=  ? AND app=? and org=?"
			+ " and process_id=? ORDER BY time_stamp DESC";
		
	private static final String GROUP_JVM_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id "
			+ "FROM gc_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? ORDER BY time_stamp DESC";
	
	private static final String GROUP_JVM_PID_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id "
			+ "FROM gc_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? AND process_id=? ORDER BY time_stamp DESC";
	
	private static final String UNIQUE_APP_QUERY = "SELECT DISTINCT app AS app FROM gc_metrics";
	
	private static final String UNIQUE_APP_WITHIN_72_HOURS = "SELECT DISTINCT app AS app FROM gc_metrics WHERE timestamp BETWEEN ? AND ?;";
	
	private static final String APP_ORG_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate,timezone_id,process_id FROM gc_metrics "			
			+ "WHERE app = ? AND org = ? ORDER BY time_stamp DESC";
	
	/**
	 * Newest first, so the first row that selectOneTimeZoneIDBasedOnOrg reads is the latest sample
	 * for the org.
	 */
	private static final String TIMEZONE_QUERY =  "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id "
			+ "FROM gc_metrics WHERE org = ? ORDER BY time_stamp DESC";

	
	@Override
	public void insertGCMetrics(String hostPort, String ou, String[] timestamps, String timezoneID,
			HttpServletRequest request, String processName, String processID, float throughput, float pauseTime,
			String objectCreationRate) {
		
		// Validation runs before the try block, so anything the validator throws reaches the
		// caller instead of being logged here.
		M3MetricsValidator.validateGCMetrics(processName, request.getParameter("de"), processID, request.getParameter("ts"), timezoneID, throughput + "", pauseTime + "", objectCreationRate);
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection(); PreparedStatement pstmt = connection.prepareStatement(SQL)){
			// A process name that starts with a digit gets the org as a prefix, so "9app" under
			// org "org1" is stored as "org1_9app". An empty name throws here, and the catch below
			// logs it, so no row is written.
			if(Character.isDigit(processName.charAt(0))) {

	        	processName = ou + "_" + processName;

	        }
			pstmt.setString(1, UUID.randomUUID().toString());
			pstmt.setString(2, ou);
			// The pod parameter, when present, is joined to the device name, so pod "p1" and de
			// "node1" give "p1|node1". Without a pod the host is just "node1".
			String host = request.getParameter("pod")==null?request.getParameter("de"):request.getParameter("pod")+"|"+request.getParameter("de");
			pstmt.setString(3, host);
			// A non-numeric processID throws NumberFormatException, which skips the insert and is
			// only logged.
			pstmt.setInt(4, Integer.parseInt(processID));
			pstmt.setString(5, processName);
			// The date part and the time part are joined with 'T' into one date-time string before
			// they are normalized and bound.
			String timeStamp = timestamps[0] + "T" + timestamps[1];
			timeStamp = M3MetricsValidator.replaceLastTwoHyphensWithColon(timeStamp);
			pstmt.setObject(6, timeStamp);
			// The timezone ID arrives Base64-encoded and is stored decoded, so readers of column 9
			// get plain text.
			pstmt.setString(7,	CodecUtil.base64Decode(timezoneID));
			pstmt.setFloat(8, throughput);
			pstmt.setFloat(9, pauseTime);
			pstmt.setString(10, objectCreationRate);


			
			pstmt.executeUpdate();
			s_logger.info("inserted gc metrics data");
		
		} catch (Exception e) {
            s_logger.error("error while inserting gc matrics in mssql " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public List<GCMetrics> selectAllByDurationAndAppName(String timestamp, String appName, String org) {
		List<GCMetrics> list = new ArrayList<>();
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(APP_QUERY);){
							
				// The window starts at the given instant and ends exactly one day later,
				// exclusive. A timestamp carrying an offset or 'Z' fails LocalDateTime.parse, and
				// the method returns an empty list.
				timestamp = appendZeroToTimestamp(timestamp);
				pstmt.setObject(1, timestamp);
				// LocalDateTime.toString omits zero seconds, so a start of "T10:15:00" yields an
				// end that prints as "T10:15".
				String endTime = LocalDateTime.parse(timestamp).plusDays(1).toString();
				pstmt.setObject(2, endTime);
				
				pstmt.setString(3, appName);
				pstmt.setString(4, org);
				ResultSet rs = pstmt.executeQuery();			
				while (rs.next()) {
					list.add(buildGcMetrics(rs, ""));
				}
			

		} catch (Exception e) {
             s_logger.error("error while fetching the gc metrics data selectAllByDurationAndAppName mssql" + ExceptionUtil.getDetails(e));
		}
		return list;
	}

	/**
	 * Both bounds are inclusive and are not moved. Rows are bucketed by the date part of the
	 * stored timestamp, and the host filter is applied afterwards in memory rather than in SQL.
	 */
	@Override
	public Map<String, List<GCMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime,
			String endTime, String appName, String org, long pid, String host) {
		Map<String, List<GCMetrics>> map = new HashMap<>();
		ResultSet rs = null;
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_PID_QUERY)){
			startTime = appendZeroToTimestamp(startTime);
			endTime = appendZeroToTimestamp(endTime);
			pstmt.setObject(1, startTime);
			pstmt.setObject(2, endTime);
			pstmt.setString(3, appName);
			pstmt.setString(4, org);
			// The long pid is narrowed to int, so a value outside the int range wraps before it is
			// bound.
			pstmt.setInt(5, Long.valueOf(pid).intValue());
			rs = pstmt.executeQuery();
			while(rs.next()) {
				// The date key assumes the driver returns the timestamp as text with a space
				// between date and time. Text with no space would be used whole as the key.
				String ts = rs.getString(5);
				// group by the date part of the timestamp
				String dateString = ts.split(" ")[0];
				if (!map.containsKey(dateString)) {
					List<GCMetrics> gcList = new ArrayList<>();
					gcList.add(buildGcMetrics(rs, ""));
					map.put(dateString, gcList);
				} else {
					List<GCMetrics> gcList = map.get(dateString);
					gcList.add(buildGcMetrics(rs, ""));
				}
			}
           
		} catch (Exception e) {
              s_logger.error("error while fetching the gc metrics data  selectAllByDurationAndAppNameGroupByJVM mssql" + ExceptionUtil.getDetails(e));
		}
        // Filtering replaces each day's list with only the rows for that host. Days with no match
        // stay in the map as empty lists. Replacing a value for an existing key is not a
        // structural change, so the iteration is not disturbed.
        if (host != null) {
            for (Map.Entry<String, List<GCMetrics>> entry : map.entrySet()) {
              List<GCMetrics> list = entry.getValue();
              List<GCMetrics> hosts = new ArrayList<>();
              for (int i = 0; i < list.size(); i++) {
                GCMetrics gcMetrics = list.get(i);
                if (gcMetrics.getHost().equals(host))
                  hosts.add(gcMetrics); 
            } 
                map.put(entry.getKey(), hosts);
        	}
        }
		return map;
   }


	@Override
	public List<GCMetrics> selectAllByDurationAppNameAndHost(String startTime, String endTime,
			String appName,String org, String host) {
		List<GCMetrics> list = new ArrayList<>();
		ResultSet rs = null;
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(APP_HOST_QUERY)){
				startTime = appendZeroToTimestamp(startTime);
				endTime = appendZeroToTimestamp(endTime);
				// A timestamp with a trailing 'Z' is parsed as an Instant, any other as a local
				// date-time. The end moves forward one day and is exclusive in APP_HOST_QUERY.
				endTime = endTime.endsWith("Z") ? Instant.parse(endTime).plus(1, ChronoUnit.DAYS).toString()
						: LocalDateTime.parse(endTime).plusDays(1).toString();
				// The start is bound unchanged apart from the added seconds. Only the end was
				// shifted above.
				pstmt.setObject(1, startTime);
				pstmt.setObject(2, endTime);
				pstmt.setString(3, appName);
				pstmt.setString(4, org);
                pstmt.setString(5, host);

				rs = pstmt.executeQuery();
				while (rs.next()) {
					list.add(buildGcMetrics(rs, ""));
				}

		} catch (Exception e) {
               s_logger.error("error while fetching the gc metrics data selectAllByDurationAppNameAndHost mssql " + ExceptionUtil.getDetails(e));
		}
		return list;
	}
	
	/**
	 * This is the only reader that passes the caller's timezoneId to buildGcMetrics. The others
	 * pass an empty string. The bounds are inclusive and not shifted, and the pid is bound as a
	 * string.
	 */
	@Override
	public List<GCMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName,
			String org, String pid, String timezoneId){
		List<GCMetrics> list = new ArrayList<>();
		ResultSet rs = null;
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(PROCESSID_APP_QUERY)) {
			startTime = appendZeroToTimestamp(startTime);
			endTime = appendZeroToTimestamp(endTime);
			pstmt.setObject(1, startTime);
			pstmt.setObject(2, endTime);
			pstmt.setString(3, appName);
			pstmt.setString(4, org);
			pstmt.setString(5, pid);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				list.add(buildGcMetrics(rs, timezoneId));
			}
		} catch(Exception e) {
			s_logger.error("error while fetching the gc metrics data selectAllByDurationAppNameAndPid mssql " + ExceptionUtil.getDetails(e));
		}
		return list;
	}
	
	//	Appends 0 seconds to the time if it does not consist seconds
	private String appendZeroToTimestamp(String timestamp) {
		// Only strings containing 'T' are touched. "T10:15" splits into two parts and becomes
		// "T10:15:00", while "T10:15:30" has three parts and stays as it is. A date without 'T' is
		// returned unchanged. A null input throws, which the calling try block catches.
		if(timestamp.contains("T")) {
			String[] colons = timestamp.split("T")[1].split(":");
			if(colons.length == 2) {
				timestamp = timestamp + ":00";
			}
		}
		return timestamp;
	}
	
	/**
	 * Columns are read by position, so the queries must keep their column order. The stored time
	 * is converted by TimeNormalizer using timezoneId and then parsed as "yyyy-MM-dd HH:mm:ss". A
	 * ParseException propagates to the caller's catch and ends the read, so earlier rows are kept
	 * and later ones are lost. The fourth constructor argument is the constant 0L, not column 10.
	 * A new SimpleDateFormat is built on each call because that class is not thread-safe.
	 */
	private GCMetrics buildGcMetrics(ResultSet rs,String timezoneId) throws SQLException, ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String localTime = TimeNormalizer.convertToLocalTime(rs.getString(5), timezoneId);
		s_logger.info("localTime in buildGCMetrics->"+ localTime);
		return new GCMetrics(rs.getString(1),
				rs.getString(2),
				rs.getString(3),
				0L, 
				rs.getString(4),
				new Date(simpleDateFormat.parse(localTime).getTime()),
				rs.getString(9),
				rs.getDouble(6),
				rs.getDouble(7),
				rs.getString(8));
	}
	
	@Override
	public List<String> selectAllUniqueAppNames() {
		List<String> list = new ArrayList<>();
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(UNIQUE_APP_QUERY)) {
			ResultSet rs = pstmt.executeQuery();						
			while (rs.next()) {
				list.add(rs.getString(1));
			}
		} catch (Exception e) {
            s_logger.error("error while fetching the gc metrics data selectAllUniqueAppNames mssql" + ExceptionUtil.getDetails(e));
		}
		return list;
	}
	
	
	@Override
	public List<GCMetrics> selectAllByDurationAndAppNameAndOrg(String app,String org, boolean status) {
		List<GCMetrics> list = new ArrayList<>();
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(APP_ORG_QUERY)) {
			pstmt.setString(1, app);
			pstmt.setString(2, org);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				list.add(buildGcMetrics(rs, ""));
			}
		}catch (Exception e) {
			s_logger.error("error while fetching the GC metrics data selectAllByDurationAndAppNameAndOrg mssql "+  ExceptionUtil.getDetails(e));
		}
		return list;
	}
	
	/**
	 * Hyphens are normalized and seconds are added to both bounds, then the end moves forward one
	 * day. GROUP_JVM_QUERY treats that end as inclusive. Each row becomes a "host-pid" key, so
	 * host "node1" with pid 4321 gives "node1-4321". Duplicates are dropped, and the list keeps
	 * the order in which keys first appear, newest first.
	 */
	public List<String> selectAllJVmsByAppAndOrg(String startTime, String endTime, String appName, String org){
		ResultSet rs = null;
		List<String> list = new ArrayList<>();
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_QUERY)) {
			startTime = M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime);
			endTime = M3MetricsValidator.replaceLastTwoHyphensWithColon(endTime);
			startTime = appendZeroToTimestamp(startTime);
			endTime = appendZeroToTimestamp(endTime);
			endTime = LocalDateTime.parse(endTime).plusDays(1).toString();
			pstmt.setObject(1, startTime);
			pstmt.setObject(2, endTime);
			pstmt.setString(3, extractAppName(appName));
			pstmt.setString(4, org);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String jvm = rs.getString(3) + "-" + rs.getLong(10);
				// list.contains is a linear scan, so deduplication cost grows with the square of
				// the number of rows.
				if(!list.contains(jvm))
					list.add(jvm);
			}
		} catch (Exception e) {
			s_logger.error("error while fetching the gc metrics data selectAllJVmsByAppAndOrg mssql "+  ExceptionUtil.getDetails(e));
		}
		return list;
	}
	
	private String extractAppName(String appName) {
		// "a-b" gives "a" and "x-a-b" gives "a". Four or more parts, or no hyphen, return the
		// input unchanged. Because split drops trailing empty strings, "a-" gives one part and is
		// also returned unchanged.
		if(appName.contains("-")) {
			String[] app = appName.split("-");
			if(app.length == 2)
				return app[0];
			if(app.length == 3)
				return app[1];
		}
		return appName;
	}
	
	@Override
	public List<String> selectOneTimeZoneIDBasedOnOrg(String org) {
		List<String> list = new ArrayList<>();
		try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
				PreparedStatement pstmt = connection.prepareStatement(TIMEZONE_QUERY)) {
			pstmt.setString(1, org);
			ResultSet rs = pstmt.executeQuery();
			// Only the newest row is read, so the list holds at most one timezone ID, in the
			// decoded form written by insertGCMetrics. It is empty when the org has no rows or the
			// query fails.
			if (rs.next()) {
				list.add(rs.getString(9));
			}
			
		} catch (Exception e) {
			s_logger.error("error while fetching the timezone id from gc metrics selectOneTimeZoneIDBasedOnOrg"+  ExceptionUtil.getDetails(e));
		}
		return list;
	}
	
}
