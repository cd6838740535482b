/*
 * Scans every thread of the dump once and tests its current method name against the fixed
 * TOUCHY_APIS list. Each thread that matches yields one TouchyAPIInfo, built from the method and
 * the thread, in dump order. The AnalysisResult given to the constructor is only stored for
 * getAnalysisResult.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.TouchyAPIInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the threads whose current method is a call that waits on something outside the JVM
 * (socket, file, database, DNS or HTTP calls), the calls that make an application slow when
 * that outside party is slow.
 */
public class TouchyAPIFinder extends BaseFastThreadAnalyzer {

	/**
	 * Entries are matched as substrings of the method name. The entries ending in a dot,
	 * "java.sql." and "oracle.jdbc.", therefore catch every method in those packages.
	 */
	public static final String[] TOUCHY_APIS = { "java.net.SocketInputStream.socketRead", "java.net.SocketInputStream.read",
			"sun.nio.ch.SocketDispatcher.read", "sun.nio.ch.NioSocketImpl.read", "java.net.InetAddress.getByName",
			"java.net.Inet6AddressImpl.lookupAllHostAddr", "java.net.PlainSocketImpl.socketConnect", "sun.nio.ch.Net.connect",
			"java.io.FileInputStream.readBytes", "java.io.FileOutputStream.writeBytes", "java.io.RandomAccessFile.readBytes",
			"java.sql.", "oracle.jdbc.", "sun.net.www.protocol.http.HttpURLConnection.getInputStream" };

	private AnalysisResult analysisResult;

	public TouchyAPIFinder(AnalysisResult analysisResult) {
		this.analysisResult = analysisResult;
	}

	@Override
	public List<TouchyAPIInfo> doAnalyze(ThreadDump threadDump) {
		List<TouchyAPIInfo> touchyAPIs = new ArrayList<>();
		if (threadDump == null || threadDump.getThreads() == null) {
			// Unlike the grouping analyzers, a missing dump or thread list gives an empty list
			// rather than null.
			return touchyAPIs;
		}
		for (FThread thread : threadDump.getThreads()) {
			String method = thread.getCurrentMethodName();
			// A thread with no current method cannot match, so it is skipped before the inner
			// loop.
			if (method == null) {
				continue;
			}
			for (String api : TOUCHY_APIS) {
				if (method.contains(api)) {
					touchyAPIs.add(new TouchyAPIInfo(method, thread));
					// Stopping at the first matching entry means each thread yields at most one
					// TouchyAPIInfo, even if several entries match it.
					break;
				}
			}
		}
		return touchyAPIs;
	}

	public AnalysisResult getAnalysisResult() {
		return analysisResult;
	}
}
