/*
 * Stand-in for the heap engine class com.eat.model.dominatortree.DominatorTreeData (not served anywhere): a plain data holder with the fields the callers read and write.
 */
package com.eat.model.dominatortree;

public class DominatorTreeData {

	private String label;
	private int objectId;
	private double percent;
	private long retainedSize;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public double getPercent() {
		return percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	public long getRetainedSize() {
		return retainedSize;
	}

	public void setRetainedSize(long retainedSize) {
		this.retainedSize = retainedSize;
	}

}

