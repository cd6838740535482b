/*
 * The constructor chosen fixes the filter type and which fields carry meaning. The start/end form
 * leaves timePeriod at 0 and timeUnit null, and the period form leaves both Calendars null.
 */
package com.renvalor.diamondgc.entity;

import java.util.Calendar;

/**
 * Which part of a log to analyse: events between a start and end time, or the last period of time
 * before the log's end.
 */
public class TimeFilterInput {
	public enum TimeFilterType {
		START_END_TIME, BEFORE_END_TIME
	}

	private TimeFilterType timeFilterType;
	private Calendar startTime;
	private Calendar endTime;
	private int timePeriod;
	private TimeUnitType timeUnit;

	public TimeFilterInput(Calendar startTime, Calendar endTime) {
		this.timeFilterType = TimeFilterType.START_END_TIME;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public TimeFilterInput(int timePeriod, TimeUnitType timeUnit) {
		this.timeFilterType = TimeFilterType.BEFORE_END_TIME;
		this.timePeriod = timePeriod;
		this.timeUnit = timeUnit;
	}

	public TimeFilterType getTimeFilterType() {
		return timeFilterType;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public int getTimePeriod() {
		return timePeriod;
	}

	public TimeUnitType getTimeUnit() {
		return timeUnit;
	}
}
