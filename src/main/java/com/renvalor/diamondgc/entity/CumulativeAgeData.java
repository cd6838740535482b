/*
 * Accumulates per-age tenuring figures by adding each sample to running sums and dividing by the
 * sample count when an average is read.
 */
package com.renvalor.diamondgc.entity;

/**
 * Across all tenuring distributions of a log, for one age: how often it was printed, its average
 * size and its average cumulative size up to that age (KB).
 */
public class CumulativeAgeData {
	private int collectionCount;
	private long totalSizeInKb;
	private long totalCumulativeToSizeInKb;

	public void add(long sizeInKb, long cumulativeToSizeInKb) {
		collectionCount++;
		totalSizeInKb += sizeInKb;
		totalCumulativeToSizeInKb += cumulativeToSizeInKb;
	}

	public int getCollectionCount() {
		return collectionCount;
	}

	public float getAvgSizeInKb() {
		// Zero before any add; e.g. add(100, 300) then add(200, 500) gives averages of 150 and
		// 400.
		return collectionCount == 0 ? 0 : (float) totalSizeInKb / collectionCount;
	}

	public float getAvgCumulativeToSizeInKb() {
		return collectionCount == 0 ? 0 : (float) totalCumulativeToSizeInKb / collectionCount;
	}
}
