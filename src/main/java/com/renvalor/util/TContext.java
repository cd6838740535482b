/*
 * Holds a process-wide map of test switches, which tests fill through getTContext and the program
 * reads through the typed getters. The map is shared by all threads and never cleared here, so a
 * value stays set until it is removed.
 */
package com.renvalor.util;

import java.util.Map;
import java.util.Collections;
import java.util.HashMap;

/**
 * Values a test run sets to steer the program (test mode, a fixed date, counts ...). In a normal
 * run the map is empty, so every question answers false or null.
 */
public class TContext {

	public static final String IS_TEST = "isTest";
	public static final String DATE = "date";
	public static final String FILE_UPLOAD_COUNT = "fileUploadcount";
	public static final String STORAGE_PATH = "storagePath";
	public static final String NETWORK_ERROR = "networkError";
	public static final String PARITY_DEAL_RESPONSE = "parityDealResponse";

	/**
	 * Each single get or put is synchronized; iterating over the map still needs a lock on the map
	 * itself.
	 */
	private static final Map<String, Object> s_context = Collections.synchronizedMap(new HashMap<>());

	public static Map<String, Object> getTContext() {
		return s_context;
	}

	public static boolean isTest() {
		// Only a Boolean TRUE counts; the string "true" gives false.
		return Boolean.TRUE.equals(s_context.get(IS_TEST));
	}

	/** The date a test fixes, in the format the caller parses; null when unset. */
	public static String getDate() {
		// The value must be stored as a String, or the cast throws ClassCastException.
		return (String) s_context.get(DATE);
	}

	/** true when a test gives the upload count to use. */
	public static boolean isUsageCount() {
		// The presence of the key decides, even when its value is null.
		return s_context.containsKey(FILE_UPLOAD_COUNT);
	}

	public static String storagePath() {
		return (String) s_context.get(STORAGE_PATH);
	}

	public static boolean isNetworkError() {
		return Boolean.TRUE.equals(s_context.get(NETWORK_ERROR));
	}

	public static String getTestParityDealResponse() {
		return (String) s_context.get(PARITY_DEAL_RESPONSE);
	}
}
