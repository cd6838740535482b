/*
 * Stand-in for the heap engine class com.eat.model.classloaders.ClassLoader (not served anywhere): a page of table rows.
 */
package com.eat.model.classloaders;

import java.util.ArrayList;
import java.util.List;

public class ClassLoader {

	private List<Object> items = new ArrayList<>();

	public List<Object> getItems() {
		return items;
	}
}

