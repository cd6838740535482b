/*
 * Only fixes the state to RUNNABLE; all matching across dumps and grouping is inherited.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.ThreadState;

/**
 * Threads that are RUNNABLE with the same stack trace in every dump.
 */
public class LoopingThreadsComparator extends SameStateThreadsComparator {

	@Override
	protected ThreadState getState() {
		return ThreadState.RUNNABLE;
	}
}
