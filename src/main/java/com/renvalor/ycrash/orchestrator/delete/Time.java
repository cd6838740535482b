/*
 * Pairs a Calendar with a long interval in a mutable holder. The no-arg constructor leaves
 * calendar null and interval 0, and the calendar reference is stored as given.
 */
package com.renvalor.ycrash.orchestrator.delete;

import java.util.Calendar;

public class Time {

	private Calendar calendar;
	private long interval;

	public Time(){	
	}

	public Time(Calendar calendar, long interval){
		this.calendar = calendar;
		this.interval = interval;
	}

	public Calendar getCalendar() {
		return calendar;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
}
