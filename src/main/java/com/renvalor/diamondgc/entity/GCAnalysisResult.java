/*
 * Mutable result object for one analysed GC log, filled through setters and read back through
 * getters. The analysed GCLog it holds drives two methods: shedFat clears its event list, and
 * getRuntime picks .NET or Java from its parser type. The three recommendation and problem lists
 * start empty so items can be appended without null checks, but their setters can replace them
 * with null.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.solution.DiamondSolutionProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity to hold the results of GC Analysis for each log analyzed
 */
public class GCAnalysisResult {
	/**
	 * When null, shedFat does nothing and getRuntime falls back to JAVA.
	 */
	private GCLog gcLog;
	private ConsecutiveFullGCStats consecutiveFullGCStats;
	private AcuteMemoryLeakStats amlStats;
	private OverAllocatedMemoryStats overAllocatedMemoryStats;
	/**
	 * Boxed, so it stays null until setIsFrequentFullGC is called.
	 */
	private Boolean isFrequentFullGC;
	private JVMHeapStats jvmHeapStats;
	private List<DiamondSolutionProvider.Solution> frequentFullGCSolution;
	private String orignalFileName;
	private String archivedfilePath;
	/**
	 * Primitive, so it defaults to false; setIsMemoryLeak takes a Boolean, and passing null throws
	 * NullPointerException on unboxing.
	 */
	private boolean isMemoryLeak;
	private boolean isMetaSpaceMemoryLeak;
	private List<GCEvent> realTimeHigherThanUserAndSystem;
	private List<GCEvent> sysTimeHigherThanUser;
	private List<GCCauseDisplayData> gcCauseStats;
	/**
	 * Starts empty so that addGCCauseRecommendations can append directly; after
	 * setGCCauseRecommendations(null), that append would throw NullPointerException.
	 */
	private List<Recommendation> gcCauseRecommendations = new ArrayList<>();
	private List<Recommendation> jvmHeapSizeRecommendations = new ArrayList<>();
	private List<GCProblemType> gcProblems = new ArrayList<>();
	
	/**
	 * This method is used to shed some huge weight from analysis result. 
	 */
	public void shedFat(){
		// Any exception is swallowed, including the NullPointerException raised when gcLog is
		// unset, so calling this before setGcLog has no effect.
		try {
			gcLog.setGcEvents(null);
		} catch (Exception e) {
		}
	}
	
	/**
	 * A null or empty argument is ignored; otherwise items are appended after the existing ones,
	 * and duplicates are kept.
	 */
	public void addGCCauseRecommendations(List<Recommendation> newRecommendations){
		if (newRecommendations == null || newRecommendations.size() == 0) {
			return;
		}
		gcCauseRecommendations.addAll(newRecommendations);
	}
	
	/**
	 * Same rules as addGCCauseRecommendations, applied to the heap size list.
	 */
	public void addJVMHeapSizeRecommendations(List<Recommendation> newRecommendations){
		if (newRecommendations == null || newRecommendations.size() == 0) {
			return; 
		}
		jvmHeapSizeRecommendations.addAll(newRecommendations);
	}
	
	public List<DiamondSolutionProvider.Solution> getFrequentFullGCSolution() {
		return frequentFullGCSolution;
	}
	
	public void setFrequentFullGCSolution(List<DiamondSolutionProvider.Solution> frequentFullGCSolution) {
		this.frequentFullGCSolution = frequentFullGCSolution;
	}
	
	public GCLog getGcLog() {
		return gcLog;
	}

	public void setGcLog(GCLog gcLog) {
		this.gcLog = gcLog;
	}

	public JVMHeapStats getJVMHeapStats() {
		return jvmHeapStats;
	}

	public void setJVMHeapStats(JVMHeapStats jvmHeapStats) {
		this.jvmHeapStats = jvmHeapStats;
	}

	public ConsecutiveFullGCStats getConsecutiveFullGCStats() {
		return consecutiveFullGCStats;
	}

	public void setConsecutiveFullGCStats(ConsecutiveFullGCStats consecutiveFullGCStats) {
		this.consecutiveFullGCStats = consecutiveFullGCStats;
	}

	public Boolean getIsFrequentFullGC() {
		return isFrequentFullGC;
	}

