/*
 * Mutable row bean with primitive fields: count and size are long, and percentage is a float. A
 * row that is built and never filled reads as zeros rather than null, and percentage carries float
 * rounding.
 */
package com.renvalor.heaphero.entity;

/**
 * One row of a class histogram: class name, object count, size (KB) and share of the total.
 */
public class ObjectStatistics {

	private String className;
	private long count;
	private long size;
	/**
	 * A float keeps about seven significant digits.
	 */
	private float percentage;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public float getPercentage() {
		return percentage;
	}

	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}
}
