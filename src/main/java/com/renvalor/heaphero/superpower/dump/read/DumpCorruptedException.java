/*
 * Checked exception thrown by Heap when a file lacks the HPROF header or cannot be parsed; the
 * two-argument form keeps the underlying cause.
 */
package com.renvalor.heaphero.superpower.dump.read;

/**
 * The file given as a heap dump is not a readable HPROF heap dump.
 */
public class DumpCorruptedException extends Exception {

	private static final long serialVersionUID = 1L;

	public DumpCorruptedException(String message) {
		super(message);
	}

	public DumpCorruptedException(String message, Throwable cause) {
		super(message, cause);
	}
}
