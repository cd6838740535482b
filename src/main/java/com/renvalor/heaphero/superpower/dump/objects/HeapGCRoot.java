/*
 * Wraps a GC root from the library. The JavaLocal subclass also keeps the root of the owning
 * thread, so a report can print that thread's stack. Heap builds these for thread-object roots,
 * and HeapStats builds them for the roots of its clusters.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.report.ReportFormatter;

import org.netbeans.lib.profiler.heap.GCRoot;
import org.netbeans.lib.profiler.heap.ThreadObjectGCRoot;

/**
 * A GC root of the heap dump.
 */
public class HeapGCRoot {

	public final GCRoot root;

	public HeapGCRoot(GCRoot root) {
		this.root = root;
	}

	/**
	 * A root held by a thread (its thread object or a local variable of one of its frames).
	 */
	public static class JavaLocal extends HeapGCRoot {

		public final ThreadObjectGCRoot thread;

		public JavaLocal(GCRoot root, ThreadObjectGCRoot thread) {
			super(root);
			this.thread = thread;
		}

		/**
		 * The stack of the thread, one "at ..." line per frame.
		 */
		public String getStackTraceAsSingleString(Heap heap, ReportFormatter fmt) {
			StringBuilder b = new StringBuilder();
			StackTraceElement[] frames = thread.getStackTrace();
			// When the thread has no frame array, the result is an empty string and no exception
			// is thrown.
			if (frames != null) {
				for (StackTraceElement frame : frames) {
					b.append("at ").append(frame).append('\n');
				}
			}
			return b.toString();
		}
	}
}
