/*
 * Stores and reads JVM garbage-collection metrics in the PostgreSQL table gc_metrics through plain
 * JDBC. Each method borrows its own connection from the PostgresDBCreator singleton, binds
 * parameters to one of the fixed SQL strings, and turns result rows into GCMetrics objects through
 * buildGcMetrics. Time strings from callers are first padded to full seconds by
 * appendZeroToTimestamp, then turned into SQL timestamps by getTimeStamp. Every database failure
 * is caught and logged, so read methods return whatever rows were built before the failure, often
 * an empty list or map, and never throw.
 */
package com.renvalor.ycrash.dao.m3.postgresEE;

import com.renvalor.framework.connector.PostgresDBCreator;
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

/**
 * Holds no instance state; the only shared members are the logger and the constant SQL strings.
 */
public class GCMetricsPostgresSQLDAO implements GCMetricsDAO {
    private static final Logger s_logger = LogManager.getLogger(GCMetricsPostgresSQLDAO.class);

    private static final String UNIQUE_APP_WITHIN_72_HOURS = "SELECT DISTINCT app AS app FROM gc_metrics WHERE timestamp BETWEEN ? AND ?;";

    /**
     * The ten placeholders follow the column order listed here, so the setter indexes in
     * insertGCMetrics must keep that order; note that the app column receives the process name.
     */
    private static final String SQL = "INSERT INTO gc_metrics(id, org, host, process_id, app, time_stamp, timezone_id, throughput, pause_time, object_creation_rate) VALUES(?,?,?,?,?,?,?,?,?,?)";

    /**
     * All row queries select the same ten columns in this order because buildGcMetrics reads them
     * by position: 1 id, 2 org, 3 host, 4 app, 5 time_stamp, 6 throughput, 7 pause_time, 8
     * object_creation_rate, 9 timezone_id, 10 process_id. This one uses a half-open range, start
     * included and end excluded.
     */
    private static final String APP_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate,timezone_id,process_id FROM gc_metrics " +
            "WHERE time_stamp  >= ? AND time_stamp < ? AND app = ? AND org = ? ORDER BY time_stamp DESC";

    /**
     * Unlike APP_QUERY, both ends of the range are inclusive here.
     */
    private static final String GROUP_JVM_PID_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id FROM gc_metrics " +
            "WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? AND process_id=? ORDER BY time_stamp DESC";

    /**
     * Half-open range like APP_QUERY, with an extra host filter.
     */
    private static final String APP_HOST_QUERY  = "select id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id,process_id FROM gc_metrics " +
            "WHERE time_stamp  >=  ? AND time_stamp < ? AND app=? AND org=? AND host =? ORDER BY time_stamp DESC";

    private static final String PROCESSID_APP_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate,timezone_id,process_id FROM gc_metrics " +
            "WHERE time_stamp  >=  ? AND time_stamp <=  ? AND app=? and org=? and process_id=? ORDER BY time_stamp DESC";

    /**
     * Has no org or time filter, so it returns app names across the whole table.
     */
    private static final String UNIQUE_APP_QUERY = "SELECT DISTINCT app AS app FROM gc_metrics";

    /**
     * Filters only by app and org, with no time bounds.
     */
    private static final String APP_ORG_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate,timezone_id,process_id FROM gc_metrics WHERE app = ? AND org = ? ORDER BY time_stamp DESC";

    private static final String GROUP_JVM_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id FROM gc_metrics " +
            "WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? ORDER BY time_stamp DESC";

    /**
     * Rows come newest first, so the first row carries the org's most recent timezone.
     */
    private static final String TIMEZONE_QUERY = "SELECT id, org, host, app, time_stamp, throughput, pause_time, object_creation_rate, timezone_id, process_id FROM gc_metrics WHERE org = ? ORDER BY time_stamp DESC";

