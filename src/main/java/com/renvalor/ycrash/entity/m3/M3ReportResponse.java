/*
 * Carries the parts of a report back to its caller: three maps from a name to a list of strings, a
 * list of response-time entries, seven prebuilt JSON strings and a problem count. The
 * three-argument constructor fills only the maps. Everything else stays null, or 0 for the count,
 * until its setter runs. No field is computed from another, so whoever fills the object must keep
 * the count and JSON strings consistent with the maps.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.List;
import java.util.Map;

public class M3ReportResponse {
	
	private Map<String,List<String>> gcMetrics;
	private Map<String,List<String>> tdMetrics;
	private Map<String, List<String>> topMetrics;
	private List<ResponseTimeMetrics> rtMetrics;
	private String GCThroughputJSON;
	private String GCPauseTimeJSON;
	private String GCCreationRateJSON;
	private String TDJSON;
	private String CPUJSON;
	private String memoryJSON;
	private String rtJSON;
	/**
	 * Not derived from the maps; it stays 0 unless setProblemsCount is called.
	 */
	private int problemsCount;
	
	/**
	 * Leaves every field null and problemsCount at 0, for callers that build the object entirely
	 * through setters.
	 */
	public M3ReportResponse() {
	}

	
	/**
	 * Stores the three given map references as they are, so later changes to those maps show
	 * through the getters.
	 */
	public M3ReportResponse(Map<String, List<String>> gcMetrics, Map<String, List<String>> tdMetrics,Map<String, List<String>> topMetrics ) {
		super();
		this.gcMetrics = gcMetrics;
		this.tdMetrics = tdMetrics;
		this.topMetrics = topMetrics;
	}



	public Map<String, List<String>> getGcMetrics() {
		return gcMetrics;
	}



	public void setGcMetrics(Map<String, List<String>> gcMetrics) {
		this.gcMetrics = gcMetrics;
	}

	
	public Map<String, List<String>> getTopMetrics() {
		return topMetrics;
	}



	public void setTopMetrics(Map<String, List<String>> topMetrics) {
		this.topMetrics = topMetrics;
	}



	public Map<String, List<String>> getTdMetrics() {
		return tdMetrics;
	}



	public void setTdMetrics(Map<String, List<String>> tdMetrics) {
		this.tdMetrics = tdMetrics;
	}



	public String getGCThroughputJSON() {
		return GCThroughputJSON;
	}



	/**
	 * The parameter starts lower-case and the field starts upper-case, so this plain assignment
	 * without "this." still reaches the field.
	 */
	public void setGCThroughputJSON(String gCThroughputJSON) {
		GCThroughputJSON = gCThroughputJSON;
	}



	public String getGCPauseTimeJSON() {
		return GCPauseTimeJSON;
	}



	public void setGCPauseTimeJSON(String gCPauseTimeJSON) {
		GCPauseTimeJSON = gCPauseTimeJSON;
	}



	public String getGCCreationRateJSON() {
		return GCCreationRateJSON;
	}



	public void setGCCreationRateJSON(String gCCreationRateJSON) {
		GCCreationRateJSON = gCCreationRateJSON;
	}



	public String getTDJSON() {
		return TDJSON;
	}

	public void setTDJSON(String tDJSON) {
		TDJSON = tDJSON;
	}

	public String getCPUJSON() {
		return CPUJSON;
	}

	public void setCPUJSON(String cPUJSON) {
		CPUJSON = cPUJSON;
	}

	public String getMemoryJSON() {
		return memoryJSON;
	}

	public void setMemoryJSON(String memoryJSON) {
		this.memoryJSON = memoryJSON;
	}

	public int getProblemsCount() {
		return problemsCount;
	}

	public void setProblemsCount(int problemsCount) {
		this.problemsCount = problemsCount;
	}

	public List<ResponseTimeMetrics> getRtMetrics() {
		return rtMetrics;
	}
	
	public void setRtMetrics(List<ResponseTimeMetrics> rtMetrics) {
		this.rtMetrics = rtMetrics;
	}

	public String getRtJSON() {
		return rtJSON;
	}

	public void setRtJSON(String rtJSON) {
		this.rtJSON = rtJSON;
	}

	
	
}
