/*
 * Builds the Microsoft Teams webhook message for an incident as an Adaptive Card, using org.json
 * objects so the library escapes the values. It gathers the same inputs as the Google card: report
 * link, problem counters and CPU count. It formats memory, CPU and tags with "N/A" fallbacks, then
 * nests a title, an eight-row fact set and one open-link action inside a single attachment.
 * Failures are logged, and the method returns "{}" instead of throwing.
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
import org.json.JSONArray;
import org.json.JSONObject;

public class MSTeamWebhookPayloadBuilder implements NotificationPayloadBuilder {

    private static final Logger s_logger = LogManager.getLogger(MSTeamWebhookPayloadBuilder.class);

    @Override
    public String buildPayload(Incident incident, HttpServletRequest request) {
        // Replaced only by the last statement of the try, so any exception leads to this empty
        // object being returned.
        String payloadJson = "{}";
        try {
            String urlPrefix = ShareURLUtil.urlPrefix(request);
            urlPrefix = CloudUtil.getCloudReportPrefix(urlPrefix);

            // The link is the cloud-rewritten request prefix, a slash, and the path StoreMan
            // derives from the incident's www value.
            String ycReportURL = urlPrefix + "/" + StoreMan.computeCrashReportURL(incident.www);

            // Both start at zero; the values left in them after the two summary calls become the
            // App Issues and Device Issues facts.
            AtomicInteger appProblemCount = new AtomicInteger(0);
            AtomicInteger deviceProblemCount = new AtomicInteger(0);

            RCAHTMLBuilder.buildAppSummary(new YCrashResult(), request, appProblemCount, null, null, null);
            RCAHTMLBuilder.buildDeviceSummary(request, new YCrashResult(), deviceProblemCount, null, null, null);

            // The incident's CPU reading is divided by this count below, so a reading of 240 on 4
            // CPUs shows as 60.
            int cpuCount = TopAnalyzer.getCPUCount(request);


            // Falls back to N/A when the notes or the memory reading is missing; the OS type from
            // the notes is passed to buildMemory along with the value.
            String memoryUsage = (incident.getNotes() != null && incident.getNotes().getMemory() != null)
                    ? PayloadBuilderUtil.buildMemory(Float.valueOf(DataFormatter.decimalFormat(incident.getNotes().getMemory().floatValue())), incident.getNotes().getOSType())
                    : "N/A";

            String cpuUsage = (incident.getNotes() != null && incident.getNotes().getCPU() != null)
                    ? PayloadBuilderUtil.buildCPU(Float.valueOf(DataFormatter.decimalFormat(incident.getNotes().getCPU().floatValue() / cpuCount)))
                    : "N/A";

            // Only missing notes give N/A; notes that are present pass their tag value to
            // buildTags even when it is null.
            String tags = (incident.getNotes() != null)
                    ? PayloadBuilderUtil.buildTags(incident.getNotes().getTags())
                    : "N/A";

            // JSONObject keys have no fixed order in the output; any order that matters on the
            // card comes from the JSONArray sequences of body items and facts.
            JSONObject root = new JSONObject();
            root.put("type", "message");

            JSONObject attachment = new JSONObject();
            // This content type marks the attachment body as an Adaptive Card, and the content
            // object below declares its schema and version 1.2.
            attachment.put("contentType", "application/vnd.microsoft.card.adaptive");

            JSONObject content = new JSONObject();
            content.put("$schema", "http://adaptivecards.io/schemas/adaptive-card.json");
            content.put("type", "AdaptiveCard");
            content.put("version", "1.2");

            JSONArray body = new JSONArray();

            JSONObject titleBlock = new JSONObject();
            titleBlock.put("type", "TextBlock");
            titleBlock.put("size", "Large");
            titleBlock.put("weight", "Bolder");
            titleBlock.put("text", "yCrash Incident Report");
            body.put(titleBlock);

            JSONObject factSet = new JSONObject();
            factSet.put("type", "FactSet");

            JSONArray facts = new JSONArray();

            JSONObject fact1 = new JSONObject();
            fact1.put("title", "App:");
            // In org.json, putting a null value removes the key, so a null app or host name leaves
            // that fact without a value field.
            fact1.put("value", incident.appName());
            facts.put(fact1);

            JSONObject fact2 = new JSONObject();
            fact2.put("title", "Host:");
            fact2.put("value", incident.hostName());
            facts.put(fact2);

            JSONObject fact3 = new JSONObject();
            fact3.put("title", "Incident Reported:");
            fact3.put("value", RCAHTMLBuilder.formatTime(incident.getTimeStampString(), ""));
            facts.put(fact3);

            JSONObject fact4 = new JSONObject();
            fact4.put("title", "Memory Usage:");
            fact4.put("value", memoryUsage);
            facts.put(fact4);

            JSONObject fact5 = new JSONObject();
            fact5.put("title", "CPU Usage:");
            fact5.put("value", cpuUsage);
            facts.put(fact5);

            JSONObject fact6 = new JSONObject();
            fact6.put("title", "Tags:");
            fact6.put("value", tags);
            facts.put(fact6);

            JSONObject fact7 = new JSONObject();
            fact7.put("title", "App Issues:");
            // String.valueOf on the AtomicInteger yields its current count as decimal digits.
            fact7.put("value", String.valueOf(appProblemCount));
            facts.put(fact7);

            JSONObject fact8 = new JSONObject();
            fact8.put("title", "Device Issues:");
            fact8.put("value", String.valueOf(deviceProblemCount));
            facts.put(fact8);

            factSet.put("facts", facts);
            body.put(factSet);

            JSONObject actionSet = new JSONObject();
            actionSet.put("type", "ActionSet");

            JSONArray actions = new JSONArray();
            JSONObject openUrlAction = new JSONObject();
            openUrlAction.put("type", "Action.OpenUrl");
            openUrlAction.put("title", "View RCA Summary");
            openUrlAction.put("url", ycReportURL);
            actions.put(openUrlAction);

            actionSet.put("actions", actions);
            body.put(actionSet);

            content.put("body", body);
            attachment.put("content", content);

            JSONArray attachments = new JSONArray();
            attachments.put(attachment);
            root.put("attachments", attachments);

            // Serialized with a two-space indent.
            payloadJson = root.toString(2);
        } catch (Exception e) {
            // Logs the cause; the caller still gets the empty object returned below.
            s_logger.error("Failed to build MS Team WebHook payload: " + ExceptionUtil.getDetails(e));
            APIResponseBuilder.buildErrorResponse("Failed to build MS Team WebHook payload", e.getMessage(), AcceptType.JSON, "yCrashIncident");
        }
        return payloadJson;
    }
}
