/*
 * Subclasses inspect a parsed GC log and return the remedies that match it, which may be none, as
 * Solution values.
 */
package com.renvalor.diamondgc.solution;

import com.renvalor.diamondgc.entity.GCLog;

import java.util.List;

/**
 * Proposes remedies for a problem found in a GC log.
 */
public abstract class DiamondSolutionProvider {

	public enum Solution {
		INC_OLD_GEN, INC_PERM_GEN, HEAP_DUMP_ANALYSIS
	}

	public abstract List<Solution> solution(GCLog gcLog);
}
