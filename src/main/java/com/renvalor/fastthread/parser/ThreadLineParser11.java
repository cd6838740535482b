/*
 * Parses thread header lines whose fields are tab-separated: name first, thread id second to last,
 * state last. A line counts as a header when its last tab-separated token maps to a known thread
 * state.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser11 extends BaseFastThreadParser {
	
	private static final Logger s_logger = LogManager.getLogger(ThreadLineParser11.class);
	
    @Override
    protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
    	
    	// For example, "worker\t\t42\t\tWAITING" splits into name "worker", id "42" and state
    	// "WAITING". Any tokens between the name and the id are ignored.
    	String[] tokens = currentLine.split("\t\t");
    	
    	FThread thread = new FThread();
        try {
			String name = tokens[0];
			thread.setName(name);
			
			int stateTokenIndex = tokens.length - 1;
			String stateString = tokens[stateTokenIndex];
			thread.setState(ThreadState.fromString(stateString));
			
			// If there is no double tab, there is only one token and this index is -1. The
			// resulting exception is logged, rethrown, and then turned into false by parse.
			int idTokenIndex = tokens.length - 2;
			String threadId = tokens[idTokenIndex];
			thread.setThreadId(threadId);
			
			return thread;
        } catch (Exception e) {        	
        	s_logger.error("Failed to parse the string: " + currentLine + ", because: " + ExceptionUtil.getBriefDetails(e));        	
            throw e;
        }        
    }

    
    @Override
    public boolean isFirstLine(String currentLine) {
    	
    	//“tab” character.
    	String[] tokens = currentLine.split("\t");
    	// A line with no tab gives a single token, so it cannot carry both a state and anything
    	// before it.
    	if(tokens == null || tokens.length < 2) {
    		return Boolean.FALSE;
    	}
    	    	
    	String lastToken = tokens[tokens.length -1];
    	    	
    	ThreadState state = ThreadState.fromString(lastToken);
    	// UNABLE_DETERMINE is the result treated as "not a state", so any other value marks the
    	// line as a header.
    	if(state != ThreadState.UNABLE_DETERMINE) {
    		return Boolean.TRUE;
    	}
        return Boolean.FALSE;
    }    
}
