/*
 * Plain holder for an Action API call. Its fields start null, or false for waitFor, until their
 * setters are called.
 */
package com.renvalor.ycrash.entity.action;

import java.util.List;

/**
 * A call to the agent's Action API: where, with which key, what to do ("capture PROBLEM").
 */
public class ActionRequest {

	private String endpoint;
	private String key;
	/**
	 * Each entry is one action string; the list is kept as given.
	 */
	private List<String> actions;
	/**
	 * Defaults to false when it is never set.
	 */
	private boolean waitFor;

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<String> getActions() {
		return actions;
	}

	public void setActions(List<String> actions) {
		this.actions = actions;
	}

	public boolean isWaitFor() {
		return waitFor;
	}

	public void setWaitFor(boolean waitFor) {
		this.waitFor = waitFor;
	}
}
