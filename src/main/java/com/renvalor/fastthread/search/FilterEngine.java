/*
 * Walks the dumps in order, numbering them from 1, and builds a new result list of the same
 * length, so the positions still match the dump ids. A null or empty filter returns the input
 * object itself.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies a SearchFilter: a dump not selected becomes null (so the others keep their 1-based
 * position as id), and a selected dump keeps only the threads in the selected states. The given
 * result is not changed.
 */
public class FilterEngine {

	public static MultiDumpAnalysisResult filter(MultiDumpAnalysisResult mResult, SearchFilter filter) {
		if (filter == null || filter.isEmpty()) {
			return mResult;
		}
		MultiDumpAnalysisResult filtered = new MultiDumpAnalysisResult();
		List<AnalysisResult> results = new ArrayList<>();
		// The counter is advanced before the check, so null and dropped entries still take a
		// number. For example, with ids {2}, dumps 1 and 3 become null and dump 2 keeps id 2.
		int threadDumpId = 0;
		for (AnalysisResult aResult : mResult.getAnalysisResults()) {
			threadDumpId++;
			if (aResult == null || (!filter.getThreadDumpIds().isEmpty() && !filter.getThreadDumpIds().contains(threadDumpId))) {
				results.add(null);
				continue;
			}
			// With no state criteria, a selected dump is passed through as the same object, not a
			// copy.
			if (filter.getThreadStates().isEmpty()) {
				results.add(aResult);
				continue;
			}
			// The copy keeps only the file name, the timestamp and the matching threads; the new
			// AnalysisResult is built from these and the dump id.
			ThreadDump threadDump = new ThreadDump();
			threadDump.setFileName(aResult.getThreadDump().getFileName());
			threadDump.setTimestamp(aResult.getThreadDump().getTimestamp());
			// Starts the copy with an empty list, so it has a thread list even when no thread
			// matches.
			threadDump.addThreads(new ArrayList<FThread>());
			for (FThread thread : aResult.getThreadDump().getThreads()) {
				if (filter.getThreadStates().contains(thread.getState())) {
					threadDump.addThread(thread);
				}
			}
			results.add(new AnalysisResult(threadDump, threadDumpId));
		}
		filtered.setAnalysisResults(results);
		return filtered;
	}
}
