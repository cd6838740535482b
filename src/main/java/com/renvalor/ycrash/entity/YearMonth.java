/*
 * Holds a mutable year and a month from 1 to 12 and steps it one month at a time, wrapping at year
 * ends. Instances can be built from a Calendar or a LocalDateTime. getYearMonths lists each month
 * from a start date to an end date: it aligns the start to the end's day of month, then steps
 * forward one month at a time. equals and hashCode use both fields.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.ycrash.util.YCUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class YearMonth {
	
	private int year;
	private int month;
	
	public YearMonth() {
		
	}
	
	public YearMonth(int year, int month) {
		this.year = year;
		this.month = month;
	}

	/**
	 * Wraps only from month 1: month 1 of year 5 becomes month 12 of year 4. setMonth does not
	 * check its argument, so a month of 0 set directly becomes -1.
	 */
	public void decrementMonth() {
		this.month--;
		if(month == 0) {
			this.month = 12;
			this.year--;
		}
	}

	/**
	 * Month 12 of year 4 becomes month 1 of year 5.
	 */
	public void incrementMonth() {
		this.month++;
		if(month == 13) {
			this.month = 1;
			this.year++;
		}
	}
	
	public void incrementYear() {
		this.year++;
	}
	
	public int getYear() {
		return year;
	}
	public void setYear(int year) {
		this.year = year;
	}
	public int getMonth() {
		return month;
	}
	
	public String getMonthAsString() {
		return getMonthAsString(this.month);
	}
	
	/**
	 * Pads single digits with a leading zero: 3 gives "03", and 11 gives "11".
	 */
	public static String getMonthAsString(int month) {
		return (month < 10) ?  "0" + month : String.valueOf(month); 
	}
	
	public void setMonth(int month) {
		this.month = month;
	}
	
	public static YearMonth buildCurrentYearMonth() {
		Calendar cal = Calendar.getInstance();
		return buildYearMonth(cal);
	}
	
	public static YearMonth buildYearMonth(Calendar cal) {
		YearMonth ym = new YearMonth();
		ym.setYear(cal.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so January's 0 is stored as 1.
		ym.setMonth(cal.get(Calendar.MONTH) + 1);
		return ym;
	}
	
	public static YearMonth buildYearMonth(LocalDateTime dateTime) {
		YearMonth ym = new YearMonth();
		ym.setYear(dateTime.getYear());
		ym.setMonth(dateTime.getMonthValue());
		return ym;
	}
	
	/**
	 * Changes both arguments: their times are set to 09:00:00, and startDate is moved to endDate's
	 * day of month (clamped to its own month's length) and advanced until it passes endDate.
	 */
	public static List<YearMonth> getYearMonths(Calendar startDate, Calendar endDate) {
		List<YearMonth> result = new ArrayList<YearMonth>();
		// Both calendars get the same time of day, so the end month is not dropped over a
		// difference in hours.
		normalizeTime(startDate);
		normalizeTime(endDate);
		// Example: the start is on the 10th of a 28-day month and the end is on the 30th two
		// months later. The day becomes 28, and the loop yields three months, stopping when the
		// 28th of the next month passes the end.
		int dayOfMonth = Math.min(endDate.get(Calendar.DAY_OF_MONTH), startDate.getActualMaximum(Calendar.DAY_OF_MONTH));
		startDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		// tmpDate is the same object as startDate, so each add moves the caller's calendar.
		Calendar tmpDate = startDate;
		while(tmpDate.before(endDate) || tmpDate.equals(endDate)) {
			result.add(buildYearMonth(tmpDate));
			tmpDate.add(Calendar.MONTH, 1);
		}
		return result;
	}
	
	public static List<YearMonth> getYearMonths(LocalDateTime startDate, LocalDateTime endDate) {
		List<YearMonth> result = new ArrayList<YearMonth>();
		// Align the start to the end's day of month, clamped to the start month's length
		int dayOfMonth = endDate.getDayOfMonth();
		if(dayOfMonth > startDate.toLocalDate().lengthOfMonth()) {
			dayOfMonth = startDate.toLocalDate().lengthOfMonth();
		}
		LocalDateTime tmpDate = startDate.withDayOfMonth(dayOfMonth); 
		// Times are not aligned here, so when the aligned day equals endDate's day and the start
		// time is later, the end month is left out. A start after the end gives an empty list.
		while(tmpDate.isBefore(endDate) || tmpDate.equals(endDate)) {
			result.add(buildYearMonth(tmpDate));
			tmpDate = tmpDate.plusMonths(1);
		}
		return result;
	}
	
	private static void normalizeTime(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 9);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// getTime forces the calendar to recompute its time from the fields just set.
		cal.getTime();
	}
	
	@Override
	public String toString() {
		return this.year + "-" + YCUtil.getObsoluteValue(this.month);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + month;
		result = prime * result + year;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		YearMonth other = (YearMonth) obj;
		if (month != other.month)
			return false;
		if (year != other.year)
			return false;
		return true;
	}

}
