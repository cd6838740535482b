/*
 * Stand-in for the heap engine class com.eat.model.oql.TableView (not served anywhere): an OQL result shown as a table.
 */
package com.eat.model.oql;

import java.util.ArrayList;
import java.util.List;

public class TableView extends OQLData {

	private List<Object> rowData = new ArrayList<>();

	public List<Object> getRowData() {
		return rowData;
	}
}

