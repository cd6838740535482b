/*
 * Collects what a thread search form needs from the HTTP session: the previous search text, the
 * thread-state filter options and the thread-dump filter options. The filter options are built by
 * SearchStarter from whichever analysis result the session holds. The constructor runs the three
 * steps once, in that order, and the getters then expose the fields. Each step catches and logs
 * its own failures, so a missing or broken session entry leaves that field at its fallback without
 * stopping the other steps.
 */
package com.renvalor.fastthread.reporter;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.search.SearchStarter;
import com.renvalor.fastthread.ui.ThreadSearchServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SearchElementsManager {

    private static final Logger s_logger = LogManager.getLogger(ThreadSearchServlet.class);

    private HttpServletRequest request;
    private String prevSearchText = "";
    /**
     * Nothing in this class changes it, so isShowStatesFilter always returns true.
     */
    private boolean showStatesFilter = TRUE;
    private StringBuilder statesFilterValues;
    /**
     * Becomes true only in processThreadDumps, when a multi-dump result holds at least two
     * analysis results, and nothing sets it back to false.
     */
    private boolean showDumpIdsFilter = FALSE;
    private StringBuilder dumpIdsFilterValues;

    public SearchElementsManager(HttpServletRequest request) {
        this.request = request;
        this.process();
    }

    /**
     * The outer catch covers anything thrown outside the three steps' own handlers; such a failure
     * is logged briefly and the fields keep whatever was already set.
     */
    private void process() {
        try {
            this.processPrevSearchText();
            this.processThreadStates();
            this.processThreadDumps();
        } catch (Exception e) {
            s_logger.error("Failed to process: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    public void processThreadStates() {
        try {
            // getSession(true) creates a session when none exists, so session is non-null here.
            HttpSession session = request.getSession(TRUE);
            String selectedValue = (String) session.getAttribute("threadStateSelectedValues");

            // Both lookups run before the check, and a multi-dump result wins over the single
            // result for dump 1; a session holding both gets options built from the multi-dump
            // result.
            MultiDumpAnalysisResult mResult = SessionReportManager.getMResultFromSession(request);
            AnalysisResult aResult = SessionReportManager.getAnalysisResultFromSession(request, 1);
            if (mResult != null) {
                this.statesFilterValues = SearchStarter.threadStatesOptions(mResult, selectedValue);
                return;
            } else if (aResult != null) {
                this.statesFilterValues = SearchStarter.threadStatesOptions(aResult, selectedValue);
                return;
            }
        } catch (Exception e) {
            s_logger.error("Failed to threadStates: " + ExceptionUtil.getDetails(e));
        }
        // Reached when neither result is in the session or a lookup threw, so the field falls back
        // to the shared default options instead of staying null.
        this.statesFilterValues = SearchStarter.DEFAULT_THREAD_STATES_OPTIONS;
    }

    public void processThreadDumps() {
        try {
            HttpSession session = request.getSession(TRUE);
            String selectedValue = (String) session.getAttribute("threadDumpSelectedValues");

            MultiDumpAnalysisResult mResult = SessionReportManager.getMResultFromSession(request);
            AnalysisResult aResult = SessionReportManager.getAnalysisResultFromSession(request, 1);
            if (mResult != null) {
                this.dumpIdsFilterValues = SearchStarter.threadDumpsOptions(mResult, selectedValue);
                // Example: a multi-dump result with 3 analysis results shows the dump filter; with
                // 1 the filter stays hidden, though its options are still built.
                if (mResult.getAnalysisResults() != null && mResult.getAnalysisResults().size() >= 2) {
                    this.showDumpIdsFilter = TRUE;
                }
                return;
            } else if (aResult != null) {
                // A single-dump result fills the options but leaves showDumpIdsFilter false. With
                // neither result, or after a caught exception, dumpIdsFilterValues keeps its
                // previous value, which is null on the first run.
                this.dumpIdsFilterValues = SearchStarter.threadDumpsOptions(aResult, selectedValue);
                return;
            }
        } catch (Exception e) {
            s_logger.error("Failed to threadDumps: " + ExceptionUtil.getDetails(e));
        }
    }

    public void processPrevSearchText() {
        try {
            HttpSession session = request.getSession(TRUE);
            String text = (String) session.getAttribute("search");
            // Text that StringUtil.isValid rejects is replaced by the empty string; if an
            // exception is caught, the earlier value, initially empty, stays.
            this.prevSearchText = StringUtil.isValid(text) ? text : "";
        } catch (Exception e) {
            s_logger.error("Failed to processPrevSearchText: " + ExceptionUtil.getDetails(e));
        }
    }

    public boolean isShowStatesFilter() {
        return showStatesFilter;
    }

    public StringBuilder getStatesFilterValues() {
        return statesFilterValues;
    }

    public boolean isShowDumpIdsFilter() {
        return showDumpIdsFilter;
    }

    public StringBuilder getDumpIdsFilterValues() {
        return dumpIdsFilterValues;
    }

    public String getPrevSearchText() {
        return prevSearchText;
    }

}
