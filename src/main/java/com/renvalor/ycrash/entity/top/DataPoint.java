/*
 * A time-series point whose time is given as display text, as a Calendar, or as both. The
 * constructor chosen decides which time field stays null, and only the value can change
 * afterwards.
 */
package com.renvalor.ycrash.entity.top;

import java.util.Calendar;

/**
 * One value of a time series: the time as shown, optionally its Calendar, and the value.
 */
public class DataPoint<T> {

	private String time;
	private Calendar timeCalendar;
	private T data;

	public DataPoint(String time, T data) {
		this.time = time;
		this.data = data;
	}

	/**
	 * Leaves the text time null, so callers that need text must format timeCalendar themselves.
	 */
	public DataPoint(Calendar timeCalendar, T data) {
		this.timeCalendar = timeCalendar;
		this.data = data;
	}

	public DataPoint(Calendar timeCalendar, String time, T data) {
		this.timeCalendar = timeCalendar;
		this.time = time;
		this.data = data;
	}

	public String getTime() {
		return time;
	}

	public Calendar getTimeCalendar() {
		return timeCalendar;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
