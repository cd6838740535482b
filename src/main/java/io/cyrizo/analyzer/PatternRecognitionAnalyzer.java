package io.cyrizo.analyzer;

import io.cyrizo.CyriZoOrchestrator;
import io.cyrizo.entity.LogEntry;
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
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import smile.clustering.KMeans;

public class PatternRecognitionAnalyzer {

	private final static Logger s_logger = LogManager.getLogger(PatternRecognitionAnalyzer.class);

	/**
	 * Matches text like "heap: 512 (MB)": a word, a colon, a number and a word in parentheses.
	 */
	static Pattern countPattern = Pattern.compile("(\\w+): (\\d+) \\((\\w+)\\)");

	
	public static void main(String[] args) throws IOException {

		List<String> rawLog = Files.readAllLines(Paths.get("D:\\workspace\\pattern _matching\\yc4.log"));

		CyriZo cyriZo = CyriZoOrchestrator.analyze(rawLog, "yc4");

		findPatterns(cyriZo);

		System.out.println("=== printing patterns ===");
		Map<String, Integer> map = cyriZo.getTableViewLogAnalytics().getDuplicatePattern();
		System.out.println(map);

	}

	public static void detectGoldenPatternBehavior(Map<String, Integer> map, CyriZo cyriZo) {

		// Create a new map to store the result grouped by value
		Map<Integer, List<String>> groupedMap = map.entrySet().stream().collect(

				Collectors.groupingBy(

						Map.Entry::getValue,

						Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

		for (Map.Entry<Integer, List<String>> entry : groupedMap.entrySet()) {
			List<String> list = entry.getValue();

			// Find the maximum word count in the current list
			int maxWordCount = list.stream().mapToInt(s -> s.split(" ").length).max().orElse(0);

			// Filter the list to keep only the entries with the maximum word count
			List<String> filteredList = list.stream().filter(s -> s.split(" ").length == maxWordCount)
					.collect(Collectors.toList());

			// Update the entry with the filtered list
			entry.setValue(filteredList);
		}

		Iterator<Map.Entry<String, Integer>> mapIterator = map.entrySet().iterator();

		while (mapIterator.hasNext()) {

			Map.Entry<String, Integer> m = mapIterator.next();

			// Every pattern seen more than once is removed here and comes back at 108 as one
			// merged wildcard pattern per distinct count. This method changes the map it is given.
			if (m.getValue() > 1) {
				mapIterator.remove();
			}
		}

		groupedMap.forEach((value, keys) -> {

			String[][] array2D = new String[keys.size()][];
			for (int i = 0; i < keys.size(); i++) {
				array2D[i] = keys.get(i).split(" ");
			}

			// Call the findCommonElements function and get the result as List<Object>
			List<Object> patternList = findCommonElements(array2D);

			// Join the common elements into a space separated pattern
			String patternMatcher = Arrays.toString((String[]) patternList.get(0));

			// Arrays.toString gives "[a, *, c]"; stripping the brackets and commas leaves "a * c".
			// Commas or brackets inside a token are stripped as well.
			patternMatcher = patternMatcher.replaceAll("\\[", "").replaceAll("\\]", "").replace(",", "");

			int count = (int) patternList.get(1);

			// Keyed by the merged pattern, so two count groups that merge to the same text keep
			// only the later value.
			map.put(patternMatcher, value);

		});

		removeSimilarSubstringKeys(map);

		// Count-1 entries that survived the substring pass are dropped here, so only patterns seen
		// more than once are stored.
		map.entrySet().removeIf(entry -> entry.getValue() == 1);

		cyriZo.getTableViewLogAnalytics().setDuplicatePattern(map);

	}

	/**
	 * data must hold at least one row, since data[0] is read without a check.
	 */
	public static List<Object> findCommonElements(String[][] data) {
		// Using a sorted set to keep the common elements unique
		Set<String> common = new TreeSet<>(Arrays.asList(data[0]));

		// Loop through each row and find common elements
		for (int i = 1; i < data.length; i++) {
			Set<String> currentRow = new HashSet<>(Arrays.asList(data[i]));
			common.retainAll(currentRow);
		}

		String outputString = "";

		String[] output = new String[data[0].length];

		// Output keeps the order of the first row. A token not shared by every row becomes "*", so
		// rows "a b c" and "a x c" give [a, *, c].
		for (int i = 0; i < data[0].length; i++) {

			if (common.contains(data[0][i])) { // Check if value exists in the set

				output[i] = data[0][i];

				outputString = outputString + data[0][i] + ",";

			} else {
				output[i] = "*";
			}
		}

		if (outputString.lastIndexOf(',') != -1) {
			outputString = outputString.substring(0, outputString.lastIndexOf(','));
		}

		int cnt = 0;

		for (int i = 0; i < data.length; i++) {

			String str = String.join(",", data[i]);

			// Counts rows whose comma-joined tokens hold the shared tokens as one contiguous run.
			// For the rows above, "a,c" is not in "a,b,c", so neither row is counted.
			if (str.contains(outputString)) {
				cnt++;
			}

		}

		List<Object> list = new LinkedList<>();
		list.add(output);
		list.add(cnt);

		return list;

	}

	public static void removeSimilarSubstringKeys(Map<String, Integer> map) {

		// Iterate through the map entries
		Iterator<Map.Entry<String, Integer>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Integer> currentEntry = iterator.next();
			String currentKey = currentEntry.getKey();
			int v = currentEntry.getValue();

			boolean isSubstring = false;

			for (String otherKey : map.keySet()) {
				// A count-1 key is dropped when it is contained in any other key, regardless of
				// that key's count.
				if (!currentKey.equals(otherKey) && otherKey.contains(currentKey)) {
					isSubstring = true;
					break;
				}
			}

			// If it's a substring of any other key and value is 1, remove it
			if (isSubstring && v == 1) {
				iterator.remove(); // Remove from the map
			}
		}

		Iterator<Map.Entry<String, Integer>> iter = map.entrySet().iterator();

		while (iter.hasNext()) {

			Map.Entry<String, Integer> entry = iter.next();

			String key = entry.getKey().trim();

			// Split the string by spaces
			String[] keys = key.split("\\s+");

			// Check if all split strings are "*"
			boolean allStar = true;
			for (int i = 0; i < keys.length; i++) {
				String s = keys[i];

				// Keys made only of wildcards carry no fixed text and are removed.
				if (!s.trim().equals("*")) {
					allStar = false;
					break;
				}
			}

			// If all are "*", remove the entry
			if (allStar) {
				iter.remove();
			}

		}

	}

	private static List<String> prepareOrderedList(String[] data) {

		List<String> list = new LinkedList<String>();

		for (int i = 0; i < data.length; i++) {
			list.add(data[i]);
		}

		return list;
	}

	public static List<String> readLinesFromFile(CyriZo cyriZo) {
		List<String> lines = new ArrayList<>();

		int msgIndex = -1;

		// Determine message column index if table view records are present
		if (cyriZo.getTableViewRecords() != null) {
			msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
		}

		// If table view records are present
		if (cyriZo.getTableViewRecords() != null) {
			for (MultiElementLogLine multiElementLogLine : cyriZo.getTableViewRecords()) {

				// Rows with too few elements to reach the message column are skipped.
				if (multiElementLogLine.getElements().size() > msgIndex) {
					String content = multiElementLogLine.getElements().get(msgIndex).getContent();
					lines.add(content);
				}

			}
			return lines; // Return immediately if table records exist
		}

		// If table view records are not present, use list view records
		for (SingleElementLogLine singleElementLogLine : cyriZo.getListViewRecords()) {
			lines.add(singleElementLogLine.getContent());
		}

		return lines;
	}

	public static Map<String, Integer> buildVocabulary(List<String> lines) {
		Map<String, Integer> vocabulary = new HashMap<>();

		for (String line : lines) {
			line = line.toLowerCase();
			String[] tokens = line.split("\\s+");

			for (String token : tokens) {
				if (!vocabulary.containsKey(token)) {
					// containsKey has just failed, so every token maps to 1. Only the key set and
					// its size matter.
					vocabulary.put(token, vocabulary.getOrDefault(token, 1));
				}
			}
		}

		return vocabulary;
	}

	public static List<LogEntry> createLogEntryObjects(List<String> logEntries, Map<String, Integer> vocabulary) {
		List<LogEntry> entries = new ArrayList<>();

		for (String content : logEntries) {
			entries.add(new LogEntry(content, vocabulary));
		}

		return entries;
	}

	public static List<String> extractPatterns(String text, int n) {
		String[] tokens = text.split("\\s+");

		List<String> patterns = new ArrayList<>();

		// Lines shorter than n are padded with marker tokens up to n. This yields exactly one
		// pattern, which is the line itself once the markers are stripped. For example, "a b" with
		// n=6 gets 4 markers and yields "a b".
		if (tokens.length < n) {
			int diff = n - tokens.length;

			for (int i = 0; i < diff; i++) {
				text = text + " @YC1234 ";
			}

			tokens = text.split("\\s+");
		}

		// A line of t tokens with t >= n yields t - n + 1 overlapping n-grams.
		for (int i = 0; i <= tokens.length - n; i++) {
			StringBuilder pattern = new StringBuilder();
			for (int j = 0; j < n; j++) {
				if (j > 0) {
					pattern.append(" ");
				}
				pattern.append(tokens[i + j]);
			}

			// Add the pattern with the padding marker stripped
			patterns.add(pattern.toString().replace("@YC1234", "").trim());
		}

		return patterns;

	}

	public static void updateGlobalPatternCounts(Map<String, Integer> globalPatternCounts,
			Map<String, Integer> clusterPatternCounts) {

		for (Map.Entry<String, Integer> entry : clusterPatternCounts.entrySet()) {
			String pattern = entry.getKey();
			int count = entry.getValue();

			// Patterns shaped like "name: number (word)" get their numbers normalized and counts accumulated
			Matcher matcher = countPattern.matcher(pattern);

			// find() matches anywhere in the pattern, but the replace on the next line turns every
			// digit run into "#". For example, "heap: 512 (MB)" with 3 and "heap: 256 (MB)" with 2
			// sum to "heap: # (MB)" with 5. Other patterns keep their highest count from any
			// single cluster.
			if (matcher.find()) {

				pattern = pattern.replaceAll("(\\d+)", "#");

				// Get the current global count for this pattern, defaulting to 0 if not present
				count = count + globalPatternCounts.getOrDefault(pattern, 0);

			}

			// Update the global count with the new value
			globalPatternCounts.put(pattern,
					Math.max(globalPatternCounts.getOrDefault(pattern, 0), count));

		}

	}

	public static Map<String, Integer> selectTopPatterns(Map<String, Integer> patternCounts, int topN) {

		Set<String> exceptionSet = new HashSet<String>();

		Map<String, Integer> topPatterns = new LinkedHashMap<>();

		// Descending count, limited to topN. The LinkedHashMap keeps that rank order. Ties follow
		// the iteration order of the input map.
		patternCounts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(topN)
				.forEach(entry -> {

					String pattern = entry.getKey();
					int count = entry.getValue();
					topPatterns.put(pattern, count);

					String exceptionClass = exceptionParser(entry.getKey());

					if (!exceptionSet.contains(exceptionClass) && exceptionClass != null) {
						exceptionSet.add(exceptionClass);
					}

				});

		return topPatterns;
	}

	public static double euclideanDistance(double[] point1, double[] point2) {
		double sum = 0.0;
		// point2 must be at least as long as point1.
		for (int i = 0; i < point1.length; i++) {
			sum += Math.pow(point1[i] - point2[i], 2);
		}
		return Math.sqrt(sum);
	}

	// K-Means++ initialization
	public static double[][] kMeansPlusPlusInitialization(double[][] data, int k) {
		Random random = new Random();
		List<double[]> centroids = new ArrayList<>();

		// data must be non-empty, or nextInt(0) throws. The generator is unseeded, so centroids
		// differ between runs.
		centroids.add(data[random.nextInt(data.length)]); // Choose the first centroid randomly

		while (centroids.size() < k) {
			double[] distances = new double[data.length];

			for (int i = 0; i < data.length; i++) {
				double minDist = Double.MAX_VALUE;
				for (double[] centroid : centroids) {
					double dist = euclideanDistance(data[i], centroid);
					minDist = Math.min(minDist, dist);
				}
				distances[i] = minDist * minDist; // Square the distance
			}

			double totalDist = Arrays.stream(distances).sum();
			// Each point is picked with probability proportional to its squared distance from the
			// nearest chosen centroid. If every distance is 0, rand is 0 and data[0] is picked.
			double rand = random.nextDouble() * totalDist;
			double cumulativeDist = 0.0;

			for (int i = 0; i < data.length; i++) {
				cumulativeDist += distances[i];
				if (cumulativeDist >= rand) {
					centroids.add(data[i]);
					break;
				}
			}
		}

		double[][] centroidArray = new double[k][data[0].length];
		for (int i = 0; i < k; i++) {
			// Centroid rows are the same arrays as the chosen data rows, not copies.
			centroidArray[i] = centroids.get(i);
		}
		return centroidArray;
	}

	public static double calculateDistortion(double[][] data, double[][] centroids) {
		double distortion = 0.0;
		for (double[] point : data) {
			double minDist = Double.MAX_VALUE;
			for (double[] centroid : centroids) {
				double dist = euclideanDistance(point, centroid);
				minDist = Math.min(minDist, dist);
			}
			// This is the sum of squared distances from each point to its nearest centroid.
			distortion += minDist * minDist; // Sum of squared distances
		}
		return distortion;
	}

	public static String exceptionParser(String lineWithException) {

		// Regular expression pattern to match exception class names
		String regex = "(\\w+(\\.\\w+)+\\.[A-Za-z0-9]+Exception)";

		// Compile the regex pattern
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(lineWithException);

		// If a match is found
		if (matcher.find()) {
			// Extract and return the matched exception class name
			String exceptionClass = matcher.group(1);
			s_logger.info("Found exception class: " + exceptionClass);
			return exceptionClass;
		}

		return null;
	}

	public static void findPatterns(CyriZo cyriZo) throws RuntimeException {

		// Nothing to analyze if neither table view nor list view records are present
		if (cyriZo.getTableViewRecords() == null && cyriZo.getListViewRecords() == null) {
			return;
		}

		// If table view records are present then consider them first, else uses listview records

		List<String> logEntries = readLinesFromFile(cyriZo);

		// Nothing to cluster if the records hold no lines
		if (logEntries.isEmpty()) {
			return;
		}

		// Build vocabulary
		Map<String, Integer> vocabulary = buildVocabulary(logEntries);

		// Create LogEntry objects

		List<LogEntry> entries = createLogEntryObjects(logEntries, vocabulary);
		// Set the log records to null to reduce memory consumption
		logEntries = null;

		// Determine the number of features (size of vocabulary)
		int vocabularySize = vocabulary.size();
		// Set the vocabulary to null to reduce memory consumption
		vocabulary = null;

		int k = 3; // Number of clusters, change as needed

		// Initialize the data points for k-means clustering
		double[][] data = new double[entries.size()][vocabularySize];
		// Each row is replaced by the entry's own point, so its length is whatever LogEntry
		// produces, not necessarily vocabularySize.
		for (int i = 0; i < entries.size(); i++) {
			data[i] = entries.get(i).getPoint();
		}

		double[][] centroids = kMeansPlusPlusInitialization(data, k);
		double distortion = calculateDistortion(data, centroids);

		KMeans kMeans = new KMeans(distortion, centroids, new int[data.length]);

		int[] labels = kMeans.y;

		// Aggregate frequent recurring patterns across clusters
		Map<String, Integer> globalPatternCounts = new HashMap<>();

		int n = 6;

		for (int cluster = 0; cluster < k; cluster++) {

			Map<String, Integer> clusterPatternCounts = new LinkedHashMap<>();
			for (int i = 0; i < entries.size(); i++) {

				// labels must have one slot per entry, since it is indexed by entry position.
				if (labels[i] == cluster) {
					String content = entries.get(i).getContent();

					List<String> patterns = extractPatterns(content, n);

					for (String pattern : patterns) {
						clusterPatternCounts.put(pattern, clusterPatternCounts.getOrDefault(pattern, 0) + 1);
					}

				}

			}

			updateGlobalPatternCounts(globalPatternCounts, clusterPatternCounts);

		}

		// Collect the top recurring patterns across clusters
		Map<String, Integer> map = selectTopPatterns(globalPatternCounts, 200);

		// Update the patterns occurence in cyrizo object

		if (cyriZo.getTableViewRecords() != null) {
			cyriZo.getTableViewLogAnalytics().setDuplicatePattern(map);
		}

		if (cyriZo.getListViewRecords() != null) {
			cyriZo.getTextViewLogAnalytics().setDuplicatePattern(map);
		}
		// Detect the golden pattern leverage the table view as list view (strings) data
		// structure is used
		detectGoldenPatternBehavior(map, cyriZo);

	}

}
