/*
 * Decides whether a saved report is too old and maps a saved report's JSON path back to the heap
 * dump it was built from.
 */
package com.renvalor.heaphero.util;

import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for saved performance reports.
 */
public class WebResponseUtil {

	/** A saved report older than this is built again from its heap dump. */
	public static final long MAX_REPORT_AGE_MS = TimeUnit.DAYS.toMillis(30);

	public static boolean timestampExpired(WebResponse webResponse) {
		// The timestamp is compared in milliseconds, and the age must exceed 30 days strictly; a
		// report exactly 30 days old still counts as current.
		return System.currentTimeMillis() - webResponse.timestamp > MAX_REPORT_AGE_MS;
	}

	/**
	 * The heap dump a saved report JSON belongs to: the JSON path without ".json", and without the
	 * ".zip" of the compressed copy when the dump itself is on the local disk.
	 */
	public static String getHeapDumpFilePath(String jsonFilePath) {
		// Paths without the JSON suffix are kept as they are rather than rejected.
		String path = jsonFilePath.endsWith(HDMetaData.JSON_EXTENSION)
				? jsonFilePath.substring(0, jsonFilePath.length() - HDMetaData.JSON_EXTENSION.length())
				: jsonFilePath;
		// For "app.hprof.zip.json", the path is first cut to "app.hprof.zip"; "app.hprof" is
		// returned only if that file exists on disk, otherwise the zip path is kept.
		if (path.endsWith(HDMetaData.ZIP_EXTENISION)) {
			String dump = path.substring(0, path.length() - HDMetaData.ZIP_EXTENISION.length());
			if (new File(dump).exists()) {
				return dump;
			}
		}
		return path;
	}
}
