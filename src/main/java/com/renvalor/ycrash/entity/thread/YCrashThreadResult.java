/*
 * Builds the comparison figures once, in the constructor, from a list of thread dump reports in
 * order, and then exposes them read-only.
 */
package com.renvalor.ycrash.entity.thread;

import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.framework.api.pojo.Problem;

import java.util.ArrayList;
import java.util.List;

/**
 * The thread dump figures the comparison report shows: the problems detected in any of the dumps,
 * and the thread count and number of thread groups of the last dump.
 */
public class YCrashThreadResult {

	private List<String> problem;
	private Integer threadCount;
	private Integer threadGroups;

	public YCrashThreadResult(List<ThreadDumpReport> threadDumpReports) {
		// With a null or empty list every field stays null, so callers must be ready for a null
		// problem list as well as null counts.
		if (threadDumpReports == null || threadDumpReports.isEmpty()) {
			return;
		}
		problem = new ArrayList<>();
		for (ThreadDumpReport threadDumpReport : threadDumpReports) {
			if (threadDumpReport.getProblem() != null) {
				for (Problem item : threadDumpReport.getProblem()) {
					// Descriptions are de-duplicated by equality while keeping first-seen order,
					// so a problem found in three dumps is listed once.
					if (!problem.contains(item.getDescription())) {
						problem.add(item.getDescription());
					}
				}
			}
		}
		// Only the last report supplies the counts: dumps with 120, 130 and 140 threads give
		// threadCount 140.
		ThreadDumpReport last = threadDumpReports.get(threadDumpReports.size() - 1);
		threadCount = last.getThreadCount();
		// The thread groups are counted, not kept. A null group list gives null rather than 0.
		threadGroups = last.getThreadGroups() != null ? last.getThreadGroups().size() : null;
	}

	public List<String> getProblem() {
		return problem;
	}

	public Integer getThreadCount() {
		return threadCount;
	}

	public Integer getThreadGroups() {
		return threadGroups;
	}
}
