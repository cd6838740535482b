/*
 * Looks up analysis results that other code stored in the HTTP session: single-dump and multi-dump
 * thread analysis results, GC analysis results, and GC HTML builders. Each kind has a name builder
 * and a getter keyed by that name; all except the HTML builders also have a getter that takes an
 * explicit key. When the request's "ts" parameter is valid, it and a hyphen are prefixed to each
 * name, so results stored under different ts values do not overwrite each other. The storing code
 * must build names the same way for these lookups to match.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.reporter.HTMLBuilders;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionReportManager {

    private static final Logger s_logger = LogManager.getLogger(SessionReportManager.class);

    /**
     * Example: with ts=abc and dump id 2, the name is abc-fastThreadAnalysisResult2; with no valid
     * ts, it is fastThreadAnalysisResult2. This builder has no null check, so the request must not
     * be null.
     */
    public static String aResultAttributeName(HttpServletRequest request, int threadDumpId) {
        String timeStamp = StringUtil.isValid(request.getParameter("ts")) ? request.getParameter("ts") + "-" : "";
        String attributeName = timeStamp + "fastThreadAnalysisResult" + threadDumpId;
        return attributeName;
    }

    public static AnalysisResult getAnalysisResultFromSession(HttpServletRequest request, int threadDumpId) {
        try {
            if (request == null) {
                return null;
            }
            // getSession() creates a session when none exists, so a lookup on a fresh request can
            // start a session and then find nothing.
            HttpSession session = request.getSession();
            Object obj = session.getAttribute(aResultAttributeName(request, threadDumpId));
            if (obj == null) {
                return null;
            }
            // A stored object of another type makes this cast throw; the catch logs it and the
            // method returns null.
            return (AnalysisResult) obj;
        } catch (Exception e) {
            s_logger.error("Failed to get analysis result from session: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Uses key as the attribute name exactly as given, without the ts prefix; a key that
     * StringUtil.isValid rejects returns null without touching the session.
     */
    public static AnalysisResult getAnalysisResultFromSession(String key, HttpServletRequest request) {
        try {
            if (request == null || !StringUtil.isValid(key)) {
                return null;
            }
            HttpSession session = request.getSession();
            Object obj = session.getAttribute(key);
            if (obj == null) {
                return null;
            }
            return (AnalysisResult) obj;
        } catch (Exception e) {
            s_logger.error("Failed to get analysis result from session: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Unlike the single-dump name, no dump id is appended, so each ts value holds at most one
     * multi-dump result, for example abc-ComparativeAnalysisResult.
     */
    public static String mResultAttributeName(HttpServletRequest request) {
        String timeStamp = StringUtil.isValid(request.getParameter("ts")) ? request.getParameter("ts") + "-" : "";
        return timeStamp + "ComparativeAnalysisResult";
    }

    public static MultiDumpAnalysisResult getMResultFromSession(HttpServletRequest request) {
        try {
            if (request == null) {
                return null;
            }
            HttpSession session = request.getSession();
            Object obj = session.getAttribute(mResultAttributeName(request));
            if (obj == null) {
                return null;
            }
            return (MultiDumpAnalysisResult) obj;
        } catch (Exception e) {
            s_logger.error("Failed to get multi dump analysis result from session: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static MultiDumpAnalysisResult getMResultFromSession(String key, HttpServletRequest request) {
        try {
            if (request == null || !StringUtil.isValid(key)) {
                return null;
            }

            HttpSession session = request.getSession();
            Object obj = session.getAttribute(key);
            if (obj == null) {
                return null;
            }
            return (MultiDumpAnalysisResult) obj;
        } catch (Exception e) {
            s_logger.error("Failed to get multi dump analysis result from session: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Example: ts=abc gives abc-diamondGCAnalysisResult.
     */
    public static String getGCResultAttributeName(HttpServletRequest request) {
        String timeStamp = StringUtil.isValid(request.getParameter("ts")) ? request.getParameter("ts") + "-" : "";
        String attributeName = timeStamp + "diamondGCAnalysisResult";
        return attributeName;
    }

    public static GCAnalysisResult getGCAnalysisResultFromSession(HttpServletRequest request) {
        try {
            if (request == null) {
                return null;
            }
            HttpSession session = request.getSession();
            Object obj = session.getAttribute(getGCResultAttributeName(request));
            if (obj == null) {
                return null;
            }
            return (GCAnalysisResult) obj;
        } catch (Exception e) {
            s_logger.error("Failed to get GC analysis result from session: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static GCAnalysisResult getGCAnalysisResultFromSession(String key, HttpServletRequest request) {
        try {
            if (request == null || !StringUtil.isValid(key)) {
                return null;
            }

            HttpSession session = request.getSession();
            Object obj = session.getAttribute(key);
            if (obj == null) {
                return null;
            }
            return (GCAnalysisResult) obj;
        } catch (Exception e) {
            s_logger.error("Failed to get GC analysis result from session: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Example: ts=abc gives abc-HTML_BUILDERS.
     */
    public static String getGCHTMLBuildersAttributeName(HttpServletRequest request) {
        String timeStamp = StringUtil.isValid(request.getParameter("ts")) ? request.getParameter("ts") + "-" : "";
        String attributeName = timeStamp + "HTML_BUILDERS";
        return attributeName;
    }

    public static HTMLBuilders getGCHTMLBuildersFromSession(HttpServletRequest request) {
        try {
            if (request == null) {
                return null;
            }

            HttpSession session = request.getSession();
            // The cast runs before the null test. A null attribute casts to null and falls through
            // to the final return, while a value of another type throws, is logged and also ends
            // in null.
            HTMLBuilders obj = (HTMLBuilders) session.getAttribute(getGCHTMLBuildersAttributeName(request));
            if (obj != null) {
                return obj;
            }
        } catch (Exception e) {
            s_logger.error("Failed to get GC HTML builder from session: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }


}
