/*
 * Each public method follows the same pattern. It checks its arguments and takes a connection from
 * JDBCConnector inside try-with-resources, so the connection, statement and result set close on
 * every path. It runs one parameterised statement and turns any failure into a logged
 * IllegalStateException with a short user message. Row reads share mapAll, and COUNT queries share
 * count, which binds its arguments in order. Deletes never remove rows; they set report_active to
 * FALSE, which the active count filters on.
 */
package com.renvalor.fastthread.dao;

import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for the ft_report table (one row per thread dump report a user ran). Each method
 * opens its own connection from JDBCConnector.
 */
public class FTReportDAO {

	private static final Logger s_logger = LogManager.getLogger(FTReportDAO.class);

	/**
	 * The fifteen placeholders are in column order. The setter indices in insert follow this list,
	 * so adding a column means renumbering them.
	 */
	private static final String INSERT_SQL = "INSERT INTO ft_report (user_id, o_file_name, file_path, report_type, status, problems, total_thread_count, "
			+ "total_thread_groups, total_thread_dumps, origin, uploaded_date, last_updated, report_active, side_effects, is_fm) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Inserts with the current time as the upload date.
	 */
	public void insert(int userId, String oFileName, String filePath, ReportType reportType, String status, int problems, int threadCount,
			int threadGroups, int threadDumps, String origin, boolean reportActive, String sideEffects, Boolean isFM) {
		insert(userId, oFileName, filePath, reportType, status, problems, threadCount, threadGroups, threadDumps, origin, new Date(), reportActive,
				sideEffects, isFM);
	}

