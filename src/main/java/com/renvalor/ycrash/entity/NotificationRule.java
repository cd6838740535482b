/*
 * Describes one notification rule: the app, host and tag filters, the end points to reach, and
 * whether the rule is switched on. The status text is read only through isActive, and id stays
 * null unless the seven-argument constructor or setId supplies it.
 */
package com.renvalor.ycrash.entity;

import java.util.List;

/**
 * A notification rule of the OU: incidents matching app, host and tags are sent to the end points
 * (e-mail addresses or webhook URLs) by the notification type. status is "true" or "false".
 */
public class NotificationRule {

	private Integer id;
	private String host;
	private String app;
	private String tags;
	/**
	 * Stored as passed, so the caller and the rule share the same list object.
	 */
	private List<String> endPoints;
	/**
	 * Kept as text; only isActive turns it into a boolean.
	 */
	private String status;
	private NotificationType notificationType;

	public NotificationRule() {
	}

	/**
	 * Leaves id null.
	 */
	public NotificationRule(String host, String app, String tags, List<String> endPoints, String status,
			NotificationType notificationType) {
		this.host = host;
		this.app = app;
		this.tags = tags;
		this.endPoints = endPoints;
		this.status = status;
		this.notificationType = notificationType;
	}

	/**
	 * Sets every other field through the six-argument constructor first, then adds the id.
	 */
	public NotificationRule(Integer id, String host, String app, String tags, List<String> endPoints, String status,
			NotificationType notificationType) {
		this(host, app, tags, endPoints, status, notificationType);
		this.id = id;
	}

	/**
	 * Boolean.parseBoolean ignores case and treats anything else as false: "TRUE" gives true,
	 * while "yes", an empty string or null give false.
	 */
	public boolean isActive() {
		return Boolean.parseBoolean(status);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public List<String> getEndPoints() {
		return endPoints;
	}

	public void setEndPoints(List<String> endPoints) {
		this.endPoints = endPoints;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public NotificationType getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(NotificationType notificationType) {
		this.notificationType = notificationType;
	}
}
