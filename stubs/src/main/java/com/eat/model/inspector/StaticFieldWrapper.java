/*
 * Stand-in for the heap engine class com.eat.model.inspector.StaticFieldWrapper (not served anywhere): a page of the object inspector.
 */
package com.eat.model.inspector;

import java.util.ArrayList;
import java.util.List;

public class StaticFieldWrapper {

	private List<Object> staticFields = new ArrayList<>();
	private int records;
	private int totalRecords;
	private boolean status;

	public List<Object> getStaticFields() {
		return staticFields;
	}

	public int getRecords() {
		return records;
	}

	public int getTotalRecords() {
		return totalRecords;
	}

	public boolean isStatus() {
		return status;
	}
}

