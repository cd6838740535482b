/*
 * Base of the Unix and Windows disk usage parsers; subclasses turn output lines into DFData
 * entries.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.df.DFData;

import java.util.List;

/**
 * Parses df (or its Windows counterpart) output into one DFData per file system.
 */
public abstract class DiskUsageParser {

	public abstract List<DFData> parse(List<String> content);
}
