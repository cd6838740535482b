/*
 * Turns a .NET GC trace into a GCLog of GCEvents: the first line is a header object, and each
 * later line is a JSON object holding an Events array plus top-level Generation and Reason fields.
 * For each later line, a GCHeapStats entry creates the event and supplies generation sizes,
 * GCStart and GCStop timestamps give the pause time, Reason becomes the cause, and Generation sets
 * the YOUNG or FULL type. After all lines are read, a second pass copies each event's end sizes
 * into the next event's start sizes and derives allocated sizes from them. A leak heuristic over
 * the latest events can then flag an OOM error on the log. The private helpers break these same
 * steps into smaller pieces.
 */
package com.renvalor.diamondgc.parser.dotnet;

import com.renvalor.diamondgc.analyzer.MemoryLeakAnalyzer;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.diamondgc.parser.UniversalTimestampParser;
import com.renvalor.diamondgc.reporter.BytesFormatter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state apart from the static logger, so a fresh instance can parse any log.
 */
public class DotNetGCParser {
	private static final Logger s_logger = LogManager.getLogger(DotNetGCParser.class);
	
	/**
	 * Text form of a youngest-generation marker; the parsing code reads Generation as a number
	 * rather than matching this string.
	 */
	public static final String YOUNG = "Generation: 0";
	public static final String TIMESTAMP="Timestamp";
	public static final String EVENTS="Events";
	public static final String GCDATA="GcData";
	public static final String EVENTTYPE="EventType";
	public static final String GCPERHEAPHISTORY="GCPerHeapHistory";
	public static final String GCHEAPSTATS="GCHeapStats";
	public static final String GEN0SIZE="Gen0Size";
	public static final String GEN1SIZE="Gen1Size";
	public static final String GEN2SIZE="Gen2Size";
	public static final String LOHSIZE="LOHSize";
	public static final String GCSTART="GCStart";
	public static final String GCSTOP="GCStop";
	public static final String REASON="Reason";
	public static final String TYPE="Type";
	public static final String STARTTIME="StartTime";
	public static final String STOPTIME="StopTime";
	/**
	 * Matched as raw text with its quotes, so the header must write the key and value with no
	 * space around the colon.
	 */
	public static final String PLATFORM="\"Platform\":\".Net\"";
	public static final String NET=".Net";
	public static final String GENERATION="Generation";
	/**
	 * ZERO and ONE are the generation numbers that classify an event as YOUNG.
	 */
	public static final int ZERO=0;
	public static final int ONE=1;
	/**
	 * Byte-order mark that can prefix the first line; it is removed before the platform match and
	 * from the final JSON text.
	 */
	public static final String BOM ="\uFEFF";
	public static final String TOTALPROMOTEDSIZE0="TotalPromotedSize0";
	public static final String TOTALPROMOTEDSIZE1="TotalPromotedSize1";
	public static final String TOTALPROMOTEDSIZE2="TotalPromotedSize2";
	public static final String INDUCEDLOWMEMORY="InducedLowMemory";
	private static final int MAX_LINES_TO_CHECK = 3; //Read only three lines to see if that is .Net
	
	

	/**
	 * Null entries are skipped and not counted, so at most three non-null lines are searched; for
	 * example [null, "a", "b", "c", "d"] checks a, b and c, then returns false on reaching d. It
	 * also returns false when the list ends before the marker is found.
	 */
	public static boolean isDotNetGCLog(List<String> content) {
        int checked = 0;
        for (String line : content) {
            if (line == null)
                continue; 
            if (++checked > MAX_LINES_TO_CHECK)
                return false;
            // The BOM is removed only from the start of a line, because that is where it appears
            // in UTF-8 input.
            if (line.startsWith(BOM)) {
                line = line.substring(1);
            }
            if (line.contains(PLATFORM))
                return true;
        }
        return false;
    }
	

