/*
 * Builds incident notifications and delivers them by email or as an HTTP post. transmit is the
 * entry point: it picks email or webhook delivery from the channel's type, and every failure is
 * logged and swallowed, so a bad channel never stops the caller. For email, the SUBJECT and BODY
 * templates, together with any custom text on the channel, go through buildContent, which fills
 * the @{...} placeholders from the incident and the request. Webhook bodies come from the
 * NotificationPayloadBuilder that the caller passes in.
 */
package com.renvalor.ycrash.orchestrator.notification;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.framework.notification.EmailSenderManager;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.notification.Channel;
import com.renvalor.ycrash.ui.RCAHTMLBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The constants act as channel types: transmit sends email only for EMAIL and treats every other
 * type, HTTPS included, as a webhook post.
 */
public enum NotificationProtocol {
    EMAIL,
    HTTPS;

    private static final Logger s_logger =
            LogManager.getLogger(NotificationProtocol.class);

    /**
     * Used only when the channel has no valid subject of its own; each @{name} key must match a
     * key that buildContent puts into its map.
     */
    public static final String SUBJECT = "yCrash incident - @{appName} in @{hostName}!";

    /**
     * Appended after the channel's custom body, if there is one, so the custom text always appears
     * above these standard fields.
     */
    public static final String BODY =   "  App name: @{appName}<br/>" +
            "  Host name: @{hostName}<br/>" +
            "  Incident Reported: @{incidentReported}<br/>" +
            "  Memory Usage: @{memoryUsage}<br/>" +
            "  CPU Usage: @{cpuUsage}<br/>" +
            "  Tags: @{tags}<br/>" +
            "  Application Issues: @{applicationIssues}<br/>" +
            "  Device Issues: @{deviceIssues}<br/>" +
            "  Analysis report: @{reportURL}<br/>";


    /**
     * Dispatches on the channel's type rather than on this constant, so the result is the same
     * whichever constant it is called on; the payload builder is used only on the webhook path.
     */
    public void transmit ( Incident incident, HttpServletRequest request,Channel channel, NotificationPayloadBuilder payloadBuilder){
        try {
            s_logger.info("User requested Channels --" + channel);
            switch (channel.getChannelType()) {
                case EMAIL:
                    emailNotification(channel, incident, request);
                    break;
                default:
                    httpsAPINotification(channel, incident, request,payloadBuilder);
                    break;
            }
        } catch (Exception e){
            s_logger.error("Failed to transmit the payload: " + ExceptionUtil.getDetails(e));
        }
    }

    private static void emailNotification(Channel channel, Incident incident, HttpServletRequest request){
        try {
            String emails = channel.getEmailAddress();
            s_logger.info("User entered EmailId --" + emails);
            String subject;
            String body;
            String[] emailList = emails.split(",");
            for (String email: emailList) {
               // In test mode the loop still runs but builds and sends nothing.
               if(!TContext.isTest()) {
                   subject = StringUtil.isValid(channel.getSubject()) ? channel.getSubject() : SUBJECT;
                   StringBuilder emailBodyBuilder = new StringBuilder();
                   if(StringUtil.isValid(channel.getBody())) {
                       emailBodyBuilder.append(channel.getBody());
                       emailBodyBuilder.append("<br/>");
                   }
                   emailBodyBuilder.append(BODY);
                   emailBodyBuilder.append("<br/><br/>");
                   body = emailBodyBuilder.toString();
                    // The signature is added after placeholder substitution, so it is never
                    // scanned for @{...} keys.
                    String emailSignature = CloudUtil.isDashboardInstance() ?
                            EmailSender.buildEmailSignature("yCrash Cloud Team") : "Regards,\n Friends @ ycrash";
                   // buildContent runs twice per recipient, once for the subject and once for the
                   // body, so the summaries and the CPU count are worked out again on every call.
                   EmailSenderManager.send(EmailSender.FROM, email.trim(), buildContent(subject, request, incident), buildContent(body, request, incident)+emailSignature);
               }
            }
        } catch (Exception e){
            s_logger.error("Failed to notify customer: " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Fills the @{...} placeholders in rawText by building a name-to-value map and handing it to
     * TextBuilder. Fields that need the incident notes fall back to "-" when the notes are
     * missing.
     */
    public static String buildContent(String rawText, HttpServletRequest request, Incident incident) {
        // The counters start at zero and are handed to the two summary builders, so whatever those
        // calls add to them ends up in the issue-count placeholders.
        AtomicInteger appProblemCount = new AtomicInteger(0);
        AtomicInteger deviceProblemCount = new AtomicInteger(0);
        RCAHTMLBuilder.buildAppSummary(new YCrashResult(), request, appProblemCount, null,null,null);
        RCAHTMLBuilder.buildDeviceSummary(request, new YCrashResult(), deviceProblemCount,null, null, null);
        int cpuCount = TopAnalyzer.getCPUCount(request);
        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("appName", incident.appName());
        inputMap.put("hostName", incident.hostName());
        // Only spaces in the stored incident URL are encoded; "my app/r1" becomes "my%20app/r1"
        // after the server's report prefix and a slash.
        inputMap.put("reportURL", CloudUtil.getCloudReportPrefix(ShareURLUtil.urlPrefix(request)) + "/" +incident.getIncidentURL().replaceAll(" ", "%20"));
        inputMap.put("incidentReported", RCAHTMLBuilder.formatTime(incident.getTimeStampString(),""));
        if(incident.getNotes() != null){
            String memoryUsage = incident.getNotes().getMemory() != null ?
                    PayloadBuilderUtil.buildMemory(  DataFormatter.decimalFormat(incident.getNotes().getMemory()), incident.getNotes().getOSType()) : "-";
            inputMap.put("memoryUsage", memoryUsage);
            Float cpuUsage = incident.getNotes().getCPU();
            String cpuUsageString = cpuUsage != null ?
                    PayloadBuilderUtil.buildCPU(DataFormatter.decimalFormat(cpuUsage /cpuCount)):"-";
            inputMap.put("cpuUsage", cpuUsageString);
            inputMap.put("tags",PayloadBuilderUtil.buildTags(incident.getNotes().getTags()));
        } else {
            inputMap.put("memoryUsage", "-");
            inputMap.put("cpuUsage", "-");
            inputMap.put("tags", "-");
        }
        inputMap.put("applicationIssues", appProblemCount);
        inputMap.put("deviceIssues", deviceProblemCount);
        return TextBuilder.buildText(rawText, inputMap);
    }

    /**
     * Posts the builder's text as JSON to the channel's endpoint and only logs the response body;
     * a failure is logged here and never reaches transmit.
     */
    private static void httpsAPINotification(Channel channel, Incident incident, HttpServletRequest request, NotificationPayloadBuilder payloadBuilder){
        try {
            String endPoint = channel.getEndPoint();
            s_logger.info("Sending webhook event to URL: " + endPoint);
            String requestPayload = payloadBuilder.buildPayload(incident, request);
            String responsePayload = HTTPConnector.postRequest(endPoint, requestPayload, "application/json");
            s_logger.info("Response from webhook: " + responsePayload);
        } catch (Exception e){
            s_logger.error("Failed to notify webHookNotification: " + ExceptionUtil.getDetails(e));
        }
    }

}
