/*
 * Only fixes the state to TIMED_WAITING; all matching across dumps and grouping is inherited.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.ThreadState;

/**
 * Threads that are TIMED_WAITING with the same stack trace in every dump.
 */
public class TimedWaitingThreadsComparator extends SameStateThreadsComparator {

	@Override
	protected ThreadState getState() {
		return ThreadState.TIMED_WAITING;
	}
}
