/*
 * Classifies one log field's text as a LogElementType by trying detectors in a fixed priority
 * order and returning the first match. The delimiter-aware overload turns square brackets into
 * spaces for SQUARE_BRACKET_END, then delegates to the plain overload. Invalid or blank text
 * yields NO_DATA. Text that matches no detector, or an exception during detection, yields UNKNOWN.
 */
package io.cyrizo.detective;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.entity.DynamicDelimiter;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLevel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MasterDetective {
	private static final Logger s_logger = LogManager.getLogger(MasterDetective.class);
	
	public static LogElementType find(String r_text, DynamicDelimiter dynamicDelimiter) {
		if(dynamicDelimiter == DynamicDelimiter.SQUARE_BRACKET_END) {
			// Brackets become spaces, so "[INFO]" trims to "INFO" further down.
			r_text = r_text.replace('[', ' ');
			r_text = r_text.replace(']', ' ');
		}
		
		return find(r_text);
	}
	
	public static LogElementType find(String r_text) {
		try {
			if (!StringUtil.isValid(r_text)) {
				return LogElementType.NO_DATA;
			}
			
			// Whitespace-only text counts as no data too.
			if (r_text.trim().isEmpty()) {
				return LogElementType.NO_DATA;
			}
			
			r_text = r_text.trim();
			
			// Order matters: when text fits several detectors, the earliest check decides its
			// type.
			String timeStampFormat = TimestampDetective.doDetect(r_text);
			if (StringUtil.isValid(timeStampFormat)) {
				return LogElementType.TIMESTAMP ;
			}
			
			LogLevel logLevel = LogLevelDetective.doDetect(r_text);
			if (logLevel != null) {
				return LogElementType.LOG_LEVEL;
			}
			
			boolean isIPAddress = IPAddressDetective.doDetect(r_text);
			if (isIPAddress) {
				return LogElementType.IP_ADDRESS;
			}
			
			boolean isClassName = ClassNameDetective.doDetect(r_text);
			if (isClassName) {
				return LogElementType.CLASS_NAME;
			}
			
			boolean isNumeric = NumericDetective.doDetect(r_text);
			if (isNumeric) {
				return LogElementType.NUMERIC;
			}
			
			boolean isUUID = UUIDDetective.doDetect(r_text);
			if (isUUID) {
				return LogElementType.UUID;
			}
		} catch (Exception exception) {
			s_logger.error("Failed to detect(): " + r_text  + " for the exception: " + ExceptionUtil.getDetails(exception));
		}
		return LogElementType.UNKNOWN;
	}
}
