/*
 * Mutable bean with one getter and setter per field and no logic of its own: the sender fills it
 * and the reader takes its parts back out. Every field starts null and stays so unless set, so a
 * reader must allow for absent lists, regions, trends and links. trendsIncreasing holds plain
 * strings, while memoryOverallocated, regions and trends carry this package's native memory types.
 */
package com.renvalor.nm.entity;

import java.util.List;

/**
 * JSON answer of the GC REST API for an NMT input (GCAPIServlet.buildResponseNMTReport), read back
 * by ReportBuilder.doNMTAnalysis.
 */
public class NMTReportResponse {

	private List<String> trendsIncreasing;
	private List<NativeMemoryRegionsProblems> memoryOverallocated;
	private NativeMemoryRegions regions;
	private NativeMemoryRegionTrends trends;
	private String responseId;
	private String webReport;
	private String graphURL;

	public List<String> getTrendsIncreasing() {
		return trendsIncreasing;
	}

	public void setTrendsIncreasing(List<String> trendsIncreasing) {
		this.trendsIncreasing = trendsIncreasing;
	}

	public List<NativeMemoryRegionsProblems> getMemoryOverallocated() {
		return memoryOverallocated;
	}

	public void setMemoryOverallocated(List<NativeMemoryRegionsProblems> memoryOverallocated) {
		this.memoryOverallocated = memoryOverallocated;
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
