/*
 * Stores and reads garbage-collection metrics rows in the PostgreSQL gc_metrics table over JDBC.
 * Each public method opens its own connection, binds arguments into one of the fixed SQL strings
 * and closes both when done. Reads turn every row into a GCMetrics through buildGcMetrics, which
 * converts the stored time to local time. Time strings from callers are padded by
 * appendZeroToTimestamp and reshaped by M3MetricsValidator helpers before binding. Errors inside
 * the try blocks are logged, not thrown, so callers get an empty or partial list or map instead of
 * an exception.
 */
package com.renvalor.ycrash.dao.m3.postgres;

import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.framework.connector.PostgressJDBCConnector;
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
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCMetricsPostgresDAO implements GCMetricsDAO {

    private static final Logger s_logger = LogManager.getLogger(GCMetricsPostgresDAO.class);

    /**
     * The ten placeholders follow the column list, and insertGCMetrics binds them in that order,
     * so adding a column means changing both.
     */
    private static final String SQL = "INSERT INTO gc_metrics(id, org, host, process_id, app, time_stamp, timezone_id, throughput, pause_time, object_creation_rate) VALUES(?,?,?,?,?,?,?,?,?,?)";

    /**
     * This end bound is exclusive (<), while the other range queries use <=.
     * selectAllByDurationAndAppName sets it to the start plus one second, so only rows inside that
     * one second match.
     */
    private static final String APP_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id FROM gc_metrics WHERE time_stamp  >= ? AND time_stamp < ?" +
            " AND app = ? AND org = ? ORDER BY time_stamp DESC";

    private static final String APP_HOST_QUERY ="SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id FROM gc_metrics WHERE time_stamp  >=  ? AND time_stamp <= ? AND app=? AND org=?" +
            " AND host=? ORDER BY time_stamp DESC";

    private static final String PROCESSID_APP_QUERY ="SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id FROM gc_metrics WHERE time_stamp  >=  ? AND time_stamp <=  ? AND app=? and org=?" +
            " and process_id=? ORDER BY time_stamp DESC";

    private static final String GROUP_JVM_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id FROM gc_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ?" +
            " AND org = ? ORDER BY time_stamp DESC";

    private static final String UNIQUE_APP_QUERY = "SELECT DISTINCT(app) AS app FROM gc_metrics";

    private static final String APP_ORG_QUERY ="SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id FROM gc_metrics WHERE app = ? AND org = ? ORDER BY time_stamp DESC";

    private static final String GROUP_JVM_PID_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id FROM gc_metrics WHERE time_stamp  >= ? AND time_stamp <= ?" +
            " AND app = ? AND org = ? AND process_id=? ORDER BY time_stamp DESC";

    /**
     * The rows come newest first, so the first row read is the latest one for the org.
     */
    private static final String TIMEZONE_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id FROM gc_metrics WHERE org = ? ORDER BY time_stamp DESC";

    /**
     * Filled lazily by getMssqlConnection and shared by every caller of that method. It is
     * separate from the connections the DAO methods open and close themselves.
     */
    private static Connection connection;

    @Override
    public void insertGCMetrics(String hostPort, String org, String [] timestamps, String timezoneID, HttpServletRequest request,
                                String processName, String processID, float throughput, float pauseTime, String objectCreationRate) {
        // Validation runs outside the try block, so anything it throws reaches the caller instead
        // of being logged here.
        M3MetricsValidator.validateGCMetrics(processName, request.getParameter("de"), processID, request.getParameter("ts"), timezoneID,
                (throughput + ""), (pauseTime+""), objectCreationRate);
        // From here on any failure, such as a non-numeric processID or an unparsable time, is only
        // logged, and no row is inserted.
        try (Connection connection       = PostgressJDBCConnector.getConnection();
             PreparedStatement pstmt     = connection.prepareStatement(SQL)) {
            pstmt.setString(1, UUID.randomUUID().toString());
            pstmt.setString(2, org);
            // The host column holds "pod|de" when a pod parameter is present, else just de. For
            // example, pod "p1" and de "h:8080" give "p1|h:8080", and later host filters must
            // match that full string.
            pstmt.setString(3, request.getParameter("pod") == null ? request.getParameter("de") : (request.getParameter("pod") + "|" + request.getParameter("de")));
            pstmt.setInt(4, Integer.parseInt(processID));
            pstmt.setString(5, processName);
            // timestamps[0] is the date part and timestamps[1] the time part; they are joined with
            // T into ISO form so LocalDateTime.parse can read them.
            String dateTime = timestamps[0] + "T" + timestamps[1];
            dateTime = M3MetricsValidator.replaceLastTwoHyphensWithColon(dateTime);
            pstmt.setObject(6, Timestamp.valueOf(LocalDateTime.parse(dateTime)));
            // The timezone id arrives Base64-encoded and is stored decoded.
            pstmt.setString(7, CodecUtil.base64Decode(timezoneID));
            pstmt.setFloat(8, Float.valueOf(throughput));
            pstmt.setFloat(9, Float.valueOf(pauseTime));
            pstmt.setString(10, objectCreationRate);
            pstmt.executeUpdate();
            s_logger.info("inserted gc metrics data");
        } catch (Exception exception) {
            s_logger.error("error while inserting gc metrics data " + ExceptionUtil.getDetails(exception));
        }
    }
    @Override
    public List<GCMetrics> selectAllByDurationAndAppName(String timestamp, String appName, String org) {
        List<GCMetrics> list = new ArrayList<>();
        try (Connection connection             = PostgressJDBCConnector.getConnection();
             PreparedStatement pstmt           = connection.prepareStatement(APP_QUERY)) {
            // A bare date gets T00:00:00, so the one-second window starts at midnight.
            timestamp = appendZeroToTimestamp(timestamp);
            if(timestamp.contains("T")) {
                timestamp = M3MetricsValidator.replaceLastTwoHyphensWithColon(timestamp);
            }
            pstmt.setTimestamp(1, Timestamp.valueOf(M3MetricsValidator.removeTFromString(timestamp)));
            LocalDateTime endTime = LocalDateTime.parse(timestamp).plusSeconds(1);
            pstmt.setObject(2, endTime);
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            // Closing the statement at the end of the try also closes this ResultSet, per JDBC.
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildGcMetrics(rs, ""));
            }
        } catch (Exception exception) {
            s_logger.error("error while fetching the gc metrics data " + ExceptionUtil.getDetails(exception));
        }
        return list;
    }
    @Override
    public Map<String, List<GCMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime, String endTime, String appName, String org, long pid, String host)  {
        Map<String, List<GCMetrics>> map = new HashMap<>();
        ResultSet rs = null;
        try (Connection connection = PostgressJDBCConnector.getConnection();
             PreparedStatement pstmt           = connection.prepareStatement(GROUP_JVM_PID_QUERY)) {
            // Both bounds are padded to full seconds first, and the end also goes through
            // correctDateFormat. The end is used as given, with no extra second, and is inclusive.
            startTime = appendZeroToTimestamp(startTime);
            startTime = startTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime) : startTime;
            endTime   = appendZeroToTimestamp(M3MetricsValidator.correctDateFormat(endTime));
            pstmt.setTimestamp(1, Timestamp.valueOf(M3MetricsValidator.removeTFromString(startTime)));
            pstmt.setObject(2, Timestamp.valueOf(M3MetricsValidator.removeTFromString(endTime)));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            // The long pid is narrowed to int, so values outside the int range wrap. For example,
            // 4294967297 becomes 1.
            pstmt.setInt(5, Long.valueOf(pid).intValue());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // Rows are grouped by the date text before the space in the stored time_stamp, not
                // by the local time that buildGcMetrics computes. Because the query sorts newest
                // first, each date's list is newest first too.
                String ts = rs.getString(5);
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
        } catch (Exception exception) {
            s_logger.error("error while fetching the gc metrics data " + ExceptionUtil.getDetails(exception));
        }
        // Filtering by host happens in memory after the query. A null host keeps every row. A date
        // whose rows all belong to other hosts stays in the map with an empty list.
        if (host != null) {
            for (Map.Entry<String, List<GCMetrics>> m :map.entrySet()) {
                List<GCMetrics> list = m.getValue();
                List<GCMetrics> hosts = new ArrayList<>();
                for (int i =0;i<list.size();i++){
                    GCMetrics gcMetrics =   list.get(i);
                    if (gcMetrics.getHost().equals(host)) {
                        hosts.add(gcMetrics);
                    }
                }
                // This put only replaces the value for a key that already exists, so it does not
                // change the map's structure during the iteration.
                map.put(m.getKey(),hosts);
            }
        }
        return map;
    }
    @Override
    public List<GCMetrics> selectAllByDurationAppNameAndHost(String startTime, String endTime, String appName, String org, String host) {
        List<GCMetrics> list = new ArrayList<>();
        ResultSet rs = null;
        try (Connection connection = PostgressJDBCConnector.getConnection();
             PreparedStatement pstmt           = connection.prepareStatement(APP_HOST_QUERY)) {
            // Both bounds are padded and normalised the same way. The end is then pushed one
            // second later, so with <= rows up to one second past endTime are returned.
            startTime       = appendZeroToTimestamp(startTime);
            startTime   = startTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime) : startTime;
            endTime         = appendZeroToTimestamp(endTime);
            endTime         = endTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(endTime) : endTime;
            pstmt.setTimestamp(1, Timestamp.valueOf(M3MetricsValidator.removeTFromString(startTime)));
            pstmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.parse(endTime).plusSeconds(1)));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            pstmt.setString(5, host);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildGcMetrics(rs, ""));
            }
        } catch (Exception exception) {
            s_logger.error("error while fetching the gc metrics data " + ExceptionUtil.getDetails(exception));
        }
        return list;
    }
    @Override
    public List<GCMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName, String org, String pid, String  timezoneId) {
        List<GCMetrics> list = new ArrayList<>();
        ResultSet rs = null;
        try (Connection connection              = PostgressJDBCConnector.getConnection();
             PreparedStatement pstmt            = connection.prepareStatement(PROCESSID_APP_QUERY)) {
            startTime = appendZeroToTimestamp(startTime);
            startTime = startTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime) : startTime;
            endTime = appendZeroToTimestamp(endTime);
            endTime = endTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(endTime) : endTime;
            pstmt.setTimestamp(1, Timestamp.valueOf(M3MetricsValidator.removeTFromString(startTime)));
            pstmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.parse(endTime).plusSeconds(1)));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            pstmt.setInt(5, Integer.valueOf(pid));
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // Only this query passes the caller's timezoneId to buildGcMetrics; the other
                // reads pass "", which TimeNormalizer.convertToLocalTime receives as is.
                list.add(buildGcMetrics(rs, timezoneId));
            }
        } catch (Exception exception) {
            s_logger.error("error while fetching the gc metrics data " + ExceptionUtil.getDetails(exception));
        }
        return list;
    }
    /**
     * Pads a time string to whole seconds. "…T10:15Z" has two colon-separated parts after T, so it
     * is cut at Z and becomes "…T10:15:00Z". A string with no T gets "T00:00:00" appended. A
     * string that already has seconds is returned unchanged. The two-part case expects a Z to cut
     * at.
     */
    private String appendZeroToTimestamp(String timestamp) {
        if(timestamp.contains("T")){
            String[] colons = timestamp.split("T")[1].split(":");
            if (colons.length == 2) {
                timestamp = timestamp.substring(0, timestamp.indexOf("Z"));
                timestamp = timestamp + ":00Z";
            }
        } else {
            timestamp = timestamp + "T00:00:00";
        }
        return timestamp;
    }
    /**
     * Column numbers follow the SELECT order: 1 id, 2 org, 3 host, 4 app, 5 time_stamp, 6
     * throughput, 7 pause_time, 8 object_creation_rate, 9 timezone_id, 10 process_id. The process
     * id is passed to the constructor fourth, before app.
     */
    private GCMetrics buildGcMetrics(ResultSet rs, String timezoneId) throws SQLException, ParseException {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state and is
        // not thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Timestamp.toString adds ".0" for whole seconds. For example, "…10:15:00.0" becomes
        // "…10:15:00", which matches the yyyy-MM-dd HH:mm:ss pattern used below.
        String utcTime = rs.getTimestamp(5).toString().replace(".0","");
        String localTime = TimeNormalizer.convertToLocalTime(utcTime, timezoneId);
        s_logger.info("localTime in buildGCMetrics->" + localTime);
        return new GCMetrics(rs.getString(1),rs.getString(2), rs.getString(3),rs.getInt(10),
                rs.getString(4),new Date(simpleDateFormat.parse(localTime).getTime()),rs.getString(9),
                rs.getDouble(6),rs.getDouble(7),rs.getString(8));
    }
    @Override
    public List<String> selectAllUniqueAppNames() {
        List<String> list = new ArrayList<>();
        try (Connection connection       = PostgressJDBCConnector.getConnection();
             PreparedStatement pstmt     = connection.prepareStatement(UNIQUE_APP_QUERY)) {
            // DISTINCT without ORDER BY leaves the order of app names up to the database.
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } catch (Exception exception) {
            s_logger.error("error while fetching the gc metrics data " + ExceptionUtil.getDetails(exception));
        }
        return list;
    }
    @Override
    public List<GCMetrics> selectAllByDurationAndAppNameAndOrg(String app, String org, boolean status) {
        List<GCMetrics> list = new ArrayList<>();
        try (Connection connection = PostgressJDBCConnector.getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_ORG_QUERY)) {
            pstmt.setString(1, app);
            pstmt.setString(2, org);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildGcMetrics(rs, ""));
            }
        } catch (Exception exception) {
            s_logger.error("error while fetching the GC metrics data " + ExceptionUtil.getDetails(exception));
        }
        return list;
    }
    @Override
    public List<String> selectOneTimeZoneIDBasedOnOrg(String org) {
        final String timeZoneSql = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id FROM gc_metrics WHERE" +
                " AND org = ? ORDER BY time_stamp DESC";
        List<String> list = new ArrayList<>();
        try (Connection connection       = PostgressJDBCConnector.getConnection();
             PreparedStatement pstmt     = connection.prepareStatement(TIMEZONE_QUERY)) {
            pstmt.setString(1, org);
            ResultSet rs = pstmt.executeQuery();
            // Only the first row, the newest for the org, is read, so the list holds at most one
            // timezone id and is empty when the org has no rows.
            if (rs.next()) {
                list.add(rs.getString(9));
            }
        } catch (Exception exception) {
            s_logger.error("error while fetching the timezone id from gc metrics " + ExceptionUtil.getDetails(exception));
        }
        return list;
    }
    /**
     * Picks a part of a hyphenated name by the number of parts. For example, "a-b" gives "a" and
     * "a-b-c" gives "b". Names with no hyphen, or with four or more parts, come back unchanged.
     */
    private String extractAppName(String appName) {
        if (appName.contains("-")) {
            String[] app = appName.split("-");
            if (app.length == 2) {
                return app[0];
            } else if (app.length == 3) {
                return app[1];
            }
        }
        return appName;
    }
    /**
     * Returns the cached connection once one exists. Otherwise it asks PostgresDBCreator for one
     * and stores it. If that fails, the error is logged and null is returned, and the next call
     * tries again. This connection is never closed here, so callers share it and must not close
     * it.
     */
    public static Connection getMssqlConnection() {
        if(connection != null){
            return connection;
        }
        try{
            connection = PostgresDBCreator.getInstance().getConnection();
        } catch (Exception exception) {
            s_logger.error("Failed to connecto to the mssql database:" + ExceptionUtil.getBriefDetails(exception));
        }
        return connection;
    }
}
