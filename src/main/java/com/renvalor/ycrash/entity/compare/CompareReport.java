/*
 * Gathers the comparison tables of two incidents, one table per section, together with the text
 * and report links shown beside them. Each section is a CompareTable set on its own through its
 * setter. Nothing here builds or checks the tables, so a section left unset, or set to null by a
 * comparator, stays null.
 */
package com.renvalor.ycrash.entity.compare;

/**
 * The comparison of a baseline and a benchmark incident, section by section.
 */
public class CompareReport {

	/**
	 * Any section may be null: ThreadComparator, for one, returns null when neither incident has
	 * thread data, so readers of every getter must handle a missing table.
	 */
	private CompareTable compareReportNetwork;
	private CompareTable compareReportPing;
	private CompareTable compareReportProcess;
	private CompareTable compareReportStorage;
	private CompareTable compareReportGC;
	private CompareTable compareReportThread;
	private CompareTable compareReportHeap;
	/**
	 * HDSub is a section of its own, kept apart from the heap table above.
	 */
	private CompareTable compareReportHDSub;
	private CompareTable compareReportKernel;
	/**
	 * The next four fields are plain strings for the baseline and benchmark sides; nothing here
	 * parses or formats them.
	 */
	private String baseLineFields;
	private String benchMarkFields;
	private String baseLineParameters;
	private String benchMarkParameters;
	/**
	 * Links to the HD reports of each side, kept as plain strings and not validated here.
	 */
	private String hdBaselineReportURL;
	private String hdBenchmarkReportURL;

	/**
	 * The getters and setters below only read and replace their field; a setter overwrites any
	 * table that was set before.
	 */
	public CompareTable getCompareReportNetwork() {
		return compareReportNetwork;
	}

	public void setCompareReportNetwork(CompareTable compareReportNetwork) {
		this.compareReportNetwork = compareReportNetwork;
	}

	public CompareTable getCompareReportPing() {
		return compareReportPing;
	}

	public void setCompareReportPing(CompareTable compareReportPing) {
		this.compareReportPing = compareReportPing;
	}

	public CompareTable getCompareReportProcess() {
		return compareReportProcess;
	}

	public void setCompareReportProcess(CompareTable compareReportProcess) {
		this.compareReportProcess = compareReportProcess;
	}

	public CompareTable getCompareReportStorage() {
		return compareReportStorage;
	}

	public void setCompareReportStorage(CompareTable compareReportStorage) {
		this.compareReportStorage = compareReportStorage;
	}

	public CompareTable getCompareReportGC() {
		return compareReportGC;
	}

	public void setCompareReportGC(CompareTable compareReportGC) {
		this.compareReportGC = compareReportGC;
	}

	public CompareTable getCompareReportThread() {
		return compareReportThread;
	}

	public void setCompareReportThread(CompareTable compareReportThread) {
		this.compareReportThread = compareReportThread;
	}

	public CompareTable getCompareReportHeap() {
		return compareReportHeap;
	}

	public void setCompareReportHeap(CompareTable compareReportHeap) {
		this.compareReportHeap = compareReportHeap;
	}

	public CompareTable getCompareReportHDSub() {
		return compareReportHDSub;
	}

	public void setCompareReportHDSub(CompareTable compareReportHDSub) {
		this.compareReportHDSub = compareReportHDSub;
	}

	public CompareTable getCompareReportKernel() {
		return compareReportKernel;
	}

	public void setCompareReportKernel(CompareTable compareReportKernel) {
		this.compareReportKernel = compareReportKernel;
	}

	public String getBaseLineFields() {
		return baseLineFields;
	}

	public void setBaseLineFields(String baseLineFields) {
		this.baseLineFields = baseLineFields;
	}

	public String getBenchMarkFields() {
		return benchMarkFields;
	}

	public void setBenchMarkFields(String benchMarkFields) {
		this.benchMarkFields = benchMarkFields;
	}

	public String getBaseLineParameters() {
		return baseLineParameters;
	}

	public void setBaseLineParameters(String baseLineParameters) {
		this.baseLineParameters = baseLineParameters;
	}

	public String getBenchMarkParameters() {
		return benchMarkParameters;
	}

	public void setBenchMarkParameters(String benchMarkParameters) {
		this.benchMarkParameters = benchMarkParameters;
	}

	public String getHdBaselineReportURL() {
		return hdBaselineReportURL;
	}

	public void setHdBaselineReportURL(String hdBaselineReportURL) {
		this.hdBaselineReportURL = hdBaselineReportURL;
	}

	public String getHdBenchmarkReportURL() {
		return hdBenchmarkReportURL;
	}

	public void setHdBenchmarkReportURL(String hdBenchmarkReportURL) {
		this.hdBenchmarkReportURL = hdBenchmarkReportURL;
	}
}
