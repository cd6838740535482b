/*
 * Reads and writes rows of the top_metrics table in Postgres, each row holding one CPU and memory
 * sample for an org, host, process id and app at a timestamp. Each database method opens its own
 * connection from PostgresDBCreator with try-with-resources. It then binds values into a fixed or
 * assembled SQL string, and if anything inside its try block throws, it logs a sanitized message
 * and returns what it had collected so far. Incoming time strings are reshaped by
 * appendZeroToTimestamp and M3MetricsValidator helpers before being bound through
 * GCMetricsPostgresSQLDAO.getTimeStamp. Rows read with the shared ten-column select list become
 * TopMetrics through buildTopMetrics, which shifts the stored time into the caller's timezone, or
 * through buildTopMetricsByJVM, which keeps it as stored.
 */
package com.renvalor.ycrash.dao.m3.postgresEE;

import com.renvalor.common.entity.OSType;
import com.renvalor.framework.connector.PostgresDBCreator;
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
 * Has no instance state; every call works with its own connection, statement and result set, so
 * calls do not depend on each other's order.
 */
public class TopMetricsPostgresSQLDAO implements TopMetricsDAO {

    private static final Logger s_logger = LogManager.getLogger(TopMetricsPostgresSQLDAO.class);

    /**
     * Ten placeholders in the table's column order; insertTopMetrics binds them by index 1 to 10,
     * so adding a column means renumbering those binds.
     */
    private static final String SQL = "INSERT INTO top_metrics(id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory)" +
            " VALUES(?,?,?,?,?,?,?,?,?,?)";
    /**
     * All the ten-column selects list the same columns in the same order, because buildTopMetrics
     * and buildTopMetricsByJVM read them by position.
     */
    private static final String JVM_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory " +
            " FROM top_metrics ORDER BY time_stamp DESC";
    /**
     * The upper bound here is exclusive, unlike APP_TIME_WINDOW_QUERY, whose upper bound is
     * inclusive.
     */
    private static final String APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory" + " FROM top_metrics" +
            " WHERE time_stamp  >= ? AND time_stamp < ? AND app = ? AND org = ? ORDER BY time_stamp DESC";
    private static final String APP_TIME_WINDOW_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory" + " FROM top_metrics" +
            " WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? ORDER BY time_stamp DESC";
    private static final String APP_ORG_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory" + " FROM top_metrics" +
            " WHERE app = ? AND org = ? ORDER BY time_stamp DESC";
    private static final String PROCESSID_APP_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory" + " FROM top_metrics" +
            " WHERE time_stamp  >= ? AND time_stamp <= ? AND app=? and org=? and process_id=? ORDER BY time_stamp DESC";
    private static final String GROUP_JVM_PID_QUERY = "SELECT id, org, host, process_id, app, time_stamp, timezone_id, os_type, cpu, memory" + " FROM top_metrics" +
            " WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? AND process_id=? ORDER BY time_stamp DESC";
    private static final String UNIQUE_APP_WITHIN_72_HOURS = "SELECT DISTINCT app AS app FROM top_metrics WHERE time_stamp BETWEEN ? AND ? AND org = ?;";

    /**
     * Returns only three columns, read by position in getFilteredMetrics; BETWEEN includes both
     * ends of the window.
     */
    private static final String FILTER_BY_TIME_SQL = "SELECT cpu, memory, time_stamp" +
            " FROM top_metrics" +
            " WHERE time_stamp BETWEEN ? AND ?" +
            " AND process_id = ?" +
            " AND app = ?" +
            " AND org = ?" +
            " ORDER BY time_stamp DESC";

    private static final String DELETE_ALL = "DELETE FROM top_metrics";

