/*
 * Opens a Jira issue by POSTing a JSON body to the REST API v2 issue endpoint with basic
 * authentication. jiraProperties is read once, when the class loads. create builds the
 * Authorization header from user and token, sends the body from buildJSONRequest through
 * HTTPConnector, and returns Jira's raw reply. Any failure, including an HTTP error status raised
 * by HTTPConnector, is logged and becomes null.
 */
package com.renvalor.framework.connector.ticket;

import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Opens a Jira issue through its REST API. jira.xml (in the upload directory) gives url, user,
 * token, project-key, assigned-to and type.
 */
public class JiraTicketConnector implements TicketConnector {

	private static final Logger s_logger = LogManager.getLogger(JiraTicketConnector.class);

	public static final String JIRA_PROPERTIES = "jira.xml";
	public static final String URL = "url";
	public static final String USER = "user";
	public static final String TOKEN = "token";
	public static final String ISSUE_PATH = "/rest/api/2/issue";
	public static final String CONTENT_TYPE = "application/json";

	/**
	 * Public and static so TicketConnectorFactory can check whether the file was found. Editing
	 * the file later does not change this already loaded value.
	 */
	public static Properties jiraProperties = FileUtil.loadProperties(JIRA_PROPERTIES);

	@Override
	public String create(Ticket ticket) {
		try {
			Map<String, String> headers = new HashMap<>();
			String credentials = jiraProperties.getProperty(USER) + ":" + jiraProperties.getProperty(TOKEN);
			// Basic authentication is the Base64 encoding of "user:token" in UTF-8.
			headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			String response = HTTPConnector.postRequest(jiraProperties.getProperty(URL) + ISSUE_PATH, buildJSONRequest(ticket),
					CONTENT_TYPE, headers);
			s_logger.info("Jira API response: " + response);
			return response;
		} catch (Exception e) {
			s_logger.error("Failed to create Jira ticket: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static String buildJSONRequest(Ticket ticket) {
		JSONObject fields = new JSONObject();
		fields.put("project", new JSONObject().put("key", ticket.getProjectKey()));
		fields.put("summary", ticket.getSummary());
		fields.put("description", ticket.getDescription());
		// The enum constant's name is sent as the issue type, for example TYPE.Task gives
		// {"name":"Task"}, so the constants must match the issue type names of the Jira project.
		fields.put("issuetype", new JSONObject().put("name", ticket.getType().name()));
		// The assignee field is left out whenever StringUtil.isValid rejects the value.
		if (StringUtil.isValid(ticket.getAssignedTo())) {
			fields.put("assignee", new JSONObject().put("name", ticket.getAssignedTo()));
		}
		// Gives
		// {"fields":{"project":{"key":...},"summary":...,"description":...,"issuetype":{"name":...}}}.
		// org.json drops a key whose value is null, so a null summary or description is omitted
		// rather than sent as null.
		return new JSONObject().put("fields", fields).toString();
	}
}
