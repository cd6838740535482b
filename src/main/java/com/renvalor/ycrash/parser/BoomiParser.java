/*
 * Reads a comma-separated dump of job rows, atom rows and connector rows, in sections divided by
 * lines containing ";;;;;;;;", and fills a BoomiData with job statistics and atom details. Job
 * rows in the first section are grouped into six-minute windows that open at a row's timestamp.
 * For each window the exec total, job count and status counts go into three insertion-ordered maps
 * keyed by the window end's toString. It also sums all exec times, keeps the last row's process
 * id, counts process names over the most recent job rows and records the whole hours between the
 * first and last job rows; the windowing and recent-job tracking expect rows in ascending time
 * order.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.BoomiData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BoomiParser {
	private static final Logger s_logger = LogManager.getLogger(BoomiParser.class);

	/**
	 * The cap counts the header and all sections together, so on a long dump the atom section can
	 * be cut off entirely.
	 */
	private static final int MAX_LINES = 10_000; // Maximum number of lines to process

	/**
	 * Lowercase status names, compared case-insensitively with column 2 of a job row; RETRYING and
	 * DISCARDED get no counter of their own.
	 */
	public enum JobStatus {
		COMPLETE("complete"), FAIL("fail"), ABORTED("aborted"), INPROCESS("inprocess"), ERROR("error"),
		RETRYING("retrying"), PENDING("pending"), DISCARDED("discarded");

		private String status;

		JobStatus(String status) {
			this.status = status;
		}

		private String getJobStatus() {
			return this.status;
		}
	}

	/**
	 * Parses the given raw data and returns a BoomiData object.
	 *
	 * @param rawDump the raw data to be parsed
	 * @return the parsed BoomiData object
	 */
	public static BoomiData parse(List<String> rawDump) {
		BoomiData boomiData = new BoomiData();
		
		// Null or empty input returns an empty BoomiData.
		if (rawDump != null && !rawDump.isEmpty()) {
			int size = rawDump.size();
	        if (size > MAX_LINES) {
	        	 // subList is a view, so the header removal in processLines removes from the
	        	 // caller's list.
	        	 rawDump = rawDump.subList(0, MAX_LINES);
	        }
	        
			boomiData = processLines(rawDump, boomiData);
		}
		return boomiData;
	}

	public static void main(String[] args) throws IOException {
		List<String> list = Files.lines(Paths.get(
				"D:\\tier1appdevelopment\\02-01-branch\\tier1app-main\\tier1app\\dist\\enterprise\\yc-latest\\ycrash\\Testing\\2025\\02\\11\\192.168.18.34\\yc\\09-33-48\\boomi.txt"))
				.collect(Collectors.toList());
		BoomiData boomiData = new BoomiData();
		boomiData = processLines(list, boomiData);
	}

	/**
	 * Processes the lines of the input list and extracts relevant information to
	 * populate the BoomiData object.
	 *
	 * @param lines     the list of input lines to be processed
	 * @param boomiData the BoomiData object to be populated
	 * @return the populated BoomiData object
	 */
	public static BoomiData processLines(List<String> lines, BoomiData boomiData) {
		// The list must be modifiable, since the header is removed from it in place; if remove
		// throws, the outer catch logs it and boomiData comes back unfilled.
		if (lines == null || lines.isEmpty()) {
			s_logger.info("boomi data is either null or empty");
			return boomiData;
		}
		try {
			// remove the header line
			lines.remove(0);

			boolean start = false;
			// End of the current six-minute window; its toString is the key under which that
			// window's totals are stored. It stays null until the first job row.
			ZonedDateTime timeAfter6Minutes = null;
			double avgExecutionTime = 0;
			int totalExecTime = 0;
			int execTime = 0;
			int jobExecCnt = 0;
			int jobSuccessCnt = 0;
			int jobFailureCnt = 0;
			int jobPendingCnt = 0;
			int jobAbortCnt = 0;
			int jobInProcessCnt = 0;
			int jobErrorCnt = 0;

			Map<String, Double> execMap = new LinkedHashMap<String, Double>();
			Map<String, Double> jobReqMap = new LinkedHashMap<String, Double>();
			Map<String, String> jobStatusMap = new LinkedHashMap<String, String>();

			int size = lines.size();
			// Starts at 1 and rises once per job row that reaches the end of the row handling,
			// while size counts every line, including the atom and connector sections.
			int index = 1;
			// Number of job rows handled so far; the first ten are pushed straight onto the stack
			// and later ones go through updateLatestTenJobs.
			int recent10jobCnt = 0;
			// Sum of column 1 over every job row; it is never reset per window.
			double totalTimePeriod = 0;
			int totalSixMtExecTime = 0;

			Stack<String> stack = new Stack<>();
			String processName = null;
			ZonedDateTime ct = null;
			// Number of separator lines seen: 0 while reading job rows, 1 in the atom section, 2
			// in the connector section.
			int sections = 0;
			String endTime = null;
			// Its first entry is the atom header row, which is removed after the loop.
			List<List<String>> atomDetailsList = new ArrayList<List<String>>();

			int totalSixMtAbortCnt = 0;
			int totalSixMtPendingCnt = 0;
			int totalSixMtInProcessCnt = 0;
			int totalSixMtDiscardedCnt = 0;

			for (String line : lines) {

				// Any line containing eight semicolons in a row counts as a separator and is not
				// itself parsed.
				if (line.contains(";;;;;;;;")) {
					sections++;
					continue;
				}
				// logic for section 2 i.e for Atom details
				if (sections == 1) {
					// Whole hours from the first to the last job row, truncated: 10:00 to 12:59
					// gives 2. It is recomputed on every atom line, once a job row has been read.
					if (endTime != null) {
						long hours = calculateTimePeriod(lines.get(0).split(",")[0], endTime);
						boomiData.setTimeDuration(String.valueOf(hours));
					}
					// A line of fewer than 10 columns, such as a blank line, is no atom row.
					if (line.split(",").length >= 10) {
						processAtomDetails(atomDetailsList, line, boomiData);
					}

					continue;
				}
				// section 3 (connector usage) is skipped
				if (sections == 2) {
					continue;
				}

				try {
					// Columns used are 0 for the ISO timestamp, 1 for the integer exec time, 2 for
					// status, 5 for process id and 6 for process name. A row of fewer than 3
					// columns, such as a blank line, is skipped. Rows with 3 to 6 columns throw at
					// tokens[6] and are skipped.
					String[] tokens = line.split(",");
					if (tokens.length < 3) {
						continue;
					}
					processName = tokens[6]; // process name
					String ts = tokens[0];
					// Set before the timestamp is parsed, so the atom section's duration uses the
					// raw timestamp of the latest job row read.
					endTime = ts;
					ct = ZonedDateTime.parse(ts, DateTimeFormatter.ISO_DATE_TIME);
					execTime = Integer.parseInt(tokens[1]);
					totalTimePeriod = totalTimePeriod + execTime;
					String jobStatus = tokens[2]; // job status
					// Overwritten on each row, so the last job row's id remains.
					boomiData.setProcessId(tokens[5]); // process id
					// Counts before this row, in the order
					// success=failure=pending=abort=error=inprocess, such as "4=1=0=0=0=0"; when
					// this row opens a new window, this snapshot is what is stored for the window
					// being closed.
					String statusCountsBefore = jobSuccessCnt + "=" + jobFailureCnt + "=" + jobPendingCnt + "="
							+ jobAbortCnt + "=" + jobErrorCnt + "=" + jobInProcessCnt;

					if (JobStatus.COMPLETE.getJobStatus().equalsIgnoreCase(jobStatus))
						jobSuccessCnt++;

					if (JobStatus.FAIL.getJobStatus().equalsIgnoreCase(jobStatus))
						jobFailureCnt++;

					if (JobStatus.PENDING.getJobStatus().equalsIgnoreCase(jobStatus)) {
						jobPendingCnt++;
						totalSixMtPendingCnt++;
					}

					if (JobStatus.ABORTED.getJobStatus().equalsIgnoreCase(jobStatus)) {
						jobAbortCnt++;
						totalSixMtAbortCnt++;
					}

					if (JobStatus.ERROR.getJobStatus().equalsIgnoreCase(jobStatus))
						jobErrorCnt++;

					if (JobStatus.INPROCESS.getJobStatus().equalsIgnoreCase(jobStatus)) {
						jobInProcessCnt++;
						totalSixMtInProcessCnt++;
					}

					// The first job row opens the first window, which ends six minutes after its
					// timestamp.
					if (!start) {
						start = true;
						timeAfter6Minutes = calculateTimeAfter6Minutes(ts);
						totalExecTime = totalExecTime + execTime;
						totalSixMtExecTime = totalSixMtExecTime + execTime;
						jobExecCnt = incrementJobExecutionCount(jobExecCnt, jobStatus);
					} else {
						ZonedDateTime currentTime = ZonedDateTime.parse(ts, DateTimeFormatter.ISO_DATE_TIME);
						// The test is strictly before: with a first row at 10:00:00 the window
						// ends at 10:06:00, a row at 10:05:59 joins it and a row at 10:06:00
						// closes it.
						if (currentTime.isBefore(timeAfter6Minutes)) {
							totalExecTime = totalExecTime + execTime;
							totalSixMtExecTime = totalSixMtExecTime + execTime;
							jobExecCnt = incrementJobExecutionCount(jobExecCnt, jobStatus);
						} else {
							// Closing a window stores its exec total and job count, and the
							// current row starts the next window with its own exec time and a
							// count of one. When both totals are zero, nothing is stored for exec
							// or requests and the count carries over.
							if (totalExecTime > 0 || totalSixMtExecTime > 0) {
								avgExecutionTime = avgJobExecTime(totalSixMtExecTime, jobExecCnt);
								execMap.put(timeAfter6Minutes + "", (double) totalSixMtExecTime);
								totalSixMtExecTime = execTime;
								if (jobExecCnt > 0)
									jobReqMap.put(timeAfter6Minutes + "", (double) jobExecCnt);
								jobExecCnt = 1;
							}

							jobStatusMap.put(timeAfter6Minutes + "", statusCountsBefore);
							// The next window opens at this row, not at the previous end, so gaps
							// make no empty windows: rows at 10:00 and 10:20 give windows ending
							// at 10:06 and 10:26.
							timeAfter6Minutes = calculateTimeAfter6Minutes(ts);
							if (index < size) {
								totalExecTime = 0;
								// Status counts restart from this row alone, as 1 for its own
								// status and 0 for the rest.
								jobSuccessCnt = JobStatus.COMPLETE.getJobStatus().equalsIgnoreCase(jobStatus) ? 1 : 0;
								jobFailureCnt = JobStatus.FAIL.getJobStatus().equalsIgnoreCase(jobStatus) ? 1 : 0;
								jobPendingCnt = JobStatus.PENDING.getJobStatus().equalsIgnoreCase(jobStatus) ? 1 : 0;
								jobAbortCnt = JobStatus.ABORTED.getJobStatus().equalsIgnoreCase(jobStatus) ? 1 : 0;
								jobInProcessCnt = JobStatus.INPROCESS.getJobStatus().equalsIgnoreCase(jobStatus) ? 1 : 0;
								jobErrorCnt = JobStatus.ERROR.getJobStatus().equalsIgnoreCase(jobStatus) ? 1 : 0;

								totalSixMtAbortCnt = 0;
								totalSixMtInProcessCnt = 0;
								totalSixMtPendingCnt = 0;
								totalSixMtDiscardedCnt = 0;
							}
						}

					}

					index++;

					// Entries have the form "name@timestamp".
					if (recent10jobCnt < 10) {
						stack.add(processName + "@" + ts);
					} else {
						updateLatestTenJobs(ct, stack, processName, ts);
					}
					recent10jobCnt++;

				} catch (Exception e) {
					s_logger.error("error while parsing boomi data: " + ExceptionUtil.getDetails(e));
				}

			}

			// The first atom row is the header and is dropped.
			if (!atomDetailsList.isEmpty()) {
				atomDetailsList.remove(0);
				boomiData.setAtomDetailsList(atomDetailsList);
			}

			if (totalExecTime > 0 && jobExecCnt > 0) {
				avgExecutionTime = avgJobExecTime(totalSixMtExecTime, jobExecCnt);
			}

			// The still-open window is stored without a zero check; if no job row was parsed, the
			// key is the string "null" and the values are zero.
			execMap.put(timeAfter6Minutes + "", (double) totalSixMtExecTime);
			jobReqMap.put(timeAfter6Minutes + "", (double) jobExecCnt);
			jobStatusMap.put(timeAfter6Minutes + "", jobSuccessCnt + "=" + jobFailureCnt + "=" + jobPendingCnt + "="
					+ jobAbortCnt + "=" + jobErrorCnt + "=" + jobInProcessCnt);
			boomiData.setExecMap(execMap);
			boomiData.setJobReqMap(jobReqMap);
			boomiData.setJobStatusMap(jobStatusMap);

			boomiData.setTotalTimePeriod(totalTimePeriod);

			Map<String, Integer> recentJobs = new HashMap<>();

			for (String s : stack) {
				// The process name is the text before the first '@'.
				String jobName = s.split("@")[0];
				int cnt = recentJobs.containsKey(jobName) ? recentJobs.get(jobName) + 1 : 1;
				recentJobs.put(jobName, cnt);
			}

			List<Map.Entry<String, Integer>> entryList = new ArrayList<>(recentJobs.entrySet());
			// Highest count first; equal counts keep the HashMap's iteration order, which is
			// unspecified.
			entryList.sort(Map.Entry.comparingByValue(Comparator.reverseOrder()));
			Map<String, Integer> sortedMap = new LinkedHashMap<>();
			for (Map.Entry<String, Integer> entry : entryList) {
				sortedMap.put(entry.getKey(), entry.getValue());
			}
			boomiData.setRecentTenJobs(sortedMap);
		} catch (Exception e) {
			s_logger.error(
					"error in processLines method while parsing boomi data: " + ExceptionUtil.getDetails(e));
		}
		return boomiData;
	}

	/**
	 * The caller ensures at least ten columns; columns 0 to 9 are copied in order, with column 8
	 * being the atom id. Each call passes a new one-entry map to setAtomDetailsMap, while
	 * atomDetailsList gathers every row.
	 */
	public static void processAtomDetails(List<List<String>> atomDetailsList, String line, BoomiData boomiData) {
		String[] data = line.split(",");
		String atomID = data[8];
		Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
		List<String> atomDetails = new ArrayList<String>();
		atomDetails.add(data[0]);
		atomDetails.add(data[1]);
		atomDetails.add(data[2]);
		atomDetails.add(data[3]);
		atomDetails.add(data[4]);
		atomDetails.add(data[5]);
		atomDetails.add(data[6]);
		atomDetails.add(data[7]);
		atomDetails.add(atomID);
		atomDetails.add(data[9]);
		map.put(atomID, atomDetails);
		boomiData.setAtomDetailsMap(map);
		atomDetailsList.add(atomDetails);
	}

	/**
	 * Sets the connector details to a list holding one fixed five-column comma-joined row; nothing
	 * is taken from the parsed data.
	 */
	public static void processAtomConnectorDetails(BoomiData boomiData) {
		List<List<String>> atomConnectorDetails = new ArrayList<List<String>>();

		List<String> connectorDetails = new ArrayList<String>();

		connectorDetails.add("connector type" + "," + "Action Type" + "," + "type" + "," + "1" + "," + "2");

		boomiData.setAtomConnectorDetails(connectorDetails);

	}

	/**
	 * The window end is the parsed timestamp plus six minutes, keeping its zone or offset; a
	 * timestamp that is not ISO throws DateTimeParseException.
	 */
	private static ZonedDateTime calculateTimeAfter6Minutes(String ts) {
		ZonedDateTime startTime = ZonedDateTime.parse(ts, DateTimeFormatter.ISO_DATE_TIME);
		return startTime.plusMinutes(6);
	}

	/**
	 * Integer division happens before widening, so 25 over 2 gives 12.0; a zero count throws
	 * ArithmeticException.
	 */
	public static double avgJobExecTime(int totalExecTime, int jobExecCnt) {
		return totalExecTime / jobExecCnt;
	}

	/**
	 * Drops the oldest entry, then appends the new row only if its time is not before the newest
	 * remaining entry. With ascending rows the stack keeps the last ten; an earlier row leaves it
	 * one shorter, so ten entries become nine.
	 */
	private static void updateLatestTenJobs(ZonedDateTime ct, Stack mostRecentTenJob, String processName, String ts) {

		mostRecentTenJob.remove(0);
		String stackTime = (String) mostRecentTenJob.get(mostRecentTenJob.size() - 1);
		ZonedDateTime st = ZonedDateTime.parse(stackTime.split("@")[1], DateTimeFormatter.ISO_DATE_TIME);

		if (ct.isAfter(st) || ct.isEqual(st)) {
			mostRecentTenJob.add(processName + "@" + ts);
		}
	}
 
	/**
	 * The result is negative when the end precedes the start.
	 */
	private static long calculateTimePeriod(String startTime, String endTime) {
		ZonedDateTime zoneStartTime = ZonedDateTime.parse(startTime, DateTimeFormatter.ISO_DATE_TIME);

		ZonedDateTime zoneEndTime = ZonedDateTime.parse(endTime, DateTimeFormatter.ISO_DATE_TIME);

		Duration duration = Duration.between(zoneStartTime, zoneEndTime);

		return duration.toHours();
	}

	/**
	 * Adds one only for the seven listed statuses; "retrying" or an unknown value leaves the count
	 * unchanged.
	 */
	public static int incrementJobExecutionCount(int executionCnt, String jobStatus) {
		if (JobStatus.COMPLETE.getJobStatus().equalsIgnoreCase(jobStatus)
				|| JobStatus.ERROR.getJobStatus().equalsIgnoreCase(jobStatus)
				|| JobStatus.FAIL.getJobStatus().equalsIgnoreCase(jobStatus)
				|| JobStatus.ABORTED.getJobStatus().equalsIgnoreCase(jobStatus)
				|| JobStatus.INPROCESS.getJobStatus().equalsIgnoreCase(jobStatus)
				|| JobStatus.PENDING.getJobStatus().equalsIgnoreCase(jobStatus)
				|| JobStatus.DISCARDED.getJobStatus().equalsIgnoreCase(jobStatus)) {
			executionCnt++;
		}
		return executionCnt;
	}

	public static void updateJobRequestMapForOtherJobStatus(Map<String, Double> jobReq, ZonedDateTime tas, int abortCnt,
			int inProcessCnt, int pendingCnt) {
	}

}
