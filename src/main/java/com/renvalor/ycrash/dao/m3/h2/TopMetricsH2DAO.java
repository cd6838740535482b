/*
 * Stores and reads per-process CPU and memory samples in the H2 table top_metrics, one row per
 * sample keyed by a random UUID. insertTopMetrics validates the request, builds a host value and a
 * combined date-time string, and writes the row. Each reader opens its own connection, binds
 * timestamps after normalising their text form, and turns rows into TopMetrics through
 * buildTopMetrics. buildTopMetrics converts the stored time into the caller's timezone. Some
 * readers group rows by day or by a host-pid key instead of returning a flat list. Database errors
 * are logged and swallowed, so callers get an empty or partial result rather than an exception.
 */
package com.renvalor.ycrash.dao.m3.h2;

import com.renvalor.common.entity.OSType;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no instance state; every method gets a fresh connection from H2DBCreatorCore and closes it
 * with try-with-resources, so calls do not depend on each other's order.
 */
public class TopMetricsH2DAO implements TopMetricsDAO {
    private static final Logger s_logger = LogManager.getLogger(TopMetricsH2DAO.class);
    /**
     * The placeholder order here fixes the parameter indexes 1 to 10 used in insertTopMetrics.
     */
    private static final String SQL = "INSERT INTO top_metrics(id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory) VALUES(?,?,?,?,?,?,?,?,?,?)";

    /**
     * Every SELECT lists the same ten columns in the same order, because buildTopMetrics and
     * buildTopMetricsByJVM read them by position 1 to 10.
     */
    private static final String JVM_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory  FROM top_metrics ORDER BY time_stamp DESC";
    /**
     * Unlike the other windowed queries, the upper bound here is exclusive, so a sample stamped
     * exactly at the end time is left out.
     */
    private static final String APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory FROM top_metrics WHERE time_stamp  >= ? AND time_stamp < ? AND app = ? AND org = ? ORDER BY time_stamp DESC";
    private static final String APP_TIME_WINDOW_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory FROM top_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? ORDER BY time_stamp DESC";
    private static final String APP_ORG_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory FROM top_metrics WHERE app = ? AND org = ? ORDER BY time_stamp DESC";
    private static final String PROCESSID_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory FROM top_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app=? and org=? and process_id=? ORDER BY time_stamp DESC";
    private static final String GROUP_JVM_PID_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory FROM top_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? AND process_id=? ORDER BY time_stamp DESC";
    /**
     * BETWEEN includes both bounds; the window is whatever the caller passes, whatever the
     * constant's name says.
     */
    private static final String UNIQUE_APP_WITHIN_72_HOURS = "SELECT DISTINCT app AS app FROM top_metrics WHERE time_stamp BETWEEN ? AND ? AND org = ?;";
    private static final String FILTER_BY_TIME_SQL = "SELECT cpu, memory, time_stamp FROM top_metrics WHERE time_stamp BETWEEN ? AND ? AND process_id = ? AND app = ? AND org = ? ORDER BY time_stamp DESC";
    private static final String DELETE_ALL = "DELETE FROM top_metrics";

