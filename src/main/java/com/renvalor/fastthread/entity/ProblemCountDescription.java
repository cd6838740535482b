/*
 * Couples a finding's severity, pattern and number, which are fixed at construction, with display
 * texts filled in later through setters. Each text is an independent field and stays null until
 * its own setter runs. getTag derives a label from the pattern rather than storing one.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.framework.entity.Severity;

/**
 * One finding of a report: its severity, the pattern that found it, its reference number and
 * the texts shown inline, in the header, in the detail view, in the API and in the yc header.
 */
public class ProblemCountDescription {

	private Severity severity;
	private Pattern pattern;
	/**
	 * Boxed, so it is null when the constructor receives null.
	 */
	private Integer counter;
	private String description;
	private String headerDescription;
	private String detailedDescription;
	private String apiDescription;
	/**
	 * The setter assigns this field without a this prefix, because its parameter is spelled
	 * yCHeaderDescription and does not shadow the field.
	 */
	private String YCHeaderDescription;
	/**
	 * Starts at zero and is set separately from counter.
	 */
	private int processErrorCounter;

	public ProblemCountDescription(Severity severity, Pattern pattern, Integer counter) {
		this.severity = severity;
		this.pattern = pattern;
		this.counter = counter;
	}

	public Severity getSeverity() {
		return severity;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public Integer getCounter() {
		return counter;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHeaderDescription() {
		return headerDescription;
	}

	public void setHeaderDescription(String headerDescription) {
		this.headerDescription = headerDescription;
	}

	public String getDetailedDescription() {
		return detailedDescription;
	}

	public void setDetailedDescription(String detailedDescription) {
		this.detailedDescription = detailedDescription;
	}

	public String getApiDescription() {
		return apiDescription;
	}

	public void setApiDescription(String apiDescription) {
		this.apiDescription = apiDescription;
	}

	public String getYCHeaderDescription() {
		return YCHeaderDescription;
	}

	public void setYCHeaderDescription(String yCHeaderDescription) {
		YCHeaderDescription = yCHeaderDescription;
	}

	/**
	 * The problem tag of the finding: the action reason of its pattern.
	 */
	public String getTag() {
		// Both the pattern and its action reason are null-checked, so a missing link gives null
		// instead of throwing.
		return pattern != null && pattern.getM3ActionReason() != null ? pattern.getM3ActionReason().getReason() : null;
	}

	public int getProcessErrorCounter() {
		return processErrorCounter;
	}

	public void setProcessErrorCounter(int processErrorCounter) {
		this.processErrorCounter = processErrorCounter;
	}
}
