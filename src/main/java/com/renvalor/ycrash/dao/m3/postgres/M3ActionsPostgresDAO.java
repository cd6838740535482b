/*
 * Stores and reads action records in the m3_action table through PostgreSQL JDBC connections.
 * insertActions writes one row per action, pairing it with the timestamp at the same iteration
 * position and with reasons looked up by the action's second token. The two select methods read an
 * org's rows back, either all of them or within a time window, and deleteAll empties the table.
 * Each method opens and closes its own connection and statement, and every exception is logged and
 * swallowed, so readers may get an empty or partially filled list instead of an error.
 */
package com.renvalor.ycrash.dao.m3.postgres;

import com.renvalor.framework.connector.PostgressJDBCConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.M3ActionsDAO;
import com.renvalor.ycrash.dao.m3.M3MetricsValidator;
import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3Actions;
import com.renvalor.ycrash.storage.StoreMan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3ActionsPostgresDAO implements M3ActionsDAO {

    private static final Logger s_logger = LogManager.getLogger(M3ActionsPostgresDAO.class);

    /**
     * Placeholder positions 1 to 8 follow this column order, and insertActions binds them by
     * index.
     */
    private static final String SQL = "INSERT INTO m3_action(id, org, host, action, time_stamp, reasons, is_discarded_action , discard_rule_match_string) " +
            "VALUES(?,?,?,?,?,?,?,?)";

    private static final String DURATION_PROCESS_QUERY = "SELECT id, org, host, action, time_stamp, reasons, is_discarded_action,discard_rule_match_string FROM m3_action WHERE org=?";
    private static final String ACTION_APP_ORG_TIME_QUERY = "SELECT id, org, host, action, time_stamp, reasons, is_discarded_action,discard_rule_match_string " +
            "FROM m3_action WHERE time_stamp>=? AND time_stamp" +
            " <=? AND org=? ORDER BY time_stamp DESC";

    private static final String DELETE_ALL="DELETE FROM m3_action";

    @Override
    public void insertActions(StoreMan storeMan,String ou, String m3ActionsHistoryStoragePath, Set<String> actions, Map<String, Set<String>> reasons,
                              Set<String> timeStamps, boolean isDiscarded, Set<String> discardReasons, HttpServletRequest request) {

        // Validation runs before any connection is opened.
        M3MetricsValidator.validateActionMetrics(actions, reasons, timeStamps);

        try (Connection connection = PostgressJDBCConnector.getConnection();
             PreparedStatement pstmt = connection.prepareStatement(SQL)) {
            // With pod=a and de=b the host becomes "a|b"; without pod it is just the de parameter.
            String host = request.getParameter("pod") == null ? request.getParameter("de") :
                    request.getParameter("pod") + "|" + request.getParameter("de");
            // Org and host are bound once outside the loop because bound parameters stay set
            // across executeUpdate calls, so every row shares them.
            pstmt.setString(2, ou);
            pstmt.setString(3, host );
            int count =0;
            for (String action : actions) {
                pstmt.setString(1, UUID.randomUUID().toString());
                pstmt.setString(4, action);
                // The timestamp for an action is taken by its position in the timestamps set's
                // iteration order, so the pairing depends on both sets iterating in matching
                // order. If there are fewer timestamps than actions, get throws and the catch
                // below ends the loop.
                List<String> al = new ArrayList<>();
                al.addAll(timeStamps);
                String ts = al.get(count);
                ts = M3MetricsValidator.replaceLastTwoHyphensWithColon(ts);
                pstmt.setObject(5, ts);
                // the second space-separated token of an action is its pid
                String pid = action.split(" ")[1];
                // A set of reasons prints as "[x, y]", so stripping the brackets stores "x, y". A
                // pid with no entry in reasons throws here.
                pstmt.setString(6, reasons.get(pid).toString().replaceAll("[\\[\\]]", ""));
                pstmt.setBoolean(7, isDiscarded);
                // A null or empty set stores an empty string; otherwise the reasons are stored
                // comma-joined.
                pstmt.setString(8, discardReasons == null || discardReasons.isEmpty() ? "" : setToString(discardReasons));
                pstmt.executeUpdate();
                count++;
            }
            s_logger.info("inserted action metrics data..");
        } catch (Exception ex) {
            s_logger.error("error while inserting m3 action data in postgres " + ExceptionUtil.getDetails(ex));
        }
    }

    /**
     * Joins with commas and drops the trailing one, so {x, y} gives "x,y" in the set's iteration
     * order; an empty set gives "empty".
     */
    private String setToString(Set<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            sb.append(item).append(",");
        }
        String action = sb.toString();
        return action.length() > 0 ? action.substring(0, action.length() - 1) : "empty";
    }

    @Override
    public List<M3Action> selectAllByDurationProcess(String org) {
        List<M3Action> list = new ArrayList<>();
        ResultSet rs = null;
        try (Connection connection = PostgressJDBCConnector.getConnection();
             PreparedStatement pstmt = connection.prepareStatement(DURATION_PROCESS_QUERY)) {
            pstmt.setString(1, org);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                M3Action m3Action = buildAction(rs);
                list.add(m3Action);
            }
        } catch (Exception ex) {
            s_logger.error("error while fetching the action metrics data " + ExceptionUtil.getDetails(ex));
        }
        return list;
    }

    private M3Action buildAction(ResultSet rs) throws SQLException {
        // The stored timestamp text has its space turned into "T"; constructor arguments are
        // timestamp, action and reasons, by column index.
        M3Action m3Actions = new M3Action(rs.getString(5).replace(" ", "T"), rs.getString(4), rs.getString(6));
        m3Actions.setDiscardRuleMatchingString(rs.getString(8));
        return m3Actions;
    }

    @Override
    public List<M3Actions> selectAllByDurationProcess(String startTime, String endTime, String app, String org) {
        List<M3Actions> list = new ArrayList<>();
        ResultSet rs = null;
        try (Connection connection = PostgressJDBCConnector.getConnection();
             PreparedStatement pstmt = connection.prepareStatement(ACTION_APP_ORG_TIME_QUERY)) {
            // Both bounds are padded to full seconds: a time part like "10:15Z" becomes
            // "10:15:00Z", and a value without "T" gets " 00:00:00". The hours-and-minutes case
            // expects a "Z" in the text.
            String st = appendZeroToTimestamp(startTime);
            // Only the start bound gets the hyphen-to-colon replacement, and only when it has a
            // time part; the end bound goes through correctDateFormat first.
            st = st.contains("T") ? M3MetricsValidator.replaceLastTwoHyphensWithColon(st) : st;
            endTime = appendZeroToTimestamp(M3MetricsValidator.correctDateFormat(endTime));

            // Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss" shape, hence the "T" is removed
            // after padding.
            pstmt.setTimestamp(1, java.sql.Timestamp.valueOf(M3MetricsValidator.removeTFromString(st)));
            pstmt.setTimestamp(2, java.sql.Timestamp.valueOf(M3MetricsValidator.removeTFromString(endTime)));

            pstmt.setString(3, org);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildM3Action(rs));
            }
        } catch (Exception ex) {
            s_logger.error("error while fetching the m3 action metrics data " + ExceptionUtil.getDetails(ex));
        }
        return list;
    }

    /**
     * Reads columns 1 to 7 by position; the discard match string in column 8 is not read here.
     */
    private M3Actions buildM3Action(ResultSet rs) throws SQLException {
        return new M3Actions(rs.getString(1), rs.getString(2), rs.getString(3),
                rs.getString(4), rs.getTimestamp(5), rs.getString(6), rs.getBoolean(7));
    }

    private String appendZeroToTimestamp(String timestamp) {
        if (timestamp.contains("T")) {
            String[] colons = timestamp.split("T")[1].split(":");
            if (colons.length == 2) {
                timestamp = timestamp.substring(0, timestamp.indexOf("Z"));
                timestamp = timestamp + ":00Z";
            }
        } else {
            timestamp = timestamp + " 00:00:00";
        }
        return timestamp;
    }

    @Override
    public void deleteAll(){
        try (Connection connection = PostgressJDBCConnector.getConnection();
             PreparedStatement pstmt = connection.prepareStatement(DELETE_ALL)) {
            pstmt.execute();
        } catch (Exception ex) {
            s_logger.error("Failed to delete records from M3 actions table: " + ExceptionUtil.getDetails(ex));
        }
    }
}
