package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.common.home.EEHomePageBuilder;
import com.renvalor.entity.Org;
import com.renvalor.entity.Response;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.Protocol;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;
import com.websina.license.LicenseManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@SuppressWarnings("all")
public class YCRemoteCaptureServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(YCRemoteCaptureServlet.class);
	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String TOKEN = "token";
	public static final String PROTOCOL = "protocol";
	public static final String CONTENT_TYPE = "application/json";
	public static final String ACTION_PREFIX = "capture ";
	public static final String PROCESS_UNKNOWN = "PROCESS_UNKNOWN";
	public static final String ACTION_API = "/action";
	public static final String SUCCESS_MSG = "Successfully invoked action API.";
	public static final String ERROR_MSG = "Sorry! Something went wrong.";
	public static final String PROCESS_EXPECTION_MSG = "Failed to identify process. To identify the process correctly <a href = \"https://docs.vendor.example/faq/identifying-process.html\" target = \"_blank\" class = \"help-text\">refer here</a>.";
	/**
	 * Built once when the class loads, as a fixed JSON string with "title" and "text" fields.
	 */
	public static final String EXPECTION_MSG = getExceptionMsg();
	private static final String LICENSEE_NAME = "Licensee";
	private static final String WHITELIST_HOST = "whitelist";
	private static final String NO_WHITELIST = "Sorry! You've not whitelisted Host/IP: ";
	private static final String FAILED_HOST_VALIDATION = "Sorry! Failed to validate host.";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		Response res = new Response();
		PrintWriter out = response.getWriter();
		response.setContentType(CONTENT_TYPE);
		response.setCharacterEncoding("UTF-8");
		try {
			String host = request.getParameter(HOST);
			String port = request.getParameter(PORT);
			String token = request.getParameter(TOKEN);
			String protocol = request.getParameter(PROTOCOL);
			
			if(!validate(host, port, protocol, res)) {
				return;
			}
			boolean isTightSecure = SecurityUtil.isTightSecure(request);
			// isSecureParams runs first and the CSRF check only when it passes, so a rejected
			// parameter's message is the one reported.
			if(isTightSecure && (!isSecureParams(protocol, host, port, token, res) || SecurityUtil.isCSRFRequest(request, request.getHeader("yc-csrf-token")))) {
				return;
			}
			if(isTightSecure) {
				// The whitelist is consulted only in tight-secure mode; otherwise any host that
				// passed validate is contacted.
				if(!isValidHost(host, res)) {
					return;
				}
			}

			String apiURL = new StringBuilder().append(protocol).append(":").append("//").append(host).append(":")
					.append(port).append(ACTION_API).toString();
			String apiRequest = buildRequest(token, request);
			Map<String, String> httpHeaders = null;
			String apiResponse = HTTPConnector.postRequest(apiURL, apiRequest, CONTENT_TYPE, httpHeaders);
			JSONObject jsonResponse = new JSONObject(apiResponse);
			// A negative "Code" marks a failed action, and the raw reply is returned as results.
			// On success the first DashboardReportURLs entry is returned. If that array is absent,
			// getJSONArray throws and the catch block turns the failure into the
			// process-identification message.
			if (jsonResponse.getInt("Code") < 0) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(ERROR_MSG);
				res.setResults(apiResponse);
				return;
			}
			res.setStatus(Boolean.TRUE);
			res.setMessage(SUCCESS_MSG);
			res.setResults(jsonResponse.getJSONArray("DashboardReportURLs").getString(0));
		} catch (Exception e) {
			s_logger.error("Failed to collect artifacts from remote using action api - " + ExceptionUtil.getDetails(e));
			// Any failure, including a connection error or a reply that is not JSON, becomes one
			// of two messages. The process hint is used when DashboardReportURLs was missing, and
			// the connection checklist is used otherwise.
			String errorMessage = getUserFriendlyMessage(e.getMessage()); 
			res.setStatus(Boolean.FALSE);
			res.setMessage(errorMessage);
			return;
		} finally {
			// Runs after every return above, so each outcome is written exactly once as JSON.
			out.print(new Gson().toJson(res));
			out.flush();
		}
	}

	/* 
	* Below is a demo request 
	* '{"key": "<OU>@<API_KEY>", "actions": ["capture <token>"],"waitFor": true}'
	*/
	private static String buildRequest(String token, HttpServletRequest req) {
		// Starts empty. If the org, OU or API key lookup throws, the failure is only logged and
		// the empty string is what gets posted.
		String request = "";
		try {
			Org org = CloudUtil.getOrg(req);
			StoreMan storeMan = new StoreMan(org);
			String OU = storeMan.defaultOU(org);
			String apiKey = EEHomePageBuilder.getApiKey(req);
			String key = OU + "@" + apiKey;
			// A missing token still produces a valid action, "capture PROCESS_UNKNOWN".
			String action = "capture " + (StringUtil.isValid(token) ? token : PROCESS_UNKNOWN);
			ArrayList<String> actionList = new ArrayList<String>(1);
			actionList.add(JSONObject.quote(action));
			// Each element is already quoted by JSONObject.quote, so the list's toString yields a
			// JSON array. For token "abc" the actions part reads ["capture abc"].
			request = "{ \"key\": " + JSONObject.quote(key) + ", \"actions\": " + actionList + ", \"waitFor\": true }";
			s_logger.info("Action API request - actions: " + actionList);
		} catch (Exception e) {
			s_logger.info("Failed to build request for action API - " + e);
		}
		return request;
	}

	private static boolean validate(String host, String port, String protocol, Response res) {
		// Gathers every missing field into one comma-joined message. A missing port and protocol,
		// for example, give "Port is not valid, Please select protocol".
		StringBuilder builder = new StringBuilder();
		if (!StringUtil.isValid(host)) {
			builder.append("Host IP is not valid");
		}
		if (!StringUtil.isValid(port)) {
			builder.append(((builder.length() > 0) ? ", Port is not valid" : "Port is not valid"));
		}
		if (!StringUtil.isValid(protocol)) {
			builder.append(((builder.length() > 0) ? ", Please select protocol" : "Please select protocol"));
		}
		if (builder.length() > 0) {
			res.setStatus(Boolean.FALSE);
			res.setMessage(builder.toString());
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	public static String getLicenseeName() {
		// Reads the Licensee feature and removes spaces, so "Foo Bar" becomes "FooBar". An absent
		// value or any failure returns "".
		try {
			LicenseManager manager = LicenseManager.getInstance();
			String licenseeName = manager.getFeature(LICENSEE_NAME);
			if (!StringUtil.isValid(licenseeName))
				return "";
			return licenseeName.replace(" ", "");
		} catch (Exception e) {
			s_logger.error("Failed to retrive licensee name from the license.lic file - " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	public static String getUserFriendlyMessage(String errorMessage){
		// Matches on the org.json message raised when DashboardReportURLs is missing from the
		// agent's reply.
		if(errorMessage.contains("JSONObject[\"DashboardReportURLs\"] not found")) {
			return PROCESS_EXPECTION_MSG;
		}
		return EXPECTION_MSG;
	}

	private static boolean isSecureParams(String protocol, String host, String port, String token, Response res) throws IOException {
		StringBuilder builder = new StringBuilder();
		
		// The protocol must equal the text of Protocol.HTTP or Protocol.HTTPS, ignoring case.
		if(!Protocol.HTTP.toString().equalsIgnoreCase(protocol) && !Protocol.HTTPS.toString().equalsIgnoreCase(protocol))
			builder.append("Protocol");
		
		if(!SecurityUtil.isSecureInput(host))
			builder.append((builder.length() == 0) ? "Host" : (", Host")); 

		if(!SecurityUtil.isSecureInput(port))
			builder.append((builder.length() == 0) ? "Port" : (", Port")); 

		if(!SecurityUtil.isSecureInput(token))
			builder.append((builder.length() == 0) ? "Token" : (", Token")); 

		// Every failing field is listed, so a bad host and token give "Host, Token is not valid."
		if(builder.length() > 0) {
			res.setStatus(Boolean.FALSE);
			res.setMessage(builder.append(" is not valid.").toString());
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}

	private static boolean isValidHost(String host, Response res) {
		try {
			// An unset or empty whitelist rejects every host. Otherwise the property is split on
			// commas and each entry must match exactly, so "a, b" holds " b" and host "b" is
			// rejected. Any exception ends in FAILED_HOST_VALIDATION.
			String whitelist = System.getProperty(WHITELIST_HOST);
			if(!StringUtil.isValid(whitelist)) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(NO_WHITELIST+ host);
				return Boolean.FALSE;
			}
			List<String> list = Arrays.asList(whitelist.split(","));
			if(!list.contains(host)) {
				res.setStatus(Boolean.FALSE);
				res.setMessage(NO_WHITELIST + host);
				return Boolean.FALSE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to validate whitlisted host - " +ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(FAILED_HOST_VALIDATION);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
		
	}

	public static String getExceptionMsg() {
		// The result is JSON text whose "text" value contains HTML. The attribute quotes are
		// escaped so they survive inside the JSON string.
		return new StringBuilder()
				.append("{").append("\"title\": \"Failed to establish connection.\",")
				.append("\"text\": \"1. Validate whether Protocol, Host, Port is correct. <br/> 2. Make sure <a href =\\\"https://docs.vendor.example/launch-modes/api-mode.html\\\" target = \\\"_blank\\\" class=\\\"hyperlink medium\\\">Action API</a>"
						+ " is enabled on the yCrash agent on the host. <br/> 3. Check whether you have whitelisted the host/ip.\"")
				.append("}").toString();
	}
}
