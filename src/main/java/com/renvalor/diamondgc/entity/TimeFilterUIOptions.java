/*
 * Mutable collection of filter choices: period options accumulate in the order added, duplicates
 * included, in a list returned live, while the single start/end option stays null until set.
 */
package com.renvalor.diamondgc.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Choices offered by the time filter: "last N units" periods and the log's start/end range.
 */
public class TimeFilterUIOptions {
	private final List<TimeFilterInput> beforeEndTimeOptions = new ArrayList<>();
	private TimeFilterInput startEndTimeOption;

	public void addBeforeEndTimeOption(TimeFilterInput option) {
		beforeEndTimeOptions.add(option);
	}

	public List<TimeFilterInput> getBeforeEndTimeOptions() {
		return beforeEndTimeOptions;
	}

	public TimeFilterInput getStartEndTimeOption() {
		return startEndTimeOption;
	}

	public void setStartEndTimeOption(TimeFilterInput startEndTimeOption) {
		this.startEndTimeOption = startEndTimeOption;
	}
}
