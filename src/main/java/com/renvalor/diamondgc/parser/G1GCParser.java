/*
 * Parses classic G1 GC log text into a GCLog of GCEvents, and also handles some Shenandoah-style
 * size lines. isG1GCLog decides from the first lines whether the format applies. parse then walks
 * the lines in order, classifies each with whatTypeOfLogLine, and fills one current GCEvent. That
 * event is added to the log when a later BEGIN_GC line finds it valid, and once more at the end.
 * The size and time helpers turn text such as "480.0M->216.0M" into EventHeapSize values through
 * getProcessedSizeInKB, so a BEGIN_GC line must come before the size and time lines that complete
 * its event.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.TechnicalOppurtunity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class G1GCParser {

	private static final Logger s_logger = LogManager.getLogger(G1GCParser.class);
	
	//Line must not contains these tags in case of G1 GC log
	public static final String THREADS_STOPPED = "application threads were stopped";

	public static final String EVACUATION_PAUSE = "Evacuation Pause";
	
	/**
	 * These are the labels parseGenSize searches for. Each value starts right after its label and
	 * runs up to the next SPACE_END or, failing that, the next "]".
	 */
	public static final String EDEN = "Eden: ";
	public static final String SURVIVORS = "Survivors: ";
	public static final String HEAP = "Heap: ";
	public static final String METASPACE = "Metaspace: ";
	public static final String SPACE_END = " ";
	
	public static final String GC_CLEANUP = "[GC cleanup "; //applicable for G1GC
	public static final String STRING_DEDUPLICATION = "concurrent-string-deduplication, ";  //applicable for G1GC

	/**
	 * parse checks these markers with contains() in a fixed else-if order inside its BEGIN_GC
	 * branch, so a line holding several markers takes only the first branch that matches.
	 */
	public static final String REMARK = "remark";
	public static final String CONCURRENT_CLEANUP_START = "concurrent-cleanup-start";
	public static final String CONCURRENT_CLEANUP_END = "concurrent-cleanup-end";
	public static final String CONCURRENT_MARK_START = "concurrent-mark-start";
	public static final String CONCURRENT_MARK_END = "concurrent-mark-end";
	public static final String CONCURRENT_REGION_SCAN_START = "concurrent-root-region-scan-start";
	public static final String CONCURRENT_REGION_SCAN_END = "concurrent-root-region-scan-end";

	//e.g. [GC concurrent-string-deduplication, 3552.0K->3552.0K(1444.3M), avg 58.2%, 0.0000580 secs]	
	//	[GC remark 2016-08-20 08:28:12 7579.786: [GC ref-proc, 0.0393425 secs], 0.2000621 secs]	
	//	[GC cleanup 5690.0M->5690.0M(6169.0M), 0.2041477 secs]	
	//	[GC remark 2016-10-16 01:43:02.606: [GC ref-proc, 0.0000879 secs], 0.0114534 secs]	

	public static boolean isG1GCLog(List<String> lines) {
		// Returns false for a null or empty list. Any exception raised while scanning is logged
		// here and the method then returns false.
		try {
			if (lines == null || lines.size() == 0) {
				return Boolean.FALSE;
			}
			
			//checking first N lines
			int investigationLineCount = Math.min(lines.size(), 300);
			
			String line;
			for (int counter = 0; counter < investigationLineCount; counter++) {
				line = lines.get(counter);

				// Safepoint, application-time and flag-dump lines do not count toward the 300-line
				// window. Each one moves the limit one line further.
				if (line.contains(THREADS_STOPPED) 
						|| line.contains("Application time: ")
						|| line.contains("intx ")
						|| line.contains("bool ")
						) {
					investigationLineCount++; //expanding investigationLineCount
					continue;
				} else {
					//Excluding Java 9 Logs
					if (Java9GCLogType.isJava9GCCounter(line) == true) {
						return Boolean.FALSE;
					}

					// The first line carrying any one of these G1-specific markers settles the
					// answer as true.
					if (line.contains("(G1 Evacuation Pause)")  ||
							line.contains("[GC Worker Total") 
							|| line.contains("Ext Root Scanning (ms)") 
							|| line.contains("-XX:+UseG1GC") 
							|| line.contains("G1HR ALLOC(Eden)")
							) {
						return Boolean.TRUE;
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in is() method: " + ExceptionUtil.getBriefDetails(e));
		}

		return Boolean.FALSE;
	}

	/**
	 * These are the categories whatTypeOfLogLine assigns, and they drive the switch in parse.
	 */
	public static enum LogLineType {
		BEGIN_GC, HEAP_SPACE, PERM_GEN, GC_TIME, SIZE_GC_TIME, METASPACE, CLASS_SPACE, OTHER;
	}

	public GCLog parse(List<String> lines, OtherParameters oParams) {
		// A null or empty input gives null rather than an empty GCLog.
		if (lines == null || lines.size() == 0) {
			return null;
		}

		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setG1GCLog(Boolean.TRUE);
		gcLog.setParserType(GCParserType.G1GCParser);
		
		// The peeking iterator is handed to G1StringDedupParser.parse, so any lines that call
		// takes with next() are never seen by this loop.
		PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());

		// This is the event being built. It lives across loop passes and collects the size, time
		// and metaspace lines that follow its BEGIN_GC line.
		GCEvent gcEvent = new GCEvent();
		String currentLine = null;
		while (iterator.hasNext()) {
			// The try sits inside the loop, so a bad line is logged and skipped, and the current
			// event is kept for the lines that follow.
			try {
				currentLine = iterator.next();
				LogLineType type = whatTypeOfLogLine(currentLine);
	
				switch (type) {
					
				case BEGIN_GC:
					{
						// A new GC start closes the previous event only if it is valid. Otherwise
						// the same object is reused and its fields are overwritten.
						if (GCEvent.isG1GCEventValid(gcEvent)) {
							gcLog.addGCEvent(gcEvent);
							gcEvent = new GCEvent();
						}
		
						GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.CLASSIC, currentLine, gcLog);
						gcEvent.setWhen(when);
		
						GCCauseType gcCauseType = GCCauseType.findWithInLine(currentLine);
						if (gcCauseType != null) {
							gcEvent.setGCCauseType(gcCauseType);
						}
		
						// For "[GC cleanup 5690.0M->5690.0M(6169.0M), 0.2041477 secs]",
						// parseGenSize takes "5690.0M->5690.0M(6169.0M),". The end side's "(" and
						// ")" bound the capacity 6169.0M, so the trailing comma is ignored.
						if (currentLine.indexOf(GC_CLEANUP) > -1) {
							gcEvent.setGcEventType(GCEventType.YOUNG);
							gcEvent.setGCEventSubType(GCEventSubType.CLEANUP);
							gcEvent.setOverallSize(parseGenSize(currentLine, GC_CLEANUP));
							computeGCTime(gcEvent, currentLine);
						}
						
						else if (currentLine.contains(STRING_DEDUPLICATION)) {
							gcEvent.setGcEventType(GCEventType.YOUNG);
							gcEvent.setGCEventSubType(GCEventSubType.G1_STRING_DEDUPLICATION);
		
							GCTime gcTime = parseCommaTime(currentLine);
		
							gcEvent.setGcTime(gcTime);
		
							G1StringDedupParser.parse(currentLine, iterator, gcLog);
						}
						
						else if (currentLine.contains(REMARK)) {
							gcEvent.setGcEventType(GCEventType.YOUNG);
							gcEvent.setGCEventSubType(GCEventSubType.G1_REMARK);
						}
						
						else if (currentLine.contains(CONCURRENT_REGION_SCAN_START)) {
		//			[GC concurrent-root-region-scan-start]
		//			[GC concurrent-root-region-scan-start]: [Full GC2399.367: [CMS2399.431: [CMS-concurrent-abortable-preclean: 6.225/7.165 secs] [Times: user=9.78 sys=0.08, real=7.17 
							if (currentLine.indexOf(COLON_BRACKET_FULL_GC) > -1) {
								gcEvent.setGcEventType(GCEventType.FULL);
								gcEvent.setGCEventSubType(GCEventSubType.G1_CONCURRENT_REGION_SCAN);
							}
						}
						else if (currentLine.contains(CONCURRENT_REGION_SCAN_END)) {
							if (currentLine.indexOf(COLON_BRACKET_FULL_GC) > -1) {
								gcEvent.setGcEventType(GCEventType.FULL);
								gcEvent.setGCEventSubType(GCEventSubType.FULL_GC);
							}
						}
						else if (currentLine.contains(CONCURRENT_CLEANUP_START) || currentLine.contains(CONCURRENT_CLEANUP_END))  {
							//nothing to record for concurrent cleanup lines
						}
						
						else if (currentLine.contains(CONCURRENT_MARK_START))  {
							gcEvent.setGCEventSubType(GCEventSubType.G1_CONCURRENT_MARK);
						}
						
						else if (currentLine.contains(CONCURRENT_MARK_END))  {
		//			[GC concurrent-mark-end, 99.9680310 secs]
		//[Times: user=399.18 sys=1.86, real=99.95 secs]
		
							gcEvent.setGCEventSubType(GCEventSubType.G1_CONCURRENT_MARK);
							gcEvent.setGcEventType(GCEventType.YOUNG);
							GCTime gcTime = parseCommaTime(currentLine);
							gcTime.setSTWTime(0.0f);
							gcTime.setConcurrentTime(gcTime.getRealTime());
							gcEvent.setGcTime(gcTime);
						}
						
						else if (currentLine.contains(": [GC ")) {
							if (currentLine.indexOf("->") > -1) {
								//for parsing in Shenandoah
								EventHeapSize totalHeapSize = null;

								if (currentLine.indexOf(" (young)") > -1) {
									totalHeapSize = ShenandoahParser.parseEventHeapSize(currentLine);
									
									gcEvent.setGcEventType(GCEventType.YOUNG);
									gcEvent.setGCEventSubType(GCEventSubType.YOUNG_GC);
								} else 		if (currentLine.indexOf(" (mixed) ") > -1) {
									totalHeapSize = ShenandoahParser.parseEventHeapSize(currentLine);
								
									gcEvent.setGcEventType(GCEventType.FULL);
									gcEvent.setGCEventSubType(GCEventSubType.MIXED_GC);
								}

								// The type is set before computeGCTime runs, so a " (mixed) "
								// event, already typed FULL, gets its real time counted as STW
								// time.
								computeGCTime(gcEvent, currentLine);
								
								gcEvent.setOverallSize(totalHeapSize);
							} else {
								// This line has no sizes, since they arrive later on a HEAP_SPACE
								// line. "initial-mark" is tested before "mixed", so a line with
								// both counts as INITIAL_MARK.
								gcEvent.setGcEventType(GCEventType.YOUNG);
		
								if (currentLine.contains("initial-mark") ) {
									gcEvent.setGCEventSubType(GCEventSubType.INITIAL_MARK);
								} else 
								if (currentLine.contains("mixed") ) {
									gcEvent.setGCEventSubType(GCEventSubType.MIXED_GC);
								} else {
									gcEvent.setGCEventSubType(GCEventSubType.YOUNG_GC);
								}
							}
						}
						else if (currentLine.indexOf(": [Full GC ") > -1) {
							// The FULL type must be set before computeGCTime, because that method
							// books real time as STW only for FULL events or STW subtypes.
							gcEvent.setGcEventType(GCEventType.FULL);
							gcEvent.setGCEventSubType(GCEventSubType.FULL_GC);
							
							computeGCTime(gcEvent, currentLine);
							//for full G1 GC with perm gen but basically for Full GC in Shenandoah G1
							EventHeapSize totalHeapSize = ShenandoahParser.parseEventHeapSize(currentLine);
							gcEvent.setOverallSize(totalHeapSize);
						}
					}
					break;
		
				case HEAP_SPACE: //[Eden: 3190.0M(3190.0M)->0.0B(104.0M) Survivors: 480.0M->216.0M Heap: 3670.0M(5120.0M)->216.0M(5120.0M)]
					{
						// For the sample above: Eden is "3190.0M(3190.0M)->0.0B(104.0M)" with
						// allocated max(3190.0M, 104.0M). Survivors is "480.0M->216.0M" with
						// allocated 0. Heap has no trailing space, so it ends at "]".
						EventHeapSize edenSize = parseGenSize(currentLine, EDEN);
						EventHeapSize survivorSize = parseGenSize(currentLine, SURVIVORS);
						EventHeapSize totalHeapSize = parseGenSize(currentLine, HEAP);
						EventHeapSize metaSpaceSize = parseGenSize(currentLine, METASPACE);
						
						// A survivor value with no capacity gives allocated 0. It is replaced by
						// the larger of start and end, e.g. 480.0M for 480.0M->216.0M, so the
						// young-gen sum has a survivor capacity.
						if (survivorSize != null && survivorSize.getAllocatedSize() == 0) {
							survivorSize.setAllocatedSize(Math.max(survivorSize.getStartHeapSize(), survivorSize.getEndHeapSize())); //fixing allocated size to Max of start and end.
						}
						
						EventHeapSize youngGenSize = GCUtil.add(edenSize, survivorSize);
		
						EventHeapSize oldGenSize = GCUtil.subtract(totalHeapSize, youngGenSize);
						// The old-gen figure comes from GCUtil.subtract of total and young. It is
						// logged and discarded, with a null old-gen size, when its start or end
						// exceeds its allocated size.
						if (oldGenSize.getStartHeapSize() > oldGenSize.getAllocatedSize() || oldGenSize.getEndHeapSize() > oldGenSize.getAllocatedSize()) {
							s_logger.info(TechnicalOppurtunity.PEAK_UTILIZATION_HIGHER_THAN_ALLOCATED_SIZE + " " + oldGenSize);
							oldGenSize = null;
						}
		
						gcEvent.setYoungGenSize(youngGenSize);
						gcEvent.setOldGenSize(oldGenSize);
						gcEvent.setOverallSize(totalHeapSize);
						gcEvent.setMetaSpaceSize(metaSpaceSize);
					}
					break;
					
				case PERM_GEN:
					{
					//Perm Gen Size Parsing "compacting perm gen ..."
						EventHeapSize permGenSize = null;
						permGenSize = parsePermGenSize(currentLine);
						gcEvent.setPermGenSize(permGenSize);
					}
					break;
				case METASPACE: //in case of Java 9
					{
						// Setting this flag marks the whole log as carrying Java 9 used/committed
						// metaspace figures, not just this one event.
						gcLog.setMetaspaceUCCRPresent(Boolean.TRUE);
						gcEvent.setMetaSpaceUCCR(Java9MultiLineGCParser.parseUCCR(currentLine));
					}
					break;
				case CLASS_SPACE: //in case of Java 9
					{
						gcEvent.setClassSpaceUCCR(Java9MultiLineGCParser.parseUCCR(currentLine));
					}
					break;

				case SIZE_GC_TIME: //for parsing Shenandoah log
					{
						// For "4099M->169M(6144M), 0.3944768 secs]" this reads start 4099M, end
						// 169M and capacity 6144M from the text before ", ".
						EventHeapSize totalHeapSize = parseGenSize(currentLine);
		
						gcEvent.setOverallSize(totalHeapSize);
					}
					
				// SIZE_GC_TIME has no break above, so it falls through here. One Shenandoah line
				// therefore supplies both the size and the time.
				case GC_TIME:  //time line, caution:::: case SIZE_GC_TIME: also uses it
					computeGCTime(gcEvent, currentLine);
					break;
					
				case OTHER:
					break; //nothing
					
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse the log line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}

		// The last event has no later BEGIN_GC line to flush it, so it is added here if valid.
		if (GCEvent.isG1GCEventValid(gcEvent)) {
			gcLog.addGCEvent(gcEvent);
		}
		
		return gcLog;
	}

	public static void computeGCTime(GCEvent gcEvent, String currentLine) {
		try {
			// GCLineParser.parseTime reads the time figures. The result is stored on the event
			// before the STW adjustment below, so a later failure still leaves a time set.
			GCTime gcTime = GCLineParser.parseTime(currentLine);
			//GC Time: [Times: user=0.48 sys=0.00, real=0.19 secs]
			gcEvent.setGcTime(gcTime);
			
			//set times
			if (gcEvent.getGcEventType() == GCEventType.FULL || (gcEvent.getGCEventSubType() != null && gcEvent.getGCEventSubType().isSTWPhase())) {
				// Only FULL events or subtypes that report isSTWPhase() have their whole real time
				// counted as a pause. Other events keep the split that parseTime produced.
				gcTime.setSTWTime(gcTime.getRealTime());
				gcTime.setConcurrentTime(0.0f);
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse GC Time: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	public static final int EDEN_LENGTH = EDEN.length();
	public static final int SURVIVORS_LENGTH = SURVIVORS.length();
	public static final int HEAP_LENGTH = HEAP.length();
	public static final int METASPACE_LENGTH = METASPACE.length();
	/**
	 * whatTypeOfLogLine uses this to mark a Full GC start, and parse uses it to spot a Full GC
	 * inside a root-region-scan line.
	 */
	public static final String COLON_BRACKET_FULL_GC = ": [Full GC "; //Full GC starter

	/**
	 * parseGenSize(String) and parseCommaTime use this as the boundary before the seconds figure.
	 */
	public static final String COMMA_SPACE = ", ";
	
	//Parsing 
	//[Eden: 3190.0M(3190.0M)->0.0B(104.0M) Survivors: 480.0M->216.0M Heap: 3670.0M(5120.0M)->216.0M(5120.0M)]
	//[1463215×Eden: 377856KB(392064KB)->0B(342144KB) Survivors: 4224KB->7680KB Heap: 490729KB->126875KB(1392640KB), [Metaspace: 22205KB->20924KB(1067008KB)]
	//[Eden: 3318×Eden: 199987200(205520896)->0(130023424) Survivors: 2659×Survivors: 69999616->74449152 Heap: 3318×Heap: 289874405->139213115(332267520)], [Metaspace: 4399894×Metaspace: 22642504(23351296)->22642504(23082880)]
//[Eden: 1211.0M(6525.0M)->0.0B(891.0M) Survivors: 744.0M->128.0M Heap: 6969.0M(9M2)->6108.0M(9M2)]
//[Eden: 49.6G(49.6G)->49.5G(49.6G) Survivors: 3595.0M->3548.0M Heap: 105.5G(106.4G)->56.6G(57.5G)]
//[Eden: 53.7G(61.5G)->52.9G(61.6G) Survivors: 6326.0M->4595.0M Heap: 154.1G(154.2G)->101.1G(101.2G)]
	public static EventHeapSize parseGenSize(String currentLine, String generation) {

		// A missing label gives null. HEAP_SPACE relies on this, since a line may hold no
		// Metaspace part.
		if (currentLine.indexOf(generation) == -1) {
			return null;
		}
		// For "Survivors: 480.0M->216.0M Heap: ..." the value starts after "Survivors: " and ends
		// at the following space, giving "480.0M->216.0M".
		int genStartIndex = currentLine.indexOf(generation) + generation.length();
		int genEndIndex = currentLine.indexOf(SPACE_END, genStartIndex);
		// The last value on a heap line, like Heap's, is followed directly by "]" with no space.
		if (genEndIndex == -1) {
			//it can end on ]
			genEndIndex = currentLine.indexOf("]", genStartIndex);
		}

		String generationSizeString = currentLine.substring(genStartIndex, genEndIndex);
		
		return parseGenSizeString(generationSizeString);
		
	}

	//18148K->62953K(927744K), 0.0373260 secs
	//4099M->169M(6144M), 0.3944768 secs
	//parsing above sample logs
	public static EventHeapSize parseGenSize(String currentLine) {
		// For "18148K->62953K(927744K), 0.0373260 secs" the text before ", " is
		// "18148K->62953K(927744K)". It has a capacity only on the end side, so it reads start
		// 18148K, end 62953K, allocated 927744K. A line with no ", " gives null.
		int sizeEndIndex = currentLine.indexOf(COMMA_SPACE);
		if (sizeEndIndex == -1) {
			return null;
		}

		String generationSizeString = currentLine.trim().substring(0, sizeEndIndex);
		
		return parseGenSizeString(generationSizeString);
	}

	/**
	 * Three shapes are handled. Both sides have a capacity, e.g. "5G(5G)->1024K(5G)". Only the end
	 * side has one, e.g. "5M->1024K(5M)". Neither side has one, which gives allocated 0. Text with
	 * neither "->" nor "-&gt;" fails on heapSizes[1].
	 */
	public static EventHeapSize parseGenSizeString(String generationSizeString) {

		// Text that StringUtil.isValid rejects gives null instead of a size.
		if (StringUtil.isValid(generationSizeString) == false) {
			return null;
		}
		
		String[] heapSizes = generationSizeString.split("->");

		if (heapSizes == null || heapSizes.length == 1)
			heapSizes = generationSizeString.split("-&gt;"); //some SUN logs uses -&gt;
		//GC Event and Heap Size: 505.0M->312.3M(3072.0M)
		//GC Event and Heap Size: 1925.0M(1925.0M)->0.0B(6169.0M)

		///XX:+PrintAdaptiveSizePolicy will change this line ... be careful, otherwise might throw ArrayIndexOutOfBoundsException
		//	0.046: [GC (Allocation Failure)Desired survivor size 35454976 bytes, new threshold 15 (max 15)
		
		
		if (heapSizes[1].indexOf("(") > -1) {
			//if any gen size "(" then 
			int endIndex = heapSizes[0].indexOf("(");

			// When both sides carry a capacity, one unit format is read from the end of the whole
			// string and passed for all four figures. getProcessedSizeInKB then uses that format
			// instead of each figure's own suffix.
			if (endIndex > -1) {
				//to handle the cases like [5G(5G)->1024K(5G)] here even start gen has (size)
		        BytesFormatter.Format format = BytesFormatter.getFormatFromEnd(generationSizeString);
	
		        // Get start heap size
				long genStartSize = getProcessedSizeInKB(heapSizes[0].substring(0, endIndex), format);
				int allocatedBeginIndex = endIndex + 1;
				int allocatedEndIndex = heapSizes[0].indexOf(")");
				
				// Get allocated heap size
				String allocatedSize1String = heapSizes[0].substring(allocatedBeginIndex, allocatedEndIndex);
				// A capacity written as a percentage is turned back into a size from the used
				// figure. For example, 50 KB used at "25%" gives 50*100/25 = 200 KB.
				long allocatedGenSize1 = allocatedSize1String.contains("%") ? 
						getProcessedPercentageSizeInKB(genStartSize, allocatedSize1String):
							getProcessedSizeInKB(allocatedSize1String, format);

				// Get end heap size
				endIndex = heapSizes[1].indexOf("(");
				long genEndSize = getProcessedSizeInKB(heapSizes[1].substring(0, endIndex), format);
	
				// Get allocated heaps size
				allocatedBeginIndex = endIndex + 1;
				allocatedEndIndex = heapSizes[1].indexOf(")");
				String allocatedSize2String = heapSizes[1].substring(allocatedBeginIndex, allocatedEndIndex);
				long allocatedGenSize2 = allocatedSize2String.contains("%") ?
						getProcessedPercentageSizeInKB(genEndSize, allocatedSize2String):
							getProcessedSizeInKB(allocatedSize2String, format);
	
				// The start and end capacities can differ, as in 3190.0M before and 104.0M after,
				// so the larger one is kept. It stays 0 only when both are 0.
				long allocatedGenSize =0;
				if (allocatedGenSize1 != 0 || allocatedGenSize2 != 0) {
					allocatedGenSize = Math.max(allocatedGenSize1, allocatedGenSize2);
				}
				EventHeapSize eventHeapSize = new EventHeapSize(genStartSize, genEndSize, allocatedGenSize);
		
				return eventHeapSize;
			} else {
				//[5M->1024K(5M)] here, start gen doesn't have (size) but end gen has (size)
				long genStartSize = getProcessedSizeInKB(heapSizes[0]);
	
				// Get end heap size
				endIndex = heapSizes[1].indexOf("(");
				long genEndSize = getProcessedSizeInKB(heapSizes[1].substring(0, endIndex));
	
				// Get allocated heaps size
				int allocatedBeginIndex = endIndex + 1;
				int allocatedEndIndex = heapSizes[1].indexOf(")");
				long allocatedGenSize = getProcessedSizeInKB(heapSizes[1].substring(allocatedBeginIndex, allocatedEndIndex));
	
				EventHeapSize eventHeapSize = new EventHeapSize(genStartSize, genEndSize, allocatedGenSize);
		
				return eventHeapSize;
			}
		} else {
			// With no capacity on either side, allocated is 0. The HEAP_SPACE branch of parse
			// repairs this for survivors.
			long genStartSize = getProcessedSizeInKB(heapSizes[0]);
			long genEndSize = getProcessedSizeInKB(heapSizes[1]);
			EventHeapSize eventHeapSize = new EventHeapSize(genStartSize, genEndSize, 0L);
	
			return eventHeapSize;
		}
	}

	public static final int COMMA_SPACE_LEN = COMMA_SPACE.length();
	/**
	 * This suffix ends the seconds figure that parseCommaTime extracts.
	 */
	public static final String SECS_BRACE = " secs]";
	//0.2000621 secs]
	//6.753 secs] [Times: user=0.48 sys=0.00, real=0.19 secs]	

	public static GCTime parseCommaTime(String currentLine) {

		try {
			// For "[GC cleanup 5690.0M->5690.0M(6169.0M), 0.2041477 secs]" the text bounded by ",
			// " and " secs]" is "0.2041477".
			String secondsString = ParserUtil.ploughFromLast(currentLine, COMMA_SPACE, COMMA_SPACE_LEN, SECS_BRACE);

			secondsString = secondsString.replaceAll(",", "."); //decimal comma can appear in non-English locales

			return new GCTime(Float.valueOf(secondsString));
		} catch (Exception e) {
			// On any failure this returns null, so callers receive no GCTime.
			s_logger.error("Failed to parse Time from: " + currentLine);
			return null;
		}
	}

	// parses the "total ..., used ... [" part of a perm gen line
	private static EventHeapSize parsePermGenSize(String currentLine) {
		// For a line like "compacting perm gen  total 21248K, used 21106K [", allocated is read as
		// "21248K" and used as "21106K".
		int totalStartIndex = currentLine.indexOf("total ") + "total ".length();
		int totalEndIndex = currentLine.indexOf(", used ");

		// Get Perm Gen allocated size
		String totalPermGenString = currentLine.substring(totalStartIndex, totalEndIndex);
		long permGenAllocatedSize = getProcessedSizeInKB(totalPermGenString);

		int usedStartIndex = totalEndIndex + ", used ".length();
		int usedEndIndex = currentLine.indexOf(" [");
		
		// Get Perm Gen used size
		String usedPermGenString = currentLine.substring(usedStartIndex, usedEndIndex);
		long permGenUsedSize = getProcessedSizeInKB(usedPermGenString);

		return new EventHeapSize(permGenUsedSize, permGenUsedSize, permGenAllocatedSize); // Here instead of stratSize and endSize we are setting the same used size value
	}

	public static long getProcessedSizeInKB(String genSize) {
		// With no format given, the unit is taken from the value's own suffix.
		return getProcessedSizeInKB(genSize, null);
	}
	
	/**
	 * This returns 0 if the number or unit cannot be read, after logging the failure.
	 */
	public static long getProcessedSizeInKB(String genSize, BytesFormatter.Format formatType) {
		try {
			float rawGenStartSize = 0;
			String formatChar = "";

			// A two-letter suffix in either case is stripped, and its first letter is kept as the
			// unit. For example, "377856KB" gives 377856 with unit "K".
			if (genSize.endsWith("KB") || genSize.endsWith("kb") || genSize.endsWith("MB") || genSize.endsWith("mb") || genSize.endsWith("GB") || genSize.endsWith("gb")) {
				rawGenStartSize = GCLineParser.getFloatValueOf(genSize.substring(0, genSize.length() - 2));
				formatChar = genSize.substring(genSize.length() - 2, genSize.length() - 1);
			} else {
				// A given format means the string is parsed whole. Otherwise the last character is
				// taken as the unit, so "480.0M" gives 480.0 with unit "M".
				if (formatType != null) {
					rawGenStartSize = GCLineParser.getFloatValueOf(genSize);
				} else {
					rawGenStartSize = GCLineParser.getFloatValueOf(genSize.substring(0, genSize.length() - 1));
					formatChar = genSize.charAt(genSize.length() - 1) + "";
				}
			}
			// A format passed by the caller wins over any unit letter found in the string.
			BytesFormatter.Format format = (formatType != null) ?  formatType : BytesFormatter.Format.fromString(formatChar + "");
			
			return (long) BytesFormatter.convertToKB(rawGenStartSize, format);
		} catch (NumberFormatException e) {
			s_logger.error("getting numberformatexception in getProcessedSizeInKB:" + genSize + "," + formatType);
 		} catch (Exception e) {
 			s_logger.error("Failed to getProcessedSizeInKB(): " + genSize + ", " + formatType + " due to: " + ExceptionUtil.getBriefDetails(e));
		}
		return 0L;
	}

	private static long getProcessedPercentageSizeInKB(long genStartSize, String percentage) {
		try {
			String cleanedPercentage = percentage.replace("%","").trim();
			double percentageValue = Double.parseDouble(cleanedPercentage);
			// The used size is scaled by 100 over the percentage to get the capacity. For example,
			// 512 and "50%" give 1024. Text that is not a number is logged and gives 0.
			return (long)(((genStartSize * 100) / percentageValue));
		} catch (NumberFormatException e) {
			s_logger.error("Failed to getProcessedSizeInKB(): " + genStartSize + ", " + percentage + " due to: " + ExceptionUtil.getDetails(e));
		}
		return 0;
	}

	protected LogLineType whatTypeOfLogLine(String currentLine) {
		// Order matters. A heap line that also holds "[Times: " stays HEAP_SPACE, and a time line
		// that also holds ": [GC " is GC_TIME rather than a new GC start.
		if (currentLine.indexOf("[" + EDEN) > -1) {
			return LogLineType.HEAP_SPACE;
		} else if (currentLine.indexOf("[Times: ") > -1) {
			return LogLineType.GC_TIME;
		} else if (currentLine.indexOf(": [GC ") > -1 || currentLine.indexOf(COLON_BRACKET_FULL_GC) > -1) {
			return LogLineType.BEGIN_GC;
		} else if (currentLine.contains("->") && currentLine.endsWith("secs]")) {
			return LogLineType.SIZE_GC_TIME;
		} else if (currentLine.indexOf("compacting perm gen ") > -1) {
			return LogLineType.PERM_GEN;
		} else if (currentLine.indexOf(" Metaspace ") != -1) { //in case of Java 9
			return LogLineType.METASPACE;
		} else if (currentLine.indexOf(" class space ") != -1) { //in case of Java 9
			return LogLineType.CLASS_SPACE;
		} else {
			return LogLineType.OTHER;
		}
	}
}
