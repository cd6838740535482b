/*
 * Holds the report type and two lists of statements, one per severity, for one device artifact.
 */
package com.renvalor.ycrash.entity;

import java.util.List;

/**
 * Problem statements of one device artifact, stored as a JSON line in device-rca.txt.
 */
public class DeviceRCA {

	private YCrashDataType reportType;
	/**
	 * Null until set, since this class creates no list of its own.
	 */
	private List<String> dangerStatements;
	/**
	 * The setters keep each list as given, so the caller and this object share the same list.
	 */
	private List<String> warningStatements;

	public YCrashDataType getReportType() {
		return reportType;
	}

	public void setReportType(YCrashDataType reportType) {
		this.reportType = reportType;
	}

	public List<String> getDangerStatements() {
		return dangerStatements;
	}

	public void setDangerStatements(List<String> dangerStatements) {
		this.dangerStatements = dangerStatements;
	}

	public List<String> getWarningStatements() {
		return warningStatements;
	}

	public void setWarningStatements(List<String> warningStatements) {
		this.warningStatements = warningStatements;
	}
}
