/*
 * Maps each kind of collected diagnostic artifact to three strings: a short text key, the name of
 * its stored analysis file, and the name the agent uploads it under. fromText and
 * fromAgentFileName turn an incoming key or uploaded file name back into a constant, and return
 * null when nothing matches. processDeviceArtifacts passes the raw lines of a few device reports
 * to DeviceReportAnalyzer. The two isDeviceLogs methods mark the same seven types as device logs,
 * one by constant and one by file name.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.orchestrator.DeviceReportAnalyzer;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public enum YCrashDataType {

	// IMPORTANT: Make sure to set the values accordingly

	GC("gc", "gc-api-response.json", "gc.log"),
	THREAD_DUMP("td", "td-api-response.json", "threaddump.out"),
	HEAP_DUMP("hd", "hd-api-response.json", "heap_dump.zip"),

	HDSUB("hdsub", "hdsub.txt", "hdsub.out"),

	VMSTAT("vmstat", "vmstat.txt", "vmstat.out"),
	TOP("top", "top.txt", "top.out"),
	TOP_H("toph", "top-h.txt", "topdashH.out"),

	DF("df", "df.txt", "disk.out"),
	CPU("cpu", "cpu.txt", "cpu.out"),
	PS("ps", "ps.txt", "ps.out"),

	META_DATA("meta", "metadata.txt", "meta-info.txt"),

	NETSTAT("ns", "netstat.txt", "netstat.out"),
	PING("ping", "ping.txt", "ping.out"),

	DMESG("dmesg", "dmesg.txt", "dmesg.out"),

	KERNEL("kernel", "kernel.txt", "kernel.out"),

	APP_LOG("applog", "applog.txt", "applog.out"),

	AGENT_LOG("agentlog", "yc360Logs.txt", "yc360Logs.out"),

	ACCESS_LOG("accessLog", "accesslog.txt", "accesslog.out"),

	NOTES("note", "notes.txt", "notes.txt"),

	BOOMI("boomi", "boomi.txt", "boomi.out"),

	HEALTH_CHECK("healthCheckEndpoint", "healthCheck.txt", "healthCheck.out"),

	EXTENDED_DATA("ed", "ed.txt", "ed.out"),

	LOGICAL_PROCESS("lp", "lp.txt", "lp.out"),

	RCA("", "device-rca.txt", "");

	private String text;
	private String fileName;
	private String agentFileName;

	YCrashDataType(String text, String fileName, String agentFileName) {
		this.text = text;
		this.fileName = fileName;
		this.agentFileName = agentFileName;
	}

	/**
	 * Scans the constants in declaration order and returns the first whose text key equals the
	 * argument exactly, case included, so "td" gives THREAD_DUMP while "TD" gives null.
	 */
	public static YCrashDataType fromText(String text) {
		if (!StringUtil.isValid(text)) {
			return null;
		}
		for (YCrashDataType dataType : YCrashDataType.values()) {
			if (text.equals(dataType.text)) {
				return dataType;
			}
		}
		return null;
	}

	/**
	 * Two patterns are tried before the exact names: a name containing ".appLogs." is APP_LOG, and
	 * a name starting with "ed-" is EXTENDED_DATA, so "ed-cpu.out" gives EXTENDED_DATA rather than
	 * null. Any other name must equal an agentFileName exactly; "notes.txt" matches NOTES because
	 * both of its file names are the same.
	 */
	public static YCrashDataType fromAgentFileName(String fileName) {
		if (!StringUtil.isValid(fileName)) {
			return null;
		}
		if (fileName.contains(".appLogs.")) {
			return APP_LOG;
		} else if (fileName.startsWith("ed-")) {
			return EXTENDED_DATA;
		}
		for (YCrashDataType dataType : YCrashDataType.values()) {
			if (fileName.equals(dataType.agentFileName)) {
				return dataType;
			}
		}
		return null;
	}

	/**
	 * Only TOP, DF, NETSTAT, PING and DMESG produce a result from DeviceReportAnalyzer. Every
	 * other constant returns null, including VMSTAT and KERNEL, which isDeviceLogs accepts, so
	 * callers must handle a null result.
	 */
	public YCrashResult processDeviceArtifacts(List<String> rawDumpLines, HttpServletRequest request) {
		switch (this) {
		case GC:
			return null;
		case THREAD_DUMP:
			return null;
		case TOP:
			return DeviceReportAnalyzer.analyzeTop(rawDumpLines, request);
		case DF:
			return DeviceReportAnalyzer.analyzeDF(rawDumpLines, request);
		case NETSTAT:
			return DeviceReportAnalyzer.analyzeNetstat(rawDumpLines, request);
		case PING:
			return DeviceReportAnalyzer.analyzePing(rawDumpLines, request);
		case VMSTAT:
			return null;
		case DMESG:
			return DeviceReportAnalyzer.analyzeDmesg(rawDumpLines, request);
		case KERNEL:
			return null;
		case ACCESS_LOG:
			return null;
		case APP_LOG:
			return null;
		case AGENT_LOG:
			return null;
		case PS:
			return null;
		case BOOMI:
			return null;
		default:
			return null;
		} 
	}

	/**
	 * Tests each name as a substring against the analysis file names of TOP, DF, NETSTAT, PING,
	 * VMSTAT, DMESG and KERNEL, so "/data/df.txt" matches. "top-h.txt" does not match, because it
	 * does not contain "top.txt". A null argument throws NullPointerException.
	 */
	public static boolean isDeviceLogs(String file) {
		if (file.contains(TOP.fileName())) {
			return Boolean.TRUE;
		}
		if (file.contains(YCrashDataType.DF.fileName())) {
			return Boolean.TRUE;
		}
		if (file.contains(YCrashDataType.NETSTAT.fileName())) {
			return Boolean.TRUE;
		}
		if (file.contains(YCrashDataType.PING.fileName())) {
			return Boolean.TRUE;
		}
		if (file.contains(YCrashDataType.VMSTAT.fileName())) {
			return Boolean.TRUE;
		}
		if (file.contains(YCrashDataType.DMESG.fileName())) {
			return Boolean.TRUE;
		}
		if (file.contains(YCrashDataType.KERNEL.fileName())) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * Accepts the same seven constants as the String overload; when a device type is added, both
	 * lists must change together.
	 */
	public boolean isDeviceLogs() {
		if (this.equals(TOP)) {
			return Boolean.TRUE;
		}
		if (this.equals(YCrashDataType.DF)) {
			return Boolean.TRUE;
		}
		if (this.equals(YCrashDataType.NETSTAT)) {
			return Boolean.TRUE;
		}
		if (this.equals(YCrashDataType.PING)) {
			return Boolean.TRUE;
		}
		if (this.equals(YCrashDataType.VMSTAT)) {
			return Boolean.TRUE;
		}
		if (this.equals(YCrashDataType.DMESG)) {
			return Boolean.TRUE;
		}
		if (this.equals(YCrashDataType.KERNEL)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	public String getText() {
		return text;
	}

	public String fileName() {
		return fileName;
	}

	public String agentFileName() {
		return agentFileName;
	}

}
