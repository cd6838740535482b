/*
 * Stores and reads per-process CPU and memory samples in a top_metrics table on Microsoft SQL
 * Server, through the TopMetricsDAO methods. Each public method gets its own connection from
 * MSSQLDBCreater and binds caller values into one of the fixed SQL strings below. Most readers
 * pass each row to buildTopMetrics, which converts the stored time into the caller's zone. Before
 * binding, time strings are adjusted: appendZeroToTimestamp adds missing seconds, hyphens in the
 * time part may become colons, and some end bounds move a day later. Query work in each public
 * method sits in a try that logs any exception and returns what was collected so far, so callers
 * see empty or partial results rather than errors.
 */
package com.renvalor.ycrash.dao.m3.mssql;

import com.renvalor.common.entity.OSType;
import com.renvalor.framework.connector.MSSQLDBCreater;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.M3MetricsValidator;
import com.renvalor.ycrash.dao.m3.TopMetricsDAO;
import com.renvalor.ycrash.dao.m3.h2.TopMetricsH2DAO;
import com.renvalor.ycrash.dao.m3.postgresEE.GCMetricsPostgresSQLDAO;
import com.renvalor.ycrash.entity.m3.TopMetrics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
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
 * Has no instance fields, so every call is independent; try-with-resources closes each call's
 * connection and statement, including when an exception occurs.
 */
public class TopMetricsMSSQLDAO implements TopMetricsDAO {

    private static final Logger s_logger = LogManager.getLogger(TopMetricsMSSQLDAO.class);


    /**
     * The ten placeholders follow the column order, so the setter indexes in insertTopMetrics must
     * stay in step with this list.
     */
    private static final String SQL = "INSERT INTO top_metrics(id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory) " +
            "VALUES(?,?,?,?,?,?,?,?,?,?)";

    /**
     * Has no WHERE clause, so it returns the whole table, newest first.
     */
    private static final String JVM_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory  FROM top_metrics ORDER BY time_stamp DESC";

    /**
     * The end bound is exclusive (<), unlike APP_TIME_WINDOW_QUERY below, which includes rows
     * stamped exactly at the end time.
     */
    private static final String APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory " +
            "FROM top_metrics WHERE time_stamp  >= ? AND time_stamp < ? AND app = ? AND org = ? ORDER BY time_stamp DESC";

    private static final String APP_TIME_WINDOW_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory " +
            "FROM top_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? ORDER BY time_stamp DESC";

    private static final String APP_ORG_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory " +
            "FROM top_metrics WHERE app = ? AND org = ? ORDER BY time_stamp DESC";

    /**
     * Has the same filter and column list as GROUP_JVM_PID_QUERY; only the keyword case differs.
     */
    private static final String PROCESSID_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory " +
            "FROM top_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app=? and org=? and process_id=? ORDER BY time_stamp DESC";
    private static final String GROUP_JVM_PID_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory " +
            "FROM top_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? AND process_id=? ORDER BY time_stamp DESC";

    /**
     * BETWEEN includes both bounds, so rows stamped exactly at the start or end time count.
     */
    private static final String UNIQUE_APP_WITHIN_72_HOURS = "SELECT DISTINCT app AS app FROM top_metrics WHERE time_stamp BETWEEN ? AND ? AND org = ?;";

    /**
     * Selects only three columns, so getFilteredMetrics reads them by positions 1 to 3, not by the
     * ten-column layout.
     */
    private static final String FILTER_BY_TIME_SQL = "SELECT cpu, memory, time_stamp FROM top_metrics " +
            "WHERE time_stamp BETWEEN ? AND ? AND process_id = ? AND app = ? AND org = ? ORDER BY time_stamp DESC";

    private static final String DELETE_ALL = "DELETE FROM top_metrics";

    /**
     * Returns only host and process_id, which selectAllJVmsByAppAndOrg joins into JVM keys.
     */
    private static final String GROUP_JVM_QUERY = "SELECT host, process_id FROM top_metrics WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? ORDER BY time_stamp DESC";


