/*
 * Stores and reads M3 action records in the m3_action table of a SQL Server database, taking a
 * connection from the MSSQLDBCreater singleton for each call. insertActions writes one row per
 * action. It pairs each action with a timestamp by loop position and finds its reasons by the
 * action's second space-separated token. The read methods run parameterized selects and turn each
 * row into an object through one of two positional builders. The time-window query widens its end
 * bound by one day. Every database method logs and swallows exceptions, so callers receive an
 * empty or partly filled list rather than an error.
 */
package com.renvalor.ycrash.dao.m3.mssql;

import com.renvalor.framework.connector.MSSQLDBCreater;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.api.m3.M3ActionsManager;
import com.renvalor.ycrash.dao.m3.M3ActionsDAO;
import com.renvalor.ycrash.dao.m3.M3MetricsValidator;
import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3Actions;
import com.renvalor.ycrash.storage.StoreMan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3ActionsMSSQLDAO implements M3ActionsDAO {

    private static final Logger s_logger = LogManager.getLogger(M3ActionsMSSQLDAO.class);

    /**
     * The placeholder order here fixes the parameter indexes 1 to 8 that insertActions binds.
     */
    private static final String SQL = "INSERT INTO m3_action(id, org, host, action, time_stamp, reasons, is_discarded_action, discard_rule_match_string) VALUES(?,?,?,?,?,?,?,?)";

    private static final String DURATION_PROCESS_QUERY = "SELECT id, org, host, action, time_stamp, reasons, is_discarded_action,discard_rule_match_string  FROM m3_action WHERE org = ?";

    /**
     * buildAction reads columns by position, so rows from this SELECT * map correctly only while
     * the table's column order matches the explicit column lists in the other queries.
     */
    private static final String SELECT_ACTIONS_BY_HOST_ORG = "SELECT * FROM m3_action WHERE org = ? AND host = ?";

    private static final String ACTION_APP_ORG_TIME_QUERY = "SELECT id, org, host, action, time_stamp, reasons, is_discarded_action,discard_rule_match_string FROM m3_action WHERE time_stamp>=? AND time_stamp <=? AND org=? AND host = ? ORDER BY time_stamp DESC";

    private static final String DELETE_ALL = "DELETE FROM m3_action";

    @Override
    public void insertActions(StoreMan storeMan, String ou, String m3ActionsHistoryStoragePath, Set<String> actions, Map<String, Set<String>> reasons, Set<String> timeStamps, boolean isDiscarded, Map<String, String> appNames, Set<String> discardReasons, HttpServletRequest request) {
        // Validation runs before any connection is opened.
        M3MetricsValidator.validateActionMetrics(actions, reasons ,timeStamps);
        try(Connection connection = MSSQLDBCreater.getInstance().getConnection();
            PreparedStatement pstmt = connection.prepareStatement(SQL))
        {

            // Without a pod parameter the host is just the de value. With one, the two values are
            // joined by a pipe, so pod=p1 and de=d2 give "p1|d2".
            String host = request.getParameter("pod") == null ? request.getParameter("de") : request.getParameter("pod") +
                    "|" + request.getParameter("de");

            // Org and host stay bound across every executeUpdate in the loop, so only the per-row
            // parameters are reset on each pass.
            pstmt.setString(2, ou);
            pstmt.setString(3, host);
            int count = 0;
            for (String action : actions) {
                pstmt.setString(1, UUID.randomUUID().toString());
                pstmt.setString(4, action);
                // The timestamp set is copied afresh on each pass, and the count-th element is
                // taken. The i-th action in set iteration order therefore gets the i-th timestamp.
                List<String> al = new ArrayList<>();
                al.addAll(timeStamps);
                String ts = al.get(count);
                ts = M3MetricsValidator.replaceLastTwoHyphensWithColon(ts);
                pstmt.setObject(5, ts);
                // The second space-separated token of the action is the key into reasons. For
                // example, "kill 1234" gives "1234". An action without a space throws here, which
                // the catch below logs.
                String pid = action.split(" ")[1];
                pstmt.setString(6, M3ActionsManager.buildReasons(reasons.get(pid)));
                pstmt.setBoolean(7, isDiscarded);
                // New rows always get an empty discard rule match string.
                pstmt.setString(8, "");
                pstmt.executeUpdate();
                count++;
            }
            s_logger.info("inserted action metrics data..");
        } catch (Exception e) {
            s_logger.error("error while inserting m3 action data in insertActions mssql "
                    + ExceptionUtil.getDetails(e));
        }
    }
    /**
     * Returns every action for the org, with no host or time filter.
     */
    @Override
    public List<M3Action> selectAllByDurationProcess(String org) {
        List<M3Action> list = new ArrayList<>();
        ResultSet rs = null;
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(DURATION_PROCESS_QUERY);) {
            pstmt.setString(1, org);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                M3Action m3Action = buildAction(rs);
                list.add(m3Action);
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the action metrics data selectAllByDurationProcess mssql "
                    + ExceptionUtil.getDetails(e));
        }
        return list;
    }

    /**
     * Filters by org and host only and maps rows with buildAction, like the org-only overload.
     */
    @Override
    public List<M3Action> selectAllByDurationProcess(String org, String host, String app) {
        List<M3Action> list = new ArrayList<>();
        ResultSet rs = null;
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(SELECT_ACTIONS_BY_HOST_ORG);) {
            pstmt.setString(1, org);
            pstmt.setString(2, host);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                M3Action m3Action = buildAction(rs);
                list.add(m3Action);
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the action metrics data selectAllByDurationProcess mssql "
                + ExceptionUtil.getDetails(e));
        }
        return list;
    }

    /**
     * Column 5 (time_stamp) has its space replaced by "T", turning "yyyy-MM-dd HH:mm:ss" into ISO
     * form. Columns 4 and 6 supply action and reasons, and column 8 the discard rule string.
     */
    private M3Action buildAction(ResultSet rs) throws SQLException {
        M3Action m3Actions = new M3Action(rs.getString(5).replace(" ", "T"), rs.getString(4),
                rs.getString(6));
        m3Actions.setDiscardRuleMatchingString(rs.getString(8));
        return m3Actions;
    }

    @Override
    public List<M3Actions> selectAllByDurationProcess(String startTime, String endTime, String app, String org, String jvm) {
        List<M3Actions> list = new ArrayList<>();
        ResultSet rs = null;
        try(Connection connection = MSSQLDBCreater.getInstance().getConnection();
            PreparedStatement pstmt = connection.prepareStatement(ACTION_APP_ORG_TIME_QUERY))
        {
            // Both bounds are padded to seconds precision before the end bound is parsed.
            startTime = appendZeroToTimestamp(startTime);
            endTime =  appendZeroToTimestamp(endTime);
            // LocalDateTime.parse rejects a trailing zone designator, so the Z is removed from the
            // end bound only. The start bound keeps it.
            if (endTime.endsWith("Z")) {
                endTime = endTime.substring(0, endTime.length() - 1);
            }
            // Adding one day lets rows from the whole end day pass the <= comparison. For example,
            // an end of "…T10:30:00" becomes the same clock time on the next day.
            endTime = LocalDateTime.parse(endTime).plusDays(1).toString();

            pstmt.setObject(1, startTime);
            pstmt.setObject(2, endTime);
            pstmt.setString(3, org);
            pstmt.setString(4, jvm);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                list.add(buildM3Action(rs));
            }
        } catch (Exception e) {
            s_logger.error("error while fetching the m3 action metrics data selectAllByDurationProcess mssql "
                    + ExceptionUtil.getDetails(e));
        }
        return list;
    }
    /**
     * Only a time part with exactly two colon-separated fields is changed, so "…T10:30Z" becomes
     * "…T10:30:00Z". Such input must contain a Z, because indexOf returns -1 otherwise and
     * substring throws.
     */
    private String appendZeroToTimestamp(String timestamp) {
        if(timestamp.contains("T")){
            String[] colons = timestamp.split("T")[1].split(":");
            if(colons.length == 2) {
                timestamp = timestamp.substring(0, timestamp.indexOf("Z"));
                timestamp = timestamp + ":00Z";
            }
        }
        return timestamp;
    }
    /**
     * Maps the first seven columns by position. The discard rule match string in column 8 is not
     * carried into M3Actions.
     */
    private M3Actions buildM3Action(ResultSet rs) throws SQLException {
        return new M3Actions(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                rs.getTimestamp(5), rs.getString(6), rs.getBoolean(7));
    }

    @Override
    public void updateM3DetectedIncidentIsDiscarded(String timestamp, String host, String org, String app) {
    }

    @Override
    public void deleteAll() {
        try (Connection connection = MSSQLDBCreater.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(DELETE_ALL);) {
            // Removes every row in m3_action, with no org or host filter.
            pstmt.execute();
        } catch (Exception e) {
            s_logger.error("Failed to delete records from M3 actions table deleteAll mssql: "
                    + ExceptionUtil.getDetails(e));
        }
    }
}
