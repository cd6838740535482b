/*
 * GET and POST share doProcess and differ only in the isUpdate flag. It checks the session user,
 * parses id, loads the report's owner and tags from the FT or GC DAO, and refuses when the owner
 * differs. On POST it then replaces the tags with the tags parameter before answering the
 * resulting text. Errors become status false with the message.
 */
package com.renvalor.common.pagination.servlet;

import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.entity.User;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * /report-tags: the tags of one of the signed-in user's saved reports (parameter id; ft_report
 * when app is FAST_THREAD, else gc_report). GET answers them; POST stores the parameter tags
 * (comma separated) and answers what is stored. A report of another user is refused.
 */
public class ReportTagsServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(ReportTagsServlet.class);

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doProcess(request, response, false);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		doProcess(request, response, true);
	}

	private static void doProcess(HttpServletRequest request, HttpServletResponse response, boolean isUpdate) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			User user = (User) request.getSession().getAttribute("user");
			if (user == null) {
				throw new IllegalStateException("Please sign in");
			}
			// String.valueOf turns a missing id into the text "null", so parseInt throws and the
			// request ends in the error answer.
			int id = Integer.parseInt(String.valueOf(request.getParameter("id")).trim());
			boolean isFastThread = App.FAST_THREAD == App.lineantValueOf(request.getParameter("app"));
			// Only one of the two lookups runs; the other report stays null.
			FTReport ftReport = isFastThread ? new FTReportDAO().selectTagById(id) : null;
			GCReport gcReport = isFastThread ? null : new GCReportDAO().selectTagById(id);
			// A missing report gives owner 0, which fails the check below for any user whose id is
			// not 0 and yields "No such report".
			int owner = ftReport != null ? ftReport.getUserId() : gcReport != null ? gcReport.getUserId() : 0;
			if (owner != user.getUserId()) {
				throw new IllegalStateException("No such report");
			}
			String tags = isFastThread ? ftReport.getTags() : gcReport.getTags();
			if (isUpdate) {
				// A missing tags parameter passes null to the DAO; the answer below then shows an
				// empty string.
				tags = request.getParameter("tags");
				if (isFastThread) {
					new FTReportDAO().updateReportTagsById(tags, id);
				} else {
					new GCReportDAO().updateReportTagsById(tags, id);
				}
			}
			answer.put("status", true);
			// Null tags are answered as an empty string, so the client always gets a text.
			answer.put("tags", tags == null ? "" : tags);
		} catch (Exception e) {
			s_logger.error("Failed to read or update the report tags: " + ExceptionUtil.getDetails(e));
			answer.put("status", false);
			answer.put("message", e.getMessage());
		}
		response.setContentType("application/json; charset=UTF-8");
		response.getWriter().write(answer.toString());
	}
}
