/*
 * Supplies a new CallTreeBuilderBottomUp on each call, so the shared merge in
 * GlobalCallTreeBuilder yields a bottom-up tree.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.analyzer.CallTreeBuilder;
import com.renvalor.fastthread.analyzer.CallTreeBuilderBottomUp;

/**
 * Bottom-up call tree (current methods at the root) over all dumps.
 */
public class GlobalCallTreeBuilderBottomUp extends GlobalCallTreeBuilder {

	@Override
	protected CallTreeBuilder callTreeBuilder() {
		return new CallTreeBuilderBottomUp();
	}
}
