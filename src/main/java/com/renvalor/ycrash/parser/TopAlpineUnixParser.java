/*
 * Reads busybox top output as a series of snapshots: a Mem line opens a new TopData, and the CPU,
 * load average, header and process lines after it fill that snapshot until the next Mem line.
 * Lines before the first Mem line are ignored, and the process header is kept across snapshots so
 * rows are matched to columns by position. A line that fails to parse is logged and skipped.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses the busybox top of Alpine Linux:
 * <pre>
 * Mem: 1962904K used, 84836K free, 1044K shrd, 61580K buff, 1393272K cached
 * CPU:   0% usr   0% sys   0% nic 100% idle   0% io   0% irq   0% sirq
 * Load average: 0.00 0.00 0.00 2/289 20
 *   PID  PPID USER     STAT   VSZ %VSZ CPU %CPU COMMAND
 *     1     0 root     S     1640   0%   0   0% /bin/sh
 * </pre>
 * Every "Mem:" line starts a new snapshot.
 */
public class TopAlpineUnixParser implements TopParser {

	private static final Logger s_logger = LogManager.getLogger(TopAlpineUnixParser.class);

	public static final String MEM_COLON = "Mem:";
	public static final String CPU_COLON = "CPU:";
	public static final String LOAD_AVERAGE_COLON = "Load average:";
	public static final String VSZ_PERCENT = "%VSZ";

	/**
	 * The two arrays are parallel: the label at an index maps to the CPU type at the same index,
	 * e.g. io to wa.
	 */
	private static final String[] CPU_LABELS = { "usr", "sys", "nic", "idle", "io", "irq", "sirq" };
	private static final CPUType[] CPU_TYPES = { CPUType.us, CPUType.sy, CPUType.ni, CPUType.id, CPUType.wa, CPUType.hi, CPUType.si };

	@Override
	public List<TopData> parse(List<String> content) {
		List<TopData> topDatas = new ArrayList<>();
		TopData topData = null;
		List<String> header = null;
		for (String line : content) {
			try {
				String trimmed = line.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				if (trimmed.startsWith(MEM_COLON)) {
					topData = new TopData(OSType.LINUX);
					topDatas.add(topData);
					topData.setMemStats(parseMem(trimmed));
				} else if (topData == null) {
					continue;
				} else if (trimmed.startsWith(CPU_COLON)) {
					topData.addCpuTypesUsage(parseCPU(trimmed));
				} else if (trimmed.startsWith(LOAD_AVERAGE_COLON)) {
					// Only the first three numbers are load averages; the fourth, running/total
					// such as 2/289, gives 289 as total tasks.
					String[] tokens = trimmed.substring(LOAD_AVERAGE_COLON.length()).trim().split("\\s+");
					for (int counter = 0; counter < Math.min(3, tokens.length); counter++) {
						topData.addLoadAverage(Float.parseFloat(tokens[counter]));
					}
					if (tokens.length > 3 && tokens[3].contains("/")) {
						topData.setTotalTasks(Integer.parseInt(tokens[3].split("/")[1]));
					}
				} else if (trimmed.contains(VSZ_PERCENT)) {
					header = List.of(trimmed.split("\\s+"));
				} else if (header != null) {
					topData.addTopTask(parseTask(header, trimmed));
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse alpine top line: " + line + ", " + ExceptionUtil.getBriefDetails(e));
			}
		}
		return topDatas;
	}

	/** "Mem: 1962904K used, 84836K free, 1044K shrd, 61580K buff, 1393272K cached": total = used + free. */
	private static TotalUsedFree parseMem(String line) {
		double used = 0, free = 0, buff = 0, cached = 0;
		for (String token : line.substring(MEM_COLON.length()).split(",")) {
			String[] parts = token.trim().split("\\s+");
			if (parts.length < 2) {
				continue;
			}
			// Each comma-separated part is an amount and a label; parts with other labels, such as
			// shrd, are read but dropped.
			double bytes = BytesFormatter.convertToBytes(parts[0]);
			switch (parts[1]) {
				case "used": used = bytes; break;
				case "free": free = bytes; break;
				case "buff": buff = bytes; break;
				case "cached": cached = bytes; break;
				default: break;
			}
		}
		// Busybox gives no total, so it is taken as used plus free; e.g. 1962904K used and 84836K
		// free give 2047740K total, in bytes.
		return new TotalUsedFree(used + free, used, free, cached, buff);
	}

	/** "CPU:   2% usr   1% sys   0% nic  96% idle   0% io   0% irq   0% sirq" */
	private static List<CPUTypeUsage> parseCPU(String line) {
		List<CPUTypeUsage> usages = new ArrayList<>(CPU_TYPES.length);
		String[] tokens = line.substring(CPU_COLON.length()).trim().split("\\s+");
		// Tokens come in value-label pairs, so the loop steps by two; a label not in CPU_LABELS is
		// skipped and a trailing unpaired token is ignored.
		for (int counter = 0; counter + 1 < tokens.length; counter += 2) {
			for (int type = 0; type < CPU_LABELS.length; type++) {
				if (CPU_LABELS[type].equals(tokens[counter + 1])) {
					usages.add(new CPUTypeUsage(CPU_TYPES[type], percent(tokens[counter])));
					break;
				}
			}
		}
		return usages;
	}

	private static float percent(String token) {
		return Float.parseFloat(token.replace("%", ""));
	}

	private static TopTask parseTask(List<String> header, String line) {
		// The row comes in trimmed, so split gives no empty first field and indexes line up with
		// the header.
		String[] tokens = line.split("\\s+");
		TopTask task = new TopTask();
		// Fields are matched to the header by position, so a row is read correctly only while its
		// fields line up with the header's.
		int commandIndex = header.indexOf("COMMAND");
		for (int counter = 0; counter < header.size() && counter < tokens.length; counter++) {
			String token = tokens[counter];
			switch (header.get(counter)) {
				case "PID": task.setPid(Long.parseLong(token)); break;
				case "USER": task.setUser(token); break;
				case "STAT": task.setTaskType(TaskType.fromCode(token)); break;
				case "VSZ": task.setMemorySize((float) BytesFormatter.convertToBytes(token)); break;
				case "%VSZ": task.setMem(percent(token)); break;
				case "%CPU": task.setCpu(percent(token)); break;
				default: break;
			}
		}
		if (commandIndex >= 0 && commandIndex < tokens.length) {
			// The command may contain spaces, so every token from its column on is joined back
			// with single spaces.
			task.setCommand(String.join(" ", java.util.Arrays.copyOfRange(tokens, commandIndex, tokens.length)));
		}
		return task;
	}
}
