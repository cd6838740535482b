/*
 * Checks that TextBuilder.buildText fills @{name} placeholders from a map of values.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The @{name} placeholders of message texts.
 */
class TextBuilderTest {

	@Test
	void fillsPlaceholders() {
		Map<String, Object> input = new HashMap<>();
		input.put("genType", "Old Gen");
		input.put("percentage", 12.3456f);
		input.put("location", "C:\\data\\$dir");
		// Every occurrence of a placeholder is filled, and a float is rounded to two decimals
		// (12.3456 gives 12.35). An unknown name stays as written, and backslashes and $ in values
		// are copied literally.
		assertEquals("Old Gen peak was 12.35% of Old Gen; kept @{missing}; at C:\\data\\$dir",
				TextBuilder.buildText("@{genType} peak was @{percentage}% of @{genType}; kept @{missing}; at @{location}", input));
	}
}
