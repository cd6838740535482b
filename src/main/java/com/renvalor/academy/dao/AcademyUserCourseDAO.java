/*
 * Stores, updates and reads rows of the ac_user_course table, each linking a user and a course
 * with a certificate-enabled flag. Every public method gets its own connection from JDBCConnector
 * in try-with-resources, logs failures and rethrows them as an IllegalStateException with a
 * generic message. Lookups go through the static map method, which returns the first row or null;
 * mapAll builds a list from every row with the same columns. deleteAll calls
 * DBDeleteUtil.canDelete before clearing the table.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyUserCourseData;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.DBDeleteUtil;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcademyUserCourseDAO {
	public static final Logger s_logger = LogManager.getLogger(AcademyUserCourseDAO.class);

	private static final String INSERT_QUERY = "INSERT INTO ac_user_course (user_id, course_id, cert_enabled) VALUES (?, ?, ?)";
	/**
	 * Each update also stamps last_updated with the database's NOW().
	 */
	private static final String UPDATE_CERT_ENABLE_STATUS = "UPDATE ac_user_course set cert_enabled = ?, last_updated = NOW() WHERE user_id = ? AND course_id = ?";

	public void insert(AcademyUserCourseData userCourseData) {
		// Only user id, course id and the flag are passed on; the row id and last_updated are
		// ignored.
		insert(userCourseData.getUserId(), userCourseData.getCourseId(), userCourseData.isCertEnabled());
	}

	public void insert(int userId, int courseId, boolean certEnabled) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_QUERY);) {

			// A zero or negative id throws inside the try, so the caller sees only the generic
			// insert failure.
			if (userId <= 0) {
				throw new IllegalStateException("User Id can not be less than 0");
			}

			if (courseId <= 0) {
				throw new IllegalStateException("Course Id can not be less than 0");
			}

			statement.setInt(1, userId);
			statement.setInt(2, courseId);
			statement.setBoolean(3, certEnabled);

			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert in ac_user_course " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't insert data.");
		}
	}

	public int updateCertificateStatus(boolean certEnabled, int userId, int courseId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(UPDATE_CERT_ENABLE_STATUS);) {

			// User id must be positive, but the course id is rejected only when exactly zero, so a
			// negative course id still runs the update.
			if (userId <= 0) {
				throw new IllegalStateException("User Id isn't valid!");
			}
			if (courseId == 0) {
				throw new IllegalStateException("Course Id isn't valid!");
			}
			statement.setBoolean(1, certEnabled);
			statement.setInt(2, userId);
			statement.setInt(3, courseId);
			// Returns the number of rows changed: 0 when no row exists for this user and course
			// pair, which callers can use to tell a missing pair from a real update.
			return statement.executeUpdate();
		} catch (Exception e) {
			s_logger.error("Failed to update certificate status for userId:" + userId + ", courseId: " + courseId + ", Due to " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't update certificate status.");
		}
	}

	private static String SELECT_ALL_USER_COURSE_DATA_SQL = "SELECT * FROM ac_user_course where user_id = ? AND course_id = ?";

	/**
	 * Filters by both user id and course id; returns null when no row matches, and the first row
	 * if several do.
	 */
	public AcademyUserCourseData selectByUserId(int userId, int courseId) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_COURSE_DATA_SQL);) {
			statement.setInt(1, userId);
			statement.setInt(2, courseId);
			ResultSet resultSet = statement.executeQuery();
			AcademyUserCourseData academyUserCourseData = map(resultSet);
			return academyUserCourseData;
		} catch (Exception e) {
			s_logger.error("Failed to select all ac_user_course records " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user course data");
		}
	}

	private static final String DELETE_ALL = "DELETE FROM ac_user_course";

	public void deleteAll() {
		// Runs before the try, so its exceptions pass to the caller unlogged and before any
		// connection is opened.
		DBDeleteUtil.canDelete();

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(DELETE_ALL);) {
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete all ac_user_course data - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, failed to delete all user course data");
		}
	}

	// MAPPER
	public static List<AcademyUserCourseData> mapAll(ResultSet resultSet) throws SQLException {
		// An empty result gives an empty list rather than null.
		List<AcademyUserCourseData> academyUserCourseList = new ArrayList<>();
		while (resultSet.next()) {
			AcademyUserCourseData academyUserCourseData = new AcademyUserCourseData();
			academyUserCourseData.setAcUserCourseId(resultSet.getInt("ac_user_course_id"));
			academyUserCourseData.setCourseId(resultSet.getInt("course_id"));
			academyUserCourseData.setUserId(resultSet.getInt("user_id"));
			academyUserCourseData.setCertEnabled(resultSet.getBoolean("cert_enabled"));
			academyUserCourseData.setLastUpdated(resultSet.getTimestamp("last_updated"));
			academyUserCourseList.add(academyUserCourseData);
		}
		return academyUserCourseList;
	}

	public static AcademyUserCourseData map(ResultSet resultSet) throws SQLException {
		AcademyUserCourseData academyUserCourseData = null;
		// The cursor moves once: no row gives null, and extra rows are ignored.
		if (resultSet.next()) {
			academyUserCourseData = new AcademyUserCourseData();
			academyUserCourseData.setAcUserCourseId(resultSet.getInt("ac_user_course_id"));
			academyUserCourseData.setCourseId(resultSet.getInt("course_id"));
			academyUserCourseData.setUserId(resultSet.getInt("user_id"));
			academyUserCourseData.setCertEnabled(resultSet.getBoolean("cert_enabled"));
			academyUserCourseData.setLastUpdated(resultSet.getTimestamp("last_updated"));
		}
		return academyUserCourseData;
	}

}
