/*
 * A severity scale with an extra NONE value, filled from ProblemLevel by getSeverity.
 */
package com.renvalor.framework.entity;

import com.renvalor.framework.api.pojo.ProblemLevel;

public enum Severity {

	FATAL,
	DANGER,
	WARNING,
	NONE;
	
	/**
	 * Null input gives NONE, SEVERE becomes DANGER, and FATAL and WARNING keep their names.
	 */
	public static Severity getSeverity(ProblemLevel problemLevel) {
		if (problemLevel == null) {
			return NONE;
		}
		
		switch (problemLevel) {
		case FATAL:
			return FATAL;
		case SEVERE:
			return DANGER;
		case WARNING:
			return WARNING;
		default:
			return NONE;
		}
	}
}