	/**
	 * Manual run that parses a sample file from a fixed local path, then reads the first and last
	 * parsed events.
	 */
	public static void main(String args[]) throws IOException {
		DotNetGCParser parser = new DotNetGCParser();
		List<String> lines = Files.readAllLines(Paths.get("D:\\dotnet_experiment\\dotnet_development\\sample\\v2\\dotnetcommand\\gc_output_13912_tmp.json"));
		OtherParameters otherParameters = new OtherParameters();
		GCLog gcLog = parser.parse(lines, otherParameters);
		
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		GCEvent firstEvent = gcEvents.get(0);
		GCEvent lastGCEvent = gcEvents.get(gcEvents.size()-1);
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXX");
		OffsetDateTime.now().format(formatter);
		MemoryLeakAnalyzer analyzer  = new MemoryLeakAnalyzer();
	}
	
	/**
	 * Returns null for a null or empty list. Otherwise the list must be mutable, because it is cut
	 * down to its first line before the method returns.
	 */
	public GCLog parse(List<String> lines, OtherParameters oParams) {
	    if (lines == null || lines.size() == 0) {
	        return null;
	    }
	    
	    // toJSONString reads lines.get(0), and the JSONObject constructor throws JSONException
	    // when that text is not valid JSON, so a malformed header stops the parse.
	    String jsonString = toJSONString(lines);
	    GCLog gcLog = new GCLog();
	    gcLog.setOParams(oParams);
	    gcLog.setParserType(GCParserType.DotNetGCParser); //Mark GC Log Run Time as one of the parser
	    
	    JSONObject gcObj = new JSONObject(jsonString);
	    GCEvent gcEvent = null;
	    //Heap region size : sum of generation and LOH sizes of all heap stats events
	    long heapRegionSize=0; long lohSize=0; long totalPromotedSize=0;
	    int len = lines != null && !lines.isEmpty() ?  lines.size() : 0;
	    for (int i=0; i<len;i++) {
	    	// Index 0 is the header, so only later lines become events.
	    	if (i==0) {
	    		continue;
	    	}
	    	JSONObject gcObj2 = new JSONObject(lines.get(i));
	    	// getJSONArray throws when a line has no Events key, which ends the whole parse.
	    	JSONArray events = gcObj2.getJSONArray("Events");
	    	JSONObject perHeapHistoryEvt = null; JSONObject heapStatsEvt = null; JSONObject sizesEvt = null;
	    	String startTimeStr = null; String stopTimeStr = null;
	    	// Reset on each line, so a line with no GCHeapStats entry adds no event.
	    	gcEvent = null;
	    	long totalOldSize = 0;
	    	
	    	
	    	 //One line holds multiple events. Lets create events
    		for (int j = 0; j < events.length(); j++) {
    				// If a line holds several GCHeapStats entries, the last one supplies the event
    				// and its sizes, but every one adds to the running sums.
    				JSONObject evt = events.getJSONObject(j);
    				String eventType =  evt.optString(EVENTTYPE);
    				
	    			if ("GCPerHeapHistory".equals(eventType)) {
	    				perHeapHistoryEvt = evt;
	    			} else if ("GCHeapStats".equals(eventType)) {
	    				heapStatsEvt = evt;
	    				// A new event replaces any event made earlier on the same line.
	    				gcEvent = new GCEvent();
	    				if (evt.has(TIMESTAMP)) {
	    					String time = evt.getString(TIMESTAMP);
	    					GCEventCalendar when=UniversalTimestampParser.parse(TimestampType.DOTNET,time, gcLog);
	    					gcEvent.setWhen(when);
	    				}
	    				
	    				
	    				sizesEvt = evt;
	    				// getLong throws if any of the four size keys is missing, whereas
	    				// parseGenSize falls back to 0 for a missing key.
	    				heapRegionSize = heapRegionSize + evt.getLong(GEN0SIZE)+ evt.getLong(GEN1SIZE)+ evt.getLong(GEN2SIZE)+ evt.getLong(LOHSIZE);
	    				lohSize = lohSize + evt.getLong(LOHSIZE);
	    				totalOldSize = totalOldSize + evt.getLong(GEN2SIZE);
	    				// Only TotalPromotedSize0 is tested; once it is present, getLong also
	    				// requires TotalPromotedSize1 and TotalPromotedSize2.
	    				if (evt.has(TOTALPROMOTEDSIZE0)) {
	    					totalPromotedSize = totalPromotedSize + evt.getLong(TOTALPROMOTEDSIZE0)+evt.getLong(TOTALPROMOTEDSIZE1)+evt.getLong(TOTALPROMOTEDSIZE2);
	    				}
	    			} 
	    			
	    			// Timing entries are matched separately from the size branch; if several
	    			// appear, the last GCStart and the last GCStop on the line win.
	    			if (GCSTART.equals(eventType)) {
	    				startTimeStr = evt.optString(TIMESTAMP);
	    			} else if (GCSTOP.equals(eventType)) {
	    				stopTimeStr = evt.optString(TIMESTAMP);
	    			} 
    		}
    		
	    		EventHeapSize eventSize = null;
	    		GCTime gcTime = null;
	    		// Every size object starts with start and allocated set to 0; the pass after the
	    		// loop fills them in.
	    		if (sizesEvt != null) {
	    			eventSize = parseGenSize(sizesEvt);
	    			if (gcEvent != null) {
	    				gcEvent.setOverallSize(eventSize);
	    				EventHeapSize lohEventSize = parseLOHSize(sizesEvt);
	    				gcEvent.setHumongousSize(lohEventSize);
	    				gcEvent.setOldGenSize(parseOldSize(sizesEvt));
	    				gcEvent.setYoungGenSize(parseYoungSize(sizesEvt));
	    				gcEvent.setPromotedObjectsSize(totalPromotedSize);
	    				gcEvent.setMetaSpaceSize(lohEventSize); 
	    			}
	    		}
	    		
	    		// A pause time is set only when the same line carries both a GCStart and a GCStop.
	    		if (startTimeStr !=null && stopTimeStr !=null) {
	    			gcTime = parseGCDuration(startTimeStr,stopTimeStr,gcLog);
	    		  if (gcEvent != null) {
	    			  gcEvent.setGcTime(gcTime);
	    		  }
	    		}
	    		
	    		// The cause comes from the line's top-level Reason field, not from entries inside
	    		// Events.
	    		List<String> gcCauseTypes = parseGCCauseType(gcObj2);
	    		if (gcEvent != null) {
	    			gcEvent.setGCCauseTypes(gcCauseTypes);
	    		}
	    		
	    		//Parse and set YOUNG / FULL
	    		if (gcEvent != null) {
	    			// getInt throws when Generation is absent; for example, Generation 1 gives
	    			// YOUNG and Generation 2 gives FULL.
	    			gcEvent.setGcType(gcObj2.getInt(GENERATION) == ZERO || gcObj2.getInt(GENERATION) == ONE ? GCEventType.YOUNG : GCEventType.FULL);
		    		// An event is added only when GCEvent.isValidEvent accepts it.
		    		if (GCEvent.isValidEvent(gcEvent)) {
			    		gcLog.addGCEvent(gcEvent);
		    		}
	    		}
	    }//end of for
	    
	    gcLog.setHeapRegionSize(heapRegionSize);
	    
	    
	    
	    //Set the Start of heaps
	    int size =1; 
	    // A null event list is handled as if it held no events.
	    if (gcLog.getGcEvents() == null) {
	    	size = 0;
	    } else {
	    	size = gcLog.getGcEvents().size();
	    }
	    // Starts at 1, so the first event keeps a start size of 0 in every region.
	    for (int i=1; i < size; i ++) {
	    	GCEvent curr = gcLog.getGcEvents().get(i);
	    	GCEvent prev = gcLog.getGcEvents().get(i-1);
	    	// Each region's start becomes the previous event's end; for example, a previous young
	    	// end of 40 gives the current event a young start of 40.
	    	long prevYoungHeap = prev.getYoungGenSize().getEndHeapSize();
	    	long prevEndHeap = prev.getOverallSize().getEndHeapSize();
	    	long prevEndLohHeap = prev.getHumongousSize().getEndHeapSize();
	    	long prevEndOIdHeap = prev.getOldGenSize().getEndHeapSize();
	    	
	    	curr.getYoungGenSize().setStartHeapSize(prevYoungHeap);
	    	curr.getOverallSize().setStartHeapSize(prevEndHeap);
	    	curr.getHumongousSize().setStartHeapSize(prevEndLohHeap);
	    	curr.getOldGenSize().setStartHeapSize(prevEndOIdHeap);	    	
	    	//Set the allocation
	    	long prevYoungAllocatedSize = Math.abs(curr.getYoungGenSize().getStartHeapSize()+curr.getYoungGenSize().getEndHeapSize());
	    	long prevOldAllocatedSize =  Math.abs(curr.getOldGenSize().getEndHeapSize()+curr.getOldGenSize().getStartHeapSize());
	    	// The LOH figure adds the previous event's LOH start to the current event's LOH end.
	    	long prevLOHAllocatedSize =  Math.abs(prev.getHumongousSize().getStartHeapSize()+curr.getHumongousSize().getEndHeapSize());;
	    	long prevOverAllAllocatedSize =  Math.abs(prev.getOverallSize().getStartHeapSize()+curr.getOverallSize().getEndHeapSize());;
	    	curr.getYoungGenSize().setAllocatedSize(prevYoungAllocatedSize);
	    	curr.getOldGenSize().setAllocatedSize(prevOldAllocatedSize);
	    	curr.getHumongousSize().setAllocatedSize(prevLOHAllocatedSize);
	    	// The overall allocated size is recomputed as the sum of the three region figures,
	    	// replacing the value computed just above.
	    	prevOverAllAllocatedSize = prevYoungAllocatedSize + prevOldAllocatedSize+ prevLOHAllocatedSize;
	    	curr.getOverallSize().setAllocatedSize(prevOverAllAllocatedSize);
	    	gcLog.getGcEvents().set(i, curr);//Set the updated event in the list
	    }
    	
	    // Runs after the start sizes are filled in, and the leak analysis reads the finished event
	    // list.
	    if (isThereMemoyLeak(gcLog)) {
			gcLog.setOOMError(Boolean.TRUE);
			//Set the Leak
			s_logger.info("There is a memory leak->");
		}
	    
	    //Keep only the first entry
	    String s = lines.remove(0);//Remove the first entry from the list
	    lines.clear();
	    lines.add(s);
	    return gcLog;  
	}
	
