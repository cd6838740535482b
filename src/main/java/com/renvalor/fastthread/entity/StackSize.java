/*
 * Maps a line count to a bucket through a chain of thresholds, and prints as the bucket's label.
 */
package com.renvalor.fastthread.entity;

/**
 * Buckets of stack trace length, named by their range.
 */
public enum StackSize {
	LESS_THAN_TEN("< 10 lines"),
	TEN_TO_FIFTY("10 - 50 lines"),
	FIFTY_TO_HUNDRED("50 - 100 lines"),
	HUNDRED_TO_FOUR_HUNDRED("100 - 400 lines"),
	MORE_THAN_FOUR_HUNDRED("400+ lines");

	private final String label;

	private StackSize(String label) {
		this.label = label;
	}

	public static StackSize of(int lines) {
		// Lower bounds are inclusive and upper bounds exclusive up to 100, so 9 gives
		// LESS_THAN_TEN and 10 gives TEN_TO_FIFTY. Zero and negative counts fall in the first
		// bucket.
		if (lines < 10) {
			return LESS_THAN_TEN;
		} else if (lines < 50) {
			return TEN_TO_FIFTY;
		} else if (lines < 100) {
			return FIFTY_TO_HUNDRED;
		} else if (lines <= 400) {
			return HUNDRED_TO_FOUR_HUNDRED;
		}
		return MORE_THAN_FOUR_HUNDRED;
	}

	@Override
	public String toString() {
		return label;
	}
}
