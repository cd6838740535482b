/*
 * Reads key=value note lines into a Notes record. Keys are mapped to an ErrorType by the same
 * substring match MetaDataParser uses, and each value is converted to the type its setter takes:
 * integer for the error codes and the IC, DC, JC and AC fields, float for CPU and memory, boolean
 * for hideIncident, an OSType constant, or plain text for tags and problem reasons. A value that
 * fails to convert is set as null, or as false for hideIncident.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.notes.Notes;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotesParser {
	
	private static final Logger s_logger = LogManager.getLogger(NotesParser.class);
	
	public enum ErrorType{
		GC_ERROR("gcError"), TD_ERROR("tdError"), HEAP_ERROR("heapError"),
		 TOP_ERROR("topError"), DISK_ERROR("dfError"),DMESG_ERROR("dmesgError"), PING_ERROR("pingError"),
		 APPLOG_ERROR("applogError"), HIDE_INCIDENT("hideIncident"), GC_PROBLEM_REASONS("gcProblemReasons"),
		 TD_PROBLEM_REASONS("tdProblemReasons"), TOP_PROBLEM_REASONS("topProblemReasons"), APPLOG_PROBLEM_REASONS("applogProblemReasons"), TAGS("tags"),
		 IC("IC"), DC("DC"), JC("JC"), AC("AC"), CPU("CPU"), MEMORY("memory"), OSTYPE("osType");
		 
		
		private String error;
		
		ErrorType(String error){
			this.error = error;
		}
		
		public static ErrorType fromText(String input) {
			if(!StringUtil.isValid(input)) {
				return null;
			}
			for(ErrorType errorType : values() ) {
				// Substring match in declaration order: a partial key such as "Error" maps to
				// GC_ERROR.
				if(errorType.error.contains(input)) {
					return errorType;
				}
			}
			return null;
		}

		public String getError() {
			return error;
		}

		/**
		 * Changes the text fromText matches for that constant, and enum constants are shared
		 * across the whole JVM.
		 */
		public void setError(String error) {
			this.error = error;
		}
	};
	
	public static Notes parse(List<String> notesFileContent) {
		Notes notes = new Notes();
		try {
			for(String note : notesFileContent) {
				String key = MetaDataParser.getKey(note);
				// Tags are matched by exact key before the substring lookup. A line whose key
				// cannot be read gives null here, and the equals call throws, ending parsing at
				// the outer catch.
				if(key.equals(ErrorType.TAGS.getError())) {
					notes.setTags(MetaDataParser.getValue(note));
					continue;
				}
				ErrorType errorType = computeErrorType(key);
				if(errorType == null) {
					continue;
				}
				
				switch (errorType) {
				case GC_ERROR:
					notes.setGcError(getValue(note));
					break;
				case TD_ERROR:
					notes.setTdError(getValue(note));
					break;
				case HEAP_ERROR:
					notes.setHeapError(getValue(note));
					break;
				case TOP_ERROR:
					notes.setTopError(getValue(note));
					break;
				case DISK_ERROR:
					notes.setDiskError(getValue(note));
					break;
				case DMESG_ERROR:
					notes.setDmsegError(getValue(note));
					break;
				case APPLOG_ERROR:
					notes.setApplogError(getValue(note));
					break;
				case PING_ERROR:
					notes.setPingError(getValue(note));
					break;
				case HIDE_INCIDENT:
					notes.setHideIncident(getHideIncident(note));
					break;
				case GC_PROBLEM_REASONS:
					notes.setGcProblemReasons(MetaDataParser.getValue(note));
					break;
				case TD_PROBLEM_REASONS:
					notes.setTdProblemReasons(MetaDataParser.getValue(note));
					break;
				case TOP_PROBLEM_REASONS:
					notes.setTopProblemReasons(MetaDataParser.getValue(note));
					break;
				case APPLOG_PROBLEM_REASONS:
					notes.setApplogProblemReasons(MetaDataParser.getValue(note));
					break;
				case IC:
					notes.setIC(getValue(note));
					break;
				case DC:
					notes.setDC(getValue(note));
					break;
				case JC:
					notes.setJC(getValue(note));
					break;
				case AC:
					notes.setAC(getValue(note));
					break;
				case CPU:
					notes.setCPU(getFloatValue(note));
					break;
				case MEMORY:
					notes.setMemory(getFloatValue(note));
					break;
				case OSTYPE:
					notes.setOSType(getOSType(note));
					break;
				default:
					break;
				}
				
			}	
		} catch (Exception e) {
			s_logger.error("Failed to parse notes: " + ExceptionUtil.getDetails(e));
		}
		return notes;
	}

	public static ErrorType computeErrorType(String key) {
		return ErrorType.fromText(key);
	}
	
	/**
	 * Returns null when the value is not a whole number, e.g. for "gcError=abc".
	 */
	public static Integer getValue(String line) {
		try {
			String value = ParserUtil.plough(line, MetaDataParser.EQUALS, MetaDataParser.EQUALS_LEN);
			return Integer.valueOf(value.trim());
		}catch (Exception e) {
		}
		return null;
	}
	
	public static boolean getHideIncident(String line) {
		try {
			String value = ParserUtil.plough(line, MetaDataParser.EQUALS, MetaDataParser.EQUALS_LEN);
			// Boolean.valueOf is true only for "true" in any case; any other value, or a failure,
			// gives false.
			return Boolean.valueOf(value.trim());
		}catch (Exception e) {
		}
		return false;
	}

	public static Float getFloatValue(String line) {
		try {
			String value = ParserUtil.plough(line, MetaDataParser.EQUALS, MetaDataParser.EQUALS_LEN);
			return Float.valueOf(value.trim());
		}catch (Exception e) {
		}
		return null;
	}

	public static OSType getOSType(String line) {
		
		try {
			String value = ParserUtil.plough(line, MetaDataParser.EQUALS, MetaDataParser.EQUALS_LEN);
			// OSType.valueOf needs the exact constant name, case included; anything else gives
			// null.
			return OSType.valueOf(value.trim());
		}catch (Exception e) {
		}
		return null;
	}

}
