/*
 * Three parallel lists with one entry per slice at the same index, so labels, data and colors must
 * keep the same length and order; the values are text.
 */
package com.renvalor.heaphero.entity.eat;

import java.util.List;

/**
 * The pie chart of the leak suspects: one label, value and colour per slice.
 */
public class Chart {

	private List<String> labels;
	private List<String> data;
	private List<String> colors;

	public List<String> getLabels() {
		return labels;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public List<String> getData() {
		return data;
	}

	public void setData(List<String> data) {
		this.data = data;
	}

	public List<String> getColors() {
		return colors;
	}

	public void setColors(List<String> colors) {
		this.colors = colors;
	}
}
