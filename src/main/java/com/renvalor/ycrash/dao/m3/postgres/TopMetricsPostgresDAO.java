/*
 * Stores and reads process CPU and memory samples in the Postgres table top_metrics, reaching the
 * database through PostgressJDBCConnector. Each method opens its own connection and prepared
 * statement in try-with-resources, turns the caller's ISO-like time strings into
 * java.sql.Timestamp bounds, and maps rows with buildTopMetrics, which converts the stored time to
 * the caller's timezone. No state is shared between calls apart from the SQL constants and the
 * logger. Every method catches any Exception, logs it and returns whatever it had built so far
 * (usually an empty list or map), so callers cannot tell a failure from no data.
 */
package com.renvalor.ycrash.dao.m3.postgres;

import com.renvalor.common.entity.OSType;
import com.renvalor.framework.connector.PostgressJDBCConnector;
import com.renvalor.framework.db.H2DBCreatorCore;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.M3MetricsValidator;
import com.renvalor.ycrash.dao.m3.TopMetricsDAO;
import com.renvalor.ycrash.entity.m3.TopMetrics;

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

/**
 * This DAO class uses Postgres DB
 * 
 *
 */
public class TopMetricsPostgresDAO implements TopMetricsDAO {

    private static final Logger s_logger = LogManager.getLogger(TopMetricsPostgresDAO.class);

    /**
     * Placeholder order 1 to 10 must match the setX indices in insertTopMetrics; the same column
     * order appears in every SELECT below, because buildTopMetrics reads columns by position.
     */
    private static final String SQL = "INSERT INTO top_metrics(id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory) "
            + "VALUES(?,?,?,?,?,?,?,?,?,?)";

    /**
     * Has no WHERE clause, so it returns every stored row, newest first.
     */
    private static final String JVM_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory  FROM top_metrics ORDER BY time_stamp DESC";

    /**
     * The upper bound is exclusive here, unlike APP_TIME_WINDOW_QUERY, which includes rows stamped
     * exactly at the end time.
     */
    private static final String APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory"
            + " FROM top_metrics WHERE time_stamp  >= ? AND time_stamp < ? AND app = ? AND org = ? ORDER BY time_stamp DESC";

    private static final String APP_TIME_WINDOW_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory"
            + " FROM top_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? ORDER BY time_stamp DESC";

    private static final String APP_ORG_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory"
            + " FROM top_metrics WHERE app = ? AND org = ? ORDER BY time_stamp DESC";

    private static final String PROCESSID_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory"
            + " FROM top_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app=? and org=? and process_id=? ORDER BY time_stamp DESC";

    private static final String GROUP_JVM_PID_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory"
            + " FROM top_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? AND process_id=? ORDER BY time_stamp DESC";

    /**
     * BETWEEN includes both bounds; the window length is whatever the caller passes, nothing here
     * limits it to 72 hours.
     */
    private static final String UNIQUE_APPS_WITHIN_72_HOURS = "SELECT DISTINCT(app) AS app"
            + " FROM top_metrics WHERE time_stamp BETWEEN ? AND ? AND org = ?";

    /**
     * Reads only three columns, so its rows cannot go through buildTopMetrics.
     */
    private static final String FILTER_BY_TIME_SQL = "SELECT cpu, memory, time_stamp"
            + " FROM top_metrics WHERE time_stamp BETWEEN ? AND ? AND process_id = ? AND app = ? AND org = ? ORDER BY time_stamp DESC";

    /**
     * Only host and process_id are read; duplicates across samples are removed in Java by
     * selectAllJVmsByAppAndOrg.
     */
    private static final String GROUP_JVM_QUERY = "SELECT host, process_id" + " FROM top_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? ORDER BY time_stamp DESC";

    private static final String DELETE_ALL = "DELETE FROM top_metrics";

