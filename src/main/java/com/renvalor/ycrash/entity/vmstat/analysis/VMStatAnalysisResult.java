/*
 * A column-wise form of a vmstat run. Each list holds one entry per vmstat row, so the same index
 * in every list refers to the same row. A series is null when its setter was never called.
 */
package com.renvalor.ycrash.entity.vmstat.analysis;

import java.util.Calendar;
import java.util.List;

/**
 * The vmstat columns as series, one value per row.
 */
public class VMStatAnalysisResult {

	/**
	 * The only non-integer series. Calendar objects are mutable, so a caller that changes one also
	 * changes it here.
	 */
	private List<Calendar> timestamps;
	private List<Integer> r;
	private List<Integer> b;
	private List<Integer> si;
	private List<Integer> so;
	private List<Integer> bi;
	private List<Integer> bo;
	private List<Integer> in;
	private List<Integer> cs;
	private List<Integer> cpu;
	private List<Integer> free;
	private List<Integer> used;

	public List<Calendar> getTimestamps() {
		return timestamps;
	}

	/**
	 * Every setter stores the list reference as given, and nothing checks that its length matches
	 * the other series.
	 */
	public void setTimestamps(List<Calendar> timestamps) {
		this.timestamps = timestamps;
	}

	public List<Integer> getR() {
		return r;
	}

	public void setR(List<Integer> r) {
		this.r = r;
	}

	public List<Integer> getB() {
		return b;
	}

	public void setB(List<Integer> b) {
		this.b = b;
	}

	public List<Integer> getSi() {
		return si;
	}

	public void setSi(List<Integer> si) {
		this.si = si;
	}

	public List<Integer> getSo() {
		return so;
	}

	public void setSo(List<Integer> so) {
		this.so = so;
	}

	public List<Integer> getBi() {
		return bi;
	}

	public void setBi(List<Integer> bi) {
		this.bi = bi;
	}

	public List<Integer> getBo() {
		return bo;
	}

	public void setBo(List<Integer> bo) {
		this.bo = bo;
	}

	public List<Integer> getIn() {
		return in;
	}

	public void setIn(List<Integer> in) {
		this.in = in;
	}

	public List<Integer> getCs() {
		return cs;
	}

	public void setCs(List<Integer> cs) {
		this.cs = cs;
	}

	public List<Integer> getCpu() {
		return cpu;
	}

	public void setCpu(List<Integer> cpu) {
		this.cpu = cpu;
	}

	public List<Integer> getFree() {
		return free;
	}

	public void setFree(List<Integer> free) {
		this.free = free;
	}

	public List<Integer> getUsed() {
		return used;
	}

	public void setUsed(List<Integer> used) {
		this.used = used;
	}
}
