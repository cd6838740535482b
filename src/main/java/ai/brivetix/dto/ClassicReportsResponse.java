/*
 * Holds a report's name and session key, and can nest further instances of itself, so one response
 * can group several reports.
 */
package ai.brivetix.dto;

import java.util.List;

public class ClassicReportsResponse {
	private String reportName;
	private String reportSessionKey;
	/**
	 * Same type as the enclosing class, so each entry may hold its own list; stays null unless
	 * set.
	 */
	private List<ClassicReportsResponse> multiReports;
	
	/**
	 * Leaves every field null.
	 */
	public ClassicReportsResponse() {}
	
	public ClassicReportsResponse(String reportName, String reportSessionKey) {
		this.reportName = reportName;
		this.reportSessionKey = reportSessionKey;
	}

	public String getReportName() {
		return reportName;
	}
	
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	
	public String getReportSessionKey() {
		return reportSessionKey;
	}
	
	public void setReportSessionKey(String reportSessionKey) {
		this.reportSessionKey = reportSessionKey;
	}
	
	public List<ClassicReportsResponse> getMultiReports() {
		return multiReports;
	}

	public void setMultiReports(List<ClassicReportsResponse> multiReports) {
		this.multiReports = multiReports;
	}
}
