/*
 * Stores per-process thread-state counts in the Postgres table td_metrics and reads them back for
 * a time window. The insert path checks its arguments, builds one row from them and from request
 * parameters, and binds it by column position. The three read paths each turn their start and end
 * strings into SQL timestamps with appendZeroToTimestamp and the M3MetricsValidator helpers. Each
 * matching row then goes through buildTDMetrics, which moves the stored time into the caller's
 * timezone. Every method opens and closes its own connection and logs exceptions instead of
 * throwing them, so a failure leaves no row, or returns an empty or partly filled result.
 */
package com.renvalor.ycrash.dao.m3.postgres;

import com.renvalor.framework.connector.PostgressJDBCConnector;
import com.renvalor.framework.tz.TimeNormalizer;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.M3MetricsValidator;
import com.renvalor.ycrash.dao.m3.TDMetricsDAO;
import com.renvalor.ycrash.entity.m3.TDMetrics;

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
     * Holds no instance state, only static constants, so one instance can serve concurrent calls.
     */
    public class TDMetricsPostgresDAO implements TDMetricsDAO {

        private static final Logger s_logger = LogManager.getLogger(TDMetricsPostgresDAO.class);

        /**
         * The 15 placeholders are bound by index in insertTDMetrics, so reordering these columns
         * means renumbering every setter there.
         */
        private static final String SQL = "INSERT INTO td_metrics(id, org, host, process_id, app, time_stamp, "
                + "timezone_id, runnable, timed_waiting, waiting, blocked_thread, terminated, in_native, thread_blocked, unable_determine) "
                + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        /**
         * The window is half-open: it includes the start and excludes the end. It filters on app
         * and process_id but not on org, and returns the newest rows first.
         */
        private static final String JVM_APP_QUERY = "SELECT id, org, host, process_id, app, "
                + "time_stamp, timezone_id, runnable, timed_waiting, waiting, blocked_thread, "
                + "terminated, in_native, thread_blocked, unable_determine "
                + "FROM td_metrics "
                + "WHERE time_stamp  >= ? " +
                "AND time_stamp < ? "+
                "and app=? " +
                "and process_id=? "
                + "ORDER BY time_stamp DESC";

        /**
         * Both ends of the window are inclusive, and rows are also filtered by org.
         */
        private static final String PROCESSID_APP_QUERY = "SELECT id, org, host, process_id, app, "
                + "time_stamp, timezone_id, runnable, timed_waiting, waiting, blocked_thread, "
                + "terminated, in_native, thread_blocked, unable_determine "
                + "FROM td_metrics "
                + "WHERE time_stamp  >=  ? "
                + "AND time_stamp <=  ? "
                + "AND app=? "
                + "and org=? "
                + "and process_id=? "
                + "ORDER BY time_stamp DESC";

        /**
         * Uses the same columns, filters and ordering as PROCESSID_APP_QUERY; it is bound only by
         * the grouping method.
         */
        private static final String GROUP_JVM_PID_QUERY = "SELECT id, org, host, process_id, app, "
                + "time_stamp, timezone_id, runnable, timed_waiting, waiting, blocked_thread, "
                + "terminated, in_native, thread_blocked, unable_determine " +
                "FROM td_metrics " +
                "WHERE time_stamp  >= ? " +
                "AND time_stamp <= ? " +
                "AND app = ? " +
                "AND org = ? " +
                "AND process_id=? " +
                "ORDER BY time_stamp DESC";

        /**
         * Validation runs before the try block, so anything it throws reaches the caller instead
         * of being logged below.
         */
        @Override
        public void insertTDMetrics(HttpServletRequest request, String ou, String hostPort,
                                    String processName, String processID, String[] timestamps, String timezoneID,
                                    int runnable, int waiting, int timedWaiting, int blocked,
                                    int newThreads, int inNative, int terminated, int unableDetermine) {

            M3MetricsValidator.validateTDMetrics(processName,request.getParameter("de"), hostPort, processID,
                    request.getParameter("ts"), timezoneID, runnable,
                    timedWaiting, timedWaiting, blocked, terminated, inNative, newThreads, unableDetermine);

            try (Connection connection = PostgressJDBCConnector.getConnection();
                 PreparedStatement pstmt = connection.prepareStatement(SQL);) {
                // A process name that starts with a digit gets the org as a prefix, e.g. ou "acme"
                // with "9app" becomes "acme_9app". An empty name throws here and is logged by the
                // catch.
                if(Character.isDigit(processName.charAt(0))) {
                    processName = ou + "_" + processName;
                }
                // Each call makes a fresh random id, so repeating a call inserts a second row
                // rather than updating the first.
                pstmt.setString(1, UUID.randomUUID().toString());
                pstmt.setString(2, ou);
                // host is "pod|de" when a pod is given, otherwise just the deployment unit
                pstmt.setString(3, request.getParameter("pod") == null ?
                        request.getParameter("de") :
                        request.getParameter("pod") + "|" + request.getParameter("de"));
                // A non-numeric processID throws NumberFormatException, which is caught below, so
                // nothing is inserted.
                pstmt.setInt(4, Integer.parseInt(processID));
                pstmt.setString(5, processName);

                // LocalDateTime.parse accepts only ISO text such as "2021-03-04T10:15:30". Any
                // other shape after the hyphen replacement throws and aborts the insert.
                String timestamp = timestamps[0] + "T" + timestamps[1];
                timestamp = M3MetricsValidator.replaceLastTwoHyphensWithColon(timestamp);
                pstmt.setObject(6, java.sql.Timestamp.valueOf(LocalDateTime.parse(timestamp)));

                // The timezone id is stored after base64 decoding, not in the form it was
                // received.
                pstmt.setString(7, CodecUtil.base64Decode(timezoneID));
                pstmt.setInt(8, runnable);
                pstmt.setFloat(9, timedWaiting);
                pstmt.setInt(10, waiting);
                pstmt.setInt(11, blocked);
                pstmt.setInt(12, terminated);
                pstmt.setInt(13, inNative);
                pstmt.setInt(14, newThreads);
                pstmt.setInt(15, unableDetermine);

                pstmt.executeUpdate();
                s_logger.info("inserted td metrics data..");
            }catch(Exception exception) {
                s_logger.error("error while inserting td metrics into postgres " + ExceptionUtil.getDetails(exception));
            }
        }

        /**
         * The start bound comes from timeStamp as given and the end bound from
         * correctDateFormat(timeStamp); jvm is parsed as the process id.
         */
        @Override
        public List<TDMetrics> selectAllByDurationJVMAndApp(String timeStamp, String jvm, String appName, String timezoneId) {

            List<TDMetrics>list = new ArrayList<>();

            try (Connection connection = PostgressJDBCConnector.getConnection();
                 PreparedStatement pstmt = connection.prepareStatement(JVM_APP_QUERY);) {

                String startTime = appendZeroToTimestamp(timeStamp);
                startTime = startTime.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(startTime) : startTime;
                // Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss[.f]". Any other text throws
                // IllegalArgumentException, is logged, and yields an empty list.
                pstmt.setTimestamp(1, Timestamp.valueOf(M3MetricsValidator.removeTFromString(startTime)));

                String endTime = appendZeroToTimestamp(M3MetricsValidator.correctDateFormat(timeStamp));
                pstmt.setTimestamp(2, Timestamp.valueOf(M3MetricsValidator.removeTFromString(endTime)));
                pstmt.setString(3, appName);
                pstmt.setInt(4, Integer.parseInt(jvm));
                // The ResultSet is not in the resource list, but JDBC closes it when its statement
                // closes.
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    list.add(buildTDMetrics(rs, timezoneId));
                }
            }catch(Exception exception) {
                s_logger.error("error while fetching the td metrics data " + ExceptionUtil.getDetails(exception));
            }
            return list;
        }

        // Completes the time part: adds missing seconds to "...THH:mmZ", or midnight to a plain date
        private String appendZeroToTimestamp(String timestamp) {

            // Example: "2021-03-04T10:15Z" splits after the T into "10" and "15Z", two parts, so
            // it is cut at the Z and becomes "2021-03-04T10:15:00Z". Text with seconds has three
            // parts and is left unchanged.
            if(timestamp.contains("T")) {
                String[] colons = timestamp.split("T")[1].split(":");
                if (colons.length == 2) {
                    // A two-part time with no Z makes indexOf return -1, so substring throws.
                    // Every caller invokes this method inside its try, where the exception is
                    // logged.
                    timestamp = timestamp.substring(0, timestamp.indexOf("Z"));
                    timestamp += ":00Z";
                }
            } else {
                timestamp += " 00:00:00";
            }

            return timestamp;
        }

        /**
         * Returns rows keyed by date, each list in the query's newest-first order. If host is
         * given, only rows whose host matches exactly are kept.
         */
        @Override
        public Map<String, List<TDMetrics>> selectAllByDurationAndAppNameGroupByJVM(String startTime, String endTime,
                                                                                    String appName, String org, long pid, String host, String timezoneId) {
            Map<String, List<TDMetrics>>map = new HashMap<>();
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
                // Long.intValue keeps only the low 32 bits, so a pid outside the int range is
                // bound as a different number.
                pstmt.setInt(5,  Long.valueOf(pid).intValue());

                rs = pstmt.executeQuery();

                while (rs.next()) {
                    // The key is the date part of the stored column text, e.g. "2021-03-04
                    // 10:15:00" gives "2021-03-04". It is taken before timezone conversion, so it
                    // can differ from the date inside the built TDMetrics.
                    String ts = rs.getString(6);
                    String dateString = ts.split(" ")[0];

                    if(!map.containsKey(dateString)){
                        List<TDMetrics> tdList = new ArrayList<>();
                        tdList.add(buildTDMetrics(rs, timezoneId));
                        map.put(dateString, tdList);
                    }else{
                        List<TDMetrics> tdList = map.get(dateString);
                        tdList.add(buildTDMetrics(rs, timezoneId));
                    }
                }
            }catch(Exception exception) {
                s_logger.error("error while fetching the td metrics data " + ExceptionUtil.getDetails(exception));
            }

            // The filter runs after the connection is closed. Insert stores host as "pod|de" or
            // just "de", so the match must use that same form. A date whose rows all fail the
            // match stays in the map with an empty list.
            if (host != null) {
                for (Map.Entry<String, List<TDMetrics>> m : map.entrySet()) {
                    List<TDMetrics> list = m.getValue();
                    List<TDMetrics> hosts = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        TDMetrics tdMetrics = list.get(i);
                        if (tdMetrics.getHost().equals(host)) {
                            hosts.add(tdMetrics);
                        }
                    }
                    // Replacing the value of an existing key is not a structural change to a
                    // HashMap, so the entrySet iteration can continue.
                    map.put(m.getKey(), hosts);
                }
            }
            return map;
        }

        /**
         * Uses the same bounds handling as the grouping method, but returns one flat newest-first
         * list.
         */
        @Override
        public List<TDMetrics> selectAllByDurationAppNameAndPid(String startTime, String endTime,
                                                                String appName, String org, String pid, String timezoneId) {

            List<TDMetrics> list = new ArrayList<>();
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
                pstmt.setInt(5, Integer.parseInt(pid));
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    list.add(buildTDMetrics(rs, timezoneId));
                }
            }catch(Exception exception) {
                s_logger.error("error while fetching the td metrics data " + ExceptionUtil.getDetails(exception));
            }

            return list;
        }

        /**
         * Reads the current row by column index, so the arguments below must follow the SELECT
         * column order.
         */
        private TDMetrics buildTDMetrics(ResultSet rs, String timezoneId) throws SQLException, ParseException {

            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Timestamp.toString ends whole seconds with ".0", e.g. "2021-03-04 10:15:00.0"
            // becomes "2021-03-04 10:15:00" once that is removed.
            String utcTime = rs.getTimestamp(6).toString().replace(".0", "");
            // The converted text is parsed with the pattern above. If it is in a different form, a
            // ParseException goes to the calling method's catch, and that method stops reading
            // rows.
            String localTime = TimeNormalizer.convertToLocalTime(utcTime, timezoneId);

            TDMetrics tdMetrics = new TDMetrics(
                    rs.getString(1),
                    rs.getString(2),
                    rs.getString(3),
                    rs.getLong(4),
                    rs.getString(5),
                    new  Date(simpleDateFormat.parse(localTime).getTime()),
                    rs.getString(7),
                    rs.getInt(8),
                    rs.getInt(9),
                    rs.getInt(10),
                    rs.getInt(11),
                    rs.getInt(12),
                    rs.getInt(13),
                    rs.getInt(14),
                    rs.getInt(15),
                    rs.getInt(15)
            );

            return tdMetrics;
        }

    }
