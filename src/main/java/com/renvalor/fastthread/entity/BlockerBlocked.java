/*
 * Groups one blocking thread with every thread waiting on it, and the waiting list grows as more
 * are found. Equality compares the blocker and the whole waiting list in order, while the hash
 * uses only the blocker, so equal objects always hash alike.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A thread holding a lock and the threads blocked on it. Two objects are equal when their
 * blocker and blocked threads are equal.
 */
public class BlockerBlocked {

	private FThread blocker;
	/**
	 * Never empty after construction, because the constructor adds the first blocked thread;
	 * duplicates are not checked.
	 */
	private List<FThread> blockeds = new ArrayList<>();

	public BlockerBlocked(FThread blocker, FThread blocked) {
		this.blocker = blocker;
		blockeds.add(blocked);
	}

	public void addBlockedThread(FThread blocked) {
		blockeds.add(blocked);
	}

	public FThread getBlocker() {
		return blocker;
	}

	public List<FThread> getBlockeds() {
		return blockeds;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BlockerBlocked)) {
			return false;
		}
		BlockerBlocked other = (BlockerBlocked) obj;
		return Objects.equals(blocker, other.blocker) && Objects.equals(blockeds, other.blockeds);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(blocker);
	}
}
