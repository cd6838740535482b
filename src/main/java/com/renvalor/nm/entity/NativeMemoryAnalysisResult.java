/*
 * Carries the outcome of one native-memory analysis as a plain mutable bean with no logic of its
 * own: each field stays null until its setter is called, and each getter returns the stored
 * reference unchanged.
 */
package com.renvalor.nm.entity;

import java.util.List;

/**
 * What NativeMemoryAnalysisOrchestrator makes of a parsed NMT input: the summary and regions of
 * the newest snapshot, the trends across snapshots, the over- and under-allocated regions, the
 * labels of growing regions (problemStatements) and the ids/links of the report.
 */
public class NativeMemoryAnalysisResult {

	private NativeMemorySummary summary;
	private NativeMemoryRegions regions;
	private NativeMemoryRegionTrends trends;
	/**
	 * The over- and under-allocated lists share one element type, so only the field that holds a
	 * list tells the two kinds apart.
	 */
	private List<NativeMemoryRegionsProblems> memoryOverallocated;
	private List<NativeMemoryRegionsProblems> memoryUnderallocated;
	private List<String> problemStatements;
	/**
	 * The three report fields are plain strings, and nothing here checks their form, so a null or
	 * empty value passes through as given.
	 */
	private String responseId;
	private String webReport;
	private String graphURL;

	public NativeMemorySummary getSummary() {
		return summary;
	}

	public void setSummary(NativeMemorySummary summary) {
		this.summary = summary;
	}

	public NativeMemoryRegions getRegions() {
		return regions;
	}

	public void setRegions(NativeMemoryRegions regions) {
		this.regions = regions;
	}

	public NativeMemoryRegionTrends getTrends() {
		return trends;
	}

	public void setTrends(NativeMemoryRegionTrends trends) {
		this.trends = trends;
	}

	public List<NativeMemoryRegionsProblems> getMemoryOverallocated() {
		return memoryOverallocated;
	}

	/**
	 * The caller's list is stored itself rather than copied, so later changes to it show through
	 * getMemoryOverallocated, and the same holds for the other list setters.
	 */
	public void setMemoryOverallocated(List<NativeMemoryRegionsProblems> memoryOverallocated) {
		this.memoryOverallocated = memoryOverallocated;
	}

	public List<NativeMemoryRegionsProblems> getMemoryUnderallocated() {
		return memoryUnderallocated;
	}

	public void setMemoryUnderallocated(List<NativeMemoryRegionsProblems> memoryUnderallocated) {
		this.memoryUnderallocated = memoryUnderallocated;
	}

	public List<String> getProblemStatements() {
		return problemStatements;
	}

	public void setProblemStatements(List<String> problemStatements) {
		this.problemStatements = problemStatements;
	}

	public String getResponseId() {
		return responseId;
	}

	public void setResponseId(String responseId) {
		this.responseId = responseId;
	}

	public String getWebReport() {
		return webReport;
	}

	public void setWebReport(String webReport) {
		this.webReport = webReport;
	}

	public String getGraphURL() {
		return graphURL;
	}

	public void setGraphURL(String graphURL) {
		this.graphURL = graphURL;
	}
}
