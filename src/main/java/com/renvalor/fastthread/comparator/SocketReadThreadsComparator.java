/*
 * Keeps the inherited RUNNABLE search and narrows its results through isSelected.
 * ThreadUtil.isSocketReadThread decides on the thread as seen in the last dump.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;

/**
 * Threads reading a socket (RUNNABLE in a socket read) with the same stack trace in every dump.
 */
public class SocketReadThreadsComparator extends SameStateThreadsComparator {

	@Override
	protected ThreadState getState() {
		return ThreadState.RUNNABLE;
	}

	@Override
	protected boolean isSelected(FThread thread) {
		return ThreadUtil.isSocketReadThread(thread);
	}
}
