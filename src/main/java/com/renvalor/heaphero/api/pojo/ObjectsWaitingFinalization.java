/*
 * Size and share as preformatted text, both null until set; unlike the other summaries there is no
 * list of rows.
 */
package com.renvalor.heaphero.api.pojo;

/**
 * The API summary of objects waiting for finalization: memory they retain and its share.
 */
public class ObjectsWaitingFinalization {

	private String size;
	private String percentage;

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getPercentage() {
		return percentage;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}
}
