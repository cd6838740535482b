/*
 * Guards selected servlet paths behind an admin password in the enterprise offering. The settings
 * file is loaded once and cached in static fields. init builds the protected path set, including
 * extra thread-report pages, and keeps the decrypted password. doFilter lets every request through
 * unless the offering is enterprise, paths are configured and a password exists. For a protected
 * path, a super-admin user, a session holding the password, or a matching request parameter
 * continues to the chain. Any other request is redirected to admin-auth.jsp with its original
 * address encoded.
 */
package com.renvalor.ycrash.api;

import com.renvalor.dao.RoleDAOFactory;
import com.renvalor.entity.Org;
import com.renvalor.entity.Role;
import com.renvalor.framework.entity.RoleEnum;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.adminaccess.entity.AdminAccessSettingsData;
import com.renvalor.ycrash.json.LoadJsonFile;
import com.renvalor.ycrash.yccodec.util.SystemPropertyDecrypter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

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

public class AdminAccessFilter implements Filter {
	private static final Logger s_logger = LogManager.getLogger(AdminAccessFilter.class);
	public static final String ADMIN_PASSWORD = "adminPassword";
	/**
	 * Decrypted when the instance is constructed; init copies it into adminPassword only after the
	 * URL settings prove non-empty.
	 */
	String password =  SystemPropertyDecrypter.decryptSystemProperty(ADMIN_PASSWORD);
	
