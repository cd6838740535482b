/*
 * Serves the counts of configured log patterns found in one application log file, as JSON for a
 * chart and a table. doProcess first looks for a stored analysis response whose entry matches the
 * file name; this is used only in enterprise mode. Failing that, it takes the parsed log kept in
 * the HTTP session and counts the org's cached patterns against its lines. processMyPatterns turns
 * the counts into graphData and tableData arrays. When no result is produced, the reply says
 * whether the org has any patterns configured.
 */
package com.renvalor.ycrash.ui;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.framework.cache.CacheYcAppLogMyPattern;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.GsonSerializationDeserialization;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoAPIResponse;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.MyPattern;
import io.cyrizo.entity.SingleElementLogLine;
import io.cyrizo.entity.YCAppLogMyPattern;
import io.cyrizo.ui.LSTimeGapGraphServlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class YcAppLogMyPatternServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(YcAppLogMyPatternServlet.class);
	/**
	 * Request parameter naming the log file whose pattern counts are wanted.
	 */
	public static final String FILE_NAME = "appLogFile";
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
    	doProcess(request, response);
    	} catch (Exception e) {
			s_logger.error("Failed authentication: " + ExceptionUtil.getDetails((e)));
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try{
		doProcess(request, response);
		}catch (Exception e) {
        	s_logger.error("Failed authentication: " + ExceptionUtil.getDetails((e)));
		}
	}
	
	public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException,
	ServletException {
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		Gson gson = GsonSerializationDeserialization.createGsonWithJavaTimeSupport();
		Response res = new Response();

		try {
            String fileName = request.getParameter(FILE_NAME);
            // A non-null result can still be empty: with no counts, processMyPatterns gives
            // {"graphData":[]} and the status is still true.
            JSONObject analysisResult = getAnalysisResultFromJsonFile(request, fileName, gson);
            	if(analysisResult !=null){
            		res.setResults(analysisResult.toString());
            		res.setStatus(Boolean.TRUE);
					    	 } else {
                // Both branches report a false status. Code 200 means patterns exist but no result
                // was found for this file; 400 means the org has none.
                int orgId = YcAppLogMyPatternDAOServlet.getOrgId(request);
                List<YCAppLogMyPattern> appLogMyPatterns = CacheYcAppLogMyPattern.getAppLogMyPatterns(orgId);
		            	if(appLogMyPatterns !=null && appLogMyPatterns.size()>0){
		            		res.setStatus(Boolean.FALSE);
		            		res.setCode(200);
		            		res.setMessage("Patterns configured");
		            	} else{
		            		res.setStatus(Boolean.FALSE);
		            		res.setCode(400);
		            		res.setMessage("No Patterns Configured");
		            	}
					}
		        } catch (Exception e) {
			s_logger.error("Error to get pattern graph data: " + e.getMessage(), e);
			res.setStatus(Boolean.FALSE);
			res.setMessage("Sorry! Failed to load the report!");
		} finally {
					out.print(gson.toJson(res));
					out.flush();
				}
	}

    private static JSONObject getAnalysisResultFromJsonFile(HttpServletRequest request, String fileName, Gson gson) throws Exception {
    	s_logger.info("request came into getAnalysisResultFromJsonFile");
    	try {
    		StoreMan storeMan = StoreMan.getInstance(request);
    		String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
    		// The file name is appended directly to dirPath, with no separator added here, and
    		// only the first line is parsed, as the whole response.
    		List<String> lines = storeMan.read(dirPath + "ls-api-response.json");

    		boolean isEnterprise = AppOffering.isEnterprise();
    		// Outside enterprise mode the stored file is never parsed and the session fallback is
    		// used.
    		if (isEnterprise && lines != null && !lines.isEmpty()) {
    			CyriZoAPIResponse logResponse = gson.fromJson(lines.get(0), CyriZoAPIResponse.class);
    			List<MyPattern> myPatterns = logResponse.getMyPatterns();
    			if (myPatterns != null) {
    				for (MyPattern myPattern : myPatterns) {
    					// The first entry with an equal file name wins. A null fileName throws
    					// here, and the catch turns that into the session fallback.
    					if (fileName.equals(myPattern.getFileName())) {
    						return processMyPatterns(myPattern.getMyPattern());
    					}
    				}
    			}
    		}
    	} catch (Exception e) {
    		// Errors are logged and, like a missing match, fall through to the session lookup.
    		s_logger.error("Failed in getAnalysisResultFromJsonFile: " + ExceptionUtil.getBriefDetails(e));
    	}
    	// No stored result for this file: fall back to the analysis held in the session
    	return getAnalysisFromSession(request, fileName);
    }
    
    private static JSONObject getAnalysisFromSession(HttpServletRequest request, String fileName) throws Exception {
    	try {
    		s_logger.info("request came into getAnalysisFromSession");
    		// The "ts" parameter and the file name together form the session key from which the
    		// parsed log is read.
    		String timestamp = request.getParameter("ts");
    		String sessionKey = ReportBuilder.buildSessionKey(timestamp, fileName);
    		// getSession(false) does not create a session, so a request without one returns null
    		// at once.
    		HttpSession session = request.getSession(false);
    		if (session == null) {
    			return null;
    		}
    		// An attribute of another type throws ClassCastException, which the catch turns into
    		// null.
    		CyriZo cyriZo = (CyriZo) session.getAttribute(sessionKey);
    		if (cyriZo == null) {
    			return null;
    		}
    		
    		int orgId = YcAppLogMyPatternDAOServlet.getOrgId(request);
    		s_logger.info("org id:" + orgId);
    		// Patterns come from the cache that YcAppLogMyPatternDAOServlet reloads after
    		// requests. A null list makes cyriZoRecords return an empty map, so the result is
    		// {"graphData":[]}.
    		List<YCAppLogMyPattern> ycMyPatterns = CacheYcAppLogMyPattern.getAppLogMyPatterns(orgId);
    		Map<String, Integer> cyriZoRecords = cyriZoRecords(cyriZo, ycMyPatterns);
    		return processMyPatterns(cyriZoRecords);
    	} catch (Exception e) {
    		s_logger.error("Failed in getAnalysisFromSession" + ExceptionUtil.getBriefDetails(e));
    		return null;
    	}
    }

	/**
	 * Maps each configured pattern to the number of matches found. Patterns are HTML-unescaped to
	 * match the unescaped table content, e.g. "a &amp;lt; b" becomes "a &lt; b". List view is read
	 * only when table view produced no match. A failure part way returns whatever was counted, and
	 * a null pattern list returns an empty map.
	 */
	public static Map<String, Integer> cyriZoRecords(CyriZo cyriZo, List<YCAppLogMyPattern> selectAll) {
		// This is a HashMap, so the order of points in graphData follows hash order rather than
		// the order of the configured patterns.
		Map<String, Integer> result = new HashMap<>();
		try {
			// Patterns that are equal after unescaping stay as separate list entries: with
			// "a&lt;b" and "a<b" both configured, each matching line adds 2 to the "a<b" count.
			List<String> patterns = selectAll.stream()
					.map(YCAppLogMyPattern::getPattern)
					.filter(StringUtil::isValid)
					.map(StringEscapeUtils::unescapeHtml4)
					.collect(Collectors.toList());

			// With no table-view records, result stays empty and only the list view is searched.
			if (cyriZo.getTableViewRecords() != null) {
				processTableViewRecords(cyriZo, patterns, result);
			}

			if (result.size() == 0) {
				processListViewRecords(cyriZo.getListViewRecords(), patterns, result);
			}
		} catch (Exception e) {
			s_logger.error("Failed in cyriZoRecords: " + ExceptionUtil.getBriefDetails(e));
		}
		return result;
	}

	private static void processTableViewRecords(CyriZo cyriZo, List<String> patterns, Map<String, Integer> result) {
		// A value of -1 means there is no message column, so table view is skipped. A null
		// metadata object throws and is caught by cyriZoRecords, which then skips list view as
		// well.
		int msgColIndex = cyriZo.getMetaData().getMessageColumnIndex();

		if (msgColIndex == -1) {
			return;
		}

		for (MultiElementLogLine logLine : cyriZo.getTableViewRecords()) {
			try {
				// A missing element or an out-of-range index throws inside the per-line try, so
				// only that line is skipped.
				LogLineElement msgElement = logLine.getElements().get(msgColIndex);
				String content = StringEscapeUtils.unescapeHtml4(msgElement.getContent());

				if (!StringUtil.isValid(content)) {
					continue;
				}

				// A pattern found in the message adds 1 for the line. Otherwise each additional
				// statement containing it adds 1, so a pattern absent from the message but present
				// in three statements adds 3.
				for (String pattern : patterns) {
					if (content.contains(pattern)) {
						increment(result, pattern);
					} else {
						matchInAdditionalStatements(msgElement.getAdditionalStatements(), pattern, result);
					}
				}
			} catch (Exception e) {
				s_logger.error("Error in processTableViewRecords: " + ExceptionUtil.getBriefDetails(e));
			}
		}
	}

	private static void matchInAdditionalStatements(List<String> additionalStatements, String pattern,
			Map<String, Integer> result) {
		if (additionalStatements == null || additionalStatements.isEmpty()) {
			return;
		}

		for (String statement : additionalStatements) {
			// Statements are unescaped the same way as the message before matching.
			String stack = StringEscapeUtils.unescapeHtml4(statement);
			if (StringUtil.isValid(stack) && stack.contains(pattern)) {
				increment(result, pattern);
			}
		}
	}

	private static void processListViewRecords(List<SingleElementLogLine> records, List<String> patterns,
			Map<String, Integer> result) {
		// List-view content is matched as stored, without HTML unescaping. A null list throws and
		// is caught by cyriZoRecords.
		for (SingleElementLogLine logLine : records) {
			// The try is per line, so one faulty record does not stop the remaining lines.
			try {
				String content = logLine.getContent();
				if (!StringUtil.isValid(content)) {
					continue;
				}
				for (String pattern : patterns) {
					// Each pattern adds at most 1 per line, however often it occurs in the
					// content.
					if (content.contains(pattern)) {
						increment(result, pattern);
					}
				}
			} catch (Exception e) {
				s_logger.error("Error in processListViewRecords: " + ExceptionUtil.getBriefDetails(e));
			}
		}
	}

	private static void increment(Map<String, Integer> map, String key) {
		// A key's first match stores 1; later matches add to it.
		map.put(key, map.getOrDefault(key, 0) + 1);
	}

	private static JSONObject processMyPatterns(Map<String, Integer> myPatternRecords) {
		try {
			JSONObject jsonObject = new JSONObject();
			// An empty or null map gives {"graphData":[]} with no tableData key.
			if (myPatternRecords == null || myPatternRecords.isEmpty()) {
				return jsonObject.put("graphData", new JSONArray());
			}

			JSONArray graphDataArray = new JSONArray();
			JSONArray tableDataArray = new JSONArray();
			for (Map.Entry<String, Integer> entry : myPatternRecords.entrySet()) {
				String logLine = entry.getKey();
				// The value is the match count from the map; it goes into both "y" and "count".
				Integer gapInSeconds = entry.getValue();

				// Entries with a null key or count are left out of both arrays.
				if (logLine != null && gapInSeconds != null) {
					// Graph label and table pattern both hold the truncated text, not the full
					// pattern.
					String truncatedLog = LSTimeGapGraphServlet.truncateLogText(logLine);
					JSONObject graphDataPoint = new JSONObject();
					graphDataPoint.put("label", truncatedLog);
					graphDataPoint.put("y", gapInSeconds);

					JSONObject tableDataPoint = new JSONObject();
					tableDataPoint.put("pattern", truncatedLog);
					tableDataPoint.put("count", gapInSeconds);

					graphDataArray.put(graphDataPoint);
					tableDataArray.put(tableDataPoint);
				}
			}
			jsonObject.put("graphData", graphDataArray);
			jsonObject.put("tableData", tableDataArray);

			return jsonObject;
		} catch (Exception e) {
			// Returning null makes doProcess treat the file as having no result and report on
			// configured patterns instead.
			s_logger.error("Failed in processMyPatterns " + ExceptionUtil.getBriefDetails(e));
			return null;
		}
	}
}
