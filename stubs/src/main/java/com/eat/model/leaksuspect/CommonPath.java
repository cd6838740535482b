/*
 * Stand-in for the heap engine class com.eat.model.leaksuspect.CommonPath (not served anywhere): a node of a path to a leak suspect.
 */
package com.eat.model.leaksuspect;

import java.util.ArrayList;
import java.util.List;

public class CommonPath {

	private int objectId;
	private List<CommonPath> children = new ArrayList<>();

	public int getObjectId() {
		return objectId;
	}

	public List<CommonPath> getChildren() {
		return children;
	}

	public void setChildren(List<CommonPath> children) {
		this.children = children;
	}
}

