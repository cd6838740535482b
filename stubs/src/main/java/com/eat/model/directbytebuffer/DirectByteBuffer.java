/*
 * Stand-in for the heap engine class com.eat.model.directbytebuffer.DirectByteBuffer (not served anywhere): a page of table rows.
 */
package com.eat.model.directbytebuffer;

import java.util.ArrayList;
import java.util.List;

public class DirectByteBuffer {

	private List<Object> items = new ArrayList<>();

	public List<Object> getItems() {
		return items;
	}
}

