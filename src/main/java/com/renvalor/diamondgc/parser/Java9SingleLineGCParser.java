/*
 * Reuses the unified-log parsing of Java9MultiLineGCParser unchanged and only reports its own
 * parser type, so its results are tagged Java9SingleLineGCParser.
 */
package com.renvalor.diamondgc.parser;

/**
 * Reads unified logs with one line per collection (-Xlog:gc): each "GC(n) Pause ..." summary line
 * is an event.
 */
public class Java9SingleLineGCParser extends Java9MultiLineGCParser {

	public Java9SingleLineGCParser(Java9GCLogType logType) {
		super(logType);
	}

	@Override
	protected GCParserType parserType() {
		return GCParserType.Java9SingleLineGCParser;
	}
}
