/*
 * Stores and reads quote requests in the quote table over JDBC. Each public operation opens its
 * own connection from JDBCConnector and a prepared statement in try-with-resources, so both are
 * closed on every path; failures are logged with details and rethrown as IllegalStateException
 * with a generic message. Reads go through mapAll for lists and map for a single record, and both
 * copy the same columns into QuoteData, converting the stored status text with
 * Status.lineantValueOf. Inserts check required fields before connecting, and the bulk delete
 * calls DBDeleteUtil.canDelete before touching the database.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.QuoteData;
import com.renvalor.common.entity.Status;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QuoteDAO {
	public static final Logger s_logger = LogManager.getLogger(QuoteDAO.class);

	/**
	 * The database fills uploaded_date and last_updated with now(); the nine placeholders bind in
	 * order to name, email, country, comments, product, status, phone_num, job_title and
	 * estimated_analysis.
	 */
	private static String INSERT_QUOTE_DATA_SQL = "INSERT INTO QUOTE (name, email, country, comments, product, STATUS, uploaded_date, last_updated, phone_num, job_title, estimated_analysis) "
			+ "VALUES(?, ?, ?, ?, ?, ? , now(), now(), ?, ?, ?)";
	private static final String SELECT_ALL_QUOTE_BY_STATUS = "SELECT * FROM quote where status = ?";

	/**
	 * The parameter order differs from the column order: comments comes before country here but
	 * binds to placeholder 4, after country at placeholder 3. The checks run before any connection
	 * is opened, so bad input fails with its own message; comments and phoneNum are not checked.
	 */
	public void insert(final String name, final String email, final String comments, final String country,
			final String status, final String product, final String phoneNum, final String jobTitle, final String estimatedAnalysis) {
		if (!StringUtil.isValid(name)) {
			throw new IllegalStateException("Name is not valid");
		}
		if (!StringUtil.isValid(email)) {
			throw new IllegalStateException("Email id is not valid");
		}
		if (!StringUtil.isValid(country)) {
			throw new IllegalStateException("Country is not valid");
		}
		if (!StringUtil.isValid(product)) {
			throw new IllegalStateException("Product is not valid");
		}
		if (!StringUtil.isValid(status)) {
			throw new IllegalStateException("Status is not valid");
		}
		if(!StringUtil.isValid(jobTitle)) {
			throw new IllegalStateException("Job Title is not valid");
		}
		if(!StringUtil.isValid(estimatedAnalysis)) {
			throw new IllegalStateException("Estmated Analysis is not valid");
		}
		try (Connection con = JDBCConnector.getConnection();
				PreparedStatement statement = con.prepareStatement(INSERT_QUOTE_DATA_SQL);) {
			statement.setString(1, name);
			statement.setString(2, email);
			statement.setString(3, country);
			statement.setString(4, comments);
			statement.setString(5, product);
			statement.setString(6, status.toString());
			statement.setString(7, phoneNum);
			statement.setString(8, jobTitle);
			statement.setString(9, estimatedAnalysis);

			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert quote data :  " + name + ", " + email + ", " + country + ", "+ estimatedAnalysis +", "  + comments + ","
					+ product + ", " + status + "," + phoneNum + " because of: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert the quote data");
		}
	}

	public List<QuoteData> selectAllByStatus(final String status) {
		try (Connection con = JDBCConnector.getConnection();
				PreparedStatement statement = con.prepareStatement(SELECT_ALL_QUOTE_BY_STATUS);) {
			statement.setString(1, status);
			// mapAll reads every row before the try block ends, and closing the statement then
			// also closes this ResultSet.
			ResultSet resultSet = statement.executeQuery();
			return QuoteDAO.mapAll(resultSet);
		} catch (Exception e) {
			s_logger.error("Failed to select quote data " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve quote data");
		}
	}

	private static String SELECT_QUOTE_BY_ID = "SELECT * FROM quote WHERE id = ?";

	public QuoteData selectById(final int Id) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_QUOTE_BY_ID);) {
			statement.setInt(1, Id);
			ResultSet resultSet = statement.executeQuery();
			// Yields null when no row has this id.
			return QuoteDAO.map(resultSet);
		} catch (Exception e) {
			s_logger.error("Failed to select quote data " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve quote data");
		}
	}
	
	/**
	 * Reads rows until next() returns false and builds one QuoteData per row; an empty result
	 * gives an empty list, never null.
	 */
	public static List<QuoteData> mapAll(final ResultSet resultSet) throws Exception {
		List<QuoteData> list = new ArrayList<>();

		while (resultSet.next()) {
			QuoteData quoteData = new QuoteData();
			quoteData.setId(resultSet.getInt("id"));
			quoteData.setName(resultSet.getString("name"));
			quoteData.setEmail(resultSet.getString("email"));
			quoteData.setCountry(resultSet.getString("country"));
			quoteData.setComments(resultSet.getString("comments"));
			quoteData.setProduct(resultSet.getString("product"));
			String status = resultSet.getString("status");
			quoteData.setStatus(Status.lineantValueOf(status));
			quoteData.setPhoneNum(resultSet.getString("phone_num"));
			quoteData.setJobTitle(resultSet.getString("job_title"));
			quoteData.setEstimateAnalysis(resultSet.getString("estimated_analysis"));
			list.add(quoteData);
		}
		return list;
	}

	/**
	 * Same column mapping as mapAll, but it keeps only one object: null when there are no rows,
	 * and with several rows each one overwrites the last, so the final row is returned.
	 */
	public static QuoteData map(final ResultSet resultSet) throws Exception {
		QuoteData quoteData = null;

		while (resultSet.next()) {
			quoteData = new QuoteData();
			quoteData.setId(resultSet.getInt("id"));
			quoteData.setName(resultSet.getString("name"));
			quoteData.setEmail(resultSet.getString("email"));
			quoteData.setCountry(resultSet.getString("country"));
			quoteData.setComments(resultSet.getString("comments"));
			quoteData.setProduct(resultSet.getString("product"));
			String status = resultSet.getString("status");
			quoteData.setStatus(Status.lineantValueOf(status));
			quoteData.setPhoneNum(resultSet.getString("phone_num"));
			quoteData.setJobTitle(resultSet.getString("job_title"));
			quoteData.setEstimateAnalysis(resultSet.getString("estimated_analysis"));		}
		return quoteData;
	}

	private static String UPDATE_STATUS_SQL_BY_ID = "update quote set status = ? where id = ?";

	public int updateStatusById(final String status, final int id) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_STATUS_SQL_BY_ID);) {
			// These checks run inside the try, after the connection is opened, so their
			// IllegalStateException is caught below and rethrown with the generic update message.
			if (id <= 0) {
				throw new IllegalStateException("Id isn't valid!");
			}
			if (!StringUtil.isValid(status)) {
				throw new IllegalStateException("Status isn't valid!");
			}

			statement.setString(1, status);
			statement.setInt(2, id);
			// Returns the number of rows updated, 0 when no quote has that id.
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update quote data");
		}
	}

	private static String DELETE_ALL_QUOTE_SQL = "DELETE FROM quote";

	public void delete() {
		// Runs before any connection is opened; the statement below has no WHERE clause, so it
		// removes every row in the quote table.
		DBDeleteUtil.canDelete();

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_QUOTE_SQL);) {
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete quote data: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete quote data");
		}
	}
}
