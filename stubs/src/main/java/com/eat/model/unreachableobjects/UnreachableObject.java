/*
 * Stand-in for the heap engine class com.eat.model.unreachableobjects.UnreachableObject (not served anywhere): a page of table rows.
 */
package com.eat.model.unreachableobjects;

import java.util.ArrayList;
import java.util.List;

public class UnreachableObject {

	private List<Object> items = new ArrayList<>();

	public List<Object> getItems() {
		return items;
	}
}

