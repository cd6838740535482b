/*
 * Supplies CallTreeBuilder with a reversed copy of each trace's lines.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.StackTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Call tree rooted at the threads' entry points (Thread.run, main...): stack lines reversed.
 */
public class CallTreeBuilderTopDown extends CallTreeBuilder {

	@Override
	protected List<String> getStackLines(StackTrace stackTrace) {
		// Copied first so that reversing leaves the StackTrace's own list in its original order.
		List<String> lines = new ArrayList<>(stackTrace.getStackLines());
		Collections.reverse(lines);
		return lines;
	}
}
