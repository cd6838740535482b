/*
 * Feeds sample device output to each parser and checks the parsed figures against numbers in the
 * samples. The parser factories are checked first to pick the right class for each top and df
 * layout. The figures checked are header counts, CPU and memory, task rows, df mounts, ps
 * commands, kernel parameter order, Mac top lines, averaged CPU, dmesg stamps, access log lines
 * and Boomi job and atom rows.
 */
package com.renvalor.ycrash.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.BoomiData;
import com.renvalor.ycrash.entity.KernelData;
import com.renvalor.ycrash.entity.accesslog.AccessLog;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.dmesg.DmesgData;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.orchestrator.DeviceReportAnalyzer;
import com.renvalor.ycrash.parser.dmesg.DmesgLinuxParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Device data parsing on output taken on a Linux machine (top -b -n1, df, ps -ef, sysctl) and on
 * the busybox and Windows layouts.
 */
public class DeviceParsingTest {

	/**
	 * Reads a sample as UTF-8 lines from the test resources folder.
	 */
	private static List<String> sample(String name) throws Exception {
		return Files.readAllLines(Paths.get("src/test/resources/ycrash/" + name), StandardCharsets.UTF_8);
	}

	/**
	 * Takes the usage of one CPU type from the first sample's entry. findFirst().get() throws when
	 * that type is missing, which fails the test.
	 */
	private static float usage(TopData topData, CPUType cpuType) {
		return topData.getCpuTypesUsages().get(0).stream().filter(u -> u.getCpuType() == cpuType).findFirst().get().getUsage();
	}

	@Test
	void linuxTopGivesHeaderFiguresAndOneTaskPerRow() throws Exception {
		List<String> top = sample("top.txt");
		// The factory must pick the Unix top parser from the lines alone.
		TopParser parser = TopParserFactory.chooseParser(top);
		assertInstanceOf(TopUnixParser.class, parser);

		List<TopData> topDatas = parser.parse(top);
		assertEquals(1, topDatas.size());
		TopData topData = topDatas.get(0);
		assertEquals(177, topData.getTotalTasks());
		assertEquals(3, topData.getLoadAverages().size());
		assertEquals(100.0f, usage(topData, CPUType.us));
		// "MiB Mem :  24103.9 total" is kept in bytes
		assertEquals(24103.9 * 1024 * 1024, topData.getMemStats().getTotal(), 1024 * 1024);
		// Process rows are counted with a regex: optional spaces, a number, one space, a word,
		// spaces and another number. Every matching line must yield exactly one task.
		long rows = top.stream().filter(l -> l.matches("\\s*\\d+ \\S+\\s+\\d+.*")).count();
		assertEquals(rows, topData.getTopTasks().size());
		TopTask first = topData.getTopTasks().get(0);
		assertEquals(22212, first.getPid());
		assertEquals(TaskType.SLEEPING, first.getTaskType());
		assertEquals("javac", first.getCommand());
		// The timestamp kept is the clock time from the top header line.
		assertEquals("16:02:58", topData.getTimestampString());
	}

	@Test
	void busyboxTopIsChosenByItsVszColumn() throws Exception {
		List<String> top = sample("top-alpine.txt");
		TopParser parser = TopParserFactory.chooseParser(top);
		// The factory picks the busybox parser for this layout.
		assertInstanceOf(TopAlpineUnixParser.class, parser);

		TopData topData = parser.parse(top).get(0);
		assertEquals(96f, usage(topData, CPUType.id));
		assertEquals(289, topData.getTotalTasks());
		// total = used + free
		assertEquals((1962904 + 84836) * 1024.0, topData.getMemStats().getTotal(), 1024);
		TopTask java = topData.getTopTasks().get(0);
		assertEquals(42, java.getPid());
		assertEquals(12f, java.getCpu());
		assertEquals(52f, java.getMem());
		// The command keeps its arguments with the spaces between them.
		assertEquals("java -Xmx512m -jar app.jar", java.getCommand());
	}

