/*
 * Runs a server-side pagination SELECT and turns each result row into a PaginationTableRow for the
 * report table. selectFilteredRecords opens a connection, fills the placeholders with
 * bindParameters, executes the query and hands the ResultSet to map. map sends the GC_REPORT and
 * FT_REPORT modules to mapReports and returns an empty list for any other module. mapReports fills
 * the common columns, choosing GC-specific or generic PaginationUtility builders by the request's
 * app, then adds the report-specific columns through mapGCColumns or mapFTColumns. Mapping errors
 * are logged and swallowed, which leaves partial rows or lists, while query failures surface as
 * IllegalStateException.
 */
package com.renvalor.common.pagination.dao;

import com.renvalor.common.pagination.entity.DataTableRequest;
import com.renvalor.common.pagination.entity.PaginationTableRow;
import com.renvalor.common.pagination.util.PaginationUtility;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PaginationDAO {

	private static final Logger	s_logger	= LogManager.getLogger(PaginationDAO.class);

	public List<? extends Object> selectFilteredRecords(String query, DataTableRequest dataTableRequest) {

		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(query)){
			bindParameters(statement, query, dataTableRequest);
			ResultSet resultSet = statement.executeQuery();
			// Mapping has to finish inside the try-with-resources block, because the ResultSet is
			// only readable while the statement and connection are still open.
			return map(resultSet, dataTableRequest);
		} catch (Exception e) {
			s_logger.error("Failed to select filtered record for the serverside pagination " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve filtered table data for " + dataTableRequest.getModule());
		}
	}

	/*
	 * First placeholder is the report type, the remaining ones take the search pattern
	 */
	private static void bindParameters(PreparedStatement statement, String query, DataTableRequest dataTableRequest) throws SQLException {
		// Counts placeholders as the length lost by removing every '?'. For example, a report
		// query with a search adds one '?' for report_type and three for the search predicate,
		// giving 4.
		int parameterCount = query.length() - query.replace("?", "").length();
		for (int index = 1; index <= parameterCount; index++) {
			// In the 4-placeholder case with search text "heap", index 1 gets the report type as a
			// string and indexes 2 to 4 each get "%heap%".
			String value = index == 1 ? String.valueOf(dataTableRequest.getReportType()) : "%" + dataTableRequest.getSearch().getValue() + "%";
			statement.setString(index, value);
		}
	}

	/**
	 * Binds no parameters, so the query must contain no '?' placeholders and must name its count
	 * column "total".
	 */
	public int getFilteredRecordCount(String query) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(query)) {

			ResultSet resultSet = statement.executeQuery();
			// An empty result gives 0 instead of an error.
			return resultSet.next() ? resultSet.getInt("total") : 0;
		} catch (Exception e) {
			s_logger.error("Failed to select filtered records count - " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve user filtered report data count");
		}
	}

	/**
	 * Only GC_REPORT and FT_REPORT produce rows. Any other module, or an exception while mapping,
	 * returns whatever list exists at that point, which is often empty.
	 */
	public static List<? extends Object> map(ResultSet resultSet, DataTableRequest dataTableRequest) {
		List<? extends Object> list = new ArrayList<>();

		try {
			switch (dataTableRequest.getModule()) {
			case GC_REPORT:
			case FT_REPORT:
				list = mapReports(resultSet,  dataTableRequest);
				break;

			default:
				return list;
			}
		} catch (Exception e) {
			s_logger.error("Failed to map the resultset with appropriate DTO - " + ExceptionUtil.getDetails(e));
		}

		return list;
	}

	/*
	 * This is common method to get data for reports (gc and ft)
	 */
	public static List<PaginationTableRow> mapReports(ResultSet resultSet, DataTableRequest dataTableRequest) {
		List<PaginationTableRow> reports = new ArrayList<>();
		try {
			// counter is the zero-based position of the row within this result set and is passed
			// to the tag and delete builders. The third row mapped gets 2, whatever its page
			// offset.
			int counter = 0;
			while (resultSet.next()) {
				PaginationTableRow report   = new PaginationTableRow();
				int                reportId = resultSet.getInt("id");
				Date               uploadedDate = resultSet.getTimestamp("uploaded_date");
				String             fileName     = resultSet.getString("o_file_name");
				String             filePath     = resultSet.getString("file_path");
				// fromCode and valueOf are run on raw column text. If valueOf throws on an unknown
				// value, the outer catch ends the loop, and the rows already added are still
				// returned.
				ReportStatus       reportStatus = ReportStatus.fromCode(resultSet.getString("status"));
				ReportType         reportType   = ReportType.valueOf(resultSet.getString("report_type"));
				String             origin       = resultSet.getString("origin");
				String             tags         = resultSet.getString("tags");

				// Map general table columns such as checkbox, delete btn, date, file etc
				report.setId(reportId);
				report.setType(reportType.getDisplayText());
				// Builds the row id from the display text and the database id. For id 42 this
				// gives "Report-<display text>-42".
				report.setRowId("Report-" + reportType.getDisplayText() + "-" + reportId);

				//Checkbox
				if(App.GC_EASY.equals(dataTableRequest.getApp())) {
					report.setCheckBox(PaginationUtility.buildGCCheckbox(reportId, reportType));	
				} else {
					report.setCheckBox(PaginationUtility.buildCheckbox(reportId, reportType));
				}

				//Date
				if(App.GC_EASY.equals(dataTableRequest.getApp())) {
					report.setDate(PaginationUtility.gcComputeDate(uploadedDate));
				} else {
					report.setDate(PaginationUtility.computeDate(uploadedDate));	
				}

				//Origin
				if(App.GC_EASY.equals(dataTableRequest.getApp())) {
					report.setOrigin(PaginationUtility.buildGCOrigin(origin));
				} else {
					report.setOrigin(PaginationUtility.buildOrigin(origin));					
				}

				//File Name
				if(App.GC_EASY.equals(dataTableRequest.getApp())) {
					report.setFileName(PaginationUtility.buildGCFileName(fileName, filePath, reportType, dataTableRequest));	
				} else {
					report.setFileName(PaginationUtility.buildFileName(fileName, filePath, reportType, dataTableRequest));					
				}

				//Tags
				if(App.GC_EASY.equals(dataTableRequest.getApp())) {
					report.setTags(PaginationUtility.buildGCTagButton(reportId, counter, reportType, tags));
				} else {
					report.setTags(PaginationUtility.buildTagButton(reportId, counter, reportType, tags));
				}

				//Delete button
				if(App.GC_EASY.equals(dataTableRequest.getApp())) {
					report.setDeleteBttn(PaginationUtility.buildGCDeleteBttn(reportId, counter, reportType));
				} else {
					report.setDeleteBttn(PaginationUtility.buildDeleteBttn(reportId, counter, reportType));					
				}

				//Map report specific table columns such as throughput, thread count, status etc
				if(App.GC_EASY.equals(dataTableRequest.getApp())) {
					// The GC path reads throughput and pause columns, while every other app reads
					// the FT thread columns. The query must therefore return the columns of the
					// matching table.
					mapGCColumns(resultSet, report, reportStatus, filePath, reportType, dataTableRequest);	
				} else {
					mapFTColumns(resultSet, report, reportStatus, filePath, reportType, dataTableRequest);
				}
				reports.add(report);
				counter++;
			}
		} catch(Exception e) {
			s_logger.error("Failed to map GC report records - " + ExceptionUtil.getDetails(e));
		}
		return reports;
	}


	/*
	 * Builds data for columns specific to gc report such as throughput, avg pause time etc.
	 */
	public static void mapGCColumns(ResultSet resultSet, PaginationTableRow report, ReportStatus reportStatus, String filePath,
			ReportType reportType, DataTableRequest dataTableRequest) {
		try {
			// JDBC getFloat returns 0 for SQL NULL, so a missing throughput or pause time shows as
			// 0 rather than being empty.
			Float throughput = resultSet.getFloat("throughput");
			Float avgPauseTime = resultSet.getFloat("avg_pause_time");
			Float maxPauseTime = resultSet.getFloat("max_pause_time");
			List<GCProblemType> gcProblem = GCProblemType.parseText(resultSet.getString("problems"));

			report.setThroughput(PaginationUtility.buildThroughput(throughput));
			report.setAvgPauseTime(PaginationUtility.buildAvgPauseTime(avgPauseTime));
			// The raw Float is stored next to the formatted text so the table can sort by number
			// instead of by the display string.
			report.setDataOrderAvgPauseTime(avgPauseTime);
			report.setMaxPauseTime(PaginationUtility.buildMaxPauseTime(maxPauseTime));
			report.setDataOrderMaxPauseTime(maxPauseTime);
			// The GC path passes the parsed problem list and a problem count of 0. mapFTColumns
			// does the reverse.
			report.setStatus(PaginationUtility.buildGCStatus(reportStatus, filePath, reportType, gcProblem, 0, App.GC_EASY, dataTableRequest));
			report.setDataOrderStatus(PaginationUtility.getDataOrderStatus(reportStatus, gcProblem, 0));
		} catch (Exception e) {
			s_logger.error("Failed to map gc_report table column to DTO - " + ExceptionUtil.getDetails(e));
		}
	}

	/*
	 * Builds data for columns specific to ft report such as thread dumps, thread count, thread groups etc.
	 */
	public static void mapFTColumns(ResultSet resultSet, PaginationTableRow report, ReportStatus reportStatus, String filePath,
			ReportType reportType, DataTableRequest dataTableRequest) {
		try {
			// JDBC getInt returns 0 for SQL NULL, so missing counts become 0.
			int threadDumps  = resultSet.getInt("total_thread_dumps");
			int threadCount  = resultSet.getInt("total_thread_count");
			int threadGroups = resultSet.getInt("total_thread_groups");
			int problems 	 = resultSet.getInt("problems");

			report.setThreadDumps(PaginationUtility.computeThreadDumps(threadDumps));
			report.setThreadCount(PaginationUtility.computeThreadCount(threadCount));
			report.setThreadGroups(PaginationUtility.computeThreadGroups(threadGroups));

			// The FT path has no parsed problem list, so it passes null along with the integer
			// problem count, and both calls use App.FAST_THREAD.
			report.setStatus(PaginationUtility.buildStatus(reportStatus, filePath, reportType, null, problems, App.FAST_THREAD, dataTableRequest));
			report.setDataOrderStatus(PaginationUtility.getDataOrderStatus(reportStatus, null, problems));			
			
		} catch (Exception e) {
			s_logger.error("Failed to map ft_report table column to DTO - " + ExceptionUtil.getDetails(e));
		}
	}
}
