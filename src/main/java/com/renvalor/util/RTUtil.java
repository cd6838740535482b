/*
 * Splits the testEmailIds system property on commas into trimmed ids, skipping pieces
 * StringUtil.isValid rejects; an unset property gives an empty list.
 */
package com.renvalor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Regression-test accounts: the e-mail ids listed in -DtestEmailIds (comma separated). None by default.
 */
public class RTUtil {

	public static final String TEST_EMAIL_IDS = "testEmailIds";

	public static List<String> getTestEmailIds() {
		List<String> ids = new ArrayList<>();
		String property = System.getProperty(TEST_EMAIL_IDS);
		if (StringUtil.isValid(property)) {
			for (String id : property.split(",")) {
				if (StringUtil.isValid(id)) {
					ids.add(id.trim());
				}
			}
		}
		return ids;
	}
}
