/*
 * Groups a dump's threads by their daemon flag and returns one SameTypeThreads per flag value,
 * labelled "true" or "false". doAnalyze first asks isDaemonStatusSet which flag values occur at
 * all, and returns null when no thread carries a flag. Threads with no flag are then given a
 * default value before grouping into a Boolean-keyed map. sort turns that map into a numbered list
 * ordered by SameTypeThreads' own ordering.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ThreadDaemonAnalyzer extends BaseFastThreadAnalyzer 
{

	/**
	 * Returns null for a null dump, an empty or null thread list, or a dump where no thread has a
	 * flag; otherwise at most two groups. Example: three threads flagged false and two unflagged
	 * give DAEMON_NOTSET_NON_DAEMON_SET, so the default becomes true and the groups are false with
	 * 3 threads and true with 2.
	 */
	@Override
	public List<SameTypeThreads> doAnalyze(ThreadDump threadDump)
	{
		if (threadDump == null) return null;
		
		List<FThread> threads = threadDump.getThreads();
		
		if (threads == null || threads.size() == 0)
		{
			return null;
		}
		
		
		DaemonStatusSetType daemonStatusSet = isDaemonStatusSet(threadDump.getThreads());
		
		if (daemonStatusSet == DaemonStatusSetType.DAEMON_NOTSET_NON_DAEMON_NOTSET)
		{
			return null;
		}
		
		// Threads without a daemon flag are treated as the opposite of the only flag present in the dump
		Boolean defaultDaemonStatus = false;
		// When both values appear, neither branch runs, so unflagged threads fall into the
		// non-daemon group.
		if (daemonStatusSet == DaemonStatusSetType.DAEMON_NOTSET_NON_DAEMON_SET)
		{
			defaultDaemonStatus = true;
		}
		else if (daemonStatusSet == DaemonStatusSetType.DAEMON_SET_NON_DAEMON_NOTSET)
		{
			defaultDaemonStatus = false;
		}

		Map<Boolean, List<FThread>> daemonStateThreadsMap = new HashMap<>();
		
		for (FThread thread : threads)
		{
			Boolean daemonStatus = null;
			
			try
			{
				// A thread's own flag always wins; the default applies only when isDaemon() is
				// null.
				daemonStatus = (thread.isDaemon() != null? thread.isDaemon() : defaultDaemonStatus);
				
				// Get-or-create: a new list must be put back into the map, while an existing list
				// is simply re-stored under the same key.
				List<FThread> daemonStatusThreads = daemonStateThreadsMap.get(daemonStatus);
				if (daemonStatusThreads == null)
				{
					daemonStatusThreads = new ArrayList<FThread>();
				}
				
				daemonStatusThreads.add(thread);
				daemonStateThreadsMap.put(daemonStatus, daemonStatusThreads);
			}
			catch (Exception e)
			{
				// A thread whose classification throws is logged and left out of every group; the
				// rest are still grouped.
				s_logger.error("Failed to classify thread based on it's state: , because: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		
		return sort(daemonStateThreadsMap);
	}

	/**
	 * Records which of the two flag values occur anywhere in the thread list.
	 */
	private static enum DaemonStatusSetType
	{
		DAEMON_NOTSET_NON_DAEMON_NOTSET, DAEMON_NOTSET_NON_DAEMON_SET, DAEMON_SET_NON_DAEMON_NOTSET, DAEMON_SET_NON_DAEMON_SET;
	}
	
	/**
	 * Makes one pass over the threads. Each Boolean local stays null until a thread with that
	 * value is seen, so the null checks below map the four presence combinations onto the enum.
	 */
	private DaemonStatusSetType isDaemonStatusSet(List<FThread> threads)
	{
		if (threads == null || threads.size() == 0)
		{
			return DaemonStatusSetType.DAEMON_NOTSET_NON_DAEMON_NOTSET;
		}
		
		Boolean isDaemonSet = null, isNonDaemonSet = null;
		
		for (FThread fThread : threads)
		{
			if (fThread.isDaemon() != null)
			{
				if (fThread.isDaemon())
				{
					isDaemonSet = true;
				}
				else
				{
					isNonDaemonSet = true;
				}
			}
		}
		
		if (isDaemonSet == null && isNonDaemonSet == null)
		{
			return DaemonStatusSetType.DAEMON_NOTSET_NON_DAEMON_NOTSET;
		}
		else if (isDaemonSet != null && isNonDaemonSet == null)
		{
			return DaemonStatusSetType.DAEMON_SET_NON_DAEMON_NOTSET;
		}
		else if (isDaemonSet == null && isNonDaemonSet != null)
		{
			return DaemonStatusSetType.DAEMON_NOTSET_NON_DAEMON_SET;
		}
		else if (isDaemonSet != null && isNonDaemonSet != null)
		{
			return DaemonStatusSetType.DAEMON_SET_NON_DAEMON_SET;
		}
		
		return DaemonStatusSetType.DAEMON_NOTSET_NON_DAEMON_NOTSET;
	}
	
	/**
	 * Wraps each map entry in a SameTypeThreads whose label is String.valueOf(key). The counter
	 * numbers groups from 1 in HashMap iteration order, before Collections.sort reorders them by
	 * SameTypeThreads' comparison. An empty or null map yields an empty list.
	 */
	private List<SameTypeThreads> sort(Map<Boolean, List<FThread>> daemonStatusThreadsMap)
	{
		List<SameTypeThreads> sameDaemonThreads = new ArrayList<SameTypeThreads>();
		
		if (daemonStatusThreadsMap == null || daemonStatusThreadsMap.size() == 0)
		{
			return sameDaemonThreads;
		}
		
		int counter = 0;
		for (Iterator<Boolean> iterator = daemonStatusThreadsMap.keySet().iterator(); iterator.hasNext(); )
		{
			try
			{
				Boolean status = iterator.next();
				List<FThread> threads = daemonStatusThreadsMap.get(status);
				
				sameDaemonThreads.add(new SameTypeThreads(String.valueOf(status), threads, ++counter));
			}
			catch (Exception e)
			{
				s_logger.error("Failed to sort" + ExceptionUtil.getDetails(e));
			}
		}
		
		Collections.sort(sameDaemonThreads);
		
		return sameDaemonThreads;
	}

}
