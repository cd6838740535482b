/*
 * Pairs a process state with the number of tasks in it. compareTo reverses Integer.compare, so a
 * sort puts the largest count first, for example 200 sleeping before 3 running.
 */
package com.renvalor.ycrash.entity.top;

/**
 * Ordered by count, largest first.
 */
public class TaskTypeCount implements Comparable<TaskTypeCount> {

	private TaskType taskType;
	private int count;

	public TaskTypeCount(TaskType taskType, int count) {
		this.taskType = taskType;
		this.count = count;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public int compareTo(TaskTypeCount other) {
		return Integer.compare(other.count, this.count);
	}
}
