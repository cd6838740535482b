/*
 * Lists the tables that support server-side pagination, and builds, runs and counts their filtered
 * queries. buildPaginationQuery produces an outer SELECT (rows, or COUNT(*) AS total) over a
 * subquery. That subquery holds one user's active reports of one type from the last six months,
 * sorted and capped at 300. The outer query then applies the module's search predicate and, for
 * row queries only, the page LIMIT. selectFilteredRecords sends the row query to PaginationDAO,
 * and getFilteredRecordCount runs the count query here. Both bind placeholders the same way:
 * report type first, search pattern after. selectAllRecords gives the unfiltered total through the
 * GC or FT report DAO.
 */
package com.renvalor.common.pagination.entity;

import com.renvalor.common.pagination.dao.PaginationDAO;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum PaginationTable {

	GC_REPORT,
	FT_REPORT,
	PAYMENT_HISTORY;	

	private final static Logger s_logger = LogManager.getLogger(PaginationTable.class);

	public static final String TBL_GC_REPORT       = "gc_report";
	public static final String TBL_FT_REPORT       = "ft_report";
	public static final String TBL_BILL            = "bill";

	public static final String SELECT_ALL_COLUMNS = "SELECT * FROM ";
	public static final String SELECT_COUNT        = "SELECT COUNT(*) AS total FROM ";
	public static final String SUB_SELECT_ALL_COLUMNS = "(SELECT * FROM ";
	public static final String WHERE              = " WHERE ";
	public static final String ORDER_BY           = " ORDER BY ";
	public static final String LIMIT              = " LIMIT ";
	public static final String AS                 = ") AS ";
	public static final String USER_ID            = "user_id = ";
	public static final String AND                = " AND ";
	public static final String REPORT_TYPE        = "report_type = \"";
	public static final String QUERY_TYPE_COUNT   = "getCount";
	public static final String REPORT_ACTIVE      = "report_active = TRUE";

	/**
	 * Total number of active reports owned by logged in user
	 * @param dataTableRequest
	 */
	public int selectAllRecords(DataTableRequest dataTableRequest) {
		try {
			switch (this) {
			case GC_REPORT:
				return new GCReportDAO().getAllReportsByTypeActiveCount(dataTableRequest.getUserId(), dataTableRequest.getReportType());

			case FT_REPORT:
				return new FTReportDAO().getAllReportsByTypeActiveCount(dataTableRequest.getUserId(), dataTableRequest.getReportType());

			default:
				break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to calculate recordsTotal property for server-side pagination - " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}

	/**
	 * For GC_REPORT, user 7, search "heap", order uploaded_date desc, start 20 and length 10, this
	 * gives: SELECT * FROM (SELECT * FROM gc_report WHERE user_id = 7 AND report_type = ? AND
	 * report_active = TRUE AND uploaded_date >= DATE_SUB(CURDATE(), INTERVAL 6 MONTH) ORDER BY
	 * uploaded_date desc LIMIT 300) AS gc_report WHERE <search predicate> LIMIT 20, 10. On any
	 * exception it returns "".
	 */
	public static String buildPaginationQuery(DataTableRequest dataTableRequest, boolean isCountQuery) {
		try {
			StringBuilder	query		 = new StringBuilder();
			String			tableName	 = dataTableRequest.getModule().getTableName();
			String			searchText   = dataTableRequest.getSearch().getValue();
			// Only the first sort entry is used. An empty orders list throws here, and the method
			// then returns "".
			String			orderDir     = dataTableRequest.getOrders().get(0).getDir();
			// Any direction other than "asc" (in any case) becomes "desc", so only these two
			// keywords reach the SQL.
			orderDir						  = "asc".equalsIgnoreCase(orderDir) ? "asc" : "desc";
			int             orderColumnIndex = dataTableRequest.getOrders().get(0).getColumn();
			String          orderColumnName  = dataTableRequest.getColumns().get(orderColumnIndex).getName();
			// The column name is appended to the SQL rather than bound, so anything that is not a
			// single run of word characters is replaced by uploaded_date.
			orderColumnName = StringUtil.isValid(orderColumnName) && orderColumnName.matches("\\w+") ? orderColumnName : "uploaded_date";
			String          selectType       = isCountQuery ? SELECT_COUNT : SELECT_ALL_COLUMNS;

			query
			     .append(selectType)
			     .append(SUB_SELECT_ALL_COLUMNS)
			     .append(tableName)
			     .append(WHERE)
			     .append(USER_ID)
			     .append(dataTableRequest.getUserId())
			     .append(AND)
			     .append("report_type = ?")
			     .append(AND)
			     .append(REPORT_ACTIVE)
			     .append(AND)
			     .append("uploaded_date >= DATE_SUB(CURDATE(), INTERVAL 6 MONTH)");

			//Order and cap the user's reports before the search is applied on them
			if(StringUtil.isValid(orderColumnName) && StringUtil.isValid(orderDir)) {
				query
				     .append(ORDER_BY)
				     .append(orderColumnName)
				     .append(" ")
				     .append(orderDir)
				     .append(" ")
				     .append("LIMIT 300");
			}

			// The derived table gets the base table's name as its alias, so the outer WHERE can
			// use the same column names.
			query.append(AS).append(tableName);

			//Apply search on the filtered report records
			if (StringUtil.isValid(searchText)) {
				// The module returns a predicate with '?' placeholders. The search text itself is
				// bound later as "%text%", not written into the SQL.
				String searchQuery = dataTableRequest.getModule().getSearchQuery(searchText);
				query.append(WHERE).append(searchQuery);
			}

			//Apply limit only When user isn't requesting count query
			if(dataTableRequest.getLength() > 0 && !isCountQuery) {
				// Uses the MySQL "LIMIT offset, count" form. For example, start 20 and length 10
				// returns rows 21 to 30 of the filtered set.
				query.append(LIMIT).append(dataTableRequest.getStart()).append(", ").append(dataTableRequest.getLength());
			}

			return query.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build query for server-side pagination - " + ExceptionUtil.getDetails(e));
		}
		return "";
	}

	public static List<? extends Object> selectFilteredRecords(DataTableRequest dataTableRequest) {
		List<? extends Object> list = new ArrayList<>();
		try {
			long	startTime = System.currentTimeMillis();
			// A failure inside PaginationDAO is thrown as IllegalStateException and caught below,
			// so the caller gets an empty list instead of an error.
			String  query     = buildPaginationQuery(dataTableRequest, false);
			s_logger.info("select filtered records: Server Side pagination query for user " + dataTableRequest.getUserId() + ", query - " + query);

			list = new PaginationDAO().selectFilteredRecords(query, dataTableRequest);
			s_logger.info("DashboardTimer: selectFilteredRecords() method completed in " + (System.currentTimeMillis() - startTime) + " ms for user " + dataTableRequest.getUserId());
			return list;

		} catch (Exception e) {
			s_logger.error("Failed to select filtered records for server-side pagination - " + ExceptionUtil.getDetails(e));
		}
		return list;
	}

	public static int getFilteredRecordCount(DataTableRequest dataTableRequest) {
		try {
			long	startTime = System.currentTimeMillis();
			String  query     = buildPaginationQuery(dataTableRequest, true);
			s_logger.info("Get filtered records count: Server Side pagination query for user " + dataTableRequest.getUserId() + ", query - " + query);

			// Unlike selectFilteredRecords, a count failure is rethrown as IllegalStateException
			// rather than turned into a default value.
			int recordCount = countFilteredRecords(query, dataTableRequest);
			s_logger.info("DashboardTimer: getFilteredRecordCount() method completed in " + (System.currentTimeMillis() - startTime) + " ms for user " + dataTableRequest.getUserId());
			return recordCount;
		} catch (Exception e) {
			s_logger.error("Failed to get filtered record count - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user filtered record count");
		}
	}

	private static int countFilteredRecords(String query, DataTableRequest dataTableRequest) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(query)) {
			bindParameters(statement, query, dataTableRequest);
			ResultSet resultSet = statement.executeQuery();
			// Reads the "total" alias from SELECT_COUNT. If no row comes back, the count is 0.
			return resultSet.next() ? resultSet.getInt("total") : 0;
		}
	}

	/*
	 * First placeholder is the report type, the remaining ones take the search pattern
	 */
	private static void bindParameters(PreparedStatement statement, String query, DataTableRequest dataTableRequest) throws SQLException {
		// Uses the same binding rule as PaginationDAO, so the row query and the count query get
		// identical values for the same request.
		int parameterCount = query.length() - query.replace("?", "").length();
		for (int index = 1; index <= parameterCount; index++) {
			String value = index == 1 ? String.valueOf(dataTableRequest.getReportType()) : "%" + dataTableRequest.getSearch().getValue() + "%";
			statement.setString(index, value);
		}
	}




	/**
	 * GC_REPORT and FT_REPORT share one predicate, and PAYMENT_HISTORY gives null.
	 */
	public String getSearchQuery(String searchText) {
		String query = null;
		try {
			switch(this) {
			case GC_REPORT:
			case FT_REPORT:
				query = buildReportSearchQuery(searchText);
				break;

			case PAYMENT_HISTORY:
				query = null;
				break;
			}

		} catch (Exception e) {
			s_logger.error("Failed to build search query for server-side pagination - " + ExceptionUtil.getDetails(e));
		}
		return query;
	}

	public static String buildReportSearchQuery(String searchText) {
		StringBuilder builder = new StringBuilder(); 
		// All three placeholders get the same "%text%" pattern. The uploaded_date LIKE compares
		// against the date's text form.
		builder
		.append("uploaded_date LIKE ? ")
		.append("OR tags LIKE ? ")
		.append("OR o_file_name LIKE ?");
		return builder.toString();
	}

	/**
	 * Maps each constant to its table name. The default branch and the trailing null are reached
	 * only by a constant without a case.
	 */
	public String getTableName() {
		switch (this) {
		case GC_REPORT:
			return TBL_GC_REPORT;
		case FT_REPORT:
			return TBL_FT_REPORT;
		case PAYMENT_HISTORY:
			return TBL_BILL;
		default:
			break;
		}
		return null;
	}
}
