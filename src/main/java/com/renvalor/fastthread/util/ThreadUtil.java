/*
 * Static helpers for a thread dump analyzer. They check whether parsed results hold any data and
 * whether raw text looks like a thread dump, and they pick threads of one state out of grouped
 * lists. They also cut class, method and line number out of stack frame text and turn them into
 * escaped HTML. Classifiers for JVM threads, misleading runnable threads, backend waits and
 * recursion build on getCurrentMethodName and getCurrentClassName. Two of them store their verdict
 * on the FThread, and class verdicts are cached in a shared map keyed by class name. Most methods
 * catch exceptions, log them and return null, false or an empty string.
 */
package com.renvalor.fastthread.util;

import com.renvalor.entity.Pair;
import com.renvalor.fastthread.analyzer.LengthyStackTraceAnalyzer;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.parser.NewThreadDumpParser;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.reporter.SessionReportManager;
import com.renvalor.framework.tree.DepthFirstTraverser;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static members; its shared state is the two misleading-method and misleading-class
 * maps plus the public marker strings and thresholds.
 */
public class ThreadUtil {
	private static final Logger s_logger = LogManager.getLogger(ThreadUtil.class);
	
	/**
	 * The multi-dump result wins whenever it is non-null, even if a single result is also passed;
	 * the single result is checked only when the multi-dump one is null. Both null gives false,
	 * and any exception is logged and gives false.
	 */
	public static boolean isResultCorrect(MultiDumpAnalysisResult multiDumpAnalysisResult, AnalysisResult result){
		try {
			if (multiDumpAnalysisResult != null){
				List<AnalysisResult> analysisResults = multiDumpAnalysisResult.getAnalysisResults();
			 	return isResultCorrect(analysisResults);						
			}else if (result != null){							
				return isResultCorrect(result);
			}
		}catch(Exception e){
			s_logger.error("Failed to compute isParsingCorrect()" + ExceptionUtil.getDetails(e));
		}		
		return Boolean.FALSE;
	}
	
