/*
 * Handles SAML single logout for both GET and POST. The redirect target comes from RelayState only
 * when that value is a local path; otherwise it is a fixed thank-you page. An Auth object built by
 * SAMLFilter processes the logout message. On success the local session is invalidated, browser
 * caching is cleared and the user is redirected. On errors or exceptions the user is forwarded to
 * the thank-you page with a "message" request attribute.
 */
package com.renvalor.framework.servlet;

import com.onelogin.saml2.Auth;
import com.renvalor.common.servlet.LogoutServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.log.LogSanitizer;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SAMLSloServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(SAMLSloServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processSlo(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processSlo(request, response);
    }

    private void processSlo(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        s_logger.info("SAML-SLO invoked...");


        String relayState = request.getParameter("RelayState");
        s_logger.info("Relay state - " + LogSanitizer.sanitize(relayState));
        // Decided before processing, so an absent or external RelayState never becomes the
        // redirect target. For example, "/home" is kept, while a value with a scheme or one
        // starting with "//" falls back to the thank-you page.
        String finalRedirectUrl = isLocalPath(relayState) ? relayState : "yc-thankyou.jsp";

        try {
            Auth auth = SAMLFilter.buildAuthObject(request, response);
            auth.processSLO();
            s_logger.info("Processed logout response...");

            // Each error becomes a paragraph with class "txt-msg", so the joined string can be
            // shown directly as the page message.
            List<String> errors = auth.getErrors();
            if (errors != null && !errors.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String error : errors) {
                    sb.append("<p class=\"txt-msg\">").append(error).append("</p>");
                }
                s_logger.error("SLO flow failed with errors: " + sb);
                s_logger.info("Last request - " + auth.getLastRequestXML());
                s_logger.info("Last response - " + auth.getLastResponseXML());
                // Forwarding after the response is committed, for instance after processSLO has
                // already written a redirect, would throw IllegalStateException, hence the check.
                if (!response.isCommitted()) {
                    request.setAttribute("message", sb.toString());
                    request.getRequestDispatcher("yc-thankyou.jsp").forward(request, response);
                }
            } else {
                s_logger.info("Invalidated IdP session successfully.");

                // FALSE avoids creating a new session just to invalidate it.
                HttpSession session = request.getSession(Boolean.FALSE);
                if (session != null) {
                    session.invalidate();
                    s_logger.info("Invalidated yCrash session successfully.");
                }

                LogoutServlet.clearCache(response);
                s_logger.info("Cleared browser cache successfully.");

                if (!response.isCommitted()) {
                    s_logger.info("Redirecting to " + LogSanitizer.sanitize(finalRedirectUrl));
                    response.sendRedirect(finalRedirectUrl);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to process SLO - " + ExceptionUtil.getDetails(e));
            if (!response.isCommitted()) {
                request.setAttribute("message", "An unexpected error occurred during logout. Please try again later.");
                request.getRequestDispatcher("yc-thankyou.jsp").forward(request, response);
            }
        }
    }

    /**
     * Accepts only values that parse as a URI with neither scheme nor authority and that don't
     * start with "//". So "/home" and "page.jsp" pass, while "//host/x" fails. StringUtil.isValid
     * rejects missing values first, and syntax errors also yield false.
     */
    private static boolean isLocalPath(String url) {
        if (!StringUtil.isValid(url)) {
            return false;
        }
        try {
            URI uri = new URI(url);
            return uri.getScheme() == null && uri.getRawAuthority() == null && !url.startsWith("//");
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
