/*
 * Holds the outcome of analysing one or more captures of process-monitor data: scalar totals for
 * memory, swap, CPU and tasks, time series of data points, a task table keyed by process id, and
 * the capture timestamps. Every collection field starts null. addRow and addTopDataTimestamp
 * create their container on first use, while each setter simply stores the reference it is given,
 * so a later add writes into the caller's collection. Getters return the stored reference or null,
 * never a copy.
 */
package com.renvalor.ycrash.entity.top.analysis;

import com.renvalor.common.entity.OSType;
import com.renvalor.ycrash.entity.ProcessesByUser;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopWinTask2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopAnalysisResult {
	/**
	 * Set only through setTopDataType; nothing here derives it from the other fields.
	 */
	private OSType topDataType;
	private int numberOfDumps;
	private String time;
	private String upTime;
	private int totalUsers;
	private int totalTasks;

	/**
	 * Scalar memory and swap figures are kept as doubles, separate from the float percentage
	 * fields below, and no setter checks that the free and used values agree or are non-negative.
	 */
	private double freeMemory;
	private double usedMemory;
	private double freeSwap;
	private double usedSwap;
	private String memSwapFormat;

	/**
	 * These lists stay null until set; the class never creates them itself.
	 */
	private List<CPUTypeUsage> cpuStats;
	private List<Integer> rcaReportCPUItems;
	private List<Integer> rcaReportMemSwapItems;

	private List<DataPoint<Integer>> taskCount;
	private List<ProcessesByUser> taskUserCount;
	private List<TaskTypeCount> taskTypeCount;
	private List<Float> loadAverage;
	private List<DataPoint<Integer>> userStats;
	
	/**
	 * Each scalar and its matching series are set independently, so overallCPU is not computed
	 * from overallCPUStats here; the same holds for the memory and swap pairs.
	 */
	private float overallCPU;
	private List<DataPoint<Float>> overallCPUStats;
	
	private float overallMemory;
	private List<DataPoint<Float>> overallMemoryStats;
	private List<DataPoint<Double>> totalMemoryStats;
	private List<DataPoint<Double>> usedMemoryStats;
	
	private float overallSwap;
	private float systemCPUConsumption;
	private float systemMemoryConsumption;
	private List<DataPoint<Float>> overallSwapStats;
	private List<DataPoint<Double>> totalSwapStats;
	private List<DataPoint<Double>> usedSwapStats;
	
	/**
	 * Keyed by process id. When addRow creates it, it is a HashMap, so iteration order is not the
	 * order in which rows were added.
	 */
	private Map<Long, TaskTableRow> table;

	/**
	 * Kept in insertion order with duplicates retained. Each Calendar is stored by reference, so
	 * changing one after adding it changes the recorded timestamp.
	 */
	private List<Calendar> topDataTimestamps;

	/**
	 * Exposed through isThreads and setThreads, which under JavaBean naming form a property called
	 * threads rather than isThreads.
	 */
	private boolean isThreads;

	private List<TopWinTask2> topWinTasks;

	/**
	 * Creates the table lazily so callers can add rows without a prior setTable. If setTable
	 * already supplied a map, rows go into that map, and an unmodifiable one would make put throw.
	 */
	public void addRow(TaskTableRow row, Long pid) {
		if (this.table == null) {
			this.table = new HashMap<Long, TaskTableRow>();
		}
		// A second row with the same pid replaces the first, so after adding rows for pids 7, 9
		// and 7 the table holds two entries, with the later row for 7. A null pid is accepted by
		// HashMap as one more key.
		this.table.put(pid, row);
	}
	
	/**
	 * Follows the same lazy pattern as addRow, creating an ArrayList on the first call.
	 */
	public void addTopDataTimestamp(Calendar calendar) {
		if (this.topDataTimestamps == null) {
			this.topDataTimestamps = new ArrayList<>();
		}
		// The timestamp is stored unchanged; null entries are not filtered out.
		this.topDataTimestamps.add(calendar);
	}
	
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getUpTime() {
		return upTime;
	}
	public void setUpTime(String upTime) {
		this.upTime = upTime;
	}
	
	public int getTotalUsers() {
		return totalUsers;
	}
	public void setTotalUsers(int totalUsers) {
		this.totalUsers = totalUsers;
	}

	public List<Integer> getRcaReportCPUItems() {
		return rcaReportCPUItems;
	}
	public void setRcaReportCPUItems(List<Integer> rcaReportCPUItems) {
		this.rcaReportCPUItems = rcaReportCPUItems;
	}
	public List<Integer> getRcaReportMemSwapItems() {
		return rcaReportMemSwapItems;
	}
	public void setRcaReportMemSwapItems(List<Integer> rcaReportMemSwapItems) {
		this.rcaReportMemSwapItems = rcaReportMemSwapItems;
	}
	public double getFreeMemory() {
		return freeMemory;
	}
	public void setFreeMemory(double freeMemory) {
		this.freeMemory = freeMemory;
	}
	public double getUsedMemory() {
		return usedMemory;
	}
	public void setUsedMemory(double usedMemory) {
		this.usedMemory = usedMemory;
	}
	public double getFreeSwap() {
		return freeSwap;
	}
	public void setFreeSwap(double freeSwap) {
		this.freeSwap = freeSwap;
	}
	public double getUsedSwap() {
		return usedSwap;
	}
	public void setUsedSwap(double usedSwap) {
		this.usedSwap = usedSwap;
	}
	public String getMemSwapFormat() {
		return memSwapFormat;
	}
	public void setMemSwapFormat(String memSwapFormat) {
		this.memSwapFormat = memSwapFormat;
	}
	
	public float getOverallCPU() {
		return overallCPU;
	}
	public List<CPUTypeUsage> getCpuStats() {
		return cpuStats;
	}
	public void setCpuStats(List<CPUTypeUsage> cpuStats) {
		this.cpuStats = cpuStats;
	}
	public void setOverallCPU(float overallCPU) {
		this.overallCPU = overallCPU;
	}
	public float getOverallMemory() {
		return overallMemory;
	}
	public void setOverallMemory(float overallMemory) {
		this.overallMemory = overallMemory;
	}
	public float getOverallSwap() {
		return overallSwap;
	}
	public void setOverallSwap(float overallSwap) {
		this.overallSwap = overallSwap;
	}
	public float getSystemCPUConsumption() {
		return systemCPUConsumption;
	}
	public void setSystemCPUConsumption(float systemCPUConsumption) {
		this.systemCPUConsumption = systemCPUConsumption;
	}
	public float getSystemMemoryConsumption() {
		return systemMemoryConsumption;
	}
	public void setSystemMemoryConsumption(float systemMemoryConsumption) {
		this.systemMemoryConsumption = systemMemoryConsumption;
	}
	public List<Float> getLoadAverage() {
		return loadAverage;
	}
	public void setLoadAverage(List<Float> loadAverage) {
		this.loadAverage = loadAverage;
	}
	public Map<Long, TaskTableRow> getTable() {
		return table;
	}
	/**
	 * Replaces the whole map and discards any rows added earlier through addRow; passing null
	 * makes the next addRow start a fresh HashMap.
	 */
	public void setTable(Map<Long, TaskTableRow> table) {
		this.table = table;
	}
	public List<DataPoint<Integer>> getUserStats() {
		return userStats;
	}
	public void setUserStats(List<DataPoint<Integer>> userStats) {
		this.userStats = userStats;
	}
	public List<DataPoint<Float>> getOverallCPUStats() {
		return overallCPUStats;
	}
	public void setOverallCPUStats(List<DataPoint<Float>> overallCPUStats) {
		this.overallCPUStats = overallCPUStats;
	}
	public List<DataPoint<Float>> getOverallMemoryStats() {
		return overallMemoryStats;
	}
	public void setOverallMemoryStats(List<DataPoint<Float>> overallMemoryStats) {
		this.overallMemoryStats = overallMemoryStats;
	}	
	
	public List<DataPoint<Float>> getOverallSwapStats() {
		return overallSwapStats;
	}
	public void setOverallSwapStats(List<DataPoint<Float>> overallSwapStats) {
		this.overallSwapStats = overallSwapStats;
	}
	public List<DataPoint<Integer>> getTaskCount() {
		return taskCount;
	}
	public void setTaskCount(List<DataPoint<Integer>> taskCount) {
		this.taskCount = taskCount;
	}
	public List<ProcessesByUser> getTaskUserCount() {
		return taskUserCount;
	}
	public void setTaskUserCount(List<ProcessesByUser> taskUserCount) {
		this.taskUserCount = taskUserCount;
	}
	public List<TaskTypeCount> getTaskTypeCount() {
		return taskTypeCount;
	}
	public void setTaskTypeCount(List<TaskTypeCount> taskTypeCount) {
		this.taskTypeCount = taskTypeCount;
	}
	public int getTotalTasks() {
		return totalTasks;
	}
	public void setTotalTasks(int totalTasks) {
		this.totalTasks = totalTasks;
	}
	
	public List<DataPoint<Double>> getTotalMemoryStats() {
		return totalMemoryStats;
	}
	public void setTotalMemoryStats(List<DataPoint<Double>> totalMemoryStats) {
		this.totalMemoryStats = totalMemoryStats;
	}
	public List<DataPoint<Double>> getUsedMemoryStats() {
		return usedMemoryStats;
	}
	public void setUsedMemoryStats(List<DataPoint<Double>> usedMemoryStats) {
		this.usedMemoryStats = usedMemoryStats;
	}
	public List<DataPoint<Double>> getTotalSwapStats() {
		return totalSwapStats;
	}
	public void setTotalSwapStats(List<DataPoint<Double>> totalSwapStats) {
		this.totalSwapStats = totalSwapStats;
	}
	public List<DataPoint<Double>> getUsedSwapStats() {
		return usedSwapStats;
	}
	public void setUsedSwapStats(List<DataPoint<Double>> usedSwapStats) {
		this.usedSwapStats = usedSwapStats;
	}
	
	public boolean isThreads() {
		return isThreads;
	}

	public void setThreads(boolean isThreads) {
		this.isThreads = isThreads;
	}
	
	
	public List<TopWinTask2> getTopWinTasks() {
		return topWinTasks;
	}

	public void setTopWinTasks(List<TopWinTask2> topWinTasks) {
		this.topWinTasks = topWinTasks;
	}

	public OSType getTopDataType() {
		return topDataType;
	}

	public void setTopDataType(OSType topDataType) {
		this.topDataType = topDataType;
	}

	/**
	 * Nothing here keeps numberOfDumps equal to the size of topDataTimestamps; callers set each
	 * one separately.
	 */
	public int getNumberOfDumps() {
		return numberOfDumps;
	}

	public void setNumberOfDumps(int numberOfDumps) {
		this.numberOfDumps = numberOfDumps;
	}

	public List<Calendar> getTopDataTimestamps() {
		return topDataTimestamps;
	}

	/**
	 * Replaces the list wholesale; if null is passed, the next addTopDataTimestamp starts a new
	 * ArrayList.
	 */
	public void setTopDataTimestamps(List<Calendar> topDataTimestamps) {
		this.topDataTimestamps = topDataTimestamps;
	}

	
}
