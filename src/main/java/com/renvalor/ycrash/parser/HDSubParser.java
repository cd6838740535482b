/*
 * Splits the lines of a heap substitute dump into sections and turns each into a field of HDSub.
 * parseLines assigns every line to the section whose marker was seen last, using getLineType, and
 * parse then hands the class histogram, system properties, heap info and flags sections to their
 * own parsers. A missing section reaches its parser as null, which yields an empty list or map, or
 * a null heap info. Each parser catches its own exceptions, so one bad section does not discard
 * the others.
 */
package com.renvalor.ycrash.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.fastthread.parser.HeapStatsParser;
import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.heap.HDSub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDSubParser {

	private static final Logger s_logger = LogManager.getLogger(HDSubParser.class);
	
	public static final String GC_CLASS_HISTOGRAM = "#instances";
	public static final String SYSTEM_PROPERTIES = "VM.system_properties";
	public static final String HEAP_INFO = "GC.heap_info";
	public static final String FLAGS = "VM.flags";
	
	public HDSub parse(List<String> hdSubLines) {
		try {
			if (hdSubLines == null || hdSubLines.isEmpty()) {
				s_logger.info("HD sub lines are empty");
				return null;
			}

			HDSub hdSub = new HDSub();
			Map<String, List<String>> parsedLines = parseLines(hdSubLines);

			hdSub.setHeapClassHistogram(parseClassHistogram(parsedLines.get(GC_CLASS_HISTOGRAM)));
			hdSub.setSystemProperties(parseSytemProperties(parsedLines.get(SYSTEM_PROPERTIES)));
			hdSub.setHeapInfo(parseHeapInfo(parsedLines.get(HEAP_INFO)));
			hdSub.setFlags(parseFlags(parsedLines.get(FLAGS)));
			return hdSub;

		} catch (Exception e) {
			s_logger.error("Failed to parse heap substitute: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static Map<String, List<String>> parseLines(List<String> hdSubLines) {

		Map<String, List<String>> hdsubLines = new HashMap<>();
		try {
			String type = null;
			for (String line : hdSubLines) {
				if (!StringUtil.isValid(line)) {
					continue;
				}

				// The section carries over from line to line until a new marker appears, and the
				// marker line itself joins its section. Lines before the first marker have no
				// section and are dropped.
				type = getLineType(line, type);

				if (type == null) {
					continue;
				}

				switch (type) {
				case GC_CLASS_HISTOGRAM:
					if(hdsubLines.get(GC_CLASS_HISTOGRAM) == null){
						hdsubLines.put(GC_CLASS_HISTOGRAM, new ArrayList<>());
					}
					hdsubLines.get(GC_CLASS_HISTOGRAM).add(line);
					break;
				case SYSTEM_PROPERTIES:
					if(hdsubLines.get(SYSTEM_PROPERTIES) == null){
						hdsubLines.put(SYSTEM_PROPERTIES, new ArrayList<>());
					}
					hdsubLines.get(SYSTEM_PROPERTIES).add(line);
					break;

				case HEAP_INFO:
					if(hdsubLines.get(HEAP_INFO) == null){
						hdsubLines.put(HEAP_INFO, new ArrayList<>());
					}	
					hdsubLines.get(HEAP_INFO).add(line);
					break;
					
				case FLAGS:
					if(hdsubLines.get(FLAGS) == null){
						hdsubLines.put(FLAGS, new ArrayList<>());
					}
					hdsubLines.get(FLAGS).add(line);
					break;
							
				default:
					break;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse hdsub lines: " + ExceptionUtil.getDetails(e));
		}
		return hdsubLines;
	}


	public static String getLineType(String line, String type) {

		if (!StringUtil.isValid(line)) {
			return type;
		}

		// Markers are tested in this order, so a line containing several is assigned to the first
		// that matches, e.g. #instances.
		if (line.contains(GC_CLASS_HISTOGRAM)) {
			return GC_CLASS_HISTOGRAM;
		} else if (line.contains(SYSTEM_PROPERTIES)) {
			return SYSTEM_PROPERTIES;
		} else if (line.contains(HEAP_INFO)) {
			return HEAP_INFO;
		} else if (line.contains(FLAGS)) {
			return FLAGS;
		} 

		return type;
	}

	private static List<ObjectStatistics> parseClassHistogram(List<String> hdSubLines) {
		List<ObjectStatistics> histogram = new ArrayList<>();
		try {
			if (hdSubLines == null || hdSubLines.size() == 0) {
				return histogram;
			}

			//total lines will look like - Total %d %d
			String hdLine = hdSubLines.get(hdSubLines.size() -1);
			StringTokenizer tokenizer = new StringTokenizer(hdLine, " ");
			long totalInstances = 0;
			double totalSize = 0.00d;
			tokenizer.nextToken();
			if(tokenizer.hasMoreTokens()) {
				totalInstances = Long.parseLong(tokenizer.nextToken());
			}

			if(tokenizer.hasMoreTokens()) {
				totalSize = Double.parseDouble(tokenizer.nextToken());
			}
			
			for (String line : hdSubLines) {
				ObjectStatistics stats = new ObjectStatistics();
				//These lines will look like - %d [I %d %d %s
				//1:   10860693   3048437592  [I (java.base@11.0.6)
				StringTokenizer tokens = new StringTokenizer(line, " ");
				// The header line, which holds the marker, is skipped, as are lines with fewer
				// than three tokens.
				if(tokens.countTokens() < 3 || line.contains(GC_CLASS_HISTOGRAM)) {
					continue;
				}
				
				double size = 0.00d;
				// The first token, the rank such as "1:", is skipped; a line whose next token is
				// not a whole number is skipped.
				tokens.nextToken();
				if(tokens.hasMoreTokens()){
					try {
						stats.setCount(Long.parseLong(tokens.nextToken()));
					}catch(Exception e ) {
						continue;
					}
				}
				
				if(tokens.hasMoreTokens()){
					// A size token that is not a number throws to the outer catch, ending the
					// histogram with the entries built so far.
					size = Long.parseLong(tokens.nextToken());
					// Bytes become kilobytes by truncating division, e.g. 3048437592 bytes gives
					// 2976989 KB, while the percentage uses the raw bytes against the totals row.
					stats.setSize(  (long) (size / 1024));
				}	
				if(tokens.hasMoreTokens()){
					stats.setClassName(tokens.nextToken());	
				}
				stats.setPercentage( (float) ((size/totalSize) *100));
				histogram.add(stats);	
				
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse heap substitute class_histogram: " + ExceptionUtil.getDetails(e));
		}

		return histogram;
	}

	
	private static Map<String, String> parseSytemProperties(List<String> hdSubLines) {
		Map<String, String> systemProperties = new HashMap<>();
		try {
			if (hdSubLines == null || hdSubLines.size() == 0) {
				return systemProperties;
			}

			//These lines will look like - %s=%s
			for (String line : hdSubLines) {
				// Only the text before the first "=" and between the first and second "=" is kept,
				// so "a=b=c" stores a→b. Lines without "=" or with nothing after it are skipped,
				// and a repeated key keeps its last value.
				String[] tokens = line.split("=");
				if(tokens.length < 2) {
					continue;
				}
				systemProperties.put(tokens[0], tokens[1]);
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse heap substitute system properties: " + ExceptionUtil.getDetails(e));
		}

		return systemProperties;
	}
	
	
	private static JVMHeapStats parseHeapInfo(List<String> hdSubLines) {
		try {
			// A null section throws here and, like any parse failure, returns null without
			// logging.
			PeekingIterator<String> iterator = Iterators.peekingIterator(hdSubLines.iterator());
			JVMHeapStats heapStats = HeapStatsParser.parseHeapStats(iterator);
			return heapStats;
		}catch(Exception e) {
		}
		return null;
	}
	
	private static List<String> parseFlags(List<String> hdSubLines) {

		List<String> flags = new ArrayList<>();
		try {
			if(hdSubLines == null ||  hdSubLines.size() == 0 
					|| hdSubLines.contains("java.io.IOException: no such process")) {
				return flags;
			}

			for(String line: hdSubLines) {
				// An attach failure line ends parsing but returns the flags gathered from earlier
				// lines.
				if(line.equalsIgnoreCase("Could not start attach mechanism: No such file or directory")
						|| line.contains("AttachNotSupportedException")) {
					return flags;
				}
				if(line.contains("Connected to remote JVM") || line.contains("JVM response code = 0")) {
					continue;
				}

				// Lines are split on single spaces and every token, the first included, becomes a
				// flag; single-token lines are skipped.
				String[] tokens = line.split(" ");
				if(tokens.length < 2) {
					continue;
				}
				flags.addAll(Arrays.asList(tokens));
			}	
		}catch (Exception e) {
			s_logger.error("Failed to parse heap substitute flags: " + ExceptionUtil.getDetails(e));
		}
		return flags;
	}
	
}
