/*
 * Serves the application's debug information, either as pretty-printed JSON written straight to
 * the response or as a string handed to debug-info.jsp through a request attribute. doGet and
 * doPost both delegate to doProcess and only log what escapes it. doProcess runs its guards in
 * order (tight security, output-format detection, edition, accept validation), then asks
 * DebugInformer for the content. It turns any IllegalStateException into a status-false JSON
 * message carrying the exception text. The finally block picks the output path from the isJSON
 * flag, which is decided before the later guards, so errors reach the caller in the same form as a
 * normal answer.
 */
package com.renvalor.framework.servlet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.debug.DebugInformer;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DebugServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(DebugServlet.class);

	/**
	 * Request attribute name under which the non-JSON path passes the result to CONF_URL.
	 */
	public static final String JSON_STRING = "JSON_STRING";
	public static final String FAILED_MSG = "Sorry! Failed to handle your request. Please try again.";
	public static final String CONF_URL = "debug-info.jsp";

	public static final String UNSUPPORTED_FORMAT = "Sorry! 'accept' parameter is invalid. Please pass 'accept=json' in request.";
	public static final String ERROR_MSG = "IllegalAccessError! This feature is only supported in Enterprise Edition.";
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get debug JSON: " + ExceptionUtil.getDetails(e));
		}
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		try {
			doProcess(request, response);
		} catch (Exception e) {
			s_logger.error("Failed to get debug JSON: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	
		String resp = null;
		// Chooses the output path in the finally block, and stays false if anything throws before
		// the query-string check.
		boolean isJSON = Boolean.FALSE;

		try {
			String acceptType = request.getParameter("accept");
			String queryParams = request.getQueryString();
			
			if (SecurityUtil.isTightSecure(request)) {
				s_logger.info("Tight security enabled. Request will not be serviced");
				UserErrorUtil.setErrorMsgInRequest("Sorry! This page is disabled for security reasons.", request);
				request.getRequestDispatcher("/yc-error.jsp").forward(request, response);
				return;
			}

			// Any occurrence of 'accept' in the raw query string, in any case, selects JSON
			// output. For example, '?Accept=json' sets isJSON, and so does '?acceptx=1'; the
			// latter is then rejected by isValidParam because acceptType is null.
			if (StringUtil.isValid(queryParams) && queryParams.toLowerCase().contains("accept".toLowerCase())) {
				isJSON = Boolean.TRUE;
			}

			// Checked after isJSON is set, so the edition error is returned as JSON when the
			// caller asked for JSON.
			if (AppOffering.isFree()) {
				s_logger.info("Public edition. Request will not be serviced");
				throw new IllegalStateException(ERROR_MSG);
			}

			if (isJSON && (!isValidParam(request, acceptType))) {
				s_logger.info("acceptType not JSON. Request will not be serviced");
				throw new IllegalStateException(UNSUPPORTED_FORMAT);
			}

			boolean onlyVersion = Boolean.FALSE;
			// Only the presence of the 'version' key matters, so '?version' with no value still
			// sets onlyVersion.
			if (request.getParameterMap().containsKey("version")) {
				onlyVersion = Boolean.TRUE;
			}

			resp = DebugInformer.buildDebugInfo(isJSON, onlyVersion);
			
		} catch(IllegalStateException ise) {

			// The exception text is placed into the message field, and the string is reparsed,
			// giving a status-false body with the same fields as the generic error below.
			String errorMsg = "{\"status\":\"false\", \"message\":\"" + ise.getMessage() + "\", \"details\":\"\"}";
			resp = convertToPrettyJson(errorMsg);
			s_logger.error("Failed to build the debug JSON - " + ExceptionUtil.getDetails(ise));
		
		} catch (Exception e) {
			
			String errorMsg = "{\"status\":\"false\", \"message\":\"Unable to handle your request\", \"details\":\"\"}";
			resp = convertToPrettyJson(errorMsg);
			s_logger.error("Failed to build the debug JSON - " + ExceptionUtil.getDetails(e));
		
		} finally {
			
			if (isJSON) {
				PrintWriter out = response.getWriter();
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");	
				// resp is parsed and re-serialized here whichever branch produced it, so on this
				// path it must hold JSON text.
				out.print(convertToPrettyJson(resp));
				out.flush();
			} else {
				request.setAttribute(JSON_STRING, resp);
				request.getRequestDispatcher(CONF_URL).forward(request,response);
			}
		}
	}
	
	/**
	 * Parses the input and re-serializes it with indentation and without HTML escaping, so
	 * characters such as '<' stay literal.
	 */
	public static String convertToPrettyJson(String debugJsonString) {
		
		Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
		
		JsonElement je = new JsonParser().parse(debugJsonString);
		String prettyJsonString = gson.toJson(je);
	
		return prettyJsonString;
	}
	
	public static boolean isValidParam(HttpServletRequest request, String acceptType) {

		if (!StringUtil.isValid(acceptType)) {
			return Boolean.FALSE;
		} else if (request.getParameterMap().containsKey("accept") && AcceptType.JSON.getText().toLowerCase().equalsIgnoreCase(acceptType.toLowerCase())) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}
}
