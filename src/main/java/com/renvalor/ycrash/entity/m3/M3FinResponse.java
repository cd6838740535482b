/*
 * Holds three sets of strings returned by the M3 fin call.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.Set;

/**
 * The reply of the M3 fin call: actions for the agent, tags by process and the timestamps.
 */
public class M3FinResponse {

	/**
	 * Sets drop duplicate strings; each field is null until its setter is called.
	 */
	private Set<String> actions;
	private Set<String> tags;
	private Set<String> timestamps;

	public Set<String> getActions() {
		return actions;
	}

	public void setActions(Set<String> actions) {
		this.actions = actions;
	}

	public Set<String> getTags() {
		return tags;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags;
	}

	public Set<String> getTimestamps() {
		return timestamps;
	}

	public void setTimestamps(Set<String> timestamps) {
		this.timestamps = timestamps;
	}
}
