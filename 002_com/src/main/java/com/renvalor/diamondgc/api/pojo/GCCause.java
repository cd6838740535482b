package com.renvalor.diamondgc.api.pojo;

import lombok.Getter;

/**
 * A GC cause and how often it occurred.
 */
@Getter
public class GCCause {
	private final String cause;
	private final int count;

	public GCCause(String cause, int count) {
		this.cause = cause;
		this.count = count;
	}
}
