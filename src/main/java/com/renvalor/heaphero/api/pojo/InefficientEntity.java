/*
 * Row bean for the inefficient summaries, with problem, size and percentage all held as text. The
 * no-argument constructor leaves them null, and the three-argument constructor sets them in that
 * order.
 */
package com.renvalor.heaphero.api.pojo;

/**
 * One row of an inefficient collections/arrays summary: the problem, its size and share.
 */
public class InefficientEntity {

	private String problem;
	private String size;
	private String percentage;

	public InefficientEntity() {
	}

	/**
	 * Size comes before percentage here, the reverse of Entity's constructor.
	 */
	public InefficientEntity(String problem, String size, String percentage) {
		this.problem = problem;
		this.size = size;
		this.percentage = percentage;
	}

	public String getProblem() {
		return problem;
	}

	public void setProblem(String problem) {
		this.problem = problem;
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
