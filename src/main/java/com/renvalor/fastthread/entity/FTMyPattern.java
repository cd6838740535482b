/*
 * Holds one saved pattern as a name and a block of stack lines, plus the owning user id. The
 * two-argument constructor leaves the user id null until setUserId is called.
 */
package com.renvalor.fastthread.entity;

/**
 * A user's named stack pattern (row of ft_my_pattern): the stack lines, one a line, that are
 * searched in every dump of that user.
 */
public class FTMyPattern {

	private Integer userId;
	private String name;
	/**
	 * Kept as one string; this class never breaks it into lines.
	 */
	private String stackLines;

	public FTMyPattern() {
	}

	public FTMyPattern(String name, String stackLines) {
		this.name = name;
		this.stackLines = stackLines;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStackLines() {
		return stackLines;
	}

	public void setStackLines(String stackLines) {
		this.stackLines = stackLines;
	}
}
