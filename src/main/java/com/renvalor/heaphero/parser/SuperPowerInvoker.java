/*
 * Derives the output path for a converted dump from the input path.
 */
package com.renvalor.heaphero.parser;

/**
 * Paths used when a heap dump has to be converted before it can be read.
 */
public class SuperPowerInvoker {

	public static final String JAVA_HPROF_SUFFIX = "-java.hprof";

	/**
	 * Where the standard HPROF converted from an Android dump goes: beside it, with
	 * "-java.hprof" in place of its extension.
	 */
	public static String generateJavaFilepath(String filePath) {
		// For /d/a.hprof, dot 4 is after slash 2, so the base is /d/a and the result
		// /d/a-java.hprof; for /d.x/a the dot comes before the slash and the whole path gets the
		// suffix.
		int dot = filePath.lastIndexOf('.');
		// Both separators are checked so Unix and Windows paths work; lastIndexOf gives -1 when
		// there is none.
		int slash = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
		String base = dot > slash ? filePath.substring(0, dot) : filePath;
		return base + JAVA_HPROF_SUFFIX;
	}
}