	public static final String GC_RECOMMENDATIONS = "/gc-recommendations";
	public static final String HEAP_RECOMMENDATIONS = "/heap-recommendations";
	
	
	/**
	 * Stays null when settings are missing or list no URLs, which makes doFilter pass every
	 * request through.
	 */
	public HashSet<String> protectedUrls;
	public String adminPassword;
	public static final String INDEX_PAGE_URL = "/index.jsp";
	public static final String ADMIN_ACCESS_SETTINGS_JSON = "admin-access-settings.json";
	public static AdminAccessSettingsData s_AdminAccessSettings_data;
	
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {	
		try {			
			// Served from the static cache, so the JSON file is read at most once per loaded
			// class.
			AdminAccessSettingsData adminAccessSettingsData = getAdminAccessSettingsData();
			if(adminAccessSettingsData==null || adminAccessSettingsData.getUrls() == null || adminAccessSettingsData.getUrls().size() == 0) { 				
				return;
			}
			HashSet<String> allUrls = new HashSet<>(adminAccessSettingsData.getUrls());
			// Example: configuring /ft-thread-report.jsp also protects /thread.jsp, /threads.jsp,
			// /same-state-threads.jsp and /yc-load-report-ft, and the set drops any repeats.
			allUrls.addAll(fasthreadUrls(adminAccessSettingsData.getUrls()));
			this.protectedUrls = allUrls;	
			// The paths stay set here, but adminPassword remains null, and doFilter then skips all
			// checks.
			if(password == null) { 				
				return;
			}
			this.adminPassword = password.toString();
			s_logger.info("Filter initialized with admin access " + "settings and password.");
		} catch (Exception e) {
			s_logger.error("Failed to load admin access configuration", e);
			throw new ServletException("Failed to load admin access configuration", e);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)throws IOException, ServletException {
		
		
		if(!(AppOffering.isEnterprise())) {
			chain.doFilter(request, response);
			return;
		}
		
		if (protectedUrls == null || protectedUrls.size() == 0 || protectedUrls.isEmpty()) {
			chain.doFilter(request, response);
			return;
		}

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// getSession() creates a session when none exists, so a first visit can still have the
		// password stored on it.
		HttpSession session = httpRequest.getSession();
		String requestedUrl = httpRequest.getServletPath();
		String sessionPassword = (String) session.getAttribute(ADMIN_PASSWORD);
		
		
		if(!StringUtil.isValid(this.adminPassword)){
			chain.doFilter(request, response);
			s_logger.info("Password is not present in launch-yc-server.sh file");
			return;
		}
		if (isProtectedUrl(requestedUrl)) {

			// A user whose org membership carries the SUPER_ADMIN role id reaches the chain
			// without a password.
			Org org = CloudUtil.getOrg(httpRequest);
			
			if(org != null) {
				Role role = RoleDAOFactory.getRoleDAO()
						.selectByRole(RoleEnum.SUPER_ADMIN.name());
				
				if(  org.getUserOrg() != null && org.getUserOrg().getRoleId() == role.getRoleId()) {
					chain.doFilter(request, response);
					return;
				}
			}
			
			// A session already holding the matching password falls through to the chain call at
			// the end.
			if ((sessionPassword != null && sessionPassword.equals(this.adminPassword)) ) {
				
			} else {
				String providedPassword = request.getParameter(ADMIN_PASSWORD);
				// Storing the password on the session lets later protected requests pass without
				// the parameter; this request continues too.
				if (providedPassword != null && providedPassword.equals(this.adminPassword)) {
					session.setAttribute(ADMIN_PASSWORD, this.adminPassword);
				}
				else {
				    // The URI and query are encoded as one value so the auth page can send the
				    // user back, e.g. /a.jsp?x=1 becomes %2Fa.jsp%3Fx%3D1.
				    String redirectUrl = httpRequest.getRequestURI();
		            String queryString = httpRequest.getQueryString();
		            String encodedUrl = null;
		            if (StringUtil.isValid(queryString)) {
		                // If there is a query string
		                encodedUrl = URLEncoder.encode(redirectUrl + "?" + queryString, "UTF-8");
		            } else {
		                // If there is no query string
		                encodedUrl = URLEncoder.encode(redirectUrl, "UTF-8");
		            }
					
					httpResponse.sendRedirect("./admin-auth.jsp"+"?redirectUrl="+ encodedUrl);
					return;
				}
			}
		}
		// Reached by unprotected paths and by authorized protected requests.
		chain.doFilter(httpRequest, httpResponse);
	}

	
	
	/**
	 * Get protected configurations to load with fasthread.io configurations
	 */
	public static List<String> fasthreadUrls(List<String> urls) {
		// Returns the fixed extra paths when any of the three thread-report URLs is configured,
		// otherwise an empty list.
		if (urls.contains("/ft-thread-report.jsp") || urls.contains("/ft-thread-report-multi.jsp")
				|| urls.contains("/yc-load-report-ft") ) {
			
				return Arrays.asList("/thread.jsp", "/threads.jsp", "/same-state-threads.jsp", "/yc-load-report-ft");
			}
		return new ArrayList<String>();
	}

	@Override
	public void destroy() {
	}

	public boolean isProtectedUrl(String url) {
		try {
			if (protectedUrls == null || protectedUrls.isEmpty() || !StringUtil.isValid(url)) {
				return Boolean.FALSE;
			}
			// Only the first "//" is collapsed, so //gc.jsp matches a configured /gc.jsp.
			if (url.startsWith("//")) {
				url = url.replaceFirst("//", "/");
			}

			if (protectedUrls.contains("/*")) {
				return Boolean.TRUE;
			}

			// The root and /index.jsp are the same page: protecting either protects both.
			if ((url.equals(INDEX_PAGE_URL) || url.equals("/")) ) {
				if(protectedUrls.contains("/")|| protectedUrls.contains(INDEX_PAGE_URL)) {
					return Boolean.TRUE;
				}				
			}

			// Matches exactly or with a trailing slash, so /admin matches a configured /admin/.
			if ((protectedUrls.contains(url)  || protectedUrls.contains(url+"/"))) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			// After a logged exception the method returns false and the path counts as
			// unprotected.
			s_logger.error("Failed in isProtectedUrl : " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Set in the finally block, so a failed load is not retried and later calls return the cached
	 * value, which may be null.
	 */
	public static Boolean isintComplete = Boolean.FALSE;
	public static AdminAccessSettingsData getAdminAccessSettingsData() {
		if(isintComplete) {
			return s_AdminAccessSettings_data; 
		}
		try {
			s_AdminAccessSettings_data = LoadJsonFile.loadSettings(ADMIN_ACCESS_SETTINGS_JSON, AdminAccessSettingsData.class);
		} catch(Exception e) {
			s_logger.error("Failed in to get the admin access settings in getAdminAccessSettingsData" +ExceptionUtil.getBriefDetails(e));
		} finally {
			isintComplete = Boolean.TRUE;
		}        
        return s_AdminAccessSettings_data;
    }
}