	/**
	 * True as soon as any one result holds data, so a list of [empty, populated] is true on its
	 * second element; a null or empty list is false.
	 */
	public static boolean isResultCorrect(List<AnalysisResult> analysisResults){
		if (analysisResults == null || analysisResults.size() == 0){
			return Boolean.FALSE;
		}
	
		for (AnalysisResult analysisResult: analysisResults){
			if (isResultCorrect(analysisResult)){
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
	
	/**
	 * A result counts when it has at least one thread-state group or at least one daemon-status
	 * entry; if both collections are null or empty it is false.
	 */
	public static boolean isResultCorrect(AnalysisResult result){
		if (result == null){
			return Boolean.FALSE;
		}
		if ((result.getThreadStates() != null && result.getThreadStates().size() != 0) || 
			(result.getThreadsDaemonStatus() != null && result.getThreadsDaemonStatus().size() != 0)){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * The multi-dump flag is checked first; otherwise the answer comes from the single result's
	 * thread dump.
	 */
	public static boolean isForcedDump(MultiDumpAnalysisResult multiDumpAnalysisResult, AnalysisResult result){
		if (multiDumpAnalysisResult != null && multiDumpAnalysisResult.isForcedDump()){
		 	return Boolean.TRUE;						
		}else if (result != null && result.getThreadDump().isForcedThreadDump()){ 							
			return Boolean.TRUE;			
		}		
		return Boolean.FALSE;
	}
	
	/**
	 * Removes the merged result and the "error" attribute, then the per-dump attributes numbered
	 * from 1 upward. It stops at the first number with no attribute or after 99, so with
	 * attributes 1, 2 and 3 it removes three and stops at 4. Numbers after the first absent one
	 * are left in place.
	 */
	public static void clearSession(HttpSession session, HttpServletRequest request) {
		session.removeAttribute(SessionReportManager.mResultAttributeName(request));
		session.removeAttribute("error");

		int counter = 1;

		while (counter < 100) {
			String aResultAttributeName = SessionReportManager.aResultAttributeName(request, counter);

			if (session.getAttribute(aResultAttributeName) == null) {
				break;
			}

			session.removeAttribute(aResultAttributeName);
			counter++;
		}
	}

	/**
	 * Valid means non-null, with a state, and with a name that passes StringUtil.isValid.
	 */
	public static boolean isThreadValid(FThread fThread) {
		return (fThread != null && fThread.getState() != null && StringUtil.isValid(fThread.getName()));
	}
	
	/**
	 * Only the first 300 lines are inspected, in two passes. The first pass returns true on any
	 * line NewThreadDumpParser treats as a dump start. The second pass counts lines that
	 * ThreadState.strictFromString maps to a known state.
	 */
	public static boolean isThreadDump(List<String> lines){
		if (lines == null || lines.size() == 0){
			return Boolean.FALSE;
		}
		int investigationLineCount = Math.min(lines.size(), 300);			
		for (int counter = 0; counter < investigationLineCount; counter++){
			if (NewThreadDumpParser.isNewThreadDumpStart(lines.get(counter))){				
				return Boolean.TRUE;
			}
		}
		
		int matchingStateCounter = 0;
		for (int counter = 0; counter < investigationLineCount; counter++){
			ThreadState state = ThreadState.strictFromString(lines.get(counter));											
			if (state!= null && state != ThreadState.UNABLE_DETERMINE){
				matchingStateCounter++;
			}
			// More than 2 means a third matching state line is needed; two state lines in the
			// first 300 still give false.
			if (matchingStateCounter > 2){
				return Boolean.TRUE;
			}
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Concatenates the BLOCKED, WAITING and TIMED_WAITING groups in that order, leaving RUNNABLE
	 * out. The result is never null: with null input each getter returns null and is skipped,
	 * giving an empty list.
	 */
	public static List<FThread> getAllBlockedThreads(List<SameTypeThreads> threadStates){
        List<FThread> blockedThreads = new ArrayList<FThread>();
        
        List<FThread> threads = getBlockedThreads(threadStates);
        if (threads != null){
        	blockedThreads.addAll(threads);
        }
        
        threads = getWaitingThreads(threadStates);
        if (threads != null){
        	blockedThreads.addAll(threads);
        }
        
        threads = getTimedWaitingThreads(threadStates);
        if (threads != null){
        	blockedThreads.addAll(threads);
        }        
        return blockedThreads;
	}
		
    /**
     * Each of the four state getters passes the enum's toString as the group type that getThreads
     * must match.
     */
    public static List<FThread> getRunnableThreads(List<SameTypeThreads> threadStates){
        return getThreads(threadStates, ThreadState.RUNNABLE.toString());
    }

    public static List<FThread> getBlockedThreads(List<SameTypeThreads> threadStates){
        return getThreads(threadStates, ThreadState.BLOCKED.toString());
    }
    
    public static List<FThread> getWaitingThreads(List<SameTypeThreads> threadStates){
        return getThreads(threadStates, ThreadState.WAITING.toString());
    }
    
    public static List<FThread> getTimedWaitingThreads(List<SameTypeThreads> threadStates){
        return getThreads(threadStates, ThreadState.TIMED_WAITING.toString());
    }
    
    /**
     * Null input gives null, unlike getAllBlockedThreads. Every thread of every group is tested
     * whatever its state, and null groups or groups without a thread list are skipped.
     */
    public static List<FThread> getSocketReadingThreads(List<SameTypeThreads> threadStates){
    	if (threadStates == null) {
    		return null;
    	}
    	List<FThread> socketReadingThreads = new ArrayList<FThread>();
    	for (SameTypeThreads sameTypeThreads:threadStates){
    		if (sameTypeThreads == null || sameTypeThreads.getThreads() == null){
    			continue;
    		}
    		for (FThread thread: sameTypeThreads.getThreads()){
    			if (isSocketReadThread(thread)){
    				socketReadingThreads.add(thread);
    			}
    		}
    	}
    	return socketReadingThreads;
    }
		
    /**
     * Returns the thread list of the first group whose type equals state, so later groups with the
     * same type are never looked at. If no group matches, the result is a new empty list; null
     * input gives null.
     */
    public static List<FThread> getThreads(List<SameTypeThreads> threadStates, String  state){
    	if (threadStates == null) {
    		return null;
    	}
    	
        for (SameTypeThreads sameTypeThreads:threadStates){
            if (sameTypeThreads != null && sameTypeThreads.getType().equals(state)){
                return sameTypeThreads.getThreads();
            }
        }
		return new ArrayList<FThread>();
    }
	
	/**
	 * Returns the last non-empty dot-separated part of the trimmed name: "com.acme.Foo" gives
	 * "Foo" and "a..b" gives "b". Invalid input or a trailing dot gives null.
	 */
	public static String extractNameFromFullyQualifiedClassName(String  fullyQualifiedClassName){
		try {
			if (!StringUtil.isValid(fullyQualifiedClassName)){
				return null;
			}
			fullyQualifiedClassName = fullyQualifiedClassName.trim();
			if (fullyQualifiedClassName.endsWith(".")){
				return null;
			}
			String[] splittedString = fullyQualifiedClassName.split("\\.");
			for (int i = splittedString.length - 1; i >= 0; i--){
				if (!splittedString[i].isEmpty() ) return splittedString[i];
			}
		}catch(Exception e){
			s_logger.error("Failed with Exception: " + ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}

	/**
	 * Markers for locating pieces of a stack line; each _LEN holds its marker's length so
	 * substring calls can step past it.
	 */
	public static final String  BRACE = "(";
	public static final int BRACE_LEN = BRACE.length();
	
	public static final String AT = "at ";
	public static final int AT_LEN = AT.length();
	
	public static final String TAB_AT = "\tat ";
	public static final int TAB_AT_LEN = TAB_AT.length();
	
	public static final String SPACE_AT = " at ";
	public static final int SPACE_AT_LEN = SPACE_AT.length();
	
	public static final String HYPEN_SPACE = "- ";
	public static final int HYPEN_SPACE_LEN = HYPEN_SPACE.length();
	
	public static final String NONE = "";
	

	/**
	 * Reads the first stack line, or the second when the first is a "java.lang.Thread.State:"
	 * line. The isJVMThread check must come first: a trace made only of a state line is classed as
	 * a JVM thread, which returns null before the index 1 read that would otherwise run past the
	 * end.
	 */
	public static String getCurrentClassName(FThread thread){
		if (thread == null) return null;
		
		StackTrace stackTrace = thread.getStackTrace();
		if (stackTrace == null){
			return null;
		}
		
		List<String> stackLines = stackTrace.getStackLines();
		if (stackLines == null || stackLines.isEmpty()){
			return null;
		}
		
		 if (isJVMThread(thread)){ 
			return null;
		}

		int methodLineNumber = 0;
		if (stackLines.get(0).indexOf("java.lang.Thread.State:")!= -1){
			methodLineNumber = 1;
		}
		
		String stackLine = stackLines.get(methodLineNumber);
		String className = getClassName(stackLine);
		return className;
	}	
	
	/**
	 * When ParserUtil.ploughFromStart with "(" gives non-null, that text replaces the line. The
	 * class name runs from just after the first "at " (or from 0) up to the last dot. For a line
	 * cut to "\tat a.b.C.m", start is 4 and the result is "a.b.C"; "at a/b/C.m" becomes "a.b.C".
	 * Any exception is logged and gives null.
	 */
	public static String getClassName(String stackLine){
		try{
			String stackLineBeforeBrace = ParserUtil.ploughFromStart(stackLine, BRACE);
			if (stackLineBeforeBrace != null){
				stackLine = stackLineBeforeBrace;
			}
			int indexOfClassName = stackLine.lastIndexOf(".");
			int indexOfAt = stackLine.indexOf(AT);
			int startIndex = 0;
			if (indexOfAt != -1){
				startIndex = indexOfAt + AT_LEN;
			}
			if (indexOfClassName == -1){
				return null;
			}
			String className = stackLine.substring(startIndex, indexOfClassName);
			if (!className.contains("/")){
				return className;
			}
			return className.replace("/", ".");
		}catch(Exception e){
			s_logger.error("Failed to compute getClassName(): " + ExceptionUtil.getBriefDetails(e));
			return null;
		}
	}

	/**
	 * Forced format: the trimmed line must start with "- ". The result is the text after it, up to
	 * and including the ")" of the first ") ", or the rest of the line if there is none. So "-
	 * a.B.m(B.java:10) extra" gives "a.B.m(B.java:10)". Other lines give null.
	 */
	public static String getMethodName(String stackLine, Boolean isForcedFormat){
		if (!StringUtil.isValid(stackLine)){
			return null;
		}				
		
		if (isForcedFormat){
			
			String trimmedStackLine = stackLine.trim();  //we would do trim here
			if (trimmedStackLine.startsWith(HYPEN_SPACE)){			
				int endIndex = trimmedStackLine.indexOf(") ", HYPEN_SPACE_LEN);
				if (endIndex != -1){
					endIndex = endIndex + 1;
				}
				else{
					endIndex = trimmedStackLine.length();
				}
				return trimmedStackLine.substring(HYPEN_SPACE_LEN , endIndex);
			}
			else return null;
		}
		// Non-forced lines try " at ", then "\tat ", then "at: " anywhere in the line, returning
		// everything after the first of these to match. Then a trimmed line starting with "at " is
		// tried. A bare frame with both brackets and ".java" or "Native Method" is returned whole;
		// anything else gives null.
		int atIndex;
		
		atIndex = stackLine.indexOf(SPACE_AT);
		if (atIndex != -1){
			return stackLine.substring(atIndex + SPACE_AT_LEN);
		}
		
		atIndex = stackLine.indexOf(TAB_AT);
		if (atIndex != -1){
			return stackLine.substring(atIndex + TAB_AT_LEN);			
		}
		
		atIndex = stackLine.indexOf("at: ");
		if (atIndex != -1){
			return stackLine.substring(atIndex + ParserUtil.AT_COLON_TEXT_LEN);			
		}
		
		
		String trimmedStackLine = stackLine.trim();  //we would do trim here
		if (trimmedStackLine.startsWith(AT)){			
			return trimmedStackLine.substring(AT_LEN);
		}
		if (trimmedStackLine.contains("(")  && trimmedStackLine.contains(")") && (trimmedStackLine.contains(".java") || (trimmedStackLine.contains("Native Method")))){
			return trimmedStackLine;
		}
		return null;
	}
	
	/**
	 * Cuts the frame with StringParserUtil.ploughFromStart at START_BRACKET, then takes the part
	 * after the last "." with ploughFromLast. When the cut gives nothing valid, the whole input is
	 * used. On an exception the input comes back unchanged, not null.
	 */
	public static String getMethodNameOnly(String fullMethodName){
		try {
			if (!StringUtil.isValid(fullMethodName)){
				return null;
			}		
			String beforeMethodName = StringParserUtil.ploughFromStart(fullMethodName, START_BRACKET);
			if (StringUtil.isValid(beforeMethodName)){
				return StringParserUtil.ploughFromLast(beforeMethodName, ".", 1, END_BRACKET);
			}else{
				return StringParserUtil.ploughFromLast(fullMethodName, ".", 1, END_BRACKET);
			}
		}catch(Exception e){
			s_logger.error("Failed to compute getMethodNameOnly: " + ExceptionUtil.getDetails(e));
			return fullMethodName;
		}
	}
	
	/**
	 * Line number, method and class are each derived from the same raw frame. If all three are
	 * null, the whole frame is returned in bold. With a line number the text reads "line #N of C
	 * file in m() method"; without one it reads "m() method in C file". Method names containing
	 * "<" are left out of the text, and every piece goes through escapeHtml first.
	 */
	public static String getUIMethodName(String rawMethodName){
		try {
			if (!StringUtil.isValid(rawMethodName)){
				return "";
			}		
			String lineNumber = getLineNumber(rawMethodName);
			String methodNameOnly = getMethodNameOnly(rawMethodName);
			String className = getClassName(rawMethodName);
			if (lineNumber == null && methodNameOnly == null && className == null){
				return "<b>" + escapeHtml(rawMethodName) + "</b>";
			}
			
			if (StringUtil.isValid(lineNumber)){
				StringBuilder content = new StringBuilder().append("<b>").append("line #" + escapeHtml(lineNumber))
					.append("</b> of <b>")
						   .append(escapeHtml(className)).append("</b> file");
				
				if (StringUtil.isValid(methodNameOnly) && !methodNameOnly.contains("<")){
					content.append(" in <b>")
				           .append(escapeHtml(methodNameOnly))
				           .append("()</b> method");
				}
				return content.toString();				
			}else{
				StringBuilder content = new StringBuilder();
				if (StringUtil.isValid(methodNameOnly) && !methodNameOnly.contains("<")){
					content.append("<b>").append(escapeHtml(methodNameOnly)).append("()</b> method in ");
				}
				content.append("<b>").append(escapeHtml(className)).append("</b> file");
				
				return content.toString();
			}			
		}catch(Exception e){
			s_logger.error("Failed to compute getUIMethodName() for the thread, because: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	/**
	 * Swaps the five HTML-special characters for entity references, so "a<b" becomes "a&lt;b";
	 * null passes through as null.
	 */
	private static String escapeHtml(String text){
		if (text == null){
			return null;
		}
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch (c){
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Trimmed names of up to 40 characters are kept. A longer name keeps its first 37 characters
	 * plus "...", so a 50-character name shows as exactly 40. A null thread throws inside the try
	 * and gives "".
	 */
	public static String getUIThreadName(FThread fThread){
		try {
			String name = fThread.getName();
			
			if (!StringUtil.isValid(name)){
				return "";
			}
			name = name.trim();
			if (name.length() <= 40){
				return name;
			}
			return name.substring(0, 37) + "...";
		}catch(Exception e){
			s_logger.error("Failed to compute getUIThreadName() for the thread, because: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	/**
	 * Feeds the current frame into getUIMethodName, turning any failure into "".
	 */
	public static String getUICurrentMethodName(FThread thread){
		try {
			String currentMethodName = getCurrentMethodName(thread);
			return getUIMethodName(currentMethodName);
		}catch(Exception e){
			s_logger.error("Failed to compute getUICurrentMethodName() for the thread, because: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	/**
	 * Same as above for the frame tied to the first waiting lock.
	 */
	public static String getUIBlockingMethodName(FThread thread){
		try {
			String blockingMethodName = getBlockingMethodName(thread);
			return getUIMethodName(blockingMethodName);
		}catch(Exception e){
			s_logger.error("Failed to compute getUIBlockingMethodName() for the thread, because: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	//--------------------------------------------------------------------------
	//----THIS SECTION IS FOR FINDING THE LINE NUMBER IN GIVEN STACK LINE ------
	//--------------------------------------------------------------------------
	public static String  COLON = ":";
	public static int COLON_LEN = COLON.length();
	
	public static String  START_BRACKET = "(";
	public static int START_BRACKET_LEN = START_BRACKET.length();
	
	public static String  END_BRACKET = ")";
	public static int END_BRACKET_LEN = END_BRACKET.length();
	/**
	 * Frames containing either form are skipped by getBlockingMethodName when it looks for the
	 * waiting caller. The leading space lets "\tat java.x" match through the "at java." text.
	 */
	public static final String JAVA_PACKAGE_1 = " java.";
	public static final String JAVA_PACKAGE_2 = " java/";
	
	
	/**
	 * ParserUtil.plough takes the text after a colon and before ")"; if that does not parse as an
	 * integer, it is cut again at "(" and tested once more. Any failure, including a second
	 * non-number, gives null, and the number is returned as text.
	 */
	public static String getLineNumber(String currentMethodName){
		try {
			String stringValue = ParserUtil.plough(currentMethodName, COLON, COLON_LEN, END_BRACKET);
			if (stringValue == null){
				return null;
			}
			try{
				Integer.valueOf(stringValue);
			}catch(NumberFormatException nfe){
				stringValue = ParserUtil.ploughFromStart(stringValue, START_BRACKET);
				Integer.valueOf(stringValue); //to test whether it is a number or not
			}
			
			return stringValue;
		}catch(Exception e){
			return null;
		}
	}
	//--------------------------------------------------------------------------
	//------------------ SECTION ENDS HERE  ------------------------------
	//--------------------------------------------------------------------------
	public static String getCurrentMethodName(FThread thread){
		// Needs at least two stack lines; a single line gives null. Forced-format threads read "-
		// " lines. Other threads take the first line getMethodName accepts, so a state line such
		// as "java.lang.Thread.State: RUNNABLE", which matches none of its patterns, is passed
		// over.
		try {
			if (thread == null) return null;
			
			StackTrace stackTrace = thread.getStackTrace();
			if (stackTrace == null){
				return null;
			}
			
			List<String> stackLines = stackTrace.getStackLines();
			if (stackLines == null || stackLines.isEmpty()){
				return null;
			}
			
			if (stackLines.size() <= 1){
				return null;
			}
			
			if (thread.isForcedFormatted()){
				return getCurrentMethodNameForcedFormat(stackLines);
			}
			
			for (String stackLine: stackLines){																																																		
				String method = ThreadUtil.getMethodName(stackLine, Boolean.FALSE); 
				if (StringUtil.isValid(method)){
					return method;
				}
			}
			
			return null;
		}catch(Exception e){
			s_logger.error("Failed to compute getCurrentMethodName() for the thread: " + thread + ", because: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Returns the first "- " entry that getMethodName extracts in forced mode, or null if none.
	 */
	private static String getCurrentMethodNameForcedFormat(List<String> stackLines) {
		try{
			for (String stackLine: stackLines){																																																		
				String method = ThreadUtil.getMethodName(stackLine, Boolean.TRUE); 
				if (StringUtil.isValid(method)){
					return method;
				}
			}	
			return null;
		}catch(Exception e){
			s_logger.error("Failed to compute getCurrentMethodNameForcedFormat() for the thread, because: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Uses only the first waiting lock, and the first line containing its id decides the result.
	 * For a BLOCKED thread it returns the line just before that one, or null if the lock line
	 * comes first. For other states it returns the next non-blank line that is not in a java
	 * package. For example, with lines [java frame, lock line, java frame, app.Worker.run frame],
	 * the result is the app.Worker.run frame.
	 */
	public static String getBlockingMethodName(FThread thread){
		try {
			if (thread == null) return null;
			
			StackTrace stackTrace = thread.getStackTrace();
			if (stackTrace == null){
				return null;
			}
			
			
			if (thread.getWaitingLocks() == null || thread.getWaitingLocks().size() == 0){
				return null;
			}
			
			Lock lock = thread.getWaitingLocks().get(0);
			
			String prevLine = null;
			String stackLine = null;
			boolean scanForWaitingMethod = Boolean.FALSE;
			for (Iterator<String> iterator =  stackTrace.getStackLines().iterator(); iterator.hasNext(); ){
				// A blank line also becomes prevLine, because the shift happens before the
				// validity check.
				prevLine = stackLine;
				stackLine = iterator.next();
				if (!StringUtil.isValid(stackLine)){
					continue;
				}
				if (scanForWaitingMethod){
					if (stackLine.contains(JAVA_PACKAGE_1) || stackLine.contains(JAVA_PACKAGE_2)){
			        	continue;
			        }
					return stackLine;
				}else {					
					if (stackLine.contains(lock.getLockId())){
						if (thread.getState() == ThreadState.BLOCKED){
							return prevLine;
						}else{
							scanForWaitingMethod = Boolean.TRUE;
						}
					}
				}
			}																																																														
			
			return null;
		}catch(Exception e){
			s_logger.error("Failed to compute getCurrentMethodName() for the thread: " + thread + ", because: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	
	/**
	 * Native means the current frame text contains "Native Method", as in
	 * "java.lang.Thread.sleep(Native Method)".
	 */
	public static boolean isNativeMethod(FThread thread){
		String methodName = getCurrentMethodName(thread);
		return isNativeMethod(methodName);
	}
	
	/**
	 * The lower-cased current class name is tested with contains against a lower-case qualified
	 * name. Any exception, including a null class name, gives false. The next two methods follow
	 * the same pattern.
	 */
	public static boolean isSecureRandomThread(FThread thread){
		try {
			return (thread == null) ? Boolean.FALSE : thread.getCurrentClassName().toLowerCase().contains("java.security.securerandom");
		}catch(Exception e){
			return Boolean.FALSE;
		}
	}
	

	public static boolean isClassLoaderThread(FThread thread){
		try {
			return (thread == null) ? Boolean.FALSE : thread.getCurrentClassName().toLowerCase().contains("java.lang.classloader");
		}catch(Exception e){
			return Boolean.FALSE;
		}
	}
	
	public static boolean isHashTableThread(FThread thread){
		try {
			return (thread == null) ? Boolean.FALSE : thread.getCurrentClassName().toLowerCase().contains("java.util.hashtable");
		}catch(Exception e){
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Only stacks longer than 20 lines qualify. After that, any one of three signs is enough: a
	 * socket read frame, a sun.nio.ch class, or CallOriginFinder.isBackendOrigin.
	 */
	public static boolean isBackendWaitingThread(FThread thread){
		try {
			if (!isApproximateBackendStackTraceLength(thread)){
				return Boolean.FALSE;
			}
			if (isSocketReadThread(thread) || isSunNIOClass(thread) || CallOriginFinder.isBackendOrigin(thread)){
				return Boolean.TRUE;
			}
		}catch(Exception e){
			//ignore
		}
		return Boolean.FALSE;
	}
	
	private static boolean isApproximateBackendStackTraceLength(FThread thread){
		try {
			StackTrace st = thread.getStackTrace();
			if (st == null || st.getStackLines() == null){
				return Boolean.FALSE;
			}
			// Over 20 means at least 21 lines; a stack of exactly 20 is not approximate backend
			// length.
			if (st.getStackLines().size() > 20){
				return Boolean.TRUE;
			}
		}catch(Exception e){
			//Ignore
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Any class within sun.nio.ch counts except EPollArrayWrapper, which is compared
	 * case-insensitively. A null class name throws and gives false.
	 */
	public static boolean isSunNIOClass(FThread thread){
		try {
			String className = getCurrentClassName(thread);
			if (className.contains("sun.nio.ch")){
				if (className.equalsIgnoreCase("sun.nio.ch.EPollArrayWrapper")){
					return Boolean.FALSE;
				}
				return Boolean.TRUE;
			}
		}catch(Exception e){
			//Ignore
		}
		return Boolean.FALSE;
	}

	public static boolean isSocketReadThread(FThread thread){
		try {
			String methodName = getCurrentMethodName(thread);
			return isSocketReadThread(methodName);		
		}catch(Exception e){
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Only the method part is tested; for a frame cut to "socketRead0", the lower-case
	 * "socketread0" contains "socketread". A null name or any exception gives false.
	 */
	public static boolean isSocketReadThread(String  methodName){
		try {
			return (methodName == null) ? Boolean.FALSE : getMethodNameOnly(methodName).toLowerCase().contains("socketread");
		}catch(Exception e){
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Matches "read0" anywhere in the lower-cased method part, so any method whose name ends that
	 * way counts.
	 */
	public static boolean isRead0Thread(String  methodName){
		try {
			return (methodName == null) ? Boolean.FALSE : getMethodNameOnly(methodName).toLowerCase().contains("read0");
		}catch(Exception e){
			return Boolean.FALSE;
		}
	}
	
	public static boolean isNativeMethod(String  methodName){
		if (methodName == null){
			return Boolean.FALSE;
		}
		return (methodName.indexOf("Native Method") > -1);
	}
	
	
	/**
	 * The name is searched for "rmi" anywhere, ignoring case; a null thread or name is logged and
	 * gives false.
	 */
	public static boolean isRMIThread(FThread thread){
		try {
			return (thread.getName().toLowerCase().contains("rmi"));
		}catch(Exception e){
			s_logger.error("Failed to compute isRMIThread: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	public static boolean isRMIThread(List<FThread> threads){
		try {
			if (threads == null || threads.size() == 0){
				return Boolean.FALSE;
			}
			for (FThread thread: threads){
				if  (isRMIThread(thread)){
					return Boolean.TRUE;
				}
			}
		}catch(Exception e){
			s_logger.error("Failed to compute isRMIThread: " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Walks forward through the dots before "(" and returns the part after the last such dot with
	 * "()" added. "java.lang.Thread.sleep(Native Method)" gives "sleep()", matching the
	 * misleadingMethods keys. A name without "(" comes back unchanged. If the first dot comes
	 * after "(", substring throws and the input is returned.
	 */
	public static String trimmedMethodName(String methodName){
		if (!StringUtil.isValid(methodName)){
			return "";
		}
		try {
			int endIndex = methodName.indexOf(BRACE);
			if (endIndex == -1){
				return methodName;
			}
			int beginIndex = methodName.indexOf(".");
			while (true){
				if (beginIndex >= endIndex){
					break;
				}
				// Pre-incrementing moves the search past the current dot, and on the final break
				// beginIndex is left one past the last dot.
				int newBeginIndex = methodName.indexOf(".", ++beginIndex);
				if (newBeginIndex == -1){
					break;
				}
				if (newBeginIndex > endIndex){
					break;
				}
				beginIndex = newBeginIndex;
			}
			return methodName.substring(beginIndex, endIndex) + "()";
		}catch(Exception e){
			s_logger.error("Failed to trim method name: " + methodName + ", because: " + ExceptionUtil.getDetails(e));
			return methodName;
		}
	}
	
	/**
	 * True only for two or more lines; a null thread, trace or line list throws and gives false.
	 */
	public static boolean doesThreadHasMoreThan1LineOfStacktrace(FThread fThread){
		try {
			return fThread.getStackTrace().getStackLines().size() > 1;
		}catch (Exception e){
			return Boolean.FALSE;
		}
	}
	
	/**
	 * A verdict already stored on the thread is returned without recomputing. Otherwise the checks
	 * run in order: a native frame in one of three named socket or poll classes, then the class
	 * test, then the exact class-method table, then generic name patterns. Each outcome is stored
	 * through setIsMisleadingRunnableThread, and its result is returned. A null class name stores
	 * false.
	 */
	public static Boolean isMisleadingRunnableThread(FThread thread) {
		try {
			if (thread == null) {
				return Boolean.FALSE;
			}

			if (thread.isMisleadingRunnableThread() != null) {
				return thread.isMisleadingRunnableThread();
			}

			String className = thread.getCurrentClassName();
			if (className == null) {
				return thread.setIsMisleadingRunnableThread(Boolean.FALSE);
			}

			className = className.trim();
			boolean isNativeMethod = isNativeMethod(thread);

			if (isNativeMethod && (className.equals("sun.nio.ch.EPollArrayWrapper") || className.equals("sun.nio.ch.ServerSocketChannelImpl") || className.equals("jrockit.net.SocketNativeIO"))) {
				return thread.setIsMisleadingRunnableThread(Boolean.TRUE);
			}

			if (isMisLeadingRunnableClass(className)) {
				return thread.setIsMisleadingRunnableThread(Boolean.TRUE);
			}

			if (isMisLeadingRunnableMethod(className, thread)){
				return thread.setIsMisleadingRunnableThread(Boolean.TRUE);
			}


			//Next, look for generic patterns
			if (isMisLeadingRunnableMethodRegexFiltering(className, thread)){
				return thread.setIsMisleadingRunnableThread(Boolean.TRUE);
			}

		} catch (Exception e) {
			s_logger.error("Error to figure out isMisleadingRunnableThread: " + (thread != null ? thread.toVerboseString() : "") + ExceptionUtil.getDetails(e));
		}
		return thread.setIsMisleadingRunnableThread(Boolean.FALSE);
	}

	/**
	 * True when the trimmed, lower-cased method contains "wait", "poll" or "accept0" anywhere,
	 * such as "epollWait()". A missing current method trims to "" and gives false.
	 */
	public static boolean isMisLeadingRunnableMethodRegexFiltering(String className, FThread thread){
		String methodName = trimmedMethodName(thread.getCurrentMethodName());
		methodName = methodName.toLowerCase();
		if (methodName.contains("wait") || methodName.contains("poll") || methodName.contains("accept0")){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	/**
	 * The static block that fills this map comes after this declaration, so the map already exists
	 * when initializeMisleadingMethods runs. Placing that block above this line would make the
	 * puts hit a null field.
	 */
	public static Map<String, Boolean> misleadingMethods = new HashMap<>();
	static {
		initializeMisleadingMethods();
	}
	/**
	 * Class verdicts are cached here for the process lifetime, including false results from failed
	 * loads, so each name is worked out only once unless two callers race on it. The synchronized
	 * wrapper keeps concurrent get and put calls from corrupting the map.
	 */
	public static Map<String, Boolean> misLeadingRunnableClasses = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Keys are "class-method()": class "java.lang.Thread" with frame
	 * "java.lang.Thread.sleep(Native Method)" builds "java.lang.Thread-sleep()", which is true.
	 * Keys not in the table give false.
	 */
	public static boolean isMisLeadingRunnableMethod(String className, FThread thread){
		String methodName = trimmedMethodName(thread.getCurrentMethodName());
		String key = className + "-" + methodName;
		Boolean value = misleadingMethods.get(key);
		if (value != null){
			return value;
		}
		return Boolean.FALSE;
	}


	private static void initializeMisleadingMethods() {
		misleadingMethods.put("java.lang.Thread-sleep()", Boolean.TRUE);
		misleadingMethods.put("java.lang.Object-wait()", Boolean.TRUE);
		misleadingMethods.put("sun.misc.Unsafe-park()", Boolean.TRUE);
		misleadingMethods.put("java.lang.UNIXProcess-waitForProcessExit()", Boolean.TRUE);
		misleadingMethods.put("sun.nio.ch.EPoll-epollWait()", Boolean.TRUE);
		misleadingMethods.put("java.lang.ref.Reference-waitForReferencePendingList()", Boolean.TRUE);
		misleadingMethods.put("sun.nio.ch.PollArrayWrapper-poll0()", Boolean.TRUE);
		misleadingMethods.put("sun.nio.ch.NioSocketImpl-accept()", Boolean.TRUE);
		misleadingMethods.put("sun.nio.ch.Net-accept()", Boolean.TRUE);
		misleadingMethods.put("sun.nio.ch.SocketDispatcher-read0()", Boolean.TRUE);
		misleadingMethods.put("sun.nio.ch.FileDispatcherImpl-read0()", Boolean.TRUE);
	}
	
	/**
	 * Five named classes are true without loading. Any other name is loaded and is true when it is
	 * an InputStream, OutputStream or SocketOptions subtype. Load failures are logged and stored
	 * as false.
	 */
	public static boolean isMisLeadingRunnableClass(String className) {
		Boolean isMisLeading = misLeadingRunnableClasses.get(className);

		if (isMisLeading != null) {
			return isMisLeading;
		}


		try {
			if (className.equals("java.net.PlainDatagramSocketImpl") || 
				className.equals("org.apache.tomcat.jni.Socket") ||
				className.equals("org.apache.tomcat.jni.Poll") ||
				className.equals("jrockit.ext.epoll.EPoll") ||
				className.equals("java.net.SocketInputStream")
				){
				
				isMisLeading = Boolean.TRUE;
				
			}else {
			
				// forName loads the named class without initializing it, so none of its static
				// initializers run. Names that are not on the classpath fail, and Throwable is
				// caught because loading can raise Errors as well as Exceptions.
				Class actualClass = Class.forName(className, false, ThreadUtil.class.getClassLoader());
				isMisLeading = InputStream.class.isAssignableFrom(actualClass) || OutputStream.class.isAssignableFrom(actualClass)
						|| SocketOptions.class.isAssignableFrom(actualClass);
			}
			
		} catch (Throwable e) {
			s_logger.error("Error in figuring out isMisLeadingRunnableClass: " + className + ", because: " + ExceptionUtil.getBriefDetails(e));
			isMisLeading = Boolean.FALSE;
		}

		misLeadingRunnableClasses.put(className, isMisLeading);
		return isMisLeading;
	}
	
	/** *Note that there can be more than one blocking root node */
	public static List<Node<FThread>> getBlockedThreadRootNodes(List<Node<FThread>> transitiveLocks, FThread  thisThread){
		if (transitiveLocks == null || transitiveLocks.size() == 0){
			return null;
		}
		List<Node<FThread>> blockingRootNodes = new ArrayList<Node<FThread>>();
		for (Node<FThread> node: transitiveLocks){
			DepthFirstTraverser<FThread> traverser = new DepthFirstTraverser<FThread>();
			List<FThread> threads = traverser.traverse(node);
			if (threads.contains(thisThread)){
				blockingRootNodes.add(node);
			}
		}		
		return blockingRootNodes;
	}	
	
	/**
	 * A stored verdict is reused. A missing or empty trace is a JVM thread. A single line counts
	 * if it is a state line or a lock-synchronized line. With two or more lines, a state line
	 * followed by "no stack", "None" or "No compile task" counts. Exactly three lines (state,
	 * lock, "None") or four (state, blank, lock, "None") also count. Every other shape is stored
	 * as false.
	 */
	public static boolean isJVMThread(FThread thread){
		try {
			if (thread == null){
				return Boolean.FALSE;
			}
			
			if (thread.isJVMThread() != null){
				return thread.isJVMThread();
			}
			
			if (thread.getStackTrace() == null || thread.getStackTrace().size() == 0){
				return thread.setIsJVMThread(Boolean.TRUE);
			}
			List<String> stackLines = thread.getStackTrace().getStackLines();
			
			if (thread.getStackTrace().size() == 1){
				if (stackLines.get(0).contains("java.lang.Thread.State")){
					return thread.setIsJVMThread(Boolean.TRUE);
				}
				if (ParserUtil.isLockSynchronized(stackLines.get(0))){
					return thread.setIsJVMThread(Boolean.TRUE);
				}
				
				return thread.setIsJVMThread(Boolean.FALSE);
			}
			
			if (thread.getStackTrace().size() >= 2){
				if (stackLines.get(0).contains("java.lang.Thread.State") &&
						(stackLines.get(1).contains("no stack") || stackLines.get(1).contains("None") || stackLines.get(1).contains("No compile task"))){
					return thread.setIsJVMThread(Boolean.TRUE);
				}
			}
			
			if (thread.getStackTrace().size() == 3){
				Boolean isJVMThread =  stackLines.get(0).contains("java.lang.Thread.State") &&
						ParserUtil.isLockSynchronized(stackLines.get(1)) &&
						stackLines.get(2).contains("None");	
				return thread.setIsJVMThread(isJVMThread);
			}
			
			if (thread.getStackTrace().size() == 4){
				Boolean isJVMThread =  stackLines.get(0).contains("java.lang.Thread.State") &&
						StringUtil.isEmptyLine(stackLines.get(1)) &&
						ParserUtil.isLockSynchronized(stackLines.get(2)) &&
						stackLines.get(3).contains("None");	
				return thread.setIsJVMThread(isJVMThread);
			}
		}catch(Exception e){
			s_logger.error("Failed to detect isJVMThread: " + thread.getStackTrace() + ", " + ExceptionUtil.getDetails(e));
		}
		return thread.setIsJVMThread(Boolean.FALSE);
	}
	
	/**
	 * Linear scan that returns the first thread whose uniqueId equals the given id; threads with a
	 * null id are passed over.
	 */
	public static FThread findThread(ThreadDump threadDump, String uniqueId){
		if (threadDump == null || uniqueId == null){
			return null;
		}
		List<FThread> threads = threadDump.getThreads();
		for (FThread thread: threads){
			if (thread.uniqueId() !=null && thread.uniqueId().equals(uniqueId)){
				return thread;
			}
		}
		return null;
	}
	
	/**
	 * The first count is the traverser's total minus one, so the root itself is not counted; a
	 * reported total of 4 gives 3. The second count is passed through as the traverser reports it.
	 */
	public static Pair<Integer,Integer> nodeCount(Node node){
    	DepthFirstTraverser<FThread> traverser = new DepthFirstTraverser<FThread>();
    	traverser.nodeCount(node);
    	int totalNodeCount = traverser.getTotalNodeCount() - 1; //reducing one because of the root node - to compensate the root node.
    	int graphNodeCount = traverser.getGraphNodeCount();
    	return new Pair<Integer, Integer>(totalNodeCount, graphNodeCount);
    }
	
	//This method just returns the first node
	public static FThread firstBlockedThread(Node<FThread> node){
    	// Null when the traverser finds no child node.
    	DepthFirstTraverser<FThread> traverser = new DepthFirstTraverser<FThread>();
    	Node<FThread> firstChildNode = traverser.firstChildNode(node);
    	return (firstChildNode != null) ? firstChildNode.getEntity() : null;
	}
	
	/**
	 * True as soon as any root's contains accepts the thread; a null list or any exception gives
	 * false.
	 */
	public static boolean isPresentInTransitiveBlockGraph(List<Node<FThread>> transitiveLocks, FThread aThread){
		try {
			if (transitiveLocks == null){
				return Boolean.FALSE;
			}
			for (Node<FThread> transitiveLockNode: transitiveLocks){
				if (transitiveLockNode.contains(aThread)){
					return Boolean.TRUE;
				}
			}
		}catch(Exception e){
			s_logger.error("Failed to check Thread is present in the Transitive Graph: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Only stacks that LengthyStackTraceAnalyzer rates MORE_THAN_FOUR_HUNDRED go on to
	 * isRecursion, so a shorter stack is never deep recursion however repetitive it is.
	 */
	public static boolean isDeepRecursion(FThread thread) {
		try {
			//first check if stack size is 400+
			StackSize ss = LengthyStackTraceAnalyzer.computeStackSize(thread);
			if (ss != StackSize.MORE_THAN_FOUR_HUNDRED) {
				return false;
			}

			return isRecursion(thread);
		} catch (Exception e) {
			s_logger.error("Failed in isDeepRecursion: " + ExceptionUtil.getDetails(e));
		}
		return false;
	}

	/**
	 * Looks only at the last stack line. A thread without a stack (no trace, or a JSON dump's empty line list) gives false.
	 */
	public static boolean isVirtualThread(StackTrace stackTrace) {
		try {
			// Size is checked before indexing, so the last index below is at least 0.
			if (stackTrace == null || stackTrace.size() == 0) {
				return Boolean.FALSE;
			}

			int lastLineNumber = stackTrace.getStackLines().size() - 1;
			String lastLine = stackTrace.getStackLines().get(lastLineNumber);

			if (lastLine.contains("java.lang.VirtualThread.run")) {
				return Boolean.TRUE;
			}

		} catch (Exception e) {
			s_logger.error("Failed in isVirtualThread: " + ExceptionUtil.getDetails(e));
		}

		return Boolean.FALSE;
	}


	/**
	 * Public and non-final, so it is read afresh on every isRecursion call.
	 */
	public static int RECURSION_COUNT_THRESHOLD = 60;
	/**
	 * There are two tests. The first counts lines equal to the line just before them: the 61st
	 * identical consecutive line brings repetitionCount to 60 and returns true at once. The second
	 * counts lines already seen anywhere earlier and is true when they make up at least 80% of the
	 * stack. A 500-line stack made of a 10-frame cycle has 490 repeats, which is 98%.
	 */
	public static boolean isRecursion(FThread thread){
		try {
			Set<String> previousMethods = new HashSet<>();
			int totalLines = 0;
			int recursiveLines = 0;
			int repetitionCount = 0;

			String previousMethod = null;

			for (String stackFrame : thread.getStackTrace().getStackLines()) {
				totalLines++;

				// Track consecutive repetitions
				if (previousMethod != null && stackFrame.equals(previousMethod)) {
					repetitionCount++;
					if (repetitionCount >= RECURSION_COUNT_THRESHOLD) {
						return true;
					}
				} else {
					repetitionCount = 0;
				}

				// Track total recursive occurrences
				if (previousMethods.contains(stackFrame)) {
					recursiveLines++;
				}
				previousMethods.add(stackFrame);
				previousMethod = stackFrame;
			}

			// An empty stack gives 0.0/0 = NaN, which fails the comparison and returns false
			// without throwing.
			double recursionPercentage = (double) recursiveLines / totalLines;
			if (recursionPercentage >= 0.80) {
				return true;
			}

			return false;
		} catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
}
