/*
 * Stores and reads per-request transaction records (name, status code, response time) in an H2
 * "transactions" table. Both insert paths build each row from request parameters and shared upload
 * metadata: a random UUID key, the ou, a host taken from the "pod" and "de" parameters, a numeric
 * process id, a "T"-joined timestamp and a base64-decoded timezone. Both select paths turn
 * hyphenated time strings into LocalDateTime bounds, filter by app and org (and optionally host),
 * and map each row through buildTransactions. Every method opens its own connection and catches
 * any exception after logging it, so callers see no error, only a missing row or a shorter list.
 */
package com.renvalor.ycrash.dao.m3.h2;

import com.renvalor.framework.db.H2DBCreatorCore;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.M3MetricsValidator;
import com.renvalor.ycrash.dao.m3.TransactionsDAO;
import com.renvalor.ycrash.entity.accesslog.analysis.TransactionDetails;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransactionsH2DAO implements TransactionsDAO {

    private static final Logger s_logger = LogManager.getLogger(TransactionsH2DAO.class);

    /**
     * Ten placeholders, bound in this column order by both insert methods; id is a fresh UUID per
     * row, so inserting identical details twice gives two distinct rows.
     */
    private static final String SQL = "INSERT INTO transactions(id, org, host, process_id, " +
                                      "app, time_stamp, timezone_id, transaction_name, response_time, status_code) " +
                                      "VALUES(?,?,?,?,?,?,?,?,?,?)";

    /**
     * Both time bounds are inclusive and rows come back newest first; the selected column order is
     * what buildTransactions reads by position.
     */
    private static final String SELECT_BY_APPNAME_ORG = "SELECT transaction_name, status_code, response_time FROM transactions " +
                                                    "WHERE time_stamp  >= ? AND time_stamp <= ? " +
                                                    "AND app = ? AND org = ? ORDER BY time_stamp DESC";

    private static final String SELECT_BY_APPNAME_ORG_HOST = "SELECT transaction_name, status_code, " +
                                                                "response_time FROM transactions " +
                                                                "WHERE time_stamp  >= ? AND time_stamp <= ? " +
                                                                "AND app = ? AND org = ? AND host = ? " +
                                                                "ORDER BY time_stamp DESC";

    @Override
    public void insert(String ou, String[] timestamps,
                                  String timezoneID, HttpServletRequest request,
                                  String processName, String processID,
                                  TransactionDetails transactionDetails) {
        // Connection and statement close automatically; a failure anywhere, such as a non-numeric
        // processID or a timestamps array shorter than two, is logged and no row is written.
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(SQL)) {
            pstmt.setString(1, UUID.randomUUID().toString());
            pstmt.setString(2, ou);
            // Host is "pod|de" when pod is present, e.g. pod "p1" and de "d1" give "p1|d1";
            // without pod it is de alone, which is null if de is also absent.
            String host = request.getParameter("pod") == null ? request.getParameter("de") : request.getParameter("pod") + "|" + request.getParameter("de");
            pstmt.setString(3, host);
            pstmt.setInt(4, Integer.parseInt(processID));
            pstmt.setString(5, processName);
            // Date and time parts are joined with "T" and then passed through M3MetricsValidator
            // before being bound as a string.
            String timestamp = timestamps[0] + "T" + timestamps[1];
            timestamp = M3MetricsValidator.replaceLastTwoHyphensWithColon(timestamp);
            pstmt.setObject(6, timestamp);
            // The timezone arrives base64-encoded and is stored decoded.
            pstmt.setString(7, CodecUtil.base64Decode(timezoneID));
            pstmt.setString(8, transactionDetails.getTransactionName());
            pstmt.setFloat(9, transactionDetails.getResponseTime());
            pstmt.setString(10, transactionDetails.getStatusCode());
            pstmt.executeUpdate();
        } catch (Exception e) {
            s_logger.error("Failed to insert transaction details: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void insertBatch(String ou, String[] timestamps,
                                       String timezoneID, HttpServletRequest request,
                                       String processName, String processID,
                                       List<TransactionDetails> transactionDetails) {
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(SQL)) {
                // Auto-commit is off so the whole batch becomes visible in the single commit after
                // executeBatch; an empty list still commits, writing nothing.
                connection.setAutoCommit(false);
            for (TransactionDetails transaction : transactionDetails) {
                pstmt.setString(1, UUID.randomUUID().toString());
                pstmt.setString(2, ou);
                // Host, timestamp and timezone are the same for every element but are recomputed
                // each pass; only parameters 1 and 8 to 10 vary per transaction.
                String host = request.getParameter("pod") == null ? request.getParameter("de") : request.getParameter("pod") + "|" + request.getParameter("de");
                pstmt.setString(3, host);
                pstmt.setInt(4, Integer.parseInt(processID));
                pstmt.setString(5, processName);
                String timestamp = timestamps[0] + "T" + timestamps[1];
                timestamp = M3MetricsValidator.replaceLastTwoHyphensWithColon(timestamp);
                pstmt.setObject(6, timestamp);
                pstmt.setString(7, CodecUtil.base64Decode(timezoneID));
                pstmt.setString(8, transaction.getTransactionName());
                pstmt.setFloat(9, transaction.getResponseTime());
                pstmt.setString(10, transaction.getStatusCode());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            connection.commit();
        } catch (Exception e) {
            s_logger.error("Failed to insert transaction details: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public List<TransactionDetails> selectAllByStartEndDateAndApp(String app, String org, String startTime, String endTime, String timezoneId) {
        List<TransactionDetails> transactions = new ArrayList<>();
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(SELECT_BY_APPNAME_ORG)) {
            // Only the time part after "T" has its hyphens turned into colons, e.g. "…T10-15-30"
            // becomes "…T10:15:30", so the date keeps its hyphens and LocalDateTime.parse accepts
            // the result; input without a "T" throws, is logged, and an empty list is returned.
            String [] startDateTime = startTime.split("T");
            startTime = startDateTime[0] + "T" + startDateTime[1].replace("-", ":");
            String [] endDateTime = endTime.split("T");
            endTime = endDateTime[0] + "T" + endDateTime[1].replace("-", ":");
            pstmt.setObject(1, LocalDateTime.parse(startTime));
            pstmt.setObject(2, LocalDateTime.parse(endTime));
            pstmt.setString(3, app);
            pstmt.setString(4, org);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                transactions.add(buildTransactions(rs));
            }
        } catch (Exception e) {
            s_logger.error("Failed to get transaction details: " + ExceptionUtil.getDetails(e));
        }
        return transactions;
    }

    /**
     * Reads by position (name, status code, response time), which matches the column order of both
     * SELECT constants.
     */
    public static TransactionDetails buildTransactions(ResultSet rs) throws SQLException {
        return new TransactionDetails(rs.getString(1), rs.getString(2), rs.getFloat(3));
    }

    @Override
    public List<TransactionDetails> selectAllByStartEndDateAndAppAndHost(String app, String org, String startTime, String endTime, String timezoneId, String host) {
        List<TransactionDetails> transactions = new ArrayList<>();
        try (Connection connection = H2DBCreatorCore.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(SELECT_BY_APPNAME_ORG_HOST)) {
            // Same time conversion as selectAllByStartEndDateAndApp; the only difference is the
            // extra host filter bound fifth, which must exactly match the stored "pod|de" or
            // de-only form.
            String [] startDateTime = startTime.split("T");
            startTime = startDateTime[0] + "T" + startDateTime[1].replace("-", ":");
            String [] endDateTime = endTime.split("T");
            endTime = endDateTime[0] + "T" + endDateTime[1].replace("-", ":");
            pstmt.setObject(1, LocalDateTime.parse(startTime));
            pstmt.setObject(2, LocalDateTime.parse(endTime));
            pstmt.setString(3, app);
            pstmt.setString(4, org);
            pstmt.setString(5, host);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                transactions.add(buildTransactions(rs));
            }
        } catch (Exception e) {
            s_logger.error("Failed to get transaction details: " + ExceptionUtil.getDetails(e));
        }
        return transactions;
    }
}
