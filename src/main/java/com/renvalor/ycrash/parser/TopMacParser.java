package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.parser.GCLineParser;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ValueBytes;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <pre>
 * Sample Output:
 * Processes: 394 total, 3 running, 391 sleeping, 2260 threads 
 * Load Avg: 1.93, 2.15, 2.66  CPU usage: 14.81% user, 52.3% sys, 32.88% idle 
 * </pre>
 */

public class TopMacParser implements TopParser {

	private static final Logger s_logger = LogManager.getLogger(TopMacParser.class);

	public enum LineType {

		/**
		 * Processes: 394 total, 3 running, 391 sleeping, 2260 threads
		 */
		TASKS_STATS,

		/**
		 * CPU usage: 14.81% user, 52.3% sys, 32.88% idle
		 */
		CPU_STATS,

		/**
		 * PhysMem: 11G used (2585M wired), 23G unused.
		 */
		MEM_STATS,

		/**
		 * VM: 174T vsize, 381M framework vsize, 330245794(0) swapins, 343200930(0) swapouts.
		 */
		VM_STATS,

		/**
		 * PID COMMAND      %CPU TIME     #TH   #WQ  #PORTS MEM    PURG   CMPRS  PGRP  PPID  STATE    BOOSTS         %CPU_ME %CPU_OTHRS UID  FAULTS  COW   MSGS   MSGR   SYSBSD    SYSMACH   CSW       PAGEINS  IDLEW  POWER INSTRS     CYCLES     USER    
		 */
		TASK_HEADLINE,

		/**
		 * Load Avg: 1.93, 2.15, 2.66
		 */
		LOAD_AVERAGE,

		/**
		 * 2022/09/27 04:44:36
		 */
		TIMESTAMP,

		/**
		 * 0     kernel_task  0.0  03:13:38 111/17  0     88    40K    0B     0     0B    running *0[1]      0.00000 0.00000 0    18207   1417   6295   14657  3      0      47535910275    1      0     0      0          0          0       
		 */
		TASK,

		OTHER
	}

	@Override
	public List<TopData> parse(List<String> content) {
		return parse(null, content.iterator());
	}

	/**
	 * The given line is processed first if it is not null, then every line of the iterator. Each
	 * "Processes:" line starts a new snapshot. Lines seen before the first one stay on the initial
	 * object, which is returned only when no "Processes:" line appears. An exception stops parsing
	 * and keeps the snapshots collected so far.
	 */
	public static List<TopData> parse(String line, Iterator<String> iterator) {

		List<TopData> topDatas = new ArrayList<>();
		TopData topData = new TopData(OSType.MAC);
		try {
			do {
				if(line!=null) {
					LineType lineType = computeLineType(line);
					switch (lineType) {

					case TASKS_STATS:
						topData = new TopData(OSType.MAC);
						topDatas.add(topData);
						TopUnixParser.parseTaskStats(topData, line);
						break;

					case TIMESTAMP:
						parseTimestamp(topData, line);
						break;

					case LOAD_AVERAGE:
						if (line.contains(CPU_USAGE_COLON)) {
							parseLoadAvgCPUStats(topData, line);
						} else {
							parseLoadAverage(topData, line);
						}
						break;

					case CPU_STATS:
						parseCPUStats(topData, line);
						break;

					case MEM_STATS:
						parseMemStats(topData, line);
						break;

					case VM_STATS:
						parseVMStats(topData, line);
						break;

					case TASK:
						parseTopTask(topData, line);
						break;
						
					default:
						break;
					}		
				}
				if (!iterator.hasNext()) {
					break;
				}
				line = iterator.next();
			} while (true);

		} catch (Exception e) {
			s_logger.error("Failed to parse Top Data: " + ExceptionUtil.getDetails(e));
		}
		// Guarantees at least one snapshot, so empty input yields a single empty TopData.
		if(!topDatas.contains(topData)) {
			topDatas.add(topData);
		}
		return topDatas;
	}

