/*
 * Builds the JSON timeline of one calendar day's incidents in two modes. A first request lists the
 * day's incident directories and loads up to 25 of them. A loadMore request loads further
 * directories named in the request. Both modes read through DashboardCalendarBuilder and render
 * with buildEvents, using the same DashboardCalendarServlet helpers as
 * CalendarTimelineBuilderServlet. The first response carries the day's full directory list under
 * incidentDirs, and a loadMore request supplies its directories in that same parameter.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonthDay;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class CalendarTimelineNewServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(CalendarTimelineBuilderServlet.class);

	public static final String NO_INCIDENTS_LI = "<div class=\"noIncident\">No Incidents Reported!</div>";
	public static final String NO_RESULT_LI = "<div class=\"noIncident\">No Result Found!</div>";
	public static final String NO_NODES_LI = "<div class=\"noIncident\">No Nodes</div>";

	public static final String EVENTS = "events";
	public static final String INCIDENT_DIRS = "incidentDirs";
	public static final String DAYS = "day";
	public static final String CONTENT_TYPE = "application/json";
	public static final String LOAD_MORE = "loadMore";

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
			int year = StringUtil.isValid(request.getParameter("year")) ? Integer.parseInt(request.getParameter("year")) : 0;
			int month = StringUtil.isValid(request.getParameter("month")) ? Integer.parseInt(request.getParameter("month")) : 0;
			int day = StringUtil.isValid(request.getParameter("date")) ? Integer.parseInt(request.getParameter("date")) : 1;
			String searchString = request.getParameter("searchString");
			String dataType = request.getParameter("dataType");
			// An explicit ou parameter wins; otherwise the organisation's default unit comes from
			// StoreMan.
			String ou = StringUtil.isValid(request.getParameter("ou")) ? request.getParameter("ou") : storeMan.defaultOU(org);
			String loadMore = request.getParameter(LOAD_MORE);

			StringBuilder timelineBuilder = new StringBuilder();
			JSONObject result = new JSONObject();

			// In loadMore mode the date is used as given, without the today substitution below,
			// and the response carries only events.
			if (StringUtil.isValid(loadMore)) {
				String incidentDirs = request.getParameter(INCIDENT_DIRS);
				// The parameter arrives as JSON-array text; brackets and quotes are stripped, so
				// ["/a/1","/a/2"] becomes /a/1,/a/2 before the split on commas.
				incidentDirs = incidentDirs.replaceAll("\\[", "").replaceAll("\\]", "").replace("\"", "");

				// Both sides are normalised with File.getPath, so only paths that appear in this
				// day's own directory listing are loaded, and any other path in the request is
				// dropped.
				Set<String> knownDirs = DashboardCalendarBuilder.getIncidentDirs(storeMan, ou, new YearMonthDay(year, month, day)).stream()
						.map(dir -> new File(dir).getPath())
						.collect(Collectors.toSet());
				List<String> incidentPaths = Arrays.stream(incidentDirs.split(","))
						.filter(path -> knownDirs.contains(new File(path).getPath()))
						.collect(Collectors.toList());
				List<Incident> incidents = DashboardCalendarBuilder.getIncidents(storeMan, incidentPaths, searchString)
						.get(DashboardCalendarServlet.buildCalendarKey(year, month, day));

				// No placeholder message is added in this mode.
				buildEvents(timelineBuilder, incidents);
			} else {

				// As in CalendarTimelineBuilderServlet, the all-default triple 0/0/1 is replaced
				// by today's date with a 1-based month.
				if (year == 0 && month == 0 && day == 1) {
					Date currentdate = new Date();
					Calendar calendar = new GregorianCalendar();
					calendar.setTime(currentdate);
					year = calendar.get(Calendar.YEAR);
					month = calendar.get(Calendar.MONTH) + 1;
					day = calendar.get(Calendar.DATE);
				}

				List<String> incidentDirs = DashboardCalendarBuilder.getIncidentDirs(storeMan, ou, new YearMonthDay(year, month, day));

				// filter out hd and logs folders if any, just being defensive
				incidentDirs = incidentDirs.stream()
						.filter(path -> !path.contains("/hd/") && !path.contains("\\hd\\") && !path.endsWith("logs"))
						.collect(Collectors.toList());

				// without a search only the first 25 incidents are loaded
				int endIndex = incidentDirs.size() > 25 ? 25 : incidentDirs.size();

				// A search (dataType search or a valid search string) loads every directory.
				// Otherwise only the first endIndex are loaded: with 40 directories, 25 are read
				// now and the other 15 are left for loadMore requests.
				List<Incident> incidents = DashboardCalendarBuilder.getIncidents(storeMan, !"search".equals(dataType) && !StringUtil.isValid(searchString) ? incidentDirs.subList(0, endIndex) : incidentDirs, searchString)
						.get(DashboardCalendarServlet.buildCalendarKey(year, month, day));

				if (incidents != null && !incidents.isEmpty()) {
					buildEvents(timelineBuilder, incidents);
				} else {
					// add "no incidents/no results to display" message
					timelineBuilder.append(StringUtil.isValid(dataType) && (dataType.equals("search") || StringUtil.isValid(searchString)) ? NO_RESULT_LI : NO_INCIDENTS_LI);
				}

				// The whole filtered list is returned, not just the loaded slice, so in the
				// 40-directory case all 40 paths go back.
				result.put(INCIDENT_DIRS, incidentDirs);
				result.put(DAYS, day);
				result.put("month", month);
				result.put("year", year);
			}

			result.put(EVENTS, timelineBuilder.toString());
			response.setContentType(CONTENT_TYPE);
			response.getWriter().write(result.toString());
		} catch (Exception e) {
			s_logger.error("Failed to build the calendar timeline: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Shared by both modes: skips incidents whose notes mark them hidden and renders the rest as
	 * anchor tags, coloured red when DashboardCalendarServlet.isAppError accepts them.
	 */
	private void buildEvents(StringBuilder timelineBuilder, List<Incident> incidents) {
		Iterator<Incident> iterator = incidents.iterator();
		while (iterator.hasNext()) {
			Incident incident = iterator.next();
			if (incident.getNotes() != null && incident.getNotes().isHideIncident()) {
				continue;
			}
			String errorColor = DashboardCalendarServlet.isAppError(incident) ? "red" : "";
			timelineBuilder.append(DashboardCalendarServlet.buildAnchorTag(incident, errorColor, true, true));
		}
	}
}
