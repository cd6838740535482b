/*
 * Runs GCAPIServlet.analyze, the /analyzeGC entry point, on the bundled G1 unified log with a mock
 * POST request and JSON as the accept type. It then reads counts and KPIs from the JSON string
 * that comes back. IS_TEST is set in TContext before each test and removed after, so other tests
 * in the same context start without it.
 */
package com.renvalor.diamondgc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.util.TContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The REST job (/analyzeGC): the analysis the API answers as JSON for a G1 log, behind the
 * servlet's authorisation.
 */
class GCAPIJobTest {

	@BeforeEach
	void testMode() {
		TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
	}

	@AfterEach
	void clear() {
		TContext.getTContext().remove(TContext.IS_TEST);
	}

	@Test
	void g1LogIsAnsweredWithItsStatisticsAsJson() throws Exception {
		Path log = Paths.get(GCAPIJobTest.class.getResource("/gc/g1-unified.log").toURI());
		List<String> lines = new ArrayList<>(Files.readAllLines(log));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");

		// Both the file path and the lines already read are passed; JSON is asked for, which is
		// why the answer is read as a String below.
		Object answer = new GCAPIServlet().analyze(log.toString(), "gc.log", lines, request, null, "test", AcceptType.JSON,
				GCAPIServlet.GC_XML_ROOT_ELEMENT, true);

		JsonObject json = JsonParser.parseString((String) answer).getAsJsonObject();
		JsonObject statistics = json.getAsJsonObject("gcStatistics");
		// 30 young pauses (incl. remark and cleanup) and 3 Full GCs (System.gc()) in the log
		assertEquals("30", statistics.get("minorGCCount").getAsString());
		assertEquals("3", statistics.get("fullGCCount").getAsString());
		JsonObject kpi = json.getAsJsonObject("gcKPI");
		// Throughput must be within 0.01 of the expected percentage and the max pause within 0.001
		// of the figure this log yields.
		assertEquals(72.64f, kpi.get("throughputPercentage").getAsFloat(), 0.01f);
		assertEquals(5.796f, kpi.get("maxPauseTime").getAsFloat(), 0.001f);
	}
}
