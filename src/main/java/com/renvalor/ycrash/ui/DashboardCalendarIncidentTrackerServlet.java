/*
 * Returns a month's incident tracker counts for the dashboard calendar as JSON, along with a usage
 * alert flag and message. The month comes from the year and month parameters and defaults to the
 * current month. The counts come from the IncidentTracker found at the path
 * DashboardCalendarServlet.buildITPath builds. The usage percentage divides the team tracker's IC
 * by the IC value that LLCFilter.findICAndAC supplies.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.framework.servlet.LLCFilter;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCAnalysisCountServlet;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.IncidentTracker;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DashboardCalendarIncidentTrackerServlet extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	public static void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			// A value that is not a number makes parseInt throw; the catch at the end then returns
			// without writing a body.
			int year = StringUtil.isValid(request.getParameter("year"))
					? Integer.parseInt(request.getParameter("year"))
					: 0;
			int month = StringUtil.isValid(request.getParameter("month"))
					? Integer.parseInt(request.getParameter("month"))
					: 0;
			
			// The current month is used only when both are absent; if just one is given, the other
			// stays 0 and is passed to YearMonth as is.
			if (year == 0 && month == 0) {
				Date currentdate = new Date();
				// Create a calendar object with today date. Calendar is in java.util pakage.
				Calendar calendar = new GregorianCalendar();
				// Set current date into calendar
				calendar.setTime(currentdate);
				year = calendar.get(Calendar.YEAR);
				// Calendar.MONTH is zero-based, so March reads 2 and becomes 3, matching the month
				// parameter's 1-12 scale.
				month = calendar.get(Calendar.MONTH) + 1; // Returns 0-11
			}
			
			YearMonth ym = new YearMonth(year, month);

			StoreMan storeMan = StoreMan.getInstance(request);
			IncidentTracker incTracker = IncidentTracker.getIC(
					request,
					DashboardCalendarServlet.buildITPath(storeMan, ym, request));
			
			IncidentTracker teamsIC = IncidentTracker.getTeamsIC(
					request,
					ym);
			
			// Both start at -1 and are filled by LLCFilter.findICAndAC.
			AtomicInteger AC = new AtomicInteger(-1);
			AtomicInteger IC = new AtomicInteger(-1);
			
			LLCFilter.findICAndAC(request, IC, AC);
			
			// For example a team count of 40 against an IC of 50 gives 80.0, which sets
			// showFlashMsg to true because the threshold is inclusive.
			double usagePercentage = ((double)teamsIC.getIC()/IC.get())*100;
			JSONObject result = new JSONObject();	
			
			result.put("JC", incTracker.getJC());
			result.put("DC", incTracker.getDC());
			result.put("GC", incTracker.getGC());
			result.put("TD", incTracker.getTD());
			result.put("HD", incTracker.getHD());
			result.put("AL", incTracker.getAL());
			result.put("showFlashMsg",usagePercentage >= 80.0);
			result.put("alertMessage", YCAnalysisCountServlet.buildAlertMessage(usagePercentage, month));
			
			response.setContentType("application/json");
			response.getWriter().write(result.toString());
		} catch (Exception e) {
			// Any failure ends the request with no JSON written.
			return;
		}
	}

	
}
