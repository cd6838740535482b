/*
 * One row of a duplicates section's per-type histogram, held in DuplicateItem.typeHistogram; every
 * value is display text.
 */
package com.renvalor.heaphero.entity.superpower.ditems;

/**
 * The duplicates of one type: memory wasted, share and how many copies.
 */
public class DuplicateTypeHistogram {

	private String name;
	/**
	 * Size and percentage are strings, so ordering rows by them needs parsing first.
	 */
	private String size;
	private String percentage;
	private String duplicateCount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getPercentage() {
		return percentage;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}

	public String getDuplicateCount() {
		return duplicateCount;
	}

	public void setDuplicateCount(String duplicateCount) {
		this.duplicateCount = duplicateCount;
	}
}