    @Override
    public void insertTopMetrics(HttpServletRequest request,String org, float cpu, float memory, Long processID, String processName, OSType osType, String[] timestamps, String timezoneID) {

        // Validation runs before the try block, so anything it throws reaches the caller, while
        // database failures below are only logged.
        M3MetricsValidator.validateTopMetrics(processName,request.getParameter("de"), "renvaLor", processID, request.getParameter("ts"), timezoneID, osType, cpu, memory);
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(SQL)) {

            // A process name that starts with a digit gets the org prefixed, e.g. org "acme" and
            // name "42svc" become "acme_42svc"; an empty name makes charAt throw, and the insert
            // is logged as failed.
            if (Character.isDigit(processName.charAt(0))) {
                processName = org + "_" + processName;

            }
            pstmt.setString(1, UUID.randomUUID().toString());
            pstmt.setString(2, org);
            // With a pod parameter the host column holds "pod|de", otherwise just the de
            // parameter, so host-based filters must match this combined form.
            pstmt.setString(3, request.getParameter("pod") == null ? request.getParameter("de") : request.getParameter("pod") + "|" + request.getParameter("de"));
            // The long process id is narrowed to int; ids outside the int range wrap.
            pstmt.setInt(4, processID.intValue());
            pstmt.setString(5, processName);
            // timestamps[0] is taken as the date part and timestamps[1] as the time part, joined
            // with T before the helper rewrites the separators.
            String s = timestamps[0] + "T" + timestamps[1];
            s = M3MetricsValidator.replaceLastTwoHyphensWithColon(s);
            // Bound as text, so H2 converts the string to the time_stamp column type.
            pstmt.setObject(6, s);
            // The stored timezone is the decoded form of timezoneID, while the validator above
            // received the raw argument.
            pstmt.setString(7,CodecUtil.base64Decode(timezoneID));
            pstmt.setString(8, osType.name());
            pstmt.setFloat(9, cpu);
            pstmt.setFloat(10, memory);
            pstmt.executeUpdate();
            s_logger.info("inserted top metrics data..");
        } catch (Exception e) {
            // The failure is not rethrown, so the caller cannot tell that no row was written.
            s_logger.error("error while inserting top metrics in H2 " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }


    }

