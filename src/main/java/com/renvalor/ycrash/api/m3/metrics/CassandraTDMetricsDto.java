/*
 * Carries one thread-dump sample's thread count for each state as strings, on top of the common M3
 * fields inherited from M3MetricsCommonDataDto.
 */
package com.renvalor.ycrash.api.m3.metrics;

public class CassandraTDMetricsDto extends M3MetricsCommonDataDto {
	/**
	 * tdMetricsValidate requires runnable, terminated, threadBlocked, timedWaiting,
	 * unableDetermine and waiting to be non-null; blocked and inNative may stay null.
	 */
	private String runnable;
	private String timedWaiting;
	private String waiting;
	private String blocked;
	private String terminated;
	private String inNative;
	private String threadBlocked;
	private String unableDetermine;
	
	public String getRunnable() {
		return runnable;
	}
	public void setRunnable(String runnable) {
		this.runnable = runnable;
	}
	public String getTimedWaiting() {
		return timedWaiting;
	}
	public void setTimedWaiting(String timedWaiting) {
		this.timedWaiting = timedWaiting;
	}
	public String getWaiting() {
		return waiting;
	}
	public void setWaiting(String waiting) {
		this.waiting = waiting;
	}
	public String getBlocked() {
		return blocked;
	}
	public void setBlocked(String blocked) {
		this.blocked = blocked;
	}
	public String getTerminated() {
		return terminated;
	}
	public void setTerminated(String terminated) {
		this.terminated = terminated;
	}
	public String getInNative() {
		return inNative;
	}
	public void setInNative(String inNative) {
		this.inNative = inNative;
	}
	public String getThreadBlocked() {
		return threadBlocked;
	}
	public void setThreadBlocked(String threadBlocked) {
		this.threadBlocked = threadBlocked;
	}
	public String getUnableDetermine() {
		return unableDetermine;
	}
	public void setUnableDetermine(String unableDetermine) {
		this.unableDetermine = unableDetermine;
	}
}
