package com.renvalor.fastthread.entity;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.lang.Math.abs;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered stack lines of one thread. Equality ignores lock text, frame comments, virtual thread
 * ids and line order.
 */
public class StackTrace {
	
	/**
	 * This should not contain anytype of html tags. Just use plain text.
	 */
	private List<String> stackLines;
	
	public StackTrace() {
		
	}
	
	public StackTrace(List<String> stackLines) {
		this.stackLines = stackLines;
	}
	
	public List<String> getStackLines() {
		return stackLines;
	}
	
	public void setStackLines(List<String> stackLines) {
		this.stackLines = stackLines;
	}
	
	public StackTrace addLine(String line) {
		
		if(stackLines == null) {
			stackLines = new ArrayList<String>();
		}
		stackLines.add(line);
		
		return this;
	}
	
	public int size() {
				
		return stackLines != null ? stackLines.size() : 0;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();		
		if(stackLines == null) return builder.toString();
		
		for(String stackLine : stackLines) {			
			builder.append("\t").append(stackLine).append("\n");
		}		
		
		return builder.toString();
	}
	
	/*-----Override hashcode and equals-----------*/
	private int lineCountDuringLastHashCodeCompute = 0;
	/**
	 * Zero means "not computed yet", so a trace whose hash really is 0 is recomputed on every
	 * call.
	 */
	private int cachedHashCode = 0;

	public static final String VIRTUAL_THREAD_HASH = "virtual thread #";

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		int sum = 0;

		// The computed hash code is cached and reused as long as the number of
		// lines hasn't changed.

