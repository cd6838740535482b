/*
 * Classifies a thread by searching its name for each constant's markers in declaration order. It
 * returns the first constant with a hit.
 */
package com.renvalor.fastthread.entity;

/**
 * Garbage collector threads, recognised by the names JVMs give them.
 */
public enum GCThreadType {
	G1("G1 "),
	PARALLEL("ParallelGC", "Parallel GC", "ParGC"),
	CMS("Concurrent Mark-Sweep", "CMS"),
	ZGC("ZWorker", "ZDirector", "ZDriver", "ZStat", "ZUncommitter"),
	SHENANDOAH("Shenandoah"),
	OTHER("GC Thread", "GC task thread", "GC Slave", "GC Worker", "GC Daemon", "Gang worker");

	/**
	 * Matched with contains, so a marker can appear anywhere in the name, not only at its start.
	 */
	private final String[] namePrefixes;

	private GCThreadType(String... namePrefixes) {
		this.namePrefixes = namePrefixes;
	}

	/**
	 * The GC type whose marker the thread name holds, or null when it is not a GC thread.
	 */
	public static GCThreadType parseGCThreadType(String threadName) {
		if (threadName == null) {
			return null;
		}
		// Declaration order settles overlaps. A name such as "ParGC Thread#0" holds both "ParGC"
		// and "GC Thread", and PARALLEL wins because it comes before OTHER.
		for (GCThreadType type : values()) {
			for (String marker : type.namePrefixes) {
				if (threadName.contains(marker)) {
					return type;
				}
			}
		}
		return null;
	}
}
