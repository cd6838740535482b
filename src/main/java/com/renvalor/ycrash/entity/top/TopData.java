/*
 * A mutable holder that the top parsers fill for one snapshot: the header values, memory and swap
 * figures, per-CPU usage lists, and one TopTask per process row. Each snapshot is tagged with the
 * OS format it came from. Lists are filled through the add methods in parse order; some are
 * created lazily and others eagerly.
 */
package com.renvalor.ycrash.entity.top;

import com.renvalor.common.entity.OSType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One snapshot of top output: header figures and the task rows.
 */
public class TopData {

	/**
	 * The pattern of the time shown in top's header; getTimestampString formats with it.
	 */
	public static final String TIME_FORMAT = "HH:mm:ss";

	private OSType topDataType;
	private Calendar timestamp;
	private int users;
	private String upTime;
	private int totalTasks;
	private boolean threads;
	private List<TaskTypeCount> taskTypesCount;
	/**
	 * Holds one inner list per CPU line. It stays null until the first addCpuTypesUsage, so
	 * readers must check for null.
	 */
	private List<List<CPUTypeUsage>> cpuTypesUsages;
	private TotalUsedFree memStats;
	private TotalUsedFree swapStats;
	/**
	 * Filled in call order; for top this is normally the 1, 5 and 15 minute averages. Nothing
	 * limits the count, and the capacity 3 is only a sizing hint.
	 */
	private List<Float> loadAverages = new ArrayList<>(3);
	/**
	 * Starts empty rather than null, unlike cpuTypesUsages.
	 */
	private List<TopTask> topTasks = new ArrayList<>();

	public TopData(OSType topDataType) {
		this.topDataType = topDataType;
	}

	public OSType getTopDataType() {
		return topDataType;
	}

	public void setTopDataType(OSType topDataType) {
		this.topDataType = topDataType;
	}

	public Calendar getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Calendar timestamp) {
		this.timestamp = timestamp;
	}

	/** The snapshot time as top prints it (HH:mm:ss), or null when there is none. */
	public String getTimestampString() {
		if (timestamp == null) {
			return null;
		}
		// Each call builds a new SimpleDateFormat, because that class is not thread-safe. The
		// formatter uses the default time zone, so 14:05:09 on the stored Calendar prints as
		// "14:05:09" when the zones agree.
		return new SimpleDateFormat(TIME_FORMAT).format(timestamp.getTime());
	}

	public int getUsers() {
		return users;
	}

	public void setUsers(int users) {
		this.users = users;
	}

	public String getUpTime() {
		return upTime;
	}

	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}

	public int getTotalTasks() {
		return totalTasks;
	}

	public void setTotalTasks(int totalTasks) {
		this.totalTasks = totalTasks;
	}

	public boolean isThreads() {
		return threads;
	}

	public void setThreads(boolean threads) {
		this.threads = threads;
	}

	public List<TaskTypeCount> getTaskTypesCount() {
		return taskTypesCount;
	}

	public void setTaskTypesCount(List<TaskTypeCount> taskTypesCount) {
		this.taskTypesCount = taskTypesCount;
	}

	public List<List<CPUTypeUsage>> getCpuTypesUsages() {
		return cpuTypesUsages;
	}

	public void addCpuTypesUsage(List<CPUTypeUsage> cpuTypesUsage) {
		// Created lazily, so a snapshot that never gets a CPU line keeps null here.
		if (cpuTypesUsages == null) {
			cpuTypesUsages = new ArrayList<>();
		}
		cpuTypesUsages.add(cpuTypesUsage);
	}

	public TotalUsedFree getMemStats() {
		return memStats;
	}

	public void setMemStats(TotalUsedFree memStats) {
		this.memStats = memStats;
	}

	public TotalUsedFree getSwapStats() {
		return swapStats;
	}

	public void setSwapStats(TotalUsedFree swapStats) {
		this.swapStats = swapStats;
	}

	public List<Float> getLoadAverages() {
		return loadAverages;
	}

	public void addLoadAverage(float loadAverage) {
		loadAverages.add(loadAverage);
	}

	public List<TopTask> getTopTasks() {
		return topTasks;
	}

	public void addTopTask(TopTask topTask) {
		// Null rows are dropped silently, so topTasks never contains null.
		if (topTask != null) {
			topTasks.add(topTask);
		}
	}
}