	//Keeps only the first line in the list
	private void cleanupLines(List<String> lines) {
	    // remove(0) throws on an empty list, so the list must hold at least one line.
	    String first = lines.remove(0);
	    lines.clear();
	    lines.add(first);
	}

	//Creates the gc log and marks the parser type
	private GCLog initializeGCLog(List<String> lines, OtherParameters oParams) {
	    // The header line must exist, because toJSONString reads lines.get(0).
	    String jsonString = toJSONString(lines);
	    GCLog gcLog = new GCLog();
	    gcLog.setOParams(oParams);
	    gcLog.setParserType(GCParserType.DotNetGCParser);
	    return gcLog;
	}

	//Builds events from every line but the first and sums the heap region size
	private void processEvents(List<String> lines, GCLog gcLog) {
		// Unlike parse, promoted size here is totalled per line and not carried across lines, and
		// a null event from buildGCEvent is skipped.
		long heapRegionSize = 0;
		for (int i = 1; i < lines.size(); i++) {
			JSONObject gcObj = new JSONObject(lines.get(i));
			GCEvent gcEvent = buildGCEvent(gcObj, gcLog);
			if (gcEvent != null && GCEvent.isValidEvent(gcEvent)) {
				gcLog.addGCEvent(gcEvent);
			}
			heapRegionSize = heapRegionSize + extractHeapRegionSize(gcObj);
		}
		gcLog.setHeapRegionSize(heapRegionSize);
	}

