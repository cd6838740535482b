/*
 * Turns the raw text of device artifacts into parsed data on a YCrashResult and adds any problems
 * found to that result's ProblemPrinter. The public analyze methods take lines just received and
 * create a fresh result with its own printer; they look up ps data or the process id in the
 * request's RCA folder. The do methods read each artifact file from a folder path, skip a missing
 * file and share the caller's printer, so several analyses collect into one report.
 * processDeviceArtifacts runs the do methods only for sections the result still lacks. Each step
 * catches and logs its own exceptions, so one bad artifact leaves the other sections intact.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.analyzer.DFAnalyzer;
import com.renvalor.ycrash.analyzer.NetstatAnalyzer;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.analyzer.VMStatAnalyzer;
import com.renvalor.ycrash.entity.KernelData;
import com.renvalor.ycrash.entity.PingData;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.dmesg.DmesgData;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.ps.PSData;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.parser.DiskUsageParser;
import com.renvalor.ycrash.parser.DiskUsageParserFactory;
import com.renvalor.ycrash.parser.NetstatParser;
import com.renvalor.ycrash.parser.TopParserFactory;
import com.renvalor.ycrash.parser.dmesg.DmesgParser;
import com.renvalor.ycrash.parser.dmesg.DmesgParserFactory;
import com.renvalor.ycrash.parser.vmstat.VMStatParser;
import com.renvalor.ycrash.parser.vmstat.VMStatParserFactory;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses and analyses the device artifacts of an incident (top, ps, df, vmstat, netstat, ping,
 * dmesg, kernel): either one artifact as it is received, or all of them from the incident folder
 * when the report is built.
 */
