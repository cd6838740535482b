/*
 * Mutable totals, all zero until set; Lombok generates a getter and setter per field, so
 * deDuplicatedSize gets getDeDuplicatedSize.
 */
package com.renvalor.diamondgc.entity.g1;

import lombok.Getter;
import lombok.Setter;

/**
 * Totals of a string deduplication statistics block: executions, time (ms), strings inspected and
 * deduplicated, and the bytes (KB) saved.
 */
@Getter
@Setter
public class StringDedupDetail {
	private long execCount;
	private float execTime;
	private long inspectedCount;
	private long deduplicatedCount;
	private float deDuplicatedSize;
	private float deduplicatedPercentage;
}
