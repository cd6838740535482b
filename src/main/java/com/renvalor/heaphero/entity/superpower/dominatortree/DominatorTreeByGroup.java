/*
 * Keeps the dominator tree rows of one heap dump in four lists, one per grouping: none, class,
 * class loader and package. The row type comes from the com.eat model. Each list has its own
 * setter and none fills another, so any list that was not set stays null.
 */
package com.renvalor.heaphero.entity.superpower.dominatortree;

import com.eat.model.dominatortree.DominatorTreeData;
import java.util.List;

/**
 * The largest objects of a heap dump, grouped each way.
 */
public class DominatorTreeByGroup {

	private List<DominatorTreeData> groupByNone;
	private List<DominatorTreeData> groupByClass;
	/**
	 * A reader should null-check each list on its own, since filling one grouping leaves the
	 * others untouched.
	 */
	private List<DominatorTreeData> groupByClassloader;
	private List<DominatorTreeData> groupByPackage;

	public List<DominatorTreeData> getGroupByNone() {
		return groupByNone;
	}

	public void setGroupByNone(List<DominatorTreeData> groupByNone) {
		this.groupByNone = groupByNone;
	}

	public List<DominatorTreeData> getGroupByClass() {
		return groupByClass;
	}

	public void setGroupByClass(List<DominatorTreeData> groupByClass) {
		this.groupByClass = groupByClass;
	}

	public List<DominatorTreeData> getGroupByClassloader() {
		return groupByClassloader;
	}

	public void setGroupByClassloader(List<DominatorTreeData> groupByClassloader) {
		this.groupByClassloader = groupByClassloader;
	}

	public List<DominatorTreeData> getGroupByPackage() {
		return groupByPackage;
	}

	public void setGroupByPackage(List<DominatorTreeData> groupByPackage) {
		this.groupByPackage = groupByPackage;
	}
}
