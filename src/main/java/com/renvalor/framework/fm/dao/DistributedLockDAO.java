/*
 * Implements a named lock as a row in the distributed_lock table, shared by every process that
 * uses the same table. tryAcquireLock inserts a row owned by "JVM-" plus the local host name. If
 * that fails, it removes the row only when it has expired and inserts again, all in one
 * transaction that is committed on success and rolled back otherwise. releaseLock deletes the row
 * only when the owner matches this host's name. Failures are logged and reported as false, or
 * ignored, never thrown.
 */
package com.renvalor.framework.fm.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DistributedLockDAO {
    private static final Logger s_logger = LogManager.getLogger(DistributedLockDAO.class);
    /**
     * The row expires one hour after the database's NOW(), so a holder that runs longer can have
     * its row removed by another caller's tryAcquireLock.
     */
    public static final String INSERT_LOCK_QUERY = "INSERT INTO distributed_lock (lock_name, locked_by, locked_at, expires_at) VALUES (?, ?, NOW(), DATE_ADD(NOW(), INTERVAL 1 HOUR))";
    public static final String CHECK_LOCK_QUERY = "SELECT expires_at FROM distributed_lock WHERE lock_name = ?";
    public static final String DELETE_EXPIRED_LOCK_QUERY = "DELETE FROM distributed_lock WHERE lock_name = ? AND expires_at < NOW()";
    public static final String RELEASE_LOCK_QUERY = "DELETE FROM distributed_lock WHERE lock_name = ? AND locked_by = ?";
    
    public static boolean tryAcquireLock(String lockName)  {
        Connection conn = null;
        PreparedStatement insertStmt = null;
        PreparedStatement checkStmt = null;
        PreparedStatement deleteStmt = null;
        try {
            conn = JDBCConnector.getConnection();
            // Autocommit is off so that the expired-row delete and the retried insert commit
            // together; the success paths commit and the other paths roll back.
            conn.setAutoCommit(false); // Start transaction
            
            // Step 1: Try to acquire the lock
            insertStmt = conn.prepareStatement(INSERT_LOCK_QUERY);
            insertStmt.setString(1, lockName);
            // The owner is identified only by host name, so two processes on the same host look
            // the same to releaseLock.
            insertStmt.setString(2, "JVM-" + InetAddress.getLocalHost().getHostName());
            // -1 means no row was inserted; a thrown insert is only logged, so it falls through to
            // the expiry check just like an insert that affected no row.
            int affectedRows = -1;
            
            try {
                affectedRows = insertStmt.executeUpdate();
            } catch(Exception e) {
                s_logger.error("Failed to acquire lock: " + ExceptionUtil.getDetails(e));
            }

            if (affectedRows > 0) {
                conn.commit();
                return true; // Lock acquired successfully
            }

            // Step 2: If insert fails, check if the lock has expired
            s_logger.info("Unable to acquire the lock.");
            checkStmt = conn.prepareStatement(CHECK_LOCK_QUERY);
            checkStmt.setString(1, lockName);
            ResultSet rs = checkStmt.executeQuery();
            boolean lockExpired = false;

            if (rs.next()) {
                Timestamp expiresAt = rs.getTimestamp("expires_at");
                // A missing row or a null expires_at counts as not expired; this check uses this
                // JVM's clock, while the delete below re-checks the row against the database's
                // NOW().
                lockExpired = (expiresAt != null && expiresAt.before(new Timestamp(System.currentTimeMillis())));
            }
            rs.close(); // Close ResultSet

            // Step 3: If lock is expired, remove it and try insert again
            if (lockExpired) {
                s_logger.info("Lock Expired. Trying to delete the lock!");
                deleteStmt = conn.prepareStatement(DELETE_EXPIRED_LOCK_QUERY);
                deleteStmt.setString(1, lockName);
                // The delete removes the row only if it is still past its expiry; the retry reuses
                // the insert parameters already bound, and an exception from the retry reaches the
                // outer catch and returns false.
                deleteStmt.executeUpdate();

                // Retry inserting the lock
                affectedRows = insertStmt.executeUpdate();
                if (affectedRows > 0) {
                    s_logger.info("Successfully acquired new lock!");
                    conn.commit();
                    return true;
                }
            }else {
                s_logger.info("Lock didn't expire!");
            }

            // If we reach here, lock was not acquired
            conn.rollback();
            return false;

        } catch (SQLException | UnknownHostException e) {
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    s_logger.error("Failed to rollback transaction: " + ExceptionUtil.getDetails(ex));
                }
            }
            s_logger.error("Failed to acquire lock: " + ExceptionUtil.getDetails(e));
            return false;
        } finally {
            try {
                if (insertStmt != null) insertStmt.close();
                if (checkStmt != null) checkStmt.close();
                if (deleteStmt != null) deleteStmt.close();
                if (conn != null) conn.close();
            } catch (SQLException e) {
                s_logger.error("Failed to close resources: " + ExceptionUtil.getDetails(e));
            }
        }
    }


 
    /**
     * Deletes the lock row only if it is owned by this host's name; a missing row or a row held by
     * another host leaves the table unchanged, and errors are logged at info level.
     */
    public static void releaseLock(String lockName) {
        try (Connection conn = JDBCConnector.getConnection();
             PreparedStatement statement = conn.prepareStatement(RELEASE_LOCK_QUERY)) {
            statement.setString(1, lockName);
            statement.setString(2, "JVM-" + InetAddress.getLocalHost().getHostName());
            statement.executeUpdate();
        }catch (SQLException | UnknownHostException e) {
            s_logger.info("Failed to release lock from distributed_lock table: " + ExceptionUtil.getDetails(e));
        }
    }
}
