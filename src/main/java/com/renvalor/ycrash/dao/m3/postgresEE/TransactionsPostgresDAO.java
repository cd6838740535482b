/*
 * Stores and reads request-level transaction records (name, response time, status code) in a
 * Postgres transactions table. The two insert methods build each row from the caller's
 * organization, the request parameters pod and de, process details and a two-part timestamp. The
 * two select methods return rows for an app and organization inside a time window, one of them
 * narrowed to a single host. Every method takes its own connection from the shared
 * PostgresDBCreator singleton, closes it through try-with-resources, and logs and swallows any
 * failure, so callers never see an exception.
 */
package com.renvalor.ycrash.dao.m3.postgresEE;

import com.renvalor.framework.connector.PostgresDBCreator;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.m3.M3MetricsValidator;
import com.renvalor.ycrash.dao.m3.TransactionsDAO;
import com.renvalor.ycrash.dao.m3.h2.TransactionsH2DAO;
import com.renvalor.ycrash.entity.accesslog.analysis.TransactionDetails;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransactionsPostgresDAO implements TransactionsDAO
{
    private final static Logger s_logger = LogManager.getLogger(TransactionsPostgresDAO.class);

    /**
     * The ten placeholders follow the column order, and parameter indexes 1 to 10 in both insert
     * methods rely on it.
     */
    private static final String SQL = "INSERT INTO transactions(id, org, host, process_id, app, time_stamp, timezone_id, transaction_name, response_time, status_code) VALUES(?,?,?,?,?,?,?,?,?,?)";
    /**
     * Both bounds are inclusive and the newest rows come first.
     */
    private static final String SELECT_BY_APPNAME_ORG = "SELECT transaction_name, status_code, response_time FROM transactions WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? ORDER BY time_stamp DESC";
    private static final String SELECT_BY_APPNAME_ORG_HOST = "SELECT transaction_name, status_code, response_time FROM transactions WHERE time_stamp  >= ? AND time_stamp <= ? AND app = ? AND org = ? AND host = ? ORDER BY time_stamp DESC";

    @Override
    public void insert(String ou, String[] timestamps, String timezoneID, HttpServletRequest request, String processName, String processID, TransactionDetails transactionDetails) 
    {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(SQL))
        {
            // Each row gets a fresh random UUID as its id, so calling again with the same data
            // stores a duplicate rather than overwriting.
            pstmt.setString(1, UUID.randomUUID().toString());
            pstmt.setString(2, ou);
            // Host is "pod|de" when a pod parameter is present, otherwise just de; e.g. pod=p1,
            // de=d1 stores "p1|d1", and a host filter must use that same combined form to match.
            String host = request.getParameter("pod") == null ? request.getParameter("de"):request.getParameter("pod")+"|"+request.getParameter("de");
            pstmt.setString(3, host);
            // A non-numeric processID throws NumberFormatException, which the catch below logs, so
            // no row is written.
            pstmt.setInt(4, Integer.parseInt(processID));
            pstmt.setString(5, processName);
            // timestamps holds the date first and the time second, joined with "T" into the form
            // shown.
            String timestamp = timestamps[0]+"T"+timestamps[1];
            //2025-02-04T18-07-14-0500
            timestamp = M3MetricsValidator.replaceLastTwoHyphensWithColon(timestamp);
            //2025-02-04T18:07:14-05:00
            pstmt.setTimestamp(6, GCMetricsPostgresSQLDAO.getTimeStamp(timestamp));
            // timezoneID arrives Base64-encoded and is stored decoded.
            pstmt.setString(7, CodecUtil.base64Decode(timezoneID));
            pstmt.setString(8, transactionDetails.getTransactionName());
            pstmt.setFloat(9, transactionDetails.getResponseTime());
            pstmt.setString(10, transactionDetails.getStatusCode());
            pstmt.executeUpdate();
        }
        catch (Exception ex)
        {
            s_logger.error("Failed to insert transaction details: "
                    + ExceptionUtil.getDetails(ex));   
        }
    }

    @Override
    public void insertBatch(String ou, String[] timestamps, String timezoneID, HttpServletRequest request, String processName, String processID, List<TransactionDetails> transactionDetails) 
    {
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(SQL))
        {
            // Start a transaction
            connection.setAutoCommit(false);

            // Host, process, timestamp and timezone are identical for every row; only the three
            // TransactionDetails fields vary per item, and an empty list just executes an empty
            // batch.
            for (TransactionDetails transaction : transactionDetails)
            {
                pstmt.setString(1, UUID.randomUUID().toString());
                pstmt.setString(2, ou);
                String host = request.getParameter("pod") == null ? request.getParameter("de"):request.getParameter("pod")+"|"+request.getParameter("de");
                pstmt.setString(3, host);
                pstmt.setInt(4, Integer.parseInt(processID));
                pstmt.setString(5, processName);
                String timestamp = timestamps[0]+"T"+timestamps[1];
                //2025-02-04T18-07-14-0500
                timestamp = M3MetricsValidator.replaceLastTwoHyphensWithColon(timestamp);
                //2025-02-04T18:07:14-05:00
                pstmt.setTimestamp(6, GCMetricsPostgresSQLDAO.getTimeStamp(timestamp));
                pstmt.setString(7, CodecUtil.base64Decode(timezoneID));
                pstmt.setString(8, transaction.getTransactionName());
                pstmt.setFloat(9, transaction.getResponseTime());
                pstmt.setString(10, transaction.getStatusCode());

                // Add the current record to the batch
                pstmt.addBatch();
            }

            // Execute the batch of inserts
            pstmt.executeBatch();

            // Commit the transaction
            connection.commit();
        }
        catch (Exception ex)
        {
            s_logger.error("Failed to insert transaction details: "
                    + ExceptionUtil.getDetails(ex));
        }
    }

    @Override
    public List<TransactionDetails> selectAllByStartEndDateAndApp(String app, String org, String startTime, String endTime, String timezoneId) 
    {
        List<TransactionDetails> transactions = new ArrayList<>();
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(SELECT_BY_APPNAME_ORG))
        {
            // Split the date and time, replace dash with colon, and recombine
            String[] startDateTime = startTime.split("T");
            // Only the time part's hyphens become colons, so the date keeps its hyphens; e.g.
            // "2025-02-04T18-07-14" becomes "2025-02-04T18:07:14", which LocalDateTime.parse
            // accepts. An input without "T" throws ArrayIndexOutOfBoundsException, which is
            // logged, and an empty list is returned.
            startTime = startDateTime[0] + "T" + startDateTime[1].replace("-", ":");
            String[] endDateTime = endTime.split("T");
            endTime = endDateTime[0] + "T" + endDateTime[1].replace("-", ":");

            // The bounds are bound as LocalDateTime, a date-time without a zone or offset.
            pstmt.setObject(1, LocalDateTime.parse(startTime));
            pstmt.setObject(2, LocalDateTime.parse(endTime));
            pstmt.setString(3, app);
            pstmt.setString(4, org);

            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) 
            {
                // Each row is mapped from transaction_name, status_code and response_time by the
                // H2 DAO's shared row builder.
                transactions.add(TransactionsH2DAO.buildTransactions(rs));
            }
        }
        catch (Exception ex)
        {
            s_logger.error("Failed to get transaction details: "
                    + ExceptionUtil.getDetails(ex));
        }
        // Never null: empty when nothing matches or the query failed, and holding the rows read so
        // far if mapping failed midway.
        return transactions;
    }

    @Override
    public List<TransactionDetails> selectAllByStartEndDateAndAppAndHost(String app, String org, String startTime, String endTime, String timezoneId, String host) 
    {
        List<TransactionDetails> transactions = new ArrayList<>();
        try (Connection connection = PostgresDBCreator.getInstance().getConnection();
             PreparedStatement pstmt = connection.prepareStatement(SELECT_BY_APPNAME_ORG_HOST))
        {
            // Split the date and time, replace dash with colon, and recombine
            String[] startDateTime = startTime.split("T");
            // Same time-part conversion as in selectAllByStartEndDateAndApp, with the same failure
            // on input lacking "T".
            startTime = startDateTime[0] + "T" + startDateTime[1].replace("-", ":");
            String[] endDateTime = endTime.split("T");
            endTime = endDateTime[0] + "T" + endDateTime[1].replace("-", ":");

            // Set the parameters for the query
            pstmt.setObject(1, LocalDateTime.parse(startTime));
            pstmt.setObject(2, LocalDateTime.parse(endTime));
            pstmt.setString(3, app);
            pstmt.setString(4, org);
            // host is compared exactly, so it must equal the stored value, such as "p1|d1" when a
            // pod was given.
            pstmt.setString(5, host);

            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) 
            {
                transactions.add(TransactionsH2DAO.buildTransactions(rs));
            }
        }
        catch (Exception ex)
        {
            s_logger.error("Failed to get transaction details: "
                    + ExceptionUtil.getDetails(ex));
        }
        // Never null, following the same empty-on-failure rule as the query without a host.
        return transactions;
    }
}
