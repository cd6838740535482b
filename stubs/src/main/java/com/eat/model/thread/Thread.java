/*
 * Stand-in for the heap engine class com.eat.model.thread.Thread (not served anywhere): a page of table rows.
 */
package com.eat.model.thread;

import java.util.ArrayList;
import java.util.List;

public class Thread {

	private List<Object> items = new ArrayList<>();

	public List<Object> getItems() {
		return items;
	}
}