	private GCEvent buildGCEvent(JSONObject gcObj, GCLog gcLog) {
		// Returns null when the line has no GCHeapStats entry; each helper below does nothing when
		// the event is null.
		JSONArray events = gcObj.getJSONArray(EVENTS);
		JSONObject heapStats = null;
		String startTimeStr = null;
		String stopTimeStr = null;
		long totalPromotedSize = 0;
		GCEvent gcEvent = null;
		for (int j = 0; j < events.length(); j++) {
			JSONObject evt = events.getJSONObject(j);
			String eventType = evt.optString(EVENTTYPE);
			if (GCHEAPSTATS.equals(eventType)) {
				gcEvent = createGCEvent(evt, gcLog);
				heapStats = evt;
				totalPromotedSize = totalPromotedSize + extractPromotedSize(evt);
			}
			if (GCSTART.equals(eventType)) {
				startTimeStr = evt.optString(TIMESTAMP);
			} else if (GCSTOP.equals(eventType)) {
				stopTimeStr = evt.optString(TIMESTAMP);
			}
		}
		// Order: sizes, then pause time, then cause and type; each step writes into the same
		// event.
		populateEventDetails(gcEvent, heapStats, totalPromotedSize);
		setDuration(gcEvent, startTimeStr, stopTimeStr, gcLog);
		setEventMetadata(gcEvent, gcObj);
		return gcEvent;
	}

