/*
 * Pairs a library class with its report name, which is read from getName once at construction and
 * then reused.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import org.netbeans.lib.profiler.heap.JavaClass;

/**
 * A class of the heap dump with the name shown in reports ("java.lang.String", "int[]").
 */
public class JClass {

	public final JavaClass javaClass;
	public final String humanFriendlyName;

	public JClass(JavaClass javaClass) {
		this.javaClass = javaClass;
		this.humanFriendlyName = javaClass.getName();
	}
}
