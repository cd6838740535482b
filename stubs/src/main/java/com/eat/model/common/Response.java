/*
 * Stand-in for the heap engine class com.eat.model.common.Response (not served anywhere): the answer of every analyzer call: a status, a message and the result(s).
 */
package com.eat.model.common;

import java.util.ArrayList;
import java.util.List;

public class Response<T> {

	private boolean status;
	private String message;
	private T result;
	private List results = new ArrayList<>();
	private int totalSize;

	public boolean getStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}

	public List getResults() {
		return results;
	}

	public int getTotalSize() {
		return totalSize;
	}
}

