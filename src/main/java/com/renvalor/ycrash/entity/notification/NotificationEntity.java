/*
 * Bundles a rule's id, its filter and its channel list into one mutable bean, with the active flag
 * kept as a string rather than a boolean.
 */
package com.renvalor.ycrash.entity.notification;

import java.util.List;

/**
 * A notification rule: the incidents it is for and the channels it sends to. status is "true"
 * when the rule is active.
 */
public class NotificationEntity {

	private Integer id;
	private FilterCriteria filterCriteria;
	/**
	 * The list reference is kept as passed, so later changes the caller makes to that list show
	 * through getChannels.
	 */
	private List<Channel> channels;
	private String status;

	public NotificationEntity() {
	}

	public NotificationEntity(Integer id, FilterCriteria filterCriteria, List<Channel> channels, String status) {
		this.id = id;
		this.filterCriteria = filterCriteria;
		this.channels = channels;
		this.status = status;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public FilterCriteria getFilterCriteria() {
		return filterCriteria;
	}

	public void setFilterCriteria(FilterCriteria filterCriteria) {
		this.filterCriteria = filterCriteria;
	}

	public List<Channel> getChannels() {
		return channels;
	}

	public void setChannels(List<Channel> channels) {
		this.channels = channels;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" gives true while
	 * null, "yes", "1" or "active" all leave the rule inactive.
	 */
	public boolean isActive() {
		return Boolean.parseBoolean(status);
	}
}
