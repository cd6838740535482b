/*
 * Passes each thread name to GCThreadType.parseGCThreadType; a non-null type marks a GC thread. GC
 * threads are returned in dump order, and each one adds to its type's counter.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Finds the garbage collector threads, by name, and counts them per collector.
 */
public class GCThreadsAnalyzer extends BaseFastThreadAnalyzer {

	private Map<GCThreadType, AtomicInteger> gcThreadTypeCount = new EnumMap<>(GCThreadType.class);

	@Override
	public List<FThread> doAnalyze(ThreadDump threadDump) {
		// A missing dump gives null, while a dump with no GC threads gives an empty list.
		if (threadDump == null || threadDump.getThreads() == null) {
			return null;
		}
		List<FThread> gcThreads = new ArrayList<>();
		for (FThread thread : threadDump.getThreads()) {
			GCThreadType type = GCThreadType.parseGCThreadType(thread.getName());
			if (type != null) {
				gcThreads.add(thread);
				// Counts build up on the instance across calls; the EnumMap keeps collector types
				// in declaration order.
				gcThreadTypeCount.computeIfAbsent(type, key -> new AtomicInteger()).incrementAndGet();
			}
		}
		return gcThreads;
	}

	public Map<GCThreadType, AtomicInteger> getGcThreadTypeCount() {
		return gcThreadTypeCount;
	}
}
