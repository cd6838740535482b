/*
 * Returns, as JSON, the HTML anchor list of one calendar day's incidents for an organisation unit
 * when page is calendar. Request parameters give the date, search text and timezone. Incidents
 * come from the database when the key-value DAO flags the unit as in sync, otherwise from the file
 * system. Both sources return a map keyed by DashboardCalendarServlet.buildCalendarKey, from which
 * the day's list is taken. Hidden incidents are skipped and application errors are marked red; the
 * markup goes under events and the day under day.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.dao.KeyValueDAO;
import com.renvalor.ycrash.dao.KeyValueDAOFactory;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonthDay;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class CalendarTimelineBuilderServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(CalendarTimelineBuilderServlet.class);

	public static final String NO_INCIDENTS_LI = "<div class=\"noIncident\">No Incidents Reported!</div>";
	public static final String NO_RESULT_LI = "<div class=\"noIncident\">No Result Found!</div>";
	public static final String NO_NODES_LI = "<div class=\"noIncident\">No Nodes</div>";

	public static final String EVENTS = "events";
	public static final String DAYS = "day";
	public static final String CONTENT_TYPE = "application/json";

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		doProcess(req, res);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		doProcess(req, res);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			Org org = CloudUtil.getOrg(request);
			StoreMan storeMan = new StoreMan(org);
			// Missing year and month default to 0 and date to 1; a non-numeric value throws and
			// ends in the catch below with no response body written.
			int year = StringUtil.isValid(request.getParameter("year")) ? Integer.parseInt(request.getParameter("year")) : 0;
			int month = StringUtil.isValid(request.getParameter("month")) ? Integer.parseInt(request.getParameter("month")) : 0;
			int day = StringUtil.isValid(request.getParameter("date")) ? Integer.parseInt(request.getParameter("date")) : 1;
			String searchString = request.getParameter("searchString");
			String dataType = request.getParameter("dataType");
			String ou = M3FinServlet.getOrg(request, storeMan);
			String page = request.getParameter("page");
			String timezoneId = request.getParameter("timezoneId");
			String timezone = request.getParameter("timezone");

			// Only the full default triple means no date was given. It becomes today, adding 1
			// because Calendar.MONTH counts from 0, so March gives 3. A request with only a year
			// keeps month 0.
			if (year == 0 && month == 0 && day == 1) {
				Date currentdate = new Date();
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(currentdate);
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH) + 1;
				day = calendar.get(Calendar.DATE);
			}

			StringBuilder timelineBuilder = new StringBuilder();

			// Only calendar fills the timeline; any other page value sends back an empty events
			// string.
			switch (page) {
				case "calendar":
					KeyValueDAO dao = KeyValueDAOFactory.getDAOInstance();
					Boolean isDBSyncWithFS = dao.selectByOU(ou);
					List<Incident> incidents = new ArrayList<>();

					// A null flag takes the file-system branch just like false.
					if (isDBSyncWithFS != null && isDBSyncWithFS) {
						s_logger.info("Incidents loading from DB");
						// Only this branch passes the timezone parameters on.
						incidents = DashboardCalendarBuilder.getIncidentsInfoFromDB(storeMan, ou, new YearMonthDay(year, month, day).toString(),
								searchString, timezoneId, timezone).get(DashboardCalendarServlet.buildCalendarKey(year, month, day));
					}
					else {
						s_logger.info("Incidents loading from Filesystem");
						incidents = DashboardCalendarBuilder.processYMD(storeMan, ou, new YearMonthDay(year, month, day), searchString).get(DashboardCalendarServlet.buildCalendarKey(year, month, day));
					}

					// For an empty day the no-result text needs a valid dataType that is search or
					// comes with a search string. A search string without dataType still shows the
					// no-incidents text.
					if (incidents != null && !incidents.isEmpty()) {
						Iterator<Incident> iterator = incidents.iterator();
						while (iterator.hasNext()) {
							Incident incident = iterator.next();
							if (incident.getNotes() != null && incident.getNotes().isHideIncident()) {
								continue;
							}
							String errorColor = DashboardCalendarServlet.isAppError(incident) ? "red" : "";
							timelineBuilder.append(DashboardCalendarServlet.buildAnchorTag(incident, errorColor, true, true));
						}
					} else {
						// add "no incidents/no results to display" message
						timelineBuilder.append(StringUtil.isValid(dataType) && (dataType.equals("search") || StringUtil.isValid(searchString)) ? NO_RESULT_LI : NO_INCIDENTS_LI);
					}
					break;
			}
			JSONObject result = new JSONObject();
			result.put(EVENTS, timelineBuilder.toString());
			// The day is echoed back, including one filled in from today, so the client knows
			// which date was built.
			result.put(DAYS, day);
			response.setContentType(CONTENT_TYPE);
			response.getWriter().write(result.toString());
		} catch (Exception e) {
			s_logger.error("Failed to build calendar timeline: " + ExceptionUtil.getDetails(e));
		}
	}

}