	public void insert(int userId, String oFileName, String filePath, ReportType reportType, String status, int problems, int threadCount,
			int threadGroups, int threadDumps, String origin, Date uploadedDate, boolean reportActive, String sideEffects, Boolean isFM) {
		// Argument checks run before any connection is opened. Zero and negative user ids are both
		// rejected.
		if (userId <= 0) {
			throw new IllegalStateException("User Id can not be less than 0");
		}
		if (!StringUtil.isValid(oFileName)) {
			throw new IllegalStateException("Ofile Name isn't valid!");
		}
		if (!StringUtil.isValid(filePath)) {
			throw new IllegalStateException("File Path isn't valid!");
		}
		if (reportType == null) {
			throw new IllegalStateException("Report Type isn't valid!");
		}
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
			// A null uploadedDate falls back to now, so the long overload works without a date.
			Timestamp uploaded = new Timestamp((uploadedDate != null ? uploadedDate : new Date()).getTime());
			statement.setInt(1, userId);
			statement.setString(2, oFileName);
			statement.setString(3, filePath);
			statement.setString(4, reportType.toString());
			statement.setString(5, status);
			statement.setInt(6, problems);
			statement.setInt(7, threadCount);
			statement.setInt(8, threadGroups);
			statement.setInt(9, threadDumps);
			// An origin that StringUtil.isValid rejects is stored as SQL NULL rather than as
			// given.
			if (StringUtil.isValid(origin)) {
				statement.setString(10, origin);
			} else {
				statement.setNull(10, Types.VARCHAR);
			}
			statement.setTimestamp(11, uploaded);
			// last_updated starts equal to uploaded_date. The current-month count filters on
			// last_updated, not on the upload date.
			statement.setTimestamp(12, uploaded);
			statement.setBoolean(13, reportActive);
			statement.setString(14, sideEffects);
			// A null isFM is stored as false, so this column never receives NULL from here.
			statement.setBoolean(15, isFM != null && isFM);
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to insert ft_report: " + userId + ", " + oFileName + ", " + filePath + ", " + reportType + ", because of: " + ExceptionUtil.getDetails(ex));
			// The cause is only logged; the thrown exception carries a generic message and no
			// cause.
			throw new IllegalStateException("Sorry, couldn't insert the user report data");
		}
	}

	/**
	 * Also returns soft-deleted reports, newest upload first. A user with no reports gets an empty
	 * list.
	 */
	private static final String SELECT_ALL_USER_REPORTS_SQL = "SELECT * FROM ft_report WHERE user_id = ? ORDER BY uploaded_date desc";

	public List<FTReport> selectAllReportsByUserId(int userId) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_ALL_USER_REPORTS_SQL)) {
			statement.setInt(1, userId);
			try (ResultSet resultSet = statement.executeQuery()) {
				return mapAll(resultSet);
			}
		} catch (Exception ex) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve user report data");
		}
	}

	/**
	 * Soft-deleted rows, whose report_active is FALSE, are not counted.
	 */
	private static final String COUNT_ACTIVE_BY_TYPE_SQL = "SELECT COUNT(*) AS total FROM ft_report WHERE user_id = ? AND report_type = ? AND report_active = TRUE";

	public int getAllReportsByTypeActiveCount(int userId, ReportType reportType) {
		return count(COUNT_ACTIVE_BY_TYPE_SQL, "total", userId, reportType != null ? reportType.toString() : null);
	}

	/**
	 * Month and year are both compared, so the same month of another year is excluded.
	 * CURRENT_DATE() is the database's date. In SQL, a row with NULL status also fails status !=
	 * 'FAILED' and is not counted.
	 */
	private static final String COUNT_CURRENT_MONTH_SQL = "SELECT COUNT(*) AS usage_count FROM ft_report WHERE user_id = ? AND report_type = ? "
			+ "AND MONTH(last_updated) = MONTH(CURRENT_DATE()) AND YEAR(last_updated) = YEAR(CURRENT_DATE()) AND status != 'FAILED'";

	/**
	 * Reports of the type run this calendar month, failed ones not counted.
	 */
	public int getCurrentMonthReportCountByUserId(int userId, ReportType reportType) {
		return count(COUNT_CURRENT_MONTH_SQL, "usage_count", userId, reportType != null ? reportType.toString() : null);
	}

	/**
	 * The same count with the arguments in the other order; it only delegates.
	 */
	public int getCurrentMonthReportCountByUserId(ReportType reportType, int userId) {
		return getCurrentMonthReportCountByUserId(userId, reportType);
	}

	/**
	 * The subquery takes the user's latest billing_date among bills with the given status and
	 * product. The window runs from that date inclusive to one month later exclusive. A latest
	 * billing date of the 15th counts uploads up to, but not including, the 15th of the next
	 * month. With no such bill the join matches nothing and the count is 0.
	 */
	private static final String COUNT_BY_BILLING_DATE_SQL = "SELECT COUNT(*) AS usage_count FROM ft_report r "
			+ "JOIN ( SELECT user_id, MAX(billing_date) AS max_billing_date FROM bill WHERE user_id = ? AND STATUS = ? AND product = ? GROUP BY user_id ) b "
			+ "ON r.user_id = b.user_id WHERE r.report_type = ? AND r.user_id = ? AND r.uploaded_date >= b.max_billing_date "
			+ "AND r.uploaded_date < DATE_ADD(b.max_billing_date, INTERVAL 1 MONTH)";

	/**
	 * Reports of the type run in the month that started at the user's latest billing date.
	 */
	public int getReportCountByBillingDate(int userId, ReportType reportType, String status, String product) {
		// Arguments follow the placeholders in order: user id, status and product for the
		// subquery, then report type and user id for the outer query. That is why userId appears
		// twice.
		return count(COUNT_BY_BILLING_DATE_SQL, "usage_count", userId, status, product, reportType != null ? reportType.toString() : null, userId);
	}

	private static final String SOFT_DELETE_BY_USER_ID_AND_ID_SQL = "UPDATE ft_report SET report_active = FALSE WHERE id = ? AND user_id = ?";

	/**
	 * Soft delete of one of the user's reports: report_active becomes FALSE.
	 */
	public void delete(int userId, int id) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SOFT_DELETE_BY_USER_ID_AND_ID_SQL)) {
			// The report id is bound first to match the SQL. An id belonging to another user
			// matches no row, so nothing changes and no error is raised.
			statement.setInt(1, id);
			statement.setInt(2, userId);
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, failed to delete report");
		}
	}

	private static final String SOFT_DELETE_REPORTS_SQL = "UPDATE ft_report SET report_active = FALSE WHERE user_id = ? AND id IN (%s)";

	/**
	 * Soft-deletes several of the user's reports in one statement; other users' ids are left
	 * untouched.
	 */
	public void deleteReports(int userId, List<Integer> ids) {
		if (userId < 1) {
			throw new IllegalStateException("User Id is not valid");
		}
		// A null list fails here with NullPointerException, outside the try, so that failure is
		// not logged.
		if (ids.size() == 0) {
			throw new IllegalStateException("Report Id list is empty while deleting report(s)");
		}
		// %s is replaced with the placeholder text for ids.size() values before preparing, so the
		// ids are still bound as parameters.
		String query = String.format(SOFT_DELETE_REPORTS_SQL, GCReportDAO.getPrepareStatementPlaceholder(ids.size()));
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(query)) {
			statement.setInt(1, userId);
			// userId occupies parameter 1, so the ids have to start at parameter 2 for the
			// statement to line up.
			GCReportDAO.setValues(statement, ids);
			statement.execute();
		} catch (Exception ex) {
			s_logger.error("Failed to delete records: " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, failed to delete fastThread report(s)");
		}
	}

	private static final String UPDATE_TAGS_BY_ID_SQL = "UPDATE ft_report SET tags = ? WHERE id = ?";

	/**
	 * Returns the number of rows changed, 0 when no report has this id.
	 */
	public int updateReportTagsById(String tags, int id) {
		// Ids of zero or below are rejected before any connection is opened.
		if (id <= 0) {
			throw new IllegalStateException("Id isn't valid!");
		}
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(UPDATE_TAGS_BY_ID_SQL)) {
			statement.setString(1, tags);
			statement.setInt(2, id);
			return statement.executeUpdate();
		} catch (Exception ex) {
			s_logger.error("Failed to update the report tags " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't update the report tags");
		}
	}

	private static final String SELECT_BY_ID_SQL = "SELECT * FROM ft_report WHERE id = ?";

	/**
	 * The whole row of the report, or null when no report has this id.
	 */
	public FTReport selectTagById(int id) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_BY_ID_SQL)) {
			statement.setInt(1, id);
			try (ResultSet resultSet = statement.executeQuery()) {
				List<FTReport> reports = mapAll(resultSet);
				// Only the first mapped row is used.
				return reports.isEmpty() ? null : reports.get(0);
			}
		} catch (Exception ex) {
			s_logger.error("Failed to select records" + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve user report data");
		}
	}

	/**
	 * Binds values by position from parameter 1 with setObject, so each caller's argument order
	 * must match its SQL. COUNT(*) without GROUP BY returns one row; the 0 covers an empty result
	 * set.
	 */
	private int count(String sql, String column, Object... values) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				return resultSet.next() ? resultSet.getInt(column) : 0;
			}
		} catch (Exception ex) {
			s_logger.error("Failed to select records count - " + ExceptionUtil.getDetails(ex));
			throw new IllegalStateException("Sorry, couldn't retrieve user report data count");
		}
	}

	private static List<FTReport> mapAll(ResultSet resultSet) throws Exception {
		List<FTReport> reports = new ArrayList<>();
		while (resultSet.next()) {
			FTReport report = new FTReport();
			report.setId(resultSet.getInt("id"));
			report.setUserId(resultSet.getInt("user_id"));
			report.setFileName(resultSet.getString("o_file_name"));
			report.setFilePath(resultSet.getString("file_path"));
			// A stored type that names no ReportType constant throws here. The caller's catch
			// turns that into an IllegalStateException, so one bad row fails the whole list.
			report.setReportType(ReportType.valueOf(resultSet.getString("report_type")));
			report.setStatus(resultSet.getString("status"));
			report.setProblems(resultSet.getInt("problems"));
			report.setTotalThreadCount(resultSet.getInt("total_thread_count"));
			report.setTotalThreadGroups(resultSet.getInt("total_thread_groups"));
			report.setTotalThreadDumps(resultSet.getInt("total_thread_dumps"));
			report.setOrigin(resultSet.getString("origin"));
			report.setUploadedDate(resultSet.getTimestamp("uploaded_date"));
			report.setLastUpdated(resultSet.getTimestamp("last_updated"));
			report.setReportActive(resultSet.getBoolean("report_active"));
			report.setSideEffects(resultSet.getString("side_effects"));
			// JDBC getBoolean returns false for SQL NULL, so a NULL is_fm reads as false.
			report.setIsFM(resultSet.getBoolean("is_fm"));
			// insert never writes tags; it is changed only by updateReportTagsById.
			report.setTags(resultSet.getString("tags"));
			reports.add(report);
		}
		return reports;
	}
}
