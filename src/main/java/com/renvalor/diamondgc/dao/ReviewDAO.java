/*
 * Writes one review row per call through a prepared statement. The connection from JDBCConnector
 * and the statement are both closed by try-with-resources. A null rating is stored as SQL NULL,
 * and other values go in as given. Any failure is logged with the transaction id and rethrown as
 * an IllegalStateException carrying a fixed message.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stores the star rating and review a user gives a GC report (table gc_review).
 */
public class ReviewDAO {

	private static final Logger s_logger = LogManager.getLogger(ReviewDAO.class);

	private static final String INSERT_SQL = "INSERT INTO gc_review (txn_id, rating, email, review_comment, file_path) VALUES (?, ?, ?, ?, ?)";

	public void insert(String txnId, Integer rating, String email, String comment, String filePath) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
			statement.setString(1, txnId);
			// setInt cannot take null, so a missing rating needs setNull with the INTEGER type.
			if (rating != null) {
				statement.setInt(2, rating);
			} else {
				statement.setNull(2, Types.INTEGER);
			}
			statement.setString(3, email);
			statement.setString(4, comment);
			statement.setString(5, filePath);
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to insert gc_review: " + txnId + ", because of: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't store the review");
		}
	}
}
