/*
 * Supplies CallTreeBuilder with each trace's lines as getStackLines returns them, with no
 * reordering or filtering.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.StackTrace;

import java.util.List;

/**
 * Call tree rooted at the methods threads are executing now: stack lines in dump order, top
 * frame first.
 */
public class CallTreeBuilderBottomUp extends CallTreeBuilder {

	@Override
	protected List<String> getStackLines(StackTrace stackTrace) {
		return stackTrace.getStackLines();
	}
}