		if(stackLines != null) {
			// Lines may be added to the StackTrace object after the hash code
			// was computed.
			if(lineCountDuringLastHashCodeCompute == stackLines.size() &&
					cachedHashCode != 0) {
				// The cached value is reused only while the line count is unchanged.
				return cachedHashCode;
			}
			for (String line : stackLines) {

				line = ParserUtil.removeLock(line);// Remove lock in case of locked lines
				line = removeFrameComment(line);

				// Lines may contain "virtual thread #" followed by a numeric id;
				// strip it so that such lines compare equal.
				line = removeVirtualThreadId(line);

				// Summing the line hashes makes the result independent of line order: ["a","b"]
				// and ["b","a"] hash alike. Int overflow simply wraps.
				sum = sum + line.hashCode();
			}
		}
		result = prime * result + sum;
		cachedHashCode = result;
		lineCountDuringLastHashCodeCompute = stackLines != null ? stackLines.size() : 0;
		return result;
	}


	/**
	 * "(Interpreted frame" is checked first. Text before the marker is kept, including any
	 * trailing space.
	 */
	private static String removeFrameComment(String line) {
				
		// If the line contains "(Interpreted frame" or "(Compiled frame", cut it off from there
		int interpretedIndex = line.indexOf("(Interpreted frame");
		if(interpretedIndex != -1) {
			return line.substring(0, interpretedIndex);
		}
		
		int compiledIndex = line.indexOf("(Compiled frame");
		if(compiledIndex != -1) {
			return line.substring(0, compiledIndex);
		}
		
		return line;
	}
	
	
	/**
	 * Returns false for null or for text that StringUtil.isValid rejects.
	 */
	public static boolean isVirtualThreadIdPresent(String line) {
		
		if(StringUtil.isValid(line)) {
			int vtIdIndex = line.indexOf(StackTrace.VIRTUAL_THREAD_HASH);
			
			if(vtIdIndex != -1) {
				return TRUE;
				
			}
			
		}
		return FALSE;
	}
	
	private static String removeVirtualThreadId(String line) {
		
		if(StringUtil.isValid(line)) {
			int vtIdIndex = line.indexOf(StackTrace.VIRTUAL_THREAD_HASH);
			if(vtIdIndex != -1) {
				// Everything from the marker onward is dropped, so the id and any text after it
				// are gone.
				return line.substring(0, vtIdIndex);
			}
		}
		return line;
	}
	
	

	/**
	 * This checks if the stack line is a lock related line such as
	 * "waiting to lock ...", "waiting on ...", "parking to wait for ..." or "locked ...".
	 */
	public static boolean isLockLine(String stackLine) {
		
		// "> 0" means a match at index 0 does not count. Any '>' after the first character also
		// makes this a lock line. A null line throws here.
		if (stackLine.indexOf("waiting to lock <") > 0
				|| stackLine.indexOf("waiting on <") > 0
				|| stackLine.indexOf("waiting on ") > 0
				|| stackLine.indexOf("parking to wait for  <") > 0
				|| stackLine.indexOf("locked <") > 0
				|| stackLine.indexOf(" locked ") > 0
				|| stackLine.indexOf(">") > 0) {

			return TRUE;

		}

		return FALSE;
	}

	/**
	 * Minimum percentage of matching lines for two stack traces to be considered almost equal.
	 */
	private static final float MATCHING_PERCENTAGE = 80;

	/**
	 * Compares the stack traces and returns true if at least 80% of the non-lock
	 * lines match and both have the same number of lock lines.
	 */
	public boolean isAlmostEquals(StackTrace s2) {
		
		// Any exception, such as a null s2 or a null line, makes the traces not almost equal.
		try {
			// To check for nulls
			if (getStackLines() == null && s2.getStackLines() == null) return TRUE;
			else if (getStackLines() == null) return FALSE;
			else if (s2.getStackLines() == null) return FALSE;

			// Sizes differing by more than 5 lines are not almost equal
			if (abs(getStackLines().size() - s2.getStackLines().size()) > 5) return FALSE;

			// Used as a set of distinct non-lock lines, so duplicate lines in this trace count
			// once.
			Map<String, Boolean> s1StackMap = new HashMap<String, Boolean>();
			int s1LockCount = 0;

			for (String s1StackTraceLine : getStackLines()) {
				if (isLockLine(s1StackTraceLine)) {
					s1LockCount++;
				} else {
					s1StackTraceLine = removeVirtualThreadId(s1StackTraceLine);
					s1StackMap.put(s1StackTraceLine, TRUE);
				}
			}

			// Counts every s2 line found in that set. For example, 8 matches over 10 distinct
			// lines rounds to 80 and passes. If this trace has only lock lines, 0/0 is NaN, which
			// rounds to 0, so the result is false.
			int matchingCount = 0;
			int s2LockCount = 0;

			for (String s2StackTraceLine : s2.getStackLines()) {
				if (isLockLine(s2StackTraceLine)) {
					s2LockCount++;
				} else {
					s2StackTraceLine = removeVirtualThreadId(s2StackTraceLine);
					Boolean value = s1StackMap.get(s2StackTraceLine); // This will return null if the keys don't exist into the map
					if (value != null) {
						matchingCount++;
					}
				}
			}

			// Lock counts are compared only after both loops, and line order plays no part.
			if (s1LockCount != s2LockCount) return FALSE; // Compare lock count

			// Get the matching percentage
			float matchingPercentage = Math.round((float) matchingCount / s1StackMap.size() * 100);

			// Compare matching lines percentage with MATCHING_PERCENTAGE
			if (matchingPercentage >= MATCHING_PERCENTAGE) return TRUE;
			return FALSE;
			
			
		} catch (Exception e) {
			return FALSE;
		}
	}

	/**
	 * Two stack trace objects are equal if size are same and if hashcodes are same.
	 */
	@Override
	public boolean equals(Object anotherStackTrace) {

		// Precondition: the argument is a non-null StackTrace. Otherwise the cast or the call
		// below throws.
		StackTrace s2 = (StackTrace) anotherStackTrace;
		// To check for nulls
		if (getStackLines() == null && s2.getStackLines() == null) return TRUE;
		else if (getStackLines() == null) return FALSE;
		else if (s2.getStackLines() == null) return FALSE;
		
		// lets say one s1 has 50 lines and other has 49 lines, then no need to verify further
		if(getStackLines().size() != s2.getStackLines().size()) return FALSE;
		
		// lets verify hascode could save some time rather than looping through entire set
		if(this.hashCode() == s2.hashCode()) return TRUE;
		
		return FALSE;
	}
	
}
