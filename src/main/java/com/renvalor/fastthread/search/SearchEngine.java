/*
 * Runs a text search over the threads of one or more thread dumps and collects the matching
 * threads per dump id. Matches are stored on the FThread objects, so every search first clears
 * them on all threads. It then narrows the dumps with FilterEngine and splits the text with
 * NLPEngine. Each word is checked against each thread through ThreadAttributesMatcher, and threads
 * left with matches are added to the SearchResult. A finally block then sets the result count,
 * builds state, dump and stack-size stats, and logs a summary line.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.analyzer.LengthyStackTraceAnalyzer;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.SearchResult;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.search.MatchCriteria;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SearchEngine {
	protected final static Logger s_logger = LogManager.getLogger(SearchEngine.class);
	
	/**
	 * Search one thread dump with {@link MatchCriteria#NONE} on all fields.
	 * @param analysisResult
	 * @param filter
	 * @param searchString
	 * @return
	 */
	public static SearchResult search(AnalysisResult analysisResult, SearchFilter filter, String searchString) {
		// Passing null field criteria makes the per-dump search fall back to FieldCriteria.NONE,
		// which checks every field.
		return search(analysisResult, filter, searchString, MatchCriteria.NONE, null);
	}
	
	/**
	 * Search all thread dumps with {@link MatchCriteria#NONE} on all fields by calling {@link #search(MultiDumpAnalysisResult, SearchFilter, String, MatchCriteria, List)}
	 * @param mResult
	 * @param filter
	 * @param searchString
	 * @return
	 */
	public static SearchResult search(MultiDumpAnalysisResult mResult, SearchFilter filter, String searchString) {
		return search(mResult, filter, searchString, MatchCriteria.NONE, null);
	}
		
	/**
	 * <p>Search inside one thread dump by wrapping it and calling {@link #search(MultiDumpAnalysisResult, SearchFilter, String, MatchCriteria, List)}.
	 * @param analysisResult
	 * @param filter
	 * @param searchString
	 * @param matchCriteria
	 * @param fieldCriterias
	 * @return
	 */
	public static SearchResult search(AnalysisResult analysisResult, SearchFilter filter, String searchString, MatchCriteria matchCriteria, List<FieldCriteria> fieldCriterias) {
		// Wrapping the single dump in a one-element MultiDumpAnalysisResult gives it dump id 1 in
		// the result.
		MultiDumpAnalysisResult mResult = new MultiDumpAnalysisResult();
		mResult.addAnalysisResult(analysisResult);
		return search(mResult, filter, searchString, matchCriteria, fieldCriterias);
	}

	/**
	 * <p>Search all thread dumps. Steps are as follows
	 * <ul>
	 * <li>Apply filter using {@link FilterEngine}</li>
	 * <li>Split the searchString into words using {@link NLPEngine}</li>
	 * <li>Loop through all thread dumps and search each one for every word</li>
	 * <li>Compute the result count and stats on the search result</li>
	 * </ul>
	 * 
	@param mResult
	@param filter
	@param searchString
	@param matchCriteria
	@param fieldCriterias
	@return 
	*
	*/
	public static SearchResult search(MultiDumpAnalysisResult mResult, SearchFilter filter, String searchString, MatchCriteria matchCriteria, List<FieldCriteria> fieldCriterias) {
	    SearchResult searchResult = new SearchResult();
		try {
			// Without this clearing, matches left on a thread by an earlier search would still
			// pass the non-empty matches check and make the thread a hit.
			clearMatches(mResult);
			mResult = FilterEngine.filter(mResult, filter);
			// With no search text, the result is just the filtered threads, added when
			// filter.isContentFiltered() or filter.isEmpty() is true. Any other filter returns an
			// empty result.
			if (!StringUtil.isValid(searchString)) {
			    if (filter.isContentFiltered()) {
			        transformToSearchResult(mResult, searchResult);
			    }
			    if (filter.isEmpty()) {
			        transformToSearchResult(mResult, searchResult);
			    }
				return searchResult;
			}
			List<String> words = NLPEngine.process(searchString, matchCriteria);
			int threadDumpId;
			List<AnalysisResult> results = null;
			// Dump ids count from 1 in list order and still advance past null entries, so an id
			// always equals the dump's position in the list.
			for (String word : words) {
				results = mResult.getAnalysisResults();
				threadDumpId = 1;
				for (AnalysisResult analysisResult : results) {
					if (analysisResult != null) {
						search(analysisResult, searchResult, word, threadDumpId, matchCriteria, fieldCriterias);
					}
					threadDumpId++;
				}
			}
		} catch (Exception e) {
			// An exception stops the search, but the finally block still counts and summarizes
			// whatever was collected, so callers always get a non-null result.
			s_logger.error("Failed to do search: " + ExceptionUtil.getDetails(e));
		} finally {
            computeResultCount(searchResult);
        	applyStats(searchResult);
        	printSearchResultSummary(searchResult);
		}
		return searchResult;
	}
	
	/**
	 * Sums the list sizes over all dump ids. For example, 3 threads under dump 1 and 2 under dump
	 * 2 give 5, and a thread listed twice counts twice.
	 */
	protected static void computeResultCount(SearchResult searchResult) {
	    try {
	        Map<Integer, List<FThread>> matchingThreadsMap = searchResult.getMatchingThreads();
	        Set<Integer> keys = matchingThreadsMap.keySet();
	        int resultCount = 0;
	        for (Integer key : keys) {
	            List<FThread> threads = matchingThreadsMap.get(key);
	            if (threads != null) {
	                resultCount += threads.size();
	            }
	        }
	        searchResult.setResultCount(resultCount);
	    }catch (Exception e) {
	        s_logger.error("Failed to computeResultCount: " + ExceptionUtil.getDetails(e));
        }
	}
	
	protected static void clearMatches(MultiDumpAnalysisResult mResult) {
	    try {
	        for (AnalysisResult aResult : mResult.getAnalysisResults()) {
	            // Null dumps, dumps without a thread dump, and empty thread lists are skipped. An
	            // exception is only logged, so the search still goes on.
	            if (aResult == null || aResult.getThreadDump() == null) {
	                continue;
	            }
	            List<FThread> threads = aResult.getThreadDump().getThreads();
	            if (threads == null || threads.size() == 0) {
	                continue;
	            }
	            for (FThread thread : threads) {
	                thread.clearMatches();
	            }
	        }
	    }catch (Exception e) {
	        s_logger.error("Failed to clearMatches: " + ExceptionUtil.getDetails(e));
        }
	}
		
	/**
	 * <p>Within one thread dump, searches for one word
	 * <ul>
	 * <li>by calling the {@link ThreadAttributesMatcher} methods selected by the field criterias</li>
	 * </ul>
	 * @param aResult
	 * @param sResult
	 * @param word
	 * @param threadDumpId
	 * @param matchCriteria
	 * @param fieldCriterias
	 */
	protected static void search(AnalysisResult aResult, SearchResult sResult, String word, int threadDumpId, MatchCriteria matchCriteria, List<FieldCriteria> fieldCriterias) {
		try {
			List<FThread> threads = aResult.getThreadDump().getThreads();
			if (threads == null || threads.size() == 0) {
				return;
			}
			// A null criteria list means every field is searched.
			if (fieldCriterias == null) {
			    fieldCriterias = Arrays.asList(FieldCriteria.NONE);
			}
			for (FThread thread : threads) {
	            for(FieldCriteria fieldCriteria : fieldCriterias) {
	                // A null entry in the list is treated the same as NONE.
	                if (fieldCriteria == null) {
	                    fieldCriteria = FieldCriteria.NONE;
	                }
	                
	                switch(fieldCriteria) {
	                    case ID:
	                        // Return values are ignored because the hits are read back from
	                        // thread.getMatches() after all criteria have run.
	                        ThreadAttributesMatcher.isIdMatch(thread, word, matchCriteria);
	                        break;
	                        
	                    case NAME:
	                        ThreadAttributesMatcher.isNameMatch(thread, word, matchCriteria);
	                        break;
	                        
	                    case PRIORITY:
	                        // Priority is matched without the match criteria, so regex or case
	                        // options do not apply to it.
	                        ThreadAttributesMatcher.isPriorityMatch(thread, word);
	                        break;
	                        
	                    case STACKTRACE:
	                        ThreadAttributesMatcher.isStacktraceMatch(thread, word, matchCriteria);
	                        break;
                            
	                    case STATE:
	                        ThreadAttributesMatcher.isStateMatch(thread, word, matchCriteria);
	                        break;
                            
	                    // NONE and any case without its own branch run all five matchers on the
	                    // thread.
	                    default:
	                        ThreadAttributesMatcher.isNameMatch(thread, word, matchCriteria);
	                        ThreadAttributesMatcher.isIdMatch(thread, word, matchCriteria);
	                        ThreadAttributesMatcher.isStateMatch(thread, word, matchCriteria);
	                        ThreadAttributesMatcher.isStacktraceMatch(thread, word, matchCriteria);
	                        ThreadAttributesMatcher.isPriorityMatch(thread, word);
	                }
                }
	            
	            // Matches are not cleared between words, so once a thread matched an earlier word
	            // it is passed to addThreads again for each later word.
	            if ((thread.getMatches() != null) && (thread.getMatches().size() > 0)) {
	            	sResult.addThreads(threadDumpId, thread);
	            }
			}
		}catch (Exception e) {
			s_logger.error("Failed to search thread states: " + ExceptionUtil.getDetails(e));
        }
	}
	
	/**
	 * Adds every thread of all thread dumps to the search result.
	 * @param mResult
	 * @param sResult
	 */
	protected static void transformToSearchResult(MultiDumpAnalysisResult mResult, SearchResult sResult) {
		try {
			List<AnalysisResult> results = mResult.getAnalysisResults();
			// Starting at 0 and incrementing before the null check keeps numbering 1-based and in
			// step with the ids used by the word search, even when entries are skipped.
			int threadDumpId = 0;
			for (AnalysisResult aResult : results) {
				threadDumpId++;
				if (aResult == null || aResult.getThreadDump() == null) {
					continue;
				}
				List<FThread> threads = aResult.getThreadDump().getThreads();
				if (threads == null || threads.size() == 0) {
					continue;
				}
				for (FThread thread : threads) {
					sResult.addThreads(threadDumpId, thread);
				}
			}
		}catch (Exception e) {
			s_logger.error("Failed to transformToSearchResult: " + ExceptionUtil.getDetails(e));
        }
	}

	/**
	 * Builds a single log line with three sections. With no matches it reads "Thread States-none;
	 * Thread Dump Ids-none; Stack Size-none; ". Any exception is swallowed, so logging cannot
	 * change the returned result.
	 */
	private static void printSearchResultSummary(SearchResult sResult) {
	    try {
	    	StringBuilder builder = new StringBuilder();
	    	
	    	// thread states
	    	builder.append("Thread States-");
	    	Map<ThreadState, AtomicInteger> stateStats = sResult.getStateStats();
	    	if (stateStats != null && stateStats.size() > 0) {
	    		for (ThreadState state : stateStats.keySet()) {
		  			AtomicInteger count = stateStats.get(state);
		  			builder.append(state + ":" + count.get() + "; ");
		  		}
	    	} else {
	    		builder.append("none; ");
	    	}
	  		
	  		// thread dump ids
	    	Map<Integer, AtomicInteger> dumpStats = sResult.getDumpStats();
	  		builder.append("Thread Dump Ids-");
	  		if (dumpStats != null && dumpStats.size() > 0) {
	  			for (Integer dumpId : dumpStats.keySet()) {
		  			AtomicInteger count = dumpStats.get(dumpId);
		  			builder.append(dumpId + ":" + count.get() + "; ");
		  		}
	  		} else {
	  			builder.append("none; ");
	  		}
	  		
	  		// stack size
	  		Map<StackSize, AtomicInteger> stackSizeStats = sResult.getStackSizeStats();
	  		builder.append("Stack Size-");
	  		if (stackSizeStats != null && stackSizeStats.size() > 0) {
	  			for (StackSize ss : stackSizeStats.keySet()) {
		  			AtomicInteger count = stackSizeStats.get(ss);
		  			builder.append(ss + ":" + count.get() + "; ");
		  		}
	  		} else {
	  			builder.append("none; ");
	  		}
	  		
	  		// The order of the entries within each section follows the key iteration order of the
	  		// maps SearchResult returns.
	  		s_logger.info("Search Result: " + builder);
	    }catch (Exception e) {}
	}

	/**
	 * generate stats inside the SearchResult
	 * @param sResult
	 */
	protected static void applyStats(SearchResult sResult) {
		try {
			Map<Integer, List<FThread>> matchingThreads = sResult.getMatchingThreads();
			if (matchingThreads == null) {
				return;
			}
			Set<Integer> threadDumpIds = matchingThreads.keySet();

			for (Integer threadDumpId : threadDumpIds) {
				List<FThread> threads = matchingThreads.get(threadDumpId);
				for (FThread thread : threads) {
					// A thread without a parsed state is counted under UNABLE_DETERMINE, so the
					// state counts add up to the number of listed threads.
					ThreadState state = thread.getState() != null ? thread.getState() : ThreadState.UNABLE_DETERMINE;
					sResult.incrementStateStats(state);
					sResult.incrementDumpStats(threadDumpId);
					// The stack-size bucket comes from LengthyStackTraceAnalyzer, so it uses the
					// same rule that analyzer applies elsewhere.
					StackSize ss = LengthyStackTraceAnalyzer.computeStackSize(thread);
					sResult.incrementStackSizeStats(ss);
				}
			}
		} catch (Exception e) {
			// A failure on one thread, such as a null list for a dump id, stops all stats that
			// follow. Counters already incremented are kept.
			s_logger.error("Failed to applyStats: " + ExceptionUtil.getDetails(e));
		} 
	}
}