    @Override
    public void insertTopMetrics(HttpServletRequest request, String ou, float cpu, float memory, Long pid, String app, OSType osType, String[] timeStamps, String timezoneId) {
        // Validation runs before the try, so anything it throws goes to the caller instead of
        // being logged below.
        M3MetricsValidator.validateTopMetrics(app, request.getParameter("de"), "renvaLor", pid, request.getParameter("ts"), timezoneId, osType, cpu, memory);
        try (
                Connection connection = MSSQLDBCreater.getInstance().getConnection();
                PreparedStatement pstmt = connection.prepareStatement(SQL)) {
            // An app name that starts with a digit gets the org as a prefix; for example, ou
            // "acme" and app "9shop" become "acme_9shop". An empty app makes charAt throw, and the
            // catch below logs it.
            if (Character.isDigit(app.charAt(0))) {
                app = ou + "_" + app;
            }
            // Each insert gets a fresh random id, so storing the same sample twice creates two
            // rows.
            pstmt.setString(1, UUID.randomUUID().toString());
            pstmt.setString(2, ou);
            // The host column is "pod|de" when a pod parameter is present and plain "de"
            // otherwise; for example, pod "p1" and de "h1" give "p1|h1".
            pstmt.setString(3, request.getParameter("pod") == null ? request.getParameter("de") : request.getParameter("pod") + "|" + request.getParameter("de"));
            // Long.intValue keeps only the low 32 bits of the pid.
            pstmt.setInt(4, pid.intValue());
            pstmt.setString(5, app);
            // timeStamps must have at least two elements, a date part and a time part, joined here
            // with T.
            String timeStamp = timeStamps[0] + "T" + timeStamps[1];
            timeStamp = M3MetricsValidator.replaceLastTwoHyphensWithColon(timeStamp);
            pstmt.setTimestamp(6, GCMetricsPostgresSQLDAO.getTimeStamp(timeStamp));
            // The zone id arrives Base64-encoded and is stored decoded.
            pstmt.setString(7, CodecUtil.base64Decode(timezoneId));
            pstmt.setString(8, osType.name());
            pstmt.setFloat(9, cpu);
            pstmt.setFloat(10, memory);
            pstmt.executeUpdate();


            s_logger.info("inserted top metrics data..");

        } catch (Exception e) {
            // The error is only logged, so the caller cannot tell whether the row was written.
            s_logger.error("error while inserting top metrics in insertTopMetrics in mssql " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public List<TopMetrics> selectAllByDurationJVMAndApp(String timezoneId) {
        // Takes no duration or app filter; it reads every row through JVM_APP_QUERY.
        List<TopMetrics> list = new ArrayList<>();

        try (
                Connection connection = MSSQLDBCreater.getInstance().getConnection();
                PreparedStatement pstmt = connection.prepareStatement(JVM_APP_QUERY)) {
            try(ResultSet rs = pstmt.executeQuery()){
                while (rs.next()){
                    // The caller's timezoneId is passed through to the time conversion.
                    list.add(buildTopMetrics(rs, timezoneId));
                }
            }


        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data selectAllByDurationJVMAndApp in mssql " + ExceptionUtil.getDetails(e));

        }

        return list;
    }


    @Override
    public List<TopMetrics> selectAllByDurationAndAppName(String startTime, String appName, String org, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();

        try (
                Connection connection = MSSQLDBCreater.getInstance().getConnection();
                PreparedStatement pstmt = connection.prepareStatement(APP_QUERY)) {
            // The start and the computed end are bound as strings, so the database converts them
            // to datetimes.
            startTime = appendZeroToTimestamp(startTime);
            pstmt.setObject(1, startTime);
            String endTIme = null;

            // The window covers exactly one day, since APP_QUERY excludes its end. A value with T
            // must be an ISO instant with a trailing Z; for example, "…T10:15Z" becomes
            // "…T10:15:00Z", and the end is the same instant one day later. A value without T is
            // read as a plain date.
            if (startTime.contains("T")) {
                endTIme = Instant.parse(startTime).plus(1, ChronoUnit.DAYS).toString();
            } else {
                endTIme = LocalDate.parse(startTime).plusDays(1).toString();
            }

            pstmt.setObject(2, endTIme);
            pstmt.setString(3, appName);
            pstmt.setString(4, org);


            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    list.add(buildTopMetrics(rs, timezoneId));
                }
            }

        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data selectAllByDurationAndAppName in mssql " + ExceptionUtil.getDetails(e));
        }

        return list;
    }

    /**
     * Changes only values whose time part, after T, has exactly two colon-separated fields. It
     * cuts at the first Z and appends ":00Z", so "…T10:15Z" becomes "…T10:15:00Z". Values with
     * seconds, without T, or with hyphens in the time (split gives one field) come back unchanged.
     * A two-field time with no Z makes indexOf return -1, and substring then throws.
     */
    private String appendZeroToTimestamp(String startTime) {
        if(startTime.contains("T")){
            String[] hhmm = startTime.split("T")[1].split(":");
            if(hhmm.length == 2){
                startTime = startTime.substring(0, startTime.indexOf("Z"));
                startTime = startTime + ":00Z";
            }
        }
        return startTime;
    }

    /**
     * Reads columns by position, so it depends on the SELECT column order shared by the ten-column
     * queries. Column 6 is converted to the caller's zone and then parsed with the pattern below.
     * A new SimpleDateFormat per row keeps that non-thread-safe formatter local to the call. A
     * converted time that does not start in this pattern throws ParseException, which ends the
     * caller's loop.
     */
    private TopMetrics buildTopMetrics(ResultSet rs, String timezoneId) throws SQLException, ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = rs.getString(6);
        String localTime = TimeNormalizer.convertToLocalTime(time, timezoneId);
        return new TopMetrics(rs.getString(1), rs.getString(2), rs.getString(3),
                rs.getLong(4), rs.getString(5), simpleDateFormat.parse(localTime),
                rs.getString(7), rs.getString(8), rs.getDouble(9), rs.getDouble(10));
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppNameAndOrg(String appName, String org, String startTime, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();

        try (
                Connection connection = MSSQLDBCreater.getInstance().getConnection();
                PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY)) {
            String[] arrTS = startTime.split("T");
            startTime = arrTS[0] + "T" + (arrTS[1].replace("-", ":"));
            LocalDateTime st = LocalDateTime.parse(startTime);
            st = st.minusMinutes(30);
            pstmt.setObject(1, st);
            pstmt.setObject(2, LocalDateTime.parse(startTime));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);


            try (ResultSet rs = pstmt.executeQuery()) {

                while (rs.next()) {
                    list.add(buildTopMetrics(rs, timezoneId));
                }
            }

        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data in selectAllByDurationAndAppNameAndOrg mssql " + ExceptionUtil.getDetails(e));
        }

