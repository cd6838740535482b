/*
 * Builds the JSON text that a Slack incoming webhook accepts for one incident. The message holds a
 * text header with the app and host, one attachment with a field for each incident detail, and a
 * button that links to the RCA report. Problem counts come from the same request-based summaries
 * the email path uses, and CPU usage is scaled by the request's core count. Values that may
 * contain quotes or backslashes go through jsonEscape so the hand-built JSON stays well formed.
 */
package com.renvalor.ycrash.orchestrator.notification;

import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.RCAHTMLBuilder;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class SlackWebhookPayloadBuilder implements NotificationPayloadBuilder{

    private static final Logger s_logger = LogManager.getLogger(SlackWebhookPayloadBuilder.class);

    @Override
    public String buildPayload(Incident incident, HttpServletRequest request) {
        StringBuilder payloadBuilder = new StringBuilder();
        try {
            String urlPrefix = ShareURLUtil.urlPrefix(request);
            urlPrefix = CloudUtil.getCloudReportPrefix(urlPrefix);
            String ycReportURL = new StringBuilder(urlPrefix).append("/").append(StoreMan.computeCrashReportURL(incident.www)).toString();
            // Both counters start at zero and take whatever the two summary calls add, and the
            // totals are printed in the Application and Device Issues fields.
            AtomicInteger appProblemCount = new AtomicInteger(0);
            AtomicInteger deviceProblemCount = new AtomicInteger(0);
            RCAHTMLBuilder.buildAppSummary(new YCrashResult(), request, appProblemCount,null,null, null);
            RCAHTMLBuilder.buildDeviceSummary(request, new YCrashResult(), deviceProblemCount,null, null, null);
            int cpuCount = TopAnalyzer.getCPUCount(request);
            // The whole JSON string is evaluated before the single append, so if any part throws,
            // nothing is appended and the method returns an empty string rather than half a
            // document. Missing notes, memory or CPU show as "-". CPU is divided as a float, so
            // 300 on 4 cores prints as 75.
            payloadBuilder.append("{\n" +
                    "  \"text\": \":information_source: *Incident Report*\\n" +
                    "*App Name:* " + jsonEscape(incident.appName()) +"\\n" +
                    "*Hostname:* "+ jsonEscape(incident.hostName()) +"\",\n" +
                    "  \"attachments\": [\n" +
                    "    {\n" +
                    "      \"color\": \"#36a64f\",\n" +
                    "      \"fields\": [\n" +
                    "        {\n" +
                    "          \"title\": \"Incident Details\",\n" +
                    "          \"value\": \"*Incident Reported:* " + RCAHTMLBuilder.formatTime(incident.getTimeStampString(),"") +"\",\n" +
                    "          \"short\": false\n" +
                    "        },\n"+
                    "        {\n" +
                    "          \"value\": \"*Memory Usage:* "+ (incident.getNotes() != null && incident.getNotes().getMemory() != null ?
                    PayloadBuilderUtil.buildMemory(DataFormatter.decimalFormat(incident.getNotes().getMemory()), incident.getNotes().getOSType()):"-") +"\",\n" +
                    "          \"short\": false\n" +
                    "        },\n"+
                    "        {\n" +
                    "          \"value\": \"*CPU Usage:* "+ (incident.getNotes() != null && incident.getNotes().getCPU() != null ?
                    PayloadBuilderUtil.buildCPU(DataFormatter.decimalFormat(incident.getNotes().getCPU()/(float)cpuCount)):"-") +"\",\n" +
                    "          \"short\": false\n" +
                    "        },\n" +
                    "        {\n" +
                    "          \"value\": \"*Tags:* "+ (incident.getNotes() != null ?
                    jsonEscape(PayloadBuilderUtil.buildTags(incident.getNotes().getTags())):"-") +"\",\n" +
                    "          \"short\": false\n" +
                    "        },\n"+
                    "        {\n" +
                    "          \"value\": \"*Application Issues:* "+ appProblemCount +"\",\n" +
                    "          \"short\": false\n" +
                    "        },\n"+
                    "        {\n" +
                    "          \"value\": \"*Device Issues:* "+  deviceProblemCount +"\",\n" +
                    "          \"short\": false\n" +
                    "        }\n"+
                    "      ],\n" +
                    "      \"actions\": [\n" +
                    "        {\n" +
                    "          \"name\": \"View RCA Summary\",\n" +
                    "          \"type\": \"button\",\n" +
                    "          \"text\": \"RCA Summary\",\n" +
                    "          \"url\": \"" +ycReportURL+"\"\n" +
                    "        }\n" +
                    "      ]\n" +
                    "    }\n" +
                    "  ]\n" +
                    "}");

        } catch (Exception e) {
            APIResponseBuilder.buildErrorResponse(
                    "Failed to filter GC Logs",
                    e.getMessage(),
                    AcceptType.JSON,
                    "yCrashIncident");
            // Errors are logged but not rethrown; the caller then posts whatever text was built,
            // which is empty after a failure.
            s_logger.error("Failed to build Slack WebHook payload: " + ExceptionUtil.getDetails(e));
        }
        return payloadBuilder.toString();
    }

    /**
     * JSONObject.quote escapes the text and wraps it in double quotes, which are then cut off; for
     * a"b the result is a\"b. A null value becomes the text null.
     */
    private static String jsonEscape(Object value) {
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }
}
