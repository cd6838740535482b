/*
 * Turns ZGC unified-logging lines into a GCLog in a single pass over the lines, using a peeking
 * iterator. parse classifies each line by the first ZPhase whose match text it contains.
 * Allocation stalls, OOM markers, string-dedup lines and JVM arguments go straight to their
 * handlers. Every other line must carry a "GC(n)" counter, and its sizes, cause, times or phase
 * timings are merged into the GCEvent for that counter through the add helpers. A capacity read
 * from a Capacity line is held in a local and applied to later size lines until a memory-usage
 * line clears it. After the loop, the events are moved into the log and each event's ZDetail phase
 * timings are folded into its timestamp and GC time.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.SimpleEvent;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.entity.UCCR;
import com.renvalor.diamondgc.entity.z.ZDetail;
import com.renvalor.diamondgc.entity.z.ZPhase;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.table.MaxSizeHashMap;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * parse builds its result without calling the superclass parser; it reuses static helpers from the
 * G1, Shenandoah, Zing and Java 9 multi-line parsers.
 */
public class ZGCParser extends Java9GCParser
{
	private static final Logger s_logger = LogManager.getLogger(ZGCParser.class);
	public final static String USING_ZGCParser = "Using ZGCParser";
	/**
	 * Marker that parseJVMArgs hands to ParserUtil.plough; JVM_ARGS_LEN caches its length for that
	 * call.
	 */
	public final static String JVM_ARGS = " jvm_args: ";
	
