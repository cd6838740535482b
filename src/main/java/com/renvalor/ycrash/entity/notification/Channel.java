/*
 * Carries one notification target and its content; which fields are used depends on channelType.
 */
package com.renvalor.ycrash.entity.notification;

/**
 * Where a notification goes: an email address (with subject and body) or an endpoint URL of a
 * webhook, Slack, MS Teams or Google Chat, with its message.
 */
public class Channel {

	/**
	 * Null until set; there is no default channel type.
	 */
	private ChannelType channelType;
	private String endPoint;
	private String emailAddress;
	private String subject;
	/**
	 * subject and body go with emailAddress, and message with endPoint; nothing here enforces that
	 * pairing, so all of them may be set at once.
	 */
	private String body;
	private String message;

	public ChannelType getChannelType() {
		return channelType;
	}

	public void setChannelType(ChannelType channelType) {
		this.channelType = channelType;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Leaves out subject, body and message, so the printed text names only the type and the
		// target.
		return "Channel [channelType=" + channelType + ", endPoint=" + endPoint + ", emailAddress=" + emailAddress + "]";
	}
}
