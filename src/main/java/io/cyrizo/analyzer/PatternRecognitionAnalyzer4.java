package io.cyrizo.analyzer;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Finds repeated message patterns in an analyzed log and stores each pattern with its occurrence
 * count in the table-view analytics.
 */
public class PatternRecognitionAnalyzer4 {
	private static final Logger s_logger = LogManager.getLogger(PatternRecognitionAnalyzer4.class);

	public static void main(String[] args) throws IOException {
		List<String> rawLog = Files.readAllLines(Paths.get("D:\\sampledev\\pattern _matching\\redmi_logs-1.log"));
		CyriZo cyriZo = CyriZoOrchestrator.analyze(rawLog, "redmi_logs-1");
		findPatterns(cyriZo);
	}

	/**
	 * This method reads the log lines of the given CyriZo. After that it applies
	 * the following steps - <br>
	 * 1. Group the log lines by their normalized form (<NUM>, <STR>, <CLASS> etc). <br>
	 * 2. Inside each group, sub-group the lines using a strong match (at least 3
	 * equal words at the same positions). <br>
	 * 3. Find the common words across each sub-group and join them with "*"
	 */
	public static void findPatterns(CyriZo cyriZo) {

		List<String> logs = readLinesFromFile(cyriZo);

		// Group overall log lines by their normalized form
		Map<String, List<String>> patternGroups = normalizeLogLines(logs);

		Map<String, Integer> finalMap = new LinkedHashMap<>();

		List<String> addPatternList = new ArrayList<>();

		// Fills finalMap with the patterns found in each normalized group. Lines that stay alone
		// (count 1, no "*") are collected in addPatternList for a second pass.
		performLogGrouping(patternGroups, finalMap, addPatternList);

		// Groups the leftover single lines against each other; addPatternList is empty afterwards.
		secondTimeGrouping(finalMap, addPatternList);

		// Ignore the pattern/log_line which has count=1
	    finalMap = finalMap.entrySet().stream()
	    			.filter(entry -> entry.getValue() != 1)
	    			.sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
	                .collect(Collectors.toMap(
	                		Map.Entry::getKey,
	                        Map.Entry::getValue,
	                        (e1, e2) -> e1,
	                        LinkedHashMap::new
	                ));

	    // Keep the pattern/log_line whose count is not 1 or which contains "*"
	    finalMap = finalMap.entrySet().stream()
	    		.filter(entry -> entry.getValue() != 1 || entry.getKey().contains("*"))
	            .collect(Collectors.toMap(
	            		Map.Entry::getKey,
	                    Map.Entry::getValue,
	                    (e1, e2) -> e1,
	                    LinkedHashMap::new
	            ));
	    // Entries arrive sorted by count, highest first, and the LinkedHashMap keeps that order in
	    // the stored result.
	    cyriZo.getTableViewLogAnalytics().setDuplicatePattern(finalMap);
	}

	public static void thirdRoundGrouping(Map<String, Integer> finalMap, List<String> addPatternList) {
		// Perform strong match again on addPatternList to group them properly
		addPatternList.addAll(finalMap.keySet());

		// groupLogsStrongMatch empties addPatternList unless it holds exactly one line.
		Map<String, List<String>> strongGroups = groupLogsStrongMatch(addPatternList);

		Map<String, Integer> finalResultMap = new HashMap<>();

		for (Map.Entry<String, List<String>> m :  strongGroups.entrySet()) {
			for (String s : m.getValue()) {
				// Patterns that joined a group leave finalMap here, so only the merged pattern of
				// the group comes back.
				finalMap.remove(s);
			}
		}
		performLogGrouping(strongGroups, finalResultMap, addPatternList);

		// Add the patterns of this round which are not yet in the final map
		if (!finalResultMap.isEmpty()) {
			for (Map.Entry<String, Integer> m : finalResultMap.entrySet()) {
				// Patterns already in finalMap keep their count; this round only adds new ones.
				if (!finalMap.containsKey(m.getKey())) {
					finalMap.put(m.getKey(), m.getValue());
				}
			}
		}

	}

	public static void secondTimeGrouping(Map<String, Integer> finalMap, List<String> addPatternList) {
		Map<String, List<String>> strongGroups = new LinkedHashMap<>();
		List<String> tmpAddPatternList = new ArrayList<>();
		// The copy is needed because groupLogsStrongMatch removes lines from addPatternList.
		tmpAddPatternList.addAll(addPatternList);
		strongGroups = groupLogsStrongMatch(addPatternList);

		// Every line that is not a group key gets its own entry with an empty list, so lines
		// without a partner are still counted.
		for (String p : tmpAddPatternList) {
			if (!strongGroups.containsKey(p)) {
				List<String> unmatchedList = new ArrayList<>();
				strongGroups.put(p, unmatchedList);
			}
		}
		// Cleared here because groupLogsStrongMatch does not empty a single-line list.
		addPatternList.clear();
		performPatternRecognition(finalMap, strongGroups);
	}

