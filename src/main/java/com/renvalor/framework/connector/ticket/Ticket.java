/*
 * Carries one ticket's fields from the caller to a TicketConnector. JiraTicketConnector reads the
 * project key, assignee, type, summary and description when it builds its request. The getters and
 * setters are plain and do no checking. type starts as Bug until a caller sets it.
 */
package com.renvalor.framework.connector.ticket;

/**
 * A ticket to open in the ticketing tool for an incident.
 */
public class Ticket {

	/** Issue types, named as the ticketing tool names them (the "type" setting). */
	public enum TYPE {
		/**
		 * The constant names are sent verbatim as the issue type, so renaming one changes what the
		 * ticketing tool receives.
		 */
		Bug, Task, Story, Incident
	}

	private String projectKey;
	private String assignedTo;
	private TYPE type = TYPE.Bug;
	private String summary;
	private String description;
	private String appName;

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}

	public TYPE getType() {
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
}
