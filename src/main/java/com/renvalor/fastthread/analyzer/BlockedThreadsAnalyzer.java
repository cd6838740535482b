/*
 * Groups blocked threads by the lock they wait on and records the thread holding that lock.
 * setThreadStates must be called before doAnalyze, because the blocked threads are drawn from
 * those states. Lock holders are looked up in the dump passed to doAnalyze. The result is a map
 * from Lock to BlockerBlocked, or null when the dump or the blocked-thread list is null.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockedThreadsAnalyzer extends BaseFastThreadAnalyzer {
	/**
	 * Thread groups from an earlier analysis; they are the only source of the blocked threads.
	 */
	private List<SameTypeThreads> threadStates;

	@Override
    public Object doAnalyze(ThreadDump threadDump) {
    	if(threadDump == null) {
    		return null;
    	}
    	List<FThread> blockedThreads = ThreadUtil.getAllBlockedThreads(this.threadStates);
    	if(blockedThreads == null) {
    		return null;
    	}
    	Map<Lock, BlockerBlocked> blockerMap = new HashMap<>();
    	for(FThread blockedThread : blockedThreads) {

    		/* A blocked thread may hold the same locks it is waiting upon (self-lock);
    		 * such threads are skipped.
    		 */
    		List<Lock> lockIds = blockedThread.getWaitingLocks();
    		if(lockIds == null) {
    			continue;
    		}
    		
    		// check self-lock
    		boolean isSelfLock = DeadLockAnalyzer.isSame(blockedThread.getWaitingLocks(), blockedThread.getHeldLocks());
    		if(isSelfLock) {
    			continue;
    		}
    		
    		// A thread waiting on several locks can appear in several map entries, one per lock
    		// whose holder is found.
    		for(Lock lock : lockIds) {
    			FThread blockerThread = whoIsHoldingLock(threadDump, lock, blockedThread);
    			if(blockerThread == null) {
    				continue;
    			}
    			
    			// The first blocked thread seen on a lock creates the entry with that lock's
    			// holder; later ones are only appended. For example, if A and B both wait on L
    			// held by C, the map gets one entry: L with blocker C and blocked threads A and B.
    			BlockerBlocked blockerBlocked = blockerMap.get(lock);
    			if(blockerBlocked == null) {
    				blockerMap.put(lock, new BlockerBlocked(blockerThread, blockedThread));
    			} else {
    				blockerBlocked.addBlockedThread(blockedThread);
    			}
    		}
    	}
    	return blockerMap;    	
    }
	
	/**
	 * Finds and returns the FThread holding the given lock, or null if none is found.
	 */
	private FThread whoIsHoldingLock(ThreadDump threadDump, Lock lock, FThread blockedThread) {

		List<FThread> threads = threadDump.getThreads();
		// A recorded holder id is parsed as a decimal native id; a non-numeric value makes
		// Long.parseLong throw. If that lookup finds nothing, null is returned without falling
		// back to the scan.
		if(lock.getThreadHoldingLock() != null) {
			return threadDump.selectByNativeIdDecimal(Long.parseLong(lock.getThreadHoldingLock()));
		}
		
		// Scans every thread's exclusively held locks in dump order and returns the first one
		// whose list contains an equal Lock.
		for(FThread thread : threads) {
			if(thread.getExclusiveHeldLocks() == null) {
				continue;
			}
			if(thread.getExclusiveHeldLocks().contains(lock)) {
				return thread;
			}
		}
		return null;
	}

	public List<SameTypeThreads> getThreadStates() {
		return threadStates;
	}

	public void setThreadStates(List<SameTypeThreads> threadStates) {
		this.threadStates = threadStates;
	}
}
