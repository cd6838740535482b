/*
 * Builds a TableView that records, for every thread of every dump, its name and state. Each entry
 * is keyed by the thread's unique id and the dump's position in the full result list.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.analyzer.CallTreeBuilder;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.TVAttributes;
import com.renvalor.fastthread.entity.TableView;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableViewBuilder extends BaseFastThreadComparator {
	protected static final Logger s_logger = LogManager.getLogger(CallTreeBuilder.class);

	@Override
	public Object doAnalyze(MultiDumpAnalysisResult mResult) {
		try{
			TableView tv = new TableView();

			List<AnalysisResult> aResults = mResult.getAnalysisResults();
			// Dump ids are zero-based positions in the unfiltered list; the total dump count is
			// passed along with every thread.
			int tDumpId = 0;
			int tDumpCount = aResults.size();
			for (AnalysisResult aResult : aResults) {
				// A short-circuiting result stops the scan and returns the table built so far; for
				// example, if the third of five results short-circuits, only dumps 0 and 1 are
				// present.
				if (aResult.isShortCircuitingResult())
					return tv;

				final ThreadDump tDump = aResult.getThreadDump();
				final List<FThread> threads = tDump.getThreads();

				for (FThread fThread : threads) {
					
					TVAttributes attributes = buildTVAttributes(fThread);
					tv.addThread(fThread.uniqueId(), tDumpId, attributes, tDumpCount);

				}

				// Incremented only after all threads of the dump are added, so every thread of one
				// dump shares the same id.
				tDumpId++;
			}
			return tv;
		}catch(Exception e){
			s_logger.error("Failed to build Table View"+ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Returns null on failure, and that null is passed to addThread as it is.
	 */
	private TVAttributes buildTVAttributes(FThread fThread) {
		try{
			TVAttributes attributes = new TVAttributes();
			
			attributes.setThreadName(fThread.getName());
			attributes.setThreadState(fThread.getState());
			return attributes;
		}catch(Exception e){
			s_logger.error("Failed to buildTVAttributes: "+ExceptionUtil.getDetails(e));
			return null;
		}
	}

}
