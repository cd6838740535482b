/*
 * Handles POST only. It checks the session user, parses every id parameter into an integer, then
 * picks a single or batch delete on the FT or GC DAO by id count and app. Any failure, including a
 * non-numeric id, is caught and answered as status false with the exception message. The JSON is
 * written after the try in both cases.
 */
package com.renvalor.common.pagination.servlet;

import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.entity.User;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * /deletereport: deletes (report_active = FALSE) the signed-in user's reports named by the
 * parameters id (one or several) in ft_report when app is FAST_THREAD, else in gc_report. The
 * DAOs' user_id condition leaves other users' ids untouched. Answers {"status":..,"message":..}.
 */
public class DeleteReportServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(DeleteReportServlet.class);

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			User user = (User) request.getSession().getAttribute("user");
			if (user == null) {
				throw new IllegalStateException("Please sign in");
			}
			List<Integer> ids = new ArrayList<>();
			String[] values = request.getParameterValues("id");
			// A missing id parameter leaves values null and the list empty; the null check in the
			// loop condition avoids an exception.
			for (int i = 0; values != null && i < values.length; i++) {
				// parseInt throws on a non-numeric value, which ends the whole request before any
				// delete runs.
				ids.add(Integer.parseInt(values[i].trim()));
			}
			// Any app text that does not resolve to FAST_THREAD selects the gc_report DAOs.
			boolean isFastThread = App.FAST_THREAD == App.lineantValueOf(request.getParameter("app"));
			// Exactly one id goes to delete; zero or several ids go to deleteReports with the
			// whole list.
			if (ids.size() == 1 && isFastThread) {
				new FTReportDAO().delete(user.getUserId(), ids.get(0));
			} else if (ids.size() == 1) {
				new GCReportDAO().delete(user.getUserId(), ids.get(0));
			} else if (isFastThread) {
				new FTReportDAO().deleteReports(user.getUserId(), ids);
			} else {
				new GCReportDAO().deleteReports(user.getUserId(), ids);
			}
			answer.put("status", true);
			// The count is of ids sent, not rows changed: three ids give "3 report(s) deleted"
			// even when some belong to another user.
			answer.put("message", ids.size() + " report(s) deleted");
		} catch (Exception e) {
			s_logger.error("Failed to delete the report(s): " + ExceptionUtil.getDetails(e));
			answer.put("status", false);
			answer.put("message", e.getMessage());
		}
		response.setContentType("application/json; charset=UTF-8");
		response.getWriter().write(answer.toString());
	}
}
