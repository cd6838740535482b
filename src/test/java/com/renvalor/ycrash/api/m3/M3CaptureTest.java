/*
 * Runs the M3 path in test mode against the file storage. Top output goes to M3ReceiverServlet.
 * M3FinServlet then turns it into top metrics for one monitored pid, stored under the app token
 * and the default team, and the DAO reads them back for the same ts. A second test calls
 * M3FinServlet.filterActions directly.
 */
package com.renvalor.ycrash.api.m3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.TContext;
import com.renvalor.ycrash.dao.m3.M3DataDAOFactory;
import com.renvalor.ycrash.entity.m3.TopMetrics;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * M3: top output received for a monitored process, then the M3 fin call, stores the process's CPU
 * and memory as top metrics, which read back for the app.
 */
public class M3CaptureTest {

	/**
	 * Used by the receiver call, the fin call and the metrics query; a different ts in the query
	 * would find no rows.
	 */
	private static final String TS = "2026-12-14T11-20-00";

	@BeforeAll
	static void testMode() {
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", "target/test-uploadDir");
		}
		TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
		// the receivers file under the default team
		defaultOU(com.renvalor.ycrash.storage.StoreMan.getInstance(new MockHttpServletRequest()));
	}

	/** The team the storage files under when a request names none; made when the storage has none yet. */
	static String defaultOU(com.renvalor.ycrash.storage.StoreMan storeMan) {
		String ou = storeMan.defaultOU(null);
		if (ou == null || ou.isEmpty()) {
			new java.io.File(storeMan.rootDir(), "ycrash-test-ou").mkdirs();
			ou = storeMan.defaultOU(null);
		}
		return ou;
	}


	@AfterAll
	static void normalMode() {
		TContext.getTContext().remove(TContext.IS_TEST);
	}

	private static MockHttpServletRequest request(String uri) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
		request.setParameter("apiKey", "TEST_API_KEY_PLACEHOLDER");
		// the key of the signed-in session, as the program's own in-process calls carry it
		request.getSession().setAttribute("apiKey", "TEST_API_KEY_PLACEHOLDER");
		request.setParameter("de", "m3-host");
		request.setParameter("ts", TS);
		return request;
	}

	@Test
	void topOfAMonitoredProcessIsStoredAsTopMetrics() throws Exception {
		MockHttpServletRequest top = request("/m3-receiver");
		top.setParameter("dt", "top");
		top.setContent(Files.readAllBytes(Paths.get("src/test/resources/ycrash/top.txt")));
		// doProcess is called directly, so no filter runs before the receiver.
		new M3ReceiverServlet().doProcess(top, new MockHttpServletResponse());

		MockHttpServletRequest fin = request("/m3-fin");
		// pids names the monitored process, and m3apptoken names the app under which the metrics
		// are filed and later queried.
		fin.setParameter("pids", "21639");
		fin.setParameter("m3apptoken", "m3-shop");
		fin.setParameter("cpuCount", "8");
		fin.setParameter("timezoneID", java.util.Base64.getEncoder().encodeToString("UTC".getBytes()));
		MockHttpServletResponse finResponse = new MockHttpServletResponse();
		new M3FinServlet().doPost(fin, finResponse);
		assertTrue(finResponse.getContentAsString().contains("actions"), finResponse.getContentAsString());

		String ou = defaultOU(com.renvalor.ycrash.storage.StoreMan.getInstance(fin));
		// The query needs the app token, the team, the ts and the same time zone text that the fin
		// call sent encoded.
		List<TopMetrics> metrics = M3DataDAOFactory.getTopMetricInstance().selectAllByDurationAndAppNameAndOrg("m3-shop", ou, TS, "UTC");
		assertTrue(!metrics.isEmpty());
		assertEquals("m3-host", metrics.get(0).getHost());
		assertEquals(21639, metrics.get(0).getProcessId());
		// Worked number: the expected CPU divides 200 by the cpuCount of 8 sent to fin, giving 25
		// within 0.01.
		assertEquals(200.0 / 8, metrics.get(0).getCpu(), 0.01);
	}

	@Test
	void onlyTheActionOfTheMonitoredProcessIsKept() {
		MockHttpServletRequest fin = request("/m3-fin");
		fin.setParameter("pids", "12");
		java.util.Map<String, java.util.Set<String>> tags = new java.util.TreeMap<>();
		tags.put("123", new java.util.TreeSet<>(java.util.Arrays.asList("GC")));
		java.util.Set<String> actions = new java.util.TreeSet<>(java.util.Arrays.asList("capture 123"));
		// Only pid 12 is monitored, so the capture action for 123 is dropped even though 123 has a
		// tag, and nothing is left.
		assertTrue(M3FinServlet.filterActions(fin, actions, tags).isEmpty());
	}
}
