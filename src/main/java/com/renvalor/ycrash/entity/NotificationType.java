/*
 * Lists the supported notification kinds, each paired with the protocol that delivers it: EMAIL
 * uses the email protocol and the four chat and webhook kinds use HTTPS. lineantValueOf parses
 * stored names, and getPayloadBuilder picks the class that formats a message for the kind.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.orchestrator.notification.GoogleWebhookPayloadBuilder;
import com.renvalor.ycrash.orchestrator.notification.MSTeamWebhookPayloadBuilder;
import com.renvalor.ycrash.orchestrator.notification.NotificationPayloadBuilder;
import com.renvalor.ycrash.orchestrator.notification.NotificationProtocol;
import com.renvalor.ycrash.orchestrator.notification.SlackWebhookPayloadBuilder;
import com.renvalor.ycrash.orchestrator.notification.WebhookPayloadBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum NotificationType
{
	EMAIL(NotificationProtocol.EMAIL), WEBHOOK(NotificationProtocol.HTTPS), GOOGLE_CHAT(NotificationProtocol.HTTPS), MS_TEAM(NotificationProtocol.HTTPS), SLACK(NotificationProtocol.HTTPS);
	
	private NotificationProtocol protocolType;

	private final static Logger s_logger = LogManager.getLogger(NotificationType.class);

	NotificationType(NotificationProtocol protocolType)
	{
		this.protocolType = protocolType;
	}

	/**
	 * Matches the constant names ignoring case, so "slack" or "Slack" give SLACK; anything else
	 * throws IllegalArgumentException, which the rule transformer catches and logs.
	 */
	public static NotificationType lineantValueOf(String notificationTypeString)
	{
		if (notificationTypeString.equalsIgnoreCase(EMAIL.toString())) return EMAIL;
		if (notificationTypeString.equalsIgnoreCase(WEBHOOK.toString())) return WEBHOOK;
		if (notificationTypeString.equalsIgnoreCase(GOOGLE_CHAT.toString())) return GOOGLE_CHAT;
		if (notificationTypeString.equalsIgnoreCase(MS_TEAM.toString())) return MS_TEAM;
		if (notificationTypeString.equalsIgnoreCase(SLACK.toString())) return SLACK;
		throw new IllegalArgumentException("Invalid Notification Type: " + notificationTypeString);
	}
	
	public NotificationPayloadBuilder getPayloadBuilder()
	{
		try {
			// EMAIL has no case here, so it falls through to the generic webhook builder below, as
			// does any constructor failure after being logged.
			switch (this)
			{
				case GOOGLE_CHAT:
					return new GoogleWebhookPayloadBuilder();
				case WEBHOOK:
					return new WebhookPayloadBuilder();
				case MS_TEAM:
					return new MSTeamWebhookPayloadBuilder();
				case SLACK:
					SlackWebhookPayloadBuilder slackWebhookPayloadBuilder = new SlackWebhookPayloadBuilder();
					return slackWebhookPayloadBuilder;
			}
		}catch(Exception e) {
			s_logger.error("Failed to choose webhook payload builder: "+ExceptionUtil.getDetails(e));
		}
		return new WebhookPayloadBuilder(); 
	}

	
	public NotificationProtocol getProtocolType()
	{
		return protocolType;
	}
}
