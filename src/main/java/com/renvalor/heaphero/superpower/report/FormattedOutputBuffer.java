/*
 * Collects report text in memory. Every write ends with a newline, and getOutput returns
 * everything written so far without clearing it.
 */
package com.renvalor.heaphero.superpower.report;

import java.util.List;

/**
 * Text a report is written into.
 */
public class FormattedOutputBuffer {

	private final StringBuilder out = new StringBuilder();

	public void println(String line) {
		out.append(line).append('\n');
	}

	/**
	 * Writes a chain of references, one indented line per step, then the extra text (collapsed
	 * into a single line when asked).
	 */
	public void printReverseRefChain(List<String> chain, String extra, boolean collapseExtra) {
		String indent = "";
		for (String step : chain) {
			out.append(indent).append(step).append('\n');
			// Each further step is indented two more spaces, so the third step starts with four
			// spaces.
			indent += "  ";
		}
		if (extra != null) {
			out.append(collapseExtra ? extra.replace('\n', ' ') : extra).append('\n');
		}
	}

	public String getOutput() {
		return out.toString();
	}
}