	private GCEvent createGCEvent(JSONObject evt, GCLog gcLog) {
		GCEvent gcEvent = new GCEvent();
		// An entry without a Timestamp gives an event whose time is never set.
		if (evt.has(TIMESTAMP)) {
			String time = evt.getString(TIMESTAMP);
			GCEventCalendar when = UniversalTimestampParser.parse(TimestampType.DOTNET, time, gcLog);
			gcEvent.setWhen(when);
		}
		return gcEvent;
	}

	private void populateEventDetails(GCEvent gcEvent, JSONObject heapStats, long totalPromotedSize) {
		// Needs both an event and a heap-stats entry; if either is missing, the sizes stay unset.
		if (gcEvent != null && heapStats != null) {
			EventHeapSize eventSize = parseGenSize(heapStats);
			EventHeapSize lohEventSize = parseLOHSize(heapStats);
			gcEvent.setOverallSize(eventSize);
			gcEvent.setHumongousSize(lohEventSize);
			gcEvent.setOldGenSize(parseOldSize(heapStats));
			gcEvent.setYoungGenSize(parseYoungSize(heapStats));
			gcEvent.setPromotedObjectsSize(totalPromotedSize);
			gcEvent.setMetaSpaceSize(lohEventSize);
		}
	}

	private void setDuration(GCEvent gcEvent, String start, String stop, GCLog gcLog) {
		if (gcEvent != null && start != null && stop != null) {
			GCTime gcTime = parseGCDuration(start, stop, gcLog);
			gcEvent.setGcTime(gcTime);
		}
	}

	//Sets the cause and YOUNG / FULL type
	private void setEventMetadata(GCEvent gcEvent, JSONObject gcObj) {
		if (gcEvent == null) {
			return;
		}
		List<String> gcCauseTypes = parseGCCauseType(gcObj);
		gcEvent.setGCCauseTypes(gcCauseTypes);
		// Generation 0 or 1 means YOUNG, and any other value means FULL; getInt throws when the
		// key is absent.
		gcEvent.setGcType(gcObj.getInt(GENERATION) == ZERO || gcObj.getInt(GENERATION) == ONE ? GCEventType.YOUNG : GCEventType.FULL);
	}

	/**
	 * Sums the four sizes of every GCHeapStats entry on one line; a missing size key makes getLong
	 * throw.
	 */
	private long extractHeapRegionSize(JSONObject gcObj) {
		JSONArray events = gcObj.getJSONArray(EVENTS);
		long size = 0;
		for (int i = 0; i < events.length(); i++) {
			JSONObject evt = events.getJSONObject(i);
			if (GCHEAPSTATS.equals(evt.optString(EVENTTYPE))) {
				size = size + evt.getLong(GEN0SIZE) + evt.getLong(GEN1SIZE) + evt.getLong(GEN2SIZE) + evt.getLong(LOHSIZE);
			}
		}
		return size;
	}