	/*
	  This method does pattern matching on already processed/grouped entities and
	  adds the common pattern of each group with its count to finalMap
	 */
	public static void performPatternRecognition(Map<String, Integer> finalMap, Map<String, List<String>> strongGroups) {
		for (Map.Entry<String, List<String>> entry : strongGroups.entrySet()) {

			List<String> l = entry.getValue();
			// A key holding all three placeholders is not added to its own list; any other key is
			// added once.
			if ((entry.getKey().contains("<NUM>")) && (entry.getKey().contains("<CLASS>"))
					&& (entry.getKey().contains("<STR>"))) {
			} else {
				if (!l.contains(entry.getKey())) {
					l.add(entry.getKey());
				}
			}
			// This empties l when it holds more than one line.
			Map<String, List<String>> anotherStrongGroups = groupLogsStrongMatch(l);
			if (!anotherStrongGroups.isEmpty()) {
				List<String> patternList = new ArrayList<>();
				for (Map.Entry<String, List<String>> ag : anotherStrongGroups.entrySet()) {
					patternList.addAll(ag.getValue());
				}

				for (Iterator<String> iter = patternList.iterator(); iter.hasNext();) {
				    String s = iter.next();
				    if (s.contains("<NUM>") || s.contains("<STR>") || s.contains("<CLASS>")) {
				    	iter.remove();
				    	continue;
				    }
				}

				String[][] words = new String[patternList.size()][];
				int index = 0;
				for (String s : patternList) {
					words[index] = s.split("\\s+");
					index++;
				}

				List<Object> p = findCommonElements(words);
				String pattern = Arrays.toString((String[]) p.get(0));
				// Strips the brackets and commas of Arrays.toString, which also drops commas
				// inside words, and turns "<NUM>" into "*". Example: [Saved, *, files] becomes
				// "Saved * files".
				pattern = pattern.replace(",", "").replace("[", "").replace("]", "").replace("<NUM>", "*").trim();
				
				// Counts add up when several groups produce the same pattern.
				finalMap.put(pattern, finalMap.getOrDefault(pattern, 0) + (Integer)p.get(1));
			}
		}
	}

	/*
	 * This method does grouping of list of element using strong match
	 * (using word count=3). It will try to find out the common word from each 
	 * element by running another round of grouping inside each
	 * element of the list.
	 */
	public static void performLogGrouping(Map<String, List<String>> patternGroups,
			Map<String, Integer> finalMap, List<String> addPatternList) {

		for (Map.Entry<String, List<String>> entry : patternGroups.entrySet()) {

			List<String> l = entry.getValue();
			Map<String, List<String>> anotherStrongGroups = groupLogsStrongMatch(l);
			if (!anotherStrongGroups.isEmpty()) {
				List<String> patternList = new ArrayList<>();
				for (Map.Entry<String, List<String>> ag : anotherStrongGroups.entrySet()) {
					for (String s1 : ag.getValue()) {
						// Lines still holding placeholders are left out of the common-word search.
						if (s1.contains("<CLASS>") || s1.contains("<STR>") || s1.contains("<NUM>")) {
							continue;
						} else {
							patternList.add(s1);
						}
					}
					if (!ag.getKey().contains("<NUM>")) {
						if (!patternList.contains(ag.getKey())) {
							patternList.add(ag.getKey());
						}
					}
				}

				String[][] words = new String[patternList.size()][];
				int index = 0;
				for (String s : patternList) {
					words[index] = s.split("\\s+");
					index++;
				}

				List<Object> p = findCommonElements(words);
				String pattern = Arrays.toString((String[]) p.get(0));
				int cnt = (int) p.get(1);
				pattern = pattern.replace(",", "").replace("[", "").replace("]", "").trim();
				// A pattern with "*" adds to its existing count. A literal line is stored only if
				// seen more than once, and then it replaces the old count.
				if (pattern.contains("*")) {
					finalMap.put(pattern, finalMap.getOrDefault(pattern, 0) + (Integer) p.get(1));
				} else {
					if (cnt > 1) {
						finalMap.put(pattern, cnt);
					}
				}

				boolean match = pattern.matches(".*\\*.*");
				// Lines that matched nothing go to the next round instead of finalMap.
				if (!match && cnt == 1) {
					addPatternList.add(pattern);
				}
			}
		}
	}

