/*
 * setBlockerMap must be called before analyze, and setDeadlocks may be called to filter reported
 * pairs; without a blocker map the result is an empty list and no cycles are searched. doAnalyze
 * turns the map into two thread maps, builds the trees, searches for cycles and then sorts the
 * trees. circularDeadLocks is only ever added to, so each run on the same instance appends to what
 * earlier runs found.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds, from the lock-to-blocker map, one tree per thread that blocks others without being
 * blocked itself: its children are the threads blocked on its locks, their children the threads
 * blocked on theirs, and so on. Trees are sorted by the number of threads they block. Blocking
 * chains that lead back to their start are circular deadlocks; those of three or more threads,
 * not already reported as two-thread deadlocks, are kept in getCircularDeadLocks.
 */
public class BlockedTransitiveDependencyAnalyzer extends BaseFastThreadAnalyzer {

	private Map<Lock, BlockerBlocked> blockerMap;
	private List<BlockerBlocked> deadlocks;
	private List<List<FThread>> circularDeadLocks = new ArrayList<>();

	@Override
	public List<Node<FThread>> doAnalyze(ThreadDump threadDump) {
		List<Node<FThread>> roots = new ArrayList<>();
		if (blockerMap == null || blockerMap.isEmpty()) {
			return roots;
		}
		// blocker -> threads it blocks, and blocked thread -> the thread blocking it
		Map<FThread, Set<FThread>> blocks = new LinkedHashMap<>();
		Map<FThread, FThread> blockedBy = new LinkedHashMap<>();
		for (BlockerBlocked blockerBlocked : blockerMap.values()) {
			for (FThread blocked : blockerBlocked.getBlockeds()) {
				// The LinkedHashSet drops a thread listed twice for the same blocker and keeps
				// first-seen order.
				blocks.computeIfAbsent(blockerBlocked.getBlocker(), key -> new LinkedHashSet<>()).add(blocked);
				// Each thread keeps one blocker here: if two entries list it as blocked, the later
				// one in the map's iteration order wins.
				blockedBy.put(blocked, blockerBlocked.getBlocker());
			}
		}
		for (FThread blocker : blocks.keySet()) {
			// Threads that only block each other in a ring never appear here as unblocked, so a
			// pure cycle yields no tree and is found only by findCircularDeadLocks.
			if (!blockedBy.containsKey(blocker)) {
				roots.add(buildTree(blocker, blocks, new LinkedHashSet<>()));
			}
		}
		findCircularDeadLocks(blockedBy);
		// Sorted by total descendant count, largest first; the sort is stable, so roots with equal
		// counts keep their discovery order.
		Collections.sort(roots, Comparator.comparingInt(BlockedTransitiveDependencyAnalyzer::blockedCount).reversed());
		return roots;
	}

	/**
	 * Depth-first. path holds the threads on the current branch, so a thread already above is not
	 * added again and a cycle reachable from a root cannot recurse forever. Removing the thread on
	 * return lets it appear again under a different parent.
	 */
	private Node<FThread> buildTree(FThread thread, Map<FThread, Set<FThread>> blocks, Set<FThread> path) {
		Node<FThread> node = new Node<>(thread);
		path.add(thread);
		for (FThread blocked : blocks.getOrDefault(thread, Collections.emptySet())) {
			if (!path.contains(blocked)) {
				node.addChildNode(buildTree(blocked, blocks, path));
			}
		}
		path.remove(thread);
		return node;
	}

	/**
	 * Counts all descendants, not just children: a root with children A and B, where A has one
	 * child, gives (1 + 1) + (1 + 0) = 3.
	 */
	private static int blockedCount(Node<FThread> node) {
		int count = 0;
		for (Node<FThread> child : node.getChildNodes()) {
			count += 1 + blockedCount(child);
		}
		return count;
	}

	/**
	 * Follows each thread's single blocker link. Each thread is walked at most once overall,
	 * because seen collects every chain.
	 */
	private void findCircularDeadLocks(Map<FThread, FThread> blockedBy) {
		Set<FThread> seen = new LinkedHashSet<>();
		for (FThread start : blockedBy.keySet()) {
			if (seen.contains(start)) {
				continue;
			}
			List<FThread> chain = new ArrayList<>();
			FThread current = start;
			// Stops at a thread with no blocker, at one already on this chain (a cycle), or at one
			// reached from an earlier start, whose cycle, if any, was recorded then.
			while (current != null && !chain.contains(current) && !seen.contains(current)) {
				chain.add(current);
				current = blockedBy.get(current);
			}
			seen.addAll(chain);
			if (current != null && chain.contains(current)) {
				// Starting at the first repeated thread drops any lead-in: D blocked by A, A by B
				// and B by A gives the chain [D, A, B] and the cycle [A, B]. The copy detaches the
				// cycle from the chain's subList view.
				List<FThread> cycle = new ArrayList<>(chain.subList(chain.indexOf(current), chain.size()));
				// Rings of three or more are always kept; a two-thread ring is kept unless
				// setDeadlocks listed it in either direction.
				if (cycle.size() > 2 || !isReportedDeadlock(cycle)) {
					circularDeadLocks.add(cycle);
				}
			}
		}
	}

	private boolean isReportedDeadlock(List<FThread> cycle) {
		if (deadlocks == null || cycle.size() != 2) {
			return false;
		}
		// Both orders are tried because the ring [A, B] may have been reported with B as the
		// blocker; the match uses BlockerBlocked.equals.
		return deadlocks.contains(new BlockerBlocked(cycle.get(0), cycle.get(1)))
				|| deadlocks.contains(new BlockerBlocked(cycle.get(1), cycle.get(0)));
	}

	public void setBlockerMap(Map<Lock, BlockerBlocked> blockerMap) {
		this.blockerMap = blockerMap;
	}

	public void setDeadlocks(List<BlockerBlocked> deadlocks) {
		this.deadlocks = deadlocks;
	}

	public List<List<FThread>> getCircularDeadLocks() {
		return circularDeadLocks;
	}
}
