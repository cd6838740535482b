/*
 * Gets the text of a heap string by passing its underlying Instance to HeapWalker.stringValue from
 * the gridkit library.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import org.gridkit.jvmtool.heapdump.HeapWalker;

/**
 * Reads the text of java.lang.String objects of the heap dump.
 */
public class StringReader {

	public String readString(JObject string) {
		return HeapWalker.stringValue(string.instance);
	}
}