    @Override
    public void insertTopMetrics(HttpServletRequest request, String ou, float cpu, float memory, Long processID,
            String processName, OSType osType, String[] timestamps, String timezoneID) {
        // Validation runs before a connection is opened; "renvaLor" is a fixed argument passed
        // through as written.
        M3MetricsValidator.validateTopMetrics(processName, request.getParameter("de"), "renvaLor", processID,
                request.getParameter("ts"), timezoneID, osType, cpu, memory);
        
        try (Connection connection = PostgressJDBCConnector.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(SQL);) {

            // An empty processName throws here; like any failure in this block it is only logged
            // and nothing is inserted.
            if (Character.isDigit(processName.charAt(0))) {
                // Names that begin with a digit get the org as prefix, e.g. ou "orgA" and name
                // "123svc" are stored as "orgA_123svc".
                processName = ou + "_" + processName;
            }
            pstmt.setString(1, UUID.randomUUID().toString());
            pstmt.setString(2, ou);
            // With a "pod" parameter the host is stored as pod|de, e.g. "pod7|node1"; without it
            // only the "de" value is stored.
            pstmt.setString(3, request.getParameter("pod") == null ? request.getParameter("de") :
                    request.getParameter("pod") + "|" +  request.getParameter("de"));
            pstmt.setInt(4, processID.intValue());
            pstmt.setString(5, processName);
            // timestamps[0] holds the date part and timestamps[1] the time part; they are joined
            // with T so the hyphen-to-colon helper can act on the time part, then T becomes a
            // space because Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss".
            String s = timestamps[0] + "T" + timestamps[1];
            s = M3MetricsValidator.replaceLastTwoHyphensWithColon(s);
            s = s.replace("T", " ");
            pstmt.setTimestamp(6, Timestamp.valueOf(s));
            // The timezone id arrives Base64-encoded and is stored decoded.
            pstmt.setString(7, CodecUtil.base64Decode(timezoneID));
            pstmt.setString(8, osType.name());
            pstmt.setFloat(9, cpu);
            pstmt.setFloat(10, memory);
            pstmt.executeUpdate();
            s_logger.info("inserted top metrics data..");

        } catch (Exception e) {
            // The exception is swallowed, so the caller is never told that the row was not
            // written.
            s_logger.error("error while inserting top metrics in Postgres " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public List<TopMetrics> selectAllByDurationJVMAndApp(String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = PostgressJDBCConnector.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(JVM_APP_QUERY)) {
            // Whatever timezoneId is passed is applied to every row when building the result.
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildTopMetrics(rs, timezoneId));
            }

        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data " + ExceptionUtil.getDetails(e));
        }
        return list;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppName(String timestamp, String app, String org, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = PostgressJDBCConnector.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(APP_QUERY);) {
            // Start bound: padded to seconds, then for T-style input the time hyphens become
            // colons before the T is removed for Timestamp.valueOf.
            String startTime = appendZeroToTimestamp(timestamp);
            startTime = startTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime) : startTime;
            pstmt.setTimestamp(1, Timestamp.valueOf(M3MetricsValidator.removeTFromString(startTime)));
            // End bound goes through correctDateFormat first and then the same padding; if either
            // bound is still not in Timestamp.valueOf form, IllegalArgumentException is thrown and
            // an empty list comes back.
            timestamp = appendZeroToTimestamp(M3MetricsValidator.correctDateFormat(timestamp));
            pstmt.setTimestamp(2, Timestamp.valueOf(M3MetricsValidator.removeTFromString(timestamp)));
            pstmt.setString(3, app);
            pstmt.setString(4, org);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildTopMetrics(rs, timezoneId));
            }

        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data " + ExceptionUtil.getDetails(e));
        }
        return list;

    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppNameAndOrg(String app, String org, String timestamp,
            String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = PostgressJDBCConnector.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(APP_ORG_QUERY);) {

            pstmt.setString(1, app);
            pstmt.setString(2, org);
            ResultSet rs = pstmt.executeQuery();
            String currentTime = timestamp;
            // The reference time must contain a T with hyphens in the time part, e.g. "…T10-15-00"
            // becomes "… 10:15:00"; without a T, dt[1] throws and an empty list is returned.
            String[] dt = currentTime.split("T");
            dt[1] = dt[1].replace("-", ":");
            currentTime = dt[0]+" "+dt[1];
            long thirtyMinuteTime = convertMinutetoMillis(30);
            // Rows are ordered newest first but the loop still reads every row, keeping those no
            // more than 30 minutes (1,800,000 ms) older than the reference time; rows newer than
            // it give a negative difference and are kept too.
            while (rs.next()) {
                long diff = Timestamp.valueOf(currentTime).getTime() - rs.getTimestamp(6).getTime();
                if (diff <= thirtyMinuteTime) {
                    list.add(buildTopMetrics(rs, timezoneId));
                }
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data " + ExceptionUtil.getDetails(e));
        }
        return list;
    }

    /**
     * Reads columns by position, so it only works on result sets with the full ten-column select
     * list.
     */
    private TopMetrics buildTopMetrics(ResultSet rs, String timezoneId) throws SQLException, ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Postgres timestamp has .0 in the string
        String utcTime = rs.getTimestamp(6).toString().replace(".0", "");
        // The stored value is taken as UTC and converted to the requested zone before it is parsed
        // into the Date held by TopMetrics.
        String localTime = TimeNormalizer.convertToLocalTime(utcTime, timezoneId);
        return new TopMetrics(rs.getString(1), rs.getString(2), rs.getString(3), rs.getLong(4), rs.getString(5),
                new Date(simpleDateFormat.parse(localTime).getTime()), rs.getString(7), rs.getString(8),
                rs.getDouble(9), rs.getDouble(10));
    }

    private long convertMinutetoMillis(long minute) {
        // For 30 minutes: 30 × 60 × 1000 = 1,800,000 ms.
        return minute * 60 * 1000;
    }

    /**
     * Pads a time string to seconds: a T value with only hours and minutes, e.g. "…T10:15Z",
     * becomes "…T10:15:00Z", and a value with no T is taken as a bare date and gets " 00:00:00"
     * (midnight).
     */
    private String appendZeroToTimestamp(String timestamp) {
        if (timestamp.contains("T")) {
            String[] colons = timestamp.split("T")[1].split(":");
            if (colons.length == 2) {
                // If a minutes-only T value has no "Z", indexOf returns -1 and substring throws,
                // which the callers' catch blocks turn into an empty result.
                timestamp = timestamp.substring(0, timestamp.indexOf("Z"));
                timestamp = timestamp + ":00Z";
            }
        } else {
            timestamp = timestamp + " 00:00:00";
        }
        return timestamp;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppName(String startTime, String endTime, String appName, String org, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = PostgressJDBCConnector.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY);) {
            // Same bound preparation as the single-timestamp overload, but the end bound is
            // inclusive in APP_TIME_WINDOW_QUERY.
            String st = appendZeroToTimestamp(startTime);
            st = st.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(st) : st;
            pstmt.setTimestamp(1, Timestamp.valueOf(M3MetricsValidator.removeTFromString(st)));
            endTime = appendZeroToTimestamp(M3MetricsValidator.correctDateFormat(endTime));
            pstmt.setTimestamp(2, Timestamp.valueOf(M3MetricsValidator.removeTFromString(endTime)));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildTopMetrics(rs, timezoneId));
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data " + ExceptionUtil.getDetails(e));
        }
        return list;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppNameAndOrg(String app, String org, boolean status,
            String timezoneId) {
        // The status flag is not read; this returns every row for the app and org with no time
        // limit.
        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = PostgressJDBCConnector.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(APP_ORG_QUERY);) {
            pstmt.setString(1, app);
            pstmt.setString(2, org);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildTopMetrics(rs, timezoneId));
            }

        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data " + ExceptionUtil.getDetails(e));
        }
        return list;
    }

    @Override
    public Map<String, List<TopMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime, String endTime,
            String appName, String org, long pid, String host, String timezoneId) {
        // Keys are the date part of the stored time text, before the timezone conversion done in
        // buildTopMetrics, so a row may sit under a different day than its converted Date shows.
        Map<String, List<TopMetrics>> map = new HashMap<String, List<TopMetrics>>();
        ResultSet rs = null;
        try (Connection connection = PostgressJDBCConnector.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_PID_QUERY);) {

            startTime = appendZeroToTimestamp(startTime);
            startTime = startTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime) : startTime;
            endTime = appendZeroToTimestamp(M3MetricsValidator.correctDateFormat(endTime));
            pstmt.setTimestamp(1, Timestamp.valueOf(M3MetricsValidator.removeTFromString(startTime)));
            pstmt.setTimestamp(2, Timestamp.valueOf(M3MetricsValidator.removeTFromString(endTime)));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            // The pid is narrowed to int to match the integer parameter written by
            // insertTopMetrics; values above Integer.MAX_VALUE wrap.
            pstmt.setInt(5, Long.valueOf(pid).intValue());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                String ts = rs.getString(6);
                String dateString = ts.split(" ")[0];
                // Each day's list keeps query order, newest first.
                if (!map.containsKey(dateString)) {
                    List<TopMetrics> topList = new ArrayList<>();
                    topList.add(buildTopMetrics(rs,timezoneId));
                    map.put(dateString, topList);
                } else {
                    List<TopMetrics> topList = map.get(dateString);
                    topList.add(buildTopMetrics(rs,timezoneId));
                }
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data " + ExceptionUtil.getDetails(e));
        }
        // The host filter runs after the query, on the grouped map, and also on whatever was
        // collected before an exception.
        if (host != null) {
            for (Map.Entry<String, List<TopMetrics>> m : map.entrySet()) {
                List<TopMetrics> list = m.getValue();
                List<TopMetrics> hosts = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    TopMetrics topMetrics = list.get(i);
                    if (topMetrics.getHost().equals(host)) {
                        hosts.add(topMetrics);
                    }
                }
                // Replacing the value of an existing key is not a structural change, so the
                // entry-set loop continues; days with no sample from the host are kept with an
                // empty list.
                map.put(m.getKey(), hosts);
            }
        }
        return map;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName,
            String org, String pid, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        ResultSet rs = null;
        try (Connection connection = PostgressJDBCConnector.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(PROCESSID_APP_QUERY);) {

            startTime = appendZeroToTimestamp(startTime);
            startTime = startTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime) : startTime;
            endTime = appendZeroToTimestamp(M3MetricsValidator.correctDateFormat(endTime));

            pstmt.setTimestamp(1, Timestamp.valueOf(M3MetricsValidator.removeTFromString(startTime)));

            pstmt.setTimestamp(2, Timestamp.valueOf(M3MetricsValidator.removeTFromString(endTime)));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            // A non-numeric pid throws NumberFormatException before the query runs, so an empty
            // list is returned.
            pstmt.setInt(5, Integer.parseInt(pid));

            rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildTopMetrics(rs,timezoneId));
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data " + ExceptionUtil.getDetails(e));
        }
        return list;
    }

    @Override
    public List<TopMetrics> selectTopMetricDetailsForAppAndOrg(String app, String org, String startTime,
            String endTime, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = PostgressJDBCConnector.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY);) {
            
            // Bounds are prepared exactly as in the five-argument selectAllByDurationAndAppName,
            // and the same query is used, so both return the same rows for the same arguments.
            String st = appendZeroToTimestamp(startTime);
            st = st.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(st) : st;
            pstmt.setTimestamp(1, Timestamp.valueOf(M3MetricsValidator.removeTFromString(st)));
            endTime = appendZeroToTimestamp(M3MetricsValidator.correctDateFormat(endTime));
            pstmt.setTimestamp(2, Timestamp.valueOf(M3MetricsValidator.removeTFromString(endTime)));
            pstmt.setString(3, app);
            pstmt.setString(4, org);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildTopMetrics(rs,timezoneId));
            }

        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data " + ExceptionUtil.getDetails(e));
        }
        return list;
    }

    @Override
    public List<String> selectUniqueAppsWithin72Hours(String org, String startTime, String endTime) {
        List<String> list = new ArrayList<>();
        try (Connection connection = PostgressJDBCConnector.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(UNIQUE_APPS_WITHIN_72_HOURS);) {
            // Unlike the other readers, no padding or hyphen fix is applied; the strings must
            // already turn into "yyyy-mm-dd hh:mm:ss" after the T-removing helper, or an empty
            // list is returned.
            pstmt.setObject(1, Timestamp.valueOf(M3MetricsValidator.removeTFromString(startTime)));
            pstmt.setObject(2, Timestamp.valueOf(M3MetricsValidator.removeTFromString(endTime)));
            pstmt.setString(3, org);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the gc metrics data " + ExceptionUtil.getDetails(e));
        }
        return list;
    }

    @Override
    public Map<String, List<String>> getFilteredMetrics(String org, String startTime, String endTime, Long processId,
            String appName, List<LocalDateTime> timestamps) {
        // The CPU and MEM keys are only added after the query succeeds, so on an earlier failure
        // the map is empty and get("CPU") returns null.
        Map<String, List<String>> filteredMetrics = new HashMap<>();
        try (Connection connection = PostgressJDBCConnector.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(FILTER_BY_TIME_SQL);) {
            pstmt.setObject(1, Timestamp.valueOf(M3MetricsValidator.removeTFromString(startTime)));
            pstmt.setObject(2, Timestamp.valueOf(M3MetricsValidator.removeTFromString(endTime)));
            pstmt.setLong(3, processId);
            pstmt.setString(4, appName);
            pstmt.setString(5, org);
            ResultSet rs = pstmt.executeQuery();
            filteredMetrics.put("CPU", new ArrayList<>());
            filteredMetrics.put("MEM", new ArrayList<>());

            // The two lists and the caller's timestamps list are appended together, so index i in
            // each refers to the same sample, newest first.
            while (rs.next()) {
                filteredMetrics.get("CPU").add(rs.getString(1));
                filteredMetrics.get("MEM").add(rs.getString(2));
                // LocalDateTime.parse() requires 'T' between date and time
                timestamps.add(LocalDateTime.parse(rs.getObject(3).toString().replace(" ", "T")));
            }

        } catch (Exception e) {
            s_logger.error("Failed to get filtered metrics: " + ExceptionUtil.getDetails(e));
        }
        return filteredMetrics;
    }

    @Override
    public List<String> selectAllJVmsByAppAndOrg(String startTime, String endTime, String appName, String org) {
        ResultSet rs = null;
        List<String> list = new ArrayList<>();
        try (Connection connection = PostgressJDBCConnector.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_QUERY);) {

            // Hyphen fix comes before padding here, the opposite order of the other readers, so
            // padding sees colon-separated time parts.
            startTime = M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime);
            endTime = M3MetricsValidator.replaceLastTwoHyphensWithColon(endTime);
            startTime = appendZeroToTimestamp(startTime);
            endTime = appendZeroToTimestamp(endTime);
            // The end bound is moved one day later to take in the whole final day; both bounds are
            // then bound as strings, not Timestamp objects.
            endTime = LocalDateTime.parse(endTime).plusDays(1).toString();
            pstmt.setObject(1, startTime);
            pstmt.setObject(2, endTime);
            // The app name is reduced by extractAppName before matching.
            pstmt.setString(3, extractAppName(appName));
            pstmt.setString(4, org);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // A JVM is identified as host-pid, e.g. host "node1" and pid 4321 give
                // "node1-4321"; list.contains keeps only the first, most recent, occurrence while
                // preserving order.
                String jvm = rs.getString(1) + "-" + rs.getLong(2);
                if (!list.contains(jvm)) {
                    list.add(jvm);
                }
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the gc metrics data " + ExceptionUtil.getDetails(e));
        }
        return list;
    }

    /**
     * With one hyphen the first part is used ("a-b" gives "a"), with two the middle part ("x-a-b"
     * gives "a"); any other shape is returned unchanged.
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

    @Override
    public void deleteAll() {
        try (Connection connection = PostgressJDBCConnector.getConnection();
                PreparedStatement pstmt = connection.prepareStatement(DELETE_ALL);) {
            // Removes every row in top_metrics with no filter; a failure is only logged.
            pstmt.execute();

        } catch (Exception e) {
            s_logger.error("Failed to delete records from top metrics: " + ExceptionUtil.getDetails(e));
        }

    }

}
