/*
 * Lists the notification channels, each bound to a NotificationProtocol: EMAIL uses EMAIL and
 * every other channel uses HTTPS. getPayloadBuilder returns a fresh payload builder on each call,
 * chosen by the channel.
 */
package com.renvalor.ycrash.entity.notification;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.orchestrator.notification.GoogleWebhookPayloadBuilder;
import com.renvalor.ycrash.orchestrator.notification.MSTeamWebhookPayloadBuilder;
import com.renvalor.ycrash.orchestrator.notification.NotificationPayloadBuilder;
import com.renvalor.ycrash.orchestrator.notification.NotificationProtocol;
import com.renvalor.ycrash.orchestrator.notification.SlackWebhookPayloadBuilder;
import com.renvalor.ycrash.orchestrator.notification.WebhookPayloadBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ChannelType {
	EMAIL(NotificationProtocol.EMAIL),WEBHOOK(NotificationProtocol.HTTPS),GOOGLE_CHAT(NotificationProtocol.HTTPS),MS_TEAM(NotificationProtocol.HTTPS),SLACK(NotificationProtocol.HTTPS);

	/**
	 * Only used to record failures while a payload builder is being created.
	 */
	private static final Logger s_logger = LogManager.getLogger(ChannelType.class);
	
	private NotificationProtocol protocolType;

	ChannelType(NotificationProtocol protocolType) {
		this.protocolType = protocolType;
	}
	
	/**
	 * GOOGLE_CHAT, MS_TEAM and SLACK get their own builders, and WEBHOOK gets the plain
	 * WebhookPayloadBuilder. EMAIL has no case and falls through to that same default. If a
	 * builder's construction throws, the exception details are logged at error level and the
	 * default builder is returned instead.
	 */
	public NotificationPayloadBuilder getPayloadBuilder() {
		try {
			switch(this) {
				case GOOGLE_CHAT:
					return new GoogleWebhookPayloadBuilder();
				case WEBHOOK:
					return new WebhookPayloadBuilder();
				case MS_TEAM:
					return new MSTeamWebhookPayloadBuilder();
				case SLACK:
					return new SlackWebhookPayloadBuilder();
					
			}
		}catch(Exception e) {
			s_logger.error("Failed to choose webhook payload builder: "+ExceptionUtil.getDetails(e));
		}
		return new WebhookPayloadBuilder();
	}

	public NotificationProtocol getProtocolType() {
		return protocolType;
	}
}
