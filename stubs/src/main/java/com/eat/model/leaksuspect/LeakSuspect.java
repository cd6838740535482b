/*
 * Stand-in for the heap engine class com.eat.model.leaksuspect.LeakSuspect (not served anywhere): the leak suspects of a heap dump.
 */
package com.eat.model.leaksuspect;

import com.eat.model.heapproblem.Problem;

import java.util.ArrayList;
import java.util.List;

public class LeakSuspect {

	private List<Record> records = new ArrayList<>();
	private List<Slice> slices = new ArrayList<>();
	private List<Problem> problems = new ArrayList<>();

	public List<Record> getRecords() {
		return records;
	}

	public void setRecords(List<Record> records) {
		this.records = records;
	}

	public List<Slice> getSlices() {
		return slices;
	}

	public List<Problem> getProblems() {
		return problems;
	}

	public int getTotalProblems() {
		return problems == null ? 0 : problems.size();
	}

	public boolean hasProblem() {
		return getTotalProblems() > 0;
	}

	public boolean isLeakSuspectDetected() {
		return records != null && !records.isEmpty();
	}
}

