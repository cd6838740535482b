/*
 * Merges the threads of every analysis result into one new ThreadDump and passes it to the builder
 * the subclass supplies. The tree therefore counts each thread from each dump. Returns null only
 * for a null list; results without a dump are skipped.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.analyzer.CallTreeBuilder;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.Node;

import java.util.List;

/**
 * One call tree over the threads of all dumps together.
 */
public abstract class GlobalCallTreeBuilder {

	protected abstract CallTreeBuilder callTreeBuilder();

	public Node<CallTreeLine> buildCallTree(List<AnalysisResult> analysisResults) {
		if (analysisResults == null) {
			return null;
		}
		ThreadDump allThreads = new ThreadDump();
		for (AnalysisResult analysisResult : analysisResults) {
			if (analysisResult.getThreadDump() != null) {
				allThreads.addThreads(analysisResult.getThreadDump().getThreads());
				// OR accumulates, so once any source dump is forced, the merged dump stays forced.
				allThreads.setForcedThreadDump(allThreads.isForcedThreadDump() || analysisResult.getThreadDump().isForcedThreadDump());
			}
		}
		return callTreeBuilder().buildCallTree(allThreads);
	}
}
