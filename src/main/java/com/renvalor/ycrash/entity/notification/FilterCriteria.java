/*
 * Holds the three match patterns of a notification rule as plain mutable strings, set through the
 * three-argument constructor or the setters. The class does no matching itself, and any field may
 * be null.
 */
package com.renvalor.ycrash.entity.notification;

/**
 * Which incidents a notification is for: app, host and tags patterns; a blank one matches any.
 */
public class FilterCriteria {

	private String host;
	private String app;
	private String tags;

	public FilterCriteria() {
	}

	public FilterCriteria(String host, String app, String tags) {
		this.host = host;
		this.app = app;
		this.tags = tags;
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
}
