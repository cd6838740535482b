package com.renvalor.diamondgc.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.parser.dotnet.DotNetGCParser;
import com.renvalor.diamondgc.parser.nodejs.NodeJSGCParser;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.TechnicalOppurtunity;
import com.renvalor.framework.api.NoLineBreaksValidator;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipselabs.garbagecat.Main;

/**
 * This class identifies the type of parser that is required to parse the GC Log.
 * Once the type of parser needed to parse the GC Log is identified in this class, 
 * it invokes the relevant parser which then parses the log lines and gives us
 * the GCLog. 
 *
 */
public class DiamondGCParserOrchestrator {

	private static final Logger s_logger = LogManager.getLogger(DiamondGCParserOrchestrator.class);
	
	public static final int TOTAL_LINES_TO_INVESTIGATE = 300;
	/**
	 * The parsed-events percentage of input lines at or below which LESS_EVENTS is logged. For
	 * example, 5 events from 1000 lines is 0.5%, which stays at or below 1 under any rounding.
	 */
	public static final int THRESHOLD_PERCENTAGE = 1;
	/**
	 * Has the same value as THRESHOLD_PERCENTAGE, so G1 and non-G1 logs are currently judged
	 * alike.
	 */
	public static final int G1_THRESHOLD_PERCENTAGE = 1;

	/**
	 * Parses the GC Log passed in as a List of String lines
	 * 
	 * @param lines
	 * @return GC Log object as a result of parsing
	 */
	public GCLog parse(List<String> lines){
		return parse(lines, null, null);
	}	

	/**
	 * Parses the GC Log passed in as a List of String lines
	 * 
	 * @param lines
	 * @param tf
	 * @return GC Log object as a result of parsing
	 */
	public GCLog parse(List<String> lines, TimeFilterInput tf){
		return parse(lines, tf, null);
	}
	
