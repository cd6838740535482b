/*
 * Checks that agent check-ins through ApiAuthFilter land in a per-day attendance registry file,
 * and that two readers agree on it. The hosts API lists each device once, and
 * YCReceiverServlet.getDevicesCount counts the same file. Setup fixes LCFilter's host port, which
 * is part of the registry file name. It then deletes the day's registry before any test, since
 * lines from an earlier run would change the count.
 */
package com.renvalor.ycrash.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.framework.servlet.ApiAuthFilter;
import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServlet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/** Agents check in at /yc-attendance (behind ApiAuthFilter); the hosts API and the fin's device count read the day's registry. */
class YCAttendanceServletTest {

	private static final String DAY = "2031-03-07";
	/**
	 * The ts of every check-in and of the fin request; its day part must match DAY and the year,
	 * month and day segments used in registry.
	 */
	private static final String TS = DAY + "T09-30-00";

	@BeforeAll
	static void testMode() throws Exception {
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", "target/test-uploadDir");
		}
		TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
		// set by LCFilter, which stands before ApiAuthFilter, on the container's first request
		LCFilter.setHostPort(LCFilter.computeHostPort(new MockHttpServletRequest()));
		StoreMan storeMan = StoreMan.getInstance(null);
		// Starts from an empty registry, so the count of 2 and the exact file content hold on a
		// reused uploadDir.
		storeMan.delete(registry(storeMan));
	}

	/** The day's registry, as YCReceiverServlet.getDevicesCount reads it. */
	private static String registry(StoreMan storeMan) {
		String sep = storeMan.separator();
		// The path is the storage root, the default team, year, month and day, then the
		// host-port-prefixed registry name; the literal segments follow DAY and must change with
		// it.
		return storeMan.rootDir() + sep + IncidentCaptureTest.defaultOU(storeMan) + sep + "2031" + sep + "03" + sep + "07" + sep
				+ LCFilter.getHostPort() + "-attendance-registry.txt";
	}

	@AfterAll
	static void normalMode() {
		TContext.getTContext().remove(TContext.IS_TEST);
	}

	private static MockHttpServletRequest request(String path) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", path);
		// The Spring mock does not derive the servlet path from the URI, so it is set here
		// explicitly.
		request.setServletPath(path);
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("apiKey", "test-key");
		request.setSession(session);
		request.setParameter("apiKey", "test-key");
		return request;
	}

	private static MockHttpServletResponse send(MockHttpServletRequest request, HttpServlet servlet) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The chain lambda hands the request on to the servlet only when the filter lets it
		// through; a refused check-in never reaches the servlet, and the "true" body stays
		// missing.
		new ApiAuthFilter().doFilter(request, response, (req, res) -> servlet.service(req, res));
		return response;
	}

	@Test
	void twoDevicesCheckingInAreEachListedOnceForTheDay() throws Exception {
		// attendance-host-a checks in twice, to show that a repeat does not add a second entry.
		for (String device : new String[] { "attendance-host-a", "attendance-host-b", "attendance-host-a" }) {
			MockHttpServletRequest checkIn = request("/yc-attendance");
			checkIn.setParameter("de", device);
			checkIn.setParameter("ts", TS);
			assertEquals("true", send(checkIn, new YCAttendanceServlet()).getContentAsString());
		}

		MockHttpServletRequest hosts = new MockHttpServletRequest("POST", "/yc-hosts-api");
		// The hosts API is called without the filter, but carries a session holding the same key.
		hosts.setSession(request("/yc-hosts-api").getSession());
		hosts.setParameter("apiKey", "test-key");
		hosts.setContent(("{\"hosts\":{\"startDate\":\"" + DAY + "\",\"endDate\":\"" + DAY + "\"}}").getBytes());
		MockHttpServletResponse answer = new MockHttpServletResponse();
		new YCHostsAPIServlet().service(hosts, answer);
		JSONArray listed = new JSONObject(answer.getContentAsString()).getJSONObject("hostsResult").getJSONArray("hosts");
		assertEquals(Set.of("attendance-host-a", "attendance-host-b"), new HashSet<>(listed.toList()));

		// the fin counts the devices of the same file, where each device stands once
		MockHttpServletRequest fin = request("/yc-fin");
		fin.setParameter("ts", TS);
		assertEquals(2, YCReceiverServlet.getDevicesCount(fin));
		StoreMan storeMan = StoreMan.getInstance(fin);
		// The registry holds one line per device in first check-in order, with no duplicate for
		// the second check-in of attendance-host-a.
		assertEquals(List.of("attendance-host-a", "attendance-host-b"), storeMan.read(registry(storeMan)));
	}
}
