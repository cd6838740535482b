/*
 * Supplies a new CallTreeBuilderTopDown on each call, so the shared merge in GlobalCallTreeBuilder
 * yields a top-down tree.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.analyzer.CallTreeBuilder;
import com.renvalor.fastthread.analyzer.CallTreeBuilderTopDown;

/**
 * Top-down call tree (entry points at the root) over all dumps.
 */
public class GlobalCallTreeBuilderTopDown extends GlobalCallTreeBuilder {

	@Override
	protected CallTreeBuilder callTreeBuilder() {
		return new CallTreeBuilderTopDown();
	}
}
