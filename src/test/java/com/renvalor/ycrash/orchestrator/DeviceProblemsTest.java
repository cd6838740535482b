/*
 * Calls DeviceReportAnalyzer's per-artifact analysers on sample files and checks the problems and
 * warnings each records in its YCrashResult. Every test shares one mock request built in class
 * setup, so each analysis sees the same de and ts parameters. The summaries are counted through
 * buildRCAProblemSummary and buildRCAWarningSummary on the result's RCA report.
 */
package com.renvalor.ycrash.orchestrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.report.NetworkHTMLBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The device problems found as each artifact is received: disk usage against the disk threshold
 * (80%; 90% and more is a danger), lost ping packets, and a process the kernel killed for lack of
 * memory beside kernel errors.
 */
public class DeviceProblemsTest {

	/**
	 * This request is built once in incidentRequest and read by every test, and no test changes
	 * it.
	 */
	private static MockHttpServletRequest request;

	@BeforeAll
	static void incidentRequest() {
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", "target/test-uploadDir");
		}
		request = new MockHttpServletRequest();
		request.setParameter("de", "problem-host");
		request.setParameter("ts", "2026-12-14T12-00-00");
	}

	/**
	 * The sample is read as UTF-8 lines from the test resources folder.
	 */
	private static List<String> sample(String name) throws Exception {
		return Files.readAllLines(Paths.get("src/test/resources/ycrash/" + name), StandardCharsets.UTF_8);
	}

	@Test
	void diskUsageAboveTheThresholdIsReportedBySeverity() throws Exception {
		// df-full.txt gives three mounts. Only "/" carries one report item, while "/logs" has null
		// items rather than an empty list. Across the result there is one problem and one warning.
		YCrashResult result = DeviceReportAnalyzer.analyzeDF(sample("df-full.txt"), request);
		List<DFData> dfDatas = result.getDfDatas();
		assertEquals(3, dfDatas.size());
		assertEquals(1, dfDatas.stream().filter(d -> "/".equals(d.getMountedOn())).findFirst().get().getRcaReportItems().size());
		assertNull(dfDatas.stream().filter(d -> "/logs".equals(d.getMountedOn())).findFirst().get().getRcaReportItems());
		assertEquals(1, result.getRcaReport().buildRCAProblemSummary().size());
		assertEquals(1, result.getRcaReport().buildRCAWarningSummary().size());
	}

	@Test
	void lostPingPacketsAreAProblem() throws Exception {
		YCrashResult result = DeviceReportAnalyzer.analyzePing(sample("ping-loss.txt"), request);
		// Round-trip times are kept as the sample's strings with the unit attached.
		assertEquals(List.of("0.412 ms", "0.388 ms", "0.401 ms"), result.getPing().getTimes());
		assertEquals(1, result.getPing().getRcaReportPingItems().size());
		// The first problem line must state the loss as a percentage with one decimal place.
		assertTrue(result.getRcaReport().buildRCAProblemSummary().get(0).contains("25.0% of ping packets are lost"));
	}

	@Test
	void netstatConnectionsMakeTheNetworkSectionPresent() throws Exception {
		// Parsing netstat.txt must give a result that the network HTML builder treats as having
		// netstat data.
		assertTrue(NetworkHTMLBuilder.isNetStatPresent(DeviceReportAnalyzer.analyzeNetstat(sample("netstat.txt"), request)));
	}

	@Test
	void killedProcessIsAProblemAndKernelErrorsAWarning() throws Exception {
		YCrashResult result = DeviceReportAnalyzer.analyzeDmesg(sample("dmesg-oom.txt"), request);
		// dmesg-oom.txt must give exactly one problem and one warning, and the warning text must
		// state a count of 1.
		assertEquals(1, result.getRcaReport().buildRCAProblemSummary().size());
		assertEquals(1, result.getRcaReport().buildRCAWarningSummary().size());
		assertTrue(result.getRcaReport().buildRCAWarningSummary().get(0).contains("Kernel reported 1 warning"));
	}
}
