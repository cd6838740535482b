/*
 * Stores response-time samples in a Postgres table and reads them back, one row per sample under a
 * random UUID. Each method takes a fresh connection from PostgresDBCreator's shared instance, runs
 * one prepared statement and closes both through try-with-resources. Every failure is logged and
 * swallowed, so writes fail silently and reads return an empty or partial list, or false. Time
 * strings arrive with hyphens in the time part and are rewritten to ISO form before binding. Rows
 * are mapped through the H2 DAO's buildRTMetrics, so both backends share one conversion.
 */
package com.renvalor.ycrash.dao.m3.postgresEE;

import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.M3MetricsValidator;
import com.renvalor.ycrash.dao.m3.ResponseTimeMetricsDAO;
import com.renvalor.ycrash.dao.m3.h2.ResponseTimeMetricsH2DAO;
import com.renvalor.ycrash.entity.m3.ResponseTimeMetrics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponseTimeMetricsPostgresSQLDAO implements ResponseTimeMetricsDAO {
    private static final Logger s_logger = LogManager.getLogger(ResponseTimeMetricsPostgresSQLDAO.class);
    /**
     * Column order here fixes the parameter indexes 1 to 8 used by insert.
     */
    private static final String SQL = "INSERT INTO response_time_metrics(id, org, host, process_id, app, time_stamp, timezone_id, response_time) VALUES(?,?,?,?,?,?,?,?)";
    /**
     * Both time bounds are inclusive, and rows come back newest first.
     */
    private static final String SELECT_BY_APPNAME_ORG = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, response_time FROM response_time_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? ORDER BY time_stamp DESC";
    /**
     * Narrows the app and org query to one JVM; host must match the "pod|de" or "de" form that
     * insert writes.
     */
    private static final String SELECT_BY_PID_HOST = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, response_time FROM response_time_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? AND process_id = ? AND host = ? ORDER BY time_stamp DESC";
    /**
     * Yields a single boolean row that is true once the table holds any row at all.
     */
    private static final String SELECT_ATLEAST_ONE_ROW = "SELECT EXISTS (SELECT 1 FROM response_time_metrics);";
    /**
     * Has no WHERE clause, so rows of every org and app are removed.
     */
    private static final String DELETE_ALL = "DELETE FROM response_time_metrics;";

    @Override
    public void insert(String org, String[] dateSplits, String timeZoneOffset, HttpServletRequest req, String app, String processID, float responseTime) {
        try (Connection conn = PostgresDBCreator.getInstance().getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(SQL)) {
                // An app name starting with a digit gets the org prefixed, e.g. org "acme" and app
                // "42svc" store as "acme_42svc". An empty app throws here and is caught, so no row
                // is written.
                if(Character.isDigit(app.charAt(0))) {
                    app = org + "_" + app;
                }
                pstmt.setString(1, UUID.randomUUID().toString());
                pstmt.setString(2, org);

                // Host is "pod|de" when a pod id is sent, otherwise just the de id
                String hostPodId = req.getParameter("pod");
                // With pod=p1 and de=d7 the host is "p1|d7"; with no pod it is just "d7".
                hostPodId = hostPodId == null ? req.getParameter("de"): req.getParameter("pod") + "|" + req.getParameter("de");

                pstmt.setString(3, hostPodId);
                // A non-numeric processID throws NumberFormatException, which is caught below, so
                // the row is skipped.
                pstmt.setInt(4, Integer.parseInt(processID));

                pstmt.setString(5, app);
                // dateSplits[0] holds the date and dateSplits[1] the hyphenated time; "yyyy-MM-dd"
                // + "T" + "HH-mm-ss" becomes "yyyy-MM-ddTHH:mm:ss" once the last two hyphens are
                // turned into colons.
                String gcDate = dateSplits[0] + "T" + dateSplits[1];
                gcDate = M3MetricsValidator.replaceLastTwoHyphensWithColon(gcDate);
                // Reuses the GC metrics DAO's parser, so both tables store timestamps the same
                // way.
                pstmt.setTimestamp(6, GCMetricsPostgresSQLDAO.getTimeStamp(gcDate));

                // The offset arrives base64 encoded and is stored decoded.
                pstmt.setString(7, CodecUtil.base64Decode(timeZoneOffset));
                pstmt.setFloat(8, responseTime);
                pstmt.executeUpdate();
                s_logger.info("Inserted response time metrics data");
            }
        } catch (Exception e) {
            s_logger.error("Failed to insert response time: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public List<ResponseTimeMetrics> selectAllByDurationAndAppNameAndOrg(final String app, final String org, String startTime, final String timeZoneOffset) {
        final List<ResponseTimeMetrics> rtMetrics = new ArrayList<>();
        try (final Connection conn = PostgresDBCreator.getInstance().getConnection()) {
            try (final PreparedStatement pstmt = conn.prepareStatement(SELECT_BY_APPNAME_ORG)) {
                // Only the time part has its hyphens replaced, so "…T10-15-30" becomes
                // "…T10:15:30"; a start without "T" throws and the method returns an empty list.
                String[] splits = startTime.split("T");
                startTime = splits[0] + "T" +splits[1].replace("-", ":");
                // The window is the 30 minutes ending at startTime, e.g. 09:45:30 to 10:15:30,
                // both ends included.
                pstmt.setObject(1, LocalDateTime.parse(startTime).minusMinutes(30));
                pstmt.setObject(2, LocalDateTime.parse(startTime));
                pstmt.setString(3, app);
                pstmt.setString(4, org);
                // The result set is closed when its statement closes at the end of the try block.
                final ResultSet rs = pstmt.executeQuery();
                while(rs.next()) {
                    // The caller's offset is passed to the shared mapper with each row.
                    ResponseTimeMetrics responseTimeMetrics = ResponseTimeMetricsH2DAO.buildRTMetrics(rs, timeZoneOffset);
                    rtMetrics.add(responseTimeMetrics);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to insert into response_time_metrics: " + ExceptionUtil.getDetails(e));
        }
        return rtMetrics;
    }

    @Override
    public List<ResponseTimeMetrics> selectAllByStartEndTimeAndAppNameAndOrg(final String app, final String org, String startTime, String endTime, final String timeZoneOffset) {
        final List<ResponseTimeMetrics> rtMetrics = new ArrayList<>();
        try (final Connection conn = PostgresDBCreator.getInstance().getConnection()) {
            try (final PreparedStatement pstmt = conn.prepareStatement(SELECT_BY_APPNAME_ORG)) {
                String[] startSplits = startTime.split("T");
                startTime = startSplits[0] + "T" +startSplits[1].replace("-", ":");

                // Both ends use the same rewrite; a start later than the end matches no rows and
                // yields an empty list.
                String[] endSplits = endTime.split("T");
                endTime = endSplits[0] + "T" +endSplits[1].replace("-", ":");

                pstmt.setObject(1, LocalDateTime.parse(startTime));
                pstmt.setObject(2, LocalDateTime.parse(endTime));
                pstmt.setString(3, app);
                pstmt.setString(4, org);
                final ResultSet rs = pstmt.executeQuery();
                while(rs.next()) {
                    ResponseTimeMetrics responseTimeMetrics = ResponseTimeMetricsH2DAO.buildRTMetrics(rs, timeZoneOffset);
                    rtMetrics.add(responseTimeMetrics);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to insert into response_time_metrics: " + ExceptionUtil.getDetails(e));
        }
        return rtMetrics;
    }

    @Override
    public List<ResponseTimeMetrics> selectAllByStartEndTimeAndAppNameAndOrgAndJVM(final String app, final String org, String startTime, String endTime, final String timeZoneOffset, final Long pid, final String host) {
        final List<ResponseTimeMetrics> rtMetrics = new ArrayList<>();
        try (final Connection conn = PostgresDBCreator.getInstance().getConnection()) {
            try (final PreparedStatement pstmt = conn.prepareStatement(SELECT_BY_PID_HOST)) {
                String[] startSplits = startTime.split("T");
                startTime = startSplits[0] + "T" +startSplits[1].replace("-", ":");

                String[] endSplits = endTime.split("T");
                endTime = endSplits[0] + "T" +endSplits[1].replace("-", ":");

                pstmt.setObject(1, LocalDateTime.parse(startTime));
                pstmt.setObject(2, LocalDateTime.parse(endTime));
                pstmt.setString(3, app);
                pstmt.setString(4, org);
                // pid is unboxed here, so a null pid throws, is caught, and the method returns an
                // empty list.
                pstmt.setLong(5, pid);
                pstmt.setString(6, host);
                final ResultSet rs = pstmt.executeQuery();
                while(rs.next()) {
                    ResponseTimeMetrics responseTimeMetrics = ResponseTimeMetricsH2DAO.buildRTMetrics(rs, timeZoneOffset);
                    rtMetrics.add(responseTimeMetrics);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to insert into response_time_metrics: " + ExceptionUtil.getDetails(e));
        }
        return rtMetrics;
    }

    @Override
    public boolean isAccessLogEnabled() {
        // Stays false when the query fails, so a database error reads the same as an empty table.
        boolean exists = false;
        try (final Connection conn = PostgresDBCreator.getInstance().getConnection()) {
            try (final PreparedStatement pstmt = conn.prepareStatement(SELECT_ATLEAST_ONE_ROW)) {
                final ResultSet rs = pstmt.executeQuery();
                // EXISTS always yields one row, so this guard only matters if the query returns
                // nothing.
                if(rs.next()) {
                    exists = rs.getBoolean(1);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to check is response_time_metrics exists: " + ExceptionUtil.getDetails(e));
        }
        return exists;
    }

    @Override
    public void deleteAll() {
        try (Connection conn = PostgresDBCreator.getInstance().getConnection()) {
            try (PreparedStatement pstmt = conn.prepareStatement(DELETE_ALL)) {
                pstmt.execute();
            }
        } catch (Exception e) {
            // Only brief exception details are logged, passed through the database log sanitizer
            // first.
            s_logger.error("Failed to delete records from M3 actions table: " +ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }
}