	/**
	 * Returns 0 when TotalPromotedSize0 is absent, for example on a heap-stats entry that reports
	 * no promotion.
	 */
	private long extractPromotedSize(JSONObject evt) {
		if (evt.has(TOTALPROMOTEDSIZE0)) {
			return evt.getLong(TOTALPROMOTEDSIZE0) + evt.getLong(TOTALPROMOTEDSIZE1) + evt.getLong(TOTALPROMOTEDSIZE2);
		}
		return 0;
	}

	//Sets the start of heaps from the previous event
	private void updateHeapStartSizes(GCLog gcLog) {
		List<GCEvent> events = gcLog.getGcEvents();
		if (events == null) {
			return;
		}
		// Starts at the second event because each update reads the event before it.
		for (int i = 1; i < events.size(); i++) {
			GCEvent curr = events.get(i);
			GCEvent prev = events.get(i - 1);
			updateSizes(curr, prev);
		}
	}

	/**
	 * Needs all four size objects set on both events. It performs the same start-size and
	 * allocation steps as the second pass in parse.
	 */
	private void updateSizes(GCEvent curr, GCEvent prev) {
		curr.getYoungGenSize().setStartHeapSize(prev.getYoungGenSize().getEndHeapSize());
		curr.getOverallSize().setStartHeapSize(prev.getOverallSize().getEndHeapSize());
		curr.getHumongousSize().setStartHeapSize(prev.getHumongousSize().getEndHeapSize());
		curr.getOldGenSize().setStartHeapSize(prev.getOldGenSize().getEndHeapSize());
		//Set the allocation
		long young = Math.abs(curr.getYoungGenSize().getStartHeapSize() + curr.getYoungGenSize().getEndHeapSize());
		long old = Math.abs(curr.getOldGenSize().getStartHeapSize() + curr.getOldGenSize().getEndHeapSize());
		long loh = Math.abs(prev.getHumongousSize().getStartHeapSize() + curr.getHumongousSize().getEndHeapSize());
		curr.getYoungGenSize().setAllocatedSize(young);
		curr.getOldGenSize().setAllocatedSize(old);
		curr.getHumongousSize().setAllocatedSize(loh);
		// For example, young 50, old 30 and LOH 20 give an overall allocated size of 100.
		curr.getOverallSize().setAllocatedSize(young + old + loh);
	}

	//OOM detection
	private void detectMemoryLeak(GCLog gcLog) {
		if (isThereMemoyLeak(gcLog)) {
			gcLog.setOOMError(Boolean.TRUE);
			//Set the Leak
			s_logger.info("There is a memory leak->");
		}
	}

	
	
	
	
	public static enum LogLineType {
		WORKSTATION_GC, SERVER_GC, NONCUNCURRENT_GC, OTHER
	}
	

	/**
	 * A missing key counts as 0. For example, sizes of 100, 200, 300 and 400 give an end size of
	 * 1000 before applyFormat converts it.
	 */
	public static EventHeapSize parseGenSize(JSONObject heapStats){
		long gen0 = heapStats.optLong("Gen0Size", 0); 
        long gen1 = heapStats.optLong("Gen1Size", 0); 
        long gen2 = heapStats.optLong("Gen2Size", 0);
        long loh = heapStats.optLong("LOHSize", 0); 
        
        
        long endHeapSize = gen0 + gen1 + gen2 + loh; 
        
        EventHeapSize eventSize = new EventHeapSize(
            applyFormat(0),             // StartHeapSize 
            applyFormat(endHeapSize),    // EndHeapSize 
            applyFormat(0)               // AllocatedSize (placeholder) 
        );
		return eventSize;
	}
	
