/*
 * Holds one reported problem as a level, a free-text description and a tag, each of which can be
 * replaced after construction through its setter.
 */
package com.renvalor.framework.api.pojo;

public class Problem {
	private ProblemLevel level;
	private String description;
	private String tag;
	/**
	 * The first argument becomes the level, and the tag is stored exactly as given.
	 */
	public Problem(ProblemLevel faultLevel, String description,
			String tag) {
		super();
		level = faultLevel;
		this.description = description;

		this.tag = tag;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public ProblemLevel getLevel() {
		return level;
	}
	public void setLevel(ProblemLevel faultLevel) {
		level = faultLevel;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
}
