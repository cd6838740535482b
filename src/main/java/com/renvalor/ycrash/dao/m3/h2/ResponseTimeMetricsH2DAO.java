/*
 * Stores response-time samples in the H2 table response_time_metrics and reads them back for an
 * app and org, optionally narrowed to one process and host. insert builds a row from request
 * parameters and split timestamp strings; the select methods turn hyphenated time strings into
 * LocalDateTime bounds, query newest first, and map each row through buildRTMetrics. Each call
 * opens its own connection from the H2DBCreatorCore singleton and closes it through
 * try-with-resources. Failures are logged and swallowed, so callers get an empty or partial list,
 * false, or a silent no-op instead of an exception.
 */
package com.renvalor.ycrash.dao.m3.h2;

import com.renvalor.framework.db.H2DBCreatorCore;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.M3MetricsValidator;
import com.renvalor.ycrash.dao.m3.ResponseTimeMetricsDAO;
import com.renvalor.ycrash.entity.m3.ResponseTimeMetrics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponseTimeMetricsH2DAO implements ResponseTimeMetricsDAO {

    private static final Logger s_logger = LogManager.getLogger(ResponseTimeMetricsH2DAO.class);

    /**
     * Placeholders 1 to 8 follow this column list, and insert binds them in the same order, with a
     * fresh random UUID as id.
     */
    private static final String SQL = "INSERT INTO response_time_metrics(id, org, host, process_id, app, time_stamp, timezone_id, response_time) VALUES(?,?,?,?,?,?,?,?)";
    /**
     * Both time bounds are inclusive.
     */
    private static final String SELECT_BY_APPNAME_ORG = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, response_time FROM response_time_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? ORDER BY time_stamp DESC";
    private static final String SELECT_BY_PID_HOST = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, response_time FROM response_time_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? AND process_id = ? AND host = ? ORDER BY time_stamp DESC";
    /**
     * EXISTS returns exactly one boolean row: true when the table holds any row at all.
     */
    private static final String SELECT_ATLEAST_ONE_ROW = "SELECT EXISTS (SELECT 1 FROM response_time_metrics);";
    private static final String DELETE_ALL = "DELETE FROM response_time_metrics;";
    @Override
    public void insert(String org, String[] timestamps, String timezoneID, HttpServletRequest request, String processName, String processID, float responseTime) {
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(SQL)) {
                pstmt.setString(1, UUID.randomUUID().toString());
                pstmt.setString(2, org);
                // Without a pod parameter the host is the de value alone; with one it is "pod|de",
                // so pod=web-1 and de=node7 give "web-1|node7", the form a host filter must later
                // match.
                String host = request.getParameter("pod") == null ? request.getParameter("de") : request.getParameter("pod") + "|" + request.getParameter("de");
                pstmt.setString(3, host);
                // A non-numeric processID throws NumberFormatException, which the catch below
                // logs, so no row is written.
                pstmt.setInt(4, Integer.parseInt(processID));
                pstmt.setString(5, processName);
                // timestamps[0] holds the date part and timestamps[1] the time part, joined
                // ISO-style with a T before the validator rewrites the separators.
                String dateTime = timestamps[0] + "T" + timestamps[1];
                dateTime = M3MetricsValidator.replaceLastTwoHyphensWithColon(dateTime);
                pstmt.setObject(6,  dateTime);
                // The timezone ID arrives base64-encoded and is stored decoded.
                pstmt.setString(7, CodecUtil.base64Decode(timezoneID));
                pstmt.setFloat(8, responseTime);
                pstmt.executeUpdate();
                s_logger.info("inserted response time data");
            }
        } catch (Exception e) {
            s_logger.error("Failed to insert into response_time_metrics: " + ExceptionUtil.getDetails(e));
        }
    }

	@Override
	public List<ResponseTimeMetrics> selectAllByDurationAndAppNameAndOrg(String app, String org, String timestamp, String timezoneId) {
		List<ResponseTimeMetrics> rtMetrics = new ArrayList<ResponseTimeMetrics>();
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(SELECT_BY_APPNAME_ORG)){
            	// Only the part after the T has its hyphens replaced, so a time part "10-15-30"
            	// becomes "10:15:30" while the date keeps its hyphens. Input without a T fails on
            	// dateTime[1] and yields an empty list.
            	String[] dateTime = timestamp.split("T");
            	timestamp = dateTime[0] + "T" + dateTime[1].replace("-", ":");
                // The window spans the 30 minutes ending at the given time. A time of 10:15:30
                // selects rows from 09:45:30 through 10:15:30.
                pstmt.setObject(1, LocalDateTime.parse(timestamp).minusMinutes(30));
                pstmt.setObject(2, LocalDateTime.parse(timestamp));
                pstmt.setString(3, app);
                pstmt.setString(4, org);
                ResultSet rs = pstmt.executeQuery();
                // If buildRTMetrics throws partway through, the loop stops and the rows already
                // added are still returned.
                while (rs.next()) {
                	rtMetrics.add(buildRTMetrics(rs, timezoneId));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to insert into response_time_metrics: " + ExceptionUtil.getDetails(e));
        }
		return rtMetrics;
	}
	
	@Override
	public List<ResponseTimeMetrics> selectAllByStartEndTimeAndAppNameAndOrg(String app, String org, String startTime, String endTime, String timezoneId) {
		List<ResponseTimeMetrics> rtMetrics = new ArrayList<ResponseTimeMetrics>();
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
            // Same query as the duration lookup, but both bounds come from the caller instead of a
            // fixed 30-minute span.
            try (PreparedStatement pstmt = connection.prepareStatement(SELECT_BY_APPNAME_ORG)){
            	String[] startDateTime = startTime.split("T");
            	startTime = startDateTime[0] + "T" + startDateTime[1].replace("-", ":");
            	String[] endDateTime = endTime.split("T");
            	endTime = endDateTime[0] + "T" + endDateTime[1].replace("-", ":");
                pstmt.setObject(1, LocalDateTime.parse(startTime));
                pstmt.setObject(2, LocalDateTime.parse(endTime));
                pstmt.setString(3, app);
                pstmt.setString(4, org);
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                	rtMetrics.add(buildRTMetrics(rs, timezoneId));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to select response_time_metrics: " + ExceptionUtil.getDetails(e));
        }
		return rtMetrics;
	}
	
	@Override
	public List<ResponseTimeMetrics> selectAllByStartEndTimeAndAppNameAndOrgAndJVM(String app, String org, String startTime, String endTime, String timezoneId, Long pid, String host) {
		List<ResponseTimeMetrics> rtMetrics = new ArrayList<ResponseTimeMetrics>();
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
            try (PreparedStatement pstmt = connection.prepareStatement(SELECT_BY_PID_HOST)){
            	String[] startDateTime = startTime.split("T");
            	startTime = startDateTime[0] + "T" + startDateTime[1].replace("-", ":");
            	String[] endDateTime = endTime.split("T");
            	endTime = endDateTime[0] + "T" + endDateTime[1].replace("-", ":");
                pstmt.setObject(1, LocalDateTime.parse(startTime));
                pstmt.setObject(2, LocalDateTime.parse(endTime));
                pstmt.setString(3, app);
                pstmt.setString(4, org);
                // A null pid fails while being unboxed; the catch logs it and the method returns
                // an empty list.
                pstmt.setLong(5, pid);
                pstmt.setString(6, host);
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                	rtMetrics.add(buildRTMetrics(rs, timezoneId));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to select response_time_metrics: " + ExceptionUtil.getDetails(e));
        }
		return rtMetrics;
	}


	/**
	 * Reads columns by position, so it relies on the SELECT column order: 2 to 8 map to the
	 * entity, and id is skipped. The stored time string is converted to timezoneId local time,
	 * then parsed with the pattern below. A new SimpleDateFormat is made per call because that
	 * class is not thread-safe. A parse failure propagates to the calling select method.
	 */
	public static ResponseTimeMetrics buildRTMetrics(ResultSet rs, String timezoneId) throws SQLException, ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String localTime = TimeNormalizer.convertToLocalTime(rs.getString(6), timezoneId);
		return new ResponseTimeMetrics(rs.getString(2),rs.getString(3),rs.getLong(4),rs.getString(5), 
					simpleDateFormat.parse(localTime),rs.getString(7),rs.getFloat(8));
	}

	@Override
	public boolean isAccessLogEnabled() {
		try (Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
			try (PreparedStatement pstmt = connection.prepareStatement(SELECT_ATLEAST_ONE_ROW)){
				ResultSet rs = pstmt.executeQuery();
				// The else path only runs if the EXISTS query yields no row; errors also fall
				// through to false.
				if(rs.next()) {
					return rs.getBoolean(1);
				}
			}
		}catch (Exception e) {
			s_logger.error("Failed to check is response_time_metrics exists: " + ExceptionUtil.getDetails(e));
		}
		return false;
	}

	@Override
	public void deleteAll() {
		try (Connection connection = H2DBCreatorCore.getInstance().getConnection()) {
			try (PreparedStatement pstmt = connection.prepareStatement(DELETE_ALL)){
				// Removes every row with no filter.
				pstmt.execute();
			}
		}catch (Exception e) {
			s_logger.error("Failed to delete records from M3 actions table: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
		}
	}
	
}