	/*
	 * This method will perform basic log normalization and then group the
	 * original log lines by their normalized form.
	 */
	public static Map<String, List<String>> normalizeLogLines(List<String> logs) {

		Map<String, List<String>> patternGroups = new LinkedHashMap<>();
		for (String s : logs) {
			// Null and blank lines all share one group.
			String norm = normalizeLine(s);
			patternGroups.computeIfAbsent(norm, k -> new ArrayList<>()).add(s);
		}
		return patternGroups;
	}

	/*
	 * This method will read the log-line from list-view and table-view.
	 */
	public static List<String> readLinesFromFile(CyriZo cyriZo) {

		List<String> lines = new ArrayList<>();

		int msgIndex = -1;
		if (cyriZo.getTableViewRecords() != null) {
			msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
		}

		if (cyriZo.getTableViewRecords() != null) {
			for (MultiElementLogLine multiElementLogLine : cyriZo.getTableViewRecords()) {
				// Rows with too few elements to reach the message column are skipped.
				if (multiElementLogLine.getElements().size() > msgIndex) {
					String content = multiElementLogLine.getElements().get(msgIndex).getContent();
					lines.add(content);
				}
			}
		} else {
			// Without table-view records, the whole list-view line is used.
			for (SingleElementLogLine singleElementLogLine : cyriZo.getListViewRecords()) {
				lines.add(singleElementLogLine.getContent());
			}
		}

		return lines;
	}

	/**
	 * Replaces common patterns in log lines with placeholders
	 */
	public static String normalizeLine(String line) {
		if (line == null || line.trim().isEmpty()) {
			return "";
		}

		// Step 1: Replace hex addresses/IDs (8+ hex chars)
		String normalized = line;
		// Hex runs are replaced before numbers, so any run of eight or more digits becomes <HEX>,
		// not <NUM>. Example: "0x1F" and "12345678" both become "<HEX>".
		normalized = normalized.replaceAll("0x[0-9a-fA-F]+", "<HEX>");
		normalized = normalized.replaceAll("[a-fA-F0-9]{8,}", "<HEX>");

		// Step 2: Replace fully-qualified class names
		normalized = normalized.replaceAll("([a-zA-Z_][\\w$]*\\.)+[A-Z][\\w$]*", "<CLASS>");

		// Step 3: Replace numeric values (integers, decimals)
		normalized = normalized.replaceAll("\\b\\d+\\b", "<NUM>");
		normalized = normalized.replaceAll("\\b\\d+\\.\\d+\\b", "<NUM>");

		// Step 4: Replace quoted strings
		normalized = normalized.replaceAll("\"[^\"]*\"", "\"<STR>\"");

		// Step 5: Replace file names and line numbers in stack traces
		normalized = normalized.replaceAll("\\([\\w$]+\\.java:\\d+\\)", "(<FILE>:<NUM>)");

		return normalized;
	}

	/*
	 * This method will do word by word comparison and perform common subsequence
	 * recognition by replacing the non-common word with "*" along with total count
	 */
	public static List<Object> findCommonElements(String[][] data) {
		// Convert first row to a set for comparison

		Set<String> common = new TreeSet<>(Arrays.asList(data[0]));

		// Compare with each subsequent row
		for (int i = 1; i < data.length; i++) {
			// Keeps the words present in every row, regardless of their position or repetition.
			Set<String> currentRow = new HashSet<>(Arrays.asList(data[i]));
			common.retainAll(currentRow);
		}

		String outputString = "";
		// Create the output array with common elements and "*" for non-common
		String[] output = new String[data[0].length];
		// The output follows the first row word by word and has the first row's length.
		for (int i = 0; i < data[0].length; i++) {
			if (common.contains(data[0][i])) {
				output[i] = data[0][i];
				outputString = outputString + data[0][i] + ",";
			} else {
				output[i] = "*";
			}
		}

		// outputString holds the common words of the first row in order, joined by commas, e.g.
		// "Saved,files".
		if (outputString.lastIndexOf(",") != -1) {
			outputString = outputString.substring(0, outputString.lastIndexOf(","));
		}

		int cnt = 0;
		boolean classOrStrFound = false;
		for (int i = 0; i < data.length; i++) {
			String str = String.join(",", data[i]);
			if (str.contains("<CLASS>")) {
				classOrStrFound = true;
			} else if (str.contains("<STR>")) {
				classOrStrFound = true;
			} else {
				// A row counts if its comma-joined words contain that string. Rows with <CLASS> or
				// <STR> are never counted here.
				if (str.contains(outputString) || str.equals(outputString)) {
					cnt++;
				}
			}
		}

		// When no row counted, the count falls back to the number of rows.
		if (cnt == 0 && !classOrStrFound) {
			cnt = data.length;
		} else {
			if (cnt == 0 && classOrStrFound) {
				cnt = data.length;
			}
		}

		// Element 0 is the String[] pattern and element 1 the Integer count; callers cast by
		// position.
		List<Object> list = new LinkedList<>();
		list.add(output);
		list.add(cnt);

		return list;
	}

