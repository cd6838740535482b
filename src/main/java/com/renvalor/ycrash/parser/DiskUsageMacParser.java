/*
 * Turns df output with Capacity columns into one DFData record per filesystem. parse classifies
 * each line with computeLineType, opens and lists a new record for each actual line, and hands a
 * continuation line to the record opened last, so a row wrapped onto two lines still yields one
 * record. Whether a digit-led line opens or continues a record depends on whether the previous
 * record already has a mount point. Both row parsers fill fields through the shared parseTotal,
 * parseUseAvailPercentage and parseMountedOn helpers.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.diamondgc.parser.G1GCParser;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.df.DFData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiskUsageMacParser extends DiskUsageParser {
	
	private static final Logger s_logger = LogManager.getLogger(DiskUsageUnixParser.class);
	
	public enum LineType {
		HEAD_LINE, ACTUAL_LINE , CONTINUATION_LINE, OTHER
	}
	
	@Override
	public List<DFData> parse(List<String> content) {
		
		List<DFData> dfDatas = new ArrayList<>();
		// This starting record is never listed. It only gives computeLineType something to
		// inspect, and a continuation line met before any actual line writes into it and is
		// dropped.
		DFData dfData = new DFData();
		try {
			for(String line: content) {
				LineType lineType = computeLineType(line, dfData);
				switch (lineType) {
				case ACTUAL_LINE:
					dfData = new DFData();
					// The record is listed before parsing, so it stays in the result even when
					// parseActualLine leaves fields unset.
					dfDatas.add(dfData);
					parseActualLine(dfData, line);
					break;
				case CONTINUATION_LINE:
					parseContinuationLine(dfData, line);
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			// Any exception, such as an empty line reaching computeLineType, ends the loop, and
			// the records built so far are still returned.
			s_logger.error("Failed to DFParser: " + ExceptionUtil.getDetails(e));
		}
		return dfDatas;
	}

	/**
	 * Reads the rest of a wrapped row by position: the first token is the total, the fourth the
	 * percentage and the fifth the mount point, with the second and third skipped. A line with
	 * fewer tokens throws, is logged, and keeps the fields set before that point.
	 */
	protected static void parseContinuationLine(DFData dfData, String line) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(line);
			tokenizer.countTokens();
			String total = (String)tokenizer.nextElement();
			parseTotal(dfData, total);
			
			tokenizer.nextElement();
			tokenizer.nextElement();
			String usePercentage = (String)tokenizer.nextElement();
			parseUseAvailPercentage(dfData, usePercentage );
						
			String mountedOn = (String)tokenizer.nextElement();
			parseMountedOn(dfData, mountedOn );
								
		} catch (Exception e) {
			s_logger.error("Failed to parseActualLine: " + ExceptionUtil.getDetails(e));
		}
		
	}


	/**
	 * Fewer than six tokens leaves the record empty. Exactly ten tokens means the filesystem name
	 * held one space, so the first two tokens are joined and the total moves to index 2. The mount
	 * point is always the last token, so a mount point with spaces keeps only its last word. With
	 * inode columns the percentage is the Capacity column, fifth from the end; otherwise it is the
	 * token before the mount point.
	 */
	protected static void parseActualLine(DFData dfData, String line) {
		try {
			
			String tokens[] = line.split("\\s+");
			// Such a row, for example a filesystem name alone, gets no mount point, so the next
			// digit-led line is parsed as its continuation.
			if(tokens.length < 6) {
				return;
			}
			
			String fileSystem = tokens.length == 10 ? tokens[0] + " " + tokens[1] : tokens[0];
			String mountedOn = tokens[tokens.length - 1];
			
			String total = tokens.length == 10 ? tokens[2]: tokens[1];
			String usePercentage = tokens.length >= 9 ? tokens[tokens.length - 5] : tokens[tokens.length -2];
			

			dfData.setFileSystem(fileSystem);
			parseTotal(dfData, total);
			// A percentage that fails to parse throws past parseMountedOn, so the record keeps its
			// filesystem and total but gets no mount point.
			parseUseAvailPercentage( dfData, usePercentage );
			
			
			parseMountedOn(dfData, mountedOn );
			
			
		} catch (Exception e) {
			s_logger.error("Failed to parseActualLine: " + ExceptionUtil.getDetails(e));
		}
	}
	
	
	private static final DecimalFormat df = new DecimalFormat("0.00");
	
	
	
	public static final String PERCENTAGE = "%";
	/**
	 * Either header marker makes computeLineType classify the line as a header, which parse skips.
	 */
	public static final String USE_PERCENTAGE = "%iused";
	public static final String USE_SPANISH_PERCENTAGE = "Uso%";
	
	
	/**
	 * A plain number is taken as kilobytes, and text that Float.parseFloat rejects goes to
	 * G1GCParser.getProcessedSizeInKB. The display string is the value in the unit
	 * BytesFormatter.preferedFormat picks, rounded, printed with two decimals and followed by that
	 * unit, while rawTotal keeps kilobytes. A failure is logged and sets neither.
	 */
	protected static void parseTotal(DFData dfData, String totalString) {
		try {
			float totalInKB = 0;
			try {
				totalInKB = Float.parseFloat(totalString);
			}catch(Exception e) {
				totalInKB = G1GCParser.getProcessedSizeInKB(totalString);
			}
			
			
			BytesFormatter.Format preferredFormat = BytesFormatter.preferedFormat(totalInKB);
			float totalInpreferredFormat = BytesFormatter.convertTo(totalInKB, BytesFormatter.Format.kb, preferredFormat);
			totalInpreferredFormat= TopAnalyzer.round(totalInpreferredFormat);
			String totalInDecimal = String.format("%.2f", totalInpreferredFormat);
			String grandTotal = totalInDecimal + preferredFormat;
			dfData.setTotal(grandTotal);
			dfData.setRawTotal(totalInKB);
		}catch (Exception e) {
			s_logger.error("Failed to parseTotal: " + ExceptionUtil.getBriefDetails(e) + ", " + totalString);
		}
	}




	private static void parseMountedOn(DFData dfData, String mountedOn) {
		dfData.setMountedOn(mountedOn);
	}




	/**
	 * Example: "49%" gives used 49 and available 51. Nothing is caught here, so a non-numeric
	 * value throws to the calling row parser.
	 */
	private static void parseUseAvailPercentage(DFData dfData, String usePercentangeString) {
		String usedPercentageString = ParserUtil.ploughFromStart(usePercentangeString, PERCENTAGE);
		float used = Float.valueOf(usedPercentageString);
		used = TopAnalyzer.round(used);
		dfData.setUsed(used);
		dfData.setAvailable(100 - used);
	}



	public static LineType computeLineType(String line, DFData prevDFData) {

		line = line.trim();
		if(line.contains(USE_PERCENTAGE) || line.contains(USE_SPANISH_PERCENTAGE)) {
			return LineType.HEAD_LINE;
		}
		
		char firstCharacter = line.charAt(0);
		// A digit-led line continues the previous record only while that record has no valid mount
		// point; every other non-header line opens a new record.
		if(Character.isDigit(firstCharacter)) {
			if(StringUtil.isValid(prevDFData.getMountedOn())) {
				return LineType.ACTUAL_LINE;
			}else {
				return LineType.CONTINUATION_LINE;	
			}
			
		}
		return LineType.ACTUAL_LINE;
	}

}
