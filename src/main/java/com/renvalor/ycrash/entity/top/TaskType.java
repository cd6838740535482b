/*
 * Maps between a process state, top's one-letter state code and the word top prints in its tasks
 * summary. toString returns the word, so display code shows "running" rather than RUNNING.
 */
package com.renvalor.ycrash.entity.top;

/**
 * Process states: the one-letter code of top's S column and the word of its "Tasks:" line.
 */
public enum TaskType {
	RUNNING("R", "running"), SLEEPING("S", "sleeping"), STOPPED("T", "stopped"), ZOMBIE("Z", "zombie"),
	UNINTERRUPTIBLE("D", "uninterruptible"), IDLE("I", "idle");

	private final String code;
	private final String text;

	TaskType(String code, String text) {
		this.code = code;
		this.text = text;
	}

	public String code() {
		return code;
	}

	public String text() {
		return text;
	}

	@Override
	public String toString() {
		return text;
	}

	/** "R", "S", "SN", "D<": the first letter decides; unknown codes give null. */
	public static TaskType fromCode(String code) {
		if (code == null || code.isEmpty()) {
			return null;
		}
		// Only the first character counts, and it is upper-cased, so "s", "SN" and "S<" all give
		// SLEEPING. An unlisted letter such as "W" falls through to null.
		String first = code.substring(0, 1).toUpperCase();
		for (TaskType taskType : values()) {
			if (taskType.code.equals(first)) {
				return taskType;
			}
		}
		return null;
	}

	/** "running", "sleeping", "stuck"...: matched on the state word; unknown words give null. */
	public static TaskType fromText(String text) {
		if (text == null) {
			return null;
		}
		for (TaskType taskType : values()) {
			// The input is trimmed and compared ignoring case, so " Zombie" gives ZOMBIE. A
			// partial word such as "run" does not match.
			if (text.trim().equalsIgnoreCase(taskType.text)) {
				return taskType;
			}
		}
		return null;
	}
}
