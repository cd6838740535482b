/*
 * Stand-in for the heap engine class com.eat.model.heapproblem.Problem (not served anywhere): a plain data holder with the fields the callers read and write.
 */
package com.eat.model.heapproblem;

public class Problem {

	private String description;
	private Severity severity;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

}

