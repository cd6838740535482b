/*
 * Holds a fixed summary of a thread dump analysis report: dump, problem, thread and thread group
 * counts, a ReportStatus, a problem effects text and the isFM flag. All are set once in the
 * constructor and only read through getters afterwards.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.framework.entity.ReportStatus;

public class ReportSaverAnalysis {

	private  int totalThreadDumps;
	private  int totalProblemCount;  	
	private int totalThreadCount;
	private int totalThreadGroups;
	private ReportStatus status;
	private String problemEffects;
	/**
	 * A boxed Boolean, so it can be null, unlike the int counts, which are always present.
	 */
	private Boolean isFM;

	public ReportSaverAnalysis(int totalThreadDumps, int totalProblemCount,
			int totalThreadCount, int totalThreadGroups,
			ReportStatus status, String problemeffects, Boolean isFM) {
		this.totalThreadDumps = totalThreadDumps;
		this.totalProblemCount = totalProblemCount;
		this.totalThreadCount = totalThreadCount;
		this.totalThreadGroups = totalThreadGroups;
		this.status = status;
		this.problemEffects = problemeffects;
		this.isFM = isFM;
	}

	public int getTotalThreadDumps() {
		return totalThreadDumps;
	}

	public int getTotalProblemCount() {
		return totalProblemCount;
	}

	public int getTotalThreadCount() {
		return totalThreadCount;
	}

	public int getTotalThreadGroups() {
		return totalThreadGroups;
	}

	public ReportStatus getStatus() {
		return status;
	}

	public String getProblemEffects() {
		return problemEffects;
	}
	
	public Boolean getIsFM() {
		return isFM;
	}

}
