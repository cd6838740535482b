/*
 * Returns, as JSON, how many incidents fall on each day of a month, keyed "day<n>", along with the
 * month total. The month is chosen as in the calendar tracker servlet, and the organization comes
 * from M3FinServlet.getOrg. Whether the KeyValueDAO records the organization's DB as in sync with
 * file storage decides whether incidents are read from storage through
 * DashboardCalendarBuilder.process or from the DB through getIncidentsInfoFromDB. Both paths give
 * a date-keyed map of incident lists, which is then reduced to counts.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.dao.KeyValueDAO;
import com.renvalor.ycrash.dao.KeyValueDAOFactory;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class DashboardCalendarLoadIncidentsServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(DashboardCalendarLoadIncidentsServlet.class);
	
	/**
	 * Request parameter holding the client time zone; it is passed only to the DB path, together
	 * with timezoneId.
	 */
	public static final String TIMEZONE = "timezone";
	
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
			int year = StringUtil.isValid(request.getParameter("year"))
					? Integer.parseInt(request.getParameter("year"))
					: 0;
			int month = StringUtil.isValid(request.getParameter("month"))
					? Integer.parseInt(request.getParameter("month"))
					: 0;
			String timezoneID = request.getParameter("timezoneId");
			String timezone = request.getParameter(TIMEZONE);
			// The current month is used only when both parameters are absent or empty;
			// Calendar.MONTH is zero-based, hence the +1.
			if (year == 0 && month == 0) {
				Date currentdate = new Date();
				// Create a calendar object with today date. Calendar is in java.util pakage.
				Calendar calendar = new GregorianCalendar();
				// Set current date into calendar
				calendar.setTime(currentdate);
				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH) + 1; // Returns 0-11
			}

			String searchString = request.getParameter("searchString");

			Org org = CloudUtil.getOrg(request);
			String ou = request.getParameter("ou");
			YearMonth ym = new YearMonth(year, month);

			String dataType = request.getParameter("dataType");
			
			// A non-empty search string always overrides the requested dataType; dataType is used
			// only by the storage path.
			if (StringUtil.isValid(searchString)) {
				dataType = "search";
			}
			
			StoreMan storeMan = StoreMan.getInstance(request);
			// The "ou" parameter read above is replaced here by the organization that
			// M3FinServlet.getOrg resolves.
			ou = M3FinServlet.getOrg(request, storeMan);
			
			Map<String, List<Incident>> map = new TreeMap<>();
			
			KeyValueDAO dao = KeyValueDAOFactory.getDAOInstance();
			Boolean isDBSyncWithFS = dao.selectByOU(ou);
			// A null flag, meaning nothing is recorded for the organization, is treated the same
			// as "not in sync", so incidents are read from storage.
			if(isDBSyncWithFS == null || !isDBSyncWithFS) {
				s_logger.info("Incidents are loading from the Storage...");
				map = DashboardCalendarBuilder.process(org, ou, ym, searchString, dataType);
			}else {
				s_logger.info("Incidents are loading from the DB...");
				map = DashboardCalendarBuilder.getIncidentsInfoFromDB(storeMan, ou, ym.toString(), searchString, timezoneID, timezone);
			}
			
			int totalIncidentCount = 0;
			
			JSONObject result = new JSONObject();
			for (Map.Entry<String, List<Incident>> entry : map.entrySet()) {
				// Only keys containing the requested month's text are counted, so entries of other
				// months in the map are skipped.
				if(!entry.getKey().contains(ym.toString())) {
					continue;
				}
				int size = entry.getValue().size();
				totalIncidentCount += size;
				// The JSON key is "day" plus the part ParserUtil.ploughFromLast takes from the map
				// key at its last '-'; the TreeMap keeps entries in key order.
				result.put("day" + ParserUtil.ploughFromLast(entry.getKey(), "-", 1), size);
			}
			
			result.put("totalIncidents", totalIncidentCount);
			response.setContentType("application/json");
			response.getWriter().write(result.toString());
		} catch (Exception e) {
			// The error is logged, and nothing is written if the failure happened before the
			// response.
			s_logger.error("Failed to get incidents count by day: "+ExceptionUtil.getDetails(e));
		}
	}	
	/**
	 * Sums the number of incidents over all entries of the map.
	 */
	public static int getIncidentCount(Map<String, List<Incident>> map) {
		int incidentCount = 0;
		try {
			Iterator<String> iterator = map.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Any exception, such as a null map or a null list, is logged, and the count
				// summed so far is returned.
				incidentCount += map.get(key).size();
			}
		} catch (Exception e) {
			s_logger.error("Failed to getAllIncidents: " + ExceptionUtil.getDetails(e));
		}
		return incidentCount;
	}
}