    @Override
    public void insertTopMetrics(HttpServletRequest request, String ou, float cpu, float memory, Long processID, String processName, OSType osType, String[] timestamps, String timezoneID) {
        // Validation runs outside the try block, so anything it throws reaches the caller instead
        // of the error log.
        M3MetricsValidator.validateTopMetrics(processName, request.getParameter("de"), "renvaLor", processID, request.getParameter("ts"), timezoneID, osType, cpu, memory);
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(SQL)) {
            // A name starting with a digit gets the org prefixed, e.g. ou "o1" with name "8080svc"
            // stores "o1_8080svc"; an empty name throws here and is only logged.
            if(Character.isDigit(processName.charAt(0))) {
                processName = ou + "_" + processName;
            }
            // A fresh random id per call means every insert adds a new row; repeated samples are
            // never merged.
            pstmt.setString(1, UUID.randomUUID().toString());
            pstmt.setString(2, ou);
            // With a pod parameter the host column becomes pod, a pipe, then the de parameter,
            // e.g. "p1|h1"; without a pod it is just the de value.
            pstmt.setString(3, request.getParameter("pod") == null ? request.getParameter("de") : request.getParameter("pod") + "|" + request.getParameter("de"));
            // The process id is narrowed from Long to int for the column.
            pstmt.setInt(4, processID.intValue());
            pstmt.setString(5, processName);
            // timestamps must hold at least two elements, a date and a time, joined with "T"
            // before the hyphen replacement and conversion.
            String timestamp = timestamps[0] + "T" + timestamps[1];
            timestamp = M3MetricsValidator.replaceLastTwoHyphensWithColon(timestamp);
            pstmt.setTimestamp(6, GCMetricsPostgresSQLDAO.getTimeStamp(timestamp));
            // The timezone id is stored after being passed through CodecUtil.base64Decode, not as
            // received.
            pstmt.setString(7, CodecUtil.base64Decode(timezoneID));
            pstmt.setString(8, osType.name());
            pstmt.setFloat(9, cpu);
            pstmt.setFloat(10, memory);
            pstmt.executeUpdate();
            s_logger.info("inserted top metrics data..");
        } catch (Exception e) {
            s_logger.error("error while inserting top metrics in postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }


    @Override
    public List<TopMetrics> selectAllByDurationJVMAndApp(String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        try( Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(JVM_APP_QUERY);) {
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildTopMetrics(rs, timezoneId));
            }
        } catch(Exception e) {
            s_logger.error("error while fetching the top metrics data selectAllByDurationJVMAndApp postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }

        return list;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppName(String timestamp, String appName, String org, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        try( Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_QUERY);) {
            // The window is one day long and half-open: start is the given time, end is exactly
            // one day later and excluded by APP_QUERY.
            timestamp = appendZeroToTimestamp(timestamp);
            pstmt.setTimestamp(1, GCMetricsPostgresSQLDAO.getTimeStamp(timestamp));
            // A value containing "T" must be an ISO instant ending in Z for Instant.parse. A plain
            // date is moved to the next calendar date, e.g. start "D" gives the window [D, D+1).
            String endTime = timestamp.contains("T") ?Instant.parse(timestamp).plus(1, ChronoUnit.DAYS).toString(): LocalDate.parse(timestamp).plusDays(1).toString();
            pstmt.setTimestamp(2, GCMetricsPostgresSQLDAO.getTimeStamp(endTime));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildTopMetrics(rs, timezoneId));
            }
        } catch(Exception e) {
            s_logger.error("error while fetching the top metrics data selectAllByDurationAndAppName postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));

        }

        return list;
    }

    /**
     * Pads a minutes-only time with seconds, e.g. "<date>T10:15Z" becomes "<date>T10:15:00Z".
     * Values with seconds or with no "T" come back unchanged. A minutes-only value must end in Z,
     * since the cut is made at the first "Z".
     */
    private String appendZeroToTimestamp(String timestamp){

        if (timestamp.contains("T")) {
            String time = timestamp.split("T")[1];
            String[] timeSegments = time.split(":");
            if (timeSegments.length == 2) {
                timestamp = timestamp.substring(0, timestamp.indexOf("Z"));
                timestamp = timestamp + ":00Z";
            }
        }

        return timestamp;

    }

    /**
     * Same padding as appendZeroToTimestamp but for values without a zone suffix, e.g.
     * "<date>T10:15" becomes "<date>T10:15:00"; it has no Z handling.
     */
    public static String appendZerosToTimestamp(String timestamp){

        if (timestamp.contains("T")) {
            String time = timestamp.split("T")[1];
            String[] timeSegments = time.split(":");
            if (timeSegments.length == 2) {
                timestamp = timestamp + ":00";
            }
        }

        return timestamp;

    }

    /**
     * Builds one TopMetrics from the current row. Column 6 is converted into timezoneId by
     * TimeNormalizer and parsed back with a second-precision pattern. A new SimpleDateFormat per
     * call is used because that class is not thread-safe.
     */
    private TopMetrics buildTopMetrics(ResultSet rs, String timezoneId) throws SQLException, ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String localTime = TimeNormalizer.convertToLocalTime(rs.getString(6), timezoneId);
        return new TopMetrics(rs.getString(1), rs.getString(2), rs.getString(3), rs.getLong(4), rs.getString(5),
                simpleDateFormat.parse(localTime), rs.getString(7), rs.getString(8), rs.getDouble(9), rs.getDouble(10));
    }


