/*
 * Collects one parse of a GC log. Parsers append events and side data as they read, set the
 * collector flags and the start and end timestamps, and mark the log complete. Report code then
 * reads the events in the order they were added, along with the flags, cause counts, tenuring
 * data, safepoints, allocation stalls and string dedup events. Derived answers such as the
 * timestamp type, single-generation status and JVM duration are computed on request from the
 * stored fields, with GCUtil computing the duration.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.entity.g1.StringDedupEvent;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.diamondgc.util.GCUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything a parser read from one GC log: the events in time order and the side data (causes,
 * flags, tenuring, safepoints, allocation stalls, string dedup, jstat figures).
 */
public class GCLog {
	/**
	 * The order is the order of the addGCEvent calls; nothing here sorts it.
	 */
	private List<GCEvent> gcEvents = new ArrayList<>();
	private GCParserType parserType;
	private OtherParameters oParams;

	/**
	 * Each collector flag is independent; nothing here stops two being set, and GCLogType checks
	 * G1 before CMS.
	 */
	private boolean g1GCLog;
	private boolean zGCLog;
	private boolean shenandoahGCLog;
	private boolean java9MultiLineGCLog;
	private boolean cmsGCLog;
	private boolean ibmGCLog;
	private boolean ibmOldGCLog;
	private boolean zingGCLog;
	private boolean androidGCLog;
	private boolean unifiedGCLog;
	/**
	 * Read through isSingleGeneration, which also counts ZGC and Shenandoah logs; this field alone
	 * is not the full answer.
	 */
	private boolean singleGeneration;

	private CommandLineFlags commandLineFlags;
	/**
	 * Keyed by cause name; the LinkedHashMap keeps the order in which causes were first put.
	 */
	private Map<String, GCCauseData> failuresCount = new LinkedHashMap<>();
	/**
	 * The tenuring, stall, safepoint and dedup lists start empty and have no setters, so their add
	 * methods never meet a null list.
	 */
	private List<TenuringData> tenuringDatas = new ArrayList<>();
	private TenuringSummaryData tenuringSummaryData;
	private JStatMetrics jstatMetrics;
	private List<SimpleEvent> allocationStalls = new ArrayList<>();
	private List<SafePoint> safePoints = new ArrayList<>();
	private List<StringDedupEvent> stringDedupEvents = new ArrayList<>();
	private boolean metaspaceUCCRPresent;
	private boolean oomError;
	/**
	 * Stays 0 unless a parser sets it.
	 */
	private long heapRegionSize;

	private GCEventCalendar startTimeStamp;
	private GCEventCalendar endTimeStamp;
	private boolean newLogInSameFile;
	private Calendar prevLogFileLastTimeStamp;
	private boolean parsingComplete;
	private boolean logFiltered;

	public List<GCEvent> getGcEvents() {
		return gcEvents;
	}

	public void setGcEvents(List<GCEvent> gcEvents) {
		this.gcEvents = gcEvents;
	}

	public void addGCEvent(GCEvent gcEvent) {
		// Recreates the list when setGcEvents(null) left it null, so adding never throws.
		if (gcEvents == null) {
			gcEvents = new ArrayList<>();
		}
		gcEvents.add(gcEvent);
	}

	public GCParserType getParserType() {
		return parserType;
	}

	public void setParserType(GCParserType parserType) {
		this.parserType = parserType;
	}

	public TimestampType getTimestampType() {
		// Without a parser type, the log is treated as CLASSIC.
		return parserType != null ? parserType.getTimestampType() : TimestampType.CLASSIC;
	}

	public OtherParameters getOParams() {
		return oParams;
	}

	public void setOParams(OtherParameters oParams) {
		this.oParams = oParams;
	}

	public GCEventCalendar getInitialTimeStamp() {
		// Null until OtherParameters are set.
		return oParams != null ? oParams.getInitialTimeStamp() : null;
	}

	/**
	 * Milliseconds from the first to the last timestamp of the log.
	 */
	public long getRawJVMDuration() {
		// Computed on every call; nothing is cached here.
		return GCUtil.rawJVMDuration(this);
	}

	public boolean isG1GCLog() {
		return g1GCLog;
	}

	public void setG1GCLog(Boolean g1GCLog) {
		// The setters that take a Boolean unbox it into a primitive field, so passing null throws
		// a NullPointerException.
		this.g1GCLog = g1GCLog;
	}

	public boolean isZGCLog() {
		return zGCLog;
	}

	public void setZGCLog(Boolean zGCLog) {
		this.zGCLog = zGCLog;
	}

	public boolean isShenandoahGCLog() {
		return shenandoahGCLog;
	}

	public void setShenandoahGCLog(Boolean shenandoahGCLog) {
		this.shenandoahGCLog = shenandoahGCLog;
	}

	public boolean isJava9MultiLineGCLog() {
		return java9MultiLineGCLog;
	}

	public void setJava9MultiLineGCLog(Boolean java9MultiLineGCLog) {
		this.java9MultiLineGCLog = java9MultiLineGCLog;
	}

	public boolean isCMSGCLog() {
		return cmsGCLog;
	}

	public void setCMSGCLog(Boolean cmsGCLog) {
		this.cmsGCLog = cmsGCLog;
	}

	public boolean isIBMGCLog() {
		return ibmGCLog;
	}

	public void setIBMGCLog(Boolean ibmGCLog) {
		this.ibmGCLog = ibmGCLog;
	}

