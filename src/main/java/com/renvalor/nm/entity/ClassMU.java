/*
 * Adds one int to the inherited MU counters, the class count, which stays 0 until setClassCount is
 * called.
 */
package com.renvalor.nm.entity;

/**
 * The Class section of an NMT summary: the MU counters plus the loaded class count read from
 * "(classes #N)".
 */
public class ClassMU extends MU {

	private int classCount;

	public int getClassCount() {
		return classCount;
	}

	public void setClassCount(int classCount) {
		this.classCount = classCount;
	}
}
