/*
 * Parses Java thread-dump text in several layouts into an FThread: the thread name, daemon flag,
 * state, stack lines and the locks a thread holds or waits on. parseStacktrace drives this: it
 * pulls lines from a PeekingIterator, strips a "|" prefix, a leading digit/date prefix and a
 * caller-supplied common prefix, records each non-empty line, then routes it to state detection,
 * parseWaitingLock or parseHeldLock. A blank line may lead into parseLockedSynchronizers, which
 * consumes the trailing synchronizer block through parseBottomOfStackLockInfo. The
 * FastThreadParser passed in decides where one thread ends and the next begins. The remaining
 * helpers trim lock ids and prefixes or read key=value fields, and the plough overloads delegate
 * to StringParserUtil.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All members are static, so the logger is the only state the class keeps.
 */
public class ParserUtil {
	
	private static final Logger s_logger = LogManager.getLogger(ParserUtil.class);
	
	/**
	 * stateIndex tries the capitalised form first, then the lower-case one; both are 7 characters,
	 * so STATE.length() skips either of them.
	 */
	public static final String STATE = "State: ";
	public static final String LOWER_CASE_STATE = "state: ";

	public static final String LOCK_START = "<";
	public static final String ON_COLON = " on: ";
	public static final String LOCK_END = ">";
	public static final String AT = "@";

	public static final String WAITING_TO_LOCK = "waiting to lock <";
	public static final String WAITING_ON_LOCK = "waiting on <";
	public static final String WAITING_ON = "waiting on ";
	public static final String WAITING_ON_COLON = "Waiting on: ";
	public static final int WAITING_ON_COLON_LEN = WAITING_ON_COLON.length();

	public static final String PARKED_ON = "Parked on: ";
	public static final int PARKED_ON_LEN = PARKED_ON.length();

	public static final String BLOCKED_ON = "Blocked on:";
	public static final int BLOCKED_ON_LEN = PARKED_ON_LEN;

	public static final String ENTERED_LOCK = "entered lock: ";
	public static final int ENTERED_LOCK_LEN = ENTERED_LOCK.length();

	public static final String WAITING_FOR = " Waiting for ";
	public static final String WAITING_FOR_LOCK = " waiting for lock ";

	public static final String WAITING_TO_LOCK_SPACE = " waiting to lock ";
	public static final int WAITING_TO_LOCK_SPACE_LEN = WAITING_TO_LOCK_SPACE.length();
	public static final String BLOCKED_TRYING = " Blocked trying ";

	/**
	 * Matched literally, including the double space before "<".
	 */
	public static final String PARKING_TO_WAIT_LOCK = "parking to wait for  <";
	public static final String HELD_LOCK = "locked <";
	public static final String LOCKED = " locked ";
	public static final String HOLDING_LOCK = " Holding lock: ";
	public static final String BLOCKED_ON_SPACE = "blocked on ";
	public static final String BLOCKED_ON_LOCK_EQUALS = "BLOCKED on lock=";
	public static final String LOCK_EQUALS = "lock=";
	public static final String OWNED_BY = "owned by ";
	public static final int OWNED_BY_LEN = OWNED_BY.length();


	/**
	 * HTML-escaped double quote, 6 characters long; parseThreadName tries it before plain quotes
	 * so names in escaped dumps are found.
	 */
	public static final String QUOTE = "&quot;";
	public static final int QUOTE_LEN = QUOTE.length();

	public static final String DAEMON = " daemon";
	public static final String IS_DAEMON = "isDaemon=";
	public static final int IS_DAEMON_LEN = IS_DAEMON.length();

	/**
	 * getLockObjectName takes the text after this marker, minus the final character, as the lock's
	 * class name.
	 */
	public static final String LOCK_CLASS_START = " (a ";

	public static final String AT_TEXT = "at ";
	public static final String AT_COLON_TEXT = "at: ";
	public static final int AT_TEXT_LEN = AT_TEXT.length();
	public static final int AT_COLON_TEXT_LEN = AT_COLON_TEXT.length();
	public static final String SPACE_DASH = "- ";
	public static final int SPACE_DASH_LEN = SPACE_DASH.length();
	/**
	 * isLockPresent treats an '@' line containing this marker as a frame rather than a lock.
	 */
	public static final String AT_BCI = "@bci";
	
	public static final String VIRTUAL_THREAD = "java.lang.VirtualThread";
	public static final String LOCKED_OWNABLE_SYNCHRONIZER = "Locked ownable synchronizers";
	public static final String NO_LOCKED_SYNCHRONIZERS = "Number of locked synchronizers";
	public static final String LOCKED_SYNCHRONIZERS = "Locked synchronizers";
	public static final String LOCK_END_A = "> (a ";

