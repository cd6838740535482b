/*
 * Tracks where one thread appears by appending a dump id for each sighting, starting with the id
 * given to the constructor.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One thread, by its unique id, and the dumps it was seen in.
 */
public class SameThreadAcrossDumps {

	private String smartName;
	private String uniqueThreadId;
	private List<Integer> dumpIds = new ArrayList<>();

	public SameThreadAcrossDumps(String smartName, String uniqueThreadId, int dumpId) {
		this.smartName = smartName;
		this.uniqueThreadId = uniqueThreadId;
		dumpIds.add(dumpId);
	}

	/**
	 * No duplicate check; ids stay in call order, so adding 1, then 3, then 1 yields [1, 3, 1].
	 */
	public void addDumpId(int dumpId) {
		dumpIds.add(dumpId);
	}

	public String getSmartName() {
		return smartName;
	}

	public String getUniqueThreadId() {
		return uniqueThreadId;
	}

	public List<Integer> getDumpIds() {
		return dumpIds;
	}
}
