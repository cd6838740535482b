/*
 * Turns a list of parsed top snapshots (TopData), optionally enriched by a ps table, into one
 * TopAnalysisResult: time range, uptime, task and user counts, load averages, CPU, memory and swap
 * figures, a per-process table, and RCA report items for threshold breaches. analyze picks a path
 * from the first snapshot's type. Linux and Mac run the full chain of builders, while Windows and
 * Go only build the task table. One AtomicInteger per analysis numbers every item added to the
 * ProblemPrinter, so counters keep rising across CPU, memory, swap and per-process findings. Each
 * builder catches and logs its own exceptions, so a failure leaves its fields unset and later
 * builders still run.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.BytesFormatter.Format;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.ProcessesByUser;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.ps.PSData;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.TopUnixParser.LineType;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(TopAnalyzer.class);

	/**
	 * Returns null for a null or empty list, and otherwise always returns the result object,
	 * possibly only partly filled if a builder failed. Only the first snapshot's type decides the
	 * path, so a mixed list follows its first element. LINUX and any type not listed take the
	 * Linux path.
	 */
	public static TopAnalysisResult analyze(List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport,
			HttpServletRequest request) {
		TopAnalysisResult result = new TopAnalysisResult();
		try {
			if (topDatas == null || topDatas.size() == 0) {
				return null;
			}
			switch (topDatas.get(0).getTopDataType()) {
			case MAC:
				analyzeMac(topDatas, psTable, rcaReport, request, result);
				break;
			case WINDOWS:
			case NEW_WINDOWS:
				analyzeWindows(topDatas, psTable, rcaReport, request, result);
				break;
			case GO:
				analyzeGo(topDatas, psTable, rcaReport, request, result);
				break;
			case LINUX:
			default:
				analyzeLinux(topDatas, psTable, rcaReport, request, result);
			}
		} catch (Exception e) {
			s_logger.error("Failed to analyze topDatas: " + ExceptionUtil.getDetails(e));
		}
		return result;
	}

	/**
	 * Keeps the exact type, WINDOWS or NEW_WINDOWS, because findBreachedRecords treats them
	 * differently: both skip the idle process for CPU breaches, but only WINDOWS skips the memory
	 * check. A fresh counter starts at 0, so the first RCA item is numbered 1.
	 */
	public static void analyzeWindows(List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport,
			HttpServletRequest request, TopAnalysisResult result) {
		result.setTopDataType(topDatas.get(0).getTopDataType());
		buildTaskTable(result, topDatas, psTable, rcaReport, new AtomicInteger(0), request);

	}

	/**
	 * With type GO, isBreachedRecord applies no minimum sample count, so even a single snapshot
	 * can flag a process.
	 */
	public static void analyzeGo(List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport,
			HttpServletRequest request, TopAnalysisResult result) {
		result.setTopDataType(OSType.GO);
		buildTaskTable(result, topDatas, psTable, rcaReport, new AtomicInteger(0), request);
	}

	public static void analyzeMac(List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport,
			HttpServletRequest request, TopAnalysisResult result) {

		result.setTopDataType(OSType.MAC);
		analyzeLinuxAndMac(topDatas, psTable, rcaReport, request, result);
	}

	public static void analyzeLinux(List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport,
			HttpServletRequest request, TopAnalysisResult result) {

		result.setTopDataType(OSType.LINUX);
		analyzeLinuxAndMac(topDatas, psTable, rcaReport, request, result);
	}

	/**
	 * The order matters. buildCPUStats must run before buildTaskTable, because findBreachedRecords
	 * reads the averaged us and sy values from the result. buildUserTaskCountStats must run last,
	 * because it reads the finished table. The shared counter keeps RCA item numbers unique and
	 * increasing across all builders.
	 */
	public static void analyzeLinuxAndMac(List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport,
			HttpServletRequest request, TopAnalysisResult result) {

		AtomicInteger processErrorCounter = new AtomicInteger(0);
		buildTime(result, topDatas);

		buildUpTime(result, topDatas);

		buildTaskStats(result, topDatas);

		buildUserStats(result, topDatas);

		buildLoadAverages(result, topDatas);

		buildOverallCPUStats(result, topDatas);

		buildCPUStats(result, topDatas, rcaReport, processErrorCounter, request);

		buildOverallMemStats(result, topDatas);

		buildMemSwapStats(result, topDatas, rcaReport, processErrorCounter, request);

		buildOverallSwapStats(result, topDatas);

		buildTaskTable(result, topDatas, psTable, rcaReport, processErrorCounter, request);

		buildUserTaskCountStats(result);
	}

	/**
	 * A single snapshot uses its own timestamp string even if its timestamp is null. With several
	 * snapshots, the first and last non-null timestamps are used, giving a range like "start -
	 * end", or one value if both are equal. If no snapshot has a timestamp, startTime is null,
	 * equals throws, and the time stays unset after logging.
	 */
	protected static void buildTime(TopAnalysisResult result, List<TopData> topDatas) {
		try {
			if (topDatas.size() == 1) {
				result.setTime(topDatas.get(0).getTimestampString());
				return;
			}
			String startTime, endTime;
			startTime = getFirstValidTimeStamp(topDatas);
			endTime = getLastValidTimeStamp(topDatas);
			if (startTime.equals(endTime)) {
				result.setTime(startTime);
				return;
			}
			StringBuilder time = new StringBuilder(startTime);
			time.append(" - ").append(endTime);
			result.setTime(time.toString());
		} catch (Exception e) {
			s_logger.error("Failed to buildTime: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Scans forward and returns null when no snapshot carries a timestamp.
	 */
	private static String getFirstValidTimeStamp(List<TopData> topDatas) {
		for (int counter = 0; counter < topDatas.size(); counter++) {
			if (topDatas.get(counter).getTimestamp() != null) {
				return topDatas.get(counter).getTimestampString();
			}
		}
		return null;
	}

	private static String getLastValidTimeStamp(List<TopData> topDatas) {
		// The index is decremented before use, so it runs from size-1 down to 0 without going out
		// of bounds.
		for (int counter = topDatas.size(); counter > 0;) {
			--counter;
			if (topDatas.get(counter).getTimestamp() != null) {
				return topDatas.get(counter).getTimestampString();
			}
		}
		return null;
	}

	/**
	 * Takes the uptime from the latest snapshot that has one; the result is null if none does.
	 */
	protected static void buildUpTime(TopAnalysisResult result, List<TopData> topDatas) {
		try {
			String upTime = getLastValidUptTime(topDatas);
			result.setUpTime(upTime);
		} catch (Exception e) {
			s_logger.error("Failed to buildUpTime: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Adds one data point per snapshot, keeping the largest total task count together with that
	 * same snapshot's task-type breakdown and threads flag. The comparison is strict, so a tie
	 * keeps the earlier snapshot. If every total is 0, the breakdown stays null and the threads
	 * flag is never set.
	 */
	protected static void buildTaskStats(TopAnalysisResult result, List<TopData> topDatas) {
		try {
			int maxTasksCount = 0;
			List<DataPoint<Integer>> taskCount = new ArrayList<DataPoint<Integer>>();
			List<TaskTypeCount> selectedTaskTypeCount = null;
			for (TopData topData : topDatas) {
				taskCount.add(new DataPoint<Integer>(topData.getTimestampString(), topData.getTotalTasks()));
				if (maxTasksCount < topData.getTotalTasks()) {
					maxTasksCount = topData.getTotalTasks();
					selectedTaskTypeCount = topData.getTaskTypesCount();
					result.setThreads(topData.isThreads());
				}
			}
			result.setTotalTasks(maxTasksCount);
			result.setTaskCount(taskCount);
			result.setTaskTypeCount(selectedTaskTypeCount);
		} catch (Exception e) {
			s_logger.error("Failed to buildTaskStats: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Counts table rows per user; for example, rows owned by root, root and app give root 2 and
	 * app 1. If the task table failed and is null, the resulting exception is caught and logged.
	 */
	protected static void buildUserTaskCountStats(TopAnalysisResult result) {
		try {

			Map<String, Integer> taskUserCount = new HashMap<String, Integer>();
			Integer count;
			for (TaskTableRow row : result.getTable().values()) {
				count = taskUserCount.get(row.getUser());
				if (count == null) {
					taskUserCount.put(row.getUser(), 1);
				} else {
					count = count + 1;
					taskUserCount.put(row.getUser(), count);
				}
			}
			result.setTaskUserCount(buildUserTaskCountStats(taskUserCount));
		} catch (Exception e) {
			s_logger.error("Failed to buildUserTaskCountStats: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The list order comes from ProcessesByUser's natural ordering.
	 */
	protected static List<ProcessesByUser> buildUserTaskCountStats(Map<String, Integer> taskUserCount) {
		try {
			List<ProcessesByUser> processes = new ArrayList<ProcessesByUser>();
			for (String key : taskUserCount.keySet()) {
				processes.add(new ProcessesByUser(key, taskUserCount.get(key)));
			}
			Collections.sort(processes);
			return processes;
		} catch (Exception e) {
			s_logger.error("Failed to buildUserTaskCountStats: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	protected static void buildCPUStats(TopAnalysisResult result, List<TopData> topDatas, ProblemPrinter rcaReport,
			AtomicInteger processErrorCounter, HttpServletRequest request) {
		try {
			float totalUs = 0f, totalSy = 0f, totalNi = 0f, totalId = 0f, totalWa = 0f, totalHi = 0f, totalSi = 0f,
					totalSt = 0f;

			// Each processor's value is divided by the processor count, so one snapshot
			// contributes its mean across processors. For example, two processors with us 40 and
			// 60 add 20 + 30 = 50. Snapshots with no CPU data are skipped here but still count in
			// the topDatas.size() divisor below, which lowers the averages.
			for (TopData topData : topDatas) {
				if (topData.getCpuTypesUsages() == null) {
					continue;
				}
				int noOfProcessors = topData.getCpuTypesUsages().size();
				for (List<CPUTypeUsage> CPUTypes : topData.getCpuTypesUsages()) {

					for (CPUTypeUsage cpu : CPUTypes) {
						switch (cpu.getCpuType()) {
						case us:
							totalUs += cpu.getUsage() / noOfProcessors;
							break;
						case sy:
							totalSy += cpu.getUsage() / noOfProcessors;
							break;
						case ni:
							totalNi += cpu.getUsage() / noOfProcessors;
							break;
						case id:
							totalId += cpu.getUsage() / noOfProcessors;
							break;
						case wa:
							totalWa += cpu.getUsage() / noOfProcessors;
							break;
						case hi:
							totalHi += cpu.getUsage() / noOfProcessors;
							break;
						case si:
							totalSi += cpu.getUsage() / noOfProcessors;
							break;
						case st:
							totalSt += cpu.getUsage() / noOfProcessors;
							break;
						}
					}
				}
			}

			// totals become averages here; the overall CPU below is computed from them
			List<CPUTypeUsage> CPUUsages = new ArrayList<CPUTypeUsage>();
			CPUUsages.add(new CPUTypeUsage(CPUType.us, BytesFormatter.convertTo(totalUs /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.sy, BytesFormatter.convertTo(totalSy /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.ni, BytesFormatter.convertTo(totalNi /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.id, BytesFormatter.convertTo(totalId /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.wa, BytesFormatter.convertTo(totalWa /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.hi, BytesFormatter.convertTo(totalHi /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.si, BytesFormatter.convertTo(totalSi /= topDatas.size())));
			CPUUsages.add(new CPUTypeUsage(CPUType.st, BytesFormatter.convertTo(totalSt /= topDatas.size())));

			// The list is still in insertion order here, so sy is visited before wa, hi, si and
			// st, whose severity depends on sysTime. Sorting first would break that.
			List<Integer> rcaReportCPUItems = findBreachesInCPUStats(CPUUsages, rcaReport, processErrorCounter, request);

			result.setRcaReportCPUItems(rcaReportCPUItems);
			// Sorting uses CPUTypeUsage's natural order and only affects the stored display list.
			Collections.sort(CPUUsages);
			result.setCpuStats(CPUUsages);
			// Overall CPU is the sum of every averaged category except id and wa.
			result.setOverallCPU(
					BytesFormatter.convertTo(totalUs + totalSy + totalNi + totalHi + totalSi + totalSt));
		} catch (Exception e) {
			s_logger.error("Failed to buildCPUStats: " + ExceptionUtil.getDetails(e));
		}
	}

	private static List<Integer> findBreachesInCPUStats(List<CPUTypeUsage> CPUUsages, ProblemPrinter rcaReport,
			AtomicInteger processErrorCounter, HttpServletRequest request) {
		// Thresholds: sy above 10 gives a warning and above 30 a danger; ni above 80 gives a
		// danger; wa, hi and si above 10 and st above 5 give a warning. That warning becomes
		// danger when system time, not the category's own value, is above 30. Each item takes the
		// next counter value, and the returned list holds those counters.
		String url = ReportURL.top.get(request);
		float sysTime = 0, userTime = 0;
		List<Integer> problems = new ArrayList<Integer>();
		for (CPUTypeUsage cpuTypeUsage : CPUUsages) {
			switch (cpuTypeUsage.getCpuType()) {
			case us:
				userTime = cpuTypeUsage.getUsage();
				break;
			case sy:
				sysTime = cpuTypeUsage.getUsage();
				ProblemCountDescription pcDescription = null;
				Severity severity;
				if (sysTime > 10.0f) {
					severity = sysTime > 30.0f ? Severity.DANGER : Severity.WARNING;
					pcDescription = RCAReportItemFactoryYC.buildSysTimeItem(rcaReport, url,
							processErrorCounter.incrementAndGet(), severity);
					problems.add(pcDescription.getCounter());
				}
				break;
			case ni:
				if (cpuTypeUsage.getUsage() > 80.0f) {
					pcDescription = RCAReportItemFactoryYC.buildNiItem(rcaReport, url,
							processErrorCounter.incrementAndGet(), Severity.DANGER);
					problems.add(pcDescription.getCounter());
				}
				break;
			case wa:
				if (cpuTypeUsage.getUsage() > 10.0f) {
					severity = sysTime > 30.0f ? Severity.DANGER : Severity.WARNING;
					pcDescription = RCAReportItemFactoryYC.buildWaTimeItem(rcaReport, url,
							processErrorCounter.incrementAndGet(), severity);
					problems.add(pcDescription.getCounter());
				}
				break;
			case hi:
				if (cpuTypeUsage.getUsage() > 10.0f) {
					severity = sysTime > 30.0f ? Severity.DANGER : Severity.WARNING;
					pcDescription = RCAReportItemFactoryYC.buildHiItem(rcaReport, url,
							processErrorCounter.incrementAndGet(), severity);
					problems.add(pcDescription.getCounter());
				}
				break;
			case si:
				if (cpuTypeUsage.getUsage() > 10.0f) {
					severity = sysTime > 30.0f ? Severity.DANGER : Severity.WARNING;
					pcDescription = RCAReportItemFactoryYC.buildSITimeItem(rcaReport, url,
							processErrorCounter.incrementAndGet(), severity);
					problems.add(pcDescription.getCounter());
				}
				break;
			case st:
				if (cpuTypeUsage.getUsage() > 5.0f) {
					severity = sysTime > 30.0f ? Severity.DANGER : Severity.WARNING;
					pcDescription = RCAReportItemFactoryYC.buildSTTimeItem(rcaReport, url,
							processErrorCounter.incrementAndGet(), severity);
					problems.add(pcDescription.getCounter());
				}
				break;
			case id:
				break;
			}
		}
		// Flags system time exceeding user time once user time is above 5. For example, us 8 and
		// sy 12 yield this warning plus the sy warning from the loop, two items in total.
		if ((sysTime > userTime) && userTime > 5.0f) {
			ProblemCountDescription pcDescription = RCAReportItemFactoryYC.buildSysAndUserTimeItem(rcaReport, url,
					processErrorCounter.incrementAndGet(), Severity.WARNING);
			problems.add(pcDescription.getCounter());
		}
		return problems;
	}

	protected static void buildMemSwapStats(TopAnalysisResult result, List<TopData> topDatas, ProblemPrinter rcaReport,
			AtomicInteger processErrorCounter, HttpServletRequest request) {
		try {
			double totalUsedMem = 0, totalFreeMem = 0, totalUsedSwap = 0, totalFreeSwap = 0;
			// Free memory includes buff/cache. All sums are divided by the full snapshot count,
			// including snapshots that lack memory or swap stats.
			for (TopData topData : topDatas) {
				TotalUsedFree memRawStats = topData.getMemStats();
				TotalUsedFree swapRawStats = topData.getSwapStats();
				if (memRawStats != null) {
					totalUsedMem += memRawStats.getUsed();
					totalFreeMem += memRawStats.getFree() + memRawStats.getBuffCache();
				}
				if (swapRawStats != null) {
					totalUsedSwap += swapRawStats.getUsed();
					totalFreeSwap += swapRawStats.getFree();
				}
			}
			totalUsedMem = totalUsedMem / topDatas.size();
			totalFreeMem = totalFreeMem / topDatas.size();
			totalUsedSwap = totalUsedSwap / topDatas.size();
			totalFreeSwap = totalFreeSwap / topDatas.size();

			List<Integer> rcaReportMemSwapItems = findBreachesInMemSwapStats(totalFreeMem, totalUsedMem, totalUsedSwap,
					rcaReport, processErrorCounter, request);
			// One unit is chosen from the larger of free and used memory, treating the values as
			// bytes. The same unit is reused for both swap figures, so all four values share the
			// unit stored in memSwapFormat.
			Format format = (totalFreeMem > totalUsedMem) ? BytesFormatter.preferedFormatInputInBytes((float) totalFreeMem)
					: BytesFormatter.preferedFormatInputInBytes((float) totalUsedMem);
			result.setFreeMemory(BytesFormatter.convertToFormatted((float) totalFreeMem, Format.b, format));
			result.setUsedMemory(BytesFormatter.convertToFormatted((float) totalUsedMem, Format.b, format));
			result.setMemSwapFormat(format.toString());

			result.setFreeSwap(BytesFormatter.convertToFormatted((float) totalFreeSwap, Format.b, format));
			result.setUsedSwap(BytesFormatter.convertToFormatted((float) totalUsedSwap, Format.b, format));

			result.setRcaReportMemSwapItems(rcaReportMemSwapItems);
		} catch (Exception e) {
			s_logger.error("Failed to buildMemSwapStats: " + ExceptionUtil.getDetails(e));
		}
	}

	private static List<Integer> findBreachesInMemSwapStats(double memFree, double memUsed, double usedSwap,
			ProblemPrinter rcaReport, AtomicInteger processErrorCounter, HttpServletRequest request) {
		// Memory danger when free is below 5% of used plus free, otherwise a warning below 10%, so
		// at most one of the two is raised. For example, 6 GB used and 2 GB free gives 25% free
		// and 75% usage, so no memory item.
		double memTotal = memFree + memUsed;
		double memUsagePercent = (memUsed / memTotal) * 100;
		String url = ReportURL.top.get(request);
		List<Integer> problems = new ArrayList<Integer>();
		ProblemCountDescription pcDescription = null;
		if (memFree < (memFree + memUsed) * 0.05) {
			pcDescription = RCAReportItemFactoryYC.buildMemDangerItem(rcaReport, url,
					processErrorCounter.incrementAndGet());
			problems.add(pcDescription.getCounter());
		} else if (memFree < (memFree + memUsed) * 0.1) {
			pcDescription = RCAReportItemFactoryYC.buildMemWarnItem(rcaReport, url,
					processErrorCounter.incrementAndGet());
			problems.add(pcDescription.getCounter());
		}
		// The swap warning compares used swap against 10% of memory total, not swap total.
		if (usedSwap > (memTotal) * 0.1) {
			pcDescription = RCAReportItemFactoryYC.buildSwapWarnItem(rcaReport, url,
					processErrorCounter.incrementAndGet());
			problems.add(pcDescription.getCounter());
		}
		// Low usage is also reported: 1 GB used and 9 GB free gives 10%, below 30, so an item is
		// added. When both inputs are zero the percentage is NaN and every comparison is false, so
		// nothing is added.
		if (memUsagePercent < 30) {
			pcDescription = RCAReportItemFactoryYC.buildMemUsageWarnItem(rcaReport, url,
					processErrorCounter.incrementAndGet(), DataFormatter.decimalFormat(memUsagePercent));
			problems.add(pcDescription.getCounter());
		}
		return problems;
	}

	/**
	 * Scans backward from the last snapshot and returns null when none has an uptime.
	 */
	private static String getLastValidUptTime(List<TopData> topDatas) {
		for (int counter = topDatas.size(); counter > 0;) {
			--counter;
			if (topDatas.get(counter).getUpTime() != null) {
				return topDatas.get(counter).getUpTime();
			}
		}
		return null;
	}

	/**
	 * Keeps the highest user count seen, plus one data point per snapshot.
	 */
	protected static void buildUserStats(TopAnalysisResult result, List<TopData> topDatas) {
		try {
			List<DataPoint<Integer>> userStats = new ArrayList<DataPoint<Integer>>(topDatas.size());
			int maxUserCount = 0;
			for (TopData topData : topDatas) {
				if (maxUserCount < topData.getUsers()) {
					maxUserCount = topData.getUsers();
				}
				userStats.add(new DataPoint<Integer>(topData.getTimestampString(), topData.getUsers()));
			}
			result.setTotalUsers(maxUserCount);
			result.setUserStats(userStats);
		} catch (Exception e) {
			s_logger.error("Failed to buildUserStats: " + ExceptionUtil.getDetails(e));
		}
	}

	protected static void buildLoadAverages(TopAnalysisResult result, List<TopData> topDatas) {
		try {
			// Each snapshot's load values are assigned by position: the first to one minute, the
			// second to five minutes, and the third and any later ones to fifteen minutes. The
			// counter resets per snapshot. For example, [1, 2, 3] and [3, 2, 1] average to 2, 2,
			// 2. A null load list throws, and the exception is caught and logged.
			int iteration = 1;
			Float oneMin = 0.0f, fiveMin = 0.0f, fifteenMin = 0.0f;
			for (TopData topData : topDatas) {
				for (Float loadAverage : topData.getLoadAverages()) {
					if (iteration == 1) {
						oneMin += loadAverage;
					} else if (iteration == 2) {
						fiveMin += loadAverage;
					} else {
						fifteenMin += loadAverage;
					}
					iteration++;
				}
				iteration = 1;
			}
			List<Float> loadAverage = new ArrayList<Float>();
			loadAverage.add(BytesFormatter.convertTo(oneMin / topDatas.size()));
			loadAverage.add(BytesFormatter.convertTo(fiveMin / topDatas.size()));
			loadAverage.add(BytesFormatter.convertTo(fifteenMin / topDatas.size()));
			result.setLoadAverage(loadAverage);
		} catch (Exception e) {
			s_logger.error("Failed to buildLoadAverages: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Returns the first matching entry's usage, or null when the list is null or empty or the type
	 * is absent.
	 */
	public static Float getCPUUsage(List<CPUTypeUsage> cpuTypesUsage, CPUType cpuType) {
		if (cpuTypesUsage == null || cpuTypesUsage.size() == 0) {
			return null;
		}
		for (CPUTypeUsage cpuTypeUsage : cpuTypesUsage) {
			if (cpuTypeUsage.getCpuType().equals(cpuType)) {
				return cpuTypeUsage.getUsage();
			}
		}
		return null;
	}

	protected static void buildOverallCPUStats(TopAnalysisResult result, List<TopData> topDatas) {
		try {
			List<DataPoint<Float>> overallCPUStats = new ArrayList<DataPoint<Float>>(topDatas.size());
			float totalCPU = 0f;
			// Per snapshot, active CPU is 100 minus idle, averaged over all processors. For
			// example, idle 70 and 90 gives (30 + 10) / 2 = 20. A processor without an idle entry
			// adds 0 but still counts in the divisor. A snapshot with no CPU data records 0.
			for (TopData topData : topDatas) {
				Float idleCPU;
				if (topData.getCpuTypesUsages() == null) {
					overallCPUStats.add(new DataPoint<Float>(topData.getTimestampString(), 0F));
					continue;
				}
				float activeCPUForAllProcessors = 0;
				for (List<CPUTypeUsage> cpuTypesUsage : topData.getCpuTypesUsages()) {

					idleCPU = getCPUUsage(cpuTypesUsage, CPUType.id);
					if (idleCPU != null) {
						float activeCPU = 100f - idleCPU;
						totalCPU += activeCPU;
						activeCPUForAllProcessors += activeCPU;
					}
				}
				int noOfProcessors = topData.getCpuTypesUsages().size();
				overallCPUStats
						.add(new DataPoint<Float>(topData.getTimestampString(), activeCPUForAllProcessors / noOfProcessors));
			}
			result.setOverallCPUStats(overallCPUStats);
		} catch (Exception e) {
			s_logger.error("Failed to buildUserStats: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Rounds to two decimals, for example 33.3333 becomes 3333.33, rounds to 3333, and gives
	 * 33.33.
	 */
	public static float round(float percentage) {
		return Math.round(percentage * 100) / 100f;
	}

	/**
	 * Returns 0 for null or empty input. A null data value throws on unboxing, and the caller
	 * catches that.
	 */
	private static float average(List<DataPoint<Float>> datapoints) {
		if (datapoints == null || datapoints.size() == 0) {
			return 0.0f;
		}
		float sum = 0;
		for (DataPoint<Float> dataPoint : datapoints) {
			sum += dataPoint.getData();
		}
		return sum / datapoints.size();
	}

	/**
	 * Serves both memory and swap, selected by lineType. Each snapshot gets a rounded used/total
	 * percentage. A snapshot without stats adds 0 to the percentage series but nothing to the
	 * total and used series, so those series can be shorter.
	 */
	private static void buildOverallMemSwapStats(TopAnalysisResult result, List<TopData> topDatas, LineType lineType) {
		try {
			List<DataPoint<Float>> computedStats = new ArrayList<DataPoint<Float>>(topDatas.size());
			List<DataPoint<Double>> totalStats = new ArrayList<DataPoint<Double>>(topDatas.size());
			List<DataPoint<Double>> usedStats = new ArrayList<DataPoint<Double>>(topDatas.size());
			double totalTotalMemory = 0.0;
			double totalUsedMemory = 0.0;
			for (TopData topData : topDatas) {
				TotalUsedFree rawStats = lineType == LineType.MEM_STATS ? topData.getMemStats() : topData.getSwapStats();
				if (rawStats == null) {
					computedStats.add(new DataPoint<Float>(topData.getTimestampString(), 0F));
					continue;
				}
				double totalMemory = rawStats.getTotal();
				double usedMemory = rawStats.getUsed();
				totalTotalMemory += totalMemory;
				totalUsedMemory += usedMemory;
				float percentage = (float) (100.0 * usedMemory / totalMemory);
				computedStats.add(new DataPoint<Float>(topData.getTimestampString(), round(percentage)));
				totalStats.add(new DataPoint<Double>(topData.getTimestamp(), totalMemory));
				usedStats.add(new DataPoint<Double>(topData.getTimestamp(), usedMemory));
			}
			// The overall figure divides summed used by summed total, so it is weighted by size.
			// For example, 2 of 4 and 6 of 8 give 8/12 = 66.67, not the mean 62.5. A zero total
			// gives a non-finite value rather than an exception.
			float percentage = (float) (100.0 * totalUsedMemory / totalTotalMemory);
			percentage = round(percentage);
			if (lineType == LineType.MEM_STATS) {
				result.setOverallMemory(percentage);
				result.setOverallMemoryStats(computedStats);
				result.setTotalMemoryStats(totalStats);
				result.setUsedMemoryStats(usedStats);
			} else {
				result.setOverallSwap(percentage);
				result.setOverallSwapStats(computedStats);
				result.setTotalSwapStats(totalStats);
				result.setUsedSwapStats(usedStats);
			}
		} catch (Exception e) {
			s_logger.error("Failed to buildOverallMemSwapStats: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Fills the memory fields of the result through the shared helper.
	 */
	protected static void buildOverallMemStats(TopAnalysisResult result, List<TopData> topDatas) {
		buildOverallMemSwapStats(result, topDatas, LineType.MEM_STATS);
	}

	/**
	 * Fills the swap fields of the result through the shared helper.
	 */
	protected static void buildOverallSwapStats(TopAnalysisResult result, List<TopData> topDatas) {
		buildOverallMemSwapStats(result, topDatas, LineType.SWAP_STATS);
	}

	protected static void buildTaskTable(TopAnalysisResult result, List<TopData> topDatas, PSTable psTable,
			ProblemPrinter rcaReport, AtomicInteger processErrorCounter, HttpServletRequest request) {
		try {
			Map<Long, TaskTableRow> resultRows = null;
			result.setNumberOfDumps(topDatas.size());

			// Each task's CPU is divided by this count, so a task at 400% on 8 CPUs is recorded as
			// 50.
			int cpuCount = getCPUCount(request);

			// A single snapshot maps each task straight to its own averaged row.
			if (topDatas.size() == 1) {
				TopData topData = topDatas.get(0);
				if (topData.getTimestamp() != null) {
					result.addTopDataTimestamp(topData.getTimestamp());
				}
				List<TopTask> topTasks = topDatas.get(0).getTopTasks();
				resultRows = new HashMap<Long, TaskTableRow>(topTasks.size());
				for (TopTask inputTopTask : topTasks) {
					TaskTableRow outputTaskTableRow = new TaskTableRow();
					map(inputTopTask, outputTaskTableRow, topData, psTable, cpuCount);
					outputTaskTableRow = mapTableRow(outputTaskTableRow);
					resultRows.put(inputTopTask.getPId(), outputTaskTableRow);
				}
			} else {
				// With several snapshots, rows are merged by pid. Each snapshot appends one CPU
				// and one memory data point, and later snapshots overwrite scalar fields such as
				// user, command and duration. Averaging happens afterwards in aggregateTransform.
				Map<Long, TaskTableRow> resultMap = new HashMap<Long, TaskTableRow>();
				for (TopData topData : topDatas) {
					if (topData.getTimestamp() != null) {
						result.addTopDataTimestamp(topData.getTimestamp());
					}
					List<TopTask> topTasks = topData.getTopTasks();
					for (TopTask inputTopTask : topTasks) {
						TaskTableRow outputTaskTableRow = resultMap.get(inputTopTask.getPid());
						if (outputTaskTableRow == null) {
							outputTaskTableRow = new TaskTableRow();
							resultMap.put(inputTopTask.getPid(), outputTaskTableRow);
						}
						map(inputTopTask, outputTaskTableRow, topData, psTable, cpuCount);
					}
				}
				resultRows = aggregateTransform(resultMap);
			}

			// Breaches are found before the table is stored. RCA counters are attached to the same
			// row objects that end up in the table.
			findBreachedRecords(result, rcaReport, resultRows, processErrorCounter, request);
			result.setTable(resultRows);
		} catch (Exception e) {
			s_logger.error("Failed to buildTaskTable: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Returns rows that TaskTableRow judges consistently above the thread CPU threshold, or null
	 * for null or empty input.
	 */
	protected static List<TaskTableRow> identifyCPUConsumingThreads(List<TaskTableRow> resultRows, HttpServletRequest request) {
		if (resultRows == null || resultRows.size() == 0) {
			return null;
		}
		List<TaskTableRow> breachedRecords = new ArrayList<TaskTableRow>();
		Iterator<TaskTableRow> iterator = resultRows.iterator();
		TaskTableRow ttrow;
		float threadCPUThreshold = Threshold.THREAD_CONSISTENT_CPU_PERCENTAGE.value(request);
		while (iterator.hasNext()) {
			ttrow = iterator.next();
			if (ttrow.isCPUConsistentlyGreater(threadCPUThreshold)) {
				breachedRecords.add(ttrow);
			}
		}
		return breachedRecords;
	}

	public static int MAX_ROWS = 20;
	/**
	 * The command name excluded from CPU breaches on Windows types.
	 */
	private static final String IDLE = "idle";
	/**
	 * The user name that marks a row as root in map.
	 */
	public static final String ROOT = "root";

	// A record is breached only if every sample reaches the threshold; Linux/Mac need at least 3 samples.
	protected static boolean isBreachedRecord(List<DataPoint<Float>> stats, float threshold,
			OSType osType) {
		// For example, with threshold 80, samples 85, 90, 82 are breached, and 85, 79, 90 are not.
		// A null sample value throws inside the try and counts as not breached.
		if (stats == null || stats.isEmpty()) {
			return Boolean.FALSE;
		}
		if ((osType == OSType.LINUX || osType == OSType.MAC) && (stats.size() < 3)) {
			return Boolean.FALSE;
		}
		try {
			for (DataPoint<Float> stat : stats) {
				if (stat.getData() < threshold) {
					return Boolean.FALSE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to find breached record in top CPU/Memory stats: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	protected static void findBreachedRecords(TopAnalysisResult result, ProblemPrinter rcaReport,
			Map<Long, TaskTableRow> resultRows, AtomicInteger processErrorCounter, HttpServletRequest request) {
		try {
			// id is the row's position in the map's iteration order and is passed to each item
			// builder. Memory breaches are skipped only for WINDOWS; NEW_WINDOWS is still checked.
			String url = ReportURL.top.get(request);
			List<Long> cpuBreachedRecords = new ArrayList<Long>();
			int id = 0;
			String appName = YCUtil.appName(request);
			float thresholdCPU = Threshold.APP_CPU_PERCENTAGE.value(appName, request);
			float thresholdMemory = Threshold.APP_MEMORY_PERCENTAGE.value(appName, request);

			for (Entry<Long, TaskTableRow> ttrow : resultRows.entrySet()) {
				if (isBreachedRecord(ttrow.getValue().getCpuStats(), thresholdCPU, result.getTopDataType())
						&& !((result.getTopDataType() == OSType.WINDOWS || result.getTopDataType() == OSType.NEW_WINDOWS) && ttrow.getValue().getCommand().equals(IDLE))) {

					ProblemCountDescription rcaReportItem = RCAReportItemFactoryYC.buildTopCPUUsageItem(rcaReport, ttrow.getValue().getProcessId(), url, ttrow.getValue().getCommand(), id,appName,processErrorCounter.incrementAndGet(),request);
					ttrow.getValue().addRCAReportItem(rcaReportItem.getCounter());
					cpuBreachedRecords.add(ttrow.getValue().getProcessId());
				}
				if (result.getTopDataType() != OSType.WINDOWS && isBreachedRecord(ttrow.getValue().getMemoryStats(), thresholdMemory, result.getTopDataType())) {
					ProblemCountDescription rcaReportItem = RCAReportItemFactoryYC.buildTopMemoryUsageItem(rcaReport, ttrow.getValue().getProcessId(), url, ttrow.getValue().getCommand(), id,appName,processErrorCounter.incrementAndGet(),request);
					ttrow.getValue().addRCAReportItem(rcaReportItem.getCounter());
				}
				id++;
			}
			// Even when no process breaches consistently, an average us plus sy at or above the
			// CPU threshold flags the first row after sorting with CPUSorter, unless that process
			// already has a CPU item. An empty table makes this row null, and the resulting
			// exception is caught and logged.
			if(getUsrSysCPU(result) >=thresholdCPU){
				TaskTableRow ttrow = getHighestCPUConsumingTask(resultRows);
				if(!cpuBreachedRecords.contains(ttrow.getProcessId())){
					ProblemCountDescription rcaReportItem = RCAReportItemFactoryYC.buildTopCPUUsageItem(rcaReport, ttrow.getProcessId(), url, ttrow.getCommand(), id,appName,processErrorCounter.incrementAndGet(),request);
					ttrow.addRCAReportItem(rcaReportItem.getCounter());
					cpuBreachedRecords.add(ttrow.getProcessId());
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to identify breached records: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Falls back to 1 when the metadata is missing, reports zero, or cannot be read. This keeps
	 * the divisor used in map from ever being zero.
	 */
	public static int getCPUCount(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder dir = storeMan.computeStorageDir(request, Workflow.RCA);
			MetaData metaData = storeMan.readMetaData(dir.toString());
			return (metaData == null || metaData.getCpuCount() == 0) ? 1 : metaData.getCpuCount();
		} catch (Exception e) {
			s_logger.error("Failed to get CPU_Count from metadata: " + ExceptionUtil.getBriefDetails(e));
		}
		return 1;
	}

	protected static TaskTableRow getHighestCPUConsumingTask(Map<Long, TaskTableRow> resultRows) {

		List<TaskTableRow> tableRows = new ArrayList<TaskTableRow>(resultRows.values());
		Collections.sort(tableRows, new CPUSorter());
		return tableRows.isEmpty() ? null : tableRows.get(0);
	}
	
	/**
	 * Sums the averaged us and sy values. It returns 0 when the CPU stats are absent, which is the
	 * case on the Windows and Go paths because they never build them.
	 */
	protected static float getUsrSysCPU(TopAnalysisResult result) {
		List<CPUTypeUsage> cpuTypesUsage = result.getCpuStats();
		if(cpuTypesUsage == null || cpuTypesUsage.size() == 0 ) {
			return 0.0f;
		}
		float usrSysTime = 0;
		for(CPUTypeUsage cpuTypeUsage:cpuTypesUsage) {
			if(cpuTypeUsage.getCpuType() == CPUType.us || cpuTypeUsage.getCpuType() == CPUType.sy) {
				usrSysTime+=cpuTypeUsage.getUsage();
			}
			
		}
		return usrSysTime;
	}

	/**
	 * A valid ps command for the same pid replaces top's command. The root flag is only ever set
	 * to true, never cleared. Each call appends one CPU and one memory data point stamped with the
	 * snapshot's time.
	 */
	private static void map(TopTask inputTopTask, TaskTableRow outputTaskTableRow, TopData topData, PSTable psTable,
			int cpuCount) {
		try {

			outputTaskTableRow.setProcessId(inputTopTask.getPid());
			outputTaskTableRow.setProcessStatus(inputTopTask.getTaskType());
			outputTaskTableRow.setUser(inputTopTask.getUser());
			if (ROOT.equals(inputTopTask.getUser())) {
				outputTaskTableRow.setRoot(Boolean.TRUE);
			}
			outputTaskTableRow.setCommand(inputTopTask.getCommand());
			if (psTable != null && psTable.getPSDatas() != null) {
				PSData psData = psTable.getPSDatas().get(inputTopTask.getPid());
				if (psData != null && StringUtil.isValid(psData.getCommand())) {
					outputTaskTableRow.setCommand(psData.getCommand());
				}
			}
			outputTaskTableRow.setDuration(inputTopTask.getTime());
			DataPoint<Float> cpuDataPoint = new DataPoint<Float>(topData.getTimestamp(), topData.getTimestampString(),
					inputTopTask.getCpu() / cpuCount);
			outputTaskTableRow.addCPUStat(cpuDataPoint);
			DataPoint<Float> memDataPoint = new DataPoint<Float>(topData.getTimestamp(), topData.getTimestampString(),
					inputTopTask.getMem());
			outputTaskTableRow.addMemoryStat(memDataPoint);
			outputTaskTableRow.setMemorySize(inputTopTask.getMemorySize());
		} catch (Exception e) {
			s_logger.error("Failed to map: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * mapTableRow changes rows in place, so the new map holds the same row objects. Null is
	 * returned on failure.
	 */
	private static Map<Long, TaskTableRow> aggregateTransform(Map<Long, TaskTableRow> resultMap) {
		try {
			Map<Long, TaskTableRow> result = new HashMap<Long, TaskTableRow>(resultMap.size());
			Iterator<Long> iterator = resultMap.keySet().iterator();
			while (iterator.hasNext()) {
				Long key = iterator.next();
				TaskTableRow row = resultMap.get(key);
				result.put(key, mapTableRow(row));
			}
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to transformToRow: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Averages the collected samples; for example, CPU samples 10, 20 and 30 give 20. The duration
	 * text is converted to milliseconds for sorting and reformatted, but the original text is kept
	 * when the conversion yields 0.
	 */
	private static TaskTableRow mapTableRow(TaskTableRow row) {
		try {
			float cpuAvg = average(row.getCpuStats());
			float memAvg = average(row.getMemoryStats());
			row.setCpu(cpuAvg);
			row.setMemory(memAvg);
			double timeInMs = DataFormatter.topFormatTimeInMs(row.getDuration());
			row.setDurationInms(timeInMs);
			row.setDuration(timeInMs != 0 ? DataFormatter.prettyTime(timeInMs) : row.getDuration());
			return row;
		} catch (Exception e) {
			s_logger.error("Failed to transformToRow: " + ExceptionUtil.getDetails(e));
			return row;
		}
	}

}
