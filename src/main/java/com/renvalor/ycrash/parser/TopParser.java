/*
 * Contract for turning the lines of a top capture into a list of TopData snapshots.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

/**
 * Parses the text of a top capture into its snapshots.
 */
public interface TopParser {

	List<TopData> parse(List<String> content);
}
