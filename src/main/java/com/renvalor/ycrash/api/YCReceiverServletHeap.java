/*
 * Adds two request readers to the heap analysis servlet: whether the caller wants a synchronous
 * analysis and what file name the dump gets.
 */
package com.renvalor.ycrash.api;

import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.util.StringUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Heap dump receiver of an incident (/yc-receiver-heap): the heap analysis API, whose dump and
 * response are filed into the incident the request names.
 */
public class YCReceiverServletHeap extends HeapHeroAPIServlet {

	public static final String SYNCH = "synch";
	public static final String FILE_NAME = "fileName";
	public static final String DEFAULT_HD_FILE_NAME = "heapdump.hprof";

	/** True when the caller asked to wait for the whole analysis ("synch=true"). */
	public static boolean isSynchCall(HttpServletRequest request) {
		// parseBoolean ignores case and treats a missing parameter as false.
		return request != null && Boolean.parseBoolean(request.getParameter(SYNCH));
	}

	/** Name of the heap dump file inside the incident folder: the sent file name, else heapdump.hprof. */
	public static StringBuilder computeHDFileName(HttpServletRequest request) {
		String fileName = request != null ? request.getParameter(FILE_NAME) : null;
		// Otherwise only the text after the last '/' or '\' is kept: "logs/a\b.hprof" has them at
		// 4 and 6, giving "b.hprof"; with neither, max(-1, -1) + 1 is 0 and the whole name stays.
		if (!StringUtil.isValid(fileName)) {
			return new StringBuilder(DEFAULT_HD_FILE_NAME);
		}
		// Only the name, never a path the client chose.
		return new StringBuilder(fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1));
	}
}
