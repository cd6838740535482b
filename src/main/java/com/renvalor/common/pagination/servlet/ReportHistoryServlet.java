/*
 * Serves one page of the saved-report table. The request body is parsed, then its module, app and
 * user id are overwritten from the URL and session, and three PaginationTable calls fill the
 * total, the filtered count and the rows. Failures end as status false with the message, and Gson
 * always writes the PaginationResponse as JSON.
 */
package com.renvalor.common.pagination.servlet;

import com.google.gson.Gson;
import com.renvalor.common.pagination.entity.DataTableRequest;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.common.pagination.entity.PaginationTable;
import com.renvalor.common.pagination.util.PaginationUtility;
import com.renvalor.entity.User;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The saved-report table of the dashboards (/gc-report-history, /ft-report-history): answers the
 * table's JSON request (PaginationUtility.getParams) with a PaginationResponse of the signed-in
 * user's active reports. The user comes from the session and the app from the URL (App.getApp):
 * GC_REPORT for the GC app, FT_REPORT for the thread app; the body's own user, app and module are
 * not used.
 */
public class ReportHistoryServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(ReportHistoryServlet.class);

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		PaginationResponse answer = new PaginationResponse();
		try {
			User user = (User) request.getSession().getAttribute("user");
			DataTableRequest dataTableRequest = PaginationUtility.getParams(request);
			// Both preconditions share one exception, and its message tells which one failed.
			if (user == null || dataTableRequest == null) {
				throw new IllegalStateException(user == null ? "Please sign in" : "The table request is empty");
			}
			App app = App.getApp(request);
			// Any app other than FAST_THREAD, null included, maps to GC_REPORT here and to GC_EASY
			// on the next line.
			PaginationTable module = App.FAST_THREAD == app ? PaginationTable.FT_REPORT : PaginationTable.GC_REPORT;
			dataTableRequest.setApp(App.FAST_THREAD == app ? App.FAST_THREAD : App.GC_EASY);
			dataTableRequest.setModule(module);
			// Overwriting the user id makes the counts and rows below read the signed-in user's
			// reports, whatever the body sent.
			dataTableRequest.setUserId(user.getUserId());

			// All three calls read the same request, so the setters above must run before them.
			answer.setRecordsTotal(module.selectAllRecords(dataTableRequest));
			answer.setRecordsFiltered(PaginationTable.getFilteredRecordCount(dataTableRequest));
			answer.setData(PaginationTable.selectFilteredRecords(dataTableRequest));
			answer.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to answer the report table: " + ExceptionUtil.getDetails(e));
			answer.setStatus(Boolean.FALSE);
			answer.setError(e.getMessage());
		}
		response.setContentType("application/json; charset=UTF-8");
		response.getWriter().write(new Gson().toJson(answer));
	}
}