	@Test
	void dfRowsCarryUsedAndAvailablePercentages() throws Exception {
		List<String> df = sample("df.txt");
		DiskUsageParser parser = DiskUsageParserFactory.chooseDiskUsageParser(df);
		assertInstanceOf(DiskUsageUnixParser.class, parser);

		List<DFData> dfDatas = parser.parse(df);
		// One DFData is expected for each line after the header.
		assertEquals(df.size() - 1, dfDatas.size());
		DFData root = dfDatas.stream().filter(d -> "/".equals(d.getMountedOn())).findFirst().get();
		assertEquals("/dev/vda", root.getFileSystem());
		assertEquals(23f, root.getUsed());
		assertEquals(77f, root.getAvailable());
		// Used and available are percentages, 23 and 77 summing to 100. The raw total keeps the
		// sample's size figure.
		assertEquals(264212084f, root.getRawTotal());
	}

	@Test
	void dfNameOnItsOwnLineJoinsTheNextLine() throws Exception {
		// The sample is read twice, once to choose the parser and once to parse it.
		List<DFData> dfDatas = DiskUsageParserFactory.chooseDiskUsageParser(sample("df-wrapped.txt")).parse(sample("df-wrapped.txt"));
		assertEquals(1, dfDatas.size());
		assertEquals("/dev/mapper/vg0-very--long--logical--volume--name", dfDatas.get(0).getFileSystem());
		assertEquals("/data", dfDatas.get(0).getMountedOn());
	}

	@Test
	void windowsDisksAreSizedFromFreeSpaceAndSize() throws Exception {
		List<String> disks = sample("df-windows.txt");
		DiskUsageParser parser = DiskUsageParserFactory.chooseDiskUsageParser(disks);
		assertInstanceOf(DiskUsageWindowsParser.class, parser);

		List<DFData> dfDatas = parser.parse(disks);
		// D: has no size and is left out
		assertEquals(1, dfDatas.size());
		assertEquals("C:", dfDatas.get(0).getFileSystem());
		// Used is a percentage worked out from the size and free space of C:.
		assertEquals(80f, dfDatas.get(0).getUsed());
	}

	@Test
	void psMapsEachProcessIdToItsFullCommand() throws Exception {
		PSTable psTable = DeviceReportAnalyzer.parsePS(sample("ps.txt"));
		// One entry per line after the header, keyed by pid as a Long.
		assertEquals(sample("ps.txt").size() - 1, psTable.getPSDatas().size());
		assertEquals("[kthreadd]", psTable.getPSDatas().get(2L).getCommand());
		// A null input gives null rather than an empty table.
		assertNull(DeviceReportAnalyzer.parsePS(null));
	}

	@Test
	void kernelParametersAreKeptInFileOrder() throws Exception {
		KernelData kernel = DeviceReportAnalyzer.parseKernel(sample("kernel.txt"));
		assertNotNull(kernel.getKernelParams());
		assertEquals("x86_64", kernel.getKernelParams().get("kernel.arch"));
		// The first key in iteration order must be the first parameter in the file, so the map has
		// to keep insertion order.
		assertEquals("kernel.acct", kernel.getKernelParams().keySet().iterator().next());
		// There is at most one parameter per line of the file.
		assertTrue(kernel.getKernelParams().size() <= sample("kernel.txt").size());
	}

	@Test
	void macTopReadsLoadAverageAndCpuFromOneLine() throws Exception {
		List<String> top = java.util.Arrays.asList("Processes: 394 total, 3 running, 391 sleeping, 2260 threads",
				"Load Avg: 1.93, 2.15, 2.66  CPU usage: 14.81% user, 52.3% sys, 32.88% idle", "MemRegions: 1 total");
		// The Mac parser is built directly. From three lines it gives one sample with three load
		// averages and user CPU read from the same line as them.
		TopData topData = new TopMacParser().parse(top).get(0);
		assertEquals(3, topData.getLoadAverages().size());
		assertEquals(14.81f, usage(topData, CPUType.us), 0.01f);
	}

