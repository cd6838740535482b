/*
 * Gives every unified-log parser one entry point: lines and other parameters in, a GC log out.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;

import java.util.List;

/**
 * A parser of JDK 9+ unified GC logging (-Xlog:gc*).
 */
public abstract class Java9GCParser {

	public abstract GCLog parse(List<String> lines, OtherParameters oParams);
}
