/*
 * Chooses an implementation by reading the static properties of each connector. Reading those
 * fields triggers class initialisation, which is when jira.xml and snow.xml are loaded.
 */
package com.renvalor.framework.connector.ticket;

/**
 * The configured ticketing tool: Jira when jira.xml is present, else ServiceNow when snow.xml
 * names its API endpoint, else none (null).
 */
public class TicketConnectorFactory {

	public static TicketConnector getTicketConnector() {
		// Jira wins whenever jira.xml was loaded, even if the file lacks url, user or token.
		if (JiraTicketConnector.jiraProperties != null) {
			return new JiraTicketConnector();
		}
		if (SnowTicketConnector.snowProperties != null
				&& SnowTicketConnector.snowProperties.getProperty(SnowTicketConnector.API_END_POINT) != null) {
			return new SnowTicketConnector();
		}
		return null;
	}
}
