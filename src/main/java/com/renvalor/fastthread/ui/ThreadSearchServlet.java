/*
 * Runs a thread search over the analysis stored in the user's session and answers with a JSON
 * object of HTML panels and statistics. The request parameters are saved back into the session and
 * turned into a SearchFilter. The search then runs over the multi-dump result if the session has
 * one, and otherwise over single analysis number 1. The finally block always renders the
 * SearchResult it holds, even the empty one created up front, so the client gets a JSON body even
 * when the search throws.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.SearchResult;
import com.renvalor.fastthread.reporter.SearchHTMLReporter;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.fastthread.search.FieldCriteria;
import com.renvalor.fastthread.search.FilterBuilder;
import com.renvalor.fastthread.search.SearchEngine;
import com.renvalor.util.ExceptionUtil;

import io.cyrizo.search.MatchCriteria;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class ThreadSearchServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(ThreadSearchServlet.class);
    public static final String SEARCH_RESULT = "search-result";
    public static final String MULTI_SEARCH_RESULT_PAGE="/ft-search-multi.jsp";
    public static final String SINGLE_SEARCH_RESULT_PAGE="/ft-search1.jsp";

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Boolean.TRUE creates a session when none exists, so the setAttribute calls below always
        // have a session to write to.
        HttpSession session = request.getSession(Boolean.TRUE);
        String searchString = request.getParameter("search");
        String threadDumpValues = request.getParameter("threadDumpSelectedValues");
        String threadStateValues = request.getParameter("threadStateSelectedValues");
        // When the match parameter is absent, "NONE" is what reaches MatchCriteria.valueOf.
        String matchCriteria = request.getParameter("match") == null ? "NONE" : request.getParameter("match");
        String fieldCriteria = request.getParameter("fields") ;
        // totalShowMoreClick sets how many thread panels are built, and a missing or empty value
        // means 0.
        int totalRecords = ((request.getParameter("totalShowMoreClick") != null) && !request.getParameter("totalShowMoreClick").isEmpty()) ? Integer.parseInt(request.getParameter("totalShowMoreClick")) : 0;

        // The raw criteria are kept in the session next to the result they produced.
        session.setAttribute("search", searchString);
        session.setAttribute("threadStateSelectedValues", threadStateValues);
        session.setAttribute("threadDumpSelectedValues", threadDumpValues);

        FilterBuilder builder = new FilterBuilder(threadStateValues, threadDumpValues);
        SearchFilter filter = builder.buildFilter();

        SearchResult searchResult = new SearchResult();
        MultiDumpAnalysisResult mResult = null;
        AnalysisResult aResult = null;
        boolean isMulti = false;
        try {
            // A multi-dump result wins over a single one, and isMulti then switches the reporter
            // calls below to their multi-dump form.
            mResult = SessionReportManager.getMResultFromSession(request);
            if (mResult != null) {
                isMulti = true;
                searchResult = SearchEngine.search(mResult, filter, searchString, MatchCriteria.valueOf(matchCriteria), getFieldList(fieldCriteria));
            } else {
                aResult = SessionReportManager.getAnalysisResultFromSession(request, 1);
                searchResult = SearchEngine.search(aResult, filter, searchString, MatchCriteria.valueOf(matchCriteria), getFieldList(fieldCriteria));
            }
        } catch (Exception e) {
            // Returning here does not skip the finally block, so a JSON response is still written
            // from whatever SearchResult was held when the failure happened.
            s_logger.error("Failed to do search: " + ExceptionUtil.getDetails(e));
            return;
        } finally {
            // This runs in finally, so the session always ends up with the latest result, even an
            // empty one after a failure.
            session.setAttribute(SEARCH_RESULT, searchResult);
            List<String> threadNames = SearchHTMLReporter.getAllThreadPanels(searchResult, isMulti, request);
            //do not show more panels than are available
            if(threadNames.size() < totalRecords) {
                // Example: 40 panels asked for with 25 thread names found gives 25 panels.
                totalRecords = threadNames.size();
            }
            JSONObject result = new JSONObject();
            result.put("count", searchResult.getResultCount());
            result.put("panels", SearchHTMLReporter.buildThreadPanel(threadNames, totalRecords));
            result.put("headerPanels", SearchHTMLReporter.getAllThreadHeaderPanels(searchResult, isMulti));
            result.put("threadStats", SearchHTMLReporter.threadStatesJSON(searchResult.getStateStats()));
            result.put("dumpID", SearchHTMLReporter.dumpStatsJSON(searchResult.getDumpStats()));
            result.put("stackLines", SearchHTMLReporter.stackSizeStatsJSON(searchResult.getStackSizeStats()));
            result.put("threadStatesInWidget", SearchHTMLReporter.buildThreadStatesHTML(searchResult));
            // The stack-length widget is built only for single-dump searches, and multi-dump
            // searches get the literal string "null".
            if (mResult == null) {
                result.put("stackLengthInWidget", SearchHTMLReporter.buildStackLengthHTML(searchResult));
            } else {
                result.put("stackLengthInWidget", "null");
            }
            // Both are null when neither session lookup returned a result, and also when the first
            // lookup itself threw; the client is told the session expired.
            if (mResult == null && aResult == null) {
                result.put("isSessionExpired", "true");
            } else {
                result.put("isSessionExpired", "false");
            }
            response.setContentType("application/json");
            response.getWriter().write(result.toString());
        }


    }

    /**
     * Splits on commas and maps each name to a FieldCriteria constant, keeping their order. Null
     * or empty input returns null, not an empty list. Names are not trimmed, so "A, B" passes " B"
     * to valueOf, which throws IllegalArgumentException; inside doPost that exception is caught
     * along with the search.
     */
    public static List<FieldCriteria> getFieldList(String fieldCriteria) {

        if(fieldCriteria == null || fieldCriteria.isEmpty()) {
            return null;
        }
        String[] fieldsArray = fieldCriteria.split(",");
        List<FieldCriteria> fields = new ArrayList<FieldCriteria>(fieldsArray.length);
        for (String field : fieldsArray) {
            fields.add(FieldCriteria.valueOf(field));
        }
        return fields;
    }
}
