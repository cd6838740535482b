/*
 * Decides which stored notification rules apply to an incident and sends each matching rule
 * through every one of its channels. The request-only entry point loads the incident, its metadata
 * and its notes from the RCA storage directory, then hands off to the incident-based entry point.
 * That entry point filters rules with three shared matchers and, for each channel, lets the
 * channel type supply a payload builder and a protocol that transmits. Both entry points return
 * the matched rules, or null when nothing matched, a manual upload was detected or an error
 * occurred.
 */
package com.renvalor.ycrash.orchestrator.notification;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.dao.YCNotificationLSDAO;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notification.Channel;
import com.renvalor.ycrash.entity.notification.ChannelType;
import com.renvalor.ycrash.entity.notification.NotificationEntity;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationEngine {

    private static final Logger s_logger = LogManager.getLogger(NotificationEngine.class);

    public static List<NotificationEntity> processIncident(HttpServletRequest request) {
        try {
            // Manual uploads are skipped entirely; only script-triggered incidents go on to load
            // storage and match rules.
            if (ReportBuilder.isManualUpload(request)) {
                s_logger.info("Not yc-360 script triggered incident. So notifications will not be sent!");
                return null;
            }

            StoreMan storeMan = StoreMan.getInstance(request);
            StringBuilder dirPath = storeMan.computeStorageDir(request, Workflow.RCA);
            // Metadata must be attached before matching, because findMatchingNotificationObjects
            // returns an empty list without it; the notes supply the tags the tag matcher uses.
            Incident incident = storeMan.transformToIncident(dirPath.toString());
            MetaData metadata = storeMan.readMetaData(dirPath.toString());
            incident.setMetaData(metadata);
            incident.setNotes(storeMan.readNotes(dirPath.toString()));

            return processIncident(incident, request);
        } catch (Exception e) {
            s_logger.error("Failed to notify: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static List<NotificationEntity> processIncident(Incident incident, HttpServletRequest request) {
        try {
            List<NotificationEntity> notifications = findMatchingNotificationObjects(incident, request);
            // Null and empty lists are treated alike and reported to the caller as null.
            if (notifications == null || notifications.isEmpty()) {
                s_logger.info("No Matching notifications are found");
                return null;
            }
            s_logger.info(notifications.size() + " - notification requests matched!");
            for (NotificationEntity notificationEntity : notifications) {
                // An exception from any channel's transmit ends both loops, so later channels are
                // not tried and the method returns null even if earlier channels were sent.
                for (Channel channel : notificationEntity.getChannels()) {
                    ChannelType channelType = channel.getChannelType();
                    s_logger.info("ChannelType" + channelType);
                    NotificationPayloadBuilder payloadBuilder = channelType.getPayloadBuilder();

                    channelType.getProtocolType().transmit(incident, request, channel, payloadBuilder);
                }
            }
            return notifications;
        } catch (Exception e) {
            s_logger.error("Failed to notify: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Shared by all calls; the matcher base class shown keeps no per-call state, only a static
     * logger.
     */
    private static NotificationMatcher appNameMatcher = new AppNameNotificationMatcher();
    private static NotificationMatcher hostNameMatcher = new HostNameNotificationMatcher();
    private static NotificationMatcher tagNameMatcher = new TagNameNotificationMatcher();

    /**
     * From the available incident meta data find the notifications and return the matching notifications.
     */
    protected static List<NotificationEntity> findMatchingNotificationObjects(Incident incident, HttpServletRequest request) {
        s_logger.info("Invoked findMatchingNotificationObjects...");
        // Returns an empty list, not null, for a missing incident or metadata; processIncident
        // reports both cases the same way.
        if (incident == null || incident.getMetaData() == null) {
            s_logger.info("Incident metadata is not valid. Returning empty list.");
            return new ArrayList<>();
        }

        YCNotificationLSDAO dao = new YCNotificationLSDAO();
        List<NotificationEntity> dbNotifications = dao.selectAll(request);
        if (dbNotifications == null) {
            s_logger.info("Notifications are not valid in file.");
            return new ArrayList<>();
        }

        List<NotificationEntity> matchingNotifications = new ArrayList<>();

        // Inactive rules are skipped. A rule with at least one valid app, host or tags criterion
        // must pass all three matchers, and a missing criterion passes through the matcher's
        // rule-absent case. Example: a rule with app Billing and no host or tags, checked against
        // app billing on host web-1, passes on app because case is ignored, and host and tags have
        // no rule, so the rule matches.
        for (NotificationEntity dbNotification : dbNotifications) {

            if (!dbNotification.isActive()) {
                continue;
            }

            if (StringUtil.isValid(dbNotification.getFilterCriteria().getApp())
                    || StringUtil.isValid(dbNotification.getFilterCriteria().getHost())
                    || StringUtil.isValid(dbNotification.getFilterCriteria().getTags())) {

                boolean isAppMatch = appNameMatcher.isMatch(dbNotification.getFilterCriteria().getApp(), incident.appName());
                boolean isHostMatch = hostNameMatcher.isMatch(dbNotification.getFilterCriteria().getHost(), incident.hostName());
                // Incidents without notes are matched as having no tags.
                String incidentTags = incident.getNotes() != null ? incident.getNotes().getTags() : null;
                boolean isTagsMatch = tagNameMatcher.isMatch(dbNotification.getFilterCriteria().getTags(), incidentTags);

                if (isAppMatch && isHostMatch && isTagsMatch) {
                    matchingNotifications.add(dbNotification);
                }
            } else {
                // No filter criteria configured: the notification applies to every incident
                matchingNotifications.add(dbNotification);
            }
        }

        return matchingNotifications;
    }

    /**
     * Splits both sides on commas without trimming and succeeds when any incident tag equals a
     * rule tag exactly, so a,b against b,c matches, but a, b against b does not because of the
     * leading space.
     */
    private static boolean isTagsMatch(String ruleValue, String incidentValue) {
        try {
            if (!StringUtil.isValid(ruleValue) && !StringUtil.isValid(incidentValue)) {
                return Boolean.TRUE;
            }

            if (StringUtil.isValid(ruleValue) && StringUtil.isValid(incidentValue)) {
                List<String> incidentTags = Arrays.asList(incidentValue.split(","));
                List<String> ruleTags = Arrays.asList(ruleValue.split(","));
                return incidentTags.stream().anyMatch(e -> ruleTags.contains(e));
            }
        } catch (Exception e) {
            s_logger.error("Failed to do isTagsMatch: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Both missing gives true, and both valid compares ignoring case; otherwise exactly one is
     * valid and contains is tried, where a null on either side throws and the catch turns that
     * into false.
     */
    private static boolean isMatch(String ruleValue, String incidentValue) {
        try {
            if (!StringUtil.isValid(ruleValue) && !StringUtil.isValid(incidentValue)) {
                return Boolean.TRUE;
            }

            if (StringUtil.isValid(ruleValue) && StringUtil.isValid(incidentValue)) {
                return ruleValue.equalsIgnoreCase(incidentValue);
            }

            if (incidentValue.contains(ruleValue)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to do isMatch: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * After isMatch, falls back to case-sensitive containment in both directions; a null value
     * makes contains throw, and the result is false.
     */
    private static boolean isHostMatch(String ruleValue, String incidentValue) {
        try {
            if (isMatch(ruleValue, incidentValue)) {
                return Boolean.TRUE;
            }

            if (incidentValue.contains(ruleValue)) {
                return Boolean.TRUE;
            }

            if (ruleValue.contains(incidentValue)) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to do isHostMatch: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
}
