/*
 * One row of InefficientItem.topInefficient; every value is display text.
 */
package com.renvalor.heaphero.entity.superpower.iitems;

/**
 * Inefficient containers of one class and kind: description, memory wasted and share.
 */
public class TopInefficientHistogram {

	/**
	 * The row's label; unlike the duplicate rows, this row has no count field.
	 */
	private String name;
	private String size;
	private String percentage;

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
}