	/**
	 * Returns a three-way answer: TRUE for " daemon", the parsed value for "isDaemon=", and null
	 * when neither marker appears, so callers can tell "unknown" from "not a daemon".
	 */
	public static Boolean parseIsDaemon(String currentLine) { 
		if (currentLine.contains(DAEMON)) {
			return Boolean.TRUE;
		}
		if (currentLine.contains(IS_DAEMON)) {
			try {
				int startIndex = currentLine.indexOf(IS_DAEMON);
				startIndex += IS_DAEMON_LEN; // length of "isDaemon="
				// Exactly four characters are read, so "true" gives TRUE, while "false" is read as
				// "fals" and Boolean.valueOf returns FALSE; if fewer than four characters remain,
				// substring throws and the catch returns FALSE.
				String booleanString = currentLine.substring(startIndex, startIndex + 4);
				return Boolean.valueOf(booleanString);
			} catch (Exception e) {
				return Boolean.FALSE;
			}
		}
		return null;
	}
	
	/**
	 * Tries an &quot;-delimited name first, then falls back to plain quotes; returns null, and
	 * logs any exception, when no plausible name is found.
	 */
	public static String parseThreadName(String currentLine) {
		try{
			
			int quoteIndex = currentLine.indexOf(QUOTE);
			if(quoteIndex != -1){
				String threadName = parseThreadNameWithQuote(currentLine, quoteIndex);
				if(StringUtil.isValid(threadName)) {
					return threadName;
				}
			}
		
			// With no plain quote the search starts at index 0.
			int startIndex = currentLine.indexOf("\"");
			if(startIndex == -1){
				startIndex = 0;
			}
			int endIndex = currentLine.indexOf("\" ", startIndex+1);
			if(endIndex == -1){
				return null;
			}
			// A second `" ` extends the name when the text between the two quotes has no "=", so
			// `"worker" 1" prio=5` gives start 0, end 7, next 10; the gap `" 1` has no "=", so the
			// result is `worker" 1`. A gap containing "=" is taken as a field after the name.
			int nextEndIndex = currentLine.indexOf("\" ", endIndex+1);
			if(nextEndIndex != -1) {
				String contentBetweenTwoQuote = currentLine.substring(endIndex,nextEndIndex);
				if(!contentBetweenTwoQuote.contains("=")) {
					endIndex = nextEndIndex;
				}
			}
			
			if(startIndex > endIndex){
				return null;
			}
			
			// A name whose opening quote lies past the middle of the line is rejected; in a
			// 40-character line, a quote at 25 is past 20, so the result is null.
			float midpoint = currentLine.length() / 2f;
			if(startIndex > midpoint) {
				return null;
			}
			
			return currentLine.substring(startIndex+1, endIndex);
		
		} catch (Exception e){
			s_logger.error("Failed to parse thread Name: "+currentLine+" - because: "+ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Finds the second &quot; after the first one; `&quot;main&quot; prio=5` has quotes at 0 and
	 * 10, so the name is substring(6, 10) = "main".
	 */
	private static String parseThreadNameWithQuote(String currentLine, int quoteStartIndex) {
		int quoteEndIndex = currentLine.indexOf(QUOTE, quoteStartIndex + QUOTE_LEN);
		if(quoteEndIndex == -1){
			return null;
		}
		if(quoteStartIndex > quoteEndIndex){
			return null;
		}
		return  currentLine.substring(quoteStartIndex+QUOTE_LEN, quoteEndIndex);
	
	}
	
	/**
	 * Skips a leading run such as a timestamp by scanning for the first space that is not followed
	 * by a digit, then returns the trimmed text after it. "12:30:45.123 456 at Foo.bar" skips the
	 * space at 12 (next char '4') and stops at 16, giving "at Foo.bar". With no such space the
	 * line comes back unchanged, and a space that is the last character is returned alone. An
	 * empty string makes charAt(0) throw, which removeDatePrefix avoids.
	 */
	public static final String getStringContentAfterDate(String stackLine) {
		int startIndex = 0;
		int stackLineLength = stackLine.length();
		do{
			Character currentChar = stackLine.charAt(startIndex);
			if(Character.isDigit(currentChar) == false) {
				if(Character.isSpaceChar(currentChar)) {
					if((startIndex+1) == stackLineLength) {
						return stackLine.substring(startIndex);
					}
					if(Character.isDigit(stackLine.charAt(startIndex+1)) == false) {
						return stackLine.substring(startIndex+1).trim();
					}
				}	
			}
			startIndex += 1;
		}while(startIndex < stackLineLength);
		
		return stackLine;
	}
	
	/**
	 * Unboxing a null Character throws a NullPointerException here.
	 */
	public static boolean isNewLine(Character myCharacter) {
		if (myCharacter == '\n' || myCharacter == '\r') {
			return true;
		}
		return false;
	}
	
	/**
	 * Handles two layouts. "- locked <0x1> (a java.lang.Object)" gives the text after " (a " minus
	 * the closing ")", which is "java.lang.Object". "lock=Foo$Bar@1a2b" gives the text between the
	 * nearest preceding space or '=' and the first '@', which is "Foo$Bar". Null comes back when
	 * neither " (a " nor '@' is present.
	 */
	public static String getLockObjectName(String lockLine) {
		if (lockLine == null) {
			return null;
		}
		
		int startIndex = lockLine.indexOf(LOCK_CLASS_START);
		if(startIndex != -1){
			return lockLine.substring(startIndex+LOCK_CLASS_START.length(), lockLine.length()-1);
		}
		
		int atIndex = lockLine.indexOf(AT);
		if(atIndex != -1) {
			String whiteSpace = lockLine.substring(0,atIndex);
			startIndex = getLockObjectNameStartIndex(lockLine, atIndex);
			return lockLine.substring(startIndex+1, atIndex);
		}

		return null;
	}
	
	/**
	 * Walks backwards from just before endIndex. It returns -1 when no space or '=' is found, so
	 * the caller's +1 starts the name at index 0.
	 */
	private static int getLockObjectNameStartIndex(String lockLine, int endIndex) {
		while(endIndex != 0) {
			endIndex--;
			if(lockLine.charAt(endIndex) == ' ' || lockLine.charAt(endIndex) == '=') {
				return endIndex;
			}
		}
		return -1;
	}
	
	/**
	 * Strips the "at " or "at: " frame prefix through plough. When both appear, the "at: " result
	 * wins because it is assigned last. If plough yields null the original line is returned.
	 */
	public static String removeAt(String stackLine) {
		if(StringUtil.isValid(stackLine) == false) {
			return null;
		}
		int atIndex = stackLine.indexOf(AT_TEXT);
		int atColonIndex = stackLine.indexOf(AT_COLON_TEXT);
		String result = null;
		if(atIndex != -1) {
			result = plough(stackLine, AT_TEXT, AT_TEXT_LEN);
		}
		if(atColonIndex != -1) {
			result = plough(stackLine, AT_COLON_TEXT, AT_COLON_TEXT_LEN);
		}
		return result != null ? result : stackLine;
	}
	
	/**
	 * Same approach as removeAt, for the "- " prefix used on lock lines.
	 */
	public static String removeDash(String stackLine) {
		if(StringUtil.isValid(stackLine) == false) {
			return null;
		}
		int spaceDashIndex = stackLine.indexOf(SPACE_DASH);
		if(spaceDashIndex != -1) {
			return plough(stackLine, SPACE_DASH, SPACE_DASH_LEN);
		}
		return stackLine;
	}
	
	/**
	 * '@' takes precedence: everything from the first '@' is dropped, so "java.lang.Object@1a2b"
	 * becomes "java.lang.Object". Otherwise the first "<" through the first ">" is cut out, so "-
	 * locked <0x1> (a X)" becomes "- locked  (a X)". Any exception falls through to returning the
	 * input unchanged.
	 */
	public static final String removeLockId(String stackLine) {
		if(StringUtil.isValid(stackLine) == false) {
			return null;
		}
		try{

			int lockStartIndex = stackLine.indexOf(LOCK_START);
			int atIndex = stackLine.indexOf(AT);
			if(lockStartIndex == -1 && atIndex == -1){
				return stackLine;
			}
			if(atIndex != -1) {
				return stackLine.substring(0, atIndex);
			}
			int lockEndIndex = stackLine.indexOf(LOCK_END);
			if(lockEndIndex == -1) {
				return stackLine;
			}
			String newString = stackLine.substring(0, lockStartIndex);
			newString += stackLine.substring(lockEndIndex+1);
			
			return newString;
		
		} catch (Exception e){
		}
		
		return stackLine;
	}

	
	public static boolean isLockPresent(String stackLine) {
		if(StringUtil.isValid(stackLine) == false) {
			return Boolean.FALSE;
		}
		try{
			int lockStartIndex = stackLine.indexOf(LOCK_START);
			int atIndex = stackLine.indexOf(AT);
			if(lockStartIndex == -1 && atIndex == -1){
				return Boolean.FALSE;
			}
			// String.matches must cover the whole line, hence the leading and trailing ".*".
			boolean isLineNumberPresent = stackLine.matches(".*:[1-9]+.*");
			if(atIndex != -1 && isLineNumberPresent == false) {
				if(stackLine.indexOf(AT_BCI) != -1) {
					return Boolean.FALSE;
				}
				return Boolean.TRUE;
			}
			int lockEndIndex = stackLine.indexOf(LOCK_END);
			if(lockEndIndex != -1) {
				return Boolean.TRUE;
			}
		} catch (Exception e){
		}
		
		return Boolean.FALSE;
		
	}
	
	/**
	 * Only lines that start with a digit are handed to getStringContentAfterDate, which also keeps
	 * it from indexing into an empty string.
	 */
	private static String removeDatePrefix(String currentLine) {
		if(currentLine ==  null) {
			return null;
		}
		if (currentLine.length() > 0 && Character.isDigit(currentLine.charAt(0))) {
			currentLine = ParserUtil.getStringContentAfterDate(currentLine);
		}
		return currentLine;
	}
	
	/**
	 * Consumes one thread's lines until a boundary: a blank line after content, a header line per
	 * lineParser, an abort signal, a "JNI global " line, a next line that starts a new dump
	 * section, or an unrecognised line followed by a header. Every non-blank trimmed line is added
	 * to the stack trace before it is classified, so state and lock lines appear there too. An
	 * exception is logged and leaves the thread partly filled.
	 */
	public static void parseStacktrace(PeekingIterator<String> iterator 
			, FThread thread, FastThreadParser lineParser, String commonPrefixToRemove) {
		try {
			// Set once a blank line is skipped before any content. From then on blank lines no
			// longer end the thread, so layouts with a gap after the header keep reading across
			// later gaps.
			boolean isEmptyLinesInStackTrace = Boolean.FALSE;
			boolean anyLineValid = Boolean.FALSE;
			while (iterator.hasNext()) {
				String currentLine = iterator.next();
				String nextLine = null;
				if (iterator.hasNext()) {
					nextLine = iterator.peek();
				}
							
				// Keeps only the text after the last '|', so "main | at Foo.bar" becomes " at
				// Foo.bar".
				int lineStart = currentLine.lastIndexOf("|");
				if(lineStart != -1) {
					currentLine = currentLine.substring(lineStart+1);
				}
				
				//Remove date prefix from current stackLine
				currentLine = removeDatePrefix(currentLine);
				
				// Runs on the date-stripped, untrimmed text.
				currentLine = StackTraceCleaner.removeCommonPrefix(currentLine, commonPrefixToRemove);
				
				// if the line is empty then check if it is the end of lock synchronizers
				// If not then ignore the line
				if(ParserUtil.isStackLineEmpty(currentLine)) {
					// Checked before trimming. A blank line followed by a synchronizer heading
					// hands that block to parseLockedSynchronizers, and the thread ends once the
					// block is consumed.
					if(parseLockedSynchronizers(iterator, thread)) {
						return;
					}
				}
				
				currentLine = currentLine.trim();

				// break from the loop if the line is empty
				if(ParserUtil.isStackLineEmpty(currentLine)) {
					
					// A first blank line after real content ends the thread, unless an earlier
					// blank was already tolerated.
					if(anyLineValid && isEmptyLinesInStackTrace == false) {
						return;
					}
					//if the nextLine is thread start line, return from this loop
					boolean isNextLineFirstLine = nextLine != null ? lineParser.isFirstLine(nextLine) : Boolean.FALSE.booleanValue();
					if(isNextLineFirstLine) {
						return;
					}
					
					isEmptyLinesInStackTrace = Boolean.TRUE;
					// Parsers without first-line logic cannot tell a gap from a boundary, so the
					// first tolerated blank ends the thread.
					if(lineParser.isFirstLineLogicImplemented() == false) {
						return;
					}
				}
				
				//check if its a thread start line, then stop processing this thread
				if(lineParser.isFirstLine(currentLine)) {
					return;
				}
				
				if(lineParser.abortProcessingThread(currentLine)) {
					return;
				}
				
				// break from the loop if its start of "JNI global references:" 
				if(currentLine.contains("JNI global ")) {
					return;
				}
				
				//check if the next line is start of a multiple stacktrace dump for thread - if it is then break from the loop
				boolean isNextLineNewThreadDump = nextLine != null? NewThreadDumpParser.isNewThreadDumpStart(nextLine) : Boolean.FALSE.booleanValue();
				if(isNextLineNewThreadDump) {
					return;
				}

				// if stacktrace is not empty then project the stackLine
				if(StringUtil.isValid(currentLine)) {
					anyLineValid = Boolean.TRUE;
					thread.addStackTraceLine(currentLine);
				}
				

				// Get the Thread State
				int stateIndex = stateIndex(currentLine);

				if (stateIndex != -1) {
					String stateString = currentLine.substring(stateIndex + STATE.length());
					ThreadState threadState = ThreadState.fromString(stateString);
					if(threadState.isForcedDumpState()) {
						thread.setForcedFormatted(Boolean.TRUE);
					}
					if(threadState.isForcedDumpState() == false 
							&& threadState != ThreadState.UNABLE_DETERMINE) {
						thread.setState(threadState);
					}
					else if(thread.getState() == null){
						thread.setState(threadState);
					}
				} else if (!parseWaitingLock(currentLine, thread)) {
					if (!parseHeldLock(currentLine, thread)) {
						if(isVirtualThread(currentLine)) {
							thread.setVirtual(Boolean.TRUE);
						}
						if (StringUtil.isValid(nextLine) && lineParser.isFirstLine(nextLine)) {
							return;
						}
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse parseStacktrace: " + ExceptionUtil.getDetails(e));
		}
		
	}
	
	private static boolean isVirtualThread(String currentLine) {
		int vtIndex = currentLine.indexOf(VIRTUAL_THREAD);
		return vtIndex != -1 ? Boolean.TRUE : Boolean.FALSE;
	}
	
	/**
	 * Returns the index of "State: " if present, else of "state: ", else -1.
	 */
	public static int stateIndex(String currentLine) {
		// Get the Thread State
		int stateIndex = currentLine.indexOf(STATE);
		if (stateIndex != -1) {
			return stateIndex;
		}
		return currentLine.indexOf(LOWER_CASE_STATE);
	}
	
	/**
	 * Lines that fail StringUtil.isValid or trim to at most one character count as empty, except
	 * "]", which is kept as content; " x " is empty and "]" is not.
	 */
	public static boolean isStackLineEmpty(String currentLine) {
		if(StringUtil.isValid(currentLine) == false) {
			return Boolean.TRUE;
		}
		String trimmedLine = currentLine.trim();
		if(trimmedLine.length() > 1){
			return Boolean.FALSE;
		}
		if(trimmedLine.equals("]")){
			return Boolean.FALSE;
		}
		else{
			return Boolean.TRUE;
		}
	}
	
	public static boolean isLockSynchronized(String currentLine) {
		if(StringUtil.isValid(currentLine) == false) {
			return Boolean.FALSE;
		}
		return currentLine.contains(LOCKED_OWNABLE_SYNCHRONIZER) ||
				currentLine.contains(NO_LOCKED_SYNCHRONIZERS) ||
				currentLine.contains(LOCKED_SYNCHRONIZERS);
	}
	
	/**
	 * Peeks first so a line that is not a synchronizer heading stays for the main loop. After a
	 * heading, each following line is date-stripped and appended while parseBottomOfStackLockInfo
	 * finds a lock in it. The first lockless line, such as "- None", is still appended and ends
	 * the block, while an invalid line ends it without being appended. Returns true once a heading
	 * was consumed.
	 */
	public static boolean parseLockedSynchronizers(PeekingIterator<String> iterator, FThread thread) {
		if (!iterator.hasNext()) {
			s_logger.info("Iteration stopped: no additional records available.");
			return Boolean.FALSE;
		}

		// Retrieve and return the next element without removing it
		String peekedString = iterator.peek();
		
		if(isLockSynchronized(peekedString)) {
			String lockHeadLine = iterator.next();
			lockHeadLine = removeDatePrefix(lockHeadLine);
			thread.addStackTraceLine(lockHeadLine);
			boolean isLockSynchronizer = Boolean.FALSE;
			do {
				String lockLine = iterator.next();
				lockLine = removeDatePrefix(lockLine);
				if(StringUtil.isValid(lockLine) == false) {
					return Boolean.TRUE;
				}
				thread.addStackTraceLine(lockLine);
				isLockSynchronizer = parseBottomOfStackLockInfo(lockLine, thread);
				
			}while(iterator.hasNext() && isLockSynchronizer);
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Four layouts are tried in order and the first match adds a held lock. "- locked <0x1a2b> (a
	 * java.lang.Object)" gives id "0x1a2b" up to the first ">". "- locked Foo@1a2b" gives
	 * everything after the first '@'. " Holding lock: Foo@1a2b[x]" gives "1a2b", from '@' to the
	 * first "[". "entered lock: Foo@1a2b, ..." gives "1a2b", ending at ", " or at the end of the
	 * line.
	 */
	public static boolean parseHeldLock(String currentLine, FThread thread) {

		// "255589608@qtp-359674346-8085 - locked <666ccac4> (a
		// org.eclipse.jetty.io.ByteArrayBuffer)"
		int heldLockIndex = currentLine.indexOf(HELD_LOCK);
		// Requires "locked <" after position 0.
		if (heldLockIndex > 0) {
			int heldLockEndIndex = currentLine.indexOf(LOCK_END);
			String lockId = currentLine.substring(heldLockIndex + HELD_LOCK.length(), heldLockEndIndex);
			thread.addheldLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		int lockedIndex = currentLine.indexOf(LOCKED);
		int atIndex = currentLine.indexOf(AT);
		if (lockedIndex != -1 && atIndex != -1) {
			String lockId = currentLine.substring(atIndex + AT.length(), currentLine.length());
			thread.addheldLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		int holdingLockIndex = currentLine.indexOf(HOLDING_LOCK);
		atIndex = currentLine.indexOf(AT);
		if (holdingLockIndex != -1 && atIndex != -1) {
			int endIndex = currentLine.indexOf("[");
			String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
			thread.addheldLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		int lockIndex = currentLine.indexOf(ENTERED_LOCK);
		// '@' is searched only after the "entered lock: " marker.
		atIndex = currentLine.indexOf(AT, lockIndex + ENTERED_LOCK_LEN);
		if (lockIndex != -1 && atIndex != -1) {
			int endIndex = currentLine.indexOf(END, atIndex);
			if (endIndex == -1) {
				endIndex = currentLine.length();
			}
			String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
			thread.addheldLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Formats are tried in a fixed order, and the first match adds one waiting lock and returns
	 * true. Id extraction differs per format: up to ">" for the "<...>" forms, up to "[" for "
	 * Waiting for " and " Blocked trying ", and up to the next space or end of line for the colon
	 * forms. The forms that keep everything after '@' are "waiting on ", " waiting to lock ",
	 * "blocked on " and "BLOCKED on lock=".
	 */
	public static boolean parseWaitingLock(String currentLine, FThread thread) {

		int waitingLockIndex = currentLine.indexOf(WAITING_TO_LOCK);
		if (waitingLockIndex != -1) {
			int waitingLockEndIndex = currentLine.indexOf(LOCK_END);
			String lockId = currentLine.substring(waitingLockIndex + WAITING_TO_LOCK.length(), waitingLockEndIndex);
			thread.addWaitingLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		// Checked before the plain "waiting on " form, so "waiting on <0x1a2b> (a X)" takes its id
		// from the angle brackets.
		int waitingOnLockIndex = currentLine.indexOf(WAITING_ON_LOCK);
		if (waitingOnLockIndex != -1) {
			int waitingOnLockEndIndex = currentLine.indexOf(LOCK_END);
			String lockId = currentLine.substring(waitingOnLockIndex + WAITING_ON_LOCK.length(), waitingOnLockEndIndex);
			thread.addWaitingLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		int parkingToWaitLockIndex = currentLine.indexOf(PARKING_TO_WAIT_LOCK);
		if (parkingToWaitLockIndex != -1) {
			int parkingToWaitEndIndex = currentLine.indexOf(LOCK_END);
			String lockId = currentLine.substring(parkingToWaitLockIndex + PARKING_TO_WAIT_LOCK.length(), parkingToWaitEndIndex);
			thread.addWaitingLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		int waitingOnIndex = currentLine.indexOf(WAITING_ON);
		int atIndex = currentLine.indexOf("@", waitingOnIndex);
		if (waitingOnIndex != -1 && atIndex != -1) {
			String lockId = currentLine.substring(atIndex + AT.length(), currentLine.length());
			thread.addWaitingLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		int waitingForIndex = currentLine.indexOf(WAITING_FOR);
		atIndex = currentLine.indexOf("@", waitingForIndex);
		if (waitingForIndex != -1 && atIndex != -1) {
			int endIndex = currentLine.indexOf("[");
			String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
			thread.addWaitingLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		// " waiting for lock Foo@1a2b held": the end is the first space after the 18-character
		// marker, at 26, and '@' is at 21, so the id is "1a2b".
		int waitingForLowerCaseIndex = currentLine.indexOf(WAITING_FOR_LOCK);
		atIndex = currentLine.indexOf("@", waitingForIndex);
		if (waitingForLowerCaseIndex != -1 && atIndex != -1) {
			int endIndex = currentLine.indexOf(" ", waitingForLowerCaseIndex + WAITING_FOR_LOCK.length());
			if(endIndex == -1) {
				endIndex = currentLine.length();
			}
			String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
			thread.addWaitingLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		int waitingToLockSpaceIndex = currentLine.indexOf(WAITING_TO_LOCK_SPACE);
		atIndex = currentLine.indexOf(AT);
		if (waitingToLockSpaceIndex != -1 && atIndex != -1) {
			int endIndex = currentLine.length();
			String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
			thread.addWaitingLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		waitingOnIndex = currentLine.indexOf(WAITING_ON_COLON);
		atIndex = currentLine.indexOf(AT, waitingOnIndex + ParserUtil.WAITING_ON_COLON_LEN);
		if (waitingOnIndex != -1 && atIndex != -1) {
			int endIndex = currentLine.indexOf(" ", atIndex);
			if(endIndex == -1) {
				endIndex = currentLine.length();
			}
			String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
			thread.addWaitingLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		// "Parked on: Foo@1a2b (x)" gives "1a2b": '@' is searched after the marker and the id runs
		// to the next space.
		waitingOnIndex = currentLine.indexOf(PARKED_ON);
		atIndex = currentLine.indexOf(AT, waitingOnIndex + ParserUtil.PARKED_ON_LEN);
		if (waitingOnIndex != -1 && atIndex != -1) {
			int endIndex = currentLine.indexOf(" ", atIndex);
			if(endIndex == -1) {
				endIndex = currentLine.length();
			}
			String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
			thread.addWaitingLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		waitingOnIndex = currentLine.indexOf(BLOCKED_ON);
		atIndex = currentLine.indexOf(AT, waitingOnIndex + ParserUtil.BLOCKED_ON_LEN);
		if (waitingOnIndex != -1 && atIndex != -1) {
			int endIndex = currentLine.indexOf(" ", atIndex);
			if(endIndex == -1) {
				endIndex = currentLine.length();
			}
			String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
			thread.addWaitingLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		int blockedTrying = currentLine.indexOf(BLOCKED_TRYING);
		atIndex = currentLine.indexOf(AT, blockedTrying);
		if (blockedTrying != -1 && atIndex != -1) {
			int endIndex = currentLine.indexOf("[");
			String lockId = currentLine.substring(atIndex + AT.length(), endIndex);
			thread.addWaitingLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}

		int blockedOnIndex = currentLine.indexOf(BLOCKED_ON_SPACE);
		atIndex = currentLine.indexOf(AT);
		if (blockedOnIndex != -1 && atIndex != -1) {
			String lockId = currentLine.substring(atIndex + AT.length());
			thread.addWaitingLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}
		int blockedOnLockEqualsIndex = currentLine.indexOf(BLOCKED_ON_LOCK_EQUALS);
		atIndex = currentLine.indexOf(AT);
		if (blockedOnLockEqualsIndex != -1 && atIndex != -1) {
			String lockId = currentLine.substring(atIndex + AT.length());
			thread.addWaitingLock(new Lock(lockId, ParserUtil.getLockObjectName(currentLine)));
			return Boolean.TRUE;
		}
		// "lock=Foo@1a2b owned by worker (42)" records a waiting lock whose id runs from the first
		// '@' in the line up to "owned by ". The holder is the trimmed text in the parentheses
		// after "owned by ", so "42" here; "-1" leaves no holder set.
		int lockIndex = currentLine.indexOf(LOCK_EQUALS);
		int ownedIndex = currentLine.indexOf(OWNED_BY);
		if (lockIndex != -1 && atIndex != -1 && ownedIndex != -1) {
			String lockId = currentLine.substring(atIndex + 1, ownedIndex);
			Lock lock = new Lock(lockId, ParserUtil.getLockObjectName(currentLine));
			thread.addWaitingLock(lock);
			//add the holding thread
			int holdingThreadStartIndex = currentLine.indexOf("(", ownedIndex);
			int holdingThreadEndIndex = currentLine.indexOf(")", holdingThreadStartIndex);
			String holdingThread = currentLine.substring(holdingThreadStartIndex+1, holdingThreadEndIndex);
			if(holdingThread != null) {
				holdingThread = holdingThread.trim();
				if(holdingThread.equals("-1") == false) {
					lock.setThreadHoldingLock(holdingThread);
				}
			}
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	
	}
	
	/**
	 * "- <0x1a2b> (a Foo)" gives id "0x1a2b" from the first "<...>". Otherwise everything after
	 * the first '@' is used. Returning false ends the synchronizer loop in
	 * parseLockedSynchronizers.
	 */
	protected static boolean parseBottomOfStackLockInfo(String lockLine, FThread thread) {

		if(StringUtil.isValid(lockLine) == false) {
			return Boolean.FALSE;
		}

		int lockBeginIndex = lockLine.indexOf(LOCK_START);
		int lockEndIndex = lockLine.indexOf(LOCK_END);
		
		if(lockBeginIndex != -1 && lockEndIndex != -1){
			String lockId = lockLine.substring(lockBeginIndex+1, lockEndIndex);
			thread.addheldLock(new Lock(lockId, ParserUtil.getLockObjectName(lockLine)));
			return Boolean.TRUE;
		}
		
		int atBeginIndex = lockLine.indexOf(AT);
		if(atBeginIndex != -1){
			String lockId = lockLine.substring(atBeginIndex+1, lockLine.length());
			thread.addheldLock(new Lock(lockId, ParserUtil.getLockObjectName(lockLine)));
			return Boolean.TRUE;
		}
			
		return Boolean.FALSE;
	}

	public static final String BRACKET_CLOSE = ")";

	public static final String HYPEN_SPACE = "- ";

	public static final int LOCK_END_A_LENGTH = LOCK_END_A.length();

	public static final String PRIORITY = "prio=";

	/**
	 * Terminates the lock id in "entered lock: " lines.
	 */
	public static final String END = ", ";
	
	/**
	 * Replaces a lock line with its object class name, so "- locked <0x1> (a Foo)" becomes "Foo".
	 * Otherwise the line comes back unchanged.
	 */
	public static String removeLock(String line) {
		try {
			if(StringUtil.isValid(line) == false) {
				return line;
			}
			String lockObject = getLockObjectName(line);
			return StringUtil.isValid(lockObject) ? lockObject : line;
		} catch (Exception e) {
			s_logger.error("Faile to remove lock: "+line);
		}
		return line;
	}

	/**
	 * Prefers " key=" anywhere in the line, and falls back to "key=" only at the very start. The
	 * value runs to the next space. For the key "prio", `"main" prio=5 tid=0x1` gives "5", while
	 * "xprio=5" gives null because "prio=" sits at 1, not 0.
	 */
	public static String readValue(String aLine, String key) {
		if (StringUtil.isValid(aLine) && StringUtil.isValid(key)) {
			String keyString = " " + key + "=";
			int startIndex = aLine.indexOf(keyString);
			if (startIndex == -1) {
				keyString = key + "=";
				startIndex = aLine.indexOf(keyString);
				if (startIndex != 0) {
					return null;
				}
			}
			startIndex += keyString.length();
			int endIndex = aLine.indexOf(" ", startIndex);
			if (endIndex == -1) {
				endIndex = aLine.length();
			}
			return aLine.substring(startIndex, endIndex);
		}
		return null;
	}

	
	/**
	 * "prio=" is 5 characters.
	 */
	public static final int PRIORITY_LEN = PRIORITY.length();
	

	/**
	 * Each plough overload passes its arguments unchanged to the StringParserUtil method of the
	 * same name.
	 */
	public static String plough(String currentLine, String startText,
			int startTextLength, String endText) {
		return StringParserUtil.plough(currentLine, startText, startTextLength, endText);
	}

	public static String plough(String currentLine, int fromIndex,
			String startText, int startTextLength, String endText) {
		return StringParserUtil.plough(currentLine, fromIndex, startText, startTextLength, endText);
	}

	public static String plough(String currentLine, String startText,
			int startTextLength) {
		return StringParserUtil.plough(currentLine, startText, startTextLength);
	}

	public static String plough(String currentLine, String startText) {
		return StringParserUtil.plough(currentLine, startText);
	}

	public static String ploughFromStart(String currentLine, String endText) {
		return StringParserUtil.ploughFromStart(currentLine, endText);
	}

	public static String ploughFromLast(String currentLine, String startText,
			int startTextLength, String endText) {
		return StringParserUtil.ploughFromLast(currentLine, startText, startTextLength, endText);
	}

	public static String ploughFromLast(String currentLine, String startText,
			int startTextLength) {
		return StringParserUtil.ploughFromLast(currentLine, startText, startTextLength);
	}

	public static String ploughBeforeLastIndex(String currentLine,
			String startText, int startTextLength) {
		return StringParserUtil.ploughBeforeLastIndex(currentLine, startText, startTextLength);
	}


}
