/*
 * A row of the per-process table in the top report. Analysis code sets the summary fields, appends
 * one CPU DataPoint and one memory DataPoint per snapshot, and records the counters of report
 * items raised for the process. isCPUConsistentlyGreater reads only the CPU series, so that series
 * must be complete before the call.
 */
package com.renvalor.ycrash.entity.top.analysis;

import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskType;

import java.util.ArrayList;
import java.util.List;

/**
 * One process of the top report table: its averaged usage and the per-snapshot series.
 */
public class TaskTableRow {

	private long processId;
	private String user;
	private boolean root;
	private String command;
	private TaskType processStatus;
	private float cpu;
	private float memory;
	private float memorySize;
	private String duration;
	/**
	 * The numeric counterpart of duration. The two are set independently, so updating only one
	 * leaves them out of step.
	 */
	private double durationInms;
	/**
	 * Both series start empty and grow only through addCPUStat and addMemoryStat; the getters
	 * return the live lists.
	 */
	private List<DataPoint<Float>> cpuStats = new ArrayList<>();
	private List<DataPoint<Float>> memoryStats = new ArrayList<>();
	/**
	 * Stays null until the first item is added, so getRCAReportItems returns null, not an empty
	 * list, for a process that raised nothing.
	 */
	private List<Integer> rcaReportItems;

	public long getProcessId() {
		return processId;
	}

	public void setProcessId(long processId) {
		this.processId = processId;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public TaskType getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(TaskType processStatus) {
		this.processStatus = processStatus;
	}

	public float getCpu() {
		return cpu;
	}

	public void setCpu(float cpu) {
		this.cpu = cpu;
	}

	public float getMemory() {
		return memory;
	}

	public void setMemory(float memory) {
		this.memory = memory;
	}

	public float getMemorySize() {
		return memorySize;
	}

	public void setMemorySize(float memorySize) {
		this.memorySize = memorySize;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public double getDurationInms() {
		return durationInms;
	}

	public void setDurationInms(double durationInms) {
		this.durationInms = durationInms;
	}

	public List<DataPoint<Float>> getCpuStats() {
		return cpuStats;
	}

	public void addCPUStat(DataPoint<Float> cpuStat) {
		cpuStats.add(cpuStat);
	}

	public List<DataPoint<Float>> getMemoryStats() {
		return memoryStats;
	}

	public void addMemoryStat(DataPoint<Float> memoryStat) {
		memoryStats.add(memoryStat);
	}

	public List<Integer> getRCAReportItems() {
		return rcaReportItems;
	}

	public void addRCAReportItem(int rcaReportItem) {
		if (rcaReportItems == null) {
			rcaReportItems = new ArrayList<>();
		}
		rcaReportItems.add(rcaReportItem);
	}

	/** True when every CPU sample of the row exceeds the threshold. */
	public boolean isCPUConsistentlyGreater(float threshold) {
		// No samples at all gives false, not a vacuous true.
		if (cpuStats.isEmpty()) {
			return false;
		}
		for (DataPoint<Float> cpuStat : cpuStats) {
			// A null sample, or one equal to the threshold, ends the run. With threshold 80 and
			// samples 85, 80, 90, the method returns false at the second sample.
			if (cpuStat.getData() == null || cpuStat.getData() <= threshold) {
				return false;
			}
		}
		return true;
	}
}
