/*
 * Lists the runtime platforms and turns each into a display label, with null mapped to Java.
 */
package com.renvalor.framework.entity;

/**
 * Runtime platform.
 */
public enum Runtime {
	JAVA,
	DOT_NET,
	PYTHON;

	public static String getDisplayName(Runtime runtime) {
		if (runtime == null) {
			return "Java";
		}
		switch (runtime) {
			case DOT_NET:
				return ".NET";
			case PYTHON:
				return "Python";
			default:
				return "Java";
		}
	}
}
