/*
 * Works out from the opening lines of a log which unified-logging (Java 9 style) GC parser fits,
 * and builds that parser. isJava9GCLog scans the lines for unified-logging markers, the "GC(n)"
 * counter and collector-specific phrases. It then picks a type by fixed priority: Shenandoah, Z,
 * NONE when no counter was seen, G1, multi-line (CMS or generic) when the first counter number
 * repeats, and otherwise single-line. getParser turns the chosen type into a new parser instance.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

public enum Java9GCLogType {
	JAVA9_SHENANDOAH_PARSER, JAVA9_Z_PARSER, JAVA9_MULTI_LINE_PARSER, JAVA9_G1_PARSER, JAVA9_SINGLE_LINE_PARSER, JAVA9_MULTI_LINE_CMS_PARSER, NONE
	;

	private static final Logger s_logger = LogManager.getLogger(Java9GCLogType.class);

	/**
	 * Each call builds a new parser. The G1 type uses the multi-line parser constructed with the
	 * G1 type. NONE throws.
	 */
	public static Java9GCParser getParser(Java9GCLogType java9GCLogType) {
		switch (java9GCLogType) {
		case JAVA9_SHENANDOAH_PARSER:
			return (new ShenandoahParser());
		case JAVA9_Z_PARSER:
			return (new ZGCParser());
		case JAVA9_MULTI_LINE_PARSER:
			return (new Java9MultiLineGCParser(JAVA9_MULTI_LINE_PARSER));
		case JAVA9_G1_PARSER:
			return (new Java9MultiLineGCParser(JAVA9_G1_PARSER));
		case JAVA9_MULTI_LINE_CMS_PARSER:
			return (new Java9MultiLineCMSGCParser(JAVA9_MULTI_LINE_CMS_PARSER));
		case JAVA9_SINGLE_LINE_PARSER:
			return (new Java9SingleLineGCParser(JAVA9_SINGLE_LINE_PARSER));
		case NONE:
			throw (new IllegalArgumentException("Unable to find Java 9 Parser"));
		default:
			throw (new IllegalArgumentException("Unable to find Java 9 Parser"));
		}
	}

	public static final int MATCHING_LINE_COUNT = 5;
	public static final String METASPACE_GC = "[gc,metaspace";
	public static final String GC_STATS = "[gc,stats";

	/**
	 * Lines failing StringUtil.isValid count as noise, as do metaspace and stats-tagged lines.
	 */
	public static boolean isNoise(String line) {
		if (!StringUtil.isValid(line)) {
			return (TRUE);
		}
		if ((line.contains(METASPACE_GC)) || (line.contains(GC_STATS))) {
			return (TRUE);
		}
		return (FALSE);
	}

	/*
	 * [2017-03-24T00:00:35.350-0400][info][gc ] GC(67) Pause Young (G1 Evacuation
	 * Pause) 409M->357M(954M) (2017-03-24T00:00:28.497-0400, 2017-03-24T00:00:35.350-0400)
	 * 6853.287ms
	 * 
	 * 2018-02-15T03:48:18.514+0000: 162.966: [gc,cpu      ] GC(20) User=0.02s Sys=0.00s Real=0.40s
	 * 2018-02-15T03:45:33.985+0000: 2.438: [gc          ] GC(0) Concurrent Cycle 2016622336 2016622336 1
	 * 2018-02-15T03:45:34.032+0000: 2.486: [gc,start    ] GC(0) Pause Final Mark 920M->138M(2016M)
	 *
	 *
	 */
	public static final Pattern JAVA9_COUNTER_PATTERN = Pattern.compile("GC\\([0-9]+");

	/**
	 * Uses find, so the counter may sit anywhere in the line, and a closing parenthesis is not
	 * required.
	 */
	public static boolean isJava9GCCounter(String line) {
		return (JAVA9_COUNTER_PATTERN.matcher(line).find());
	}

	public static final String OOPSSTORAGE = "][oopstorage";
	public static final String SAFEPOINT = "][safepoint";
	public static final String ALLOCATION_RATE_COLON = "Allocation Rate: ";
	public static final String ENTERING_SAFEPOINT = "Entering safepoint ";
	public static final String SUBPHASE_CONCURRENT = "Subphase: Concurrent ";
	public static final String G1_SERVICE_THREAD = "G1 Service Thread ";
	public static final String CLEARING_ROOT = "Clearing root";

	private static final int TOTAL_LINES_TO_INVESTIGATE = 50000;	// to make sure we don't get too many loglines here

	/**
	 * Group 1 captures the collection number so lines from the same collection can be compared.
	 */
	private static final Pattern GC_PATTERN = Pattern.compile("GC\\((\\d+)\\)");

	public static Java9GCLogType isJava9GCLog(List<String> lines) {
		try {
			if ((lines == null) || (lines.size() == 0)) {
				return (NONE);
			}
			int investigationLineCount = Math.min(lines.size(), TOTAL_LINES_TO_INVESTIGATE);
			boolean isJava9GCLog = FALSE, maybeJava9GCLog = FALSE, isG1 = FALSE, isCMS = FALSE, isShenandoah = FALSE
					, isZ = FALSE, isLogTypeFigured = FALSE
					;
			int gc0MatchCount = 0;
			int gc0MatchLine = -1, actualLineCounter;
			String line;
			String matchedGCNumber = null;
			// Scanning continues while all of these hold: it is under the cap; it is within the
			// first 301 lines or a unified-logging marker has been seen; and the collector is
			// still unknown, no counter has matched yet, or it is at most 10 lines past the first
			// counter match. E.g. with the collector found at index 5 and the first counter at
			// index 20, the scan stops after index 30.
			for (actualLineCounter = 0;
				 (actualLineCounter < investigationLineCount) && (actualLineCounter < lines.size())
					 && ((actualLineCounter <= 300) || (maybeJava9GCLog))
					 && (
					 (!isLogTypeFigured)
						 ||
						 (gc0MatchLine < 0) || ((actualLineCounter - gc0MatchLine) <= 10)
				 )
					 ; actualLineCounter++) {
				line = lines.get(actualLineCounter);
				if (!maybeJava9GCLog) {
					if ((line.contains("][gc")) || (line.contains(SAFEPOINT)) || (line.contains(OOPSSTORAGE)) || (line.contains(ALLOCATION_RATE_COLON))
							|| (line.contains(ENTERING_SAFEPOINT))
							|| (line.contains(SUBPHASE_CONCURRENT)) || (line.contains(G1_SERVICE_THREAD)) || (line.contains(CLEARING_ROOT))) {
						maybeJava9GCLog = TRUE;
					}
				}

				Matcher gcMatcher = GC_PATTERN.matcher(line);
				if (gcMatcher.find()) {
					String currentGCNumber = gcMatcher.group(1);
					// The first collection number seen becomes the reference, and only lines with
					// that same number are counted. "GC(0) Pause Young" followed by "GC(0)
					// User=..." gives a count of 2 and a multi-line choice; a count of 1 falls to
					// single-line.
					if (matchedGCNumber == null) {
						matchedGCNumber = currentGCNumber;
					}
					if (currentGCNumber.equals(matchedGCNumber)) {
						isJava9GCLog = TRUE;
						gc0MatchCount++;
						if (gc0MatchCount == 1) {
							gc0MatchLine = actualLineCounter;
						}
					}
				}

				// Within one line the checks run in this else-if order, but the flags build up
				// across lines and are settled by the priority below.
				if ((line.contains("Using Shenandoah")) || (line.contains("Shenandoah GC"))
				|| (line.contains("Pause Final Mark"))) {
					isShenandoah = TRUE;
					isLogTypeFigured = TRUE;
				}
				else if ((line.contains("Z Garbage Collector")) || (isZGCLogLine(line))) {
					isZ = TRUE;
					isLogTypeFigured = TRUE;
				}
				else if ((line.contains("Using G1")) || (line.contains("G1 Evacuation Pause"))) {
					isG1 = TRUE;
					isLogTypeFigured = TRUE;
				}
				else if ((line.contains("Using Concurrent Mark Sweep")) || (line.contains(" CMS: "))) {
					isCMS = TRUE;
					isLogTypeFigured = TRUE;
				}
			}
			// Shenandoah and Z are chosen even without any counter match. G1 and the others need
			// isJava9GCLog.
			if (isShenandoah) {
				return (JAVA9_SHENANDOAH_PARSER);
			}
			else if (isZ) {
				return (JAVA9_Z_PARSER);
			}
			else if (!isJava9GCLog) {
				return (NONE);
			}
			else if (isG1) {
				return (JAVA9_G1_PARSER);
			}
			else if (gc0MatchCount > 1) {
				if (isCMS) {
					return (JAVA9_MULTI_LINE_CMS_PARSER);
				}
				return (JAVA9_MULTI_LINE_PARSER);
			}
			return (JAVA9_SINGLE_LINE_PARSER);

		}
		catch (Exception e) {
			// Any failure during detection is logged and reported as NONE.
			s_logger.error("Failed in isAndroidGCLog() method: " + ExceptionUtil.getBriefDetails(e));
			return (NONE);
		}
	}

	// like:
	// [2499.054s] Mark Start 0.582ms
	// [2499.054s] Mark End 2.183ms
	private static boolean isZGCLogLine(String line) {
		// True when the line holds either " Mark Start " or " Mark End ".
		if (line.contains(" Mark Start ")) {
			return (TRUE);
		}
		if (line.contains(" Mark End ")) {
			return (TRUE);
		}
		return (FALSE);
	}
}
