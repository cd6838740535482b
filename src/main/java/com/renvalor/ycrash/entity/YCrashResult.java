/*
 * Gathers every kind of analysis output for one diagnostic report into a single mutable holder,
 * with one field and a plain getter and setter per artifact type. Setting a field computes or
 * checks nothing. isValid is the only logic, and it decides from which fields are non-null.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.nm.entity.NMTReportResponse;
import com.renvalor.ycrash.entity.accesslog.analysis.AccessLogAnalysisResult;
import com.renvalor.ycrash.entity.applog.LogLine;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.heap.HDSub;
import com.renvalor.ycrash.entity.heap.YCrashHeapResult;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.thread.YCrashThreadResult;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import io.cyrizo.entity.CyriZo;

import java.util.List;

public class YCrashResult {

	private ProblemPrinter rcaReport;

	/**
	 * isValid only tests this list for null, so an empty list still makes the result valid.
	 */
	private List<DFData> dfDatas;

	// for top and vmstat
	private TopAnalysisResult topResult;
	private VMStatAnalysisResult vmStatResult;

	/**
	 * Setting this GC response alone is enough for isValid to return true.
	 */
	private GCEasyJSONResponse gcResult;

	private NMTReportResponse nmtResult;
	private YCrashThreadResult threadResult;

	private YCrashHeapResult heapResult;
	/**
	 * Stored independently of heapResult; setting one does not set the other.
	 */
	private HDSub hdSub;

	private NetstatAnalysisResult netstatResult;
	/**
	 * Setting metaData or notes alone also makes the result valid, since isValid checks both.
	 */
	private MetaData metaData;
	private Notes notes;

	/**
	 * Plain path string with no checks, and nothing in this class reads it.
	 */
	private String storagePath;

	/**
	 * Held as one raw String, unlike kernel and ping, which have their own types.
	 */
	private String dmesg;
	private KernelData kernel;

	private List<LogLine> appLog;

	private CyriZo cyriZo;

	private AccessLogAnalysisResult accessLogAnalysisResult;
	private PingData ping;

	private BoomiData boomi;

	/**
	 * True when at least one of nine fields is set. rcaReport, hdSub, nmtResult, storagePath,
	 * dmesg, kernel, appLog, cyriZo, accessLogAnalysisResult, ping and boomi are not checked, so
	 * a result holding only ping data counts as invalid. A new result type must be added here for
	 * it to count.
	 */
	public boolean isValid() {
		// Because it only looks for non-null fields, passing null to the setter of the one field
		// that was set makes a valid result invalid again.
		if (this.dfDatas == null && this.topResult == null && this.vmStatResult == null && this.gcResult == null
				&& this.threadResult == null && this.heapResult == null && this.metaData == null
				&& this.netstatResult == null && this.notes == null) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Returns the stored list itself, so a caller that changes it also changes this result.
	 */
	public List<DFData> getDfDatas() {
		return dfDatas;
	}

	/**
	 * Keeps the caller's list reference exactly as given rather than a copy.
	 */
	public void setDfDatas(List<DFData> dfData) {
		this.dfDatas = dfData;
	}

	public TopAnalysisResult getTopResult() {
		return topResult;
	}

	public void setTopResult(TopAnalysisResult topResult) {
		this.topResult = topResult;
	}

	public VMStatAnalysisResult getVmStatResult() {
		return vmStatResult;
	}

	public void setVmStatResult(VMStatAnalysisResult vmStatResult) {
		this.vmStatResult = vmStatResult;
	}

	public GCEasyJSONResponse getGcResult() {
		return gcResult;
	}

	public void setGcResult(GCEasyJSONResponse gcResult) {
		this.gcResult = gcResult;
	}

	public YCrashThreadResult getThreadResult() {
		return threadResult;
	}

	public void setThreadResult(YCrashThreadResult threadResult) {
		this.threadResult = threadResult;
	}

	public YCrashHeapResult getHeapResult() {
		return heapResult;
	}

	public void setHeapResult(YCrashHeapResult heapResult) {
		this.heapResult = heapResult;
	}

	public HDSub getHdSub() {
		return hdSub;
	}

	public void setHdSub(HDSub hdSub) {
		this.hdSub = hdSub;
	}

	public NetstatAnalysisResult getNetstatResult() {
		return netstatResult;
	}

	public void setNetstatResult(NetstatAnalysisResult netstatResult) {
		this.netstatResult = netstatResult;
	}

	public ProblemPrinter getRcaReport() {
		return rcaReport;
	}

	public void setRcaReport(ProblemPrinter rcaReport) {
		this.rcaReport = rcaReport;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public Notes getNotes() {
		return notes;
	}

	public void setNotes(Notes notes) {
		this.notes = notes;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public String getDmesg() {
		return dmesg;
	}

	public void setDmesg(String dmesg) {
		this.dmesg = dmesg;
	}

	public KernelData getKernel() {
		return kernel;
	}

	public void setKernel(KernelData kernel) {
		this.kernel = kernel;
	}

	public PingData getPing() {
		return ping;
	}

	public void setPing(PingData ping) {
		this.ping = ping;
	}

	public List<LogLine> getAppLog() {
		return appLog;
	}

	/**
	 * As with setDfDatas, the list reference is stored directly.
	 */
	public void setAppLog(List<LogLine> appLog) {
		this.appLog = appLog;
	}

	public CyriZo getCyriZo() {
		return cyriZo;
	}

	public void setCyriZo(CyriZo cyriZo) {
		this.cyriZo = cyriZo;
	}

	public AccessLogAnalysisResult getAccessLogAnalysisResult() {
		return accessLogAnalysisResult;
	}

	public void setAccessLogAnalysisResult(AccessLogAnalysisResult accessLogAnalysisResult) {
		this.accessLogAnalysisResult = accessLogAnalysisResult;
	}

	public void setBoomi(BoomiData boomiData) {
		this.boomi = boomiData;
	}

	public BoomiData getBoomi() {
		return boomi;
	}

	public NMTReportResponse getNmtResult() {
		return nmtResult;
	}

	public void setNmtResult(NMTReportResponse nmtResult) {
		this.nmtResult = nmtResult;
	}

}