	/**
	 * Treats the value as bytes and converts it to KB through BytesFormatter; the cast to long
	 * drops any fractional part.
	 */
	private static long applyFormat(long data) {
		BytesFormatter.Format format = BytesFormatter.Format.fromString("B");
		return (long) BytesFormatter.convertToKB(data + "", format);
	}
	
	/**
	 * Takes the gap in milliseconds between the two parsed instants, then TimeUnitType reads the
	 * unit from the start text and normalizes the gap to seconds. For example, a 100 ms start and
	 * a 350 ms stop give 250 before normalizing. Returns null when either string is null.
	 */
	protected static GCTime parseGCDuration(String starTimeStr, String endTimeStr, GCLog gcLog) {
		if (starTimeStr != null && endTimeStr != null) {
			GCEventCalendar start=UniversalTimestampParser.parse(TimestampType.DOTNET,starTimeStr, gcLog);
			GCEventCalendar end=  UniversalTimestampParser.parse(TimestampType.DOTNET,endTimeStr, gcLog);
			float duration = end.getWhen().getTimeInMillis() - start.getWhen().getTimeInMillis();
			//Normalize this seconds
			TimeUnitType tu = TimeUnitType.parse(starTimeStr);
			float durationInSecs = TimeUnitType.normalizeSeconds(duration, tu);
			return new GCTime(durationInSecs);
		}
		
		return null;
	}
	
	/**
	 * Gives an empty list when Reason is absent; otherwise the list holds that single value.
	 */
	protected static List<String> parseGCCauseType(JSONObject gcObj){
		List<String> list = new ArrayList<String>();
		if (gcObj.has("Reason")) {
			String reason = gcObj.getString("Reason");
			list.add(reason);
		}
		return list;
	}
	
	protected static void setGCEventTime(String starTimeStr, String endTimeStr, GCLog gcLog) {
		GCEventCalendar start=UniversalTimestampParser.parse(TimestampType.DOTNET,starTimeStr, gcLog);
		GCEventCalendar end=  UniversalTimestampParser.parse(TimestampType.DOTNET,endTimeStr, gcLog);
		
		//Assumes that there will be one start time and one stop time.For concurrent collector, this might not work
		gcLog.setStartTimeStamp(start);
		gcLog.setEndTimeStamp(end);
		
	}
	
	/**
	 * Returns null for a null entry; a missing LOHSize counts as 0.
	 */
	protected static EventHeapSize parseLOHSize(JSONObject heapStats) {
		if (heapStats == null) {
			return null;
		}
		 long loh = heapStats.optLong("LOHSize", 0); 
	        
	        
	        
	        EventHeapSize eventSize = new EventHeapSize(
	            applyFormat(0),             // StartHeapSize 
	            applyFormat(loh),            // EndHeapSize 
	            applyFormat(0)               // AllocatedSize (placeholder) 
	        );
			return eventSize;
	}
	
