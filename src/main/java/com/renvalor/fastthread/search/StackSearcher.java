/*
 * For each configured stack pattern, finds the threads whose stack trace contains the pattern's
 * lines as one consecutive block, and records where that block sits. findMatchingThreads returns a
 * map from each pattern to a per-thread HighlightRange, and leaves out patterns that matched no
 * thread.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.HighlightRange;
import com.renvalor.fastthread.entity.StackPattern;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StackSearcher {

    private static final Logger s_logger = LogManager.getLogger(StackSearcher.class);

    /**
     * A null or empty pattern list returns an empty map. Lines are compared after trimming and
     * without regard to case, and only the first occurrence in each stack is kept.
     */
    public static Map<StackPattern, Map<FThread, HighlightRange>> findMatchingThreads(List<FThread> threads,
                                                                                      List<StackPattern> patterns) {
        Map<StackPattern, Map<FThread, HighlightRange>> patternThreadRangeMap = new HashMap<StackPattern, Map<FThread, HighlightRange>>();

        if (patterns == null || patterns.size() == 0) {
            s_logger.info("No Configure patterns are present in findMatchingThreads");
            return patternThreadRangeMap;
        }
        for (StackPattern pattern : patterns) {
            Map<FThread, HighlightRange> threadRangeMap = new HashMap<>();

            for (FThread thread : threads) {
                // If reading one thread's stack throws, that thread is skipped and the search
                // continues with the next thread.
                try {
                    int startIndex = -1;
                    int endIndex = -1;

                    List<String> patternLines = pattern.getSearchStackLines();
                    List<String> stackLines = thread.getStackTrace().getStackLines();


                    if (thread != null && thread.getStackTrace() != null) {

                        // Example: a 2-line pattern against a 5-line stack tries start positions 0
                        // to 3; a match at position 2 gives the inclusive range 2..3.
                        for (int i = 0; i < stackLines.size(); i++) {
                            //No range of patternLines will be outside of stackLines
                            if (i + patternLines.size() > stackLines.size())
                                break;

                            boolean linesMatch = true;
                            for (int j = 0; j < patternLines.size(); j++) {

                                if (!stackLines.get(i + j).trim().equalsIgnoreCase(patternLines.get(j).trim())) {
                                    linesMatch = false;
                                    break;
                                }
                            }

                            if (linesMatch) {
                                //No need to consider others
                                startIndex = i;
                                // With an empty pattern, the first window matches at once but
                                // endIndex becomes -1, so the check below records nothing for it.
                                endIndex = i + patternLines.size() - 1;
                                break;
                            }
                        }

                        if (startIndex != -1 && endIndex != -1) {
                            //Found
                            threadRangeMap.put(thread, new HighlightRange(startIndex, endIndex));
                        }

                    }

                } catch (Exception e) {
                }
            }

            if (!threadRangeMap.isEmpty())
                patternThreadRangeMap.put(pattern, threadRangeMap);
        }

        return patternThreadRangeMap;
    }


}