	/**
	 * Groups log lines that match strongly, i.e. at least 3 non-numeric words are
	 * equal at the same positions.
	 *
	 * @param logs List of log lines; matched lines are removed from it
	 * @return Map of strong match keys to grouped log lines
	 */
	public static Map<String, List<String>> groupLogsStrongMatch(List<String> logs) {
		Map<String, List<String>> strongGroups = new LinkedHashMap<>();

		// A single line forms its own group and, unlike in the loop below, stays in the list.
		if (logs.size() == 1) {
			List<String> smallList = new ArrayList<>();
			smallList.add(logs.get(0));
			strongGroups.put(logs.get(0), smallList);
			return strongGroups;
		}

		// Consumes the list. Each line is compared only with the base line, and a base with no
		// partner is dropped from the result.
		while (!logs.isEmpty()) {
			String baseLine = logs.remove(0);
			List<String> baseTokens = getNonNumericTokenList(baseLine);

			List<String> matchedLines = new ArrayList<>();
			Iterator<String> iterator = logs.iterator();
			while (iterator.hasNext()) {
				String candidate = iterator.next();
				List<String> candidateTokens = getNonNumericTokenList(candidate);

				int strongMatchCount = getStrongMatchCount(baseTokens, candidateTokens);
				if (strongMatchCount >= 3) {
					matchedLines.add(candidate);
					iterator.remove();
				}
			}

			if (!matchedLines.isEmpty()) {
				matchedLines.add(baseLine);
				// The base line is the key and comes last in its own group.
				strongGroups.put(baseLine, matchedLines);
			}
		}

		return strongGroups;
	}

	// Counts the positions at which both token lists hold the same token
	private static int getStrongMatchCount(List<String> baseTokens, List<String> candidateTokens) {
		// Only the shared prefix is compared, after numbers were removed, so tokens may shift
		// position. Example: "took 5 ms" gives [took, ms].
		int minLength = Math.min(baseTokens.size(), candidateTokens.size());
		int count = 0;
		for (int i = 0; i < minLength; i++) {
			if (baseTokens.get(i).equals(candidateTokens.get(i))) {
				count++;
			}
		}
		return count;
	}

	// Splits line into tokens, removes numeric tokens
	private static List<String> getNonNumericTokenList(String line) {
		// A leading blank yields an empty first token.
		String[] tokens = line.split("\\s+");
		List<String> result = new ArrayList<>();
		for (String token : tokens) {
			if (!token.matches("\\d+")) {
				result.add(token);
			}
		}
		return result;
	}

