/*
 * Answers dashboard requests with a JSON object that carries an HTML month grid of incidents and,
 * for the calendar page, usage counters; the rest of the class is static helpers for rendering and
 * tallying incidents. doGet and doPost both go to doProcess, which reads the date and page
 * parameters and gets a map of day keys to incidents from DashboardCalendarBuilder or the
 * key-value DB. It then hands that map to buildCalendar. buildCalendar uses day() to place the 1st
 * of the month and buildCalendarKey to look up each day. It delegates per-day markup to
 * buildTooltipContent or buildIncidentURLs. Incident text goes through escapeHtml before entering
 * markup and through escapeJsString before entering inline script arguments.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.Org;
import com.renvalor.framework.servlet.LLCFilter;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCAnalysisCountServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.dao.KeyValueDAO;
import com.renvalor.ycrash.dao.KeyValueDAOFactory;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.orchestrator.DashboardCalendarBuilder;
import com.renvalor.ycrash.report.DashboardCalendarHTMLBuilder;
import com.renvalor.ycrash.report.DashboardRecentHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.IncidentTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class DashboardCalendarServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(DashboardCalendarServlet.class);

	/**
	 * Request parameter names read by doProcess; DAY reads the parameter "date". CALENDAR doubles
	 * as a page value, a dataType value and the JSON key holding the grid.
	 */
	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String DAY = "date";
	public static final String SEARCH_STRING = "searchString";
	public static final String PAGE = "page";
	public static final String CALENDAR = "calendar";
	public static final String TABLE_VIEW = "table-view";
	/**
	 * Markup fragments; SPAN_CALENDAR_ELLIPSIS_START adds the tooltip-trigger class for names long
	 * enough to be cut short.
	 */
	public static final String SPAN_COMPARE_START = "<span class = \"compare-incident\">";
	public static final String SPAN_COMPARE_END = "</span>";
	public static final String SPAN_CALENDAR_START = "<span class = \"calendar-incident\">";
	public static final String SPAN_CALENDAR_ELLIPSIS_START = "<span class = \"calendar-incident tooltip-trigger\">";
	public static final String SPAN_END = "</span>";
	/**
	 * Sent as analysisMessage when LLCFilter leaves the incident limit at -1.
	 */
	public static final String UNLIMITED_LICENSE = "Unlimited Incidents Available";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		// GET and POST share one path, so parameters may arrive in the query string or the form
		// body.
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Builds the JSON body for the requested page and writes it once at the end. Any exception,
	 * including a bad number or a missing page parameter, is only logged. In that case nothing is
	 * written to the response.
	 */
	public static void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			long startTime = System.currentTimeMillis();

			// A missing parameter, or one StringUtil rejects, becomes 0; a non-numeric value makes
			// parseInt throw into the outer catch.
			int year = StringUtil.isValid(request.getParameter(YEAR)) ? Integer.parseInt(request.getParameter(YEAR)) : 0;
			int month = StringUtil.isValid(request.getParameter(MONTH)) ? Integer.parseInt(request.getParameter(MONTH)) : 0;
			int day = StringUtil.isValid(request.getParameter(DAY)) ? Integer.parseInt(request.getParameter(DAY)) : 0;
			String searchString = request.getParameter(SEARCH_STRING);
			String page = request.getParameter(PAGE);
			String dataType = request.getParameter("dataType");
			StoreMan storeMan = StoreMan.getInstance(request);
			String timezoneID = request.getParameter("timezoneId");
			String timezone = request.getParameter("timezone");

			// The date falls back to today only when all three values are 0, so a request giving
			// only a year keeps month 0. Calendar.MONTH is 0-based, and the +1 yields the 1-based
			// month used throughout, so March gives 3.
			if (year == 0 && month == 0 && day == 0) {
				Date currentdate = new Date();
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(currentdate);

				year = calendar.get(Calendar.YEAR);
				month = calendar.get(Calendar.MONTH) + 1;
				day = calendar.get(Calendar.DAY_OF_MONTH);
			}

			// Any non-blank search string overrides the dataType parameter.
			if (StringUtil.isValid(searchString)) {
				dataType = "search";
			}

			Org org = CloudUtil.getOrg(request);
			String ou = request.getParameter("ou");

			YearMonth ym = new YearMonth(year, month);
			JSONObject result = new JSONObject();
			result.put(YEAR, year);
			
			switch (page) {
			case CALENDAR:
				// buildCalendar looks each day up with buildCalendarKey, so only keys in
				// zero-padded year-month-day form appear on the grid.
				Map<String, List<Incident>> map = DashboardCalendarBuilder.process(org, ou, ym, searchString, dataType);
				long startTime2 = System.currentTimeMillis();
				// The tracker is loaded from the month folder that buildITPath derives for the
				// caller's OU.
				IncidentTracker incTracker = IncidentTracker.getIC(request, buildITPath(storeMan, ym, request));
				long endTime = System.currentTimeMillis();
				long elapsedTime = endTime - startTime2;
				System.out.println("Time taken to read Incident Tracker: " + elapsedTime + " milliseconds");
				
				List<Incident> allIncidents = getAllIncidents(map);
				
				// Both counters start at -1; findICAndAC fills them, and an IC still at -1 is
				// treated below as an unlimited license.
				AtomicInteger AC = new AtomicInteger(-1);
				AtomicInteger IC = new AtomicInteger(-1);
				LLCFilter.findICAndAC(request, IC, AC);
				// The tracker count is cast to double before dividing, so 40 against a limit of 50
				// gives 80.0 rather than 0.
				double usagePercentage = (double) incTracker.getIC() / IC.get() * 100 ;

				// Only the calendar and search data types get the grid and the counters; any other
				// dataType returns just the total.
				if(dataType.equals(CALENDAR) || dataType.equals("search")) {
					long startTime1 = System.currentTimeMillis();
					String calendar = buildCalendar(storeMan, month, year, map, page);
					long endTime1 = System.currentTimeMillis();
					long elapsedTime1 = endTime1 - startTime1;
					System.out.println("Time taken in buildCalendar(): " + elapsedTime1 + " milliseconds");
					
					result.put(CALENDAR, calendar);
					result.put("totalIncidents", allIncidents.size());
					if(IC.get() != -1) {
						// This ratio uses the month's incident list, not the tracker count; 12
						// incidents against a limit of 50 give 0.24, which is formatted and then
						// multiplied by 100.
						result.put("incidentsUsagePercent", (DataFormatter.decimalFormat((float)allIncidents.size()/IC.get())*100));
					}else {
						result.put("incidentsUsagePercent", 100);
						result.put("analysisMessage", UNLIMITED_LICENSE);
					}
						
					result.put("JC", incTracker.getJC());
					result.put("DC", incTracker.getDC());
					result.put("GC", incTracker.getGC());
					result.put("TD", incTracker.getTD());
					result.put("HD", incTracker.getHD());
					result.put("AL", incTracker.getAL());
					// The flash message turns on once tracker usage reaches 80 percent of the
					// limit.
					result.put("showFlashMsg", usagePercentage >= 80);
					result.put("alertMessage", YCAnalysisCountServlet.buildAlertMessage(usagePercentage, month));
				} else {
					result.put("totalIncidents", allIncidents.size());
				}

				break;
			case TABLE_VIEW:
				// The returned map is not used, so the JSON for this page holds only the year.
				DashboardCalendarBuilder.process(org, ou, ym, searchString, dataType);
				break;
			default :
				// The date-picker branch takes its OU from M3FinServlet rather than the ou
				// parameter.
				ou = M3FinServlet.getOrg(request, storeMan);

				Map<String, List<Incident>> incidents = new TreeMap<String, List<Incident>>();

				KeyValueDAO dao = KeyValueDAOFactory.getDAOInstance();
				// selectByOU yields a Boolean that may be null. Only an explicit true reads from
				// the DB; null or false rebuild the map with an empty search string and data type.
				Boolean isDBSyncWithFS = dao.selectByOU(ou);
				if( isDBSyncWithFS != null &&  isDBSyncWithFS) {
					incidents = DashboardCalendarBuilder.getIncidentsInfoFromDB(storeMan, ou, ym.toString(), searchString, timezoneID, timezone);
				} else {
					incidents = DashboardCalendarBuilder.process(org, ou, ym, "", "");
				}

				// Passing a page value other than "calendar" makes buildCalendar use its
				// hover-list layout, and the page value becomes the element id prefix.
				String datePicker = buildCalendar(storeMan, month, year, incidents, page);
				result.put(CALENDAR, datePicker);
			}

			response.setContentType("application/json");
			response.getWriter().write(result.toString());

			long endTime = System.currentTimeMillis();
			long elapsedTime = endTime - startTime;
			System.out.println("Time taken to build calendar: " + elapsedTime + " milliseconds");

		} catch (Exception e) {
			s_logger.error("Failed to build calendar: " + ExceptionUtil.getDetails(e));
		}

	}

	/**
	 * Builds the folder path as root, OU, year and month string, joined by the storage separator.
	 * When the request carries no valid OU, the default OU of the caller's org is used.
	 */
	public static String buildITPath(StoreMan storeMan, YearMonth ym, HttpServletRequest request) {
		String ou = YCReceiverServlet.computeOU(request);
		if (!StringUtil.isValid(ou)) {
			ou = storeMan.defaultOU(CloudUtil.getOrg(request));
		}
		return (new StringBuilder(storeMan.getStorageHandler().ycRootDir()))
				.append(storeMan.separator()).append(ou)
				.append(storeMan.separator()).append(ym.getYear())
				.append(storeMan.separator()).append(ym.getMonthAsString())
				.toString();
	}

	/**
	 * Flattens every day list into one list in the map's key order. A null map or a null day list
	 * throws inside the try, and the method then returns null.
	 */
	public static List<Incident> getAllIncidents(Map<String, List<Incident>> map){
		try {
			Iterator<String> iterator = map.keySet().iterator(); 
			List<Incident> allIncidents = new ArrayList<Incident>();
			while (iterator.hasNext()) {
				String key = iterator.next();
				allIncidents.addAll(map.get(key));
			}
			return allIncidents;
		}catch (Exception e) {
			s_logger.error("Failed to getAllIncidents: " + ExceptionUtil.getDetails(e));		
			return null;
		}
	}
	
	/**
	 * Renders one incident as a list item linking to its report, or an empty builder when
	 * computeReportName returns null. The name falls back to the device name. A name over 12
	 * characters shows its first 10 plus "...", so a 15-character name displays 10; with isTooltip
	 * the full name goes in a tooltip span. isRightPanel adds the host line and the tag list.
	 */
	protected static StringBuilder buildAnchorTag(Incident incident, String textColor, boolean isRightPanel, boolean isTooltip) {
		String name = StringUtil.isValid(incident.appName()) ? incident.appName() : DashboardCalendarHTMLBuilder.computeDeviceName(incident);
		StringBuilder reportName = DashboardCalendarHTMLBuilder.computeReportName(incident);
		String tooltip = "<span class=\"calendar-incident-tooltip tooltip\" data-p=\"bottom-start\" data-o-s=\"0\" data-o-d=\"9\" style=\"\">"+escapeHtml(name)+SPAN_END;
		StringBuilder builder = new StringBuilder();
		if (reportName != null) {
			builder
			.append("<li class='"+textColor+"'>")
			.append("<a class='appNameEE' href='"+escapeHtml(incident.getIncidentURL())+"' target=\"_blank\">");
			if (isTooltip) {
			builder.append(name.length() > 12 ? SPAN_CALENDAR_ELLIPSIS_START : SPAN_CALENDAR_START)
					.append(name.length() > 12 ? escapeHtml(name.substring(0, 10)) + "..." + SPAN_END + tooltip : escapeHtml(name) + SPAN_END);		
			} else {
				builder.append(name.length() > 12 ? escapeHtml(name.substring(0, 10)) + "..." : escapeHtml(name));
			}
			if(isRightPanel) {
				builder
				.append("<p class=\"hostName\">"+escapeHtml(DashboardCalendarHTMLBuilder.computeDeviceName(incident))+"</p>")
				.append("<ul class=\"tags-container\">"+TagServlet.buildHTMLTags(incident.getNotes() != null ? incident.getNotes().getTags() : "", false)+"</ul>");
			}
			builder
			.append("<span class=\"time\">"+DashboardRecentHTMLBuilder.buildAbsoluteTime(incident) + " " +escapeHtml(getTimezone(incident))+"</span>")
			.append("</a>")
			.append(SPAN_END)
			.append("</li>");
		}
		return builder;
	}
	
	/**
	 * Returns the incident's time zone, or an empty string when the metadata or zone is missing or
	 * reading them throws.
	 */
	public static String getTimezone(Incident incident) {
		try {
			if(incident.getMetaData() == null) {
				return "";
			}else {
				return StringUtil.isValid(incident.getMetaData().getTimeZone()) ? incident.getMetaData().getTimeZone() : "";
			}
		}catch (Exception e) {
 			return "";
		}
	}
	/**
	 * Links each distinct host once to its action history; the p parameter is the Base64 of dir,
	 * the file separator and the host. HashSet iteration leaves the order unspecified. Hosts over
	 * 14 characters show 11 plus "...".
	 */
	protected static StringBuilder buildAnchorTag(List<String> hosts, String dir) {
		StringBuilder builder = new StringBuilder();
		Set<String> uniqueHost = new HashSet<>(hosts);
		for(String host : uniqueHost) {
				builder
				.append("<span>")
				.append("<p>")
				.append("<a class='appNameEE' href='yc-m3-action-history.jsp?p="+CodecUtil.base64Encode(dir +File.separator +host)+"' style='font-size:20px; text-decoration:underline;' target=\"_blank\">")
				.append(host.length() > 14 ? escapeHtml(host.substring(0, 11)) + "..." : escapeHtml(host))
				.append("</a>")
				.append("</p>")
				.append("</span>");
			}
		return builder;
	}
	
	/**
	 * Counts occurrences of each host, so [a, b, a] gives a=2 and b=1. The AtomicInteger is kept
	 * in the map and incremented in place, so no re-put is needed. A null or empty list gives
	 * null.
	 */
	protected static Map<String, AtomicInteger> getHostsCount(List<String> hosts) {
		if( hosts == null || hosts.isEmpty()) {
			return null;
		}
		
		try {
			Map<String, AtomicInteger> hostsCount = new HashMap<>();
			
			for (String host : hosts) {
				AtomicInteger count = hostsCount.get(host);
				if( count == null) {
					count = new AtomicInteger(0);
					hostsCount.put(host, count);
				}
				
				count.incrementAndGet();
			}
			
			return hostsCount;
		}catch (Exception e) {
			s_logger.error("Failed to compute getHostsCount: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	/**
	 * Renders the clickable incident list for the date-picker layout. Each item calls setURL with
	 * the JS-escaped report URL and the target id. Incidents with no report name are skipped, and
	 * app errors get the red class.
	 */
	protected static StringBuilder buildIncidentURLs(List<Incident> incidents, String id) {
		StringBuilder builder = new StringBuilder();

		for (Incident incident: incidents) {
			String name = StringUtil.isValid(incident.appName()) ? incident.appName() : DashboardCalendarHTMLBuilder.computeDeviceName(incident);
			String errorColor = isAppError(incident) ? "red" : "";
			StringBuilder reportName = DashboardCalendarHTMLBuilder.computeReportName(incident);
			String tooltip = "<span class=\"tooltip\" role=\"tooltip\">"+escapeHtml(name)+SPAN_END;
			if (reportName != null) {
				builder.append("<li class=\""+errorColor+"\" onclick=\"setURL('"+escapeJsString(incident.getIncidentURL())+"', '"+ escapeJsString(id) +"')\">")
				.append("<span class=\"time\">"+DashboardRecentHTMLBuilder.buildAbsoluteTime(incident) + SPAN_END)
				.append("<span>")
				.append("<p class='appNameEE' aria-describedby=\"tooltip\">")
				.append("<span class=\"compare-incident has-overflow-tooltip\">"+escapeHtml(name)+SPAN_END + tooltip)
				.append("</p>")
				.append(SPAN_END)
				.append("</li>");
			}
		}
		return builder;
	}
	
	/**
	 * Each incident becomes a plain anchor item with no right-panel details or tooltip, followed
	 * by a line break.
	 */
	protected static String buildTooltipContent(List<Incident> incidents) {
		StringBuilder tooltipContent = new StringBuilder();
		for (Incident incident: incidents) {
			String errorColor = isAppError(incident) ? "red": "";
			tooltipContent.append(buildAnchorTag(incident, errorColor, false, false) + "<br/>");
		}
		return tooltipContent.toString();
	}
	
	/**
	 * False when the incident or its notes are null, or when reading the flag throws.
	 */
	protected static boolean isAppError(Incident incident) {
		try {
	        if (incident == null || incident.getNotes() == null) {
	            return Boolean.FALSE;
	        }
	        return incident.getNotes().isAppError();
		}catch (Exception e) {
			s_logger.error("Failed to compute isAppError: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * String.valueOf makes null render as the text "null". Only the five characters that matter in
	 * markup and attributes are replaced, so a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				out.append(c);
			} else {
				out.append(String.format("\\u%04x", (int) c));
			}
		}
		return out.toString();
	}
	
	/**
	 * Zero-pads month and day to two digits so keys match the map; month 3 and day 7 give
	 * "<year>-03-07".
	 */
	public static String buildCalendarKey(int year, int month, int day) {
		String monthString = (month < 10) ? new StringBuilder("0").append(month).toString() : String.valueOf(month);
		String dayString = (day < 10) ? new StringBuilder("0").append(day).toString() : String.valueOf(day);
		return year+"-"+ monthString +"-"+ dayString;
	}
	/**
	 * Returns only the table rows of a Sunday-first month grid; the caller supplies the table
	 * element. month must be 1 to 12 because it indexes days directly.
	 */
	public static String buildCalendar(StoreMan storeMan, int month, int year, Map<String, List<Incident>> map, String page) {
		StringBuilder sb = new StringBuilder();
		// Index 0 is a placeholder so that days[month] works with 1-based months; February is
		// raised to 29 below in leap years.
		int[] days = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

		// Check for leap year
		if (month == 2) {
			if (isLeapYear(year)) {
				days[month] = 29;
			}
		}

		// The weekday of the 1st (0 = Sunday) equals the number of blank cells that open the first
		// row.
		int d = day(month, 1, year);
		int counter = 0, row = 1;
		Date date = new Date();
		boolean isCurrentMonthYear = false;

		// Get the current date and month
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int currentMonth = cal.get(Calendar.MONTH);
		int currentYear = cal.get(Calendar.YEAR);

		// Month is 1 based (Jan = 1).

		if( month == currentMonth+1 && year == currentYear) {
			isCurrentMonthYear = true;
		}

		// First week row, padded up to the first day of the month
		sb.append("<tr>");

		for (int i = 0; i < d; i++) {
			sb.append("<td> </td>");
		}

		for (int i = 1; i <= days[month]; i++) {

			// Calculate number of links to display for each day
			int linkSize = 0;
			String key = buildCalendarKey(year, month, i);

			List<Incident> incidents = map.get(key);
			if (incidents != null) {
				linkSize = incidents.size();
			}

			// Increment counter
			if (row >= 5) {
				counter++;
			}

			if (linkSize > 0) {
				// Create element to appear when date is clicked
				switch (page) {
				case CALENDAR:
						sb.append("<td class=\"event "+ (date.getDate() == i && isCurrentMonthYear ? "today" : "") + "\" onclick=\"buildTimeline(" + year + "," + month + "," + i + ",'calendar', this);\">")
						.append("<span class=\"day\">"+i+"</span>")
						.append("<p class=\"incident-count\"> \n")
						.append("<span>" + linkSize + "</span>")
						.append(linkSize > 1 ? " incidents" : " incident")
						.append("</p>");
					
					// The hover list of incidents is built only for local storage; remote storage
					// shows just the count.
					if(!storeMan.isRemoteStorage()) {
						sb.append("<div class=\"incidents-hover\"> \n")
						.append("<ul class=\"incident-list\"> \n")
						.append(buildTooltipContent(incidents))
						.append("</ul> \n </div> \n");
					}
					sb.append("</td> \n");
					break;
				default :
 					// The id "<page>-incidents-hover<day>" is unique per day and page, so showURL
 					// can find this day's hover block.
 					sb.append("<td class=\"event\" onclick=\"showURL(event, '"+ i +"', '"+escapeJsString(page)+"');\">")
					.append("<span class=\"days\">"+ i +"</span>")
					.append("<div class='dots'></div>")
					.append("<div class=\"incidents-hover\" id='"+escapeHtml(page)+"-incidents-hover"+ i +"'> \n")
					.append("<div class=\"incident-list-container\">")
					.append("<ul class=\"incident-list\"> \n")
					.append("<li>Incidents</li>")
					.append(buildIncidentURLs(incidents, page))
					.append("</ul> \n </div> \n </div> \n </td> \n");
				}
			} else {
				// Days without incidents stay clickable and still call buildTimeline.
				sb.append("<td class=\""+ (date.getDate() == i && isCurrentMonthYear ? "today" : "") + "\" onclick=\"buildTimeline("+year+","+ month +","+i+",'calendar', this);\">")
				.append("<span class=\"day\">"+i+"</span>")
				.append("</td>");
			}

			// A row closes after every seventh cell counted from the leading blanks, and also on
			// the last day.
			if ((i + d) % 7 == 0 || i == days[month]) {
				if (i == days[month]) {
					if (counter != 0) {
						for (int k = 0; k < (7 - counter); k++) {
							sb.append("<td></td>");
						}
					}
					sb.append("</tr>");
				} else {
					++row;
					if (row > 5) {
						counter = 0;
					}
					sb.append("</tr> \n <tr>");
				}
			}
		}

		return sb.toString();
	}
	/**
	 * Uses the same grid and padding rules as buildCalendar but counts distinct node names per
	 * day. Busy days are labelled with the day and the month abbreviation. There is no today
	 * highlight, and buildTimeline gets only year, month and day.
	 */
	public static String buildM3Calendar(int month, int year, Map<String, Set<String>> map) {
		StringBuilder sb = new StringBuilder();
		int[] days = { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

		// Check for leap year
		if (month == 2) {
			if (isLeapYear(year)) {
				days[month] = 29;
			}
		}

		int d = day(month, 1, year);
		int counter = 0, row = 1;

		// First week row, padded up to the first day of the month
		sb.append("<tr>");

		for (int i = 0; i < d; i++) {
			sb.append("<td> </td>");
		}

		for (int i = 1; i <= days[month]; i++) {

			// Calculate number of links to display for each day
			int linkSize = 0;
			String key = buildCalendarKey(year, month, i);

			Set<String> nodes = map.get(key);
			if (nodes != null) {
				linkSize = nodes.size();
			}

			// Increment counter
			if (row >= 5) {
				counter++;
			}

			if (linkSize > 0) {
				// Create element to appear when date is clicked
				sb.append("<td class=\"event\" onclick=\"buildTimeline(" + year + "," + month + "," + i + ");\">")
				.append(i +" "+months[month-1])
				.append("<p class=\"incident-count\"> \n")
				.append("<span>" + nodes.size() + "</span>")
				.append(nodes.size() > 1 ? " nodes" : " node")
				.append("</p>")
				.append("\n </td> \n");
			} else {
				sb.append("<td onclick=\"buildTimeline("+year+","+ month +","+i+");\">")
				.append(i)
				.append("</td>");
			}

			if ((i + d) % 7 == 0 || i == days[month]) {
				if (i == days[month]) {
					if (counter != 0) {
						for (int k = 0; k < (7 - counter); k++) {
							sb.append("<td></td>");
						}
					}
					sb.append("</tr>");
				} else {
					++row;
					if (row > 5) {
						counter = 0;
					}
					sb.append("</tr> \n <tr>");
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the day of the week (0 = Sunday) of the given date.
	 *
	 * @param month int, 1 based
	 * @param day int
	 * @param year int
	 * @return day of week int
	 */

	public static int day(int month, int day, int year) {
		// January and February count as months 11 and 12 of the previous year, so leap days fall
		// at the end. For March 1, y is the year and m is 1, giving (1 + x + 31/12) % 7 = (3 + x)
		// % 7.
		int y = year - (14 - month) / 12;
		int x = y + y / 4 - y / 100 + y / 400;
		int m = month + 12 * ((14 - month) / 12) - 2;
		int d = (day + x + (31 * m) / 12) % 7;
		return d;
	}

	/**
	 * Function used to identify leap year.
	 *
	 * @param year int
	 * @return boolean - true/false
	 */

	public static boolean isLeapYear(int year) {
		// A year is a leap year if divisible by 4 but not by 100, or if divisible by 400; 1900 is
		// not and 2000 is.
		if (year % 4 == 0) {
			if (year % 100 != 0) {
				return true;
			}
		}

		if (year % 400 == 0) {
			return true;
		}

		return false;
	}

	/**
	 * True as soon as one incident has notes; a null or empty list gives false.
	 */
	public static  boolean isNotesExists(List<Incident> incidents) {
		if( incidents == null) {
			return false;
		}

		for (Incident incident : incidents) {
			if (incident.getNotes() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Emits one {label, y} pair per map entry, with y the list size, in the map's iteration order.
	 */
	public static JSONArray buildIncidentOverviewJSON(Map<String, List<Incident>> incidents) {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, List<Incident>> incident : incidents.entrySet()) {
			array.put(new JSONObject().put("label", incident.getKey()).put("y", incident.getValue().size()));
		}
		return array;
	}

	public static String buildAgentOverviewJSON() {
		StringBuilder builder = new StringBuilder();
		return builder.toString();
	}

	/**
	 * Returns "N/A" when no incident has notes, or the list is null, so a missing count is kept
	 * apart from a count of "0". Otherwise it counts the incidents flagged as app errors.
	 */
	public static String getErrorReportsCount(List<Incident> incidents) {
		int errorCount = 0;
		try {
			
			if(!isNotesExists(incidents)) {
				return "N/A";
			}
			
			for (Incident incident : incidents) {
				if( incident.getNotes() != null && incident.getNotes().isAppError() ) {
					errorCount++;
				}
			}

			return String.valueOf(errorCount);
		} catch (Exception e) {
			s_logger.error("Failed to getErrorReportsCount: " + ExceptionUtil.getDetails(e));
		}
		return String.valueOf(errorCount);
	}

	/**
	 * Counts distinct app names, with a null name counted once. A null list throws inside the try
	 * and gives 0.
	 */
	public static int getAppCount(List<Incident> incidents) {
		try {
			Set<String> apps = new HashSet<>();

			for (Incident incident : incidents) {
				apps.add( incident.appName());
			}

			return apps.size();
		} catch (Exception e) {
			s_logger.error("Failed to getAppCount: " + ExceptionUtil.getDetails(e));
		}

		return 0;
	}

	/**
	 * Counts distinct host names by the same rules as getAppCount.
	 */
	public static int getDeviceCount(List<Incident> incidents) {
		try {
			Set<String> devices = new HashSet<>();

			for (Incident incident : incidents) {
				devices.add( incident.hostName() );
			}

			return devices.size();
		} catch (Exception e) {
			s_logger.error("Failed to getDevicesCount: " + ExceptionUtil.getDetails(e));
		}

		return 0;
	}

	/**
	 * Sums GC error counts only over incidents flagged as app errors. If a later incident throws,
	 * the sum so far is returned.
	 */
	public static int getGCErrorCount(List<Incident> incidents) {
		int gcErrorCount = 0;
		try {
			for (Incident incident : incidents) {
				if (incident.getNotes() != null && incident.getNotes().isAppError() && incident.getNotes().getGcError() != null) {
					gcErrorCount += incident.getNotes().getGcError().intValue();
				}
			}

			return gcErrorCount;
		} catch (Exception e) {
			s_logger.error("Failed to getGCErrorCount: " + ExceptionUtil.getDetails(e));
		}
		return gcErrorCount;
	}

	/**
	 * Sums thread-dump error counts in the same way as getGCErrorCount, returning the partial sum
	 * on failure.
	 */
	public static int getTdErrorCount(List<Incident> incidents) {
		int tdErrorCount = 0;
		try {
			for (Incident incident : incidents) {
				if (incident.getNotes() != null && incident.getNotes().isAppError() && incident.getNotes().getTdError() != null ) {
					tdErrorCount += incident.getNotes().getTdError().intValue();
				}
			}

			return tdErrorCount;
		} catch (Exception e) {
			s_logger.error("Failed to getTdErrorCount: " + ExceptionUtil.getDetails(e));
		}
		return tdErrorCount;
	}

	/**
	 * Sums heap error counts over app-error incidents, also returning the partial sum on failure.
	 */
	public static int getHeapErrorCount(List<Incident> incidents) {
		int heapErrorCount = 0;
		try {
			for (Incident incident : incidents) {
				if ( incident.getNotes() != null && incident.getNotes().isAppError() && incident.getNotes().getHeapError() != null ) {
					heapErrorCount += incident.getNotes().getHeapError().intValue();
				}
			}

			return heapErrorCount;
		} catch (Exception e) {
			s_logger.error("Failed to getHeapErrorCount: " + ExceptionUtil.getDetails(e));
		}

		return heapErrorCount;
	}

}
