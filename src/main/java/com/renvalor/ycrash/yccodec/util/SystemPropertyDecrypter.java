/*
 * Reads a named system property for the password checks and turns an unset or invalid value into
 * null. The value is returned as it was set.
 */
package com.renvalor.ycrash.yccodec.util;

import com.renvalor.util.StringUtil;

/**
 * Reads a secret system property (e.g. adminPassword) for the password checks. The value is
 * taken as it is set; this class decodes nothing.
 */
public class SystemPropertyDecrypter {

	/** The property's value, or null when it is not set. */
	public static String decryptSystemProperty(String propertyName) {
		String value = System.getProperty(propertyName);
		// Values that StringUtil.isValid rejects also give null.
		return StringUtil.isValid(value) ? value : null;
	}
}
