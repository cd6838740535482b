/*
 * Checks the rules that thread-dump analysis and the comparison of dumps rest on. These are
 * circular deadlocks, groups sorted largest first, repeating and lengthy stacks, and GC and
 * Weblogic thread names. Also checked: threads blocked on a lock deduced from their stacks,
 * threads stuck across two dumps, and filters by state and dump position. Dumps come from jstack
 * fixtures or a JSON dump built in the test, are parsed with ThreadDumpTestData.parse, and are
 * analysed with ThreadDumpTestData.analyze.
 */
package com.renvalor.fastthread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.analyzer.LengthyStackTraceAnalyzer;
import com.renvalor.fastthread.analyzer.RepeatingStackTraceAnalyzer;
import com.renvalor.fastthread.analyzer.WeblogicThreadStatesAnalyzer;
import com.renvalor.fastthread.comparator.FastThreadComparatorOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.parser.ThreadDumpParserOrchestrator;
import com.renvalor.fastthread.search.FilterBuilder;
import com.renvalor.fastthread.search.FilterEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The rules the analysis and the comparison of dumps rest on.
 */
class AnalysisRulesTest {

	@Test
	void threeThreadsWaitingInACircleAreACircularDeadlock() throws Exception {
		AnalysisResult result = ThreadDumpTestData.analyze(ThreadDumpTestData.parse("jstack-jdk17-circular-deadlock.txt").get(0), 1);
		// A cycle of three threads is reported only as a circular deadlock, not among the plain
		// deadlocks.
		assertTrue(result.getDeadLocks().isEmpty());
		assertEquals(1, result.getCircularDeadLocks().size());
		// Names are sorted, so the check does not depend on where the cycle starts.
		List<String> cycle = result.getCircularDeadLocks().get(0).stream().map(FThread::getName).sorted().collect(Collectors.toList());
		assertEquals(List.of("circ-1", "circ-2", "circ-3"), cycle);
		// threads in a cycle block each other: none of them heads a blocking tree
		assertTrue(result.getTransitiveLocks().isEmpty());
	}

	@Test
	void sameStateThreadsAreGroupedLargestFirst() throws Exception {
		ThreadDump threadDump = ThreadDumpTestData.parse("jstack-jdk17-deadlock.txt").get(0);
		AnalysisResult result = ThreadDumpTestData.analyze(threadDump, 1);
		// The largest state group in the fixture is RUNNABLE, which is why it comes first.
		assertEquals("RUNNABLE", result.getThreadStates().get(0).getType());
		for (List<SameTypeThreads> groups : List.of(result.getThreadStates(), result.getSameMethodThreads())) {
			for (int i = 1; i < groups.size(); i++) {
				// Each group is at least as large as the next, in both the state groups and the
				// same-method groups.
				assertTrue(groups.get(i - 1).getThreads().size() >= groups.get(i).getThreads().size());
			}
		}
		// a stack trace shared by one thread only is not repeating
		List<RepeatingStackTraceThreads> repeating = new RepeatingStackTraceAnalyzer().doAnalyze(threadDump);
		assertTrue(repeating.stream().allMatch(group -> group.getThreads().size() >= 2));
		// Repeating-stack group ids start at 1.
		assertEquals(1, repeating.get(0).getId());
		assertEquals(5, result.getGCThreads().size());
		// The first length bucket is the one for stacks shorter than ten frames.
		assertEquals(StackSize.LESS_THAN_TEN.toString(), new LengthyStackTraceAnalyzer().doAnalyze(threadDump).get(0).getType());
	}

	@Test
	void threadNamesTellGcAndWeblogicThreads() {
		assertEquals(GCThreadType.G1, GCThreadType.parseGCThreadType("G1 Conc#0"));
		assertEquals(GCThreadType.PARALLEL, GCThreadType.parseGCThreadType("GC task thread#3 (ParallelGC)"));
		assertEquals(GCThreadType.OTHER, GCThreadType.parseGCThreadType("GC Thread#0"));
		// A name that is not a GC thread gives null, not OTHER.
		assertNull(GCThreadType.parseGCThreadType("main"));

		ThreadDump threadDump = new ThreadDump();
		// The bracketed prefix of a Weblogic thread name gives its state. "main" has no prefix and
		// falls in no Weblogic group.
		threadDump.addThread(new FThread("[STUCK] ExecuteThread: '7' for queue: 'weblogic.kernel.Default (self-tuning)'"));
		threadDump.addThread(new FThread("[ACTIVE] ExecuteThread: '1' for queue: 'weblogic.kernel.Default (self-tuning)'"));
		threadDump.addThread(new FThread("[ACTIVE] ExecuteThread: '2' for queue: 'weblogic.kernel.Default (self-tuning)'"));
		threadDump.addThread(new FThread("main"));
		List<SameTypeThreads> states = new WeblogicThreadStatesAnalyzer().doAnalyze(threadDump);
		// ACTIVE, with two threads, is listed before STUCK, with one, so these groups are also
		// largest first.
		assertEquals("ACTIVE", states.get(0).getType());
		assertEquals(2, states.get(0).getThreads().size());
		assertEquals("STUCK", states.get(1).getType());
	}

