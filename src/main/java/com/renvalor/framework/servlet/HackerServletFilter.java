/*
 * Lets a request through only when it presents a one-time key that hackerKeyInSession earlier
 * stored in the caller's session. hackerKeyInSession appends a freshly generated key to a list
 * kept under the HACKER_KEYS session attribute. doFilter looks for the request's key in that list
 * and removes it on a match, so the same key passes once. The key is taken from a request
 * parameter first and from a header of the same name second. Rejected calls flagged as ajax get a
 * JSON Response pointing to the error page; all other rejected calls get a 401 status and a
 * forward to that page.
 */
package com.renvalor.framework.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.entity.Response;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HTTPRequestReader;
import com.renvalor.util.RandomHexGenerator;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This filter rejects requests that do not carry a valid one-time hacker key
 * from the session.
 */
public class HackerServletFilter implements Filter {
	
	/**
	 * Can be null: initLogger returns null when the Log4j lookup throws, after printing the error
	 * and calling LCFilter.validateUploadDirSet.
	 */
	private final static Logger logger = initLogger();

	public static final String HACKER_KEY = "hackerKey";
	public static final String HACKER_KEYS = "hackerKeys";
	public static final String IS_XML_HTTP_REQUEST = "isXMLHttpRequest";
	public static final String ERROR_JSP = "error.jsp?statusCode=SC_401";
	public static final String UNAUTHORIZED_ACCESS = "401 - Unauthorized Access";
	public static boolean is_first_call = true;

	public static Logger initLogger() {

		try {
			return LogManager.getLogger(HackerServletFilter.class);
		} catch (Throwable e) {
			System.out.println("Failed to initialize filter: " + ExceptionUtil.getDetails(e));
			LCFilter.validateUploadDirSet();
			return null;
		}
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}
	
	@Override
	public void destroy() {
		
	}
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// Set before the key check, so passed and rejected requests both start with a JSON content
		// type.
		httpResponse.setContentType("application/json");

		String hackerKey = httpRequest.getParameter(HACKER_KEY);
		// Security headers are added here only when the key did not come from a parameter; the
		// ajax rejection below adds them again.
		if (!StringUtil.isValid(hackerKey)) {
			hackerKey = httpRequest.getHeader(HACKER_KEY);
			addSecurityHeaders(httpResponse);
		}

		// Runs for every request, before the key check. A body that is not a JSON object is
		// treated as carrying no ajax flag.
		String isAjax = getIsAjax(httpRequest);

		// getSession() creates a session when none exists, and a new session has no key list, so
		// such a request is rejected.
		HttpSession session = httpRequest.getSession();
		List<String> hackerKeys = (List<String>) session.getAttribute(HACKER_KEYS);

		// List.remove drops only the first matching entry, so a key added twice stays valid for a
		// second request.
		if (StringUtil.isValid(hackerKey) && hackerKeys != null && hackerKeys.contains(hackerKey)) {
			hackerKeys.remove(hackerKey); // Remove key after validation
			filterChain.doFilter(request, response); // Continue processing the request
		} else {
			if (StringUtil.isValid(isAjax)) {
				addSecurityHeaders(httpResponse);
				Response res = new Response();
				res.setMessage(UNAUTHORIZED_ACCESS);
				res.setRedirectTo(ERROR_JSP);
				res.setStatus(Boolean.FALSE);
				// The response status is left unchanged, so ajax callers learn of the failure
				// through the status and redirectTo fields of the JSON body.
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();

				httpResponse.getOutputStream().print(gson.toJson(res));

			} else {
				forwardToErrorPage(httpRequest, httpResponse);
			}
		}
	}

	public static String hackerKeyInSession(HttpServletRequest request) {

		// Keys accumulate until used: each call adds one, and each passing request consumes one.
		String hackerKey = RandomHexGenerator.generateRandomHex(8);
		List<String> hackerKeys  = (List<String>) request.getSession().getAttribute(HACKER_KEYS);
		// The list is created lazily and stored in the session before the add, so later calls add
		// to the same list that doFilter reads.
		if (hackerKeys == null) {
			hackerKeys = new ArrayList<>();
			request.getSession().setAttribute(HACKER_KEYS, hackerKeys);
		}
		hackerKeys.add(hackerKey);
		return hackerKey;
	}

	private void forwardToErrorPage(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		RequestDispatcher dispatcher = request.getRequestDispatcher(ERROR_JSP);
		dispatcher.forward(request, response);
	}

	private void addSecurityHeaders(HttpServletResponse response) {

		response.setHeader("Content-Security-Policy", "default-src 'self'");
		response.setHeader("X-Content-Type-Options", "nosniff");
		response.setHeader("X-Frame-Options", "DENY");
		response.setHeader("X-XSS-Protection", "1; mode=block");
	}

	public static String getIsAjax(HttpServletRequest httpRequest) {

		// A parameter that is present is returned as is, even when empty; the body is read only
		// when the parameter is absent.
		String isAjax = httpRequest.getParameter(IS_XML_HTTP_REQUEST);
		if (isAjax == null) {
			String readRequestBody = HTTPRequestReader.readRequestBody(httpRequest);
			if (StringUtil.isValid(readRequestBody)) {
				try {
					JSONObject reqObj = new JSONObject(readRequestBody);
					// Only a top-level JSON object with this key yields a flag; any other body
					// leaves isAjax null.
					if (reqObj.has(IS_XML_HTTP_REQUEST)) {
						isAjax = reqObj.getString(IS_XML_HTTP_REQUEST);
					}
				} catch (JSONException e) {
					// Not a JSON object; no ajax flag can be read from it.
				}
			}
		}
		return isAjax;
	}

	public static void removeHackerTokenFromSession(HttpServletRequest httpRequest) {

		List<String> hackerKeys = (List<String>) httpRequest.getSession().getAttribute(HACKER_KEYS);
	}
}