	/*
	 * This method will return list of non matching words
	 */
	public List<String> getNonMatchingWords(String str1, String str2) {
		List<String> nonMatchedList = new ArrayList<>();
		// Words are split on commas, not spaces. Words only in str1 come first, then words only in
		// str2.
		Set<String> set1 = new HashSet<>(Arrays.asList(str1.split(",")));
		Set<String> set2 = new HashSet<>(Arrays.asList(str2.split(",")));

		set1.removeIf(String::isEmpty);
		set2.removeIf(String::isEmpty);

		// Find words in str1 but not in str2
		Set<String> onlyInStr1 = new HashSet<>(set1);
		onlyInStr1.removeAll(set2);

		// Find words in str2 but not in str1
		Set<String> onlyInStr2 = new HashSet<>(set2);
		onlyInStr2.removeAll(set1);

		if (!onlyInStr1.isEmpty()) {
			nonMatchedList.addAll(onlyInStr1);
		}

		if (!onlyInStr2.isEmpty()) {
			nonMatchedList.addAll(onlyInStr2);
		}

		return nonMatchedList;
	}
	
	
	/**
	 * Keeps one key per normalized form: the last key with "*" seen, otherwise the first key
	 * without "*". Counts of the dropped keys are discarded, and the result follows HashMap order.
	 */
	public static Map<String, Integer> deduplicateLogs2(Map<String, Integer> logs) {
        Map<String, Integer> result = new HashMap<>();
        Map<String, String> normalizedToKey = new HashMap<>();
        Map<String, String> normalizedToStarKey = new HashMap<>();
        Map<String, List<String>> normalizedToAllKeys = new HashMap<>();


        for (String key : logs.keySet()) {
            String normalized = normalize(key);
            normalizedToAllKeys.computeIfAbsent(normalized, k -> new ArrayList<>()).add(key);
            
            if (key.contains("*")) {
            	normalizedToStarKey.put(normalized, key);
            } else {
	            if (!normalizedToKey.containsKey(normalized)) {
	                normalizedToKey.put(normalized, key);
	            }
            }
        }
        
        for (String normalized : normalizedToAllKeys.keySet()) {
        	String toKeep = normalizedToStarKey.getOrDefault(normalized, normalizedToKey.get(normalized));
            result.put(toKeep, logs.get(toKeep));
        }

        return result;
    }
	
	
	/*
	 * Lower-cases the text, replaces numbers and sizes with "*" and keeps only
	 * letters, "*" and single spaces
	 */
    private static String normalize(String str) {
        // Example: "Heap 212.37MB (3)" becomes "heap * *".
        str = str.toLowerCase();
        // Replace memory units e.g., 212.37MB, 107mb
        str = str.replaceAll("\\b\\d+(\\.\\d+)?(kb|mb|gb)\\b", "*");
        // Replace numbers
        str = str.replaceAll("\\b\\d+(\\.\\d+)?\\b", "*");
        // Replace stars in brackets like (*)
        str = str.replaceAll("\\(\\*\\)", "*");
        // Keep letters and *
        str = str.replaceAll("[^a-z* ]", "");
        // Remove extra spaces
        str = str.replaceAll("\\s+", " ").trim();
        return str;
    }

	public static Map<String, Integer> deduplicateLogs(Map<String, Integer> logs) {
		Map<String, Integer> result = new LinkedHashMap<>(logs);

		// Copy of entries to safely iterate and modify
		List<Map.Entry<String, Integer>> entryCopy = new ArrayList<>(result.entrySet());

		for (Map.Entry<String, Integer> baseEntry : entryCopy) {
			String baseKey = baseEntry.getKey();

			if (!baseKey.contains("*")) {
				// Only use keys with * as reference
				continue;
			}

			String[] baseTokens = baseKey.trim().split("\\s+");

			Iterator<Map.Entry<String, Integer>> innerIterator = result.entrySet().iterator();
			while (innerIterator.hasNext()) {
				Map.Entry<String, Integer> compareEntry = innerIterator.next();
				String compareKey = compareEntry.getKey();

				// Keys with "*" are never removed; only literal keys with the same word count can
				// be covered.
				if (compareKey.equals(baseKey) || compareKey.contains("*")) {
					continue;
				}

				String[] compareTokens = compareKey.trim().split("\\s+");

				if (baseTokens.length != compareTokens.length) {
					// Skip if number of words don't match
					continue;
				}

				// Compare token-by-token
				boolean match = false;
				// Non-star words must match ignoring case. A key made only of "*" covers nothing,
				// because match stays false.
				for (int i = 0; i < baseTokens.length; i++) {
					if (!baseTokens[i].equals("*")) {
						if (!baseTokens[i].trim().equalsIgnoreCase(compareTokens[i].trim())) {
							match = false;
							break;
						} else {
							match = true;
						}
					}
				}

				if (match) {
					// Remove the entry without * that is covered by the base pattern
					innerIterator.remove();
				}
			}
		}

		return result;
	}

	/**
	 * Example: "a * * * b" becomes "a * b"; a trailing run such as "a **" becomes "a * " with a
	 * space.
	 */
	public static String replaceRepeatingAsteriksWithOne(String input) {
		// Replace repeating asterisks like '* * * *' or '**' with a single '*'
		return input.replaceAll("(\\*\\s*){2,}", "* ");
	}

	public static Map<String, Integer> cleanMapKeys(Map<String, Integer> inputMap) {
		Map<String, Integer> cleanedMap = new HashMap<>();
		for (Map.Entry<String, Integer> entry : inputMap.entrySet()) {
			String cleanedKey = replaceRepeatingAsteriksWithOne(entry.getKey());
			// Keys that become equal after cleaning collapse into one entry, and the HashMap keeps
			// the later value.
			cleanedMap.put(cleanedKey, entry.getValue());
		}
		return cleanedMap;
	}
}
