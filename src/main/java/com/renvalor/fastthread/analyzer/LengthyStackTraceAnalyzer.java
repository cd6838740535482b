/*
 * Places each thread in the bucket StackSize.of gives for its line count and emits one
 * SameTypeThreads per non-empty bucket.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Groups threads by the length of their stack trace, in StackSize order; the type of each group
 * is its StackSize label.
 */
public class LengthyStackTraceAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump threadDump) {
		if (threadDump == null || threadDump.getThreads() == null) {
			return null;
		}
		Map<StackSize, List<FThread>> bySize = new EnumMap<>(StackSize.class);
		for (FThread thread : threadDump.getThreads()) {
			// A thread with no stack trace counts as 0 lines.
			bySize.computeIfAbsent(computeStackSize(thread), key -> new ArrayList<>()).add(thread);
		}
		List<SameTypeThreads> lengthyThreads = new ArrayList<>();
		int counter = 0;
		// The EnumMap iterates in StackSize declaration order, and only buckets with at least one
		// thread exist, so groups are numbered 1, 2, 3 in that order.
		for (Map.Entry<StackSize, List<FThread>> entry : bySize.entrySet()) {
			lengthyThreads.add(new SameTypeThreads(entry.getKey().toString(), entry.getValue(), ++counter));
		}
		return lengthyThreads;
	}

	public static StackSize computeStackSize(FThread thread) {
		int lines = thread.getStackTrace() != null ? thread.getStackTrace().size() : 0;
		return StackSize.of(lines);
	}
}
