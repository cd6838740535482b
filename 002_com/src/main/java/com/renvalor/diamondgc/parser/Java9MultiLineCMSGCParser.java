package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;

import java.util.List;

/**
 * Reads unified multi-line logs of the Concurrent Mark Sweep collector (JDK 9 - 13): ParNew young
 * pauses, the CMS Initial Mark and Remark pauses and Full GCs.
 */
public class Java9MultiLineCMSGCParser extends Java9MultiLineGCParser {

	public Java9MultiLineCMSGCParser(Java9GCLogType logType) {
		super(logType);
	}

	@Override
	protected GCParserType parserType() {
		return GCParserType.Java9MultiLineCMSGCParser;
	}

	@Override
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		GCLog gcLog = super.parse(lines, oParams);
		gcLog.setCMSGCLog(Boolean.TRUE);
		return gcLog;
	}
}
