/*
 * Turns an incident into the generic webhook JSON by filling a yCrashIncident and serializing it
 * with Gson. Issue counts come from the app and device summaries built for the request, and CPU
 * usage is scaled by the request's core count. Unlike the email and Slack paths, the URL, tags and
 * timestamp are sent as stored, without the server prefix or formatting.
 */
package com.renvalor.ycrash.orchestrator.notification;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.yCrashIncident;
import com.renvalor.ycrash.ui.RCAHTMLBuilder;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebhookPayloadBuilder implements NotificationPayloadBuilder {

    private static final Logger s_logger = LogManager.getLogger(WebhookPayloadBuilder.class);

    @Override
    public String buildPayload(Incident incident, HttpServletRequest request) {
        try {
            yCrashIncident webHookEvent = new yCrashIncident();
            AtomicInteger appProblemCount = new AtomicInteger(0);
            AtomicInteger deviceProblemCount = new AtomicInteger(0);
            RCAHTMLBuilder.buildAppSummary(new YCrashResult(), request, appProblemCount, null,null,null);
            RCAHTMLBuilder.buildDeviceSummary(request, new YCrashResult(), deviceProblemCount, null,null,null);
            // Core count read from the request; the formatted CPU value is divided by it below.
            int cpuCount = TopAnalyzer.getCPUCount(request);
            webHookEvent.setApp(incident.appName());
            webHookEvent.setDevice(incident.hostName());
            webHookEvent.setAppIssuesCount(appProblemCount.get());
            webHookEvent.setDeviceIssuesCount(deviceProblemCount.get());
            // Sent as stored, with no server prefix and no encoding of spaces.
            webHookEvent.setIncidentReportURL(incident.getIncidentURL());
            // Tags are sent as the raw notes value, not through PayloadBuilderUtil.buildTags, and
            // are "-" when there are no notes.
            webHookEvent.setTags(incident.getNotes() != null ? incident.getNotes().getTags() : "-");
            webHookEvent.setTimeStamp(incident.getTimeStampString());
            // CPU and memory become strings, and "-" stands for a missing value, whether the notes
            // or just the single reading is missing.
            if(incident.getNotes() != null) {
                Float cpu = incident.getNotes().getCPU();
                webHookEvent.setCpu((cpu != null )? String.valueOf(DataFormatter.decimalFormat(cpu)/cpuCount) : "-");
                Float memory = incident.getNotes().getMemory();
                webHookEvent.setMemory((memory != null )? String.valueOf(DataFormatter.decimalFormat(memory)) : "-");
            }else {
                webHookEvent.setCpu("-");
                webHookEvent.setMemory("-");
            }
            // Gson names the JSON fields after the yCrashIncident fields, which is the shape the
            // test servlet parses back.
            return new Gson().toJson(webHookEvent);
        } catch (Exception e) {
            APIResponseBuilder.buildErrorResponse(
                    "Failed to filter GC Logs",
                    e.getMessage(),
                    AcceptType.JSON,
                    "yCrashIncident");
            s_logger.error("Failed to build WebHook payload: " + ExceptionUtil.getDetails(e));
        }
        // Reached only after a failure, so the webhook then receives an empty body.
        return "";
    }
}
