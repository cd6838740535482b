/*
 * Asks a remote agent at a caller-supplied host and port to run a capture by posting a JSON action
 * request to its "/action" endpoint, then passes the agent's reply back inside a JSON Response.
 * The request key joins the licensee name from the license with the home-page API key. The
 * protocol is https unless the incoming request comes from the local host. Every outcome (bad
 * input, negative Code, exception or success) is written by the finally block.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.common.home.EEHomePageBuilder;
import com.renvalor.entity.Response;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.framework.license.NodeLockedLicense;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.websina.license.LicenseManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class YCRemoteCaptureServelet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(YCRemoteCaptureServelet.class);

    public static final String HOST = "host";
    public static final String PORT = "port";
    private static final String CONTENT_TYPE = "application/json";
    private static final String ACTION_PREFIX = "capture ";
    private static final String PROCESS_UNKNOWN = "PROCESS_UNKNOWN";
    private static final String ACTION_API = "/action";
    public static final String SUCCESS_MSG = "Successfully invoked action API.";
    public static final String ERROR_MSG = "Sorry! Something went went wrong.";
    private static final String LICENSEE_NAME = "Licensee";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Response res = new Response();
        PrintWriter out = response.getWriter();
        response.setContentType(CONTENT_TYPE);
        response.setCharacterEncoding("UTF-8");

        try {
            String host = request.getParameter(HOST);
            String port = request.getParameter(PORT);
            // validate has already put its message into res; returning here still prints it
            // through finally.
            if (!validate(host, port, res)) {
                return;
            }
            String protocol = "https";
            if (NodeLockedLicense.isRequestFromLocalHost(request)) {
                protocol = "http";
            }
            String apiURL = new StringBuilder().append(protocol).append(":").append("//")
                    .append(host).append(":").append(port).append(ACTION_API).toString();

            String apiRequest = buildRequest();

            // Null is passed for the header map, so no extra headers are supplied.
            Map<String, String> httpHeaders = null;
            String apiResponse = HTTPConnector.postRequest(apiURL, apiRequest, CONTENT_TYPE, httpHeaders);

            // The reply must be JSON with an integer "Code"; anything else throws here and is
            // reported through the catch.
            JSONObject jsonResponse = new JSONObject(apiResponse);

            // A negative Code is treated as failure, but the raw reply is still returned in
            // results so the caller can see the agent's details.
            if (jsonResponse.getInt("Code") < 0) {
                res.setStatus(Boolean.FALSE);
                res.setMessage(ERROR_MSG);
                res.setResults(apiResponse);
                return;
            }

            res.setStatus(Boolean.TRUE);
            res.setMessage(SUCCESS_MSG);
            res.setResults(apiResponse);

        } catch (Exception e) {
            s_logger.error("Failed to collect artifacts from remote using action api - " + ExceptionUtil.getDetails(e));
            res.setStatus(Boolean.FALSE);
            res.setMessage(ExceptionUtil.getDetails(e));
        } finally {
            out.print(new Gson().toJson(res));
            out.flush();
        }
    }

    /**
     * Builds the JSON by string concatenation, e.g. { "key": "L@K", "actions": ["capture
     * PROCESS_UNKNOWN"] }. If building fails, the empty string is returned and posted as the
     * request body.
     */
    private static String buildRequest() {
        String request = "";
        try {
            String licenseeName = getLicenseeName();
            String apiKey = EEHomePageBuilder.getApiKey();
            String key = licenseeName + "@" + apiKey;
            String action = ACTION_PREFIX + PROCESS_UNKNOWN;
            ArrayList<String> actionList = new ArrayList<String>(1);
            // Quotes are added by hand because ArrayList.toString does not quote its elements, and
            // the list's toString forms the JSON array.
            actionList.add("\"" + action + "\"");

            request = "{ \"key\": \"" + key + "\", \"actions\": " + actionList + " }";

            // The key carries the API key, so only the actions are logged
            s_logger.info("Action API request - actions: " + actionList);
        } catch (Exception e) {
            s_logger.info("Failed to build request for action API - " + e);
        }
        return request;
    }

    /**
     * Gathers both problems before failing, so a missing host and port produce "Host IP is not
     * valid, Port is not valid".
     */
    private static boolean validate(String host, String port, Response res) {
        StringBuilder builder = new StringBuilder();
        if (!StringUtil.isValid(host)) {
            builder.append("Host IP is not valid");
        }
        if (!StringUtil.isValid(port)) {
            builder.append((builder.length() > 0) ? ", Port is not valid" : "Port is not valid");
        }
        if (builder.length() > 0) {
            res.setStatus(Boolean.FALSE);
            res.setMessage(builder.toString());
            return false;
        }
        return true;
    }

    /**
     * Reads the "Licensee" feature from the license and returns "" when it is missing, invalid or
     * unreadable, in which case the request key begins with "@".
     */
    public static String getLicenseeName() {
        try {
            LicenseManager manager = LicenseManager.getInstance();
            String licenseeName = manager.getFeature(LICENSEE_NAME);
            if (!StringUtil.isValid(licenseeName)) {
                return "";
            }
            return licenseeName;
        } catch (Exception e) {
            s_logger.error("Failed to retrive licensee name from the license.lic file - " + ExceptionUtil.getDetails(e));
        }
        return "";
    }
}
