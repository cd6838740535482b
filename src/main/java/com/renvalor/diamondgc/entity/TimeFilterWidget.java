/*
 * Immutable pair of ButtonDisplayFormat values fixed at construction, one for each button; both
 * references are stored as given.
 */
package com.renvalor.diamondgc.entity;

/**
 * How the time filter's Filter and Reset buttons are shown.
 */
public class TimeFilterWidget {
	private final ButtonDisplayFormat filterButton;
	private final ButtonDisplayFormat resetButton;

	public TimeFilterWidget(ButtonDisplayFormat filterButton, ButtonDisplayFormat resetButton) {
		this.filterButton = filterButton;
		this.resetButton = resetButton;
	}

	public ButtonDisplayFormat getFilterButton() {
		return filterButton;
	}

	public ButtonDisplayFormat getResetButton() {
		return resetButton;
	}
}
