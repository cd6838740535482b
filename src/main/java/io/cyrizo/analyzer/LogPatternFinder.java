/*
 * Finds recurring line templates in a log. Up to 2,500,000 lines are read, and blank and
 * stack-trace lines are skipped. Each remaining line is normalized and tokenized, and lines are
 * grouped by token count. Within a group, a position keeps each line's own token only if one token
 * fills at least 80% of the group's lines; otherwise it becomes "*". Exact lines seen at least
 * EXACT_DUPLICATE_MIN_COUNT times are merged in, and entries with a count under 2 or with no
 * letter or digit are dropped. Keys whose star runs collapse to the same text have their counts
 * summed.
 */
package io.cyrizo.analyzer;

import com.renvalor.util.StringUtil;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.parser.ListViewParser;
import io.cyrizo.util.CyriZoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogPatternFinder {
	private static final double STABILITY_THRESHOLD=0.2;

	private static final Logger s_logger = LogManager.getLogger(LogPatternFinder.class);
	
	public static final int EXACT_DUPLICATE_MIN_COUNT = 3;

	public static Map<String, Integer> findPatterns(CyriZo cyriZo) {
		long t1 = System.currentTimeMillis();

		try {
			List<String> logLines = CyriZoUtil.readLogLines(cyriZo, 2500000);
			
			Map<String, Integer> result = findPatterns(logLines);
			
			// break only leaves the switch, so LIST_VIEW stores the result on both the text and
			// the table analytics, and TABLE_VIEW stores it on the table analytics only. Any other
			// view returns without storing anything. Exceptions propagate, and the finally block
			// still logs the elapsed time.
			switch (cyriZo.getCyriZoView())
			{
				case LIST_VIEW: cyriZo.getTextViewLogAnalytics().setDuplicatePattern(result);
								break;
				
				case TABLE_VIEW:
								break;
								
				default:
								return result;
			}
			cyriZo.getTableViewLogAnalytics().setDuplicatePattern(result);
			return result;
		}
		finally {
			s_logger.info("Time Taken in findPatterns (ms): " + (System.currentTimeMillis() - t1));
		}
	}
	
	public static Map<String, Integer> findPatterns(List<String> logLines) {
	    return computeTokenFrequencyPatterns(logLines);
	}
	

		private static Map<String, Integer> computeTokenFrequencyPatterns(List<String> logLines) {
			 long t1 = System.currentTimeMillis();
		    Map<String, Integer> patternCounts = new HashMap<>();
		    Map<String, Integer> exactMatchCounter = new HashMap<>();

		    Map<Integer, List<List<String>>> linesByTokenLength = new HashMap<>();

		    long totalNormalizationTime = 0l;
		    for (String line : logLines) {
		        if (!StringUtil.isValid(line) || ListViewParser.isStackTrace(line)) continue;

		        // Exact counts are keyed on the raw line before normalization.
		        exactMatchCounter.put(line, exactMatchCounter.getOrDefault(line, 0) + 1);

		  	    long t11 = System.currentTimeMillis();
		        String normalized = LogLineNormalizer.normalizeLogLine(line);
		  	    totalNormalizationTime += (System.currentTimeMillis() - t11);

		        String[] rawTokens = normalized.split("\\s+");
		        List<String> tokens = new ArrayList<>();
		        for (String token : rawTokens) {
		            tokens.add((token.startsWith("*") && token.length() > 1) ? "*" : token);
		        }

		        // Grouping by token count keeps positions aligned; lines with different token
		        // counts are never generalized together.
		        linesByTokenLength
		            .computeIfAbsent(tokens.size(), k -> new ArrayList<>())
		            .add(tokens);
		    }
		    s_logger.info("Time Taken for Normalization (ms): " + totalNormalizationTime);
		    s_logger.info("Time Taken to Normalize & Tokenize Log (ms): " + (System.currentTimeMillis() - t1));

		    t1 = System.currentTimeMillis();
		    // Frequency-based generalization
		    Map<String, Integer> generalizedPatterns = generalizeByStableTokenPositions(linesByTokenLength);
		    patternCounts.putAll(generalizedPatterns);
		    s_logger.info("Time Taken to generalize (ms): " + (System.currentTimeMillis() - t1));

		    // --- Merge exact duplicates ---
		    t1 = System.currentTimeMillis();
		    Map<String, Integer> exactRepeats = exactMatchCounter.entrySet().stream()
		            .filter(e -> e.getValue() >= EXACT_DUPLICATE_MIN_COUNT)
		            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		    s_logger.info("Time Taken to do exact repeats (ms): " + (System.currentTimeMillis() - t1));

		    //Suppress generalized lines if also present in exactRepeats
		    t1 = System.currentTimeMillis();
		    for (String exact : exactRepeats.keySet()) {
		        String normalized = LogLineNormalizer.normalizeLogLine(exact);
		        // The generalized entry is dropped only when its count equals the exact line's
		        // count. For example, if "Started job 42" occurs 5 times and the normalized entry
		        // also counts 5, only the exact line is kept.
		        if (patternCounts.containsKey(normalized) && patternCounts.get(normalized).equals(exactRepeats.get(exact))) {
		            patternCounts.remove(normalized);
		        }
		    }
		    patternCounts.putAll(exactRepeats);
		    s_logger.info("Time Taken to exact repeates (ms): " + (System.currentTimeMillis() - t1));

		    t1 = System.currentTimeMillis();
		    // Final cleanup: remove patterns with only one occurrence
		    patternCounts.entrySet().removeIf(e -> e.getValue() < 2);
		    // Patterns made only of stars and punctuation, such as "* *", are dropped.
		    patternCounts.entrySet().removeIf(e -> !e.getKey().matches(".*[a-zA-Z0-9].*"));

		    // Merge duplicate generalized patterns
		    patternCounts = patternCounts.entrySet().stream()
		            .collect(Collectors.toMap(
		                    e -> e.getKey()
		                            .replaceAll("(\\*\\.\\*){2,}", "*.*") // *.*...*.* → *.*
		                            .replaceAll("(\\*){2,}", "*")         // ** → *
		                            .replaceAll("(\\.\\*){2,}", ".*"),
		                    e -> e.getValue(),
		                    Integer::sum // Sum frequencies if two keys collapse to same string
		            ));
		    Map<String, Integer> result = removeRedundantParents(patternCounts);
		    s_logger.info("Time Taken to fo final cleanup (ms): " + (System.currentTimeMillis() - t1));
		    return result;
		}

		/**
		 * Example: in a group of 10 three-token lines, "User" at position 0 in 9 lines gives a
		 * ratio of 0.9 and is kept, while a name appearing in 3 of 10 lines gives 0.3 and that
		 * position becomes "*". At most one token can reach 0.8, because two would need 160% of
		 * the lines, so the findFirst pick is unambiguous when it is kept.
		 */
		private static Map<String, Integer> generalizeByStableTokenPositions(Map<Integer, List<List<String>>> linesByLength) {
			Map<String, Integer> result = new HashMap<>();
			double STABILITY_THRESHOLD = 0.8;

			for (Map.Entry<Integer, List<List<String>>> entry : linesByLength.entrySet()) {
			    List<List<String>> lines = entry.getValue();
			    int tokenCount = entry.getKey();

			    // Track frequency per position
			    List<Map<String, Integer>> positionFrequency = new ArrayList<>(tokenCount);
			    for (int i = 0; i < tokenCount; i++) positionFrequency.add(new HashMap<>());

			    for (List<String> tokens : lines) {
			        for (int i = 0; i < tokenCount; i++) {
			            String token = tokens.get(i);
			            Map<String, Integer> freqMap = positionFrequency.get(i);
			            freqMap.put(token, freqMap.getOrDefault(token, 0) + 1);
			        }
			    }

			    // Determine stable tokens based on frequency
			    List<String> stableTokens = new ArrayList<>(tokenCount);
			    for (int i = 0; i < tokenCount; i++) {
			        Map<String, Integer> freqMap = positionFrequency.get(i);
			        int maxCount = freqMap.values().stream().mapToInt(Integer::intValue).max().orElse(0);
			        String mostFrequent = freqMap.entrySet().stream()
			                .filter(e -> e.getValue() == maxCount)
			                .map(Map.Entry::getKey)
			                .findFirst()
			                .orElse("*");

			        double ratio = (double) maxCount / lines.size();
			        stableTokens.add(ratio >= STABILITY_THRESHOLD ? mostFrequent : "*");
			    }

			    // Generalize each line
			    for (List<String> tokens : lines) {
			        StringBuilder sb = new StringBuilder();
			        for (int i = 0; i < tokenCount; i++) {
			            // A stable position appends this line's own token, not the most frequent
			            // one, so lines that differ there produce separate patterns.
			            sb.append(stableTokens.get(i).equals("*") ? "*" : tokens.get(i)).append(" ");
			        }

			        String generalized = sb.toString()
			                .replaceAll("(\\*\\s+)+\\*", "*")
			                .replaceAll("\\*(?:[.:/-]\\*)+", "*")
			                .trim();

			        // Counts are accumulated across all length groups under the generalized
			        // string.
			        result.put(generalized, result.getOrDefault(generalized, 0) + 1);
			    }
			}
			return result;
		}

		private static String generalizeLineForSuppression(String line) {
		    return LogLineNormalizer.normalizeLogLine(line); // use same pipeline
		}

		protected static Map<String, Integer> removeRedundantParents (Map<String, Integer> patterns){
			return patterns;

		}
}