    @Override
    public void insertGCMetrics(String hostPort, String ou, String[] timestamps, String timezoneID, HttpServletRequest request, String processName, String processID, float throughput, float pauseTime, String objectCreationRate) {
        // Validate the GC metrics data before insertion
        String deploymentAppName = request.getParameter("de");
        String timestampsString = request.getParameter("ts");

        // This call sits before the try, so anything it throws reaches the caller, while later
        // failures are only logged and no row is written. It checks the request's "de" and "ts"
        // parameters, not the timestamps array used below.
        M3MetricsValidator.validateGCMetrics(processName, deploymentAppName, processID, timestampsString, timezoneID,
                String.valueOf(throughput), String.valueOf(pauseTime), objectCreationRate);
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(SQL)) {

            // Check if the process name starts with a digit and prepend the ou if it does
            if (Character.isDigit(processName.charAt(0))) {
                // A name such as "7app" with ou "org1" becomes "org1_7app". An empty process name
                // makes charAt throw; that failure is logged and nothing is inserted.
                processName = ou + "_" + processName;
            }

            // Generate a UUID for the GC metrics record
            String uuid = UUID.randomUUID().toString();
            pstmt.setString(1, uuid);
            pstmt.setString(2, ou);

            // Use the deployment name, prefixed with the pod when one is given
            String host = (request.getParameter("pod") == null) ? request.getParameter("de") : (request.getParameter("pod") + "|" + request.getParameter("de"));
            pstmt.setString(3, host);

            // A non-numeric pid or one outside int range throws NumberFormatException, so the
            // insert is skipped and the error is logged.
            pstmt.setInt(4, Integer.parseInt(processID));
            pstmt.setString(5, processName);

            // Combine date and time from timestamps and set it
            String dateTime = timestamps[0] + "T" + timestamps[1];
            // This must run before getTimeStamp, which expects the yyyy-MM-dd'T'HH:mm:ss shape. If
            // parsing still fails, getTimeStamp returns null rather than throwing, and the insert
            // goes ahead with that value.
            dateTime = M3MetricsValidator.replaceLastTwoHyphensWithColon(dateTime);
            pstmt.setTimestamp(6, getTimeStamp(dateTime));

            // The timezone id arrives base64-encoded and is stored decoded, which is the form
            // buildGcMetrics later passes to TimeNormalizer.
            pstmt.setString(7, CodecUtil.base64Decode(timezoneID));
            pstmt.setFloat(8, throughput);
            pstmt.setFloat(9, pauseTime);
            pstmt.setString(10, objectCreationRate);

            // Execute the update
            pstmt.executeUpdate();
            s_logger.info("Inserted gc metrics data");
        } catch (Exception e) {
            // Log any errors that occur during the insertion process
            s_logger.error("Error while inserting gc metrics in PostgreSQL: " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
    }

    @Override
    public List<GCMetrics> selectAllByDurationAndAppName(String timestamp,String appName,String org) {
        // Retrieve all GC metrics for a specific app and org within one day from the given timestamp

        List<GCMetrics> list = new ArrayList<>();
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_QUERY)) {
            // Pads an "HH:mm" time to "HH:mm:00" before both getTimeStamp and LocalDateTime.parse
            // see it.
            timestamp = appendZeroToTimestamp(timestamp);

            // Set start time and end time (1 day after start time)
            pstmt.setTimestamp(1, getTimeStamp(timestamp));
            // The window is exactly one day: a start at 10:30 gives an exclusive end at 10:30 the
            // next day. LocalDateTime.toString drops zero seconds, so endTime may lack them when
            // it reaches getTimeStamp.
            String endTime = LocalDateTime.parse(timestamp).plusDays(1).toString();
            pstmt.setObject(2, getTimeStamp(endTime));

            pstmt.setString(3, appName);  // Set app name
            pstmt.setString(4, org);  // Set org

            ResultSet rs = pstmt.executeQuery();

            // Build and add GCMetrics objects to the list
            while (rs.next()) {
                list.add(buildGcMetrics(rs, ""));
            }
        } catch (Exception e) {
            // Log any errors that occur during the retrieval process
            s_logger.error("error while fetching the gc metrics data selectAllByDurationAndAppName postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return list;
    }

    @Override
    public Map<String, List<GCMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime, String endTime, String appName, String org, long pid, String host) {
        // Retrieve GC metrics of one JVM, grouped by date
        Map<String, List<GCMetrics>> map = new HashMap<>();
        ResultSet rs = null;
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_PID_QUERY)) {
            startTime = appendZeroToTimestamp(startTime);
            endTime = appendZeroToTimestamp(endTime);
            pstmt.setTimestamp(1, getTimeStamp(startTime));
            pstmt.setTimestamp(2, getTimeStamp(endTime));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            // The long pid is narrowed to int, so values outside int range wrap around.
            pstmt.setInt(5, Long.valueOf(pid).intValue());

            rs = pstmt.executeQuery();
            while (rs.next()) {
                String ts = rs.getString(5);
                // The day key comes from the raw time_stamp column text before the space, not from
                // the timezone-converted time that buildGcMetrics stores in the object.
                String dateString = ts.split(" ")[0];
                // Within each day, rows keep the query's newest-first order, but HashMap gives no
                // order between days.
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
            s_logger.error("error while fetching the gc metrics data selectAllByDurationAndAppNameGroupByJVM postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));

        }
        // Host filtering happens in memory after the query and runs even if the query failed part
        // way. Days with no matching host stay in the map as empty lists.
        if (host != null) {
            for (Map.Entry<String, List<GCMetrics>> entry : map.entrySet()) {
                List<GCMetrics> list = entry.getValue();
                List<GCMetrics> hosts = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    GCMetrics gcMetrics = list.get(i);
                    if (gcMetrics.getHost().equals(host)) {
                        hosts.add(gcMetrics);
                    }
                }
                // This only replaces the value of an existing key, which is not a structural
                // change, so the entrySet iteration can go on.
                map.put(entry.getKey(), hosts);
            }
        }
        return map;
    }

    @Override
    public List<GCMetrics> selectAllByDurationAppNameAndHost(String startTime, String endTime, String appName, String org, String host) {
        // Retrieve GC metrics for a specific app, org, and host within a given duration

        List<GCMetrics> list = new ArrayList<>();
        ResultSet rs = null;
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_HOST_QUERY)) {

            startTime=appendZeroToTimestamp(startTime);
            endTime=appendZeroToTimestamp(endTime);
            // An end with a trailing "Z" is parsed as an Instant, any other as a local date-time.
            // The extra day makes the exclusive bound cover the whole end date. Any trailing "Z"
            // is ignored by getTimeStamp's parse.
            endTime = endTime.endsWith("Z") ? Instant.parse(endTime).plus(1, ChronoUnit.DAYS).toString()
                    : LocalDateTime.parse(endTime).plusDays(1).toString();
            // With the end moved one day later and the bound exclusive, an end of midnight on one
            // day admits rows up to, but not including, midnight of the next.
            pstmt.setTimestamp(1,getTimeStamp(startTime));
            pstmt.setTimestamp(2,getTimeStamp(endTime));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            pstmt.setString(5, host);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildGcMetrics(rs,""));
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the gc metrics data selectAllByDurationAppNameAndHost postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return list;
    }

    @Override
    public List<GCMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime, String appName, String org, String pid,String timezoneId) {
        // Retrieve GC metrics for a specific app, org, and process ID within a given duration
        List<GCMetrics> list = new ArrayList<>();
        ResultSet rs = null;
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(PROCESSID_APP_QUERY)) {
            startTime=appendZeroToTimestamp(startTime);
            endTime=appendZeroToTimestamp(endTime);

            // Set start time and end time
            pstmt.setTimestamp(1,getTimeStamp(startTime));
            // Both bounds are inclusive here, and no day is added to the end.
            pstmt.setTimestamp(2,getTimeStamp(endTime));
            pstmt.setString(3, appName);
            pstmt.setString(4, org);
            pstmt.setInt(5, Integer.parseInt(pid));

            rs = pstmt.executeQuery();
            while (rs.next()) {
                // This is the one list query that converts times into the caller's timezone; the
                // others pass an empty id.
                list.add(buildGcMetrics(rs,timezoneId));
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the gc metrics data selectAllByDurationAppNameAndPid postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return list;
    }

    /**
     * Appends seconds only when the part after "T" has exactly two colon-separated fields. For
     * example, "…T10:30" becomes "…T10:30:00", while "…T10:30:15" or a string with no "T" is
     * returned unchanged. A null input throws, and callers catch and log that.
     */
    private String appendZeroToTimestamp(String timestamp){
        if(timestamp.contains("T")){
            String [] colons = timestamp.split("T")[1].split(":");
            if(colons.length==2) {
                timestamp = timestamp + ":00";
            }
        }
        return timestamp;
    }

    /**
     * Reads columns by position. The process id argument is always 0L rather than column 10, and
     * the timestamp is column 5 converted by TimeNormalizer and reparsed in "yyyy-MM-dd HH:mm:ss"
     * form. A ParseException ends the caller's loop, so that caller logs it and returns the rows
     * built so far.
     */
    private GCMetrics buildGcMetrics(ResultSet rs,String timezoneId) throws SQLException, ParseException {
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String localTime = TimeNormalizer.convertToLocalTime(rs.getString(5), timezoneId);
        s_logger.info("localTime in buildGCMetrics->" + localTime);
        // The argument order is id, org, host, 0L, app, converted date, timezone_id (9),
        // throughput (6), pause_time (7) and object_creation_rate (8).
        return new GCMetrics(rs.getString(1), rs.getString(2), rs.getString(3), 0L, rs.getString(4),
                new Date(simpleDateFormat.parse(localTime).getTime()), rs.getString(9), rs.getDouble(6), rs.getDouble(7), rs.getString(8));
    }

    @Override
    public List<String> selectAllUniqueAppNames() {
        // Retrieve all unique app names from the GC metrics data
         List<String> list = new ArrayList<>();
         try (Connection connection = PostgresDBCreator.getInstance().getConnection();
              PreparedStatement pstmt = connection.prepareStatement(UNIQUE_APP_QUERY)) {
             ResultSet rs = pstmt.executeQuery();
             while(rs.next()) {
                 list.add(rs.getString(1));
             }
        } catch (Exception e) {
            s_logger.error("error while fetching the gc metrics data selectAllUniqueAppNames posttgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
         return list;
    }

    @Override
    public List<GCMetrics> selectAllByDurationAndAppNameAndOrg(String app, String org, boolean status) {
        // Retrieve all GC metrics for a specific app and org

        List<GCMetrics> list = new ArrayList<>();
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(APP_ORG_QUERY)) {
            // Only app and org are bound; the status argument does not affect the query.
            pstmt.setString(1, app);
            pstmt.setString(2, org);
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()) {
                list.add(buildGcMetrics(rs,""));
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the GC metrics data selectAllByDurationAndAppNameAndOrg postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return list;
    }

    public List<String> selectAllJVmsByAppAndOrg(String startTime,String endTime,String appName,String org){
        // Retrieve all JVMs for a specific app and org within a given duration
        ResultSet rs = null;
        List<String> list = new ArrayList<>();
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(GROUP_JVM_QUERY)) {
            // Hyphens must become colons before appendZeroToTimestamp runs, because that method
            // counts colon-separated fields to decide whether seconds are missing.
            startTime=M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime);
            endTime=M3MetricsValidator.replaceLastTwoHyphensWithColon(endTime);
            startTime=appendZeroToTimestamp(startTime);
            endTime=appendZeroToTimestamp(endTime);
            // Adding a day to an inclusive end means rows up to and including the same clock time
            // on the next day also match.
            endTime = LocalDateTime.parse(endTime).plusDays(1).toString();
            pstmt.setTimestamp(1,getTimeStamp(startTime));
            pstmt.setTimestamp(2,getTimeStamp(endTime));
            pstmt.setString(3, extractAppName(appName));
            pstmt.setString(4, org);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // Each JVM is identified as host plus pid, for example "d1-4321". The list keeps
                // first-seen order, which is newest first, and contains() keeps each pair only
                // once.
                String jvm = rs.getString(3) + "-" + rs.getLong(10);
                if(!list.contains(jvm)) {
                    list.add(jvm);
                }
            }

        } catch (Exception e) {
            s_logger.error("error while fetching the gc metrics data selectAllJVmsByAppAndOrg postgres " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return list;


    }



    /**
     * "a-b" yields "a" and "x-a-b" yields the middle part "a"; any other number of parts returns
     * the input unchanged. String.split drops trailing empty parts, so "a-" splits into one part
     * and is returned as is, while "-a" splits into two parts and yields an empty string.
     */
    private String extractAppName(String appName){
        if(appName.contains("-")) {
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
    public List<String> selectOneTimeZoneIDBasedOnOrg(String org) {
        // Retrieve a timezone ID based on the organization
        List<String> list = new ArrayList<>();
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(TIMEZONE_QUERY)) {
            pstmt.setString(1, org);
            ResultSet rs = pstmt.executeQuery();
            // Only the first, newest row is read, so the list holds at most one id and is empty
            // when the org has no rows or the query fails.
            if(rs.next()) {
                list.add(rs.getString(9));
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the timezone id from gc metrics selectOneTimeZoneIDBasedOnOrg postgres" + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
        }
        return list;
    }
    /**
     * Shared as a static helper. The input is first passed through
     * TopMetricsPostgresSQLDAO.appendZerosToTimestamp, then parsed in the JVM's default timezone.
     * SimpleDateFormat.parse ignores trailing text and is lenient by default, so out-of-range
     * fields roll over instead of failing.
     */
    public static Timestamp getTimeStamp(String value)
    {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date parsedDate = dateFormat.parse(TopMetricsPostgresSQLDAO.appendZerosToTimestamp(value));
            Timestamp timestamp = new Timestamp(parsedDate.getTime());
            return timestamp;
        }catch (Exception e){
            s_logger.error("Failed to format the timestamp: "+value + ": " + ExceptionUtil.dbLogSanitization(ExceptionUtil.getBriefDetails(e)));
            // Callers receive null rather than an exception, so a bad time string reaches the
            // statement as a null parameter instead of aborting the method.
            return null;
        }
    }
}
