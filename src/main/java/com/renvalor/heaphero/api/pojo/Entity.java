/*
 * Generic row shared by several summaries. All four columns are text, and the no-argument
 * constructor leaves them null for setters to fill.
 */
package com.renvalor.heaphero.api.pojo;

/**
 * One row of an API summary: the value or class, its share, size and count.
 */
public class Entity {

	private String name;
	private String percentage;
	private String size;
	private String count;

	public Entity() {
	}

	/**
	 * Takes its arguments in the order name, percentage, size, count. This differs from the
	 * size-then-percentage order of InefficientEntity's constructor.
	 */
	public Entity(String name, String percentage, String size, String count) {
		this.name = name;
		this.percentage = percentage;
		this.size = size;
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPercentage() {
		return percentage;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
}
