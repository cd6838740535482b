/*
 * Holds a single constant and a static name test, and the test does not use the constant.
 */
package com.renvalor.fastthread.entity;

/**
 * Kinds of threads the JVM runs for itself.
 */
public enum JVMThreadType {
	COMPILER;

	/**
	 * True for JIT compiler threads, e.g. "C2 CompilerThread0" or "JIT Compilation Thread-001".
	 */
	public static Boolean isCompilerThread(FThread thread) {
		// A null thread or a null name yields FALSE, so the result is never null despite the boxed
		// Boolean return type.
		String name = thread != null ? thread.getName() : null;
		if (name == null) {
			return Boolean.FALSE;
		}
		return name.contains("CompilerThread") || name.contains("Compiler Thread") || name.contains("JIT Compilation");
	}
}
