/*
 * Holds the columns of one top task row. The full constructor takes them all, while the empty
 * constructor plus setters suits formats that supply only some columns.
 */
package com.renvalor.ycrash.entity.top;

/**
 * One process (or thread) row of a top snapshot.
 */
public class TopTask {

	private long pid;
	private String user;
	private String priority;
	private int nice;
	private double virtual;
	private double res;
	private double share;
	private TaskType taskType;
	private float cpu;
	private float mem;
	/**
	 * In the full constructor this defaults to res; it can be set separately afterwards.
	 */
	private float memorySize;
	private String time;
	private String command;

	public TopTask() {
	}

	public TopTask(long pid, String user, String priority, int nice, double virtual, double res, double share,
			TaskType taskType, float cpu, float mem, String time, String command) {
		this.pid = pid;
		this.user = user;
		this.priority = priority;
		this.nice = nice;
		this.virtual = virtual;
		this.res = res;
		this.share = share;
		this.taskType = taskType;
		this.cpu = cpu;
		this.mem = mem;
		this.time = time;
		this.command = command;
		// Narrowing the resident size to float loses precision for large values: a res of
		// 123456789.0 becomes 1.23456792E8.
		this.memorySize = (float) res;
	}

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	/**
	 * Reads and writes the same field as getPid and setPid, under a second name.
	 */
	public long getPId() {
		return pid;
	}

	public void setPId(long pid) {
		this.pid = pid;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPriority() {
		return priority;
	}

	public int getNice() {
		return nice;
	}

	public double getVirtual() {
		return virtual;
	}

	public double getRes() {
		return res;
	}

	public double getShare() {
		return share;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}

	public float getCpu() {
		return cpu;
	}

	public void setCpu(Float cpu) {
		// A null boxed value becomes 0 instead of throwing a NullPointerException on unboxing.
		this.cpu = cpu == null ? 0 : cpu;
	}

	public float getMem() {
		return mem;
	}

	public void setMem(Float mem) {
		// The same null-to-0 rule as setCpu.
		this.mem = mem == null ? 0 : mem;
	}

	public float getMemorySize() {
		return memorySize;
	}

	public void setMemorySize(float memorySize) {
		this.memorySize = memorySize;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}
}