	/**
	 * Parses the GC Log passed in as a List of String lines
	 * 
	 * @param lines
	 * @param tf
	 * @param oParams
	 * @return GC Log object as a result of parsing
	 */
	public GCLog parse(List<String> lines, TimeFilterInput tf, OtherParameters oParams){
		
		long startTime = System.currentTimeMillis();
		
		GCLog gcLog = new GCLog();
		// oParams is attached before the null check, so even the empty result for null input
		// carries it.
		gcLog.setOParams(oParams);
		
		// Returns before the try, so a null input is neither marked complete, sorted nor
		// post-parsed.
		if(lines == null)
			return gcLog;
		
		// .NET detection runs first because .NET logs are exempt from the line-break check below.
		boolean isDotNet = DotNetGCParser.isDotNetGCLog(lines);
		
		// This throws before the try, so the finally block does not run for such input.
		if(NoLineBreaksValidator.isNoLineBreaks(lines) && ! isDotNet){
			s_logger.info("Either log file you are sending is not valid OR no Line breaks are present in the log file. "
					+ "Line Breaks should be preserved for proper parsing");
			
			throw new IllegalStateException("Either log file you are sending is not valid OR no Line breaks are present "
					+ "in the log file. Line Breaks should be preserved for proper parsing");
		}
		
		// Detectors run in this fixed order. The first parser that returns at least one event
		// wins. A parser that matches but yields no events falls through, yet its returned GCLog
		// replaces gcLog. The global line parser then fills that object rather than a fresh one.
		try{
			
			/**
			 * For Zing GC Logs
			 */
			ZingGCLogType zingGCLogType = ZingGCLogType.isZingGCLog(lines);
			if (zingGCLogType != ZingGCLogType.NONE) {
				s_logger.info(zingGCLogType + " will be used");
				IZingGCParser parser =  ZingGCLogType.getParser(zingGCLogType);
				gcLog = parser.parse(lines);
				
				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}
			
			/**
			 * For G1 GC Log Parser
			 */
			if(G1GCParser.isG1GCLog(lines)){
				
				s_logger.info("G1GCParser will be used");
				G1GCParser parser = new G1GCParser();
				
				gcLog = parser.parse(lines, oParams);
				
				if(gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0){					
					return gcLog;
				}				
			}
			
			/**
			 * For unique ConcurrentMarkSweep Collector
			 */
			if(UniqueCMSParser.isUniqueCMSGCLog(lines)){
				
				s_logger.info("UniqueCMSParser will be used");
				UniqueCMSParser parser = new UniqueCMSParser();
				
				gcLog = parser.parse(lines, oParams);
				
				if(gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0){					
					return gcLog;
				}				
			}
			
			/**
			 * For Compact format GC Logs
			 */
			if(CompactFormatParser.isCompactGCLog(lines)){
				
				s_logger.info("CompactFormatParser will be used");
				CompactFormatParser parser = new CompactFormatParser();
				
				gcLog = parser.parse(lines, oParams);
				
				if(gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0){					
					return gcLog;
				}				
			}
			
			/**
			 * For IBM GC Logs
			 */
			if(IBMGCParser.isIBMGCLog(lines)){
				
				s_logger.info("IBMGCParser will be used");
				IBMGCParser parser = new IBMGCParser();
				
				gcLog = parser.parse(lines, oParams);
				
				if(gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0){					
					return gcLog;
				}							
			}
			
			/**
			 * For old IBM GC Logs
			 */
			if(IBMOldGCParser.isIBMOldGCLog(lines)){
				
				s_logger.info("IBM Old GC Parser will be used");
				IBMOldGCParser parser = new IBMOldGCParser();
				
				gcLog = parser.parse(lines, oParams);
				
				if(gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0){					
					return gcLog;
				}
			}
						
			/**
			 * For Java 9 GC Logs
			 */
			Java9GCLogType java9GCLogType = Java9GCLogType.isJava9GCLog(lines);
			if (java9GCLogType != Java9GCLogType.NONE) {
				s_logger.info(java9GCLogType + " will be used");
				Java9GCParser parser = Java9GCLogType.getParser(java9GCLogType);
				
				parser.getClass().getName();
				
				gcLog = parser.parse(lines, oParams);
				// The unified flag is set even when no events were found, so it carries over into
				// the fallback parsing below.
				gcLog.setUnifiedGCLog(true);
				
				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}
			
			/**
			 * For HP GC Logs
			 */
			if (HPGCParser.isHPGCLog(lines)) {
				s_logger.info("HP GC Parser will be used");
				HPGCParser parser = new HPGCParser();
				
				gcLog = parser.parse(lines, oParams);
				
				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}
			
			/**
			 * For Android GC Log types
			 */
			AndroidGCLogType androidGCLogType = AndroidGCLogType.isAndroidGCLog(lines);
			if (androidGCLogType != AndroidGCLogType.NONE) {
				s_logger.info("Android Parser will be used");
				
				AndroidGCLogParser androidParser = AndroidGCLogType.getParser(androidGCLogType);
				gcLog = androidParser.parse(lines, oParams);
				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}

			/**
			 * For JStat data
			 */

			if (JStatParser.isJStatData(lines)) {
				s_logger.info("Using JStatParser");
				JStatParser parser = new JStatParser();

				gcLog = parser.parse(lines, oParams);
				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}

			/**
			 * For NodeJS GC Log
			 */

			if (NodeJSGCParser.isNodeJSGCLog(lines)) {
				s_logger.info("Using NodeJSGCParser");
				NodeJSGCParser parser = new NodeJSGCParser();

				gcLog = parser.parse(lines, oParams);
				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}

			/**
			 * For DotNet GC Log
			 */

			if (isDotNet) {
				s_logger.info("Using DotNetGCParser");
				DotNetGCParser parser = new DotNetGCParser();

				gcLog = parser.parse(lines, oParams);
				if (gcLog.getGcEvents() != null && gcLog.getGcEvents().size() > 0) {
					return gcLog;
				}
			}

			/**
			 * Global Line Parser
			 */
			
			s_logger.info("Global Line Parser will be used");
			
			PeekingIterator<String> iterator = Iterators.peekingIterator(lines.iterator());
			String currentLine = null;
			boolean isAtleaseOneLineParsed = Boolean.FALSE;
			while (iterator.hasNext()) {

				currentLine = iterator.next();
				try {
					// A new GCLineParser is created for each line. It receives the peeking
					// iterator, so it can consume following lines, and the loop will not visit
					// those lines again.
					if(new GCLineParser().parse(currentLine, iterator, gcLog)){
						isAtleaseOneLineParsed = Boolean.TRUE;
					}
				} catch (Exception | StackOverflowError exception) {
					// A line that cannot be parsed is logged and skipped
					s_logger.error("Failed to parse the line: " + currentLine + "," + ExceptionUtil.getBriefDetails(exception));
				}
			}
			
			// Only logged. The GCLog is still returned, possibly with no events.
			if (!isAtleaseOneLineParsed) {
				s_logger.info("Unable to parse any line in the log file. Please check format of the GC log file. file location");
			}
			
		} finally {
			
			// Runs on every early return from a specialised parser and also when an exception
			// escapes. So every returned log is marked complete, sorted and post-parsed.
			gcLog.setParsingComplete(Boolean.TRUE);
			
			int numberOfEvents = gcLog.getGcEvents() != null ? gcLog.getGcEvents().size() : 0;
			int percentage = GCUtil.percentage(numberOfEvents, lines.size());
			
			// && binds tighter than ||, so this reads as (non-G1 and at most THRESHOLD_PERCENTAGE)
			// or (G1 and at most G1_THRESHOLD_PERCENTAGE).
			if (!(gcLog.isG1GCLog()) && percentage <= THRESHOLD_PERCENTAGE
					|| (gcLog.isG1GCLog()) && percentage <= G1_THRESHOLD_PERCENTAGE) {
				
				s_logger.info(TechnicalOppurtunity.LESS_EVENTS.logMessage() + ", parse percentage: " + percentage + "%");
			}
			
			// Sorting comes before PostParser, so post-parsing receives events in sorted order.
			GCEventsSorter.sort(gcLog);
			
			// tf is null when called through the one- and two-argument overloads.
			PostParser.parse(lines, gcLog, tf);
		}
		
		// Skipped when an exception propagates, because it sits after the finally block.
		s_logger.info("Parsing time: " + (System.currentTimeMillis() - startTime));
		return gcLog;
	}
	