	public void setIsFrequentFullGC(Boolean isFrequentFullGC) {
		this.isFrequentFullGC = isFrequentFullGC;
	}

	public String getOrignalFileName() {
		return orignalFileName;
	}

	/**
	 * The setter and getter for this field are spelled differently (setOriginalFileName and
	 * getOrignalFileName), so search for both when renaming.
	 */
	public void setOriginalFileName(String orignalFileName) {
		this.orignalFileName = orignalFileName;
	}

	public String getArchivedfilePath() {
		return archivedfilePath;
	}

	public void setArchivedfilePath(String archivedfilePath) {
		this.archivedfilePath = archivedfilePath;
	}

	public boolean isMemoryLeak() {
		return isMemoryLeak;
	}

	public void setIsMemoryLeak(Boolean isMemoryLeak) {
		this.isMemoryLeak = isMemoryLeak;
	}

	public List<GCEvent> getRealTimeHigherThanUserAndSystem() {
		return realTimeHigherThanUserAndSystem;
	}

	public void setRealTimeHigherThanUserAndSystem(List<GCEvent> realTimeHigherThanUserAndSystem) {
		this.realTimeHigherThanUserAndSystem = realTimeHigherThanUserAndSystem;
	}



	public List<GCEvent> getSysTimeHigherThanUser() {
		return sysTimeHigherThanUser;
	}

	public void setSysTimeHigherThanUser(List<GCEvent> sysTimeHigherThanUser) {
		this.sysTimeHigherThanUser = sysTimeHigherThanUser;
	}

	public List<GCCauseDisplayData> getGcCauseStats() {
		return gcCauseStats;
	}

	public void setGcCauseStats(List<GCCauseDisplayData> gcCauseStats) {
		this.gcCauseStats = gcCauseStats;
	}

	
	/**
	 * Returns the stored list itself, so changes the caller makes to it show up in this result.
	 */
	public List<Recommendation> getGCCauseRecommendations() {
		return gcCauseRecommendations;
	}


	public void setGCCauseRecommendations(List<Recommendation> recommendations) {
		this.gcCauseRecommendations = recommendations;
	}

	public List<Recommendation> getJvmHeapSizeRecommendations() {
		return jvmHeapSizeRecommendations;
	}


	public void setJvmHeapSizeRecommendations(List<Recommendation> jvmHeapSizeRecommendations) {
		this.jvmHeapSizeRecommendations = jvmHeapSizeRecommendations;
	}

	public AcuteMemoryLeakStats getAmlStats() {
		return amlStats;
	}

	public void setAmlStats(AcuteMemoryLeakStats amlStats) {
		this.amlStats = amlStats;
	}


	public boolean isMetaSpaceMemoryLeak() {
		return isMetaSpaceMemoryLeak;
	}

	public void setIsMetaSpaceMemoryLeak(boolean isMetaSpaceMemoryLeak) {
		this.isMetaSpaceMemoryLeak = isMetaSpaceMemoryLeak;
	}

	public OverAllocatedMemoryStats getOverAllocatedMemoryStats() {
		return overAllocatedMemoryStats;
	}

	public void setOverAllocatedMemoryStats(OverAllocatedMemoryStats overAllocatedMemoryStats) {
		this.overAllocatedMemoryStats = overAllocatedMemoryStats;
	}

	public List<GCProblemType> getGCProblems() {
		return gcProblems;
	}

	public void setGCProblems(List<GCProblemType> gcProblems) {
		this.gcProblems = gcProblems;
	}

	/**
	 * The runtime whose GC the log shows: .NET for logs of the .NET parser, Java otherwise.
	 */
	public com.renvalor.framework.entity.Runtime getRuntime() {
		// Only the DotNetGCParser type yields DOT_NET; a null log or any other parser type yields
		// JAVA.
		if (gcLog != null && gcLog.getParserType() == com.renvalor.diamondgc.parser.GCParserType.DotNetGCParser) {
			return com.renvalor.framework.entity.Runtime.DOT_NET;
		}
		return com.renvalor.framework.entity.Runtime.JAVA;
	}

	/**
	 * Delegates to getRuntime, so both methods always return the same value.
	 */
	public com.renvalor.framework.entity.Runtime getRuntimeType() {
		return getRuntime();
	}
}
