/*
 * Passes every session destruction, whether by timeout or invalidation, to
 * ConcurrentLicense.sessionDestroyed; session creation is ignored. Exceptions are logged and
 * swallowed so the container's session teardown is not interrupted. The session id is logged
 * before the handoff so each teardown can be traced.
 */
package com.renvalor.framework.servlet;

import com.renvalor.framework.license.ConcurrentLicense;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.logging.log4j.Logger;

public class SessionCounterListener implements HttpSessionListener {

    private static final Logger s_logger = LCFilter.initLogger();

    @Override
    public void sessionCreated(HttpSessionEvent sessionEvent) {
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent sessionEvent) {
        try {
            s_logger.info("Session destroyed event invoked. " + sessionEvent.getSession().getId());
            HttpSession session = sessionEvent.getSession();
            ConcurrentLicense.sessionDestroyed(session);
        } catch (Exception e) {
            s_logger.error("Failed to handle activeSessions: " + ExceptionUtil.getDetails(e));
        }
    }

}
