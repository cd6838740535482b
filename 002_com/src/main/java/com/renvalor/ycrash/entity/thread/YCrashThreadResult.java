package com.renvalor.ycrash.entity.thread;

import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.framework.api.pojo.Problem;

import java.util.ArrayList;
import java.util.List;

/**
 * The thread dump figures the comparison report shows: detected problems, thread count and the
 * number of thread groups.
 */
public class YCrashThreadResult {

	private List<String> problem;
	private Integer threadCount;
	private Integer threadGroups;

	public YCrashThreadResult(ThreadDumpReport threadDumpReport) {
		if (threadDumpReport == null) {
			return;
		}
		if (threadDumpReport.getProblem() != null) {
			problem = new ArrayList<>();
			for (Problem item : threadDumpReport.getProblem()) {
				problem.add(item.getDescription());
			}
		}
		threadCount = threadDumpReport.getThreadCount();
		threadGroups = threadDumpReport.getThreadGroups() != null ? threadDumpReport.getThreadGroups().size() : null;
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
