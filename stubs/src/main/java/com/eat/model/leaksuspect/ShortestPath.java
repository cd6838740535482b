/*
 * Stand-in for the heap engine class com.eat.model.leaksuspect.ShortestPath (not served anywhere): a node of a path to a leak suspect.
 */
package com.eat.model.leaksuspect;

import java.util.ArrayList;
import java.util.List;

public class ShortestPath {

	private int objectId;
	private List<ShortestPath> children = new ArrayList<>();

	public int getObjectId() {
		return objectId;
	}

	public List<ShortestPath> getChildren() {
		return children;
	}

	public void setChildren(List<ShortestPath> children) {
		this.children = children;
	}
}