	@Test
	void threadsParkedOnALockAreBlockedByTheThreadFurtherInTheSameMethod() throws Exception {
		String buyer = "{\"tid\": \"%d\", \"name\": \"buyer-%<d\", \"stack\": [\"java.base/jdk.internal.misc.Unsafe.park(Native Method)\","
				+ " \"java.base/java.util.concurrent.locks.ReentrantLock.lock(ReentrantLock.java:322)\", \"com.acme.Shop.order(Shop.java:12)\"]}";
		// Sellers are in the same method, Shop.order, at a later line (14), sleeping rather than
		// parked.
		String seller = "{\"tid\": \"%d\", \"name\": \"seller-%<d\", \"stack\": [\"java.base/java.lang.Thread.sleep(Thread.java:540)\", \"com.acme.Shop.order(Shop.java:14)\"]}";
		ThreadDump threadDump = new ThreadDumpParserOrchestrator().parse(ThreadDumpTestData.text("{\"threadDump\": {\"time\": \"2026-12-14T15:49:30Z\",",
				"\"threadContainers\": [{\"container\": \"<root>\", \"threads\": [" + String.join(",", String.format(buyer, 1), String.format(buyer, 2),
						String.format(seller, 3), String.format(seller, 4)) + "]}]}}"), "threads.json").get(0);
		ThreadDumpTestData.analyze(threadDump, 1);
		// The JSON gives no thread state, yet a parked buyer comes out BLOCKED.
		assertEquals(ThreadState.BLOCKED, ThreadDumpTestData.thread(threadDump, "buyer-1").getState());
		// The seller further in the method is credited with holding the lock.
		assertEquals(1, ThreadDumpTestData.thread(threadDump, "seller-3").getHeldLocks().size());
	}

	@Test
	void onlyThreadsKeepingStateAndStackInEveryDumpAreNonMoving() throws Exception {
		List<AnalysisResult> results = new ArrayList<>();
		results.add(ThreadDumpTestData.analyze(ThreadDumpTestData.parse("jstack-jdk17-deadlock.txt").get(0), 1));
		ThreadDump later = ThreadDumpTestData.parse("jstack-jdk17-deadlock-2.txt").get(0);
		// in the later dump "holder" has left its lock: its thread moved
		ThreadDumpTestData.thread(later, "blocked-on-held").setState(ThreadState.RUNNABLE);
		results.add(ThreadDumpTestData.analyze(later, 2));

		MultiDumpAnalysisResult comparison = new FastThreadComparatorOrchestrator().compare(results);
		List<String> stuck = comparison.getBlockedThreads().values().stream().flatMap(List::stream).map(FThread::getName).sorted().collect(Collectors.toList());
		// Only the two deadlocked threads keep their state and stack in both dumps, so only they
		// are reported.
		assertEquals(List.of("dead-1", "dead-2"), stuck);
	}

	@Test
	void searchFilterKeepsDumpPositionsAndSelectedStates() throws Exception {
		MultiDumpAnalysisResult mResult = new MultiDumpAnalysisResult();
		mResult.addAnalysisResult(ThreadDumpTestData.analyze(ThreadDumpTestData.parse("jstack-jdk17-deadlock.txt").get(0), 1));
		mResult.addAnalysisResult(ThreadDumpTestData.analyze(ThreadDumpTestData.parse("jstack-jdk17-deadlock-2.txt").get(0), 2));

		SearchFilter filter = new FilterBuilder("BLOCKED", "2").buildFilter();
		MultiDumpAnalysisResult filtered = FilterEngine.filter(mResult, filter);

		// The filter keeps each dump at its position: the first slot is null rather than removed,
		// so index 1 still refers to the second dump.
		assertNull(filtered.getAnalysisResults().get(0));
		assertEquals(3, filtered.getAnalysisResults().get(1).getThreadDump().getThreads().size());
		// An empty state and a null second argument give an empty filter.
		assertTrue(new FilterBuilder("", null).buildFilter().isEmpty());
	}
}
