/*
 * Converts memory sizes between byte, kilobyte, megabyte, gigabyte and terabyte units in powers of
 * 1024, and renders them as strings for reports. A unit is parsed from text either from the token
 * after the last space or from a trailing letter suffix. The three-argument convertTo sends every
 * conversion through a byte count held as a double before dividing down to the target unit. A
 * preferred unit is chosen by stepping up by 1024 until the value drops below 1024, and the
 * toString variants combine that choice with a conversion and DecimalFormat output of at most two
 * fraction digits. All members are static and keep no state between calls.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.parser.G1GCParser;
import com.renvalor.diamondgc.parser.GCLineParser;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BytesFormatter {
	
	private static final Logger s_logger = LogManager.getLogger(G1GCParser.class);
	
	
	/**
	 * Powers of 1024: 2^40, 2^30, 2^20 and 2^10 bytes.
	 */
	public static final double TB_DIVISOR = 1024.0 * 1024.0 * 1024.0 * 1024.0; 
	public static final double GB_DIVISOR = 1024.0 * 1024.0 * 1024.0; 
	public static final double MB_DIVISOR = 1024.0 * 1024.0;
	public static final double KB_DIVISOR = 1024.0; 
	public static final String NOT_AVAILABLE = "n/a";
	
	/**
	 * The lowercase constant names appear verbatim in formatted output, e.g. "1.5mb", because the
	 * toString methods append the enum value directly.
	 */
	public enum Format {
		b, kb, mb, gb, tb;
		
		/**
		 * Matching ignores case; bytes accept only "B", while the other units accept a single
		 * letter or the letter plus B, e.g. "K" or "kb" gives kb; blank or any other text gives
		 * null.
		 */
		public static Format fromString(String text) {
			if (!StringUtil.isValid(text)) {
				return null;
			}
			if (text.equalsIgnoreCase("B")) {
				return b;
			} else if (text.equalsIgnoreCase("K") || text.equalsIgnoreCase("KB")) { 
				return kb;
			} else if (text.equalsIgnoreCase("M") || text.equalsIgnoreCase("MB")) {
				return mb;
			} else if (text.equalsIgnoreCase("G") || text.equalsIgnoreCase("GB")) {
				return gb;
			} else if (text.equalsIgnoreCase("T") || text.equalsIgnoreCase("TB")) {
				return tb;
			} else {
				return null;
			}
		}
	}

	/**
	 * Reads the unit from the token after the last space, leaving out the string's final
	 * character, e.g. "100 M)" gives "M" and then mb. Returns null when that token is longer than
	 * two characters, when no space is found, or when the text ends in a space; any exception is
	 * logged and also gives null.
	 */
	public static Format getFormatFromEnd(String text) {
		try {
			if (!StringUtil.isValid(text)) {
				return null;
			}
			
			int startIndex = text.length() ;
			
			while (startIndex != 0) {
				startIndex--;
				// A space marks the boundary, so the unit starts one position past it.
				if (text.charAt(startIndex) == ' ') {
					startIndex = startIndex+1;
					break;
				} else if ((text.length() - startIndex) == 3) {
					return null; // must be in understandable format
				}
			}
			
			// startIndex equals the length when the text ends with a space; zero means the scan
			// reached the start without finding a space.
			if (startIndex == text.length() || startIndex <= 0) {
				return null;
			}
			String formatText = text.substring(startIndex, text.length() -1);
			return Format.fromString(formatText);
		} catch (Exception e) {
			s_logger.error("Failed to handle getFormatFromEnd(): " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Trims the text, then matches a trailing unit suffix and passes the suffix length (1 or 2)
	 * with the unit. A text ending in "KB" ends in B, not K, so the one-letter checks never catch
	 * two-letter suffixes; the bare B check comes last so that "KB" and the like match first. Only
	 * all-upper or all-lower two-letter suffixes match; text with no suffix returns null.
	 */
	public static ValueBytes extractValueBytes(String text) {
		if (!StringUtil.isValid(text))
			return null;
		
		text = text.trim();
		if (text.endsWith("K") || text.endsWith("k")) { 
			return ValueBytes.buildValueBytes(text, 1, Format.kb);
		} else if (text.endsWith("KB") || text.endsWith("kb")) {
			return ValueBytes.buildValueBytes(text, 2, Format.kb);
		} else if (text.endsWith("M") || text.endsWith("m")) {
			return ValueBytes.buildValueBytes(text, 1, Format.mb);
		} else if (text.endsWith("MB") || text.endsWith("mb")) {
			return ValueBytes.buildValueBytes(text, 2, Format.mb);
		} else if (text.endsWith("G") || text.endsWith("g")) {
			return ValueBytes.buildValueBytes(text, 1, Format.gb);
		} else if (text.endsWith("GB") || text.endsWith("gb")) {
			return ValueBytes.buildValueBytes(text, 2, Format.gb);
		} else if (text.endsWith("T") || text.endsWith("t")) {
			return ValueBytes.buildValueBytes(text, 1, Format.tb);
		} else if (text.endsWith("TB") || text.endsWith("tb")) {
			return ValueBytes.buildValueBytes(text, 2, Format.tb);
		}  else if (text.endsWith("B") || text.endsWith("b")) {
			return ValueBytes.buildValueBytes(text, 1, Format.b);
		}
		return null;
	}
	
	/**
	 * Bases the choice on young-generation size when it is non-zero, otherwise on overall size; a
	 * null stats object gives kb.
	 */
	public static Format preferedFormat(JVMHeapStats heapStats) {
		if (heapStats == null) {
			return Format.kb;
		}
		if (heapStats.getYoungGenSize() != 0) {
			return preferedFormat(heapStats.getYoungGenSize());
		} else {
			return preferedFormat(heapStats.getOverallSize());
		}
	}

	/**
	 * Input is in KB: each step divides by 1024 and stops at the first unit below 1024, e.g.
	 * 2,097,152 KB becomes 2048 MB, then 2 GB, giving gb. Zero and negative values give kb.
	 */
	public static Format preferedFormat(float heapSizeInKB) {
		if (heapSizeInKB ==0)
			return Format.kb;
		
		if (heapSizeInKB < 1024) {
			return Format.kb;
		}
			
		float heapSizeInMB = heapSizeInKB/1024;
		if (heapSizeInMB < 1024) {
			return Format.mb;
		}
		
		float heapSizeInGB= heapSizeInMB/1024;
		if (heapSizeInGB < 1024) {
			return Format.gb;
		}
		
		return Format.tb;
	}

	/**
	 * Values below 1024 bytes, including zero and negatives, stay in b; larger values are divided
	 * once and reuse the KB thresholds, e.g. 1536 bytes becomes 1.5 KB, giving kb.
	 */
	public static Format preferedFormatInputInBytes(float heapSizeInBytes) {
		if (heapSizeInBytes ==0)
			return Format.b;
		
		if (heapSizeInBytes < 1024) {
			return Format.b;
		}
		
		float heapSizeInKB = heapSizeInBytes/1024;
		return preferedFormat(heapSizeInKB);
	}
	
	/**
	 * Multiplies by the unit's power of 1024, e.g. 1.5 mb gives 1,572,864.0; a null unit returns
	 * the value unchanged as if it were already bytes.
	 */
	public static double convertToBytes(float heapSize, Format currentFormat) {
		
		if (currentFormat == null) {
			return heapSize;
		}
		
		// The losses in this conversions are handled to some degree
		double doubleHeapSize = Double.parseDouble(new Float(heapSize).toString());
		
		switch (currentFormat) {
			case b:
				return doubleHeapSize;
				
					
			// 1024kb = 1MB
			case kb: 
				return doubleHeapSize * 1024.0;
				
				
				
			case mb: 
				return doubleHeapSize * 1024.0 * 1024.0;
				
				
			
			case gb:
				return doubleHeapSize * 1024.0 * 1024.0 * 1024.0;
				
			case tb:
				return doubleHeapSize * 1024.0 * 1024.0  * 1024.0 * 1024.0;
				
			// Every constant has its own case, so this only gives the switch a return on all
			// paths.
			default:
				return heapSize;
		}
	}
	
	/**
	 * Blank text gives 0. Text with a recognised suffix, such as "2K", is matched as kb and then
	 * multiplied by 1024; text without one is read as a plain byte count through
	 * GCLineParser.getFloatValueOf.
	 */
	public static double convertToBytes(String memorySize) {	
		if (!StringUtil.isValid(memorySize)) { // Empty should be treated as 0
			return 0;
		}
		ValueBytes vb = extractValueBytes(memorySize);
		
		if (vb == null) {
			vb = new ValueBytes(GCLineParser.getFloatValueOf(memorySize).floatValue(), Format.b);
		}
		
		return convertToBytes(vb.getValue(), vb.getFormat());

	}
	
	/**
	 * Converts a KB count down to the target unit by float division, e.g. 3,145,728 KB to gb gives
	 * 3.0. A null unit returns the KB value, and b gives 0 rather than multiplying up.
	 */
	public static float convertTo(long heapSizeInKB, Format format) {
		if (format == null)
			return heapSizeInKB;

		switch (format) {
			case b:
				return 0.0F; // Losses the details
				
					
			// 1024kb = 1MB
			case kb: 
				return heapSizeInKB;
				
				
				
			case mb: 
				return heapSizeInKB / (1024.0F);
				
			
			case gb:
				return heapSizeInKB / (1024.0F * 1024.0F);
				
			case tb:
				return heapSizeInKB / (1024.0F * 1024.0F * 1024.0F);
				
			default:
				return 0.0F;
		}

	}

	/**
	 * Same mapping as the long overload; 1024 * 1024 * 1024 is 1,073,741,824, which fits in an
	 * int, so these integer divisors do not overflow.
	 */
	public static float convertTo(float heapSizeInKB, Format format) {
		if (format == null)
			return heapSizeInKB;

		switch (format) {
			case b:
				return 0.0F; // Losses the details
				
					
			// 1024kb = 1MB
			case kb: 
				return heapSizeInKB;
				
				
				
			case mb: 
				return heapSizeInKB / 1024;
				
			
			case gb:
				return heapSizeInKB / (1024 * 1024);
				
			case tb:
				return heapSizeInKB / (1024 * 1024 * 1024);
				
			default:
				return 0.0F;
		}

	}

	
	/**
	 * Long.valueOf accepts only whole-number text and throws NumberFormatException otherwise; the
	 * long then widens to float for the three-argument convertTo.
	 */
	public static float convertToKB(String heapSize, Format currentFormat) {
		return BytesFormatter.convertTo(Long.valueOf(heapSize).longValue(),
				currentFormat, Format.kb);
	}

	public static float convertToKB(float heapSize, Format currentFormat) {
		return BytesFormatter.convertTo(heapSize, currentFormat, Format.kb);
	}

	/**
	 * Returns the input untouched when either unit is null or both are the same; otherwise it
	 * converts to bytes and divides down. Only the tb branch truncates to two decimals; the other
	 * branches return the full float quotient.
	 */
	public static float convertTo(float heapSize, Format currentFormat,
			Format preferredFormat) {

		if (currentFormat == null || preferredFormat == null)
			return heapSize;

		if (currentFormat == preferredFormat) {
			return heapSize;
		}

		double heapSizeInBytes = convertToBytes(heapSize, currentFormat);

		switch (preferredFormat) { 
			case b: 
				return (float) heapSizeInBytes;
				
	
			case kb: 
				// The cast applies before the division, so the byte count becomes a float first,
				// e.g. 2048.0 gives 2.0.
				return (float) heapSizeInBytes / 1024.0F;
				
	
			case mb: 
				return (float) heapSizeInBytes / (1024 * 1024);
				
			
			case gb:
				 
				return (float) heapSizeInBytes / (1024.0f * 1024.0f * 1024.0f);
				
			case tb:
			{ 
				// BigDecimal keeps precision for the terabyte conversion

				BigDecimal heapSizeInBD =  new BigDecimal(heapSizeInBytes);
				// Dividing an exact double value by 2^40 always ends in a terminating decimal, so
				// divide without a MathContext does not throw here.
				BigDecimal result = heapSizeInBD.divide(new BigDecimal(1024.0*1024.0*1024.0*1024.0));
				// DOWN truncates instead of rounding, e.g. 1.999 TB becomes 1.99.
				result = result.setScale(2, RoundingMode.DOWN);
				return result.floatValue();
			}
			default:
				return 0.0F;
		}
	}

	/**
	 * Uses the default-locale pattern and symbols, so separators follow the JVM locale; at most
	 * two fraction digits, rounded HALF_EVEN.
	 */
	public static String toStringNoSuffix(long heapSizeInKB, Format format) {
		float formatHeapSize = convertTo(heapSizeInKB, format);

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);

		return df.format(formatHeapSize);
	}

	public static double convertToFormatted(float heapSize, Format currentFormat, Format format) {
		float heapSizeInPreffered = BytesFormatter.convertTo(heapSize, currentFormat, format);

		// Locale.ROOT with an ungrouped pattern produces text such as "1.46" for 1.456, which
		// Double.parseDouble can read back; a locale with a comma decimal separator would make
		// that parse fail.
		DecimalFormat df = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		df.setMaximumFractionDigits(2);

		return Double.parseDouble(df.format(heapSizeInPreffered));
	}

	
	/**
	 * Rounds to at most two decimals through the same ROOT-locale text, e.g. 3.14159f gives "3.14"
	 * and then 3.14f.
	 */
	public static float convertTo(float number) {
		// Converts to 2 decimal

		DecimalFormat df = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		df.setMaximumFractionDigits(2);

		return Float.parseFloat(df.format(number));
	}


	/**
	 * The unit follows the number with no space, e.g. 1536 KB with mb gives "1.5mb".
	 */
	public static String toString(long heapSizeInKB, Format format) {
		float formatHeapSize = convertTo(heapSizeInKB, format);

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);

		return df.format(formatHeapSize) + format;
	}
	
	/**
	 * The input is bytes; with format b the value passes through unchanged, and 1536 with kb gives
	 * "1.5kb".
	 */
	public static String toStringInputInBytes(long objectSize, Format format) {
		float formatHeapSize = BytesFormatter.convertTo(objectSize, Format.b, format);

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);

		return df.format(formatHeapSize) + format;
	}

	/**
	 * Zero, or any exception during conversion or formatting, gives "n/a"; otherwise the unit is
	 * picked from the byte count, e.g. 5,242,880 becomes 5 MB, giving "5mb".
	 */
	public static String toStringInputInBytes(long objectSize) {
		try {
			if (objectSize == 0) {
				return NOT_AVAILABLE;
			}
			Format preferedFormat = BytesFormatter.preferedFormatInputInBytes(objectSize);
			return BytesFormatter.toStringInputInBytes(objectSize, preferedFormat);

		} catch (Exception e) {
			return NOT_AVAILABLE;
		}

	}
	
	/**
	 * Unlike the two-argument form, a space separates the number from the unit, e.g. 1536 KB gives
	 * "1.5 mb".
	 */
	public static String toString(long heapSizeInKB) {
		if (heapSizeInKB == 0)
			return NOT_AVAILABLE;
		Format preferedFormat = BytesFormatter.preferedFormat(heapSizeInKB);
		float formatHeapSize = convertTo(heapSizeInKB, preferedFormat);

		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);

		return df.format(formatHeapSize) + " "
				+ (preferedFormat != null ? preferedFormat : "");
	}

    /**
     * Normalized output is the raw byte count as a double string, e.g. 2 KB gives "2048.0", with
     * no locale formatting; otherwise the readable form is returned.
     */
    public static String toString(long heapSizeInKB, boolean isNormalizedFormat) {
        if (heapSizeInKB == 0) {
            return NOT_AVAILABLE;
        }
        if (isNormalizedFormat) {
            double inBytes = convertToBytes(heapSizeInKB, Format.kb);
            return String.valueOf(inBytes);
        } else {
            return toString(heapSizeInKB);
        }
    }
	

}
