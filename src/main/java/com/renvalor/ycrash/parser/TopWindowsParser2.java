package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ValueBytes;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses Windows process-listing output into a single TopData that holds one TopTask per matching
 * line.
 */
public class TopWindowsParser2 implements TopParser {

	private static final Logger s_logger = LogManager.getLogger(TopWindowsParser2.class);
	
	@Override
	public List<TopData> parse(List<String> content) {
			
			// Always returns a one-element list. If an exception is thrown, the tasks added before
			// it are kept.
			List<TopData> topDatas = new ArrayList<>();
			TopData topData = new TopData(OSType.WINDOWS);
			try {
			
			Iterator<String> iterator = content.iterator();
			
			while (iterator.hasNext()) {
				String line = iterator.next();
				if(! StringUtil.isValid(line)) {
					continue;
				}
				
					// This runs on every line, so any six-column line containing "Name" switches
					// the type. Nothing switches it back.
					if(isNewWindowsTop(line)) {
						//Note that we are not creating new window's data.
						//We are just type casting.
						topData.setTopDataType(OSType.NEW_WINDOWS);
					}
					
					// parseLine returns null when the line does not match, so such lines add no
					// task.
					TopTask topWinTask = parseLine(line);
					if(topWinTask != null) {
						topData.addTopTask(topWinTask);
					}
				}
			}
			catch(Exception e) {
				s_logger.error("Failed to parse Top Data: " + ExceptionUtil.getDetails(e));
			}
			topDatas.add(topData);
			return topDatas;
		}
		
		private static boolean isNewWindowsTop(String line) {
			line = line.trim();
			
			// A header line containing "Name" with six columns marks the new Windows format
			if(line.contains("Name")) {
				// Only runs of spaces separate columns here; tabs do not.
				String[] header = line.split("[ ]+") ; 
				if(header.length == 6) {
					return Boolean.TRUE;
				}
			}
			return Boolean.FALSE;
		}

		/**
		 * Returns null when the line does not match or when a field fails to convert.
		 */
		public static TopTask parseTopWinTask(String line) {
			TopTask topWinTask = new TopTask();
			
			try {
				//Regular Expression
				Pattern pattern = Pattern.compile("^\\s*(\\S+)\\s+(\\d+)\\s+(.+?)\\s+(\\d+\\.\\d+%?)\\s+([\\d,]+\\s+[a-zA-Z]*)\\s*(\\d+\\.\\d+%?)?$");				Matcher matcher = pattern.matcher(line);				
				// Attempt to match the pattern
				if (matcher.find()) {
					
					topWinTask.setCommand(matcher.group(1));
					topWinTask.setPid(Long.valueOf(matcher.group(2)));
					topWinTask.setUser(matcher.group(3));
					topWinTask.setCpu(extractCPU(matcher.group(4)));
					topWinTask.setMemorySize(extractMemory(matcher.group(5)));
					String memPercent = matcher.group(6);
					if(StringUtil.isValid(memPercent)) {
						topWinTask.setMem(extractCPU(memPercent));
					}
				}
				else {
					return null;
				}
				
			}
			catch(Exception e) {	
				s_logger.error("Failed to parseTop Windows Task: " + ExceptionUtil.getDetails(e));
				return null;
			}
			return topWinTask;
		}

		public static TopTask parseTopLine(String line) {
			TopTask topWinTask = new TopTask();
			try {
				// Split the line into parts
				String[] parts = line.trim().split("\\s+");

				// There should be at least 5 parts: command, PID, "" or user, CPU, and memory fields.
				if (parts.length < 5) {
					return null;
				}

				String command = parts[0];
				String pid = parts[1];
				// A third field containing "%" is taken as CPU, which means the user column is
				// absent.
				String user = parts[2].contains("%") ? "" : parts[2]; // Check if the user field exists
				// Determine where CPU and memory fields start based on user presence
				int offset = user.isEmpty() ? 2 : 3;

				String cpu = parts[offset];
				// The unit is appended only when the next field is all letters, e.g. "12,345" and
				// "K" become "12,345 K".
				String memory = parts[offset + 1] + (parts[offset + 2].matches("[a-zA-Z]+") ? " " + parts[offset + 2] : "");
				// Whenever more fields follow memory, the last field is taken as the memory
				// percentage.
				String memPercentage = parts.length > (offset + 3) ? parts[parts.length - 1] : null;

				// Set values to topWinTask
				topWinTask.setCommand(command);
				topWinTask.setPid(Long.valueOf(pid));
				topWinTask.setUser(user);
				topWinTask.setCpu(extractCPU(cpu));
				topWinTask.setMemorySize(extractMemory(memory));

				if (StringUtil.isValid(memPercentage)) {
					topWinTask.setMem(extractCPU(memPercentage)); // extractCPU also handles percentage fields
				}

				return topWinTask;
			} catch (Exception e) {
				return null;
			}
		}

		public static TopTask parseLine(String line) {
			TopTask topWinTask = new TopTask();
			try {
				// Regular expression to match the fields in the given order
				Pattern pattern = Pattern.compile("^(.+?)\\s+(\\d+)\\s+(.*?)\\s+([\\d.]+%)\\s+([\\d,]+\\sK)(?:\\s+([\\d.]+%))?$");
				Matcher matcher = pattern.matcher(line.trim());

				if (matcher.find()) {
					String command = matcher.group(1);
					String pid = matcher.group(2);
					String user = matcher.group(3);
					String cpu = matcher.group(4);
					String memory = matcher.group(5);
					String memPercentage = matcher.group(6);

					// Set values to topWinTask
					topWinTask.setCommand(command);
					topWinTask.setPid(Long.valueOf(pid));
					topWinTask.setUser(user);
					topWinTask.setCpu(extractCPU(cpu));
					topWinTask.setMemorySize(extractMemory(memory));

					if (StringUtil.isValid(memPercentage)) {
						topWinTask.setMem(extractCPU(memPercentage));
					}
				}
				else {
					return null;
				}
			} catch (Exception e) {
				// Partially filled task is returned on failure
			}
			return topWinTask;
		}



		/**
		 * Commas are thousands separators, so "1,234 K" becomes "1234 K" before unit conversion.
		 */
		private static float extractMemory(String memoryString) {
			//Remove all the commas
			memoryString = memoryString.replace(",", "");
			ValueBytes vb = BytesFormatter.extractValueBytes(memoryString);
			return (float) BytesFormatter.convertToBytes(vb.getValue(), vb.getFormat());
		}

		/**
		 * Drops the last character unconditionally, expecting "%": "12.5%" gives 12.5. Returns
		 * null on failure, and callers store that null as-is.
		 */
		private static Float extractCPU(String cpuString) {
			try {
				cpuString = cpuString.trim();
				cpuString = cpuString.substring(0, cpuString.length()-1);
				return Float.valueOf(cpuString);
			}
			catch(Exception e) {
				s_logger.error("Failed to extract CPU: " + ExceptionUtil.getDetails(e));
				return null;
			}
		}
}
