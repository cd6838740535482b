/*
 * Holds a parsed size, a float amount with the unit it was written in, built by cutting a unit
 * suffix of known length off the text.
 */
package com.renvalor.diamondgc.reporter;

/**
 * A size as printed: the number and its unit.
 */
public class ValueBytes {
	private final float value;
	private final BytesFormatter.Format format;

	public ValueBytes(float value, BytesFormatter.Format format) {
		this.value = value;
		this.format = format;
	}

	/**
	 * "512.5M" with suffix length 1 and mb gives 512.5 mb.
	 */
	public static ValueBytes buildValueBytes(String text, int suffixLen, BytesFormatter.Format format) {
		// With "1.5 GB" and suffix length 2 the rest is "1.5 ", which trims to "1.5". A
		// non-numeric remainder makes parseFloat throw NumberFormatException.
		String number = text.substring(0, text.length() - suffixLen).trim();
		return new ValueBytes(Float.parseFloat(number), format);
	}

	public float getValue() {
		return value;
	}

	public BytesFormatter.Format getFormat() {
		return format;
	}
}
