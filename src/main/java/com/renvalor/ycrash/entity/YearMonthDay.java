/*
 * Adds a day of month to a year-and-month value.
 */
package com.renvalor.ycrash.entity;

/**
 * A YearMonth with a day of month. toString stays the YearMonth form (yyyy-MM), the key of the
 * incident_year_month column.
 */
public class YearMonthDay extends YearMonth {

	/**
	 * Stored as given; this class does no range check, so 0 or 32 is kept.
	 */
	private int day;

	public YearMonthDay(int year, int month, int day) {
		super(year, month);
		this.day = day;
	}

	public int day() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}
}
