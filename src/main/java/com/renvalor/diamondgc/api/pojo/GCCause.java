/*
 * Immutable pair of a cause text and its occurrence count, with Lombok getters only.
 */
package com.renvalor.diamondgc.api.pojo;

import lombok.Getter;

/**
 * A GC cause and how often it occurred.
 */
@Getter
public class GCCause {
	private final String cause;
	private final Long count;

	public GCCause(String cause, Long count) {
		this.cause = cause;
		this.count = count;
	}
}
