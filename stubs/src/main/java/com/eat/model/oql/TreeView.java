/*
 * Stand-in for the heap engine class com.eat.model.oql.TreeView (not served anywhere): an OQL result shown as a tree.
 */
package com.eat.model.oql;

import java.util.ArrayList;
import java.util.List;

public class TreeView extends OQLData {

	private List<Object> treeData = new ArrayList<>();

	public List<Object> getTreeData() {
		return treeData;
	}
}

