/*
 * Holds the code and the message returned by the Action API.
 */
package com.renvalor.ycrash.entity.action;

/**
 * The Action API's reply: code 0 is success.
 */
public class ActionResponse {

	/**
	 * Defaults to 0, so an object that was never filled reads as success.
	 */
	private int code;
	private String msg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
