/*
 * Builds the Google Chat card message sent for an incident as one hand-assembled JSON string. It
 * resolves the report link from the request, gathers application and device problem counts and the
 * host's CPU count, then splices incident fields into a fixed card template: a header, a section
 * of labelled lines and one link button. Every text taken from the incident passes through
 * jsonText, so quotes and control characters cannot break the template. Any failure is logged and
 * yields an empty string instead of an exception.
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

/**
 * Implementation of NotificationPayloadBuilder that keeps no instance state; the caller supplies
 * the incident and the request it came from.
 */
public class GoogleWebhookPayloadBuilder implements NotificationPayloadBuilder {
    private static final Logger s_logger = LogManager.getLogger(GoogleWebhookPayloadBuilder.class);

    @Override
    public String buildPayload(Incident incident, HttpServletRequest request) {
        // Stays empty until the single append below, because the whole template is concatenated
        // before append runs; an exception anywhere in the try therefore leaves it empty, and the
        // method returns an empty string.
        StringBuilder payloadBuilder = new StringBuilder();
        try {
            // The prefix taken from the request is rewritten by CloudUtil, and only the rewritten
            // form is used for the link.
            String urlPrefix = ShareURLUtil.urlPrefix(request);
            urlPrefix = CloudUtil.getCloudReportPrefix(urlPrefix);

            // The report link is the prefix, a slash, and the path StoreMan derives from the
            // incident's www value.
            String ycReportURL = new StringBuilder(urlPrefix).append("/")
                    .append(StoreMan.computeCrashReportURL(incident.www)).toString();

            // Both counters start at zero and are handed to the summary builders; the values they
            // hold afterwards are printed on the card as issue counts.
            AtomicInteger appProblemCount = new AtomicInteger(0);
            AtomicInteger deviceProblemCount = new AtomicInteger(0);

            // Only the counters are read after these calls; their return values are ignored, and
            // fresh empty YCrashResult objects and nulls fill the other arguments.
            RCAHTMLBuilder.buildAppSummary(new YCrashResult(), request, appProblemCount, null, null, null);
            RCAHTMLBuilder.buildDeviceSummary(request, new YCrashResult(), deviceProblemCount, null, null, null);

            // Used below to turn the incident's CPU reading into a per-CPU figure.
            int cpuCount = TopAnalyzer.getCPUCount(request);

            // Memory and CPU lines show "-" when the notes or that reading is absent; tags show
            // "-" only when the notes are absent, and otherwise buildTags gets the raw tag value
            // even if it is null. CPU is divided by cpuCount before formatting, so a reading of
            // 240 on a 4-CPU host is formatted as 60. Problem counts go in as plain digits without
            // escaping, and the icon URLs and button colour values are the same for every
            // incident.
            payloadBuilder.append("{\r\n" +
                    "  \"cardsV2\": [\r\n" +
                    "    {\r\n" +
                    "      \"card\": {\r\n" +
                    "        \"header\": {\r\n" +
                    "          \"title\": \"" + jsonText(incident.appName()) + "\",\r\n" +
                    "          \"subtitle\": \"" + jsonText(incident.hostName()) + "\",\r\n" +
                    "          \"imageUrl\": \"https://cdn.example/assets/images/favicon.ico\",\r\n" +
                    "          \"imageType\": \"CIRCLE\",\r\n" +
                    "          \"imageAltText\": \"yCrash\",\r\n" +
                    "        },\r\n" +
                    "        \"sections\": [\r\n" +
                    "          {\r\n" +
                    "            \"header\": \"Incident Reported:\",\r\n" +
                    "            \"collapsible\": false,\r\n" +
                    "            \"widgets\": [\r\n" +
                    "              {\r\n" +
                    "                \"decoratedText\": {\r\n" +
                    "                  \"startIcon\": {\r\n" +
                    "                    \"knownIcon\": \"CLOCK\",\r\n" +
                    "                  },\r\n" +
                    "                  \"text\": \"" + jsonText(RCAHTMLBuilder.formatTime(incident.getTimeStampString(), "")) + "\",\r\n" +
                    "                }\r\n" +
                    "              },\r\n" +
                    "              {\r\n" +
                    "                \"decoratedText\": {\r\n" +
                    "                  \"startIcon\": {\r\n" +
                    "                    \"iconUrl\": \"https://cdn.example/assets/images/memory-icon.png\",\r\n" +
                    "                  },\r\n" +
                    "                    \"text\": \"Memory Usage: " +
                    jsonText((incident.getNotes() != null && incident.getNotes().getMemory() != null) ? PayloadBuilderUtil.buildMemory(Float.valueOf(DataFormatter.decimalFormat(incident.getNotes().getMemory().floatValue())), incident.getNotes().getOSType()) : "-" )+ "\",\r\n" +
                    "                },\r\n" +
                    "              },\r\n" +
                    "              {\r\n" +
                    "                \"decoratedText\": {\r\n" +
                    "                  \"startIcon\": {\r\n" +
                    "                    \"iconUrl\": \"https://cdn.example/assets/images/cpu-icon.png\",\r\n" +
                    "                  },\r\n" +
                    "                  \"text\": \"CPU Usage: " +
                    jsonText((incident.getNotes() != null && incident.getNotes().getCPU() != null) ? PayloadBuilderUtil.buildCPU(Float.valueOf(DataFormatter.decimalFormat(incident.getNotes().getCPU().floatValue() / cpuCount))) : "-") + "\",\r\n" +
                    "                }\r\n" +
                    "              },\r\n" +
                    "              {\r\n" +
                    "                \"decoratedText\": {\r\n" +
                    "                  \"startIcon\": {\r\n" +
                    "                    \"iconUrl\": \"https://cdn.example/assets/images/tag-icon.png\",\r\n" +
                    "                  },\r\n" +
                    "                  \"text\": \"Tags: " +
                    jsonText((incident.getNotes() != null) ? PayloadBuilderUtil.buildTags(incident.getNotes().getTags()) : "-") + "\",\r\n" +
                    "                }\r\n" +
                    "              },\r\n" +
                    "              {\r\n" +
                    "                \"decoratedText\": {\r\n" +
                    "                  \"startIcon\": {\r\n" +
                    "                    \"iconUrl\": \"https://cdn.example/assets/images/app-issue.png\",\r\n" +
                    "                  },\r\n" +
                    "                  \"text\": \"Application Issues: " + appProblemCount + "\",\r\n" +
                    "                }\r\n" +
                    "              },\r\n" +
                    "              {\r\n" +
                    "                \"decoratedText\": {\r\n" +
                    "                  \"startIcon\": {\r\n" +
                    "                    \"iconUrl\": \"https://cdn.example/assets/images/device-issue.png\",\r\n" +
                    "                  },\r\n" +
                    "                  \"text\": \"Device Issuses: " + deviceProblemCount + "\",\r\n" +
                    "                }\r\n" +
                    "              },\r\n" +
                    "              {\r\n" +
                    "                \"buttonList\": {\r\n" +
                    "                  \"buttons\": [\r\n" +
                    "                    {\r\n" +
                    "                      \"text\": \"RCA Summary\",\r\n" +
                    "                      \"onClick\": {\r\n" +
                    "                        \"openLink\": {\r\n" +
                    "                          \"url\": \"" + jsonText(ycReportURL) + "\",\r\n" +
                    "                        }\r\n" +
                    "                      },\r\n" +
                    "                      \"color\": {\r\n" +
                    "                        \"green\": 0.5,\r\n" +
                    "                        \"alpha\": 0.5\r\n" +
                    "                      }\r\n" +
                    "                    },\r\n" +
                    "                  ],\r\n" +
                    "                }\r\n" +
                    "              },\r\n" +
                    "            ],\r\n" +
                    "          },\r\n" +
                    "        ],\r\n" +
                    "      },\r\n" +
                    "    }\r\n" +
                    "  ],\r\n" +
                    "}");
        } catch (Exception e) {
            APIResponseBuilder.buildErrorResponse("Failed to filter GC Logs", e.getMessage(), AcceptType.JSON, "yCrashIncident");
            // Failure details go only to the log; the caller sees just the empty string returned
            // below.
            s_logger.error("Failed to build WebHook payload: " + ExceptionUtil.getDetails(e));
        }
        return payloadBuilder.toString();
    }

    /**
     * Escapes a value for use between the template's own quotes: JSONObject.quote escapes the text
     * and wraps it in quotes, and the substring strips those outer quotes, so He said "hi" becomes
     * He said \"hi\". A null value becomes the text null through String.valueOf.
     */
    private static String jsonText(Object value) {
        String quoted = JSONObject.quote(String.valueOf(value));
        return quoted.substring(1, quoted.length() - 1);
    }
}
