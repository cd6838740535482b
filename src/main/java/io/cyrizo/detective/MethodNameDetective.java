/*
 * Checks whether a string is a Java method name: one trailing "()" is removed, then the rest is
 * tested against Java's identifier character rules.
 */
package io.cyrizo.detective;

import com.renvalor.util.StringUtil;

public class MethodNameDetective {

	/**
	 * Accepts a Java method name: an identifier, optionally followed by "()".
	 */
	public static Boolean doDetect(String input) {
		if (!StringUtil.isValid(input)) {
			return Boolean.FALSE;
		}
		String name = input.endsWith("()") ? input.substring(0, input.length() - 2) : input;
		// "()" alone leaves an empty name and is rejected. "1run" fails on its first character.
		if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
			return Boolean.FALSE;
		}
		for (int i = 1; i < name.length(); ++i) {
			// Dots and spaces are not identifier parts, so "a.b" and "a b" are rejected.
			if (!Character.isJavaIdentifierPart(name.charAt(i))) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}
}
