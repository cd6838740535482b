/*
 * Receiving end for webhook notifications, used to check what a webhook channel sends. GET and
 * POST requests are handled alike: the raw body is read, parsed with Gson into a yCrashIncident
 * (the same type that WebhookPayloadBuilder serializes) and each field is written to the log. No
 * response body is written, and every error ends in a log entry, never in an exception passed to
 * the container.
 */
package com.renvalor.ycrash.orchestrator.notification;

import com.google.gson.Gson;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HTTPRequestReader;
import com.renvalor.ycrash.entity.yCrashIncident;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebhookNotificationTestServlet extends HttpServlet {
    private static final Logger s_logger =
            LogManager.getLogger(WebhookNotificationTestServlet.class);

    public static final String PAGE_NAME = "p";
    public static final String THANK_YOU_PAGE = "ty";
    public static final String PAGE_THANK_YOU_PARAMETER = PAGE_NAME + "=" + THANK_YOU_PAGE;

    /**
     * GET and POST both go through doProcess, so a payload is handled the same way whichever
     * method delivers it.
     */
    public void doGet ( HttpServletRequest request, HttpServletResponse response )
            throws IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to get twitter sign in link: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doPost( HttpServletRequest request, HttpServletResponse response )
            throws IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (Exception e) {
            s_logger.error("Failed to get twitter sign in link: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doProcess ( HttpServletRequest request, HttpServletResponse response )
            throws IOException, ServletException {

        try {
            s_logger.info("Recived webhook notification... ");
            String incidentInfoStr = HTTPRequestReader.readRequestBody(request);
            s_logger.info("Request body - " + incidentInfoStr);
            // Gson returns null for an empty body, so the first getter below then throws and the
            // catch logs the failure; fields missing from the JSON stay null and are logged as
            // such.
            yCrashIncident incidentInfo = new Gson().fromJson(incidentInfoStr, yCrashIncident.class);
            s_logger.info("Device - "+incidentInfo.getDevice());
            s_logger.info("App - "+incidentInfo.getApp());
            s_logger.info("Timestamp - "+incidentInfo.getTimeStamp());
            s_logger.info("Incident URL - "+incidentInfo.getIncidentReportURL());
            s_logger.info("Memory - "+incidentInfo.getMemory());
            s_logger.info("CPU - "+incidentInfo.getCpu());
            s_logger.info("Tags - "+incidentInfo.getTags());
            s_logger.info("App Issue Count - "+incidentInfo.getAppIssuesCount());
            s_logger.info("Device Issue Count - "+incidentInfo.getDeviceIssuesCount());
        }
        catch (Exception e){
            s_logger.error("Failed to read webhook notification payload - " + ExceptionUtil.getDetails(e));
        }
    }
}