	@Test
	void cpuOfOneSampleIsAveragedOverItsProcessorLines() {
		// Two processor lines make one sample and are averaged: us (30+10)/2 = 20, id (60+88)/2 =
		// 74. Overall is 26, which equals both 100 minus 74 and us 20 plus sy (10+2)/2 = 6.
		List<String> top = java.util.Arrays.asList("top - 16:02:58 up 23 min,  0 user,  load average: 1.00, 1.00, 1.00",
				"Tasks:   2 total,   1 running,   1 sleeping,   0 stopped,   0 zombie",
				"%Cpu0  : 30.0 us, 10.0 sy,  0.0 ni, 60.0 id,  0.0 wa,  0.0 hi,  0.0 si,  0.0 st",
				"%Cpu1  : 10.0 us,  2.0 sy,  0.0 ni, 88.0 id,  0.0 wa,  0.0 hi,  0.0 si,  0.0 st",
				"MiB Mem :  24103.9 total,  20328.2 free,   2834.4 used,   1310.8 buff/cache",
				"MiB Swap:      0.0 total,      0.0 free,      0.0 used.  21269.5 avail Mem");
		// The analyzer gets null as its second argument, a printer and a mock request.
		TopAnalysisResult result = TopAnalyzer.analyze(TopParserFactory.chooseParser(top).parse(top), null,
				new ProblemPrinter(Boolean.TRUE), new MockHttpServletRequest());
		assertEquals(20f, result.getCpuStats().stream().filter(u -> u.getCpuType() == CPUType.us).findFirst().get().getUsage(), 0.01f);
		assertEquals(74f, result.getCpuStats().stream().filter(u -> u.getCpuType() == CPUType.id).findFirst().get().getUsage(), 0.01f);
		assertEquals(26f, result.getOverallCPU(), 0.01f);
	}

	@Test
	void dmesgMessageKeepsTheBracketsOfItsOwnText() {
		// Only the leading bracket pair becomes the time stamp, with its inner spaces kept. The
		// space after it and the "[sda]" inside the message stay in the description.
		DmesgData dmesg = new DmesgLinuxParser().parse(List.of("[    2.345678] sd 2:0:0:0: [sda] Attached SCSI disk")).get(0);
		assertEquals("    2.345678", dmesg.getTimeStamp());
		assertEquals(" sd 2:0:0:0: [sda] Attached SCSI disk", dmesg.getDescription());
	}

	@Test
	void combinedAccessLogLineIsReadWithItsBrowserUserAgent() {
		// A combined-format line with a referrer and a browser user agent must give one log line.
		AccessLog log = AccessLogParser.parse(List.of("127.0.0.1 - frank [10/Oct/2000:13:55:36 -0700] \"GET /index.html HTTP/1.0\" 200 2326"
				+ " \"http://www.example.com/start.html\" \"Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0\""));
		assertNotNull(log);
		assertEquals(1, log.getLogLines().size());
	}

	@Test
	void boomiJobsAndAtomsSurviveBlankLinesOrNoJobRows() {
		// The atom lines are a row of eight semicolons, a header and one row whose column at index
		// 8 holds the atom id.
		List<String> atoms = List.of(";;;;;;;;", "c0,c1,c2,c3,c4,c5,c6,c7,atomId,c9", "a0,a1,a2,a3,a4,a5,a6,a7,atom-1,a9");
		List<String> dump = new ArrayList<>(List.of("time,exec,status,c3,c4,processId,process",
				"2025-02-11T09:00:00Z,100,complete,x,y,p1,Orders", "2025-02-11T09:07:00Z,200,fail,x,y,p1,Orders", ""));
		dump.addAll(atoms);
		dump.add("");
		BoomiData boomi = BoomiParser.parse(dump);
		// Two job rows for the same process give two map values of 1.0 each, and the blank lines
		// must not stop parsing.
		assertEquals(List.of(1.0, 1.0), List.copyOf(boomi.getJobReqMap().values()));
		assertEquals("atom-1", boomi.getAtomDetailsList().get(0).get(8));

		// In the second case a job header with no job rows runs straight into the atom lines, and
		// the atom must still be read.
		dump = new ArrayList<>(List.of("time,exec,status"));
		dump.addAll(atoms);
		assertEquals("atom-1", BoomiParser.parse(dump).getAtomDetailsList().get(0).get(8));
	}
}
