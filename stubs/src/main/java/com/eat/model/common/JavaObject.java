/*
 * Stand-in for the heap engine class com.eat.model.common.JavaObject (not served anywhere): a plain data holder with the fields the callers read and write.
 */
package com.eat.model.common;

public class JavaObject {

	private String label;
	private long retainedSize;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public long getRetainedSize() {
		return retainedSize;
	}

	public void setRetainedSize(long retainedSize) {
		this.retainedSize = retainedSize;
	}

}

