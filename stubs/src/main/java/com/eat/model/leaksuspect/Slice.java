/*
 * Stand-in for the heap engine class com.eat.model.leaksuspect.Slice (not served anywhere): one slice of the leak suspects chart.
 */
package com.eat.model.leaksuspect;

public class Slice {

	private String label;
	private double value;

	public String getLabel() {
		return label;
	}

	public double getValue() {
		return value;
	}
}