	public boolean isIBMOldGCLog() {
		return ibmOldGCLog;
	}

	public void setIBMOldGCLog(Boolean ibmOldGCLog) {
		this.ibmOldGCLog = ibmOldGCLog;
	}

	public boolean isZingGCLog() {
		return zingGCLog;
	}

	public void setZingGCLog(Boolean zingGCLog) {
		this.zingGCLog = zingGCLog;
	}

	public boolean isAndroidGCLog() {
		return androidGCLog;
	}

	public void setAndroidGCLog(Boolean androidGCLog) {
		this.androidGCLog = androidGCLog;
	}

	public boolean isUnifiedGCLog() {
		return unifiedGCLog;
	}

	public void setUnifiedGCLog(Boolean unifiedGCLog) {
		this.unifiedGCLog = unifiedGCLog;
	}

	/**
	 * True for collectors without separate young and old generations (ZGC, Shenandoah) and for
	 * logs a parser marked so.
	 */
	public boolean isSingleGeneration() {
		// The parser-set flag is ORed with the collector flags, so setting it to false cannot make
		// a ZGC or Shenandoah log multi-generational.
		return singleGeneration || zGCLog || shenandoahGCLog;
	}

	public void setSingleGeneration(Boolean singleGeneration) {
		this.singleGeneration = singleGeneration;
	}

	public CommandLineFlags getCommandLineFlags() {
		return commandLineFlags;
	}

	public void setCommandLineFlags(CommandLineFlags commandLineFlags) {
		this.commandLineFlags = commandLineFlags;
	}

	public Map<String, GCCauseData> getFailuresCount() {
		return failuresCount;
	}

	/**
	 * Unlike the other collections, this map can be replaced, and a null passed here is returned
	 * as is.
	 */
	public void setFailuresCount(Map<String, GCCauseData> failuresCount) {
		this.failuresCount = failuresCount;
	}

	public List<TenuringData> getTenuringDatas() {
		return tenuringDatas;
	}

	public void addTenuringData(TenuringData tenuringData) {
		// The argument is not checked, so a null entry is stored like any other.
		tenuringDatas.add(tenuringData);
	}

	public TenuringSummaryData getTenuringSummaryData() {
		return tenuringSummaryData;
	}

	public void setTenuringSummaryData(TenuringSummaryData tenuringSummaryData) {
		this.tenuringSummaryData = tenuringSummaryData;
	}

	public JStatMetrics getJstatMetrics() {
		return jstatMetrics;
	}

	public void setJstatMetrics(JStatMetrics jstatMetrics) {
		this.jstatMetrics = jstatMetrics;
	}

	public List<SimpleEvent> getAllocationStalls() {
		return allocationStalls;
	}

	public void addAllocationStall(SimpleEvent allocationStall) {
		allocationStalls.add(allocationStall);
	}

	public List<SafePoint> getSafePoints() {
		return safePoints;
	}

	public void addSafePoint(SafePoint safePoint) {
		safePoints.add(safePoint);
	}

	public List<StringDedupEvent> getStringDedupEvents() {
		return stringDedupEvents;
	}

	public void addStringDedupEvent(StringDedupEvent stringDedupEvent) {
		stringDedupEvents.add(stringDedupEvent);
	}

	public StringDedupEvent recentStringDedupEvent() {
		// The last one added, or null when the list is empty.
		return stringDedupEvents.isEmpty() ? null : stringDedupEvents.get(stringDedupEvents.size() - 1);
	}

	public boolean isMetaspaceUCCRPresent() {
		return metaspaceUCCRPresent;
	}

	public void setMetaspaceUCCRPresent(Boolean metaspaceUCCRPresent) {
		this.metaspaceUCCRPresent = metaspaceUCCRPresent;
	}

	public boolean isOOMError() {
		return oomError;
	}

	public void setOOMError(Boolean oomError) {
		this.oomError = oomError;
	}

	public long getHeapRegionSize() {
		return heapRegionSize;
	}

	public void setHeapRegionSize(long heapRegionSize) {
		this.heapRegionSize = heapRegionSize;
	}

	public GCEventCalendar getStartTimeStamp() {
		return startTimeStamp;
	}

	public void setStartTimeStamp(GCEventCalendar startTimeStamp) {
		this.startTimeStamp = startTimeStamp;
	}

	public GCEventCalendar getEndTimeStamp() {
		return endTimeStamp;
	}

	public void setEndTimeStamp(GCEventCalendar endTimeStamp) {
		this.endTimeStamp = endTimeStamp;
	}

	public boolean isNewLogInSameFile() {
		return newLogInSameFile;
	}

	public void setNewLogInSameFile(Boolean newLogInSameFile) {
		this.newLogInSameFile = newLogInSameFile;
	}

	public Calendar getPrevLogFileLastTimeStamp() {
		return prevLogFileLastTimeStamp;
	}

	public void setPrevLogFileLastTimeStamp(Calendar prevLogFileLastTimeStamp) {
		this.prevLogFileLastTimeStamp = prevLogFileLastTimeStamp;
	}

	public boolean isParsingComplete() {
		return parsingComplete;
	}

	public void setParsingComplete(Boolean parsingComplete) {
		this.parsingComplete = parsingComplete;
	}

	public boolean isLogFiltered() {
		return logFiltered;
	}

	public void setLogFiltered(boolean logFiltered) {
		// Takes a primitive, unlike the other flag setters, so null cannot reach it.
		this.logFiltered = logFiltered;
	}
}
