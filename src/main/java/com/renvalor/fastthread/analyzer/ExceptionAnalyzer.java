/*
 * Returns an insertion-ordered map that holds only the threads with a match. A missing dump or
 * thread list gives an empty map, not null.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the threads caught creating or throwing an error, with the first ExceptionCode whose
 * frame their stack trace shows.
 */
public class ExceptionAnalyzer extends BaseFastThreadAnalyzer {

	@Override
	public Map<FThread, ExceptionCode> doAnalyze(ThreadDump threadDump) {
		Map<FThread, ExceptionCode> exceptionThreads = new LinkedHashMap<>();
		if (threadDump == null || threadDump.getThreads() == null) {
			return exceptionThreads;
		}
		for (FThread thread : threadDump.getThreads()) {
			if (thread.getStackTrace() == null) {
				continue;
			}
			ExceptionCode code = null;
			// Line order wins over constant order: a top frame that matches STACK_OVERFLOW_ERROR
			// is reported even if a lower frame matches THROWABLE. Within one line, THROWABLE is
			// tried first.
			for (String line : thread.getStackTrace().getStackLines()) {
				for (ExceptionCode candidate : ExceptionCode.values()) {
					if (candidate.isPresent(line)) {
						code = candidate;
						break;
					}
				}
				if (code != null) {
					break;
				}
			}
			if (code != null) {
				exceptionThreads.put(thread, code);
			}
		}
		return exceptionThreads;
	}
}
