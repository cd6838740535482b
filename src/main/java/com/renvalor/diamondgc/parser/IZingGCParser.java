/*
 * Declares the contract for turning Zing GC log lines into a GC log.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCLog;

import java.util.List;

/**
 * A parser of Zing GC logs.
 */
public interface IZingGCParser {
	GCLog parse(List<String> lines);
}
