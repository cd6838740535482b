/*
 * Runs the whole single-dump analysis: orchestrate creates an AnalysisResult, passes the dump
 * through a fixed sequence of analyzers, and stores each outcome on that result. The result is the
 * shared state, so order matters. Thread states from the portfolio step feed blocked-thread
 * analysis, deadlocks feed the transitive-dependency step, and its lock trees feed the finalizer
 * step. Repeating stack traces feed the eliminate-and-conquer panel. User-declared patterns are
 * loaded per request and matched last, with failures logged instead of thrown.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.EliminateConquerPanel;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.HighlightRange;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackPattern;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.TouchyAPIInfo;
import com.renvalor.fastthread.reporter.dashboard.EliminateConquerPanelBuilder;
import com.renvalor.fastthread.search.StackSearcher;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.mypattern.MyPatternDAOFactory;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadDumpAnalysisOrchestrator 
{
	/**
	 * Thresholds are public static and not final, so other code can read or change them at
	 * runtime.
	 */
	public static int WARNING_THREADS_THRESHOLD_COUNT = 500;
	public static int SEVERE_THREADS_THRESHOLD_COUNT = 1000;

	private static final Logger s_logger = LogManager.getLogger(ThreadDumpAnalysisOrchestrator.class);
	
	/**
	 * Fixed GC thread counts: the lower limit and a higher warning limit.
	 */
	public static final int GC_THREAD_LIMIT = 50;
	public static final int GC_THREAD_LIMIT_WARNING = 100;
	
	/**
	 * Always returns a non-null result. For a null dump, only the applied single-dump pattern list
	 * is set before returning.
	 */
	public AnalysisResult orchestrate(ThreadDump threadDump, int threadDumpId, TopAnalysisResult topHAnalysisResult, HttpServletRequest request) 
	{
		AnalysisResult result = new AnalysisResult(threadDump, threadDumpId);
		result.setAllAppliedPatterns(Pattern.getAllPatterns(Pattern.Type.SINGLE_DUMP));

		if (threadDump == null)
		{
			return result;
		}
		
		result.setOriginalFileName(threadDump.getFileName());
		
		// Must run first: it stores the thread states that applyTrafficJamCircularDeadLockPattern
		// reads back from the result.
		applyPortfolioPattern(threadDump, result);
		applyCallTreePattern(threadDump, result);
		// The repeating stack traces stored here are read later by buildECPanel.
		applyRSIPattern(threadDump, result);
		applyAllRoadsPattern(threadDump, result);
		applyAtheletPattern(threadDump, result);
		
		// Unlike most steps, this analyzer is given the result at construction instead of
		// returning a value for this class to store.
		findMissingLocks(threadDump, result);
		// Must precede the next call, which hands result.getDeadLocks() to the
		// transitive-dependency analyzer.
		applyDeadlockPattern(threadDump, result);
		List<Node<FThread>> transitiveLocks = applyTrafficJamCircularDeadLockPattern(threadDump, result);
		// Receives the lock trees directly from the previous step rather than through the result.
		applyLeprechaunPattern(threadDump, transitiveLocks, result);
		applyScavengerPattern(threadDump, result);
		applyLengthyStackTracePattern(threadDump, result);
		searchExceptions(threadDump, result);
		findTouchyAPIs(threadDump, result);
		buildECPanel(threadDump, result);
		
		// Runs last; any exception from loading or matching patterns is caught inside, so it
		// cannot abort the analysis already stored.
		buildMyPatterns(threadDump, result, request);
		
		return result;
	}

	
	private void findMissingLocks(ThreadDump threadDump, AnalysisResult result)
	{
		MissingLockFinder missingLockFinder = new MissingLockFinder(result);
		missingLockFinder.analyze(threadDump);
	}
	
	/**
	 * Works across several dumps at once. The dumps go to the decorator's constructor, so analyze
	 * is called with null.
	 */
	public static void embedCPUMem(List<ThreadDump> threadDumps, TopAnalysisResult topHAnalysisResult)
	{
		CPUMemoryDecorator decorator = new CPUMemoryDecorator(threadDumps, topHAnalysisResult);
		decorator.analyze(null);
	}
	
	/**
	 * Copies the four most-used code statistics (line, method, class, package) from the analyzer
	 * onto the result.
	 */
	private void applyExecutionStatsPattern(ThreadDump threadDump, AnalysisResult result) 
	{
		ExecutionStatisticsAnalyzer analyzer = new ExecutionStatisticsAnalyzer();
		analyzer.analyze(threadDump);
		
		result.setMostUsedLOC(analyzer.getMostUsedLOC());
		result.setMostUsedMethod(analyzer.getMostUsedMethod());
		result.setMostUsedClass(analyzer.getMostUsedClass());
		result.setMostUsedPackage(analyzer.getMostUsedPackage());
	}

	/**
	 * Builds a lock-to-BlockerBlocked map using the stored thread states. It then feeds that map
	 * and the stored deadlocks to the transitive analyzer, which produces dependency trees and
	 * circular-deadlock thread lists. Both are stored, and the trees are also returned for the
	 * finalizer step.
	 */
	@SuppressWarnings("unchecked")
	private List<Node<FThread>> applyTrafficJamCircularDeadLockPattern(ThreadDump threadDump, AnalysisResult result) 
	{
		List<SameTypeThreads> threadStates = result.getThreadStates();
		
		BlockedThreadsAnalyzer blockedThreadsanalyzer = new BlockedThreadsAnalyzer();
		blockedThreadsanalyzer.setThreadStates(threadStates);
		Map<Lock, BlockerBlocked> blockedThreadsMap = (Map<Lock, BlockerBlocked>) blockedThreadsanalyzer.analyze(threadDump);
		result.setBlockedThreadsMap(blockedThreadsMap);
		
		BlockedTransitiveDependencyAnalyzer transitiveAnalyzer = new BlockedTransitiveDependencyAnalyzer();
		transitiveAnalyzer.setBlockerMap(blockedThreadsMap);
		transitiveAnalyzer.setDeadlocks(result.getDeadLocks());

		List<Node<FThread>> transitiveLocks = (List<Node<FThread>>) transitiveAnalyzer.analyze(threadDump);
		result.setTransitiveLocks(transitiveLocks);
		
		List<List<FThread>> circularDeadlocks = transitiveAnalyzer.getCircularDeadLocks();
		result.setCircularDeadLocks(circularDeadlocks);

		return transitiveLocks;
	}

	/**
	 * Stores both the GC thread list and the analyzer's per-type GC thread count.
	 */
	private void applyScavengerPattern(ThreadDump threadDump, AnalysisResult result) 
	{
		GCThreadsAnalyzer gcThreadsAnalyzer = new GCThreadsAnalyzer();
		@SuppressWarnings("unchecked")
		List<FThread> gcThreads = (List<FThread>) gcThreadsAnalyzer.analyze(threadDump);
		result.setGCThreads(gcThreads);
		result.setGcThreadTypeCount(gcThreadsAnalyzer.getGcThreadTypeCount());
	}

	/**
	 * Builds two call trees from the same dump, bottom-up and top-down, reusing one local for
	 * both.
	 */
	private void applyCallTreePattern(ThreadDump threadDump, AnalysisResult result) 
	{
		final CallTreeBuilder callTreeBuilder = new CallTreeBuilderBottomUp();
		Node<CallTreeLine> callTree = callTreeBuilder.buildCallTree(threadDump);
		result.setCallTreeBottomUp(callTree);
		
		final CallTreeBuilder callTreeBuilderTopDown = new CallTreeBuilderTopDown();
		callTree = callTreeBuilderTopDown.buildCallTree(threadDump);
		result.setCallTreeTopDown(callTree);
	}

	/**
	 * Like MissingLockFinder, this analyzer also receives the result at construction.
	 */
	private void findTouchyAPIs(ThreadDump threadDump, AnalysisResult result) 
	{
		TouchyAPIFinder touchyAPIFinder = new TouchyAPIFinder(result);
		@SuppressWarnings("unchecked")
		List<TouchyAPIInfo> touchyAPIs = (List<TouchyAPIInfo>) touchyAPIFinder.analyze(threadDump);
		result.setTouchyAPIs(touchyAPIs);
	}

	private void buildECPanel(ThreadDump threadDump, AnalysisResult result)
	{
		// Depends on applyRSIPattern having already stored the repeating stack-trace groups.
		EliminateConquerPanel panel = EliminateConquerPanelBuilder.panelInit(result.getSameStackTraceObjects());
		result.setECPanel(panel);
	}
	
	private void buildMyPatterns(ThreadDump threadDump, AnalysisResult result, HttpServletRequest request) 
	{
		try
		{
			List<StackPattern> stackPatterns = MyPatternDAOFactory.getMyPatternDAO().stackPatterns(request);
			
			// Declared patterns are stored even when null or empty; matching against threads
			// happens only when at least one pattern exists.
			result.setDeclaredPatterns(stackPatterns);
			
			if (stackPatterns == null || stackPatterns.size() == 0)
			{
				return;
			}
			
			
			// Maps each pattern to the threads it matches, together with the range to highlight in
			// each.
			Map<StackPattern, Map<FThread, HighlightRange>> myPatterns = StackSearcher.findMatchingThreads(threadDump.getThreads(), stackPatterns);
			
			result.setMyPatterns(myPatterns);
		}
		catch (Exception e) 
		{
			s_logger.error("Failed to build MyPatterns: " + ExceptionUtil.getDetails(e));
		}
	}
	
	
	/**
	 * Stores thread groups reported for unusually long stack traces.
	 */
	private void applyLengthyStackTracePattern(ThreadDump threadDump, AnalysisResult result) 
	{
		LengthyStackTraceAnalyzer analyzer = new LengthyStackTraceAnalyzer();
		List<SameTypeThreads> lengthyThreads = (List<SameTypeThreads>) analyzer.analyze(threadDump);
		result.setLengthyThreads(lengthyThreads);
	}

	private void applyDeadlockPattern(ThreadDump threadDump, AnalysisResult result) 
	{
		DeadLockAnalyzer deadLockAnalyzer = new DeadLockAnalyzer();
		List<BlockerBlocked> deadLocks = (List<BlockerBlocked>) deadLockAnalyzer.analyze(threadDump);
		result.setDeadLocks(deadLocks);
	}

	/**
	 * Uses the transitive lock trees to find trees rooted at a blocked finalizer, and also stores
	 * the analyzer's separate nomad-finalizer finding.
	 */
	private void applyLeprechaunPattern(ThreadDump threadDump, List<Node<FThread>> transitiveLocks, AnalysisResult result) 
	{
		LeprechaunTrapAnalyzer blockedFinalizerAnalyzer = new LeprechaunTrapAnalyzer();
		blockedFinalizerAnalyzer.setTransitiveLocks(transitiveLocks);
		List<Node<FThread>> blockedFinalizerRootNodes = (List<Node<FThread>>) blockedFinalizerAnalyzer.analyze(threadDump);
		result.setBlockedFinalizerRootNodes(blockedFinalizerRootNodes);
		result.setNomadFinalizer(blockedFinalizerAnalyzer.getNomadFinalizer());
	}

	/**
	 * When the dump carries top statistics, the athlete pattern is removed from the result and
	 * nothing is computed. Otherwise this stores runnable application threads, runnable JVM
	 * threads, CPU-consuming methods and deep-recursion threads.
	 */
	private void applyAtheletPattern(ThreadDump threadDump, AnalysisResult result)
	{
		if (threadDump.isTopStatsPresent())
		{
			result.removePattern(Pattern.ATHLETE);
			return;
		}
		
		final RealRunnableAnalyzer realRunnableAnalyzer = new RealRunnableAnalyzer();
		
		@SuppressWarnings("unchecked")
		final List<FThread> realRunnableThreads = (List<FThread>) realRunnableAnalyzer.analyze(threadDump);
		
		result.setRealRunnableAppThreads(realRunnableThreads);
		result.setRealRunnableJVMThreads(realRunnableAnalyzer.getRealRunnableJVMThreads());
		result.setCPUConsumingMethods(realRunnableAnalyzer.getCPUConsumingMethods());
		result.setDeepRecursionThreads(realRunnableAnalyzer.getDeepRecursionThreads());
	}
	
	/**
	 * Stores threads grouped by shared top method.
	 */
	private void applyAllRoadsPattern(ThreadDump threadDump, AnalysisResult result)
	{
		final TopMethodsAnalyzer topMethodsAnalyzer = new TopMethodsAnalyzer();
		@SuppressWarnings("unchecked")
		final List<SameTypeThreads> sameMethodThreads = (List<SameTypeThreads>) topMethodsAnalyzer.analyze(threadDump);
		
		result.setSameMethodThreads(sameMethodThreads);
	}
	
	
	/**
	 * Public so callers can compute repeating stack traces without the full orchestration.
	 */
	public void applyRSIPattern(ThreadDump threadDump, AnalysisResult result)
	{
		 final RepeatingStackTraceAnalyzer sameStackAnalyzer = new RepeatingStackTraceAnalyzer();
		 @SuppressWarnings("unchecked")
		 final List<RepeatingStackTraceThreads> sameStackTraceObjects = (List<RepeatingStackTraceThreads>) sameStackAnalyzer.analyze(threadDump);
		 
		 result.setSameStackTraceObjects(sameStackTraceObjects);
	}
	
	/**
	 * Static so thread states can be computed and stored without an orchestrator instance. The
	 * list is both set on the result and returned.
	 */
	public static List<SameTypeThreads> analyzeThreadsState(ThreadDump threadDump, AnalysisResult result)
	{
		final FastThreadAnalyzer analyzer = new ThreadStatesAnalyzer();
		@SuppressWarnings("unchecked")
		final List<SameTypeThreads> threadStates = (List<SameTypeThreads>) analyzer.analyze(threadDump);
		 
		result.setThreadStates(threadStates);
		return threadStates;
	}
	
	/**
	 * Fills six thread groupings on the result: states, priorities, daemon flag, thread group,
	 * WebLogic states and platform/virtual type. It returns the states list computed by
	 * analyzeThreadsState.
	 */
	public List<SameTypeThreads> applyPortfolioPattern(ThreadDump threadDump, AnalysisResult result)
	{
		final List<SameTypeThreads> threadStates = analyzeThreadsState(threadDump, result);
		 
		final ThreadPriorityAnalyzer priorityAnalyzer = new ThreadPriorityAnalyzer();
		@SuppressWarnings("unchecked")
		final List<SameTypeThreads> threadPriorities = (List<SameTypeThreads>) priorityAnalyzer.analyze(threadDump);
		result.setThreadPriorities(threadPriorities);

		final ThreadDaemonAnalyzer daemonAnalyzer = new ThreadDaemonAnalyzer();
		@SuppressWarnings("unchecked")
		final List<SameTypeThreads> threadsDaemonStatus = (List<SameTypeThreads>) daemonAnalyzer.analyze(threadDump);
		result.setThreadsDaemonStatus(threadsDaemonStatus);

		final ThreadGroupAnalyzer nameAnalyzer = new ThreadGroupAnalyzer();
		@SuppressWarnings("unchecked")
		final List<SameTypeThreads> threadsGroups = (List<SameTypeThreads>) nameAnalyzer.analyze(threadDump);
		result.setThreadGroups(threadsGroups);

		final WeblogicThreadStatesAnalyzer weblogicThreadStatesAnalyzer = new WeblogicThreadStatesAnalyzer();
		@SuppressWarnings("unchecked")
		final List<SameTypeThreads> weblogicThreadStates = (List<SameTypeThreads>) weblogicThreadStatesAnalyzer.analyze(threadDump);
		result.setWeblogicThreadStates(weblogicThreadStates);

		final ThreadTypeAnalyzer threadTypeAnalyzer = new ThreadTypeAnalyzer();
		@SuppressWarnings("unchecked")
		final List<SameTypeThreads> platformVirtualThreads = (List<SameTypeThreads>) threadTypeAnalyzer.analyze(threadDump);
		// The virtual-thread flag is set only when the type analyzer returns exactly two groups;
		// with one group this method leaves it untouched.
		result.setPlatformVirtualThreads(platformVirtualThreads);
		// Both platform and virtual thread groups present
		if (platformVirtualThreads.size() == 2)
		{
			result.setVirtualThreads(true);
		}
		
		
		return threadStates;
	}
	
	/**
	 * Stores a map from each thread the exception analyzer reports to its ExceptionCode.
	 */
	public void searchExceptions(ThreadDump threadDump, AnalysisResult result)
	{
		 final ExceptionAnalyzer analyzer = new ExceptionAnalyzer();
		 final Map<FThread, ExceptionCode> problemCodeThreads = (Map<FThread, ExceptionCode>) analyzer.analyze(threadDump);
		 
		 result.setExceptionThreads(problemCodeThreads);
	}

}
