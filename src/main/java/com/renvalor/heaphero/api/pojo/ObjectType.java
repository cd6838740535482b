/*
 * Row bean for the largeObjects list of HeapHeroJSONResponse. Name, size, share and problem are
 * all text, and with only the implicit constructor each starts null until its setter runs.
 */
package com.renvalor.heaphero.api.pojo;

/**
 * A large object of the API answer and the problem it shows, if any.
 */
public class ObjectType {

	private String name;
	private String size;
	private String percentage;
	/**
	 * Stays null when no problem is set.
	 */
	private String problem;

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

	public String getProblem() {
		return problem;
	}

	public void setProblem(String problem) {
		this.problem = problem;
	}
}
