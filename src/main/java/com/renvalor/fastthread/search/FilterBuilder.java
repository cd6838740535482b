/*
 * Parses both strings on each buildFilter call into sets, so duplicates collapse and unusable
 * values are dropped rather than reported.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Builds a SearchFilter from the page's selections: comma-separated thread states (e.g.
 * "BLOCKED,WAITING") and dump ids (e.g. "1,3").
 */
public class FilterBuilder {

	private final String threadStateValues;
	private final String threadDumpValues;

	public FilterBuilder(String threadStateValues, String threadDumpValues) {
		this.threadStateValues = threadStateValues;
		this.threadDumpValues = threadDumpValues;
	}

	/**
	 * Builds fresh sets on every call. A state for which ThreadState.fromString returns null is
	 * skipped, and a dump value such as "x" is ignored, so "1, x,3" gives {1, 3}.
	 */
	public SearchFilter buildFilter() {
		Set<ThreadState> states = new HashSet<>();
		for (String value : split(threadStateValues)) {
			ThreadState state = ThreadState.fromString(value);
			if (state != null) {
				states.add(state);
			}
		}
		Set<Integer> dumpIds = new HashSet<>();
		for (String value : split(threadDumpValues)) {
			try {
				dumpIds.add(Integer.valueOf(value));
			} catch (NumberFormatException e) {
				// not a dump id: ignored
			}
		}
		return new SearchFilter(dumpIds, states);
	}

	/**
	 * Input that fails StringUtil.isValid yields no parts. Pieces are trimmed, so "1, 3" gives "1"
	 * and "3", while an empty piece stays empty and is later dropped when it fails to parse.
	 */
	private static String[] split(String values) {
		if (!StringUtil.isValid(values)) {
			return new String[0];
		}
		String[] parts = values.split(",");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}
}
