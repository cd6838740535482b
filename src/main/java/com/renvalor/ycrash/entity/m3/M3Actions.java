/*
 * Carries one stored action row: who, where, what, when, and whether it was discarded.
 */
package com.renvalor.ycrash.entity.m3;

import java.sql.Timestamp;

/**
 * An m3_action row.
 */
public class M3Actions {

	/**
	 * Kept as text.
	 */
	private String id;
	private String org;
	private String host;
	private String action;
	/**
	 * A java.sql.Timestamp, unlike the text timestamp of M3Action.
	 */
	private Timestamp timeStamp;
	private String reasons;
	private boolean discardedAction;

	/**
	 * All values come in through this constructor; the class has no setters.
	 */
	public M3Actions(String id, String org, String host, String action, Timestamp timeStamp, String reasons,
			boolean discardedAction) {
		this.id = id;
		this.org = org;
		this.host = host;
		this.action = action;
		this.timeStamp = timeStamp;
		this.reasons = reasons;
		this.discardedAction = discardedAction;
	}

	public String getId() {
		return id;
	}

	public String getOrg() {
		return org;
	}

	public String getHost() {
		return host;
	}

	public String getAction() {
		return action;
	}

	public Timestamp getTimeStamp() {
		return timeStamp;
	}

	public String getReasons() {
		return reasons;
	}

	public boolean isDiscardedAction() {
		return discardedAction;
	}
}