	/**
	 * 0     kernel_task  0.0  03:13:38 111/17  0     88    40K    0B     0     0B    running *0[1]      0.00000 0.00000 0    18207   1417   6295   14657  3      0      47535910275    1      0     0      0          0          0       
	 */
	public static TopTask parseTopTask(TopData topData, String line) {

		try {
			// A leading space gives an empty first token, so Long.valueOf fails and the row is
			// logged and dropped.
			String[] tokens = line.split("[ ]+");
			TopTask task = new TopTask();
			int pointer = -1;
			task.setPId(Long.valueOf(tokens[++pointer ]));
			
			String command = tokens[++pointer];
			// Joins one following word when it starts with a letter, so a two-word command stays
			// one value. A third word would shift every later column.
			if (Character.isAlphabetic(tokens[pointer+1].charAt(0))) {
				command = command + " " + tokens[++pointer];
			}
			
			task.setCommand(command);
			task.setCpu(GCLineParser.getFloatValueOf(tokens[++pointer]));

			String time = tokens[++pointer];
			if(Character.isAlphabetic(tokens[pointer+1].charAt(0))) {
				time = time+" " + tokens[++pointer];
			}
			task.setTime(time);

			// The remaining columns are read at fixed offsets from the last TIME token, so each
			// column after TIME must be exactly one token. USER is the last column.
			task.setMem(extractMem(tokens[pointer+4]));
			task.setTaskType(TaskType.fromText(tokens[pointer+9]));
			task.setUser(tokens[tokens.length - 1]);
			topData.addTopTask(task);
			return task;
		} catch (Exception e) {
			s_logger.error("Failed to parseTopTask: " + ExceptionUtil.getDetails(e));
		}

		return null;
	}

	private static float extractMem(String text) {
		try {
			// Keeps the text before the first + or -, so "40K+" becomes "40K". Returns -1 when
			// that text cannot be converted.
			String[] tokens = text.split("[+-]");
			ValueBytes vb = BytesFormatter.extractValueBytes(tokens[0]);
			return (float)BytesFormatter.convertToBytes(vb.getValue(), vb.getFormat());
		} catch (Exception e) {
			s_logger.error("Failed to extractMem: " + ExceptionUtil.getDetails(e));
		}
		// mem value is not appropriate here !
		return -1;
	}

	private static void parseVMStats(TopData topData, String line) {

	}

	public static final String PHYSICAL_MEM_COLON = "PhysMem: ";
	public static final int PHYSICAL_MEM_COLON_LEN = PHYSICAL_MEM_COLON.length();
	public static final String USED = " used ";
	public static final int USED_LEN = USED.length();
	public static final String BRACE_COMMA_SPACE = "), ";
	public static final int BRACE_COMMA_SPACE_LEN = BRACE_COMMA_SPACE.length();
	public static final String UNUSED = " unused.";
	public static final String SPACE = " ";

	/**
	 * <pre>
	 * <b>
	 * PhysMem: 11G used (2585M wired), 23G unused.
	 * <b>
	 * 
	 * </pre>
	 * @param topData
	 * @param line
	 */
	public static void parseMemStats(TopData topData, String line) {

		try {
			String physicalMemString = ParserUtil.plough(line, PHYSICAL_MEM_COLON, PHYSICAL_MEM_COLON_LEN);
			String usedMemString = ParserUtil.ploughBeforeLastIndex(physicalMemString, USED, USED_LEN); 
			String freeMemString = ParserUtil.ploughFromLast(physicalMemString, BRACE_COMMA_SPACE, BRACE_COMMA_SPACE_LEN, UNUSED);
			ValueBytes usedMem = BytesFormatter.extractValueBytes(usedMemString);
			ValueBytes freeMem = BytesFormatter.extractValueBytes(freeMemString);
			double used  = BytesFormatter.convertToBytes(usedMem.getValue(), usedMem.getFormat());
			double free  = BytesFormatter.convertToBytes(freeMem.getValue(), freeMem.getFormat());
			// The total is derived, not read: "11G used ... 23G unused" gives 34G, and the wired
			// figure is not added.
			double total = used + free;
			topData.setMemStats(new TotalUsedFree(total, used, free));
		} catch (Exception e) {
			s_logger.error("Failed to parseMemStats: " + ExceptionUtil.getDetails(e));
		}
	}

	public static final String LOAD_AVG_COLON = "Load Avg: ";
	public static final int LOAD_AVG_COLON_LEN = LOAD_AVG_COLON.length();
	public static final String PROCESSES_COLON = "Processes: ";
	public static final String CPU_USAGE_COLON = "CPU usage: ";
	public static final String MEM_REGIONS_COLON = "MemRegions: ";
	public static final String PHYS_MEM_COLON = "PhysMem: ";
	public static final String VM_COLON= "VM: ";

	public static final String HASH_TH = "#TH";