	protected static EventHeapSize parseOldSize(JSONObject heapStats) {
		// Only Gen2Size counts as old, and a missing key gives 0.
		long old = heapStats.optLong("Gen2Size", 0);
	        EventHeapSize eventSize = new EventHeapSize(
	            applyFormat(0),             // StartHeapSize 
	            applyFormat(old),            // EndHeapSize 
	            applyFormat(0)               // AllocatedSize (placeholder) 
	        );
			return eventSize;
		
	}
	protected static EventHeapSize parseYoungSize(JSONObject heapStats) {
		// Young is Gen0Size plus Gen1Size; optLong without a default gives 0 for a missing key.
		long young = heapStats.optLong("Gen0Size")+heapStats.optLong("Gen1Size");
	        EventHeapSize eventSize = new EventHeapSize(
	            applyFormat(0),             // StartHeapSize 
	            applyFormat(young),          // EndHeapSize 
	            applyFormat(0)               // AllocatedSize (placeholder) 
	        );
			return eventSize;
		
		
	}
	
	
	/**
	 * Needs a non-empty list, because it reads lines.get(0).
	 */
	public static String toJSONString(List<String> lines) {
		StringBuilder sb = new StringBuilder();
		int obCnt = 0;
		int ebCnt = 0;// For appending } at the end
		int osCnt = 0;
		int esCnt = 0;//For appending ] at the end
		int cnt1=0;//{
		int cnt2=0;//}
		int cnt3=0;//[
		int cnt4=0;//]
		String str = lines.get(0);
		// Counts each bracket kind in the first line, one character at a time.
		for (int i=0; i <str.length(); i++) {
			char c = str.charAt(i);
			if (c == '{') {
				cnt1++;
			} else if (c == '}') {
				cnt2++;
			}else if (c == '[') {
				cnt3++;
			}else if (c == ']') {
				cnt4++;
			}
		}
		
		
		//First line may be missing the closing ] and }
		if (cnt1 != cnt2 || cnt3 != cnt4) {
			// Repairs the first line only when exactly one brace and one bracket are left open;
			// for example {"a":[1 becomes {"a":[1]}. A repaired text that starts with [ is parsed
			// as an array, and its first element is used instead.
			if (cnt1 - cnt2 == 1 && cnt3 - cnt4 == 1) {
				str = str + "]}";
				if (str.startsWith("[")) {
				JSONArray array = new JSONArray(str);
				str = array.get(0).toString();
				}
				
			}
		}
		
		// Each line counts once, under the first bracket kind it contains, in the order {, }, [,
		// ]. A line holding both { and } therefore counts only as opening.
		for (String line : lines) {
			if (line.contains("{")) {
				obCnt++;
			}else if (line.contains("}")) {
				ebCnt++;
			}else if (line.contains("[")) {
				osCnt++;
			}else if (line.contains("]")) {
				esCnt++;
			}
			sb.append(line)
					.append("\n");
		}
		
		boolean balanced = false;
		// When every line contains {, as in one-object-per-line input, osCnt stays 0, so the
		// joined text is dropped and the result is the first line alone.
		if ((obCnt - ebCnt == 1) && (osCnt - esCnt == 1)) {
			sb.append("]}")
			.append("\n");
			balanced = true;
		}
		
		String jsonString = sb.toString();
		if (!balanced) {
			jsonString = str;
		}
		jsonString = jsonString.replace(BOM, "");
		return jsonString;
	}
	
	public Boolean isThereMemoyLeak(GCLog gcLog) {
		// Combines two checks: the latest events from MemoryLeakAnalyzer are tested for a dip at
		// the end using the value 10, and the latest GC events are tested one by one for low
		// reclaimed bytes.
		List<GCEvent> lastFourMinuteEvents = MemoryLeakAnalyzer.lastFewMinutesEvents(gcLog.getGcEvents());
		Boolean isDipAtEnd = MemoryLeakAnalyzer.isDipAtEnd(lastFourMinuteEvents, 10);
		s_logger.info("isDipAtEnd->" + isDipAtEnd);
		List<GCEvent> lastGCEvents = MemoryLeakAnalyzer.lastGCEvents(gcLog.getGcEvents());
		JVMHeapStats jvmHeapStats = new JVMHeapStats();
		int counter = lastGCEvents.size()-1;
		int validatDataPointsCount = 0;
		int consecutiveFullGC=0;
		
		
			for (; counter >=0;counter--) {
				GCEvent gcEvent = lastGCEvents.get(counter);
				// Walks from the newest event to the oldest and counts every event that reclaims
				// less than the threshold, not only a consecutive run.
				boolean status = MemoryLeakAnalyzer.reclaimedBytesLessThanThreshold(gcEvent, 3, jvmHeapStats);
				if (status) {
					consecutiveFullGC++;
				}
				
				validatDataPointsCount++;
			}
		
		
		// For example, 5 of 5 flagged events give 100, which reports a leak unless there is a dip;
		// 4 of 5 give exactly 80, which is not above 80. With no events the ratio is NaN, so the
		// result is false.
		float fullGC = ((float)consecutiveFullGC/(float)validatDataPointsCount) * 100;
		if ((fullGC>80.0f) && !isDipAtEnd) {
			return true;
		}
		return false;
	}
	
	

}
