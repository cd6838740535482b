/*
 * Scans every event and keeps the last one of type FULL. The remedies come only from that one
 * event's generation sizes.
 */
package com.renvalor.diamondgc.solution;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Remedies for frequent Full GCs: when the old (or perm / metaspace) generation is still at least
 * FULL_PERCENTAGE full after the last Full GC it is too small, and a heap dump shows what fills
 * it.
 */
public class FrequentFullGCSolutionProvider extends DiamondSolutionProvider {
	public static final int FULL_PERCENTAGE = 80;

	@Override
	public List<Solution> solution(GCLog gcLog) {
		List<Solution> solutions = new ArrayList<>();
		GCEvent lastFullGC = null;
		for (GCEvent event : gcLog.getGcEvents()) {
			if (event.getGcEventType() == GCEventType.FULL) {
				lastFullGC = event;
			}
		}
		// A log with no Full GC gets an empty list, without even heap dump analysis.
		if (lastFullGC == null) {
			return solutions;
		}
		if (isFull(lastFullGC.getOldGenSize())) {
			solutions.add(Solution.INC_OLD_GEN);
		}
		if (isFull(lastFullGC.getPermGenSize()) || isFull(lastFullGC.getMetaSpaceSize())) {
			solutions.add(Solution.INC_PERM_GEN);
		}
		// Added for every log that has a Full GC, after the size-based remedies, so it always
		// comes last.
		solutions.add(Solution.HEAP_DUMP_ANALYSIS);
		return solutions;
	}

	private static boolean isFull(EventHeapSize size) {
		// Compares end*100 with allocated*80 so no fractions are needed. End 850 of allocated 1000
		// gives 85000 >= 80000, which counts as full. A missing or zero allocated size never
		// counts as full.
		return size != null && size.getEndHeapSize() != null && size.getAllocatedSize() != null && size.getAllocatedSize() > 0
				&& size.getEndHeapSize() * 100 >= size.getAllocatedSize() * FULL_PERCENTAGE;
	}
}
