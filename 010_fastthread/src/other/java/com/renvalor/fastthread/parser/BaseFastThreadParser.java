/*
 * Reads one thread block from a dump: the current line must be a thread header, which becomes a
 * thread added to the dump. Any header lines immediately following are parsed the same way. The
 * remaining lines go to the shared stack-trace parser, attached to the last thread. Subclasses
 * decide what a header looks like and how its fields are read.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseFastThreadParser implements FastThreadParser{

	private static final Logger s_logger = LogManager.getLogger(BaseFastThreadParser.class);
	
    @Override
    public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump) {
    	try {
    		
    		// Returning false without consuming any input lets the caller offer this line to
    		// another parser.
    		if(!isFirstLine(currentLine)) {
    			return Boolean.FALSE;
    		}
			
    		FThread thread = parseFirstLine(currentLine, iterator);
	        threadDump.addThread(thread);           
	        while (iterator.hasNext()) {
	            // Peeking before consuming leaves the first non-header line in the iterator, so
	            // the stack-trace parser still sees it.
	            String nextLine = iterator.peek();
	            if (!isFirstLine(nextLine)) {
	                break;
	            }
	            currentLine = iterator.next();
	            
	            thread = parseFirstLine(currentLine, iterator);
	            threadDump.addThread(thread);      
	        }
	        
	        // Only the last thread parsed gets stack frames; earlier consecutive headers stay in
	        // the dump with none.
	        ParserUtil.parseStacktrace(iterator, thread, this);
	        return Boolean.TRUE;           
		} catch (ArrayIndexOutOfBoundsException aiobe) {
			// A bad index in a subclass's token lookup means the line did not fit the layout. That
			// case returns false without logging, and threads already added stay in the dump.
			return Boolean.FALSE;
		} catch (Exception e) {
			s_logger.error("Failed to parse the string: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
    }
    
    protected abstract FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator);
	
    @Override
	public abstract boolean isFirstLine(String currentLine) ;
	
    @Override
	public boolean isFirstLineLogicImplemented() {
		return Boolean.TRUE;
	}

    @Override
	public boolean abortProcessingThread(String currentLine) {
    	return Boolean.FALSE;
	}
    
    @Override
    public List<TopData> getTopDatas() {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }
}