        return list;
    }

    /**
     * Multiplies by 60 seconds and 1000 ms, so 5 minutes gives 300000.
     */
    private long convertMinutetoMillis(long minute) {
        return minute * 60 * 1000;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppName(String startTime, String endTime, String appName, String org, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY)) {
            startTime = appendZeroToTimestamp(startTime);
            pstmt.setObject(1, startTime);

            endTime = endTime.contains("T") ? Instant.parse(endTime).plus(1, ChronoUnit.DAYS).toString()
                    : LocalDate.parse(endTime).plusDays(1).toString();
            // Turns the "_docker_" marker back into "$" before matching; for example,
            // "shop_docker_web" becomes "shop$web".
            if (appName.contains("_docker_")) {
                appName = appName.replace("_docker_", "$");
            }
            pstmt.setObject(2, endTime);
            pstmt.setString(3, appName);
            pstmt.setString(4, org);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    list.add(buildTopMetrics(rs, timezoneId));
                }
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data in selectAllByDurationAndAppName mssql" + ExceptionUtil.getDetails(e));
        }
        return list;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppNameAndOrg(String appName, String org, boolean isMetricsEViewer, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();

        try (
                Connection connection = MSSQLDBCreater.getInstance().getConnection();
                PreparedStatement pstmt = connection.prepareStatement(APP_ORG_QUERY)) {

            pstmt.setString(1, appName);
            pstmt.setString(2, org);


            try (ResultSet rs = pstmt.executeQuery()) {

                while (rs.next()) {
                    list.add(buildTopMetrics(rs, timezoneId));
                }
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data selectAllByDurationAndAppNameAndOrg mssql " + ExceptionUtil.getDetails(e));
        }

        return list;
    }


    @Override
    public Map<String, List<TopMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime, String endTime, String appName, String org, long processId, String hostName, String timezoneId) {
        Map<String, List<TopMetrics>> map = new HashMap<>();
        ResultSet rs = null;
        try (
                Connection connection = MSSQLDBCreater.getInstance().getConnection();
                PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_PID_QUERY)) {

            startTime = appendZeroToTimestamp(startTime);
            endTime = appendZeroToTimestamp(endTime);
            pstmt.setObject(1, startTime);
            pstmt.setObject(2, endTime);
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            // The long processId is narrowed to int, just as insertTopMetrics narrows it on write.
            pstmt.setInt(5, (int) processId);


            rs = pstmt.executeQuery();
            while (rs.next()) {
                String ts = rs.getString(6);
                String dateString = ts.split(" ")[0];

                if (!map.containsKey(dateString)) {
                    List<TopMetrics> topList = new ArrayList<>();
                    topList.add(buildTopMetrics(rs, timezoneId));
                    map.put(dateString, topList);
                } else {
                    List<TopMetrics> topList = map.get(dateString);
                    topList.add(buildTopMetrics(rs, timezoneId));
                }
            }

        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data selectAllByDurationAndAppNameGroupByJVM mssql" + ExceptionUtil.getDetails(e));
        }
        // Runs after the try, so it also runs when the query failed and the map is empty.
        // Replacing the value of a key that is already present is not a structural change, so put
        // during entrySet iteration is allowed. Dates with no matching host stay in the map with
        // an empty list.
        if(hostName != null){
            for (Map.Entry<String, List<TopMetrics>> entry : map.entrySet()) {
                List<TopMetrics>  list = entry.getValue();
                List<TopMetrics> hosts = new ArrayList<>();
                for(int i=0; i<list.size(); i++){
                    TopMetrics topMetrics=  list.get(i);
                    if(topMetrics.getHost().trim().equals(hostName.trim())){
                        hosts.add(topMetrics);
                    }
                }
                map.put(entry.getKey(), hosts);
            }
        }
        return map;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName, String org, String processId, String timezoneId) {

        List<TopMetrics> list = new ArrayList<>();
        ResultSet rs = null;
        try (
                Connection connection = MSSQLDBCreater.getInstance().getConnection();
                PreparedStatement pstmt = connection.prepareStatement(PROCESSID_APP_QUERY)) {

            startTime = appendZeroToTimestamp(startTime);
            endTime = appendZeroToTimestamp(endTime);
            pstmt.setObject(1, startTime);
            pstmt.setObject(2, endTime);
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            pstmt.setString(5, processId);

            rs = pstmt.executeQuery();

            while (rs.next()) {
                list.add(buildTopMetrics(rs, timezoneId));
            }


        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data selectAllByDurationAppNameAndPid mssql  " + ExceptionUtil.getDetails(e));
        }

        return list;
    }


    @Override
    public List<TopMetrics> selectTopMetricDetailsForAppAndOrg(String app, String org, String startTime, String endTime, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        try (
                Connection connection = MSSQLDBCreater.getInstance().getConnection();
                PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY)) {

            startTime = appendZeroToTimestamp(startTime);
            startTime = startTime.contains("T") ?  M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime) : startTime;
            pstmt.setObject(1, startTime);

            endTime = endTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(endTime) : endTime;
            endTime = endTime.contains("T") ? LocalDateTime.parse(endTime).plus(1, ChronoUnit.DAYS).toString()
                    : LocalDate.parse(endTime).plusDays(1).toString();

            pstmt.setObject(2, endTime);
            pstmt.setString(3, app);
            pstmt.setString(4, org);

            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    list.add(buildTopMetrics(rs, timezoneId));
                }
            }

        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data selectTopMetricDetailsForAppAndOrg mssql " + ExceptionUtil.getDetails(e));
        }

        return list;
    }

    /**
     * Uses the same window rules as selectTopMetricDetailsForAppAndOrg but groups rows by JVM.
     * Times stay as stored, with no zone conversion, because buildTopMetricsByJVM parses the raw
     * timestamp.
     */
    public Map<String, List<TopMetrics>> selectTopMetricsByJVM(String app, String org, String startTime, String endTime) {
        Map<String, List<TopMetrics>> topMetricsByJVM = new HashMap<>();

        try (
                Connection connection = MSSQLDBCreater.getInstance().getConnection();
                PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY)) {

            startTime = appendZeroToTimestamp(startTime);
            startTime = startTime.contains("T") ?  M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime) : startTime;
            pstmt.setObject(1, startTime);

            endTime = endTime.contains("T") ?M3MetricsValidator.replaceLastTwoHyphensWithColon(endTime) : endTime;
            endTime = endTime.contains("T") ? LocalDateTime.parse(endTime).plus(1, ChronoUnit.DAYS).toString()
                    : LocalDate.parse(endTime).plusDays(1).toString();

            pstmt.setObject(2, endTime);
            pstmt.setString(3, app);
            pstmt.setString(4, org);

            try (ResultSet rs = pstmt.executeQuery()) {
                topMetricsByJVM = buildTopMetricsByJVM(rs, topMetricsByJVM);
            }

        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data selectTopMetricsByJVM mssql  " + ExceptionUtil.getDetails(e));
        }
        return topMetricsByJVM;
    }

    /**
     * Fills and returns the map it is given, keyed "host-pid"; for example, host "p1|h1" and pid
     * 42 give "p1|h1-42". Timestamp.toString yields "… hh:mm:ss.f". SimpleDateFormat.parse reads
     * only the leading text that matches the pattern, so the fractional seconds are dropped.
     */
    private Map<String, List<TopMetrics>> buildTopMetricsByJVM(ResultSet rs, Map<String, List<TopMetrics>> topMetricsByJVM) throws SQLException, ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        while(rs.next()){
            TopMetrics topMetrics = new TopMetrics(rs.getString(1), rs.getString(2), rs.getString(3),
                    rs.getLong(4), rs.getString(5), simpleDateFormat.parse(rs.getTimestamp(6).toString()),
                    rs.getString(7), rs.getString(8), rs.getDouble(9), rs.getDouble(10));

            String jvm = topMetrics.getHost() + "-" + topMetrics.getProcessId();
            if(topMetricsByJVM.get(jvm) == null){
                topMetricsByJVM.put(jvm, new ArrayList<>());
            }
            topMetricsByJVM.get(jvm).add(topMetrics);
        }

        return topMetricsByJVM;
    }

    @Override
    public List<String> selectUniqueAppsWithin72Hours(String org, String startTime, String endTime) {
        List<String> list = new ArrayList<>();

        try (
                Connection connection = MSSQLDBCreater.getInstance().getConnection();
                PreparedStatement pstmt = connection.prepareStatement(UNIQUE_APP_WITHIN_72_HOURS)) {
            pstmt.setObject(1, Timestamp.valueOf(M3MetricsValidator.removeTFromString(startTime)));
            pstmt.setObject(2, Timestamp.valueOf(M3MetricsValidator.removeTFromString(endTime)));
            pstmt.setString(3, org);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    list.add(rs.getString(1));
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed to get unique apps within 72 hours from top_metrics table selectUniqueAppsWithin72Hours mssql " + ExceptionUtil.getDetails(e));
        }
        return list;
    }


    @Override
    public Map<String, List<String>> getFilteredMetrics(String org, String st, String et, Long processId, String appName, List<LocalDateTime> timestampList) {
        Map<String, List<String>> filteredMetrics = new HashMap<>();
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(FILTER_BY_TIME_SQL)
        ) {
            ps.setObject(1, st);
            ps.setObject(2, et);
            ps.setLong(3, processId);
            ps.setString(4, appName);
            ps.setString(5, org);

            try (ResultSet rs = ps.executeQuery()) {
                // The two keys are created only after the query runs, so if the query fails the
                // map is empty and get("CPU") returns null.
                filteredMetrics.put("CPU", new ArrayList<>());
                filteredMetrics.put("MEM", new ArrayList<>());

                while (rs.next()) {
                    filteredMetrics.get("CPU").add(rs.getString(1));
                    filteredMetrics.get("MEM").add(rs.getString(2));
                    // Replacing the space with T turns the database text "date hh:mm:ss.f" into
                    // ISO form, which LocalDateTime.parse accepts with its fraction.
                    timestampList.add(LocalDateTime.parse(rs.getObject(3).toString().replace(" ", "T")));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to get filtered metrics getFilteredMetrics mssql: " + ExceptionUtil.getDetails(e));
        }

        return filteredMetrics;
    }

    @Override
    public void deleteAll() {
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(DELETE_ALL)) {
            pstmt.execute();

        } catch (Exception e) {
            s_logger.error("Failed to delete records from top metrics: " + ExceptionUtil.getDetails(e));
        }

    }

    @Override
    public List<String> selectAllJVmsByAppAndOrg(String st, String et, String appOrTier, String org, String hostName, String processId) {
        ResultSet rs = null;
        List<String> list = new ArrayList<>();
        try (
                Connection connection = MSSQLDBCreater.getInstance().getConnection();
                PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_QUERY)) {

            st = M3MetricsValidator.replaceLastTwoHyphensWithColon(st);
            et = M3MetricsValidator.replaceLastTwoHyphensWithColon(et);
            st = appendZeroToTimestamp(st);
            et = appendZeroToTimestamp(et);
            et = LocalDateTime.parse(et).plusDays(1).toString();
            pstmt.setObject(1, st);
            pstmt.setObject(2, et);
            pstmt.setString(3, TopMetricsH2DAO.extractAppName(appOrTier));
            pstmt.setString(4, org);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // Keys follow the "host-pid" form used by buildTopMetricsByJVM; list.contains
                // drops repeats and keeps first-seen order, which is newest first.
                String jvm = rs.getString(1) + "-" + rs.getLong(2);
                if (!list.contains(jvm)) {
                    list.add(jvm);
                }
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the gc metrics data  selectAllJVmsByAppAndOrg mssql" + ExceptionUtil.getDetails(e));

        }
        return list;
    }
}
