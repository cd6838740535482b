/*
 * Stand-in for the heap engine class com.eat.util.entity.PaginationRequest (not served anywhere): the page asked for by a data table request.
 */
package com.eat.util.entity;

public class PaginationRequest {

	private final int page;
	private final int pageSize;
	private final Order order;
	private final String column;
	private final String search;
	private final int totalServerSideRecords;

	public PaginationRequest(int page, int pageSize, Order order, String column, String search) {
		this(page, pageSize, order, column, search, 0);
	}

	public PaginationRequest(int page, int pageSize, Order order, String column, String search, int totalServerSideRecords) {
		this.page = page;
		this.pageSize = pageSize;
		this.order = order;
		this.column = column;
		this.search = search;
		this.totalServerSideRecords = totalServerSideRecords;
	}
}