	public GCLog parse(List<String> lines, OtherParameters oParams)
	{
		// Null or empty input yields null rather than an empty GCLog.
		if(lines == null || lines.size() == 0)
			return null;
		
		GCLog gcLog = new GCLog();
		gcLog.setZGCLog(Boolean.TRUE);
		gcLog.setOParams(oParams);
		gcLog.setParserType(GCParserType.ZGCParser);
		gcLog.setMetaspaceUCCRPresent(Boolean.TRUE);
		PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
		
		String currentLine = null;
		// Events keyed by their GC counter, so lines from one collection that arrive far apart
		// still update the same GCEvent; allEvents keeps every event in creation order.
		Map<Integer,GCEvent> recentEventsMap = new MaxSizeHashMap<Integer,GCEvent>(100);
		List<GCEvent> allEvents = new ArrayList<>();		
		// Carried across iterations: set by a CAPACITY line and read by later MEMORY_USAGE and
		// USED lines.
		long capacity = 0;
		while(iterator.hasNext())
		{
			try
			{
				currentLine = iterator.next();
				// Matching stops at the first ZPhase in declaration order, so reordering the enum
				// changes how overlapping lines are classified.
				ZPhase zPhase = whatTypeOfLogLine(currentLine);
				if(zPhase == null)
					continue;
				
				// These four kinds are handled before the counter check, so they are recorded even
				// when the line has no "GC(n)" part.
				if(zPhase == ZPhase.ALLOCATION_STALL)
				{
					GCEventCalendar timestamp = UniversalTimestampParser.parse(TimestampType.UNIFIED, currentLine, gcLog);
					parseAllocationStall(gcLog, currentLine, timestamp);
					continue;
				}
				else if(zPhase == ZPhase.OOMERROR_IN_THREAD)
				{
					gcLog.setOOMError(Boolean.TRUE);
					continue;
				}
				else if(zPhase == ZPhase.STRING_DEDUP)
				{
					// The shared iterator is passed in, so any lines the dedup parser advances
					// past are never seen by this loop.
					G1StringDedupParser.parse(currentLine, iterator, gcLog);
					continue;
				}
				else if(zPhase == ZPhase.JVM_ARGS)
				{
					parseJVMArgs(currentLine, gcLog);
					continue;
				}
				
				// parseEventCount returns -1 when no counter can be read, and such lines are
				// skipped.
				int eventCount = parseEventCount(currentLine);
				if(eventCount == -1)
					continue;
				
				GCEventCalendar timestamp = UniversalTimestampParser.parse(TimestampType.UNIFIED, currentLine, gcLog);
				
				switch(zPhase)
				{
					case CAPACITY:
					{
						capacity = parseCapacity(currentLine);
						break;
					}
					case YOUNG_GEN_STATS:
					{
						// The header is followed by one skipped line and then the "Used:" line. If
						// the input ends early, next() throws, the catch logs the failure, and the
						// loop ends.
						iterator.next();
						currentLine = iterator.next();
						// Capacity 0 is passed, so generation sizes never take the Capacity value.
						EventHeapSize youngGenSize = parseUsedOverallSize(currentLine, 0);
						addYoungGenSize(recentEventsMap, allEvents, eventCount, timestamp, youngGenSize);
						break;
					}
					case OLD_GEN_STATS:
					{
						iterator.next();
						currentLine = iterator.next();
						EventHeapSize oldGenSize = parseUsedOverallSize(currentLine, 0);
						addOldGenSize(recentEventsMap, allEvents, eventCount, timestamp, oldGenSize);
						break;
					}
					case MEMORY_USAGE:
					{
						// This continue applies to the while loop: generation-specific memory
						// lines are dropped entirely, and capacity is not reset.
						if(currentLine.contains(" Young Generation ") || currentLine.contains(" Old Generation "))
							continue;
						
						GCCauseType gcCauseType = GCCauseType.findWithInLine(currentLine);
						addGCCauseType(recentEventsMap, allEvents, eventCount, gcCauseType);
						
						EventHeapSize overallSize = parseOverallSize(currentLine, capacity);
						addOverallSize(recentEventsMap, allEvents, eventCount, timestamp, overallSize);
						
						// Only a line with a parsable time sets the event's GC time, gcEventWhen
						// and type. "Major" anywhere in the line gives FULL, and anything else
						// gives YOUNG.
						GCTime gcTime = ShenandoahParser.parseGCTime(currentLine);
						if(gcTime != null)
						{
							addGCTime(recentEventsMap, allEvents, eventCount, gcTime);
							addGCTimeStamp(recentEventsMap, allEvents, eventCount, timestamp);
							
							GCEventType gcType = currentLine.contains("Major")? GCEventType.FULL : GCEventType.YOUNG;
							addGCType(recentEventsMap, allEvents, eventCount, gcType);
						}
						
						// Reset so that a later collection without its own Capacity line does not
						// inherit this one's value as allocated size.
						capacity = 0; // don't need this any more
						break;
					}
					case USED:
					{
						EventHeapSize usedOverallSize = parseUsedOverallSize(currentLine, capacity);						
						addOverallSize(recentEventsMap, allEvents, eventCount, timestamp, usedOverallSize);						
						break;
					}
					case METASPACE:
					{
						UCCR metaspaceUCCR = parseMetaspaceUCCR(currentLine);
						addMetaspaceSize(recentEventsMap, allEvents, eventCount, metaspaceUCCR);
						break;
					}
					// All other phases become a GCPhaseDetail in the event's ZDetail; gcTime may
					// be null when the line has no time.
					default:
					{
						GCTime gcTime = ShenandoahParser.parseGCTime(currentLine);
						addPhase(recentEventsMap, allEvents, eventCount, zPhase, timestamp, gcTime);
						break;
					}
				}
			}
			catch(Exception e)
			{
				s_logger.error("Failed to parse the log line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		
		// consolidatePhases reads gcLog.getGcEvents rather than allEvents, so it runs after the
		// transform has handed the events to the log.
		Java9MultiLineGCParser.transformGCEventsToGCLog(allEvents, gcLog);
		consolidatePhases(gcLog);
		gcLog.setUnifiedGCLog(Boolean.TRUE);
		return gcLog;
	}
	
	public final static int JVM_ARGS_LEN = JVM_ARGS.length();
	/**
	 * The flags object is attached to the log before it is filled, so if readJVMArguments throws,
	 * the log keeps whatever flags were read up to that point.
	 */
	protected static void parseJVMArgs(String currentLine, GCLog gcLog)
	{
		try
		{
			String jvmArgsString = ParserUtil.plough(currentLine, JVM_ARGS, JVM_ARGS_LEN);
			CommandLineFlags flags = new CommandLineFlags();
			gcLog.setCommandLineFlags(flags);
			ZingGCParser.readJVMArguments(jvmArgsString, flags);
		}
		catch(Exception e)
		{
			s_logger.error("Failed in parseJVMArgs: " + ExceptionUtil.getDetails(e));
		}
	}
	
	public final static String METASPACE_SPACE = "Metaspace ";
	public final static int METASPACE_SPACE_LEN = METASPACE_SPACE.length();
	public final static String METASPACE_COLON_SPACE = "Metaspace: ";
	public final static int METASPACE_COLON_SPACE_LEN = METASPACE_COLON_SPACE.length();
	public final static String LOWER_CASE_CAPACITY = " capacity";
	public final static String SPACE =  " ";
	public final static int SPACE_LEN = SPACE.length();
	/**
	 * If the "Metaspace: " marker gives content, a line containing " capacity" uses the four-value
	 * format and any other line the three-value one. Without that marker, the "Metaspace " format
	 * is tried. Any failure returns null, which addMetaspaceSize still stores on the event.
	 */
	public static UCCR parseMetaspaceUCCR(String currentLine)
	{
		try
		{
			String content = ParserUtil.plough(currentLine, METASPACE_COLON_SPACE, METASPACE_COLON_SPACE_LEN);
			if(content != null)
			{
				return currentLine.contains(LOWER_CASE_CAPACITY) ? parseMetaspaceUCCRFormat1(content) : parseMetaspaceUCCRFormat3(content);
			}
			else
			{
				return parseMetaspaceUCCRFormat2(currentLine);
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parse UCCR: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	private static UCCR parseMetaspaceUCCRFormat1(String content)
	{
		// Expects four ", "-separated tokens in the order used, capacity, committed and reserved.
		// Each value is the part ploughBeforeLastIndex takes at the last space, converted by
		// getProcessedSizeInKB. Fewer tokens throw, and the caller then returns null.
		String[] tokens = content.split(", ");
		String usedString = ParserUtil.ploughBeforeLastIndex(tokens[0], SPACE, SPACE_LEN);
		long used = G1GCParser.getProcessedSizeInKB(usedString);
		String capacityString = ParserUtil.ploughBeforeLastIndex(tokens[1], SPACE, SPACE_LEN);
		long capacity = G1GCParser.getProcessedSizeInKB(capacityString);
		String committedString = ParserUtil.ploughBeforeLastIndex(tokens[2], SPACE, SPACE_LEN);
		long committed = G1GCParser.getProcessedSizeInKB(committedString);
		String reservedString = ParserUtil.ploughBeforeLastIndex(tokens[3], SPACE, SPACE_LEN);
		long reserved = G1GCParser.getProcessedSizeInKB(reservedString);
		return new UCCR(used, capacity, committed, reserved);
	}
	
	private static UCCR parseMetaspaceUCCRFormat2(String currentLine)
	{
		// The same four-token layout as format 1, but the content follows "Metaspace " and each
		// value is taken with ploughFromLast instead.
		String content = ParserUtil.plough(currentLine, METASPACE_SPACE, METASPACE_SPACE_LEN);		
		
		String[] tokens = content.split(", ");
		String usedString = ParserUtil.ploughFromLast(tokens[0], SPACE, SPACE_LEN);
		long used = G1GCParser.getProcessedSizeInKB(usedString);
		String capacityString = ParserUtil.ploughFromLast(tokens[1], SPACE, SPACE_LEN);
		long capacity = G1GCParser.getProcessedSizeInKB(capacityString);
		String committedString = ParserUtil.ploughFromLast(tokens[2], SPACE, SPACE_LEN);
		long committed = G1GCParser.getProcessedSizeInKB(committedString);
		String reservedString = ParserUtil.ploughFromLast(tokens[3], SPACE, SPACE_LEN);
		long reserved = G1GCParser.getProcessedSizeInKB(reservedString);
		return new UCCR(used, capacity, committed, reserved);
	}
	
	private static UCCR parseMetaspaceUCCRFormat3(String currentLine)
	{
		// Only used, committed and reserved are present; capacity is stored as -1 to mark it
		// absent.
		String[] tokens = currentLine.split(", ");		
		
		String usedString = ParserUtil.ploughBeforeLastIndex(tokens[0], SPACE, SPACE_LEN);
		long used = G1GCParser.getProcessedSizeInKB(usedString);
		String committedString = ParserUtil.ploughBeforeLastIndex(tokens[1], SPACE, SPACE_LEN);
		long committed = G1GCParser.getProcessedSizeInKB(committedString);
		String reservedString = ParserUtil.ploughBeforeLastIndex(tokens[2], SPACE, SPACE_LEN);
		long reserved = G1GCParser.getProcessedSizeInKB(reservedString);
		return new UCCR(used, -1, committed, reserved);
	}
	
	public static void parseAllocationStall(GCLog gcLog, String currentLine, GCEventCalendar timestamp)
	{
		try
		{
			// Stall lines without a parsable time are dropped and not recorded.
			GCTime gcTime = ShenandoahParser.parseGCTime(currentLine);
			if(gcTime == null)
			{
				return;
			}
			
			String affectedThread = extractThreadName(currentLine);			
			gcLog.addAllocationStall(new SimpleEvent(timestamp, gcTime, affectedThread));
		}
		catch(Exception e)
		{
			s_logger.error("Failed to do addAllocationStall: " + ExceptionUtil.getDetails(e));
		}
	}
	
	protected static String extractThreadName(String currentLine)
	{		
		if(!StringUtil.isValid(currentLine))
		{
			return null;
		}
		
		try
		{
			// Captures the contents of the first parenthesised group, allowing one nested pair:
			// for "(Thread-1 (pool))" it yields "Thread-1 (pool)". The earliest "(" in the line
			// wins, and the pattern is recompiled on every call.
			Pattern p = Pattern.compile("\\(([^()]*(?:\\([^)]*\\)[^()]*)*)\\)");
			Matcher m = p.matcher(currentLine);
			if(!m.find()) 
			{
				return null;
			}
			
			String threadName = m.group(1).trim();
			// Blank contents such as "( )" give null rather than an empty name.
			return StringUtil.isValid(threadName) ? threadName : null;
		}
		catch(Exception e)
		{
			s_logger.error("Failed to extract thread name: " + ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}
	
	
	public final static String CAPACITY = "Capacity:";
	public final static int CAPACITY_LEN = CAPACITY.length();
	
	public static long parseCapacity(String currentLine)
	{
		try
		{
			String textAfterCapacity = ParserUtil.plough(currentLine, CAPACITY, CAPACITY_LEN);
			// Tokens are split on single spaces; blank and percentage tokens are dropped, and the
			// largest remaining size in KB is kept as the capacity.
			String[] tokens = textAfterCapacity.split(" ");
			List<String> validTokens = new ArrayList<>();
			for(String token: tokens)
			{
				if(StringUtil.isValid(token) && !token.contains("%"))
				{
					validTokens.add(token);
				}
			}
			
			long max = 0;
			for(String capacityToken: validTokens)
			{
				long currentSize = G1GCParser.getProcessedSizeInKB(capacityToken);
				if(currentSize > max)
					max = currentSize;
			}
			
			return max;
		}
		catch(Exception e)
		{
			s_logger.error("Failed to parseCapacity: " + ExceptionUtil.getDetails(e));
		}
		// Both failure and a line with no size tokens give 0, which parseOverallSize treats as "no
		// capacity".
		return 0;
	}
	
	public static void consolidatePhases(GCLog gcLog)
	{
		try
		{
			List<GCEvent> events = gcLog.getGcEvents();
			if(events == null || events.size() == 0)
				return;
			
			for(GCEvent gcEvent : events)
			{
				try
				{
					ZDetail zDetail = gcEvent.getZDetail();
					if(zDetail == null)
						continue;
					
					GCEventCalendar parentTimeStamp = gcEvent.getGcEventWhen();
					// The event's when is moved to the phases' start time if there is no
					// gcEventWhen or the phases started earlier than it.
					GCEventCalendar phasesTimeStamp = zDetail.computeStartTimeStamp();					
					if(phasesTimeStamp != null)
					{
						if(parentTimeStamp == null || parentTimeStamp.getWhen().after(phasesTimeStamp.getWhen()))
							gcEvent.setWhen(phasesTimeStamp);
					}
										
					GCTime parentGCTime = gcEvent.getGcTime();
					GCTime phasesGCTime = zDetail.computeGCTime();
					// An event without a GC time of its own takes the time computed from its
					// phases as a whole.
					if(parentGCTime == null)
					{
						gcEvent.setGcTime(phasesGCTime);
						continue;
					}
					
					// Otherwise only the STW, per-phase STW and concurrent parts are replaced, and
					// the parent's other fields are kept. A null phases time throws here; that one
					// event is logged and the loop moves on.
					parentGCTime.setSTWTime(phasesGCTime.getSTWTime());
					parentGCTime.setPhaseSTWTimes(phasesGCTime.getPhaseSTWTimes());
					parentGCTime.setConcurrentTime(phasesGCTime.getConcurrentTime());
				}
				catch(Exception e)
				{
					s_logger.error("Failed to analyze particular ZPhaseDetail: " + ExceptionUtil.getDetails(e));
				}
			}
		}
		catch(Exception e)
		{
			s_logger.error("Failed to analyze particular consolidatePhases: " + ExceptionUtil.getDetails(e));
		}
	}

	public static EventHeapSize parseOverallSize(String line, long capacity)
	{
		try
		{
			// Lines without "->" carry no before/after sizes and give null.
			if(!line.contains("->"))
				return null;
			
			String heapSizeString = ShenandoahParser.ploughHeapSizeString(line);
			EventHeapSize overallSize = G1GCParser.parseGenSizeString(heapSizeString);
			// A positive capacity overrides the allocated size parsed from the line; 0 leaves it
			// unchanged.
			if(capacity > 0)
				overallSize.setAllocatedSize(capacity);
				
			return overallSize;
		}
		catch(Exception e)
		{
			s_logger.error("Failed to compute parseEventHeapSize: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	public final static String USED = "Used: ";
	public final static int USED_LEN = USED.length();
	// the initial size is the first non-blank token after "Used: ", the final size the seventh
	public static EventHeapSize parseUsedOverallSize(String line, long capacity)
	{
		try
		{
			String content = ParserUtil.plough(line, USED, USED_LEN);
			if(content == null)
				return null;
						
			String[] tokens = content.split(" ");
			List<String> validTokens = new ArrayList<>();
			for(String aToken: tokens)
			{
				if(StringUtil.isValid(aToken))
					validTokens.add(aToken);
			}
			
			// Seven non-blank tokens are needed. Fewer throw, the method returns null, and that
			// null is then stored as the event's size.
			long intialSize = G1GCParser.getProcessedSizeInKB(validTokens.get(0));
			long finalSize = G1GCParser.getProcessedSizeInKB(validTokens.get(6));
			
			return new EventHeapSize(intialSize, finalSize, capacity);
		}
		catch(Exception e)
		{
			s_logger.error("Failed to compute parseEventHeapSize: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	public final static String GC_START = " GC(";
	public final static int GC_START_LEN = GC_START.length();
	public final static String GC_END = ") ";
	/**
	 * Reads the text between " GC(" and ") ", so " GC(12) " gives 12. Missing or non-numeric text
	 * gives -1; a non-numeric value is also logged.
	 */
	public static Integer parseEventCount(String currentLine)
	{
		try
		{
			String counter = ParserUtil.plough(currentLine, GC_START, GC_START_LEN, GC_END);
			if(StringUtil.isValid(counter))
				return Integer.valueOf(counter);
		}
		catch(Exception e)
		{
			s_logger.error("Failed to compute parseEventCount: " + ExceptionUtil.getBriefDetails(e));
		}
		
		return -1;
	}
	
	/**
	 * Each size helper also overwrites when, so an event's when ends up as the timestamp of its
	 * last size line; gcEventWhen is set separately by addGCTimeStamp.
	 */
	public static void addOverallSize(Map<Integer,GCEvent> recentEventsMap, List<GCEvent> allEvents, int eventCount, 
										GCEventCalendar timestamp, EventHeapSize overallSize)
	{
		GCEvent gcEvent = Java9MultiLineGCParser.getGCEvent(eventCount, recentEventsMap, allEvents);
		gcEvent.setOverallSize(overallSize);
		gcEvent.setWhen(timestamp);
	}
	
	public static void addYoungGenSize(Map<Integer,GCEvent> recentEventsMap, List<GCEvent> allEvents, int eventCount, 
										GCEventCalendar timestamp, EventHeapSize genSize)
	{
		GCEvent gcEvent = Java9MultiLineGCParser.getGCEvent(eventCount, recentEventsMap, allEvents);
		gcEvent.setYoungGenSize(genSize);
		gcEvent.setWhen(timestamp);
	}
	
	public static void addOldGenSize(Map<Integer,GCEvent> recentEventsMap, List<GCEvent> allEvents, int eventCount, 
										GCEventCalendar timestamp, EventHeapSize genSize)
	{
		GCEvent gcEvent = Java9MultiLineGCParser.getGCEvent(eventCount, recentEventsMap, allEvents);
		gcEvent.setOldGenSize(genSize);
		gcEvent.setWhen(timestamp);
	}
	
	/**
	 * The cause, time, timestamp and type helpers ignore null, so an earlier value on the event is
	 * never erased by a line lacking it.
	 */
	public static void addGCCauseType(Map<Integer,GCEvent> recentEventsMap, List<GCEvent> allEvents, int eventCount, GCCauseType gcCauseType)
	{
		if(gcCauseType == null)
			return;
		
		GCEvent gcEvent = Java9MultiLineGCParser.getGCEvent(eventCount, recentEventsMap, allEvents);
		gcEvent.setGCCauseType(gcCauseType);
	}
	
	public static void addGCTime(Map<Integer,GCEvent> recentEventsMap, List<GCEvent> allEvents, int eventCount, GCTime gcTime)
	{
		if(gcTime == null)
			return;
		
		GCEvent gcEvent = Java9MultiLineGCParser.getGCEvent(eventCount, recentEventsMap, allEvents);
		gcEvent.setGcTime(gcTime);
	}
	
	public static void addGCTimeStamp(Map<Integer,GCEvent> recentEventsMap, List<GCEvent> allEvents, int eventCount,
													GCEventCalendar timeStamp)
	{
		if(timeStamp == null)
			return;
		
		GCEvent gcEvent = Java9MultiLineGCParser.getGCEvent(eventCount, recentEventsMap, allEvents);
		gcEvent.setGcEventWhen(timeStamp);
	}
	
	public static void addGCType(Map<Integer,GCEvent> recentEventsMap, List<GCEvent> allEvents, int eventCount, GCEventType gcType)
	{
		if(gcType == null)
			return;
		
		GCEvent gcEvent = Java9MultiLineGCParser.getGCEvent(eventCount, recentEventsMap, allEvents);
		gcEvent.setGcEventType(gcType);
	}
	
	/**
	 * Unlike the helpers above, this has no null check: a failed metaspace parse replaces any UCCR
	 * already on the event with null.
	 */
	public static void addMetaspaceSize(Map<Integer,GCEvent> recentEventsMap, List<GCEvent> allEvents, int eventCount, UCCR metaSpaceUCCR)
	{
		GCEvent gcEvent = Java9MultiLineGCParser.getGCEvent(eventCount, recentEventsMap, allEvents);
		gcEvent.setMetaSpaceUCCR(metaSpaceUCCR);
	}
	
	public static void addPhase(Map<Integer,GCEvent> recentEventsMap, List<GCEvent> allEvents, int eventCount, ZPhase phase, 
									GCEventCalendar timestamp, GCTime gcTime)
	{
		// Several phase lines with the same counter build up in one ZDetail, which
		// consolidatePhases later reads for start time and GC time.
		GCEvent gcEvent = Java9MultiLineGCParser.getGCEvent(eventCount, recentEventsMap, allEvents);
		GCPhaseDetail phaseDetail = new GCPhaseDetail(timestamp, gcTime);
		ZDetail zDetail = gcEvent.getOrCreateZDetail();
		zDetail.addPhaseDetail(phase, phaseDetail);
	}
	
	protected static ZPhase whatTypeOfLogLine(String currentLine)
	{
		if(!StringUtil.isValid(currentLine))
			return null;
		
		// A linear scan over ZPhase.values() using plain substring matching; the first hit is
		// returned and null means the line is ignored.
		for(ZPhase logLineType : ZPhase.values())
		{
			if(currentLine.contains(logLineType.getMatchText()))
				return logLineType;
		}
		
		return null;
	}
}
