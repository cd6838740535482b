/*
 * Immutable bucket whose bounds are preformatted texts while the count stays an int.
 * GCDurationSummary.addGroup accepts these.
 */
package com.renvalor.diamondgc.api.pojo;

import lombok.Getter;

/**
 * One bucket of the GC duration summary: duration range (seconds) and event count.
 */
@Getter
public class Group {
	private final String start;
	private final String end;
	private final int numberOfGCs;

	public Group(String start, String end, int numberOfGCs) {
		this.start = start;
		this.end = end;
		this.numberOfGCs = numberOfGCs;
	}
}
