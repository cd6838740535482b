/*
 * Wraps an ordered list of dumps with index-based access, and keeps top data in a separate list
 * that starts null.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.ycrash.entity.top.TopData;

import java.util.ArrayList;
import java.util.List;

/**
 * The thread dumps read from one file, in file order, plus any top output found with them.
 */
public class ThreadDumps {

	private List<ThreadDump> threadDumps = new ArrayList<>();
	private List<TopData> topDatas;

	public void add(ThreadDump threadDump) {
		threadDumps.add(threadDump);
	}

	public ThreadDump get(int index) {
		// Indexes are 0-based list positions, and an index out of range throws
		// IndexOutOfBoundsException.
		return threadDumps.get(index);
	}

	/**
	 * Removing shifts the later dumps down by one, so after index 0 is removed the old index 2
	 * becomes 1.
	 */
	public ThreadDump remove(int index) {
		return threadDumps.remove(index);
	}

	public int size() {
		return threadDumps.size();
	}

	public List<ThreadDump> getThreadDumps() {
		return threadDumps;
	}

	public List<TopData> getTopDatas() {
		return topDatas;
	}

	public void setTopDatas(List<TopData> topDatas) {
		this.topDatas = topDatas;
	}

	/**
	 * Appends to the top data already collected; null is ignored.
	 */
	public void addTopDatas(List<TopData> newTopDatas) {
		if (newTopDatas == null) {
			return;
		}
		// Created on the first non-null add. If setTopDatas stored a list earlier, new entries are
		// appended to that same list object.
		if (topDatas == null) {
			topDatas = new ArrayList<>();
		}
		topDatas.addAll(newTopDatas);
	}
}