	/**
	 * Runs the Garbagecat pre-processor on the file and reads back its output.
	 * 
	 * @param filePath
	 * @return the pre-processed lines, or null if pre-processing failed
	 */
	private synchronized static List<String> preProcess(String filePath){
		
		try{
			
			String [] arguments = new String[] {"-p", filePath};
			Main.main(arguments);
							
			
			String preProcessedfilePath = filePath + ".pp";
			return FileUtil.readFileContents(preProcessedfilePath);
			
		}catch(Exception e){
			
			s_logger.error("Cat failed to parse: " + filePath + "because of: " + ExceptionUtil.getDetails(e));
			
		}finally{
			
			// Relative names resolve against the process working directory. Each file is made
			// writable before deletion, and a failed delete is only logged.
			File aFile = new File("gcdb.lck");
			
			if(aFile.exists()){
				
				aFile.setWritable(Boolean.TRUE);
				
				if (!aFile.delete()) {
					s_logger.info("Failed to delete Lock File");
				}
			}
			
			aFile = new File("gcdb.properties");
			
			if(aFile.exists()){
				
				aFile.setWritable(Boolean.TRUE);
				
				if (!aFile.delete()) {
					s_logger.info("Failed to delete gcdb.properties File.");
				}
			}
			
			aFile = new File("gcdb");
			
			if(aFile.exists()){
				
				aFile.setWritable(Boolean.TRUE);
				
				if (!aFile.delete()) {
					s_logger.info("Failed to delete gcdb File.");
				}
			}
			
			aFile = new File("gcdb.script");
			
			if(aFile.exists()){
				
				aFile.setWritable(Boolean.TRUE);
				
				if (!aFile.delete()) {
					s_logger.info("Failed to delete gcdb.script File.");
				}
			}
		}
			
		// Reached only after the catch block, because the try returns on success.
		s_logger.info("Pre-processing failed!");
		return null;
	}
	
	
	private boolean isPreProcessingRequired(List<String> lines){
		
		// Pre-processing is needed exactly when GCLineParser reports it cannot parse the lines.
		return !(new GCLineParser().canParse(lines));
	}
}
