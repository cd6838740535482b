/*
 * Collects what the analysis makes of one hs_err file: the parsed data itself, the crash reasons
 * found in it, and the file's JRE version and paths.
 */
package com.renvalor.hserrpid.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * What HsErrPidAnalysisOrchestrator makes of a parsed hs_err file; read by HsErrPidHTMLBuilder.
 */
public class HsErrPidAnalysisResult {

	private HsErrPid parsedData;
	/**
	 * Starts empty and is never replaced, so getCrashReasons never returns null; it returns the
	 * live list, and additions through it are kept.
	 */
	private List<CrashReason> crashReasons = new ArrayList<>();
	private String jreVersion;
	private String filePath;
	private String orignalFileName;

	public HsErrPid getParsedData() {
		return parsedData;
	}

	public void setParsedData(HsErrPid parsedData) {
		this.parsedData = parsedData;
	}

	public List<CrashReason> getCrashReasons() {
		return crashReasons;
	}

	public void addCrashReason(CrashReason crashReason) {
		crashReasons.add(crashReason);
	}

	public String getJreVersion() {
		return jreVersion;
	}

	public void setJreVersion(String jreVersion) {
		this.jreVersion = jreVersion;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getOrignalFileName() {
		return orignalFileName;
	}

	public void setOrignalFileName(String orignalFileName) {
		this.orignalFileName = orignalFileName;
	}
}
