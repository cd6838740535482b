/*
 * Plain bean holding the boxed-number figures of the API answer. Every figure is kept as text, so
 * callers format sizes and percentages before setting them, and readers get them back unchanged.
 */
package com.renvalor.heaphero.api.pojo;

import java.util.List;

/**
 * The API summary of boxed numbers.
 */
public class BoxedNumbersSummary {

	private String wastedMemorySize;
	private String wastedMemoryPercentage;
	private String totalBoxedObjects;
	/**
	 * One Entity row per boxed type. It stays null until set, as no field here is initialised.
	 */
	private List<Entity> boxedNumbers;

	public String getWastedMemorySize() {
		return wastedMemorySize;
	}

	public void setWastedMemorySize(String wastedMemorySize) {
		this.wastedMemorySize = wastedMemorySize;
	}

	public String getWastedMemoryPercentage() {
		return wastedMemoryPercentage;
	}

	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}

	public String getTotalBoxedObjects() {
		return totalBoxedObjects;
	}

	public void setTotalBoxedObjects(String totalBoxedObjects) {
		this.totalBoxedObjects = totalBoxedObjects;
	}

	public List<Entity> getBoxedNumbers() {
		return boxedNumbers;
	}

	public void setBoxedNumbers(List<Entity> boxedNumbers) {
		this.boxedNumbers = boxedNumbers;
	}
}
