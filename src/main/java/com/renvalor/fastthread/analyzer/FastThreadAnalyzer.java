/*
 * Single-method contract; callers cast the Object result to the type each analyzer returns.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.ThreadDump;

/**
 * One analysis of a single thread dump; the result type depends on the analyzer.
 */
public interface FastThreadAnalyzer {

	Object analyze(ThreadDump threadDump);
}
