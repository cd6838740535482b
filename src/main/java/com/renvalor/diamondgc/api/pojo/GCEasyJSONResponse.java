/*
 * Carries the result of one GC log analysis as a bean for JSON output, on top of what
 * BaseJSONResponse holds. It covers problems and warnings with their tags, heap size, statistics,
 * KPI, duration summary, GC causes, tuning tips, throughput, chart URLs, runtime, allocation stall
 * and the parser type used. Each field is a plain get/set pair with no default, so every field is
 * null until set.
 */
package com.renvalor.diamondgc.api.pojo;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.framework.api.BaseJSONResponse;

import java.util.List;
import java.util.Set;

public class GCEasyJSONResponse extends BaseJSONResponse {
	/**
	 * A Boolean wrapper rather than boolean, so "not set" stays distinct from false.
	 */
	private Boolean isProblem;
	/**
	 * fatals is a list of messages while fatalTags is a set, so a tag shared by several messages
	 * appears once.
	 */
	private List<String> fatals;
	private Set<String> fatalTags;
	/**
	 * Same list and set split as fatals and fatalTags.
	 */
	private List<String> problem;
	private Set<String> problemTags;
	private List<String> warnings;
	private JVMHeapSize jvmHeapSize;
	private GCStatistics gcStatistics;
	private KPI gcKPI;
	private GCDurationSummary gcDurationSummary;
	private List<GCCause> gcCauses;
	private String commandLineFlags;
	private List<String> heapTuningTips;
	private List<Recommendation> tipsToReduceGCTime;
	/**
	 * Float wrapper, so an absent throughput is null rather than 0.
	 */
	private Float throughputPercentage;
	/**
	 * Same Graphs type that GraphAPIJFreeChartResponseBuilder.buildGraphs returns, whose URL
	 * fields may each be null.
	 */
	private Graphs graphs;
	/**
	 * Fully qualified because the simple name Runtime would resolve to java.lang.Runtime.
	 */
	private com.renvalor.framework.entity.Runtime runtime;
	private AllocationStall allocationStall;
	private GCParserType parserType;
	
	public AllocationStall getAllocationStall() {
		return allocationStall;
	}
	public void setAllocationStall(AllocationStall allocationStall) {
		this.allocationStall = allocationStall;
	}
	public Graphs getGraphs() {
		return graphs;
	}
	public void setGraphs(Graphs graphs) {
		this.graphs = graphs;
	}
	public JVMHeapSize getJvmHeapSize() {
		return jvmHeapSize;
	}
	public void setJvmHeapSize(JVMHeapSize jvmHeapSize) {
		this.jvmHeapSize = jvmHeapSize;
	}
	public GCStatistics getGcStatistics() {
		return gcStatistics;
	}
	public void setGcStatistics(GCStatistics gcStatistics) {
		this.gcStatistics = gcStatistics;
	}
	public GCDurationSummary getGcDurationSummary() {
		return gcDurationSummary;
	}
	public void setGcDurationSummary(GCDurationSummary gcDurationSummary) {
		this.gcDurationSummary = gcDurationSummary;
	}
	public List<GCCause> getGcCauses() {
		return gcCauses;
	}
	public void setGcCauses(List<GCCause> gcCauses) {
		this.gcCauses = gcCauses;
	}
	public String getCommandLineFlags() {
		return commandLineFlags;
	}
	public void setCommandLineFlags(String commandLineFlags) {
		this.commandLineFlags = commandLineFlags;
	}
	/**
	 * The "is" getter prefix applies only to primitive boolean, so this Boolean wrapper uses
	 * getIsProblem, and the bean property is named isProblem.
	 */
	public Boolean getIsProblem() {
		return isProblem;
	}
	public void setIsProblem(Boolean isProblem) {
		this.isProblem = isProblem;
	}
	public List<String> getProblem() {
		return problem;
	}
	public void setProblem(List<String> problem) {
		this.problem = problem;
	}
	public List<String> getHeapTuningTips() {
		return heapTuningTips;
	}
	public void setHeapTuningTips(List<String> heapTuningTips) {
		this.heapTuningTips = heapTuningTips;
	}
	public List<Recommendation> getTipsToReduceGCTime() {
		return tipsToReduceGCTime;
	}
	public void setTipsToReduceGCTime(List<Recommendation> tipsToReduceGCTime) {
		this.tipsToReduceGCTime = tipsToReduceGCTime;
	}
	public Float getThroughputPercentage() {
		return throughputPercentage;
	}
	public void setThroughputPercentage(Float throughputPercentage) {
		this.throughputPercentage = throughputPercentage;
	}
	public KPI getGcKPI() {
		return gcKPI;
	}
	public void setGcKPI(KPI gcKPI) {
		this.gcKPI = gcKPI;
	}
	public GCParserType getParserType() {
		return parserType;
	}
	public void setParserType(GCParserType parserType) {
		this.parserType = parserType;
	}
	public List<String> getWarnings() {
		return warnings;
	}
	public void setWarnings(List<String> warnings) {
		this.warnings = warnings;
	}
	public List<String> getFatals() {
		return fatals;
	}
	public void setFatals(List<String> fatals) {
		this.fatals = fatals;
	}
	public Set<String> getFatalTags() {
		return fatalTags;
	}
	public void setFatalTags(Set<String> fatalTags) {
		this.fatalTags = fatalTags;
	}
	public Set<String> getProblemTags() {
		return problemTags;
	}
	public void setProblemTags(Set<String> problemTags) {
		this.problemTags = problemTags;
	}
	public com.renvalor.framework.entity.Runtime getRuntime() {
		return runtime;
	}
	public void setRuntime(com.renvalor.framework.entity.Runtime runtime) {
		this.runtime = runtime;
	}
	
}
