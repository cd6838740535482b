/*
 * Groups a total ReservedCommitted size with class and thread counts; unset counts read as 0, an
 * unset totalSize reads as null, and nothing checks they agree.
 */
package com.renvalor.nm.entity;

public class NativeMemorySummary {
	private ReservedCommitted totalSize;
	private int totalClasses;
	private int totalThreads;
	
	public ReservedCommitted getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(ReservedCommitted totalSize) {
		this.totalSize = totalSize;
	}
	public int getTotalClasses() {
		return totalClasses;
	}
	public void setTotalClasses(int totalClasses) {
		this.totalClasses = totalClasses;
	}
	public int getTotalThreads() {
		return totalThreads;
	}
	public void setTotalThreads(int totalThreads) {
		this.totalThreads = totalThreads;
	}
	
	
	
}
