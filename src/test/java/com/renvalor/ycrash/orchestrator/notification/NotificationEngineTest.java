/*
 * A local HttpServer on an OS-chosen loopback port stores each request body under its path, which
 * shows which webhook was called; a GreenMail server on a free port receives the mail. Each test
 * writes metadata for host web-01 at a fixed timestamp, clears the stored rules with deleteAll,
 * and inserts its own. It then runs NotificationEngine.processIncident and inspects what arrived.
 * Every test posts to its own path, so the shared received map does not mix their results.
 */
package com.renvalor.ycrash.orchestrator.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.renvalor.framework.notification.EmailSenderSMTP;
import com.renvalor.ycrash.dao.YCNotificationLSDAO;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.notification.Channel;
import com.renvalor.ycrash.entity.notification.ChannelType;
import com.renvalor.ycrash.entity.notification.FilterCriteria;
import com.renvalor.ycrash.entity.notification.NotificationEntity;
import com.renvalor.ycrash.storage.StoreMan;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import javax.mail.internet.MimeMessage;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * A notification rule whose filter matches the incident posts the incident to its webhook (a
 * local HTTP receiver) or mails it over the SMTP server mail.xml names (GreenMail); a rule for
 * another app sends nothing.
 */
public class NotificationEngineTest {

	private static HttpServer receiver;
	/**
	 * A concurrent map, because the handler writes on the server's threads while the assertions
	 * read on the test thread.
	 */
	private static final Map<String, String> received = new ConcurrentHashMap<>();

	@BeforeAll
	static void localWebhook() throws Exception {
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", "target/test-uploadDir");
		}
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", exchange -> {
			received.put(exchange.getRequestURI().getPath(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends no response body; close then ends the exchange.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receiver.start();
	}

	@AfterAll
	static void stop() {
		// Stops the receiver after the last test, with no delay.
		receiver.stop(0);
	}

	/** The team the storage files under when a request names none; made when the storage has none yet. */
	static String defaultOU(StoreMan storeMan) {
		String ou = storeMan.defaultOU(null);
		if (ou == null || ou.isEmpty()) {
			new java.io.File(storeMan.rootDir(), "ycrash-test-ou").mkdirs();
			ou = storeMan.defaultOU(null);
		}
		return ou;
	}

	/**
	 * The rule's webhook URL is the local receiver plus a path unique to the rule, so each rule's
	 * call can be told apart.
	 */
	private static NotificationEntity webhookRule(String app, String path) {
		Channel channel = new Channel();
		channel.setChannelType(ChannelType.WEBHOOK);
		channel.setEndPoint("http://127.0.0.1:" + receiver.getAddress().getPort() + path);
		// The criteria fill only the middle slot, with the app name; the other two are null.
		return new NotificationEntity(null, new FilterCriteria(null, app, null), List.of(channel), "true");
	}

	private static MockHttpServletRequest incident() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// The team comes from the default-team lookup, so the incident is filed where the engine's
		// StoreMan looks for it.
		request.setParameter("ou", defaultOU(StoreMan.getInstance(request)));
		request.setParameter("de", "web-01");
		request.setParameter("ts", "2026-12-14T10-15-30");
		StoreMan storeMan = StoreMan.getInstance(request);
		// The metadata names host web-01 and app shop; every test's rules filter on one of these.
		String dir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		storeMan.create(dir + YCrashDataType.META_DATA.fileName(), List.of("hostName=web-01", "appName=shop", "processId=42"));
		return request;
	}

	@Test
	void matchingRulePostsTheIncidentToItsWebhook() {
		MockHttpServletRequest request = incident();

		YCNotificationLSDAO dao = new YCNotificationLSDAO();
		// Clears rules left from earlier tests, so only the rules inserted here can match.
		dao.deleteAll(request);
		dao.insert(webhookRule("shop", "/shop-hook"), request);
		dao.insert(webhookRule("billing", "/billing-hook"), request);

		// processIncident returns the rules it acted on. Only the shop rule matches appName=shop,
		// so the billing path is never requested.
		List<NotificationEntity> sent = NotificationEngine.processIncident(request);

		assertEquals(1, sent.size());
		JSONObject payload = new JSONObject(received.get("/shop-hook"));
		assertEquals("shop", payload.getString("app"));
		assertEquals("web-01", payload.getString("device"));
		assertNull(received.get("/billing-hook"));
		// The payload links to the incident's yc-report.jsp page.
		assertTrue(payload.getString("incidentReportURL").contains("yc-report.jsp"));
	}

	@Test
	void slackPayloadStaysJsonWhenTheAppNameHasABackslash() {
		MockHttpServletRequest request = incident();
		StoreMan storeMan = StoreMan.getInstance(request);
		// The metadata is rewritten with appName shop\eu; the Java literal holds a single
		// backslash.
		storeMan.create(storeMan.computeStorageDir(request, Workflow.RCA) + YCrashDataType.META_DATA.fileName(),
				List.of("hostName=web-01", "appName=shop\\eu"));
		Channel channel = new Channel();
		channel.setChannelType(ChannelType.SLACK);
		channel.setEndPoint("http://127.0.0.1:" + receiver.getAddress().getPort() + "/slack-hook");
		YCNotificationLSDAO dao = new YCNotificationLSDAO();
		dao.deleteAll(request);
		// This rule filters by the host in the first slot, so it matches web-01 whatever the app
		// name is.
		dao.insert(new NotificationEntity(null, new FilterCriteria("web-01", null, null), List.of(channel), "true"), request);

		NotificationEngine.processIncident(request);

		// The body has to parse as JSON, and once parsed the text still holds the single
		// backslash. That means the engine escaped it when building the payload.
		assertTrue(new JSONObject(received.get("/slack-hook")).getString("text").contains("shop\\eu"));
	}

	@Test
	void matchingRuleMailsTheIncident() throws Exception {
		// Port 0 lets the OS pick a free SMTP port, which is read back for mail.xml.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		// mail.xml in uploadDir holds the SMTP host and port in Properties XML form.
		File mailXml = new File(System.getProperty("uploadDir"), "mail.xml");
		try {
			Properties mail = new Properties();
			mail.setProperty("mail.smtp.host", "127.0.0.1");
			mail.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
			try (OutputStream out = new FileOutputStream(mailXml)) {
				mail.storeToXML(out, null);
			}
			// The sender's properties are reset after mail.xml is written, so the next send loads
			// these settings. They are reset again in finally, after the file is deleted, so later
			// tests do not keep this server.
			EmailSenderSMTP.resetProperties();
			MockHttpServletRequest request = incident();
			Channel channel = new Channel();
			channel.setChannelType(ChannelType.EMAIL);
			channel.setEmailAddress("ops@example.org");
			YCNotificationLSDAO dao = new YCNotificationLSDAO();
			dao.deleteAll(request);
			dao.insert(new NotificationEntity(null, new FilterCriteria("web-01", null, null), List.of(channel), "true"), request);

			NotificationEngine.processIncident(request);

			MimeMessage[] mails = smtp.getReceivedMessages();
			// Exactly one message arrives, from the single email rule.
			assertEquals(1, mails.length);
			// The subject is built from the app (shop) and the host (web-01).
			assertEquals("yCrash incident - shop in web-01!", mails[0].getSubject());
		} finally {
			smtp.stop();
			mailXml.delete();
			EmailSenderSMTP.resetProperties();
		}
	}
}
