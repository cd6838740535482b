package com.renvalor.fastthread.profiler;

import com.renvalor.entity.Pair;
import com.renvalor.fastthread.comparator.BaseFastThreadComparator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MethodExecutionTime;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameThreadAcrossDumps;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Estimates a method's running time by counting the dumps in which each thread has it as its
 * current method. Each sighting is worth one average dump interval. Results are read through the
 * getters, because doAnalyze always returns null.
 */
public class ThreadProfiler extends BaseFastThreadComparator {

	protected static final Logger s_logger = LogManager.getLogger(ThreadProfiler.class);

	//Key is the unique thread id
	private Map<String, List<Pair<Integer, FThread>>> threadsToBeProfiled;
	
	//Key is method name
	private Map<String, List<SameThreadAcrossDumps>> methodsExecutingThreads;
	
	/**
	 * Like the two maps above, this is created on first use and never cleared here. Repeated
	 * doAnalyze calls on one instance therefore add to earlier entries.
	 */
	private List<MethodExecutionTime> methodsExecutionTime;

	// doAnalyze - update methodsExecutionTime
	@Override
	public Object doAnalyze(MultiDumpAnalysisResult mResult) {
		// Any exception is logged and keeps whatever was built before it.
		try {
			// 0. Ensure inputs are available for profiler
			if(mResult.getFilteredAnalysisResults() == null 
					|| mResult.getFilteredAnalysisResults().size() == 0) {
				s_logger.info("Filtered Analysis Results not present. Profiler will not be invoked!");
				return null;
			}
			
			// -1 means fewer than two dumps carried a timestamp, or the computation failed.
			float threadDumpInterval = averageThreadDumpInterval(mResult);
			if(threadDumpInterval == -1) {
				// Average thread dump interval can't be calculated
				s_logger.info("Thread dump interval can't be calculated. Profiler will not be invoked!");
				return null;
			}
			
			// 1. Identify the threads that needs to be profiled
			identifyThreadsToBeProfiled(mResult);
	
			// 2. Based on the above threads, identify the methods and the list of threads executing them.
			findMethodsAndThreads();
	
			// 3. Compute the execution time of individual methods
			computeMethodExecutionTime(mResult, threadDumpInterval);
		} catch (Exception e) {
			s_logger.error("Failed to build ThreadProfiler results" + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	/**
	 * 
	 * 1.    "Timer Manager Thread" prio=10 tid=0x09614400 nid=0x6a2 in Object.wait() [0x7b873000]
          java.lang.Thread.State: TIMED_WAITING (on object monitor)
	      at java.lang.Object.wait(Native Method)
	      at com.ibm.ws.util.TimerManager$SchedulerRunnable.alarm(TimerManager.java:1531)
	      at com.ibm.ws.util.TimerManager$SchedulerRunnable.run(TimerManager.java:1572)
	      - locked <0xf23292f8> (a java.lang.Object)
	      at java.lang.Thread.run(Thread.java:784)
	 * 
	 * 
	 * 2.   "JMXConnectorServer-145449352(1)-IBM_JDK1.6:_2340,569c59db,_6G_build_SR4_(ifix_JR36314,_JR37362,_JR37928)_[ibmamd6423sr4-20101109_082756],_IBM_Corporation-1" daemon prio=10 tid=0x00aa7400 nid=0x9ea in Object.wait() [0x7ba1f000]
          java.lang.Thread.State: TIMED_WAITING (on object monitor)
	      at java.lang.Object.wait(Native Method)
	      - waiting on <0xf2a91348> (a java.lang.Object)
	      at com.ibm.jmx.remote.opt.util.QueueExecutor.run(QueueExecutor.java:118)
	      - locked <0xf2a91348> (a java.lang.Object)
	      at java.lang.Thread.run(Thread.java:784)
	 */
	// Identify the threads to be profiled.
	private void identifyThreadsToBeProfiled(MultiDumpAnalysisResult mResult) {
		// With null results, threadsToBeProfiled stays null.
		List<AnalysisResult> analysisResults = mResult.getFilteredAnalysisResults();
		if(analysisResults == null) {
			return;
		}
		
		//for each TD add its threads to 'threadsToBeProfiled' map
		for(AnalysisResult aResult : analysisResults) {
			
			ThreadDump threadDump = aResult.getThreadDump();
			
			for(FThread fThread : threadDump.getThreads()) {
				// uniqueId groups the same thread across dumps. Each list keeps the order of the
				// dumps.
				String fThreadId = fThread.uniqueId();
				addThreadsToBeProfiled(fThreadId, aResult.getThreadDumpId(), fThread);
			}
		}
		
	}
	
	/**
	 * A null map counts as the thread not being present.
	 */
	public static boolean isNonMovingWaitingThread(MultiDumpAnalysisResult mResult, String fThreadId) {
		if(mResult.getNonMovingWaitingThreads() == null) {
			return Boolean.FALSE;
		}
		return mResult.getNonMovingWaitingThreads().containsKey(fThreadId);
	}
	
	public static boolean isNonMovingTimedWaitingThread(MultiDumpAnalysisResult mResult, String fThreadId) {
		if(mResult.getNonMovingTimedWaitingThreads() == null) {
			return Boolean.FALSE;
		}
		return mResult.getNonMovingTimedWaitingThreads().containsKey(fThreadId);
	}
	
	private void addThreadsToBeProfiled(String fThreadId, int dumpId, FThread fThread) {
		
		if(threadsToBeProfiled == null) {
			threadsToBeProfiled = new HashMap<String, List<Pair<Integer, FThread>>>();
		}
		
		List<Pair<Integer, FThread>> threads = threadsToBeProfiled.get(fThreadId);
		if(threads == null) {
			threads = new ArrayList<Pair<Integer, FThread>>();
			threadsToBeProfiled.put(fThreadId, threads);
		} 
		
		// There is one pair per sighting: the dump id and that dump's copy of the thread.
		threads.add(new Pair<Integer, FThread>(dumpId, fThread));
	}

	/**
	 * Iterate through the identified threads and find the method that this thread is executing.
	 */
	// 2. Based on the above threads, identify the methods and the list of threads executing them.
	private void findMethodsAndThreads() {
		
		if(threadsToBeProfiled == null || threadsToBeProfiled.size() == 0) {
			s_logger.info("No Threads are available for profiling!");
			return;
		}
		
		for(String threadId : threadsToBeProfiled.keySet()) {
			List<Pair<Integer, FThread>> threadAcrossAllDumps = threadsToBeProfiled.get(threadId);
			
			for(Pair<Integer, FThread> dumpIdThread : threadAcrossAllDumps) {
				FThread fThread = dumpIdThread.el1;
				// Threads without a valid current method are left out.
				String method = ThreadUtil.getCurrentMethodName(fThread);
				
				if(StringUtil.isValid(method)) { 
					addToThreadsExecutingMethod(method, dumpIdThread);
				}
			}
		}
	}
	
	private void addToThreadsExecutingMethod(String method, Pair<Integer, FThread> dumpIdThread) {
		if(methodsExecutingThreads == null) {
			methodsExecutingThreads = new HashMap<String, List<SameThreadAcrossDumps>>();
		}
		
		List<SameThreadAcrossDumps> sameThreadsAcrossDumps = methodsExecutingThreads.get(method);
		FThread fThread = dumpIdThread.el1;
		
		if(sameThreadsAcrossDumps == null) {
			sameThreadsAcrossDumps = new ArrayList<SameThreadAcrossDumps>();
			methodsExecutingThreads.put(method, sameThreadsAcrossDumps);
		} 
		
		//add dumpId to the existing same thread OR create new one
		for(SameThreadAcrossDumps sameThreadAcrossDumps : sameThreadsAcrossDumps) {
			// A thread already listed under this method gets the dump id added instead of a second
			// entry.
			if(sameThreadAcrossDumps.getUniqueThreadId().equals(fThread.uniqueId())) {
				sameThreadAcrossDumps.addDumpId(dumpIdThread.el0);
				return;
			}
		}
		
		//thread not yet recorded for this method, add it
		sameThreadsAcrossDumps.add(new SameThreadAcrossDumps(fThread.getSmartName(), 
				fThread.uniqueId(), dumpIdThread.el0));
	}
	
	// 3. Compute the execution time of individual methods
	private void computeMethodExecutionTime(MultiDumpAnalysisResult mResult, float threadDumpInterval) {
		
		//Ensure methodsExecutingThreads is populated
		if(methodsExecutingThreads == null || methodsExecutingThreads.size() == 0) {
			s_logger.info("No methods are available for profiling!");
			return;
		} 
		
		if(methodsExecutionTime == null) {
			methodsExecutionTime = new ArrayList<MethodExecutionTime>();
		}
		
		// Example: a 12500 ms interval over 3 filtered dumps gives 25000 ms. Dumps without a
		// timestamp still count here.
		float threadDumpDuration = threadDumpInterval * (mResult.getFilteredAnalysisResults().size() - 1);
		s_logger.info("Average Thread Dump Interval: " + threadDumpInterval + ", " +
				"total thread dump capture duration: " + threadDumpDuration);
		
		
		//One method shall have multiple threads, add threadDumpInterval for each dump that the thread is available.
		for(String method : methodsExecutingThreads.keySet()) {
			List<SameThreadAcrossDumps> threadsAcrossAllDumps = methodsExecutingThreads.get(method);
			float totalMethodExecutionTime = 0f;
			for(SameThreadAcrossDumps aThreadAcrossAllDump : threadsAcrossAllDumps) {
				// Example: with a 10000 ms interval, thread A seen in 3 dumps and thread B in 1
				// give 40000 ms in total.
				totalMethodExecutionTime += aThreadAcrossAllDump.getDumpIds().size() * threadDumpInterval;
			}
			
			// The total is averaged over threads, not summed: 40000 / 2 = 20000 ms. The divisor is
			// never zero, because a list is created together with its first entry.
			float avgExecutionTime = totalMethodExecutionTime / threadsAcrossAllDumps.size();
			boolean isExecTimeMore = Boolean.FALSE;
			
			//If the avgExecutionTime is more than dump duration
			if(avgExecutionTime > threadDumpDuration) {
				
				// The average is capped at the capture span and flagged, so the cap stays visible.
				isExecTimeMore = Boolean.TRUE;
				avgExecutionTime = threadDumpDuration;
			}
			
			methodsExecutionTime.add(new MethodExecutionTime(method, avgExecutionTime, isExecTimeMore));
		}
		
		if(methodsExecutionTime.size() == 0) {
			return;
		}

		//Drop methods whose execution time equals a single dump interval
		filterMethods(threadDumpInterval);
		
		// The list is ordered by MethodExecutionTime's own comparison.
		Collections.sort(methodsExecutionTime);
	}
	
	private void filterMethods(float threadDumpInterval) {
		Iterator<MethodExecutionTime> iterator = methodsExecutionTime.iterator();
		
		while(iterator.hasNext()) {
			MethodExecutionTime methodExecutionTime = iterator.next();
			// This is an exact float comparison. It matches, for example, when every thread was
			// seen in a single dump, or when the cap equals one interval. With exactly two
			// filtered dumps, every entry ends at one interval and is removed.
			if(methodExecutionTime.getExecutionTime() == threadDumpInterval) {
				iterator.remove();
			}
		}
	}

	// Calculation of averageThreadDumpInterval
	// 1. If there are 2 dumps, then dumpInterval is K and the last thread dump is executing for K seconds.
	// 2. If there are 3 dumps, then the average of below 2 numbers.
	//    1st method is executing for K seconds and 2nd method is executing for K seconds
	// 3. If there are 4 dumps, 3 numbers will be averaged and so on.
	protected float averageThreadDumpInterval(MultiDumpAnalysisResult mResult) {
		// Timestamps are in milliseconds. Dumps without one are skipped, so a difference may span
		// a skipped dump. Example: 0, 10000 and 25000 give (10000 + 15000) / 2 = 12500.
		long totalTime = 0;
		long currentTimeStamp, lastTimeStamp = -1;
		
		int validTDCount = 0;
		try {
			for(AnalysisResult analysisResult : mResult.getFilteredAnalysisResults()) {
				//skip dumps that do not have a timestamp
				if(analysisResult.getThreadDump().getTimestamp() == null) {
					continue;
				}
				
				currentTimeStamp = analysisResult.getThreadDump().getTimestamp().getTimeInMillis();
				
				if (lastTimeStamp == -1) {
					lastTimeStamp = currentTimeStamp;
					continue;
				} 
				
				long timeDifference = currentTimeStamp - lastTimeStamp;
				totalTime += timeDifference;
				lastTimeStamp = currentTimeStamp;
				validTDCount++;
			}
		} catch(Exception e) {
			s_logger.info("Failed to compute averageThreadDumpInterval(): " + ExceptionUtil.getDetails(e));
			// doAnalyze treats -1 as a reason not to profile.
			return -1;
		}
		
		// A single timestamped dump yields no difference, so -1 is returned.
		return validTDCount > 0 ? (float) totalTime / validTDCount : -1;
	}

	public Map<String, List<Pair<Integer, FThread>>> getThreadsToBeProfiled() {
		return threadsToBeProfiled;
	}

	public Map<String, List<SameThreadAcrossDumps>> getMethodsExecutingThreads() {
		return methodsExecutingThreads;
	}

	public List<MethodExecutionTime> getMethodsExecutionTime() {
		return methodsExecutionTime;
	}

}
