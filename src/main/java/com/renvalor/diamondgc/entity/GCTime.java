/*
 * Mutable holder filled in stages: a constructor sets real time, and optionally user and sys time,
 * and parsers then set the STW, concurrent and per-pause parts through the setters.
 */
package com.renvalor.diamondgc.entity;

import java.util.List;

/**
 * Time taken by a GC event, in seconds. realTime is the wall-clock duration; stwTime (when known)
 * the part for which application threads were stopped, concurrentTime the part run alongside
 * them, and phaseSTWTimes the individual pauses of a multi-phase (concurrent) cycle.
 */
public class GCTime {
	private float realTime;
	private float userTime;
	private float sysTime;
	/**
	 * Boxed so that null means the pause time was never set, unlike concurrentTime, which reads 0
	 * when unset.
	 */
	private Float stwTime;
	private float concurrentTime;
	/**
	 * Null until setPhaseSTWTimes is called.
	 */
	private List<Float> phaseSTWTimes;

	public GCTime(float realTime) {
		this.realTime = realTime;
	}

	public GCTime(float userTime, float sysTime, float realTime) {
		this.userTime = userTime;
		this.sysTime = sysTime;
		this.realTime = realTime;
	}

	public float getRealTime() {
		return realTime;
	}

	public void setRealTime(float realTime) {
		this.realTime = realTime;
	}

	public float getUserTime() {
		return userTime;
	}

	public void setUserTime(float userTime) {
		this.userTime = userTime;
	}

	public float getSysTime() {
		return sysTime;
	}

	public void setSysTime(float sysTime) {
		this.sysTime = sysTime;
	}

	public Float getSTWTime() {
		return stwTime;
	}

	public void setSTWTime(Float stwTime) {
		this.stwTime = stwTime;
	}

	public float getConcurrentTime() {
		return concurrentTime;
	}

	public void setConcurrentTime(float concurrentTime) {
		this.concurrentTime = concurrentTime;
	}

	public List<Float> getPhaseSTWTimes() {
		return phaseSTWTimes;
	}

	public void setPhaseSTWTimes(List<Float> phaseSTWTimes) {
		this.phaseSTWTimes = phaseSTWTimes;
	}

	/**
	 * Converts seconds to milliseconds, e.g. 0.0041 becomes 4.1, and keeps null as null.
	 */
	public Float getSTWTimems() {
		return stwTime == null ? null : stwTime * 1000;
	}

	/**
	 * Always returns a value, e.g. 0.19 s becomes 190.
	 */
	public Float getRealTimems() {
		return realTime * 1000;
	}

	@Override
	public String toString() {
		return "real=" + realTime + " user=" + userTime + " sys=" + sysTime + " stw=" + stwTime + " concurrent=" + concurrentTime;
	}
}
