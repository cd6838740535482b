/*
 * A recursive node: each node holds child nodes of the same type, so a whole tree hangs from its
 * root.
 */
package com.renvalor.heaphero.entity.superpower.objectfinalization;

import java.util.List;

/**
 * A node of the tree of objects waiting for finalization.
 */
public class ObjectWaitingForFinalization {

	private String name;
	/**
	 * Child nodes; setting this list does not change hasChildren or totalReferences, since the
	 * three are set independently.
	 */
	private List<ObjectWaitingForFinalization> references;
	private boolean hasChildren;
	/**
	 * A plain int, unlike the text figures of the other report rows.
	 */
	private int totalReferences;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ObjectWaitingForFinalization> getReferences() {
		return references;
	}

	public void setReferences(List<ObjectWaitingForFinalization> references) {
		this.references = references;
	}

	public boolean isHasChildren() {
		return hasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public int getTotalReferences() {
		return totalReferences;
	}

	public void setTotalReferences(int totalReferences) {
		this.totalReferences = totalReferences;
	}
}
