/*
 * Plain bean for the error details of a failed analysis. code is a primitive int, so an unset code
 * reads as 0, while the text fields and the recommendation list read as null.
 */
package com.renvalor.heaphero.entity;

import java.util.List;

/**
 * The error shown for a heap dump that could not be analysed (built by ErrorHandler.getErrorData,
 * stored as JSON in hd-eat-error.txt / hd-superpower-error.txt).
 */
public class ErrorData {

	private int code;
	private String title;
	private String message;
	/**
	 * Recommendations as a list of lines, kept in the order the caller gives them.
	 */
	private List<String> recommendation;
	/**
	 * The whole stack trace held as one string.
	 */
	private String stacktrace;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<String> getRecommendation() {
		return recommendation;
	}

	public void setRecommendation(List<String> recommendation) {
		this.recommendation = recommendation;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public void setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
	}
}
