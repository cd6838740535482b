/*
 * Stand-in for the heap engine class com.eat.exception.AnalysisException (not served anywhere): the unchecked failure of an analysis.
 */
package com.eat.exception;

public class AnalysisException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AnalysisException(String message) {
		super(message);
	}
}

