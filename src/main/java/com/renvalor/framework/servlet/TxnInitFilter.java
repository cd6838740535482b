/*
 * Sets per-request Log4j ThreadContext values so every log line written while a request runs
 * carries its session id, user id, transaction id and full URL. Static assets and health checks
 * bypass this entirely. After the chain returns, the filter logs the URL, query string, elapsed
 * time and status code. It then records the visit with UsageStatsLogger and clears the
 * ThreadContext.
 */
package com.renvalor.framework.servlet;

import com.renvalor.entity.Org;
import com.renvalor.entity.User;
import com.renvalor.framework.entity.SSOAuthData;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.log.LogSanitizer;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class TxnInitFilter implements Filter {
    /**
     * Same pattern as RememberMeFilter: a failure to get the logger runs
     * LCFilter.validateUploadDirSet and leaves this field null.
     */
    private static final Logger logger = initLogger();
    /**
     * Request parameter and ThreadContext key names; code that reads these values must use the
     * exact strings, such as "ORINGIAL_REQUEST_URL".
     */
    public static final String ORIGINAL_TXN_ID_VALUE = "oTxnId_value";
    public static final String TXN_ID = "txnId";
    public static final String SESSION_ID = "sessionId";
    public static final String O_REQUEST_URL = "ORINGIAL_REQUEST_URL";
    public static final String FILE_PATH = "FILE";
    public static final String USER_ID = "userId";
    public static final String EMPTY_STRING = "";
    public static final String SEPARATOR = "?";


    public static Logger initLogger() {
        try {
            return LogManager.getLogger(TxnInitFilter.class);
        } catch (Throwable t) {
            LCFilter.validateUploadDirSet();
        }
        return null;
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        String path = req.getServletPath();
        if (CloudUtil.isAsset(path) || CloudUtil.isHealthCheck(path)) {
            filterChain.doFilter(request, response);
        } else {
            // Timing starts before the context setup, so the logged duration covers that setup and
            // the whole downstream chain.
            long startTime = System.currentTimeMillis();
            String requestURL = ((HttpServletRequest) request).getRequestURL().toString();
            String queryString = ((HttpServletRequest) request).getQueryString();
            try {
                // getSession() creates a session when none exists, so every non-asset request gets
                // a session id in the context.
                HttpSession session = ((HttpServletRequest) request).getSession();
                if (session != null) {
                    ThreadContext.put(SESSION_ID, session.getId()); // also set session id
                    storeUserId(session, (HttpServletRequest) request);
                }

                // A transaction id passed with the request is reused as the log correlation id. If
                // it is missing, fails StringUtil.isValid, or is the literal "null", a fresh
                // random UUID is used instead.
                String originalTxnId = request.getParameter(ORIGINAL_TXN_ID_VALUE);
                if(StringUtil.isValid(originalTxnId) && !(originalTxnId.equals("null"))) {
                    ThreadContext.put(TXN_ID, originalTxnId);
                } else {
                    ThreadContext.put(TXN_ID, "" + UUID.randomUUID());
                }
                storeRequestURL(request);

                filterChain.doFilter(request, response);
            } finally {
                // A query of "a=1" is logged as "?a=1"; a null or invalid query adds nothing. This
                // block runs even when the chain throws, so the timing line is still written.
                queryString = StringUtil.isValid(queryString) ? new StringBuilder(SEPARATOR).append(queryString).toString() : EMPTY_STRING;
                long duration = System.currentTimeMillis() - startTime;
                logger.info(LogSanitizer.sanitize(requestURL) + queryString + " execution time (ms): " + duration + ", response code: " + ((HttpServletResponse) response).getStatus());
                UsageStatsLogger.visitedURL(requestURL);
                // The container reuses threads, so without clearing, one request's ids would
                // appear in later log lines handled by the same thread.
                ThreadContext.clearAll(); // clears all thread-bounded values
            }
        }
    }

    /**
     * Picks the first identity available, in this order: SSO user name, the session user's email
     * prefix, the session org's user id, then the request org's user id. If none is found, USER_ID
     * stays unset. Failures are logged at info level and don't stop the request.
     */
    public void storeUserId(HttpSession session, HttpServletRequest request) {
        try {
            SSOAuthData ssoAuthData = (SSOAuthData) session.getAttribute("ssoAuthData");
            if(ssoAuthData != null && StringUtil.isValid(ssoAuthData.getUserName())) {
                ThreadContext.put(USER_ID, ssoAuthData.getUserName());
                return;
            }
            User user = (User) session.getAttribute("user");
            if(user != null) {
                ThreadContext.put(USER_ID, user.getEmailPrefix());
                return;
            }
            Org org = (Org) session.getAttribute("org");
            if(org != null) {
                ThreadContext.put(USER_ID, String.valueOf(org.getUserOrg().getUserId()));
                return;
            }
            org = (Org) request.getAttribute("org");
            if(org != null) {
                ThreadContext.put(USER_ID, String.valueOf(org.getUserOrg().getUserId()));
            }
        } catch (Exception e) {
            logger.info("Failed to set userId - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Stores the URL plus "?" and the raw query string, for example ".../page?a=1"; without a
     * query only the URL is stored. getRequestURL returns a new buffer each call, so appending to
     * it leaves the request itself unaffected.
     */
    public void storeRequestURL(ServletRequest request) {
        try {
            StringBuffer url = ((HttpServletRequest) request).getRequestURL();
            String queryString = ((HttpServletRequest) request).getQueryString();
            if (queryString != null) {
                url = url.append(SEPARATOR).append(queryString);
            }
            ThreadContext.put(O_REQUEST_URL, url.toString());
        } catch (Exception e) {
            logger.info("Failed to set ORINGIAL_REQUEST_URL - " + ExceptionUtil.getDetails(e));
        }
    }

    public void destroy() {
    }
}