    @Override
    public List<TopMetrics> selectAllByDurationJVMAndApp(String timezoneId) {


        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(JVM_APP_QUERY)) {


            // The whole table is returned, newest first, converted to timezoneId.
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
    public List<TopMetrics> selectAllByDurationAndAppName(String timestamp, String appName, String org,String timezoneId) {

        // The window is one day from the start time and excludes its end.
        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_QUERY)) {

            // For an input like "dT10:15Z" the seconds are added first, because Instant.parse
            // below needs them when the string contains T.
            timestamp = appendZeroToTimestamp(timestamp);
            pstmt.setObject(1, timestamp);
            // A full instant gets 24 hours added, e.g. "dT10:15:00Z" ends at the same time on the
            // next day; a bare date ends at the next midnight.
            String endTime = timestamp.contains("T") ? Instant.parse(timestamp).plus(1, ChronoUnit.DAYS).toString() : LocalDate.parse(timestamp).plusDays(1).toString();
            pstmt.setObject(2, endTime);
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

    /**
     * Adds ":00" seconds only when the time part has exactly two colon-separated fields, so
     * "dT10:15Z" becomes "dT10:15:00Z" while "dT10:15:30Z" and bare dates are returned unchanged;
     * that case needs a Z, because the string is cut at its index.
     */
    private String appendZeroToTimestamp(String timestamp) {
        if (timestamp.contains("T")) {
            String[] colons = timestamp.split("T")[1].split(":");
            if (colons.length == 2) {
                timestamp = timestamp.substring(0, timestamp.indexOf("Z"));
                timestamp += ":00Z";
            }
        }
        return timestamp;
    }

    /**
     * The stored time (column 6) is converted to timezoneId as text, then parsed with a
     * second-precision pattern; a new SimpleDateFormat per call avoids sharing that
     * non-thread-safe class.
     */
    private TopMetrics buildTopMetrics(ResultSet rs, String timezoneId) throws SQLException, ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String localTime = TimeNormalizer.convertToLocalTime(rs.getString(6),timezoneId);
        return new TopMetrics(rs.getString(1), rs.getString(2),
                rs.getString(3), rs.getLong(4), rs.getString(5), simpleDateFormat.parse(localTime), rs.getString(7), rs.getString(8),
                rs.getDouble(9), rs.getDouble(10));
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppNameAndOrg(String app, String org, String timestamp,String timezoneId) {


        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY)) {

            // Only the time part has its hyphens turned into colons, e.g. "dT10-15-30" becomes
            // "dT10:15:30", leaving the date's hyphens alone.
            String[] dateTime = timestamp.split("T");
            timestamp = dateTime[0] + "T" + dateTime[1].replace("-", ":");
            // The window is the 30 minutes ending at the given time, with both ends included by
            // the query.
            pstmt.setObject(1, LocalDateTime.parse(timestamp).minusMinutes(30));
            pstmt.setObject(2, LocalDateTime.parse(timestamp));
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

    private long convertMinutetoMillis(long minute) {
        return minute * 60 * 1000L;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppName(String startTime, String endTime, String appName, String org,String timezoneId) {

        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY)) {

            // The start keeps its given form, while the end is pushed one day later, so the window
            // covers the whole last day.
            startTime = appendZeroToTimestamp(startTime);
            pstmt.setObject(1, startTime);
            // Instant.parse needs a zone designator such as Z when the string contains T; a bare
            // date goes through LocalDate instead.
            endTime = endTime.contains("T") ? Instant.parse(endTime).plus(1, ChronoUnit.DAYS).toString() : LocalDate.parse(endTime).plusDays(1).toString();
            // converting _docker_ back to $ for querying the DB
            if (appName.contains("_docker_")) {
                appName = appName.replace("_docker_", "$");
            }
            pstmt.setObject(2, endTime);
            pstmt.setString(3, appName);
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

    /**
     * Applies no time bound: every row for the app and org is returned, newest first; the status
     * argument is not read.
     */
    @Override
    public List<TopMetrics> selectAllByDurationAndAppNameAndOrg(
            String app,
            String org,
            boolean status, String timezoneId) {

        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_ORG_QUERY)) {


            pstmt.setString(1, app);
            pstmt.setString(2, org);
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
    public Map<String, List<TopMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime, String endTime, String appName, String org, long pid, String host, String timezoneId) {

        Map<String, List<TopMetrics>> map = new HashMap<>();
        ResultSet rs = null;
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_PID_QUERY)) {

            // Both bounds are normalised the same way and used as given, with no extra day added,
            // unlike the other range readers.
            startTime = appendZeroToTimestamp(startTime);
            endTime = appendZeroToTimestamp(endTime);
            pstmt.setObject(1, startTime);
            pstmt.setObject(2, endTime);
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            pstmt.setInt(5, Long.valueOf(pid).intValue());
            rs = pstmt.executeQuery();


            while (rs.next()) {
                String ts = rs.getString(6);
                // Groups rows by the date part of the raw stored value, the text before the first
                // space, not by the zone-converted time held in each entry.
                String dateString = ts.split(" ")[0];
                if (!map.containsKey(dateString)) {
                    List<TopMetrics> topList = new ArrayList<>();
                    topList.add(
                            buildTopMetrics(rs,timezoneId));
                    map.put(dateString, topList);

                } else {
                    List<TopMetrics> topList = map.get(dateString);
                    topList.add(buildTopMetrics(rs, timezoneId
                    ));

                }
            }

        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data " + ExceptionUtil.getDetails(e));
        }