	/**
	 * <pre>
	 * sample : Load Avg: 1.93, 2.15, 2.66  CPU usage: 14.81% user, 52.3% sys, 32.88% idle 
	 * </pre>
	 */
	public static void parseLoadAvgCPUStats(TopData topData, String line) {
		/**
		 * <pre>
		 * split the line : Load Avg: 1.93, 2.15, 2.66  CPU usage: 14.81% user, 52.3% sys, 32.88% idle 
		 * tokens[0] = Load Avg: 1.93, 2.15, 2.66 
		 * tokens[1] = CPU usage: 14.81% user, 52.3% sys, 32.88% idle 
		 * </pre>
		 */


		try {
			// Needs exactly two spaces between the two parts; tokens[1] is then the "CPU usage:"
			// text.
			String[] tokens = line.split("  ");
			/**
			 * loadAverage should be 1.93, 2.15, 2.66 
			 */
			String loadAverageString = ParserUtil.plough(tokens[0], LOAD_AVG_COLON, LOAD_AVG_COLON_LEN); // => removes Load Avg, and start there
			String[] loadAverageTokens = loadAverageString.split(", ");
			for (String loadAverageToken : loadAverageTokens) {
				topData.addLoadAverage(GCLineParser.getFloatValueOf(loadAverageToken.trim()));
			}
			TopUnixParser.parseCPUStats(topData, tokens[1]);

		} catch (Exception e) {
			s_logger.error("Failed to parseCPUStats: " + ExceptionUtil.getDetails(e));
		}
	}
	public static void parseCPUStats(TopData topData, String line) {
		try {
			TopUnixParser.parseCPUStats(topData, line);
		} catch (Exception e) {
			s_logger.error("Failed to parseCPUStats: " + ExceptionUtil.getDetails(e));
		}
	}

	public static void parseLoadAverage(TopData topData, String line) {
		try {
			String loadAverageString = ParserUtil.plough(line, LOAD_AVG_COLON, LOAD_AVG_COLON_LEN); // => removes Load Avg, and start there
			String[] loadAverageTokens = loadAverageString.split(", ");
			for (String loadAverageToken : loadAverageTokens) {
				topData.addLoadAverage(GCLineParser.getFloatValueOf(loadAverageToken.trim()));
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse load average: " + ExceptionUtil.getDetails(e));
		}
	}

	public static LineType computeLineType(String line) {

		try {
			// Only the local copy is trimmed; callers still pass the untrimmed line to the
			// parsers.
			line = line.trim();
			if(!StringUtil.isValid(line)) {
				return LineType.OTHER;
			}
			// A combined "Load Avg ... CPU usage" line is also classified as LOAD_AVERAGE.
			if(line.startsWith(LOAD_AVG_COLON)) {
				return LineType.LOAD_AVERAGE;
			}

			if (line.startsWith(PROCESSES_COLON)) {
				return LineType.TASKS_STATS;
			}

			if (line.startsWith(CPU_USAGE_COLON)) {
				return LineType.CPU_STATS;
			}

			if (line.startsWith(PHYS_MEM_COLON)) {
				return LineType.MEM_STATS;
			}

			// Uses contains rather than startsWith, so "VM: " anywhere in a line classifies it
			// before the TASK fallback.
			if (line.contains(VM_COLON)) {
				return LineType.VM_STATS;
			}
			
			if (line.contains(HASH_TH)) {
				return LineType.TASK_HEADLINE;
			}

			if(isTimestamp(line)) {
				return LineType.TIMESTAMP;
			}

			// not a timestamp, it should be a task
			return LineType.TASK;

		} catch (Exception e) {
			return LineType.OTHER;
		}
	}

	/**
	 * 2022/09/27 04:44:36
	 */
	public static boolean isTimestamp(String line) {

		try {
			// The pattern must match the whole trimmed line, e.g. "2022/09/27 04:44:36". It is
			// compiled on every call.
			String regexPattern = "^\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}$";
			Pattern pattern = Pattern.compile(regexPattern);
			Matcher matcher = pattern.matcher(line);
			return matcher.matches();
		} catch (Exception e) {
			return Boolean.FALSE;
		}

	}

	/**
	 * 2022/09/27 04:44:36
	 */
	public static void parseTimestamp(TopData topData, String line) {
		// Splits the untrimmed line on single spaces and passes only the time token on. A leading
		// space would shift the date into timestamp[1].
		String timestamp[] = line.split(" ");
		topData.setTimestamp(TopUnixParser.buildCalendar(timestamp[1].trim()));
	}
}
