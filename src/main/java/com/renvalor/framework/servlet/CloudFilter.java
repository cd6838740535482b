/*
 * Servlet filter that decides, per request, whether to pass it on, block it with a forbidden
 * message or answer with a verification message. The try block runs an ordered series of checks:
 * assets and health checks, non-free offerings, non-cloud instances and academy app URLs pass
 * early; dashboard instances are blocked from receiver URLs and receiver instances from everything
 * else; unverified users get the verification message. Each check only sets the isContinue and
 * isUserVerified flags and returns, and the finally block turns those flags into the single
 * response action. FastThreadContext is cleared after the chain runs, only on the pass-through
 * path.
 */
package com.renvalor.framework.servlet;

import com.renvalor.framework.executor.FastThreadContext;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.yccloud.servlet.YCCloudSignupServletInternal;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CloudFilter implements Filter {

    private static final Logger s_logger = initLogger();

    /**
     * If the logger lookup throws, LCFilter.validateUploadDirSet runs and null is returned,
     * leaving s_logger null.
     */
    public static Logger initLogger() {
        try {
            return LogManager.getLogger(CloudFilter.class);
        } catch (Throwable t) {
            LCFilter.validateUploadDirSet();
        }
        return null;
    }

    /**
     * Passed to LCFilter.sendError when the request is blocked.
     */
    public static final String FORBIDDEN_ACCESS = "Error 403 - Forbidden: Access is denied. You don't have permission to access resource.";

    /**
     * Passed to LCFilter.sendError when the user check fails.
     */
    public static final String RESENT_VERIFICATION = "Sorry! It looks like you have not verified your account. We have sent a verification link again on your registered email id. Please click on link to verify your account.";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // nothing to do here
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // Starts false so that any path that does not explicitly allow the request, including an
        // exception, ends in a forbidden response.
        boolean isContinue = Boolean.FALSE;
        // Starts true; only the verification check clears it, and it matters only when isContinue
        // is true.
        boolean isUserVerified = Boolean.TRUE;
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse resp = (HttpServletResponse) response;
        // Preset to an empty string so the finally block can log and report even if getServletPath
        // throws.
        String path = "";
        try {
            path = req.getServletPath();
            // If request URL is /asset then just return the call and go ahead.
            // Basically it's allow all CSS, PNG, JS files.
            if (CloudUtil.isAsset(path) || CloudUtil.isHealthCheck(path)) {
                isContinue = Boolean.TRUE;
                // Returning from the try still runs the finally block, which is where the chain is
                // actually invoked.
                return;
            }
            // Not our free cloud return it
            if (!AppOffering.isFree()) {
                isContinue = Boolean.TRUE;
                return;
            }
            // Not the cloud then return the call, it doesn't need to check
            if (!CloudUtil.isDashboardInstance() && !CloudUtil.isReceiverInstance()) {
                isContinue = Boolean.TRUE;
                return;
            }

            // Allow academy mobile app URLs
            if (AppOffering.isAcademyAppPages(req) || AppOffering.isAcademyAppAPIURLs(req)) {
                isContinue = Boolean.TRUE;
                return;
            }

            // It's our free cloud
            String cloudType = CloudUtil.getCloudType();
            s_logger.info("Cloud Type -  " + cloudType + ", Request URL - " + path);
            // From dashboard trying receiving url then block it
            if (CloudUtil.isDashboardInstance() && CloudUtil.getReceiverURLs().containsKey(path)) {
                s_logger.info("It's dashboard cloud and trying to access receiver URL - " + path);
                isContinue = Boolean.FALSE;
                return;
            }
            // From receiver cloud trying web url then block it            
            if (CloudUtil.isReceiverInstance() && !CloudUtil.getReceiverURLs().containsKey(path)) {
                s_logger.info("It's receiver cloud and trying to access other than receiver URL - " + path);
                isContinue = Boolean.FALSE;
                return;
            }

            // The request is marked allowed but unverified, so the finally block sends
            // RESENT_VERIFICATION instead of running the chain.
            if (!YCCloudSignupServletInternal.isUserVerified(req)) {
                isUserVerified = Boolean.FALSE;
                isContinue = Boolean.TRUE;
                return;
            }
            //Continue go ahead
            CloudUtil.populateOrgCloud(req);
            isContinue = Boolean.TRUE;
        } catch (Exception e) {
            // Any failure during the checks blocks the request; exceptions from the chain itself
            // are outside this try and propagate.
            isContinue = Boolean.FALSE;
            s_logger.error("Failed to check the request for instance - " + ExceptionUtil.getDetails(e));
        } finally {
            // Blocking is tested before verification, so a blocked request never gets the
            // verification message.
            if (!isContinue) {
                s_logger.info("The request has been block because the user is not authorized to access URL - " + path);
                LCFilter.sendError(FORBIDDEN_ACCESS, req, resp, path);
            } else if (!isUserVerified) {
                s_logger.info("User is trying access the following page before verifing account - " + path);
                LCFilter.sendError(RESENT_VERIFICATION, req, resp, path);
            } else {
                try {
                    filterChain.doFilter(req, response);
                } finally {
                    // Cleared even when the chain throws, so thread-bound context does not leak
                    // into the next request on a pooled thread.
                    FastThreadContext.clear();
                }
            }
        }
    }

    @Override
    public void destroy() {
        // nothing to do here
    }

}
