package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reports only two-thread cycles, where t1 waits on a lock held by t2 and t2 waits on a lock held
 * by t1. As a side effect it stores the waiting and held lock maps on the dump.
 */
public class DeadLockAnalyzer extends BaseFastThreadAnalyzer {

    @Override
    public List<BlockerBlocked> doAnalyze(ThreadDump threadDump) {
        // Returns null when there are no threads. Otherwise it returns a list, which may be empty.
        List<FThread> threads = threadDump.getThreads();
        if (threads == null || threads.isEmpty()) {
            return null;
        }

        // First we need to group the waiting Threads based on what Lock they are waiting on
        // And then map each Lock to a thread
        Map<Lock, List<FThread>> waitingLockMap = new HashMap<>();
        Map<Lock, List<FThread>> exclusiveHeldLockMap = new HashMap<>();
        for (FThread thread : threads) {
            List<Lock> waitingLocks = thread.getWaitingLocks();
            if (waitingLocks != null) {
                for (Lock lock : waitingLocks) {
                    List<FThread> waitingThreads = waitingLockMap.get(lock);
                    if (waitingThreads == null) {
                        waitingThreads = new ArrayList<>();
                        waitingLockMap.put(lock, waitingThreads);
                    }
                    waitingThreads.add(thread);
                    // Since we are anyway in this loop, we will also curate the heldLocks for this thread
                    if (lock.getThreadHoldingLock() != null) {
                        // The holder field is parsed as a decimal native thread id. The holding
                        // thread must be in this dump.
                        FThread holdingThread = threadDump.selectByNativeIdDecimal(Long.parseLong(lock.getThreadHoldingLock()));
                        List<Lock> heldLocks = holdingThread.getHeldLocks();
                        if (heldLocks == null) {
                            holdingThread.addheldLock(lock);
                        } else {
                            // Several threads can wait on the same lock, so this check keeps the
                            // holder from getting it twice.
                            if (!heldLocks.contains(lock)) {
                                holdingThread.addheldLock(lock);
                            }
                        }
                    }
                }
            }

            List<Lock> exclusiveHeldLocks = thread.getExclusiveHeldLocks();
            if (exclusiveHeldLocks != null) {
                for (Lock heldLock : exclusiveHeldLocks) {
                    List<FThread> heldThreads = exclusiveHeldLockMap.get(heldLock);
                    if (heldThreads == null) {
                        heldThreads = new ArrayList<>();
                        exclusiveHeldLockMap.put(heldLock, heldThreads);
                    }
                    // here we can always keep on adding the same threads since there is a single thread holding a lock
                    heldThreads.add(thread);
                }
            }
        }
        // The maps are stored even when no deadlock is found.
        threadDump.setWaitingLockMap(waitingLockMap);
        threadDump.setExclusiveHeldLockMap(exclusiveHeldLockMap);

        // Find DeadLocks
        List<BlockerBlocked> deadLocks = new ArrayList<>();
        for (FThread t1 : threads) {
            List<Lock> t1WaitingLocks = t1.getWaitingLocks();
            List<Lock> t1HeldLocks = t1.getExclusiveHeldLocks();
            if (t1WaitingLocks == null || t1WaitingLocks.isEmpty()) {
                continue;
            }
            if (t1HeldLocks == null || t1HeldLocks.isEmpty()) {
                continue;
            }
            // If T1 is waiting on exactly the locks that it itself holds, it is not a deadlock
            Set<Lock> t1WaitingSet = new HashSet<>(t1WaitingLocks);
            Set<Lock> t1HeldSet = new HashSet<>(t1HeldLocks);
            // Set comparison ignores order and duplicates. For example, waiting [L1, L1] and
            // holding [L1] count as equal.
            if (t1WaitingSet.equals(t1HeldSet)) {
                continue;
            }

            for (Lock waitingLock : t1WaitingLocks) {

                // threads holding the lock t1 is waiting on
                List<FThread> t2Candidates = exclusiveHeldLockMap.get(waitingLock);

                if (t2Candidates == null || t2Candidates.isEmpty()) {
                    continue;
                }
                for (FThread t2 : t2Candidates) {
                    // Identity check: t1 can itself be among the holders of the lock it waits on.
                    if (t1 == t2) {
                        continue;
                    }
                    List<Lock> t2WaitingLocks = t2.getWaitingLocks();
                    List<Lock> t2HeldLocks = t2.getExclusiveHeldLocks();
                    if (t2WaitingLocks == null || t2WaitingLocks.isEmpty()) {
                        continue;
                    }
                    if (t2HeldLocks == null || t2HeldLocks.isEmpty()) {
                        continue;
                    }
                    // t1 waits for a lock held by t2; check whether t2 in turn waits for a lock held by t1
                    boolean t2WaitingForT1Lock = false;
                    for (Lock t2WaitingLock : t2WaitingLocks) {
                        // if t2 is waiting on a lock that is currently held by t1
                        if (t1HeldSet.contains(t2WaitingLock)) {
                            t2WaitingForT1Lock = true;
                            break;
                        }
                    }
                    if (t2WaitingForT1Lock) {
                        BlockerBlocked deadlock = new BlockerBlocked(t1, t2);
                        // Each pair is reported once. (t1, t2) is skipped when (t2, t1) was
                        // already added, which relies on BlockerBlocked equality.
                        if(!deadLocks.contains(new BlockerBlocked(t2, t1))){
                            deadLocks.add(deadlock);
                        }
                    }
                }
            }
        }
        return deadLocks;
    }

    /**
     * True when any lock of lockList2 is also in lockList1. False when either list is null or
     * lockList2 is empty.
     */
    public static boolean contains(List<Lock> lockList1, List<Lock> lockList2) {
        if (lockList1 == null || lockList2 == null) {
            return Boolean.FALSE;
        }
        for (Lock lock2 : lockList2) {
            if (lockList1.contains(lock2)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Compares by size and containment, ignoring order.
     */
    public static boolean isSame(List<Lock> lockList1, List<Lock> lockList2) {
        if (lockList1 == null || lockList2 == null) {
            return Boolean.FALSE;
        }
        if (lockList1.size() != lockList2.size()) {
            return Boolean.FALSE;
        }
        for (Lock lock2 : lockList2) {
            if (!lockList1.contains(lock2)) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
