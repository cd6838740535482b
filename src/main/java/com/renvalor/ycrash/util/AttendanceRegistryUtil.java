/*
 * Takes the day of month out of attendance registry timestamps: the text after the last dash of
 * the date part.
 */
package com.renvalor.ycrash.util;

/**
 * Helpers for the attendance registry files that agents' check-ins are kept in.
 */
public class AttendanceRegistryUtil {

	/** The day of month of a timestamp "yyyy-MM-ddTHH-mm-ss" ("2026-12-14T10-15-30" gives "14"). */
	public static String getDay(String timestamp) {
		String date = timestamp.split("T")[0];
		return date.substring(date.lastIndexOf('-') + 1);
	}
}
