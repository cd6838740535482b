package com.renvalor.heaphero.superpower.report;

import java.util.Locale;

/**
 * Formats figures of a report relative to the total size of the live objects.
 */
public class ReportFormatter {

	private final long totalSize;

	public ReportFormatter(long totalSize) {
		this.totalSize = totalSize;
	}

	public double percentDouble(long size) {
		return totalSize == 0 ? 0 : size * 100.0 / totalSize;
	}

	/**
	 * E.g. "12.3%"; shares under 0.1% read "< 0.1%" unless they are 0.
	 */
	public String percentText(long size) {
		double percent = percentDouble(size);
		if (percent > 0 && percent < 0.1) {
			return "< 0.1%";
		}
		return String.format(Locale.US, "%.1f%%", percent);
	}

	public String objectAsString(String text) {
		return escapeHtml(text);
	}

	public String strLit(String text) {
		return escapeHtml(text);
	}

	private static String escapeHtml(String text) {
		return text == null ? "null" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
