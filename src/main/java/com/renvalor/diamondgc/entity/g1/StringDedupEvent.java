/*
 * Owns one detail object created with it; callers fill it through the returned reference.
 */
package com.renvalor.diamondgc.entity.g1;

/**
 * One string deduplication statistics block of a log.
 */
public class StringDedupEvent {
	private final StringDedupDetail totalExecDetail = new StringDedupDetail();

	public StringDedupDetail getTotalExecDetail() {
		return totalExecDetail;
	}
}
