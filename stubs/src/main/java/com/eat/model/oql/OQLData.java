/*
 * Stand-in for the heap engine class com.eat.model.oql.OQLData (not served anywhere): an OQL result: 1 tree, 2 table.
 */
package com.eat.model.oql;

public class OQLData {

	private int type;

	public int getType() {
		return type;
	}
}

