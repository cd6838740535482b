/*
 * Formats sizes and percentages for reports and wraps text in HTML font tags that carry CSS class
 * names; every percentage is a share of the totalSize given at construction.
 */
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

	/**
	 * A size in bytes in the largest unit that keeps it at least 1, e.g. "29.27 KB".
	 */
	public String sizeText(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double value = bytes;
		int unit = 0;
		// Divides by 1024 until the value is below 1024 or the unit is TB: 29974 bytes gives 29.27
		// KB, and sizes beyond the TB range stay in TB.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// Locale.US keeps a dot as the decimal separator whatever the default locale is, and
		// "0.##" drops trailing zeros, so 2048 bytes prints as "2 KB".
		return new java.text.DecimalFormat("0.##", java.text.DecimalFormatSymbols.getInstance(Locale.US)).format(value) + " " + units[unit];
	}

	public double percentDouble(long size) {
		// A zero total gives 0 instead of dividing by zero.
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

	/**
	 * An object's text for the report, marked as class/object text: &lt;font class="ClsName"&gt;...&lt;/font&gt;.
	 */
	public String objectAsString(String text) {
		return "<font class=\"ClsName\">" + escapeHtml(text) + "</font>";
	}

	/**
	 * A (quoted) string literal for the report: &lt;font class="StrLit"&gt;"..."&lt;/font&gt;.
	 */
	public String strLit(String text) {
		return "<font class=\"StrLit\">" + escapeHtml(text) + "</font>";
	}

	private static String escapeHtml(String text) {
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped a second time; null prints as "null".
		return text == null ? "null" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
