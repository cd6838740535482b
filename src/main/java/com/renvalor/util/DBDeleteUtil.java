/*
 * Returns normally only when TContext.isTest() is true. Otherwise it throws
 * UnsupportedOperationException, so a delete placed after this call is never reached.
 */
package com.renvalor.util;

/**
 * Guard called before a statement that wipes or drops a whole table. Such statements are meant for
 * test runs only: outside them the guard throws, so no data is lost.
 */
public class DBDeleteUtil {

	public static void canDelete() {
		if (!TContext.isTest()) {
			throw new UnsupportedOperationException("Deleting all records is allowed only in test runs");
		}
	}
}
