/*
 * Reads key=value lines into a MetaData record. Each line's key is matched to a LineType, and the
 * matching setter receives the trimmed value; lines whose key matches none are skipped.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.metadata.MetaData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetaDataParser {
	
	
	private static final Logger s_logger = LogManager.getLogger(MetaDataParser.class);

	public static final String EQUALS = "=";

	public enum LineType{
		
		HOSTNAME("hostName"), PID("processId"), APPNAME("appName"),
		WHOAMI("whoami"), TIMESTAMP("timestamp"), TIMEZONE("timezone"), TIMEZONE_ID("timezoneId"),
		JAVA_VERSION("javaVersion"), OS_VERSION("osVersion"), CPU_COUNT("cpuCount");
		
		private String text;
		
		LineType(String text){
			this.text = text;
		}
		
		
		public static LineType fromText(String input) {
			for(LineType lineType : LineType.values() ) {
				// Matching is by substring, in declaration order: a partial key such as "time"
				// maps to TIMESTAMP, the first text containing it. A null input throws
				// NullPointerException.
				if(lineType.text.contains(input)) {
					return lineType;
				}
			}
			return null;
		}


		public String getText() {
			return text;
		}

	};

	public static MetaData parse(List<String> content) {
		MetaData data = new MetaData();
		try {
			for(String line : content) {
				
				// getKey returns null when ploughFromStart or trim fails, which makes
				// computeLineType throw and ends the loop at the outer catch.
				String key = getKey(line);
				String value = getValue(line);
				
				LineType lineType = computeLineType(key);
				if(lineType == null) {
					continue;
				}
				
				switch (lineType) {
				case HOSTNAME:
					data.setHostName(value);
					break;
				case PID:
					data.setProcessId(value);
					break;
				case APPNAME:
					data.setAppName(value);
					break;
				case WHOAMI:
					data.setWhoami(value);
					break;
				case TIMESTAMP:
					data.setTimeStamp(value);
					break;
				case TIMEZONE:
					data.setTimeZone(value);
					break;
				case TIMEZONE_ID:
					data.setTimezoneId(value);
					break;
				case JAVA_VERSION:
					data.setJavaVersion(value);
					break;
				case OS_VERSION:
					data.setOSVersion(value);
					break;
				case CPU_COUNT:
					// A non-integer cpuCount throws to the outer catch, so the lines after it are
					// not read.
					data.setCpuCount(Integer.parseInt(value));
					break;
				default:
					break;
				}
			}	
		} catch (Exception e) {
			s_logger.error("Failed to parse metadata: " + ExceptionUtil.getDetails(e));
		}
		return data;
	}
	
	
	public static LineType computeLineType(String value) {
		return LineType.fromText(value);
	}
	
	public static final int EQUALS_LEN = EQUALS.length();
	public static String getKey(String line) {
		try {
			String key = ParserUtil.ploughFromStart(line, EQUALS);
			return key.trim();
		}catch (Exception e) {
		}
		return null;
	}
	
	public static String getValue(String line) {
		try {
			String value = ParserUtil.plough(line, EQUALS, EQUALS_LEN);
			return value.trim();
		}catch (Exception e) {
		}
		return null;
	}

}
