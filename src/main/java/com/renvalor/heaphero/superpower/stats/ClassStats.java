/*
 * Mutable per-class counters that HeapStats updates for each instance.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

/**
 * Figures of one class: its instances, their total size and the memory they waste (ovhd).
 */
public class ClassStats {

	public final JClass clazz;
	public int numInstances;
	public long size;
	public long ovhd;

	public ClassStats(JClass clazz) {
		this.clazz = clazz;
	}

	public long avgObjSize() {
		// Integer division truncates the average, and a class with no instances returns 0.
		return numInstances == 0 ? 0 : size / numInstances;
	}
}
