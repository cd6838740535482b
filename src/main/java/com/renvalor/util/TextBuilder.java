/*
 * Replaces every placeholder of a template with the formatted map value in one regular-expression
 * pass, leaving unknown names in place.
 */
package com.renvalor.util;

import java.text.DecimalFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the {@code @{name}} placeholders of a text from a map. Decimal numbers are written with at
 * most two fraction digits; a placeholder whose name is not in the map stays as it is.
 */
public class TextBuilder {

	/**
	 * The name runs up to the first '}', so "@{a}b}" yields the name "a".
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("@\\{([^}]+)\\}");

	public static String buildText(String template, Map<String, ?> inputMap) {
		if (template == null || inputMap == null) {
			// A null template or map returns the template untouched, placeholders included.
			return template;
		}
		Matcher matcher = PLACEHOLDER.matcher(template);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String value = inputMap.containsKey(name) ? format(inputMap.get(name)) : matcher.group();
			// quoteReplacement keeps "$" and "\" in values literal instead of having them read as
			// group references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	private static String format(Object value) {
		if (value instanceof Float || value instanceof Double) {
			// For example, 3.14159 gives "3.14" and 2.0 gives "2"; other types, including null, go
			// through String.valueOf.
			return new DecimalFormat("#.##").format(value);
		}
		return String.valueOf(value);
	}
}
