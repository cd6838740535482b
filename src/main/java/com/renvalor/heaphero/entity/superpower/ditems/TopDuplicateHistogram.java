/*
 * One row of DuplicateItem.topDuplicates, built by HelperUtil; all four values are display text.
 */
package com.renvalor.heaphero.entity.superpower.ditems;

/**
 * One duplicated value: the value, the memory its copies waste, their share and count.
 */
public class TopDuplicateHistogram {

	private String name;
	private String size;
	private String percentage;
	/**
	 * The copy count as text; the per-type row keeps the same kind of count under the name
	 * duplicateCount.
	 */
	private String objects;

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

	public String getObjects() {
		return objects;
	}

	public void setObjects(String objects) {
		this.objects = objects;
	}
}
