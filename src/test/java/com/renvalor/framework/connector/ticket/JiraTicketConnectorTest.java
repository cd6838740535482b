/*
 * Stands up a local HTTP server on a free loopback port that plays the issue-creation endpoint. It
 * records each request body and Authorization header in a shared map and answers 201 with a fixed
 * id and key. The settings file is written to the upload directory with that port, then loaded
 * into the static jiraProperties that the factory and the connector read. Teardown stops the
 * server, deletes the file and clears the field.
 */
package com.renvalor.framework.connector.ticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.FileUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * With jira.xml in the upload directory the ticket connector is Jira's, and a ticket is opened on
 * the URL the settings give (a local receiver here).
 */
public class JiraTicketConnectorTest {

	private static HttpServer jira;
	private static final Map<String, String> received = new ConcurrentHashMap<>();

	@BeforeAll
	static void localJira() throws Exception {
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", "target/test-uploadDir");
		}
		// Port 0 lets the system choose a free port, which is read back below to build the url
		// entry.
		jira = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		jira.createContext("/rest/api/2/issue", exchange -> {
			received.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// String.valueOf turns a missing header into "null", so the later startsWith check
			// fails instead of throwing.
			received.put("auth", String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			byte[] reply = "{\"id\":\"10001\",\"key\":\"OPS-1\"}".getBytes(StandardCharsets.UTF_8);
			// The reply is fixed, so its exact length is sent before the body.
			exchange.sendResponseHeaders(201, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		jira.start();
		File root = new File(System.getProperty("uploadDir"));
		root.mkdirs();
		Files.writeString(new File(root, JiraTicketConnector.JIRA_PROPERTIES).toPath(),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
						+ "<entry key=\"url\">http://127.0.0.1:" + jira.getAddress().getPort() + "</entry>\n"
						+ "<entry key=\"user\">ops@example.org</entry>\n<entry key=\"token\">t0ken</entry>\n"
						+ "<entry key=\"project-key\">OPS</entry>\n<entry key=\"type\">Bug</entry>\n</properties>\n");
		// Loaded straight into the static field, since the connector takes its settings from
		// there.
		JiraTicketConnector.jiraProperties = FileUtil.loadProperties(JiraTicketConnector.JIRA_PROPERTIES);
	}

	@AfterAll
	static void stop() {
		jira.stop(0);
		new File(System.getProperty("uploadDir"), JiraTicketConnector.JIRA_PROPERTIES).delete();
		JiraTicketConnector.jiraProperties = null;
	}

	@Test
	void ticketIsOpenedInTheConfiguredProject() {
		// The factory must return the Jira connector now that settings are loaded.
		TicketConnector connector = TicketConnectorFactory.getTicketConnector();
		assertInstanceOf(JiraTicketConnector.class, connector);

		Ticket ticket = new Ticket();
		ticket.setProjectKey(JiraTicketConnector.jiraProperties.getProperty("project-key"));
		// valueOf needs the type entry to match a constant name of Ticket.TYPE exactly, here Bug.
		ticket.setType(Ticket.TYPE.valueOf(JiraTicketConnector.jiraProperties.getProperty("type")));
		ticket.setSummary("shop running on web-01 - had a problem");
		ticket.setDescription("shop running on web-01 - had a problem.");
		// The result of create must include the key the local server replied with.
		assertTrue(connector.create(ticket).contains("OPS-1"));

		// The body captured by the server is checked field by field against the settings and the
		// ticket.
		JSONObject fields = new JSONObject(received.get("body")).getJSONObject("fields");
		assertEquals("OPS", fields.getJSONObject("project").getString("key"));
		assertEquals("Bug", fields.getJSONObject("issuetype").getString("name"));
		assertEquals("shop running on web-01 - had a problem", fields.getString("summary"));
		// Only the Basic scheme is checked, not the encoded credentials.
		assertTrue(received.get("auth").startsWith("Basic "));
	}
}
