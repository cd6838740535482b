/*
 * Stands up a local HTTP server as the agent and writes a monitoring-tools config naming its port.
 * It then posts alerts from several sources to AlertReceiverServlet, which must forward capture
 * actions to that server. Setup switches test mode off, and stop removes the config file and
 * resets the loader so later classes do not see this port. The remaining tests call the source
 * transformers directly, with no network.
 */
package com.renvalor.ycrash.api.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.MonitoringToolsLoader;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.action.ActionRequest;
import com.renvalor.ycrash.orchestrator.alert.DynatraceAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.PrometheusAlertSourceTransformer;
import com.renvalor.ycrash.orchestrator.alert.ZabbixAlertSourceTransformer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Alerts of monitoring tools turned into capture actions that reach the agent's Action API (a
 * local HTTP receiver named in monitoring-tools.json), and the rules of the transformers.
 */
public class AlertReceiverServletTest {

	/**
	 * Bound to port 0, so the system picks a free port; it is read back through
	 * getAddress().getPort() for the config and for the endpoint check.
	 */
	private static HttpServer agent;
	/**
	 * Written on the server's handler threads and read on the test thread, hence a copy-on-write
	 * list.
	 */
	private static final List<String> actionsReceived = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void localAgent() throws Exception {
		agent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		agent.createContext("/action", exchange -> {
			actionsReceived.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Answers every action with code 0 and success; the body length is sent with the
			// headers before the body is written.
			byte[] reply = "{\"code\":0,\"msg\":\"success\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		agent.start();
		// outside test mode the receiver calls the Action API
		TContext.getTContext().remove(TContext.IS_TEST);
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", "target/test-uploadDir");
		}
		File root = new File(System.getProperty("uploadDir"));
		root.mkdirs();
		// The config carries the agent port and protocol from which the receiver builds the action
		// endpoint.
		Files.writeString(new File(root, MonitoringToolsLoader.MONITORING_INTEG_CONFIG).toPath(),
				"{\"ycAgentPort\":\"" + agent.getAddress().getPort() + "\",\"protocol\":\"http\"}");
		// Drops any config the loader already holds, so the file just written is the one used.
		MonitoringToolsLoader.reset();
	}

	@AfterAll
	static void stop() {
		agent.stop(0);
		new File(System.getProperty("uploadDir"), MonitoringToolsLoader.MONITORING_INTEG_CONFIG).delete();
		MonitoringToolsLoader.reset();
	}

	private static MockHttpServletResponse post(String source, String payload) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/alert-receiver");
		request.setParameter("source", source);
		// The source parameter picks the transformer; both PROMETHEUS and grafana are accepted as
		// written.
		request.setParameter("apiKey", "ou@test-key");
		request.setContentType("application/json");
		request.setContent(payload.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new AlertReceiverServlet().doPost(request, response);
		return response;
	}

	private static String alert(String status, String alertName, String summary) {
		return "{\"status\":\"" + status + "\",\"labels\":{\"alertname\":\"" + alertName
				+ "\",\"instance\":\"127.0.0.1:9100\"},\"annotations\":{\"summary\":\"" + summary + "\"}}";
	}

	@Test
	void prometheusAndGrafanaAlertsReachTheAgentAsCaptureActions() throws Exception {
		actionsReceived.clear();
		post("PROMETHEUS", "{\"alerts\":[" + alert("firing", "HighCpu", "CPU above 90%") + "]}");
		post("grafana", "{\"status\":\"firing\",\"alerts\":[" + alert("firing", "HeapFull", "Memory of the JVM is full") + "]}");

		// The count is checked right after the posts with no waiting, so each post is expected to
		// deliver its action before returning.
		assertEquals(2, actionsReceived.size());
		JSONObject prometheusAction = new JSONObject(actionsReceived.get(0));
		assertEquals("capture PROCESS_HIGH_CPU", prometheusAction.getJSONArray("actions").getString(0));
		assertEquals("http://127.0.0.1:" + agent.getAddress().getPort() + "/action", prometheusAction.getString("endpoint"));
		assertEquals("capture PROCESS_HIGH_MEMORY", new JSONObject(actionsReceived.get(1)).getJSONArray("actions").getString(0));
	}

	@Test
	void resolvedAlertsCancelFiringOnesOfTheSameNameAndHost() {
		// A firing and a resolved alert with the same alertname and instance cancel out, leaving
		// no action.
		String payload = "{\"alerts\":[" + alert("firing", "HighCpu", "cpu") + "," + alert("resolved", "HighCpu", "cpu") + "]}";
		assertTrue(new PrometheusAlertSourceTransformer().buildActionRequest(null, List.of(payload)).isEmpty());
	}

	@Test
	void oneActionPerOpenProblemHost() {
		String open = "{\"State\":\"OPEN\",\"ProblemTitle\":\"High CPU usage\",\"ImpactedEntities\":[{\"type\":\"HOST\",\"name\":\"10.0.0.5\"},{\"type\":\"HOST\",\"name\":\"10.0.0.6\"}]}";
		List<ActionRequest> actions = new DynatraceAlertSourceTransformer().buildActionRequest(null, List.of(open));
		// Two HOST entities of one OPEN problem give two actions in entity order, the second one
		// aimed at 10.0.0.6.
		assertEquals(2, actions.size());
		assertTrue(actions.get(1).getEndpoint().startsWith("http://10.0.0.6:"));
		// The same problem in RESOLVED state gives no action.
		assertTrue(new DynatraceAlertSourceTransformer().buildActionRequest(null, List.of(open.replace("OPEN", "RESOLVED"))).isEmpty());

		String recovered = "{\"host\":\"10.0.0.5\",\"event_name\":\"Memory low\",\"event_value\":\"0\"}";
		// An event_value of 0 gives no action; the same event with 1 gives a memory capture.
		assertTrue(new ZabbixAlertSourceTransformer().buildActionRequest(null, List.of(recovered)).isEmpty());
		assertEquals("capture PROCESS_HIGH_MEMORY", new ZabbixAlertSourceTransformer()
				.buildActionRequest(null, List.of(recovered.replace("\"0\"", "\"1\""))).get(0).getActions().get(0));
	}
}
