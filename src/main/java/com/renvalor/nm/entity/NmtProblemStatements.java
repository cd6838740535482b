package com.renvalor.nm.entity;

public class NmtProblemStatements {
	private boolean isProblem;
	private String problemStatement;
	
	public NmtProblemStatements() {
		super();
	}
	/**
	 * The no-arg constructor leaves isProblem false and problemStatement null.
	 */
	public NmtProblemStatements(boolean isProblem, String problemStatement) {
		super();
		this.isProblem = isProblem;
		this.problemStatement = problemStatement;
	}
	/**
	 * @return the isProblem
	 */
	public boolean isProblem() {
		return isProblem;
	}
	/**
	 * @param isProblem the isProblem to set
	 */
	public void setProblem(boolean isProblem) {
		this.isProblem = isProblem;
	}
	/**
	 * @return the problemStatement
	 */
	public String getProblemStatement() {
		return problemStatement;
	}
	/**
	 * @param problemStatement the problemStatement to set
	 */
	public void setProblemStatement(String problemStatement) {
		this.problemStatement = problemStatement;
	}
	
	
}
