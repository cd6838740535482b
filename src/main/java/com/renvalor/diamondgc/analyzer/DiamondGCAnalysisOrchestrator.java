/*
 * Runs a fixed sequence of analyzers over one GC log and gathers their outputs into a single
 * GCAnalysisResult. The log is time-filtered first and heap stats are computed next. Later
 * analyzers receive earlier outputs through setters or through the partly built result, so
 * reordering the steps changes what each one sees. Collector-specific computers then replace the
 * phase, pause and concurrent stats for G1, Shenandoah, ZGC and CMS logs. The long-pause, GC-cause
 * and duration steps run last, over those final stats.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.AcuteMemoryLeakStats;
import com.renvalor.diamondgc.entity.ConsecutiveFullGCStats;
import com.renvalor.diamondgc.entity.ConsecutiveGCEvent;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCSubTypeStats;
import com.renvalor.diamondgc.entity.GCTimeStats;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.OverAllocatedMemoryStats;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.filter.TimeFilter;
import com.renvalor.diamondgc.solution.DiamondSolutionProvider;
import com.renvalor.diamondgc.solution.FrequentFullGCSolutionProvider;
import com.renvalor.entity.GCThreshold;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class DiamondGCAnalysisOrchestrator {
	/**
	 * the main method which orchestrates the whole Diamond GC analysis
	 * 
	 * @param gcLog
	 * @param originalFileName
	 * @param threshold
	 * @param tfInput
	 * @param request
	 * @return the analysis result, or null when the log has no GC events
	 */
	public GCAnalysisResult orchestrate(GCLog gcLog, String originalFileName, GCThreshold threshold, TimeFilterInput tfInput, HttpServletRequest request) {

		// This check sees the log before time filtering is applied.
		if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
			return null;
		}

		// The filtered log replaces the parameter, so every later analyzer and the stored result
		// use only the events inside the time window.
		gcLog = TimeFilter.filter(gcLog, tfInput); // filter the gclog and accordingly modify the gc log.
		GCAnalysisResult result = new GCAnalysisResult();
		result.setGcLog(gcLog);
		result.setOriginalFileName(originalFileName);
		/* Heap Stats starts here */
		HeapStatsComputer computer = new HeapStatsComputer();
		// Heap stats must come first, because later steps attach their outputs to this
		// JVMHeapStats and its GCStats.
		result.setJVMHeapStats((JVMHeapStats) computer.analyze(gcLog, request));

		ConsecutiveFullGCAnalyzer repeatedFullGCAnalyzer = new ConsecutiveFullGCAnalyzer();
		ConsecutiveFullGCStats consecutiveFullGCStats = (ConsecutiveFullGCStats) repeatedFullGCAnalyzer.analyze(gcLog, request);
		result.setConsecutiveFullGCStats(consecutiveFullGCStats);

		FrequentFullGCAnalyzer frequentFullGCAnalyzer = new FrequentFullGCAnalyzer();
		Boolean isFrequentFullGC = (Boolean) frequentFullGCAnalyzer.analyze(gcLog, request);
		result.setIsFrequentFullGC(isFrequentFullGC);

		// The condition unboxes isFrequentFullGC, so the analyzer must return a non-null Boolean.
		// Solutions are produced only for frequent full GCs with no consecutive full-GC run, and
		// otherwise the solution field stays null.
		if (isFrequentFullGC && !isRepeatedFullGCHappening(consecutiveFullGCStats.getConsecutiveGCEvents())) {
			FrequentFullGCSolutionProvider sp = new FrequentFullGCSolutionProvider();
			List<DiamondSolutionProvider.Solution> frequentFullGCSolution = sp.solution(gcLog);
			result.setFrequentFullGCSolution(frequentFullGCSolution);
		}

		MemoryLeakAnalyzer memoryLeakAnalyzer = new MemoryLeakAnalyzer();
		memoryLeakAnalyzer.setConsecutiveFullGCStats(consecutiveFullGCStats);
		memoryLeakAnalyzer.setHeapStats(result.getJVMHeapStats());
		result.setIsMemoryLeak((Boolean) memoryLeakAnalyzer.analyze(gcLog, request));

		MemoryLeakMetaSpaceAnalyzer memoryLeakMetaSpaceAnalyzer = new MemoryLeakMetaSpaceAnalyzer();
		memoryLeakMetaSpaceAnalyzer.setConsecutiveFullGCStats(consecutiveFullGCStats);
		memoryLeakMetaSpaceAnalyzer.setHeapStats(result.getJVMHeapStats());
		// The heap leak verdict from the step above is passed in, so this step must stay after
		// setIsMemoryLeak.
		memoryLeakMetaSpaceAnalyzer.setIsHeapMemoryLeak(result.isMemoryLeak());
		result.setIsMetaSpaceMemoryLeak((Boolean) memoryLeakMetaSpaceAnalyzer.analyze(gcLog, request));

		// computing Over Allocated Memory
		OverAllocatedMemoryDetector overAllocatedMemoryDetector = new OverAllocatedMemoryDetector();
		// The detector gets the result object as filled so far, so it can see heap, full-GC and
		// leak outputs but not the time or collector stats set below.
		overAllocatedMemoryDetector.setResult(result);
		OverAllocatedMemoryStats oamStats = (OverAllocatedMemoryStats) overAllocatedMemoryDetector.analyze(gcLog, request);
		result.setOverAllocatedMemoryStats(oamStats);

		// computing Acute Memory Leak
		AcuteMemoryLeakDetector acuteMemoryLeakDetector = new AcuteMemoryLeakDetector();
		acuteMemoryLeakDetector.setResult(result);
		result.setAmlStats((AcuteMemoryLeakStats) acuteMemoryLeakDetector.analyze(gcLog, request));

		TimeAnalyzer timeAnalyzer = new TimeAnalyzer();
		timeAnalyzer.analyze(gcLog, request);
		result.setRealTimeHigherThanUserAndSystem(timeAnalyzer.getRealTimeHigherThanUserAndSystem());
		result.setSysTimeHigherThanUser(timeAnalyzer.getSysTimeHigherThanUser());
		result.getJVMHeapStats().setCpuTimeStats(timeAnalyzer.getCpuTimeStats());

		// Multi-line Java 9 G1 logs are excluded here and handled by the later Java 9 block, so a
		// G1 log goes through exactly one of the two G1 paths.
		if (gcLog.isG1GCLog() && !gcLog.isJava9MultiLineGCLog()) {
			G1GCStatsComputer g1StatsComputer = new G1GCStatsComputer();
			Map<GCEventSubType, GCSubTypeStats> g1GCSubtypesStats = (Map) g1StatsComputer.analyze(gcLog, request);
			result.getJVMHeapStats().setGcSubTypesStats(g1GCSubtypesStats);
			result.getJVMHeapStats().setTotalGCSubTypeStats(g1StatsComputer.getTotalStats());

			// These setters replace whatever pause and concurrent stats the GCStats held before.
			result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(g1StatsComputer.getPauseGCTimeStats());
			result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(g1StatsComputer.getConcurrentGCTimeStats());
		}

		// The collector checks are independent ifs. If a log reported more than one collector, the
		// last matching block's stats would win.
		if (gcLog.isShenandoahGCLog()) {
			ShenandoahStatsComputer shenandoahStatsComputer = new ShenandoahStatsComputer();
			shenandoahStatsComputer.analyze(gcLog, request);
			result.getJVMHeapStats().setPhasesStats(shenandoahStatsComputer.getPhasesStats());
			result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(shenandoahStatsComputer.getPauseGCTimeStats());
			result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(shenandoahStatsComputer.getConcurrentGCTimeStats());
			// The pause graphs are rebuilt after the Shenandoah stats are set, so that they use
			// those stats.
			HeapStatsComputer.determinGCDurationPauseGraphs(gcLog, result.getJVMHeapStats());
		}

		if (gcLog.isZGCLog()) {
			ZStatsComputer zStatsComputer = new ZStatsComputer();
			zStatsComputer.analyze(gcLog,request);
			result.getJVMHeapStats().setPhasesStats(zStatsComputer.getPhasesStats());
			result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(zStatsComputer.getPauseGCTimeStats());
			result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(zStatsComputer.getConcurrentGCTimeStats());
		}
		
		if(gcLog.isCMSGCLog())
		{
			CMSGCStatsComputer CMSGCstatsComputer = new CMSGCStatsComputer();
			CMSGCstatsComputer.analyze(gcLog, request);
			result.getJVMHeapStats().setPhasesStats(CMSGCstatsComputer.getPhasesStats());
			result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(CMSGCstatsComputer.getPauseGCTimeStats());
			result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(CMSGCstatsComputer.getConcurrentGCTimeStats());
		}
		
		if(gcLog.isJava9MultiLineGCLog() && gcLog.isG1GCLog()) 
		{
			Java9G1GCStatsComputer java9G1GCStatsComputer = new Java9G1GCStatsComputer();
			java9G1GCStatsComputer.analyze(gcLog, request);
			
			result.getJVMHeapStats().setPhasesStats(java9G1GCStatsComputer.getPhasesStats());
			result.getJVMHeapStats().getGCStats().setPauseGCTimeStats(java9G1GCStatsComputer.getPauseGCTimeStats());
			result.getJVMHeapStats().getGCStats().setConcurrentGCTimeStats(java9G1GCStatsComputer.getConcurrentGCTimeStats());
		}

		// Android event stats are computed for every log, whatever its collector.
		AndroidStatsComputer androidStatsComputer = new AndroidStatsComputer();
		Map<String, GCTimeStats> androidEventsStats = (Map) androidStatsComputer.analyze(gcLog, request);
		result.getJVMHeapStats().setAndroidEventsStats(androidEventsStats);

		// Long pauses are found from the GCStats only after the collector-specific blocks have
		// updated them, and are judged against the caller's threshold.
		LongPauseAnalyzer longPauseAnalyzer = new LongPauseAnalyzer(request);
		longPauseAnalyzer.setGCStats(result.getJVMHeapStats().getGCStats());
		longPauseAnalyzer.setThreshold(threshold);
		List<Float> longPauses = (List) longPauseAnalyzer.analyze(gcLog, request);

		if (result.getJVMHeapStats() != null && result.getJVMHeapStats().getGCStats() != null) {
			result.getJVMHeapStats().getGCStats().setLongPauses(longPauses);
		}
		
		GCCauseStatsAnalyzer gcCauseStatsAnalyzer = new GCCauseStatsAnalyzer();
		gcCauseStatsAnalyzer.setGCStats(result.getJVMHeapStats().getGCStats());
		result.setGcCauseStats((List) gcCauseStatsAnalyzer.analyze(gcLog, request));
		// Recommendations are appended to the result's list, and a null or empty list is ignored.
		result.addGCCauseRecommendations(gcCauseStatsAnalyzer.getRecommendations());
		
		// The duration summary runs last, over the heap stats after all the steps above have
		// filled them.
		GCDurationAnalyzer.computeGCDurationSummary(result.getJVMHeapStats(), gcLog);

		return result;
	}

	/**
	 * Returns true for any non-empty list. A null or empty list gives false, which lets the
	 * frequent-full-GC solution be produced.
	 */
	protected boolean isRepeatedFullGCHappening(List<ConsecutiveGCEvent> repeatedFullGCEvents) {
		if (repeatedFullGCEvents == null || repeatedFullGCEvents.size() == 0) {
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}
}
