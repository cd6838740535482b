/*
 * Stores and reads rows of the ac_question table, each pairing a user id with a content id, over a
 * JDBC connection taken from JDBCConnector for every call. Each public method opens its own
 * connection and prepared statement in try-with-resources, logs any failure with its details and
 * rethrows it as an IllegalStateException with a generic message. Reads go through the static
 * mappers: map takes the first row or returns null, mapAll turns every row into an entity, and
 * both use doesColumnExist to fill optional joined columns. deleteAll first calls
 * DBDeleteUtil.canDelete before touching the table.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyQuestionData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Insert/select/delete
public class AcademyQuestionDAO {
	public static final Logger s_logger = LogManager.getLogger(AcademyQuestionDAO.class);

	/**
	 * Only user_id and ac_content_id are supplied; the question id and last_updated are not set by
	 * this statement.
	 */
	private static final String INSERT_QUERY = "INSERT INTO ac_question (user_id, ac_content_id) VALUES (?, ?)";
	private static final String SELECT_ALL_QUESTION = "SELECT * from ac_question";
	/**
	 * The question id test sits in the inner join's ON clause, so only that question's row is
	 * returned, and only when a matching user row exists; otherwise the result is empty.
	 */
	private static final String SELECT_BY_QUESTION_ID = "SELECT acq.ac_question_id, acq.user_id, acq.ac_content_id, acq.last_updated, u.name, u.email FROM ac_question AS acq "
			+ "INNER JOIN user AS u ON acq.user_id = u.user_id AND acq.ac_question_id = ?";
	private static final String SELECT_BY_USER_ID_CONTENT_ID = "SELECT * from ac_question where user_id = ? AND ac_content_id = ?";
	/**
	 * Each row carries the user's name and the content text from the two joins, sorted newest
	 * last_updated first.
	 */
	private static final String SELECT_ALL_QUESTION_DETAIL = "SELECT acq.ac_question_id, acq.user_id, acq.ac_content_id, acq.last_updated, u.name, acc.content "
			+ "FROM ac_question AS acq INNER JOIN user AS u ON acq.user_id = u.user_id "
			+ "INNER JOIN ac_content AS acc ON acq.ac_content_id = acc.ac_content_id ORDER BY acq.last_updated DESC";
	
	/**
	 * Only the entity's user id and content id are used; any other fields it holds are ignored.
	 */
	public void insert(AcademyQuestionData questionData) {
		insert(questionData.getUserId(), questionData.getAcContentId());
	}

	public void insert(int userId, int contentId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_QUERY);) {

			// These checks run inside the try, so a zero or negative id is caught below and
			// reaches the caller only as the generic "couldn't insert data" exception, with the
			// specific message kept in the log.
			if (userId <= 0) {
				throw new IllegalStateException("User Id can not be less than 0");
			}

			if (contentId <= 0) {
				throw new IllegalStateException("Content Id can not be less than 0");
			}

			statement.setInt(1, userId);
			statement.setInt(2, contentId);

			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert in ac_question " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert data.");
		}
	}

	// Select all
	public List<AcademyQuestionData> selectAll() {
		try (Connection con = JDBCConnector.getConnection();
				PreparedStatement statement = con.prepareStatement(SELECT_ALL_QUESTION);) {
			// The result set is not closed by name; closing the statement at the end of the block
			// closes it, so the list must be fully built before returning, as mapAll does.
			ResultSet resultSet = statement.executeQuery();
			List<AcademyQuestionData> academyQuestionDatas = mapAll(resultSet);
			return academyQuestionDatas;
		} catch (Exception e) {
			s_logger.error("Failed to select academy question data " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve academy question data");
		}
	}

	public AcademyQuestionData selectByQuestionId(int questionId) {
		try (Connection con = JDBCConnector.getConnection();
				PreparedStatement statement = con.prepareStatement(SELECT_BY_QUESTION_ID);) {
			statement.setInt(1, questionId);
			ResultSet resultSet = statement.executeQuery();
			// Returns null when no row matches the id.
			AcademyQuestionData academyQuestionData = map(resultSet);
			return academyQuestionData;
		} catch (Exception e) {
			s_logger.error("Failed to select academy question data " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve academy question data");
		}
	}

	// Select with userId and contentId
	public AcademyQuestionData selectQuestionData(int userId, int contentId) {
		try (Connection con = JDBCConnector.getConnection();
				PreparedStatement statement = con.prepareStatement(SELECT_BY_USER_ID_CONTENT_ID);) {
			statement.setInt(1, userId);
			statement.setInt(2, contentId);
			ResultSet resultSet = statement.executeQuery();
			// Returns null when the user has no row for that content; with several matches only
			// the first is used, and the query has no ORDER BY to fix which one.
			AcademyQuestionData academyQuestionData = map(resultSet);
			return academyQuestionData;
		} catch (Exception e) {
			s_logger.error("Failed to select academy question data " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve academy question data");
		}
	}

	// Select with userName and content
	public List<AcademyQuestionData> selectAllQuestion() {
		try (Connection con = JDBCConnector.getConnection();
				PreparedStatement statement = con.prepareStatement(SELECT_ALL_QUESTION_DETAIL);) {
			ResultSet resultSet = statement.executeQuery();
			// The list keeps the query's newest-first order; name and content are filled, but
			// mapAll never reads email.
			List<AcademyQuestionData> academyQuestionDatas = mapAll(resultSet);
			return academyQuestionDatas;
		} catch (Exception e) {
			s_logger.error("Failed to select academy question data " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve academy question data");
		}
	}

	// MAPPER
	public static List<AcademyQuestionData> mapAll(ResultSet resultSet) throws SQLException {
		List<AcademyQuestionData> academyQuestionDatas = new ArrayList<>();
		// An empty result gives an empty list, not null.
		while (resultSet.next()) {
			AcademyQuestionData academyQuestionData = new AcademyQuestionData();
			academyQuestionData.setAcQuestionId(resultSet.getInt("ac_question_id"));
			academyQuestionData.setUserId(resultSet.getInt("user_id"));
			academyQuestionData.setAcContentId(resultSet.getInt("ac_content_id"));
			academyQuestionData.setLastUpdated(resultSet.getTimestamp("last_updated"));
			// The column checks let one mapper serve both the plain SELECT * and the joined query:
			// for selectAllQuestion both name and content are present, for selectAll they are set
			// only if the table itself has such columns.
			if (doesColumnExist("name", resultSet)) {
				academyQuestionData.setUserName(resultSet.getString("name"));
			}
			if (doesColumnExist("content", resultSet)) {
				academyQuestionData.setContent(resultSet.getString("content"));
			}
			academyQuestionDatas.add(academyQuestionData);
		}
		return academyQuestionDatas;
	}
	
	/**
	 * Compares names from column 1 up to the column count, ignoring case, so "NAME" matches
	 * "name"; it is called per row, so the metadata is rescanned for every row.
	 */
	public static boolean doesColumnExist(String columnName, ResultSet rs) throws SQLException {
	    ResultSetMetaData meta = rs.getMetaData();
	    int numCol = meta.getColumnCount();
	    for (int i = 1; i <= numCol; i++) {
	        if (meta.getColumnName(i).equalsIgnoreCase(columnName))
	            return true;
	    }
	    return false;
	}

	public static AcademyQuestionData map(ResultSet resultSet) throws SQLException {
		AcademyQuestionData academyQuestionData = null;
		// The cursor is advanced once, so any later rows are ignored.
		if (resultSet.next()) {
			academyQuestionData = new AcademyQuestionData();
			academyQuestionData.setAcQuestionId(resultSet.getInt("ac_question_id"));
			academyQuestionData.setUserId(resultSet.getInt("user_id"));
			academyQuestionData.setAcContentId(resultSet.getInt("ac_content_id"));
			academyQuestionData.setLastUpdated(resultSet.getTimestamp("last_updated"));
			if (doesColumnExist("name", resultSet)) {
				academyQuestionData.setUserName(resultSet.getString("name"));
			}
			if (doesColumnExist("content", resultSet)) {
				academyQuestionData.setContent(resultSet.getString("content"));
			}
			// Of the queries here, only SELECT_BY_QUESTION_ID returns email.
			if (doesColumnExist("email", resultSet)) {
				academyQuestionData.setEmail(resultSet.getString("email"));
			}
		}
		return academyQuestionData;
	}

	private static String DELETE_ALL_QUESTION_BY_QUESTION_ID = "DELETE FROM ac_question where ac_question_id = ? ";

	public void deleteByQuestionId(int questionId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL_QUESTION_BY_QUESTION_ID);) {
			// As in insert, a zero or negative id is caught below and surfaces only as the generic
			// delete failure.
			if (questionId <= 0) {
				throw new IllegalStateException("Content id isn't valid!");
			}
			statement.setInt(1, questionId);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete question data by questionId " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete question data");
		}
	}

	private static final String DELETE_ALL = "DELETE FROM ac_question";

	public void deleteAll() {
		// Called outside the try, so anything it throws reaches the caller directly, without the
		// logging and wrapping below, and before any connection is opened.
		DBDeleteUtil.canDelete();

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL);) {
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete all question - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete all question");
		}
	}

}
