/*
 * Drives the GC analysis end to end in three ways: through the web upload, process and report
 * pages, through GCAPIServlet.analyze, and straight through the parser and analysis orchestrators.
 * Expected interval figures are worked out by the test itself from the same log lines with
 * PHASE_LINE, so results are checked against the log's own timestamps rather than fixed numbers.
 * Every test runs with IS_TEST set in TContext and removed afterwards.
 */
package com.renvalor.diamondgc.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.g1.G1Phase;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.diamondgc.reporter.AcuteMemoryLeakHTMLBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.util.TContext;
import com.renvalor.web.WebXmlServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The acute memory leak found over a long log (report page and /analyzeGC's JSON), and
 * each GC phase's interval worked out from the phase's own timestamps.
 */
class AcuteLeakAndPhaseIntervalTest {

	/**
	 * Matches a unified one-line summary tagged exactly gc: group 1 is the uptime in seconds,
	 * group 2 the GC number, group 3 the text between the GC number and the trailing duration.
	 */
	private static final Pattern PHASE_LINE = Pattern.compile("^\\[([0-9.]+)s\\]\\[info\\]\\[gc +\\] GC\\((\\d+)\\) (.*) [0-9.]+ms$");

	@BeforeEach
	void testMode() {
		TContext.getTContext().put(TContext.IS_TEST, Boolean.TRUE);
	}

	@AfterEach
	void clear() {
		TContext.getTContext().remove(TContext.IS_TEST);
	}

	/**
	 * Parallel -Xlog:gc lines over 7 hours: a collection every 2 minutes, a Full GC every 30; the
	 * heap after each GC rises by 4M a collection, or stays at 200M/204M.
	 */
	static String sevenHourLog(boolean rising) {
		StringBuilder log = new StringBuilder("[0.002s][info][gc] Using Parallel\n");
		// Gives 211 collections at uptimes 1 + 120 i seconds, the last at 25201 s, about 7 hours.
		// The check i % 15 == 0 makes every 15th collection, each 30 minutes, a Full GC. When
		// rising, the heap after GC goes 200M, 204M, up to 1040M at i = 210; otherwise it
		// alternates 200M and 204M. Before is after plus 1000M, so every GC frees 1000M.
		for (int i = 0; i <= 210; i++) {
			int after = rising ? 200 + 4 * i : 200 + 4 * (i % 2);
			log.append(String.format("[%d.000s][info][gc] GC(%d) Pause %s %dM->%dM(4096M) 5.000ms%n", 1 + 120 * i, i,
					i % 15 == 0 ? "Full (Ergonomics)" : "Young (Allocation Failure)", after + 1000, after));
		}
		return log.toString();
	}

	@ParameterizedTest
	@ValueSource(booleans = {true, false})
	void heapRisingAfterGCOverSixHoursIsAnAcuteLeakInReportAndJson(boolean rising) throws Exception {
		String log = sevenHourLog(rising);
		// Each parameter run uses its own report timestamp, so the two runs never read each
		// other's report.
		String ts = rising ? "2026-02-09T10-29-01" : "2026-02-09T10-29-02";
		try (WebXmlServer web = new WebXmlServer()) {
			web.upload("/diamondGCUpload", "i29-acute-" + rising + ".log", log.getBytes(StandardCharsets.UTF_8));
			// Processing answers with the relative report URL for the same ts, which the next
			// request opens.
			assertEquals("./diamondgc-report.jsp?ts=" + ts, web.post("/diamondGCProcess", "ts", ts).body());
			String problems = Jsoup.parse(web.get("/diamondgc-report.jsp?ts=" + ts).body()).select("#problems").text();
			assertEquals(rising, problems.contains(AcuteMemoryLeakHTMLBuilder.ACUTE_MEMORY_LEAK_CONTENT), problems);
			// Neither log may raise the plain leak warning, so the acute finding is the only leak
			// reported.
			assertFalse(problems.contains("Memory leak suspected"), problems);
		}

		// The API gets a temp file path holding the log, plus the same lines split on newlines.
		Path file = Files.write(Files.createTempFile("i29-acute", ".log"), log.getBytes(StandardCharsets.UTF_8));
		Object answer = new GCAPIServlet().analyze(file.toString(), "gc.log", new ArrayList<>(Arrays.asList(log.split("\n"))),
				new MockHttpServletRequest("POST", "/analyzeGC"), null, "test", AcceptType.JSON, GCAPIServlet.GC_XML_ROOT_ELEMENT, true);
		JsonObject json = JsonParser.parseString((String) answer).getAsJsonObject();
		// the report's warning icon makes it one of the JSON's warnings
		assertEquals(rising, json.has("warnings") && json.get("warnings").toString().contains(AcuteMemoryLeakHTMLBuilder.ACUTE_MEMORY_LEAK_CONTENT),
				json.toString());
	}

	@Test
	void shenandoahPhaseIntervalsAreTheGapsBetweenThePhaseTimestamps() throws Exception {
		Path log = Paths.get(getClass().getResource("/gc/shenandoah-unified.log").toURI());
		Elements rows;
		try (WebXmlServer web = new WebXmlServer()) {
			web.upload("/diamondGCUpload", "i29-phases.log", Files.readAllBytes(log));
			web.post("/diamondGCProcess", "ts", "2026-02-09T10-29-03");
			rows = Jsoup.parse(web.get("/diamondgc-report.jsp?ts=2026-02-09T10-29-03").body()).select("#gcPhases tr");
		}

		// each phase's first line in each cycle: [uptime] ... GC(n) <phase> [(details)] [sizes] <time>ms
		Map<String, Map<String, Double>> phaseTimes = new LinkedHashMap<>();
		for (String line : Files.readAllLines(log)) {
			Matcher m = PHASE_LINE.matcher(line);
			if (m.find()) {
				// Sizes such as " 30M->30M(61M)" and everything from the first " (" are cut,
				// leaving the bare phase name the report uses as its column heading.
				String phase = m.group(3).replaceAll(" [0-9]+[KMG]->.*", "").replaceAll(" \\(.*", "");
				// putIfAbsent keeps only a phase's first timestamp per GC number, in milliseconds,
				// and the LinkedHashMaps keep log order.
				phaseTimes.computeIfAbsent(phase, k -> new LinkedHashMap<>()).putIfAbsent(m.group(2), Double.parseDouble(m.group(1)) * 1000);
			}
		}
		Element interval = rows.select("tr:has(td:contains(Interval Time))").first();
		Elements phases = rows.first().select("th");
		// The header row has one leading label cell plus one cell per phase, so the counts must
		// differ by one.
		assertEquals(phaseTimes.size() + 1, phases.size());
		for (int i = 1; i < phases.size(); i++) {
			List<Double> at = new ArrayList<>(phaseTimes.get(phases.get(i).text()).values());
			// This is the average gap from the first to the last occurrence. For times 1000, 1500
			// and 2200 ms it gives (2200 - 1000) / 2 = 600 ms.
			double avgMs = (at.get(at.size() - 1) - at.get(0)) / (at.size() - 1);
			assertEquals(io.cyrizo.util.DataFormatter.prettyTime(avgMs, false), interval.select("td").get(i).text(), phases.get(i).text());
		}
	}

	@Test
	void youngGCAdviceReadsTheYoungPhaseInterval() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(getClass().getResource("/gc/g1-unified.log").toURI()));
		GCAnalysisResult result = new DiamondGCAnalysisOrchestrator().orchestrate(new DiamondGCParserOrchestrator().parse(new ArrayList<>(lines)),
				"gc.log", null, null, null);
		GCTimeStats young = result.getJVMHeapStats().getPhasesStats().get(G1Phase.YOUNG_GC);
		List<Long> at = new ArrayList<>();
		for (String line : lines) {
			Matcher m = PHASE_LINE.matcher(line);
			// Only young pauses count, and a young pause tagged Concurrent Start is left out, to
			// match the YOUNG_GC statistics.
			if (m.find() && m.group(3).startsWith("Pause Young") && !m.group(3).contains("Concurrent Start")) {
				at.add(Math.round(Double.parseDouble(m.group(1)) * 1000));
			}
		}
		assertEquals(at.size(), young.getCount());
		// the gaps' sum over their count, in whole ms
		assertEquals((at.get(at.size() - 1) - at.get(0)) / (at.size() - 1), young.getAvgTimeIntervalLong());

		JVMSettingsAnalyzer analyzer = new JVMSettingsAnalyzer();
		analyzer.setHeapStats(result.getJVMHeapStats());
		// el1 is true exactly when the average young interval is below
		// YOUNG_GC_FREQUENCY_THRESHOLD.
		assertEquals(young.getAvgTimeIntervalLong() < JVMSettingsAnalyzer.YOUNG_GC_FREQUENCY_THRESHOLD, analyzer.getYoungGCDecissionPoints(null).el1);
	}
}