public class DeviceReportAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(DeviceReportAnalyzer.class);

	/**
	 * HTML appended after the packet-loss sentence. It starts with a space and ends with a period,
	 * so it can be joined straight onto the text.
	 */
	public static final String PING_LEARN_MORE = " <a class=\"hyperlink underline\" href=\"https://blog.diagtool.example/tcp-ip-network-errors\" target=\"_blank\"><u>Learn More</u></a>.";

	/** "time=0.031 ms", "time<1ms", "time=12ms" */
	private static final Pattern PING_TIME = Pattern.compile("time[=<]([0-9.]+)\\s*ms");
	/** "5 packets transmitted, 4 received, 20% packet loss", "Lost = 1 (25% loss)" */
	private static final Pattern PING_LOSS = Pattern.compile("([0-9.]+)% (packet )?loss");
	/**
	 * The text ping prints for a lost echo. A line with it but no time adds a null entry, which
	 * keeps the gap in the time series.
	 */
	private static final String PING_TIMED_OUT = "Request timed out";

	/**
	 * Matched case-sensitively against each dmesg description; any one of them sets the OOM flag.
	 */
	private static final String[] DMESG_OOM_MARKERS = { "Out of memory", "oom-killer", "Killed process" };
	/**
	 * Matched against the lower-cased description, so "ERROR" and "Failed" count too.
	 */
	private static final String[] DMESG_WARNING_MARKERS = { "error", "warn", "fail" };

	// ---------------------------------------------------------------------------------------
	// One artifact as received (YCrashDataType.processDeviceArtifacts)
	// ---------------------------------------------------------------------------------------

	public static YCrashResult analyzeTop(List<String> rawDumpLines, HttpServletRequest request) {
		YCrashResult result = newResult();
		try {
			// Only top's lines are passed in, so ps rows come from the RCA folder of the incident
			// the request names. A missing or unreadable ps file makes psTable null, and that null
			// is passed on as it is.
			PSTable psTable = readPSTable(request, Workflow.RCA);
			analyzeTop(result, rawDumpLines, psTable, request);
		} catch (Exception e) {
			s_logger.error("Failed to analyze top: " + ExceptionUtil.getDetails(e));
		}
		return result;
	}

	public static YCrashResult analyzeDF(List<String> rawDumpLines, HttpServletRequest request) {
		YCrashResult result = newResult();
		analyzeDF(result, rawDumpLines, request);
		return result;
	}

	public static YCrashResult analyzeNetstat(List<String> rawDumpLines, HttpServletRequest request) {
		YCrashResult result = newResult();
		// The process id is read from the RCA folder's metadata. It is null when there is none,
		// and NetstatParser receives it either way.
		analyzeNetstat(result, rawDumpLines, processId(request, Workflow.RCA), request);
		return result;
	}

	public static YCrashResult analyzePing(List<String> rawDumpLines, HttpServletRequest request) {
		YCrashResult result = newResult();
		analyzePing(result, rawDumpLines, request);
		return result;
	}

	public static YCrashResult analyzeDmesg(List<String> rawDumpLines, HttpServletRequest request) {
		YCrashResult result = newResult();
		analyzeDmesg(result, rawDumpLines, request);
		return result;
	}

	// ---------------------------------------------------------------------------------------
	// From the incident folder (report building)
	// ---------------------------------------------------------------------------------------

	/** Top analysis of the incident the request names, in the given workflow (M3 uses its own folder). */
	public static YCrashResult doTopAnalysis(HttpServletRequest request, Workflow workflow) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			// The folder depends on the workflow, so the same request can be analysed from
			// different folders.
			String dirPath = storeMan.computeStorageDir(request, workflow).toString();
			YCrashResult result = newResult();
			result.setStoragePath(dirPath);
			doTopAnalysis(result, result.getRcaReport(), dirPath, request);
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to do top analysis: " + ExceptionUtil.getDetails(e));
		}
		// The inner doTopAnalysis catches its own failures, so null here means only that the store
		// or folder could not be resolved.
		return null;
	}

	public static void doTopAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath,
			HttpServletRequest request) {
		try {
			List<String> content = readArtifact(request, dirPath, YCrashDataType.TOP);
			// With no top file there is no top section; ps is never analysed on its own.
			if (content == null) {
				return;
			}
			// ps is optional: a missing file makes parsePS return null.
			PSTable psTable = parsePS(readArtifact(request, dirPath, YCrashDataType.PS));
			// The parser is chosen from the content itself, so top output in different formats
			// goes through this one call.
			List<TopData> topDatas = TopParserFactory.chooseParser(content).parse(content);
			result.setTopResult(TopAnalyzer.analyze(topDatas, psTable, rcaReport, request));
		} catch (Exception e) {
			s_logger.error("Failed to do top analysis: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void doDFAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath,
			HttpServletRequest request) {
		try {
			List<String> content = readArtifact(request, dirPath, YCrashDataType.DF);
			if (content != null) {
				// The private analyzeDF adds disk items to the shared printer and stores the df
				// rows on the result.
				analyzeDF(result, rcaReport, content, request);
			}
		} catch (Exception e) {
			s_logger.error("Failed to do df analysis: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void doVMStatAnalysis(StoreMan storeMan, YCrashResult result, String dirPath) {
		try {
			// Unlike the other do methods, this one takes StoreMan directly and no printer, so
			// vmstat adds no report items here.
			String path = dirPath + YCrashDataType.VMSTAT.fileName();
			if (!storeMan.doesFileExist(path)) {
				return;
			}
			List<String> content = storeMan.read(path);
			VMStatParser parser = VMStatParserFactory.chooseParser(content);
			// A null parser means the content matched no known vmstat format, and the artifact is
			// skipped without logging.
			if (parser == null) {
				return;
			}
			VMStatData vmStatData = parser.parse(content);
			if (vmStatData != null) {
				result.setVmStatResult(VMStatAnalyzer.analyze(vmStatData));
			}
		} catch (Exception e) {
			s_logger.error("Failed to do vmstat analysis: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void doNetstatAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath,
			HttpServletRequest request) {
		try {
			List<String> content = readArtifact(request, dirPath, YCrashDataType.NETSTAT);
			if (content != null) {
				// The pid comes from the metadata of this same folder, not from the workflow
				// lookup used for a netstat just received.
				result.setNetstatResult(NetstatAnalyzer.analyze(NetstatParser.parse(content, processId(request, dirPath)),
						rcaReport, request));
			}
			// ping is read and analysed even when there is no netstat file, and its items go into
			// the same printer.
			List<String> ping = readArtifact(request, dirPath, YCrashDataType.PING);
			if (ping != null) {
				analyzePing(result, rcaReport, ping, request);
			}
		} catch (Exception e) {
			s_logger.error("Failed to do netstat analysis: " + ExceptionUtil.getDetails(e));
		}
	}

	/** Kernel parameters (kernel.txt) and the kernel ring buffer (dmesg.txt). */
	public static void doKernelAnalysis(YCrashResult result, ProblemPrinter rcaReport, String dirPath,
			HttpServletRequest request) {
		try {
			List<String> kernel = readArtifact(request, dirPath, YCrashDataType.KERNEL);
			if (kernel != null) {
				result.setKernel(parseKernel(kernel));
			}
			List<String> dmesg = readArtifact(request, dirPath, YCrashDataType.DMESG);
			// dmesg is analysed whether or not the kernel file exists.
			if (dmesg != null) {
				analyzeDmesg(result, rcaReport, dmesg, request);
			}
		} catch (Exception e) {
			s_logger.error("Failed to do kernel analysis: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Rebuilds the device problems of an incident whose device-rca.txt is absent (reports of
	 * incidents received before that file was written).
	 */
	public static void processDeviceArtifacts(HttpServletRequest request, YCrashResult ycResult) {
		try {
			if (ycResult.getRcaReport() == null) {
				// A result loaded without a printer gets one here, so the do methods below always
				// have a printer to add items to.
				ycResult.setRcaReport(new ProblemPrinter(Boolean.TRUE));
			}
			ProblemPrinter rcaReport = ycResult.getRcaReport();
			StoreMan storeMan = StoreMan.getInstance(request);
			// Always the RCA folder, whatever workflow produced the result.
			String dirPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			// Each section is rebuilt only while it is missing, so a second call does not analyse
			// sections that are already present.
			if (ycResult.getTopResult() == null) {
				doTopAnalysis(ycResult, rcaReport, dirPath, request);
			}
			if (ycResult.getDfDatas() == null) {
				doDFAnalysis(ycResult, rcaReport, dirPath, request);
			}
			if (ycResult.getNetstatResult() == null) {
				doNetstatAnalysis(ycResult, rcaReport, dirPath, request);
			}
			// getDmesg guards both the kernel and the dmesg reads, so a result that already has
			// dmesg text re-reads neither.
			if (ycResult.getDmesg() == null) {
				doKernelAnalysis(ycResult, rcaReport, dirPath, request);
			}
		} catch (Exception e) {
			s_logger.error("Failed to process device artifacts: " + ExceptionUtil.getDetails(e));
		}
	}

	// ---------------------------------------------------------------------------------------
	// Parsing and rules
	// ---------------------------------------------------------------------------------------

	private static YCrashResult newResult() {
		YCrashResult result = new YCrashResult();
		// Each received artifact gets a printer of its own, so its problems are not mixed with
		// those of another call.
		result.setRcaReport(new ProblemPrinter(Boolean.TRUE));
		return result;
	}

	private static void analyzeTop(YCrashResult result, List<String> content, PSTable psTable, HttpServletRequest request) {
		// There is no try here; parse and analysis exceptions go up to the public analyzeTop,
		// which logs them.
		List<TopData> topDatas = TopParserFactory.chooseParser(content).parse(content);
		result.setTopResult(TopAnalyzer.analyze(topDatas, psTable, result.getRcaReport(), request));
	}

	private static void analyzeDF(YCrashResult result, List<String> content, HttpServletRequest request) {
		analyzeDF(result, result.getRcaReport(), content, request);
	}

	/** Every file system used at or above the disk threshold is reported. */
	private static void analyzeDF(YCrashResult result, ProblemPrinter rcaReport, List<String> content,
			HttpServletRequest request) {
		try {
			DiskUsageParser parser = DiskUsageParserFactory.chooseDiskUsageParser(content);
			// No parser fits this df format, so nothing is stored and getDfDatas stays null.
			if (parser == null) {
				return;
			}
			List<DFData> dfDatas = DFAnalyzer.analyze(parser.parse(content), rcaReport, request);
			if (dfDatas != null) {
				// The threshold is read per request. With a threshold of 90, a file system at 90%
				// gets an item and one at 89.9% does not.
				float threshold = Threshold.DISK_PERCENTAGE.value(request);
				String url = ReportURL.disk.get(request);
				// Taken from the request's app parameter; it is null when the request has none.
				String appName = request.getParameter("app");
				for (DFData dfData : dfDatas) {
					if (dfData.getUsed() >= threshold) {
						ProblemCountDescription item = RCAReportItemFactoryYC.buildDiskUsageItem(rcaReport, appName, url,
								dfData.getUsed(), dfData.getFileSystem(), request);
						// The item's counter is recorded on the row, tying the row to the report
						// item it raised.
						dfData.addRcaReportItem(item.getCounter());
					}
				}
			}
			// Stored even when DFAnalyzer returned null, so getDfDatas can be null after a run
			// that did not fail.
			result.setDfDatas(dfDatas);
		} catch (Exception e) {
			s_logger.error("Failed to analyze df: " + ExceptionUtil.getDetails(e));
		}
	}

	private static void analyzeNetstat(YCrashResult result, List<String> content, String pid, HttpServletRequest request) {
		try {
			// A failure leaves the netstat result unset.
			result.setNetstatResult(NetstatAnalyzer.analyze(NetstatParser.parse(content, pid), result.getRcaReport(), request));
		} catch (Exception e) {
			s_logger.error("Failed to analyze netstat: " + ExceptionUtil.getDetails(e));
		}
	}

	private static void analyzePing(YCrashResult result, List<String> content, HttpServletRequest request) {
		analyzePing(result, result.getRcaReport(), content, request);
	}

	/**
	 * One time per echo reply (null for a timed-out request); any packet loss is a problem.
	 */
	private static void analyzePing(YCrashResult result, ProblemPrinter rcaReport, List<String> content,
			HttpServletRequest request) {
		try {
			// times keeps the order of the replies. The lines "time=0.031 ms", "Request timed out"
			// and "time<1ms" give ["0.031 ms", null, "1 ms"].
			List<String> times = new ArrayList<>();
			float loss = 0;
			for (String line : content) {
				Matcher timeMatcher = PING_TIME.matcher(line);
				if (timeMatcher.find()) {
					times.add(timeMatcher.group(1) + " ms");
				} else if (line.contains(PING_TIMED_OUT)) {
					times.add(null);
				}
				Matcher lossMatcher = PING_LOSS.matcher(line);
				// Each summary line overwrites loss, so the last matching line decides; "5 packets
				// transmitted, 4 received, 20% packet loss" sets it to 20.
				if (lossMatcher.find()) {
					loss = Float.parseFloat(lossMatcher.group(1));
				}
			}
			List<Integer> rcaReportPingItems = new ArrayList<>();
			// Any loss above zero gives exactly one item. A 0% summary, or output with no summary
			// line, adds none.
			if (loss > 0) {
				ProblemCountDescription item = RCAReportItemFactoryYC.buildPingItem(rcaReport, ReportURL.netStat.get(request),
						loss + "% of ping packets are lost. ", PING_LEARN_MORE);
				rcaReportPingItems.add(item.getCounter());
			}
			// PingData is set whenever parsing succeeds, even with no times and no items.
			PingData ping = new PingData();
			ping.setTimes(times);
			ping.setRcaReportPingItems(rcaReportPingItems);
			result.setPing(ping);
		} catch (Exception e) {
			s_logger.error("Failed to analyze ping: " + ExceptionUtil.getDetails(e));
		}
	}

	private static void analyzeDmesg(YCrashResult result, List<String> content, HttpServletRequest request) {
		analyzeDmesg(result, result.getRcaReport(), content, request);
	}

	/**
	 * A process killed for lack of memory is a problem; entries telling of errors, warnings or
	 * failures are counted into one warning.
	 */
	private static void analyzeDmesg(YCrashResult result, ProblemPrinter rcaReport, List<String> content,
			HttpServletRequest request) {
		try {
			// The full text is stored before parsing, so getDmesg is non-null once this runs,
			// which is what processDeviceArtifacts checks. The text is kept even when no parser
			// fits.
			result.setDmesg(String.join("\n", content));
			DmesgParser parser = DmesgParserFactory.chooseParser(content);
			// With no matching parser the text stays, but no dmesg items are raised.
			if (parser == null) {
				return;
			}
			List<DmesgData> dmesgDatas = parser.parse(content);
			if (dmesgDatas == null) {
				return;
			}
			boolean oom = false;
			int warnings = 0;
			for (DmesgData dmesgData : dmesgDatas) {
				String description = dmesgData.getDescription();
				if (description == null) {
					continue;
				}
				for (String marker : DMESG_OOM_MARKERS) {
					if (description.contains(marker)) {
						oom = true;
					}
				}
				String lower = description.toLowerCase();
				// The break keeps one line from counting more than once: "error: write failed"
				// counts 1.
				for (String marker : DMESG_WARNING_MARKERS) {
					if (lower.contains(marker)) {
						warnings++;
						break;
					}
				}
			}
			String url = ReportURL.kernel.get(request);
			// At most one OOM item is added, however many kill lines there are.
			if (oom) {
				RCAReportItemFactoryYC.buildDmesgOOMItem(rcaReport, url);
			}
			if (warnings > 0) {
				// A single warning item carries the total: three matching lines give one item with
				// count 3.
				RCAReportItemFactoryYC.buildDmesgItem(rcaReport, url, warnings);
			}
		} catch (Exception e) {
			s_logger.error("Failed to analyze dmesg: " + ExceptionUtil.getDetails(e));
		}
	}

	/** "kernel.pid_max = 4194304" lines (sysctl); other lines are kept under their own text. */
	public static KernelData parseKernel(List<String> content) {
		Map<String, String> parameters = new LinkedHashMap<>();
		for (String line : content) {
			if (!StringUtil.isValid(line)) {
				continue;
			}
			int separator = line.indexOf('=');
			// separator > 0 means there is a key before '='. A line that starts with '=', or has
			// no '=', is kept whole as a key with an empty value.
			if (separator > 0) {
				// "vm.swappiness = 60" gives key "vm.swappiness" and value "60". The LinkedHashMap
				// keeps file order, and a repeated key keeps its first position but takes the last
				// value.
				parameters.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
			} else {
				parameters.put(line.trim(), "");
			}
		}
		return new KernelData(parameters);
	}

	/**
	 * ps output (ps -ef, ps aux and the like): the PID column and the command, which runs from
	 * the CMD/COMMAND/ARGS column to the end of the line.
	 */
	public static PSTable parsePS(List<String> content) {
		if (content == null) {
			return null;
		}
		PSTable psTable = new PSTable();
		// -1 marks that no header has been found yet. Until a line containing a PID token appears,
		// every non-blank line is read as a header and never as data.
		int pidIndex = -1;
		int commandIndex = -1;
		for (String line : content) {
			String trimmed = line.trim();
			if (trimmed.isEmpty()) {
				continue;
			}
			String[] tokens = trimmed.split("\\s+");
			if (pidIndex < 0) {
				for (int counter = 0; counter < tokens.length; counter++) {
					String token = tokens[counter].toUpperCase();
					if (token.equals("PID")) {
						pidIndex = counter;
					} else if (token.equals("CMD") || token.equals("COMMAND") || token.equals("ARGS")) {
						commandIndex = counter;
					}
				}
				continue;
			}
			// Rows too short to reach either column, and input with no command column, are
			// skipped. The header "UID PID PPID C STIME TTY TIME CMD" gives a pid index of 1 and a
			// command index of 7.
			if (tokens.length <= Math.max(pidIndex, commandIndex) || commandIndex < 0) {
				continue;
			}
			try {
				long pid = Long.parseLong(tokens[pidIndex]);
				// Splitting on whitespace collapsed the spaces inside the command, so it is
				// rebuilt by joining the remaining tokens with single spaces; "java  -Xmx1g  App"
				// becomes "java -Xmx1g App".
				StringBuilder command = new StringBuilder(tokens[commandIndex]);
				for (int counter = commandIndex + 1; counter < tokens.length; counter++) {
					command.append(' ').append(tokens[counter]);
				}
				psTable.addPSData(new PSData(pid, command.toString()));
			} catch (NumberFormatException e) {
				s_logger.debug("Not a ps row: " + line);
			}
		}
		return psTable;
	}

	private static List<String> readArtifact(HttpServletRequest request, String dirPath, YCrashDataType dataType) {
		StoreMan storeMan = StoreMan.getInstance(request);
		// The path is dirPath followed directly by the type's file name, with nothing inserted
		// between them.
		String path = dirPath + dataType.fileName();
		// A missing file gives null, which every caller treats as "no such artifact". A read error
		// is not caught here and reaches the caller's catch.
		if (!storeMan.doesFileExist(path)) {
			return null;
		}
		return storeMan.read(path);
	}

	private static PSTable readPSTable(HttpServletRequest request, Workflow workflow) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			return parsePS(readArtifact(request, storeMan.computeStorageDir(request, workflow).toString(), YCrashDataType.PS));
		} catch (Exception e) {
			// Only brief details are logged and null is returned, so top analysis goes on without
			// ps data.
			s_logger.error("Failed to read ps: " + ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}

	private static String processId(HttpServletRequest request, Workflow workflow) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			// Resolves the workflow's folder and delegates to the folder-based overload.
			return processId(request, storeMan.computeStorageDir(request, workflow).toString());
		} catch (Exception e) {
			s_logger.error("Failed to read process id: " + ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}

	private static String processId(HttpServletRequest request, String dirPath) {
		try {
			MetaData metaData = StoreMan.getInstance(request).readMetaData(dirPath);
			// Null when the folder has no metadata, or when the metadata has no process id.
			return metaData != null ? metaData.getProcessId() : null;
		} catch (Exception e) {
			s_logger.error("Failed to read process id: " + ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}
}