    @Override
    public List<TopMetrics> selectAllByDurationAndAppNameAndOrg(String app, String org, String timestamp, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        try ( Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY);) {
            // The time part may use hyphens instead of colons, e.g. "T10-15-30" becomes
            // "T10:15:30". A value without "T" fails here and yields an empty list.
            String[] dateTime = timestamp.split("T");
            timestamp =  dateTime[0] + "T" + dateTime[1].replace("-", ":");
            // Looks back 30 minutes from the given local date-time, inclusive at both ends, so the
            // value must not carry a zone suffix.
            pstmt.setObject(1, LocalDateTime.parse(timestamp).minusMinutes(30));
            pstmt.setObject(2, LocalDateTime.parse(timestamp));
            pstmt.setString(3, app);
            pstmt.setString(4, org);

            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildTopMetrics(rs, timezoneId));
            }

        }  catch(Exception e) {
            s_logger.error("error while fetching the top metrics data selectAllByDurationAndAppNameAndOrg postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }

        return list;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppName(String startTime, String endTime, String appName, String org, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY);) {
            startTime = appendZeroToTimestamp(startTime);
            pstmt.setTimestamp(1, GCMetricsPostgresSQLDAO.getTimeStamp(startTime));
            // The end is pushed one day past the given value, so with an inclusive bound a
            // date-only end "D" covers all of D; a "T" end must be a Z-terminated instant.
            endTime = endTime.contains("T") ?Instant.parse(endTime).plus(1, ChronoUnit.DAYS).toString(): LocalDate.parse(endTime).plusDays(1).toString();
            // docker app names are stored with "$" in place of "_docker_"
            if(appName.contains("_docker_")){
                appName = appName.replace("_docker_","$");
            }
            pstmt.setTimestamp(2, GCMetricsPostgresSQLDAO.getTimeStamp(endTime));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);

            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildTopMetrics(rs, timezoneId));
            }
        } catch(Exception e) {
            s_logger.error("error while fetching the top metrics data selectAllByDurationAndAppName postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }

        return list;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAndAppNameAndOrg(String app, String org, boolean status, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        try ( Connection connection = PostgresDBCreator.getInstance().getConnection();
              PreparedStatement pstmt = connection.prepareStatement(APP_ORG_QUERY);) {
            pstmt.setString(1, app);
            pstmt.setString(2, org);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildTopMetrics(rs, timezoneId));
            }
        } catch(Exception e) {
            s_logger.error("error while fetching the top metrics data selectAllByDurationAndAppNameAndOrg postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));

        }

        return list;
    }

    @Override
    public Map<String, List<TopMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime, String endTime, String appName, String org, long pid, String host, String timezoneId) {
        Map<String, List<TopMetrics>> map = new HashMap<>();
        ResultSet rs = null;
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_PID_QUERY);) {
            // Both ends are padded and bound as given, without the one-day extension used by the
            // other window queries.
            startTime = appendZeroToTimestamp(startTime);
            endTime = appendZeroToTimestamp(endTime);
            pstmt.setTimestamp(1, GCMetricsPostgresSQLDAO.getTimeStamp(startTime));
            pstmt.setTimestamp(2, GCMetricsPostgresSQLDAO.getTimeStamp(endTime));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            // pid is narrowed to int before binding.
            pstmt.setInt(5, Long.valueOf(pid).intValue());
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // Groups by the date part of the raw stored timestamp text before the space. The
                // key therefore follows the database's date, while each entry's time has been
                // shifted into timezoneId.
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
        } catch(Exception e) {
            s_logger.error("error while fetching the top metrics data selectAllByDurationAndAppNameGroupByJVM postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));

        }

        // The host filter is applied in memory after the query, comparing trimmed values. Dates
        // with no matching host stay in the map with an empty list. Replacing the value of an
        // existing key during entrySet iteration is not a structural change, so the loop is
        // allowed. This also runs on a partly filled map after a failure.
        if(host != null) {
            for(Map.Entry<String, List<TopMetrics>> m: map.entrySet()){
                List<TopMetrics> list = m.getValue();
                List<TopMetrics> hosts = new ArrayList<>();
                for(int i=0;i<list.size();i++){
                    TopMetrics topMetrics = list.get(i);
                    if(topMetrics.getHost().trim().equals(host.trim())) {
                        hosts.add(topMetrics);
                    }
                }

                map.put(m.getKey(),hosts);
            }

        }

        return map;
    }

    @Override
    public List<TopMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName, String org, String pid, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        ResultSet rs = null;
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(PROCESSID_APP_QUERY);) {
            // Both bounds are inclusive and not extended, so this returns only rows between the
            // two given instants.
            startTime = appendZeroToTimestamp(startTime);
            endTime = appendZeroToTimestamp(endTime);
            pstmt.setTimestamp(1, GCMetricsPostgresSQLDAO.getTimeStamp(startTime));
            pstmt.setTimestamp(2, GCMetricsPostgresSQLDAO.getTimeStamp(endTime));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            // A null or non-numeric pid throws here and is only logged, leaving the list empty.
            pstmt.setInt(5, Integer.parseInt(pid));

            rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildTopMetrics(rs, timezoneId));
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data selectAllByDurationAppNameAndPid postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return list;
    }

    @Override
    public List<TopMetrics> selectTopMetricDetailsForAppAndOrg(String app, String org, String startTime, String endTime, String timezoneId) {
        List<TopMetrics> list = new ArrayList<>();
        try ( Connection connection = PostgresDBCreator.getInstance().getConnection();
              PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY);) {
            // Padding runs before the hyphen replacement, so it only takes effect when the start
            // time is already written with colons.
            startTime = appendZeroToTimestamp(startTime);
            startTime = startTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime) : startTime;
            pstmt.setTimestamp(1, GCMetricsPostgresSQLDAO.getTimeStamp(startTime));
            endTime = endTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(endTime) : endTime;
            // The end goes through LocalDateTime.parse when it has "T", so it must carry no zone
            // suffix; either form is then extended by one day.
            endTime = endTime.contains("T") ? LocalDateTime.parse(endTime).plus(1, ChronoUnit.DAYS).toString() : LocalDate.parse(endTime).plusDays(1).toString();
            pstmt.setTimestamp(2, GCMetricsPostgresSQLDAO.getTimeStamp(endTime));
            pstmt.setString(3, app);
            pstmt.setString(4, org);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildTopMetrics(rs, timezoneId));
            }

        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data selectTopMetricDetailsForAppAndOrg postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }

        return list;
    }

    /**
     * Unlike the other readers, this takes no timezone and keeps times as stored, grouping rows
     * per JVM.
     */
    public Map<String, List<TopMetrics>>  selectTopMetricsByJVM(String app, String org, String startTime, String endTime) {
        Map<String, List<TopMetrics>>  topMetricsByJVM = new HashMap<>();

        try( Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_TIME_WINDOW_QUERY);) {
            startTime = appendZeroToTimestamp(startTime);
            startTime = startTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime) : startTime;
            pstmt.setObject(1, GCMetricsPostgresSQLDAO.getTimeStamp(startTime));
            endTime = endTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(endTime) : endTime;
            endTime = endTime.contains("T") ? LocalDateTime.parse(endTime).plus(1, ChronoUnit.DAYS).toString() : LocalDate.parse(endTime).plusDays(1).toString();
            pstmt.setTimestamp(2, GCMetricsPostgresSQLDAO.getTimeStamp(endTime));
            pstmt.setString(3, app);
            pstmt.setString(4,org);
            ResultSet rs = pstmt.executeQuery();
            // The map passed in is the one returned; on failure the catch returns the same map
            // with whatever rows were grouped before the error.
            return   buildTopMetricsByJVM(rs, topMetricsByJVM);

        } catch (Exception e) {
            s_logger.error("error while fetching the top metrics data selectTopMetricsByJVM postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }

        return topMetricsByJVM;
    }

    /**
     * Timestamp.toString gives a fractional-seconds form; parse(String) reads only the leading
     * pattern and ignores the rest, so the fraction is dropped. The key joins host and process id
     * with a hyphen, e.g. "h1-4242"; rows keep query order, newest first, within each key.
     */
    private Map<String, List<TopMetrics>> buildTopMetricsByJVM(ResultSet rs, Map<String, List<TopMetrics>>  topMetricsByJVM) throws SQLException, ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        while (rs.next()) {
            TopMetrics topMetrics = new TopMetrics(rs.getString(1),rs.getString(2),rs.getString(3),rs.getLong(4),
                    rs.getString(5),simpleDateFormat.parse(rs.getTimestamp(6).toString()),rs.getString(7),
                    rs.getString(8),rs.getDouble(9),rs.getDouble(10));
            String jvm = topMetrics.getHost() + "-"+ topMetrics.getProcessId();
            if ( topMetricsByJVM.get(jvm) == null) {
                topMetricsByJVM.put(jvm, new ArrayList<>());
            }
            topMetricsByJVM.get(jvm).add(topMetrics);
        }
        return topMetricsByJVM;
    }

    @Override
    public List<String> selectUniqueAppsWithin72Hours(String org, String startTime, String endTime) {
        List<String> list = new ArrayList<>();
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(UNIQUE_APP_WITHIN_72_HOURS);) {
            // Timestamp.valueOf requires the "yyyy-mm-dd hh:mm:ss" form, so removeTFromString must
            // produce it. Any other shape throws, is logged, and returns an empty list.
            pstmt.setObject(1, java.sql.Timestamp.valueOf(M3MetricsValidator.removeTFromString(startTime)));
            pstmt.setObject(2, java.sql.Timestamp.valueOf(M3MetricsValidator.removeTFromString(endTime)));
            pstmt.setString(3, org);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } catch (Exception e) {
            s_logger.error("Failed to get unique apps within 72 hours from top_metrics table selectUniqueAppsWithin72Hours postgres" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));

        }
        return list;
    }

    @Override
    public Map<String, List<String>> getFilteredMetrics(String org, String startTime, String endTime, Long processId, String appName, List<LocalDateTime> timestamps ){
        Map<String, List<String>> filteredMetrics = new HashMap<>();
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(FILTER_BY_TIME_SQL)) {
            pstmt.setTimestamp(1, GCMetricsPostgresSQLDAO.getTimeStamp(startTime));
            pstmt.setTimestamp(2, GCMetricsPostgresSQLDAO.getTimeStamp(endTime));
            pstmt.setLong(3, processId);
            pstmt.setString(4, appName);
            pstmt.setString(5, org);
            ResultSet rs = pstmt.executeQuery();
            // The keys are added only after the query succeeds, so a failed query returns a map
            // without CPU or MEM entries.
            filteredMetrics.put("CPU", new ArrayList<>());
            filteredMetrics.put("MEM", new ArrayList<>());
            while (rs.next()) {
                // Values are read as strings, leaving number parsing to the caller.
                filteredMetrics.get("CPU").add(rs.getString(1));
                filteredMetrics.get("MEM").add(rs.getString(2));
                // The stored text uses a space between date and time; swapping it for "T" makes it
                // ISO for LocalDateTime.parse. If that parse throws, the row's CPU and MEM have
                // already been added, so timestamps ends one element shorter.
                timestamps.add(LocalDateTime.parse(rs.getObject(3).toString().replace(" ", "T")));
            }
        }catch (Exception e){
            s_logger.error("Failed to get filtered metrics getFilteredMetrics postgres: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return filteredMetrics;
    }

    @Override
    public void deleteAll() {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(DELETE_ALL)) {
            pstmt.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records from top metrics postgres: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    @Override
    public List<String> selectAllJVmsByAppAndOrg(String startTime, String endTime, String appName, String org,String host, String pid) {
        String GROUP_JVM_QUERY = "SELECT host, process_id FROM top_metrics WHERE time_stamp >= ? AND time_stamp <= ? AND app = ? AND org = ?";
        ResultSet rs = null;
        List<String> list = new ArrayList<>();
        // count ends as 0, 1 or 2, the number of optional filters appended; the pid placeholder
        // index is chosen from it. For example, pid alone gives index 5, and host plus pid gives
        // index 6.
        int count = 0;
        if (host != null) {
            // Only placeholders are appended to the SQL; host and pid values are always bound,
            // never concatenated.
            GROUP_JVM_QUERY = GROUP_JVM_QUERY.concat(" AND host = ?");
            count ++;
        }
        if (pid != null) {
            GROUP_JVM_QUERY = GROUP_JVM_QUERY.concat(" AND process_id = ?");
            count ++;
        }
        GROUP_JVM_QUERY = GROUP_JVM_QUERY.concat(" ORDER BY time_stamp DESC");
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_QUERY);) {
            // Here the hyphen replacement runs before padding, so a "T10-15" time becomes "T10:15"
            // and is then padded to seconds.
            startTime = M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime);
            endTime = M3MetricsValidator.replaceLastTwoHyphensWithColon(endTime);
            startTime = appendZeroToTimestamp(startTime);
            endTime = appendZeroToTimestamp(endTime);
            // The end must be a local date-time without a zone suffix for LocalDateTime.parse; it
            // is then extended one day, making the inclusive upper bound reach a day past the
            // given end.
            endTime = LocalDateTime.parse(endTime).plusDays(1).toString();
            pstmt.setTimestamp(1, GCMetricsPostgresSQLDAO.getTimeStamp(startTime));
            pstmt.setTimestamp(2,GCMetricsPostgresSQLDAO.getTimeStamp(endTime));
            pstmt.setString(3,appName);
            pstmt.setString(4,org);
            if (host != null) {
                pstmt.setString(5, host);
            }
            // the pid placeholder follows the host placeholder when both filters are present
            if ( pid != null) {
                pstmt.setInt(count == 1? 5 : 6, Integer.valueOf(pid));
            }
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // Each JVM is reported as host and process id joined by a hyphen. Duplicates are
                // skipped, so the list keeps first-seen order, the JVM with the newest sample
                // first.
                String jvm = rs.getString(1) + "-"+ rs.getLong(2);
                if (!list.contains(jvm)){
                    list.add(jvm);
                }
            }
        } catch(Exception e) {
            s_logger.error("error while fetching the gc metrics data selectAllJVmsByAppAndOrg postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return list;
    }
}
