/*
 * Converts JVM array type descriptors such as "[I" or "[Ljava.lang.String;" into readable Java
 * array notation by matching each constant's prefix in declaration order.
 */
package com.renvalor.ycrash.util;

import com.renvalor.util.StringUtil;

public enum HDSubsitutePretty {
	INTEGER_ARRAY ("[I", "int[]"),
	CHARACTER_ARRAY("[C", "char[]"),
	FLOAT_ARRAY("[F", "float[]"),
	DOUBLE_ARRAY("[D", "double[]"),
	LONG_ARRAY("[L", "long[]"),
	BYTE_ARRAY("[B", "byte[]"),
	EMPTY_ARRAY ("[L", "[]");

	private String substitution;
	private String arrayPattern;
	private HDSubsitutePretty(String pattern, String substitution) {
		this.arrayPattern = pattern;
		this.substitution = substitution;
	}
	public String getSubstitution() {
		return substitution;
	}

	public void setSubstitution(String substitution) {
		this.substitution = substitution;
	}
	public String getArrayPattern() {
		return arrayPattern;
	}
	public void setArrayPattern(String arrayPattern) {
		this.arrayPattern = arrayPattern;
	}

	public static String hdSubPretty(String pattern) {
		// Null or invalid input gives an empty string, and input that matches no prefix is
		// returned unchanged.
		if(!StringUtil.isValid(pattern))
			return "";
		// The first constant that matches wins. An exact descriptor, compared case-insensitively
		// after trimming, maps straight to its substitution. A longer one loses its two-character
		// prefix and its last character. For "[Ljava.lang.String;" the LONG_ARRAY entry gives
		// "java.lang.String" + "long[]", and removing "long" leaves "java.lang.String[]".
		for(HDSubsitutePretty hide: values()) {
			if(pattern.trim().toLowerCase().equalsIgnoreCase(hide.arrayPattern)) {
				return hide.substitution;
			}else if(pattern.startsWith(hide.arrayPattern)) {
				pattern = pattern.substring(2, pattern.length()-1)+hide.substitution;
				return (pattern.replaceAll("long", "")).trim();
			}
		}
		return pattern;
	}
}
