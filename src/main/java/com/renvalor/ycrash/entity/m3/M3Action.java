/*
 * Records one action with its time and reasons, plus a discard flag and the text of the matching
 * rule. Instances sort by timestamp text and then by action text.
 */
package com.renvalor.ycrash.entity.m3;

/**
 * One action M3 asked an agent to take ("capture PID"), when and why. Ordered by time, then
 * action.
 */
public class M3Action implements Comparable<M3Action> {

	private String timestamp;
	private String action;
	private String reasons;
	private boolean discardedAction;
	private String discardRuleMatchingString;

	public M3Action(String timestamp, String action, String reasons) {
		this.timestamp = timestamp;
		this.action = action;
		this.reasons = reasons;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getAction() {
		return action;
	}

	public String getReasons() {
		return reasons;
	}

	public boolean isDiscardedAction() {
		return discardedAction;
	}

	public void setDiscardedAction(boolean discardedAction) {
		this.discardedAction = discardedAction;
	}

	public String getDiscardRuleMatchingString() {
		return discardRuleMatchingString;
	}

	public void setDiscardRuleMatchingString(String discardRuleMatchingString) {
		this.discardRuleMatchingString = discardRuleMatchingString;
	}

	@Override
	public int compareTo(M3Action other) {
		// This compares text, so the order follows time only for fixed-width timestamps: "9:30"
		// sorts after "10:05". A null on either side becomes the text "null".
		int byTime = String.valueOf(timestamp).compareTo(String.valueOf(other.timestamp));
		// Reasons and the discard fields are ignored here, so a sorted set keeps only one of two
		// actions that have equal timestamp and action.
		return byTime != 0 ? byTime : String.valueOf(action).compareTo(String.valueOf(other.action));
	}
}
