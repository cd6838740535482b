/*
 * Only fixes the state to WAITING; all matching across dumps and grouping is inherited.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.ThreadState;

/**
 * Threads that are WAITING with the same stack trace in every dump.
 */
public class WaitingThreadsComparator extends SameStateThreadsComparator {

	@Override
	protected ThreadState getState() {
		return ThreadState.WAITING;
	}
}
