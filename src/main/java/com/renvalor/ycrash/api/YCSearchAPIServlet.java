/*
 * Runs an incident search from a JSON payload under "search". It reads start and end timestamps
 * plus keywords, widens bare dates to whole days and checks the timestamps before calling
 * DashboardRecentBuilder.process. buildCrashReportURLs groups the matches per application. They go
 * back as a JSON string with the total count and, for each group, the app name and absolute
 * incident URLs. getJSONPayload is shared with YCHostsAPIServlet for parsing its payload.
 */
package com.renvalor.ycrash.api;

import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.RecentIncidentsExportSummaryServlet;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class YCSearchAPIServlet extends BaseAPIServlet {
	
	private static final Logger s_logger = LogManager.getLogger(YCSearchAPIServlet.class);
	
	private static final String SEARCH = "search";
	private static final String SEARCH_KEYWORDS = "searchKeywords";
	private static final String SEARCH_RESULTS = "searchResults";
	private static final String INCIDENTS = "incidents";
	
	public static final String START_TIMESTAMP = "startTimestamp";
	public static final String END_TIMESTAMP = "endTimestamp";
	public static final String TOTAL_INCIDENT_COUNT = "totalIncidentsCount";

	protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request,
			AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits)
			throws Exception {
		Org org = CloudUtil.getOrg(request);
		StoreMan storeMan = StoreMan.getInstance(request);
		
		JSONObject payload = (JSONObject) getJSONPayload(dumpLines).get(SEARCH);

		String startDate = payload.getString(START_TIMESTAMP);
		// A value without "T" is treated as a date, so the start gets T00:00:00 and the end gets
		// T23:59:59, covering the whole last day. Values failing StringUtil.isValid are left
		// untouched.
		startDate = (StringUtil.isValid(startDate) && !startDate.contains("T")) ? startDate + "T00:00:00" : startDate;
		String endDate = payload.getString(END_TIMESTAMP);
		endDate = (StringUtil.isValid(endDate) && !endDate.contains("T")) ? endDate + "T23:59:59" : endDate;
		
		// getString throws when a key is absent, so all three keys must be present even when their
		// values are blank.
		String searchString = payload.getString(SEARCH_KEYWORDS);
		validateTimeStamp(startDate, endDate);
		IncidentsSearchResult searchResult = DashboardRecentBuilder.process(storeMan, org, searchString,
				startDate, endDate);
		
		JSONObject searchResults = new JSONObject();
		// An empty result gives {"searchResults":"No Incidents Found!"} with no count field.
		if (searchResult.getIncidents().isEmpty())
			return searchResults.put(SEARCH_RESULTS, "No Incidents Found!").toString();
		
		// The count covers incidents across all groups, not the number of groups.
		searchResults.put(TOTAL_INCIDENT_COUNT, searchResult.getIncidents().size());
		for (Map.Entry<String, List<Incident>> incident : RecentIncidentsExportSummaryServlet.buildCrashReportURLs(
				searchResult.getIncidents()).entrySet()) {
			JSONObject json = new JSONObject();
			JSONArray incidents = new JSONArray();
			for (Incident inc : incident.getValue()) {
				// Each URL is the request's share prefix, a "/", and the incident's own URL.
				incidents.put(ShareURLUtil.urlPrefix(request) + "/" + inc.getIncidentURL());
			}
			json.put(INCIDENTS, incidents);
			json.put("appName", incident.getKey());
			// append turns searchResults into an array, adding one object per application group.
			searchResults.append(SEARCH_RESULTS, json);
		}
		
		return searchResults.toString();
	}
	
	public static JSONObject getJSONPayload(List<String> payload) {
		// Lines are joined with no separator, and the joined text must form one JSON object or the
		// constructor throws.
		StringBuilder builder = new StringBuilder();
		for (String line : payload) {
			builder.append(line);
		}
		return new JSONObject(builder.toString());
	}
	
	private void validateTimeStamp(String startDate, String endDate) throws Exception {
		// When both values are blank nothing is checked. Otherwise each non-blank value must parse
		// with LocalDateTime.parse, so one blank value beside a valid one passes. The message
		// names which value failed, or both.
		boolean isValidStartTime = Boolean.TRUE;
		boolean isValidEndTime = Boolean.TRUE;
		if (!StringUtil.isValid(startDate) && !StringUtil.isValid(endDate)) {
			return;
		}
		try {
			if (StringUtil.isValid(startDate)) 
				LocalDateTime.parse(startDate);
		} catch (Exception e) {
			isValidStartTime = Boolean.FALSE;
		}
		try {
			if (StringUtil.isValid(endDate))
				LocalDateTime.parse(endDate);
		} catch (Exception e) {
			isValidEndTime = Boolean.FALSE;
		}
		if (!isValidStartTime && !isValidEndTime) {
			throw new Exception(
					"Unsupported start and end date formats! Please enter both yyyy-MM-ddTHH:mm:ss in this format");
		} else if (!isValidStartTime) {
			throw new Exception(
					"Unsupported start date format! Please enter the yyyy-MM-ddTHH:mm:ss in this format");
		} else if (!isValidEndTime) {
			throw new Exception(
					"Unsupported end date format! Please enter the yyyy-MM-ddTHH:mm:ss in this format");
		}

	}

	protected PayloadReaderOne.Mode readMode(HttpServletRequest request) {
		return PayloadReaderOne.Mode.READ_TO_MEMORY;
	}
	
	@Override
	public boolean canUploadToS3() {
		return Boolean.FALSE;
	}

	@Override
	public String getDefaultBucketName(Org org) {
		return null;
	}

	public String getXMLRootElement() {
		return null;
	}

}
