/*
 * Pairs one value from each of the two compared incidents for one report cell.
 */
package com.renvalor.ycrash.entity.compare;

/**
 * The same figure of the baseline and the benchmark incident; either may be null.
 */
public class CompareData {

	/**
	 * Typed as Object so that a row can hold any result, such as the whole thread result passed in
	 * by ThreadComparator.
	 */
	private Object baseLineValue;
	private Object benchmarkValue;

	public CompareData(Object baseLineValue, Object benchmarkValue) {
		this.baseLineValue = baseLineValue;
		this.benchmarkValue = benchmarkValue;
	}

	public Object getBaseLineValue() {
		return baseLineValue;
	}

	public Object getBenchmarkValue() {
		return benchmarkValue;
	}
}
