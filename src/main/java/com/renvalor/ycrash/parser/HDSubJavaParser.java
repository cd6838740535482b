/*
 * Builds an HDSub from Java diagnostic text made up of several command sections. parseLines first
 * groups the lines by section. getLineType carries the current section forward from line to line
 * until a line names a different section marker. Each group then goes to its own helper: the class
 * histogram, the system properties, the heap info (through HeapStatsParser) and the VM flags. Any
 * exception escaping these steps makes parse return null.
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
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDSubJavaParser extends HDSubParser {
    private static final Logger s_logger = LogManager.getLogger(HDSubJavaParser.class);
    /**
     * Matched as a substring, so the histogram section begins at its column header line, while the
     * other three keys are matched against the command names.
     */
    public static final String GC_CLASS_HISTOGRAM = "class name";
    public static final String SYSTEM_PROPERTIES = "VM.system_properties";
    public static final String HEAP_INFO = "GC.heap_info";
    public static final String FLAGS = "VM.flags";

    @Override
    public HDSub parse(List<String> hdSubLines) {
        try {
            if (hdSubLines == null || hdSubLines.isEmpty()) {
                s_logger.info("HD sub lines are empty");
                return null;
            }

            HDSub hdSub = new HDSub();
            Map<String, List<String>> parsedLines = parseLines(hdSubLines);
            // A section that never appeared comes back from the map as null, and each helper
            // treats a null list as an empty section.
            hdSub.setHeapClassHistogram(parseClassHistogram(parsedLines.get(GC_CLASS_HISTOGRAM)));
            hdSub.setSystemProperties(parseSytemProperties(parsedLines.get(SYSTEM_PROPERTIES)));
            hdSub.setHeapInfo(parseHeapInfo(parsedLines.get(HEAP_INFO)));
            hdSub.setFlags(parseFlags(parsedLines.get(FLAGS)));
            hdSub.setRuntime(com.renvalor.framework.entity.Runtime.JAVA);

            return hdSub;
        } catch (Exception e) {
            s_logger.error("Failed to parse heap substitute: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Lines that come before the first section marker are dropped, because type is still null.
     * Each marker line is itself stored as the first line of its section. Only sections that
     * actually occur get a key in the returned map.
     */
    public static Map<String, List<String>> parseLines(List<String> hdSubLines) {
        Map<String, List<String>> hdsubLines = new HashMap<>();
        try {
            String type = null;
            for (String line : hdSubLines) {
                if (!StringUtil.isValid(line)) {
                    continue;
                }
                // The previous type is passed in so that plain content lines inherit the section
                // of the last marker seen.
                type = getLineType(line, type);
                if (type == null) {
                    continue;
                }
                switch (type) {
                    case GC_CLASS_HISTOGRAM:
                        if (hdsubLines.get(GC_CLASS_HISTOGRAM) == null) {
                            hdsubLines.put(GC_CLASS_HISTOGRAM, new ArrayList<>());
                        }
                        hdsubLines.get(GC_CLASS_HISTOGRAM).add(line);
                        break;
                    case SYSTEM_PROPERTIES:
                        if (hdsubLines.get(SYSTEM_PROPERTIES) == null) {
                            hdsubLines.put(SYSTEM_PROPERTIES, new ArrayList<>());
                        }
                        hdsubLines.get(SYSTEM_PROPERTIES).add(line);
                        break;
                    case HEAP_INFO:
                        if (hdsubLines.get(HEAP_INFO) == null) {
                            hdsubLines.put(HEAP_INFO, new ArrayList<>());
                        }
                        hdsubLines.get(HEAP_INFO).add(line);
                        break;
                    case FLAGS:
                        if (hdsubLines.get(FLAGS) == null) {
                            hdsubLines.put(FLAGS, new ArrayList<>());
                        }
                        hdsubLines.get(FLAGS).add(line);
                        break;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse hdsub lines: " + ExceptionUtil.getDetails(e));
        }
        return hdsubLines;
    }

    /**
     * Checks run in a fixed order and the first match wins, so a line containing both "class name"
     * and "VM.flags" counts as the histogram. For example, "VM.flags:" sets FLAGS, and a following
     * "-XX:+UseG1GC" line keeps FLAGS.
     */
    public static String getLineType(String line, String type) {
        if (StringUtil.isValid(line)) {
            if (line.contains(GC_CLASS_HISTOGRAM)) {
                type = GC_CLASS_HISTOGRAM;
            } else if (line.contains(SYSTEM_PROPERTIES)) {
                type = SYSTEM_PROPERTIES;
            } else if (line.contains(HEAP_INFO)) {
                type = HEAP_INFO;
            } else if (line.contains(FLAGS)) {
                type = FLAGS;
            }
        } else {
            return type;
        }
        return type;
    }

    /**
     * Rows look like "1: 500 2048000 [B", meaning row number, instance count, bytes and class
     * name. The count is stored as is, the size is stored in KB and the percentage is taken from
     * bytes against the grand total. With a grand total of 4096000, that row gets 2000 KB and 50
     * percent.
     */
    private static List<ObjectStatistics> parseClassHistogram(List<String> hdSubLines) {
        List<ObjectStatistics> histogram = new ArrayList<>();
        try {
            if (hdSubLines == null || hdSubLines.size() == 0) {
                return histogram;
            }

            // The last line of the section is taken as the "Total <instances> <bytes>" summary;
            // its first token is skipped and the next two give the totals.
            String hdLine = hdSubLines.get(hdSubLines.size() - 1);
            StringTokenizer tokenizer = new StringTokenizer(hdLine, " ");
            long totalInstances = 0;
            double totalSize = 0;
            tokenizer.nextToken();//ignore - Total
            if (tokenizer.hasMoreTokens()) {
                totalInstances = Long.parseLong(tokenizer.nextToken());
            }
            if (tokenizer.hasMoreTokens()) {
                totalSize = Double.parseDouble(tokenizer.nextToken());
            }


            // The Total line also has three tokens and a numeric second token, so it passes these
            // checks and is added as a row with no class name.
            for (String line : hdSubLines) {
                ObjectStatistics stats = new ObjectStatistics();
                StringTokenizer tokens = new StringTokenizer(line, " ");
                if (tokens.countTokens() < 3) {//e.g. line is '-Xms1000m real-time'
                    continue;
                }
                // This skips the column header line, which has enough tokens to pass the check
                // above.
                if (line.contains("#instances")) {
                    continue;
                }
                double size = 0;
                tokens.nextToken();//row number can be ignored
                if (tokens.hasMoreTokens()) {
                    // When the second token is not a number, the line is not a histogram row and
                    // is skipped.
                    try {
                        stats.setCount(Long.parseLong(tokens.nextToken()));
                    } catch (Exception ex) {
                        //ignore e.g. -Xms1000m=real-time
                        continue;
                    }
                }
                if (tokens.hasMoreTokens()) {
                    // This parse has no local catch, so a non-numeric byte column ends the whole
                    // loop, and only the rows built before it are returned.
                    size = Long.parseLong(tokens.nextToken());
                    stats.setSize((long) size / 1024);
                }
                if (tokens.hasMoreTokens()) {
                    stats.setClassName(tokens.nextToken());
                }
                stats.setPercentage((float) ((size / totalSize) * 100));

                histogram.add(stats);
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse heap substitute class_histogram: " + ExceptionUtil.getDetails(e));
        }
        return histogram;
    }

    private static Map<String, String> parseSytemProperties(List<String> hdSubLines) {
        Map<String, String> systemProperties = new TreeMap<>();
        try {
            if (hdSubLines == null || hdSubLines.size() == 0) {
                return systemProperties;
            }
            for (String line : hdSubLines) {
                // Only the text between the first and second '=' is kept, so "a=b=c" stores a→b. A
                // line such as "a=" splits to one token and is skipped, as are lines with no '='.
                String[] tokens = line.split("=");
                if (tokens.length < 2) {
                    continue;
                }
                systemProperties.put(tokens[0], tokens[1]);
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse heap substitute system properties: " + ExceptionUtil.getDetails(e));
        }
        return systemProperties;
    }

    /**
     * A null list throws when the iterator is requested, and that exception, like any parse
     * failure, is caught, so the heap info becomes null.
     */
    private static JVMHeapStats parseHeapInfo(List<String> hdSubLines) {
        try {
            PeekingIterator<String> iterator = Iterators.peekingIterator(hdSubLines.iterator());
            JVMHeapStats heapStats = HeapStatsParser.parseHeapStats(iterator);
            return heapStats;
        } catch (Exception e) {

        }
        return null;
    }

    private static List<String> parseFlags(List<String> hdSubLines) {
        List<String> flags = new ArrayList<>();
        try {
            // This list check matches only a line that equals the IOException text exactly; when
            // it matches, the whole section yields no flags.
            if (hdSubLines == null || hdSubLines.size() == 0 || hdSubLines.contains("java.io.IOException: no such process")) {
                return flags;
            }
            for (String line : hdSubLines) {
                // An attach failure ends the scan, and every line after it is ignored.
                if (line.equalsIgnoreCase("Could not start attach mechanism: No such file or directory")) {
                    break;
                }
                if (line.contains("AttachNotSupportedException")) {
                    break;
                }
                // These are connection status lines, not flags.
                if (line.contains("Connected to remote JVM")  || line.contains("JVM response code = 0")) {
                    continue;
                }
                String[] tokens = line.split(" ");
                if (tokens.length < 2) {
                    continue;
                }
                // Every space-separated token becomes its own flag, so "-XX:+UseG1GC -Xmx1g" adds
                // two entries. Lines with only one token are skipped.
                flags.addAll(Arrays.asList(tokens));
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse heap substitute flags: " + ExceptionUtil.getDetails(e));
        }
        return flags;
    }

}