        // Each day's list is replaced by only the rows whose trimmed host equals the trimmed
        // argument; days with no match stay in the map with empty lists.
        if (host != null) {
            for (Map.Entry<String, List<TopMetrics>> m : map.entrySet()) {
                List<TopMetrics> list = m.getValue();
                List<TopMetrics> hosts = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    TopMetrics topMetrics = list.get(i);
                    if (topMetrics.getHost().trim().equals(host.trim())) {
                        hosts.add(topMetrics);
                    }
                }
                // Replacing the value of a key already in the map does not change the map's
                // structure, so the entry iteration can continue.
                map.put(m.getKey(), hosts);
            }
        }


        return map;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName, String org, String pid,String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        ResultSet rs = null;
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(PROCESSID_APP_QUERY)) {

            startTime = appendZeroToTimestamp(startTime);
            endTime = appendZeroToTimestamp(endTime);
            // Same normalisation as the grouped reader: both bounds inclusive and no day added;
            // the pid string is bound as text and converted by H2.
            pstmt.setObject(1, startTime);
            pstmt.setObject(2, endTime);
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            pstmt.setString(5, pid);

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
    public List<TopMetrics> selectTopMetricDetailsForAppAndOrg(String app, String org, String startTime, String endTime, String timezoneId) {


        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY)) {

            startTime = appendZeroToTimestamp(startTime);
            // The end time goes through LocalDateTime, so after the hyphen rewrite it must carry
            // no zone suffix; one day is then added, as in the other range readers.
            startTime = startTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime) : startTime;
            pstmt.setObject(1, startTime);
            endTime = endTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(endTime) : endTime;
            endTime = endTime.contains("T") ? LocalDateTime.parse(endTime).plus(1, ChronoUnit.DAYS).toString() : LocalDate.parse(endTime).plusDays(1).toString();
            pstmt.setObject(2, endTime);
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

    /**
     * Same window logic as selectTopMetricsForAppAndOrg, but groups rows by host and process id
     * and keeps stored times without zone conversion.
     */
    public Map<String, List<TopMetrics>> selectTopMetricsByJVM(String app, String org, String startTime, String endTime) {

        Map<String, List<TopMetrics>> topMetricsByJVM = new HashMap<>();
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY)) {

            startTime = appendZeroToTimestamp(startTime);
            startTime = startTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime) : startTime;
            pstmt.setObject(1, startTime);

            endTime = endTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(endTime) : endTime;
            endTime = endTime.contains("T") ? LocalDateTime.parse(endTime).plus(1, ChronoUnit.DAYS).toString() : LocalDate.parse(endTime).plusDays(1).toString();
            pstmt.setObject(2, endTime);
            pstmt.setString(3, app);
            pstmt.setString(4, org);
            ResultSet rs = pstmt.executeQuery();
            // The shared map is filled in place, so if reading fails midway the method returns the
            // groups built so far.
            return buildTopMetricsByJVM(rs, topMetricsByJVM);

        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data " + ExceptionUtil.getDetails(e));
        }
        return topMetricsByJVM;
    }

    /**
     * Parses Timestamp.toString(), e.g. "d 10:15:30.0"; SimpleDateFormat stops after the seconds
     * and ignores the fraction.
     */
    private Map<String, List<TopMetrics>> buildTopMetricsByJVM(ResultSet rs, Map<String, List<TopMetrics>> topMetricsByJVM) throws SQLException, ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        while (rs.next()) {
            TopMetrics topMetrics = new TopMetrics(rs.getString(1), rs.getString(2),
                    rs.getString(3), rs.getLong(4), rs.getString(5), simpleDateFormat.parse(rs.getTimestamp(6).toString()), rs.getString(7),
                    rs.getString(8), rs.getDouble(9), rs.getDouble(10));
            // The grouping key joins host and process id, e.g. host "node1" and pid 4242 give
            // "node1-4242"; a host that contains a hyphen makes the key ambiguous.
            String jvm = topMetrics.getHost() + "-" + topMetrics.getProcessId();
            if (topMetricsByJVM.get(jvm) == null) {
                topMetricsByJVM.put(jvm, new ArrayList<TopMetrics>());
            }
            topMetricsByJVM.get(jvm).add(topMetrics);
        }
        return topMetricsByJVM;

    }

    @Override
    public List<String> selectUniqueAppsWithin72Hours(String org, String startTime, String endTime) {

        List<String> list = new ArrayList<>();
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(UNIQUE_APP_WITHIN_72_HOURS)) {

            pstmt.setObject(1, startTime);
            pstmt.setObject(2, endTime);
            pstmt.setString(3, org);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {

                list.add(rs.getString(1));

            }
        } catch (Exception e) {
            s_logger.error("Failed to get unique apps within 72 hours from top_metrics table " + ExceptionUtil.getDetails(e));
        }

        return list;
    }

    @Override
    public Map<String, List<String>> getFilteredMetrics(String org, String startTime, String endTime, Long processId, String appName, List<LocalDateTime> timestamps) {

        // On a failure before the query runs the map has no keys; after the query it always has
        // CPU and MEM lists, possibly empty.
        Map<String, List<String>> filteredMetrics = new HashMap<String, List<String>>();

        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(FILTER_BY_TIME_SQL);
        ) {
            pstmt.setObject(1, startTime);
            pstmt.setObject(2, endTime);
            pstmt.setLong(3, processId);
            pstmt.setString(4, appName);
            pstmt.setString(5, org);

            ResultSet rs = pstmt.executeQuery();
            filteredMetrics.put("CPU", new ArrayList<String>());
            filteredMetrics.put("MEM", new ArrayList<String>());

            while (rs.next()) {

                filteredMetrics.get("CPU").add(rs.getString(1));
                filteredMetrics.get("MEM").add(rs.getString(2));
                // timestamps is an output parameter appended in the same row order as the CPU and
                // MEM lists, so index i refers to the same sample in all three.
                timestamps.add(LocalDateTime.parse(rs.getObject(3).toString().replace(" ", "T")));

            }

        } catch (Exception e) {
            s_logger.error("Failed to get filtered metrics: " + ExceptionUtil.getDetails(e));

        }
        return filteredMetrics;
    }

    @Override
    public List<String> selectAllJVmsByAppAndOrg(String startTime, String endTime, String appName, String org, String host, String pid) {
        // The SQL is built up from fixed fragments; caller values are only bound as parameters.
        String GROUP_JVM_QUERY = "SELECT host, process_id FROM top_metrics WHERE time_stamp >= ? AND time_stamp <= ? AND app = ? AND org = ?";
        ResultSet rs;
        List<String> list = new ArrayList<>();
        // count records how many optional filters were appended, so the pid parameter lands at
        // index 5 alone or 6 after the host filter.
        int count = 0;
        if (host != null) {
            GROUP_JVM_QUERY = GROUP_JVM_QUERY.concat(" AND host = ?");
            count++;
        }

        if (pid != null) {
            GROUP_JVM_QUERY = GROUP_JVM_QUERY.concat(" AND process_id = ?");
            count++;
        }
        GROUP_JVM_QUERY = GROUP_JVM_QUERY.concat(" ORDER BY time_stamp DESC");

        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_QUERY)) {

            startTime = M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime);
            endTime = M3MetricsValidator.replaceLastTwoHyphensWithColon(endTime);
            startTime = appendZeroToTimestamp(startTime);
            endTime = appendZeroToTimestamp(endTime);
            // The end bound is moved one day later, so the whole last day is included.
            endTime = LocalDateTime.parse(endTime).plusDays(1).toString();

            pstmt.setObject(1, startTime);
            pstmt.setObject(2, endTime);
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            if (host != null) {
                pstmt.setString(5, host);
            }
            if (pid != null) {
                pstmt.setInt(count == 1 ? 5 : 6, Integer.valueOf(pid));
            }


            rs = pstmt.executeQuery();


            while (rs.next()) {
                String jvm = rs.getString(1) + "-" + rs.getLong(2);
                // list.contains keeps the first occurrence, so the JVM keys come out in order of
                // their newest sample, at a cost that grows with the square of the row count.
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
     * Splits on hyphens and keeps the first of two parts or the middle of three, e.g. "a-b" gives
     * "a" and "x-a-b" gives "a"; four or more parts, or no hyphen, return the input unchanged.
     * Trailing empty parts are dropped by split, so "a-" returns "a-" unchanged.
     */
    public static String extractAppName(String appName) {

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
        // Removes every row in top_metrics regardless of org or app; a failure is only logged.
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(DELETE_ALL)) {

            pstmt.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records from top metrics: " + ExceptionUtil.getDetails(e));

        }
    }
}
