/*
 * Holds the class histogram rows of one heap dump, with one list for each of four groupings. The
 * row type comes from the com.eat model. Each list is set on its own.
 */
package com.renvalor.heaphero.entity.superpower.histogram;

import com.eat.model.histogram.HistogramData;
import java.util.List;

/**
 * The class histogram of a heap dump grouped one way (only that group is set).
 */
public class HistogramByGroup {

	/**
	 * Any list other than the one requested stays null, so a reader must pick the list that
	 * matches its grouping.
	 */
	private List<HistogramData> groupByClass;
	private List<HistogramData> groupByClassloader;
	/**
	 * Groups by super class, which DominatorTreeByGroup lacks; that class has an ungrouped list,
	 * which this one lacks.
	 */
	private List<HistogramData> groupBySuperClass;
	private List<HistogramData> groupByPackage;

	public List<HistogramData> getGroupByClass() {
		return groupByClass;
	}

	public void setGroupByClass(List<HistogramData> groupByClass) {
		this.groupByClass = groupByClass;
	}

	public List<HistogramData> getGroupByClassloader() {
		return groupByClassloader;
	}

	public void setGroupByClassloader(List<HistogramData> groupByClassloader) {
		this.groupByClassloader = groupByClassloader;
	}

	public List<HistogramData> getGroupBySuperClass() {
		return groupBySuperClass;
	}

	public void setGroupBySuperClass(List<HistogramData> groupBySuperClass) {
		this.groupBySuperClass = groupBySuperClass;
	}

	public List<HistogramData> getGroupByPackage() {
		return groupByPackage;
	}

	public void setGroupByPackage(List<HistogramData> groupByPackage) {
		this.groupByPackage = groupByPackage;
	}
}
