/*
 * Logs a user out. It removes the user's cookies, chooses a redirect page from the "p" parameter
 * and the offering, and starts a SAML logout when a single sign-on session exists. In every case
 * except an enterprise offering with a pending SSO logout, it then invalidates the HTTP session,
 * sends no-cache headers and redirects. Any failure stores an error message in the session and
 * forwards to the app's error page.
 */
package com.renvalor.common.servlet;

import com.onelogin.saml2.Auth;
import com.renvalor.framework.entity.SSOAuthData;
import com.renvalor.framework.servlet.SAMLFilter;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SignupUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogoutServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(LogoutServlet.class);
	
	public static final String LOGOUT_URL = "./logout";
	
	public static final String SIGNIN_URL = "./yc-signin.jsp";
	
	public static final String PAGE_NAME = "p";
	
	public static final String THANK_YOU_PAGE = "ty";

	/**
	 * This evaluates to "p=ty", the query fragment that isThankyouPage recognises.
	 */
	public static final String PAGE_THANK_YOU_PARAMETER = PAGE_NAME + "=" + THANK_YOU_PAGE;
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed in logout service - " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed in logout service - " + ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		try {
			
			// Remove cookie for user and account 
			SignupUtil.removeCookie(request, response);
	 
			// Determine redirect page
			String redirectPage = getRedirectPage(request);
			
			s_logger.info("After logout redirect to " + redirectPage);
			
			// Get session
			HttpSession session = request.getSession(false);
			
			// This is captured before ssoLogout runs and is true only when SAML is enabled, a
			// session exists and it holds "ssoAuthData".
			boolean ssoLogoutPending = SAMLFilter.isSAMLEnabled() && session != null
					&& session.getAttribute("ssoAuthData") != null;
			
			// sso logout
			ssoLogout(request,response,session,redirectPage);
			
			// For an enterprise offering with a pending SSO logout, the session is kept and no
			// redirect is sent here, leaving the response to the SAML logout started above.
			if (!AppOffering.isEnterprise() || !ssoLogoutPending) {
				// remove session objects and invalidate session
				if (session != null) {
					s_logger.info("Invalidating session " + session.getId());
					session.invalidate();
				}
			
				// Clear cache
				clearCache(response);
				
				// redirect to index page
				s_logger.info("Its " + App.getApp(request) + " app. Redirecting to index page.");
				// clearCache set status 401; sendRedirect then sets its own redirect status and
				// Location header, so the headers set before it stay but the final status is the
				// redirect.
				response.sendRedirect(redirectPage);
			}
		} catch (Exception e) 	{
			s_logger.error("Failed to logout the user: " + ExceptionUtil.getDetails(e));

			// The error message goes into the session because the request is forwarded, not
			// redirected, to the app's error page.
			UserErrorUtil.setErrorMsgInSession("Sorry! Failed to logout.", request);
			String errorPage = App.getApp(request).errorPage();

			request.getRequestDispatcher(errorPage).forward(request, response);
		}
	}
	
	
	/**
	 * Does nothing unless SAML is enabled, a session exists and it holds SSOAuthData. A blank name
	 * id or session index is passed to Auth.logout as null, and redirectPage is the return target.
	 * Exceptions are only logged, so the local logout in doProcess goes on.
	 */
	private static void ssoLogout(HttpServletRequest request,HttpServletResponse response,HttpSession session,String redirectPage) {
		try {
			if(SAMLFilter.isSAMLEnabled() && session != null) {
				Auth auth = SAMLFilter.buildAuthObject(request,response);
				SSOAuthData ssoAuthData = (SSOAuthData)session.getAttribute("ssoAuthData");
				if(ssoAuthData != null) {
					String nameId = null;
					if(StringUtil.isValid(ssoAuthData.getNameId())) {
						nameId = ssoAuthData.getNameId();
					}
					String sessionIndex = null;
					if(StringUtil.isValid(ssoAuthData.getSessionIndex())) {
						sessionIndex = ssoAuthData.getSessionIndex();
					}
					s_logger.info("Name ID - "+nameId);
					s_logger.info("Session Index - "+sessionIndex);
					auth.logout(redirectPage,nameId,sessionIndex);
				}
			}
		}catch(Exception e) {
			s_logger.error("Failed to logout from SSO session - " + ExceptionUtil.getDetails(e));	
		}
	}
		
	/**
	 * Sends no-store cache headers, an Expires date of 0 and a Clear-Site-Data header for cache,
	 * cookies, storage and execution contexts. It also adds a Basic WWW-Authenticate challenge and
	 * sets status 401.
	 */
	public static void clearCache(HttpServletResponse response) {
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
		response.setHeader("Clear-Site-Data", "\"cache\", \"cookies\", \"storage\", \"executionContexts\"");
		response.setHeader("WWW-Authenticate", "Basic realm=\"myRealm\"");
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}

	/**
	 * Returns redirect page on logout.
	 * 
	 * Take 'p' parameter provided by UI and if it is the thank you page then go to
	 * app specific thank you page otherwise index page.
	 * 
	 * For enterprise app redirect to thankyou for all pages
	 */
	private static String getRedirectPage(HttpServletRequest request) {
		// For example, p=ty gives the current app's thank-you page; otherwise an enterprise
		// offering always gives YC's thank-you page, and anything else gives the app's index page.
		if (isThankyouPage(request)) {
			return App.getApp(request).thankyouPage();
		}else if(AppOffering.isEnterprise()) {
			return App.YC.thankyouPage();
		}
		return App.getApp(request).indexPage();
	}

	/**
	 * Determine whether provided page is thank you, this will be determined through
	 * parameter.
	 * 
	 * @return true or false
	 */
	protected static boolean isThankyouPage(HttpServletRequest request) {
		try {
			String pageName = request.getParameter(PAGE_NAME);
			// The match is exact and case-sensitive, so "TY" or " ty" is not treated as the
			// thank-you page.
			if (StringUtil.isValid(pageName) && pageName.equals(THANK_YOU_PAGE)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to determine whether it's thank you page: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
}
