/*
 * Static helpers for a report layer that round and format numbers, pad or cut text to a fixed
 * width, turn log-line times into seconds, turn millisecond durations into clock text or one
 * coarse unit, and format Calendar values with SimpleDateFormat. There is no shared mutable state:
 * each call builds its own DecimalFormat or SimpleDateFormat. Calls build on one another:
 * percentage rounds through decimalFormat, and parseTimeWithPlusSign sums parseTime results, which
 * are scaled by convertToSeconds. Many methods catch their own failures, log them through s_logger
 * and return a fallback such as null, 0, -1 or the unrounded input instead of throwing.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.entity.Pair;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataFormatter extends io.cyrizo.util.DataFormatter {
	private static final Logger s_logger = LogManager.getLogger(DataFormatter.class);

	public static final String SPACE = " ";

	/**
	 * Unit suffixes that parseTime searches for; SECONDS, SECONDS_2 and SECONDS_3 all map to
	 * TimeUnit.SECOND.
	 */
	public static final String NANOSECONDS = "ns";
	public static final String MICROSECONDS = "us";
	public static final String MILLISECONDS = "ms";
	public static final String SECONDS = "secs";
	public static final String SECONDS_2 = "sec";
	public static final String SECONDS_3 = "s";

	
	/**
	 * What percentage of 'total' does 'input' contribute to?
	 * Returns -1 if either value is missing or zero.
	 */
	public static float percentage(Long input, Long total) {
		if (input==null || total==null || input == 0 || total == 0) {
			return -1f;
		}
		// The result is rounded to two fraction digits, so input 1 and total 3 give 33.333… and
		// return 33.33.
		return decimalFormat((float)(input * 100) / (float)total);

	}	

	public static String fitToLength(String text, int length) {
		return fitToLength(text, length, SPACE);
	}

	/**
	 * Make sure the given 'text' is of the specified 'length', by truncating it or by making it longer (if needed).
	 * Suffix the given String (typically a " " or X) to the given 'text'
	 * @param text
	 * @param length
	 * @param suffixString
	 */
	public static String fitToLength(String text, int length, String suffixString) {
		// A non-positive length returns the text as given, even when it is null.
		if (length <= 0) {
			return text;
		}

		if (!StringUtil.isValid(text)) {
			text = SPACE;
		}

		if (text.length() > length) {
			return text.substring(0, length);

		} else {
			// Padding appends suffixString once per missing character, so a suffix longer than one
			// character overshoots: "ab" with length 4 and "xy" gives "abxyxy".
			StringBuilder builder = new StringBuilder(text);

			//suffix the extra spaces
			for (int counter = text.length(); counter<length; counter++) {
				builder.append(suffixString);
			}

			return builder.toString();
		}
	}

	/**
	 * Builds HH:MM:SS from milliseconds, so 3723000 gives "01:02:03". Hours are not capped at 99,
	 * leftover milliseconds are dropped, zero gives "0", and any failure is rethrown as
	 * IllegalArgumentException.
	 */
	private static String prettyTimeTopFormat(double floatms) throws IllegalArgumentException {
		try {
			if (floatms == 0) {
				return "0";
			}

			long ms = Math.round(floatms);
			StringBuffer text = new StringBuffer("");
			if (ms >= 3600000L) {
				long hours = ms / 3600000L;
				text.append(hours<10 ? "0"+hours : hours ).append(":");
				ms %= 3600000L;
			} else {
				text.append("00:");
			}

			if (ms >= 60000L) {
				long minutes = ms / 60000L;
				text.append(minutes<10 ? "0"+minutes : minutes ).append(":");
				ms %= 60000L;
			} else {
				text.append("00:");
			}

			if (ms >= 1000L) {
				long seconds = ms / 1000L;
				text.append(seconds<10 ? "0"+seconds : seconds );
				ms %= 1000L;
			} else {
				text.append("00");
			}

			return text.toString().trim();
		} catch (Exception e) {
			s_logger.error("Failed to get JVM Duration Pretty Format, because: " + ExceptionUtil.getDetails(e));
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * What time unit is being used
	 */
	public static final Pair<Integer, TimeUnitType> roundTo(double floatms) {
		try {
			if (floatms == 0) {
				return null;
			}

			long ms = Math.round(floatms);
			if (ms <= 1) {
				return null;
			}

			// The long division truncates before Math.round sees the value, so 90000 ms gives 1
			// MINUTE, not 2. Zero, negative values, 1 ms and anything under a second return null.
			if (ms >= 86400000L) {
				return new Pair<Integer, TimeUnitType>((int) Math.round(ms / 86400000L), TimeUnitType.DAY);
			} else if (ms >= 3600000L) {
				return new Pair<Integer, TimeUnitType>((int) Math.round(ms / 3600000L), TimeUnitType.HOUR);
			} else if (ms >= 60000L) {
				return new Pair<Integer, TimeUnitType>((int) Math.round(ms / 60000L), TimeUnitType.MINUTE);
			} else if (ms >= 1000L) {
				return new Pair<Integer, TimeUnitType>((int) Math.round(ms / 1000L), TimeUnitType.SECOND);
			} else {
				return null;
			}
		} catch (Exception e) {
			s_logger.error("Failed to roundTo, because: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public static final double topFormatTimeInMs(String topTime) {
		try {
			if (!StringUtil.isValid(topTime)) {
				return 0;
			}

			// Only the first two tokens are read, as minutes and seconds: "2:30" gives 150000. A
			// parse failure or a missing token is logged and gives 0.
			String[] tokens = topTime.split(":");
			double minutesInMs = Double.valueOf(tokens[0]) *60*1000;
			double secondsInMs =  Double.valueOf(tokens[1]) *1000;

			return minutesInMs + secondsInMs;

		} catch (Exception e) {
			s_logger.error("Failed to transform to topFormatTimeInMs: " + ExceptionUtil.getBriefDetails(e));
		}
		return 0;
	}

	/**
	 * Formats the value with 2 to 5 fraction digits, using the fewest that do not yield "0".
	 */
	public static String decimalFormatAsString(float value) {
		// Uses default-locale symbols and grouping. 0.004 gives "0" at two digits and "0.004" at
		// three. Anything that still formats as "0" at five digits returns "0".
		DecimalFormat df = new DecimalFormat();

		try {
			for (int counter = 2; counter <= 5; counter++) {
				df.setMaximumFractionDigits(counter);
				String result = df.format(value);

				if (!result.equals("0")) {
					return result;
				}
			}

			return "0";
		} catch (Exception e) {
			s_logger.error("Failed to compute decimal format for : " + value);
		}

		return "n/a";
	}

	/**
	 * Formats the value with at most 2 fraction digits and no grouping commas.
	 */
	public static String decimalFormatForGraph(float value) {
		// NaN returns "0". With US symbols and the commas stripped, 1234.567 gives "1234.57".
		if (Float.isNaN(value)) {
			return "0";
		}
		DecimalFormat df = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.US));

		df.setMaximumFractionDigits(2);
		String result = df.format(value);
		return result.replace(",", "");
	}

	public static float decimalFormat(float value) {
		return decimalFormat(value, 2);
	}

	public static float decimalFormat(float value, int digits) {
		DecimalFormat df = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.US));
		df.setMaximumFractionDigits(digits);

		try {
			// DecimalFormat adds comma grouping, so 1234.567 formats as "1,234.57" and
			// Float.valueOf rejects it. The catch retries with the commas removed and gets
			// 1234.57. If both attempts fail, the input is returned unrounded.
			return Float.valueOf(df.format(value));
		} catch (NumberFormatException e) {
			try {
				String string = df.format(value);
				return Float.valueOf(string.replace(",", ""));
			} catch (Exception e1) {
				s_logger.error("Failed to convert to decimal format e1: " + ExceptionUtil.getDetails(e));
			}
		} catch (Exception e) {
			s_logger.error("Failed to convert to decimal format: " + ExceptionUtil.getDetails(e));
		}

		return value;
	}

	public static double decimalFormat(double value) {
		return decimalFormat(value, 2);
	}

	/**
	 * Same two-attempt rounding as the float overload, but with double parsing.
	 */
	public static double decimalFormat(double value, int digits) {
		DecimalFormat df = new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(Locale.US));
		df.setMaximumFractionDigits(digits);

		try {
			return Double.valueOf(df.format(value));
		} catch (NumberFormatException e) {
			try {
				String string = df.format(value);
				return Double.valueOf(string.replace(",", ""));
			} catch (Exception e1) {
				s_logger.error("Failed to convert to decimal format e1: " + ExceptionUtil.getDetails(e));
			}
		} catch (Exception e) {
			s_logger.error("Failed to convert to decimal format: " + ExceptionUtil.getDetails(e));
		}

		return value;
	}

	public static float decimalFormatForUserReview(float value) {
		// Formats with default-locale symbols and grouping. Where the locale groups digits,
		// 1234.56 formats as "1,234.6", Float.valueOf rejects it, and the unrounded input is
		// returned.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(1);

		try {
			return Float.valueOf(df.format(value));
		} catch (Exception e) {
			s_logger.error("Failed to convert to decimal format: " + ExceptionUtil.getDetails(e));
		}

		return value;
	}

	public static String prettyDateTime(Calendar cal) {
		return prettyTime(cal, "yyyy-MM-dd-HH:mm:ss");
	}

	public static String prettyDateTimeZone(Calendar cal) {
		return prettyTime(cal, "yyyy-MM-dd-HH:mm:ss Z");
	}

	public static String prettyTime(Calendar cal) {
		return prettyTime(cal, "h:mm a");
	}

	/**
	 * A null calendar gives an empty string, and an invalid format falls back to "h:mm a".
	 */
	public static String prettyTime(Calendar cal, String format) {
		if (cal == null) {
			return "";
		}
		if (!StringUtil.isValid(format)) {
			format = "h:mm a";
		}

		/*
		 * Formats the given date.
		 */
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		return formatter.format(cal.getTime());
	}

	public static String prettyTimeZone(Calendar cal) {
		if (cal == null) {
			return "";
		}

		// Pattern "z" yields the short zone name in the JVM default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("z");
		return formatter.format(cal.getTime());
	}

	/**
	 * Prefixes the number with '0's so that it has 'totalDigits' digits.
	 * 
	 * Specifically, with totalDigits 2:
	 * 
	 * 2015-1-26 -> 2015-01-26
	 * @param number
	 * @param totalDigits
	 */
	public static String prefixWithZero(int number, int totalDigits) {
		// The length counts a minus sign. A number already at or above totalDigits is returned
		// unpadded, so 7 with 2 gives "07" and 123 with 2 gives "123".
		int actualLength = String.valueOf(number).length();

		int missingDigits = totalDigits - actualLength;
		StringBuilder builder = new StringBuilder();
		for (int counter = 0; counter < missingDigits; counter++) {
			builder.append("0");
		}

		return builder.append(number).toString();
	}
	
	/**
	 * Local unit set used by parseTime and convertToSeconds; it is separate from TimeUnitType.
	 */
	public enum TimeUnit {
		NANOSECOND, MICROSECOND, MILLISECOND, SECOND, MINUTE, HOUR;		
	}
	
	public static float convertToSeconds(float time, TimeUnit currentTimeUnit) {
		if (time == 0) {
			return time;
		}
		// SECOND has no case and falls through to return time unchanged. A null unit with a
		// nonzero time makes the switch throw NullPointerException.
		switch (currentTimeUnit) {
		case NANOSECOND:
			return time/1000000000;
		case MICROSECOND:
			return time/1000000;			
		case MILLISECOND:
			return time/1000;
		case MINUTE:
			return time*60;			
		case HOUR:
			return time*60*60;			
		}
		
		return time;
	}
	
	public static Float parseTime(String line) {
		try {
			// Suffixes are tried in a fixed priority order, not by position in the line. "ms",
			// "us" and "ns" all contain "s", and "secs" contains "sec", so the bare "s" is tried
			// last. Because this is plain substring search, the last 's' anywhere in a line
			// without a longer suffix counts as a seconds unit.
			int last = line.lastIndexOf(MILLISECONDS);
			TimeUnit timeUnit = TimeUnit.MILLISECOND;
			if (last == -1) {
				last = line.lastIndexOf(SECONDS);
				timeUnit = TimeUnit.SECOND;
			}
			
			if (last == -1) {
				last = line.lastIndexOf(MICROSECONDS);
				timeUnit = TimeUnit.MICROSECOND;
			}

			if (last == -1) {
				last = line.lastIndexOf(NANOSECONDS);
				timeUnit = TimeUnit.NANOSECOND;
			}
			
			if (last == -1) {
				last = line.lastIndexOf(SECONDS_2);
				timeUnit = TimeUnit.SECOND;
			}

			if (last == -1) {
				last = line.lastIndexOf(SECONDS_3);
				timeUnit = TimeUnit.SECOND;
			}
			
			// Walks left from the unit to the nearest space or index 0. For "pause 12ms", last is
			// 8, the walk stops at the space at 5, and the substring " 12" parses because
			// Float.valueOf trims whitespace.
			int startIndex=last;
			//walk back to the space preceding the time unit
			for (; startIndex > 0 && line.charAt(startIndex) != ' '; startIndex--);
			
			// When a space sits right before the unit, as in "pause 12 ms", the walk skips it and
			// keeps going back to index 5. The substring " 12 " then yields 12 ms, which becomes
			// 0.012 seconds.
			if (startIndex>0 && startIndex == last-1) {
				startIndex--;
				for (; startIndex > 0 && line.charAt(startIndex) != ' '; startIndex--);
			}
			
			// Returns null when no suffix was found at all.
			if (startIndex == -1 || last==-1) {
				return null;
			}
			
			String timeString = line.substring(startIndex, last);
			
			
			//if the time can't be parsed, it may use ',' as decimal separator: replace it with '.'
			try {
				float time = Float.valueOf(timeString);
				return convertToSeconds(time, timeUnit);
			} catch (NumberFormatException n) {
				// A comma decimal separator, as in "1,5 ms", is retried as "1.5". A second failure
				// reaches the outer catch and returns null.
				String timeStringWithOutComma = timeString.replaceAll(",", ".");
				
				float time = Float.valueOf(timeStringWithOutComma);

				return convertToSeconds(time, timeUnit);				
			}
		} catch (NumberFormatException e) {
			s_logger.error("NumberFormatException while parsing the line: " + line);
		} catch (Exception e) {
			s_logger.error("Failed to parseTime from line: "+line + ", " + ExceptionUtil.getBriefDetails(e));
		}
		
		return null;
	}
	
	public static Float parseTimeWithPlusSign(String line) {
		try {
			// "1.5 ms + 2 ms" splits into two tokens, giving 0.0015 + 0.002 = 0.0035 seconds.
			String[] tokens = line.split("\\+");
			
			if (tokens == null || tokens.length ==0) {
				return null;
			}
			
			Float result = 0f;
			
			for (String token: tokens) {
				// If any token has no parsable time, parseTime returns null and unboxing throws.
				// The catch then makes the whole call return null rather than a partial sum.
				result = result + parseTime(token);
			}
			
			return result;
		} catch (Exception e) {
			s_logger.error("Failed to parseTime"+ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	/**
	 * Formats the number in a human-readable form, e.g. 1,500 or 2.50 million
	 * @param number
	 */
	public static String prettyNumber(long number) {
		try {
			String result;
			double value = number;
			// Large values become two-decimal text through String.format, which uses the default
			// locale, so 2500000 gives "2.50 million". Negative numbers never take these branches.
			if (value >= 1e15) {
				value /= 1e15;
				result = String.format("%.2f Quadraillion", value);
				return result;
			}
			
			if (value >= 1e12) {
				value /= 1e12;
				result = String.format("%.2f Trillion", value);
				return result;
			}
			
			if (value >= 1e9) {
				value /= 1e9;
				result = String.format("%.2f Billion", value);
				return result;
			}

			if (value >= 1e6) {
				value /= 1e6;
				result = String.format("%.2f million", value);
				return result;
			}
			
			String numberString = Long.toString(number);
			int length = numberString.length();
			
			//add , for these kind of numbers: 1,500 or 15,000 or 150,000
			StringBuilder sb = new StringBuilder();
			char c;
			int count = 0;
			// Digits are copied in reverse, commas are inserted, and the builder is reversed back.
			// Lengths 4 and 5 get one comma after three digits (1500 becomes "1,500"), while
			// length 6 gets one at every third digit (150000 becomes "150,000"). A minus sign
			// counts toward the length.
			if (length >= 4) {
				for (int i=length-1; i >= 0; i--) {
					
					c = numberString.charAt(i);
					sb.append(c);
					
					count++;
					
					if (length == 6) {
						if (count%3 == 0 && i > 0) {
							sb.append(",");
						} 							
					} else if (count == 3 && i > 0) {
						sb.append(",");
					}
				}
				
				sb.reverse();
			} else {
				sb.append(Long.toString(number));
			} 

			return sb.toString();
		} catch (Exception e) {
			s_logger.error("Failed at prettyNumber(): "+ExceptionUtil.getDetails(e));
		}
		
		return Long.toString(number);
	}	
}
