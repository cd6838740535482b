/*
 * Parses thread headers that report per-thread cpu and elapsed times, recognised by containing
 * both "cpu=" and "elapsed=". parseFirstLine reads name, priorities, cpu and elapsed time,
 * allocated memory, defined classes, ids, daemon flag and state through ParserUtil.readValue. Each
 * numeric field has a helper that logs a malformed value and leaves the field unset. It may then
 * consume up to two more lines: a "socks " line and, right after it, a "tid=" line whose ids and
 * state replace the header's. A "Monitors:" line aborts processing of the thread.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ValueBytes;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadLineParser4 extends BaseFastThreadParser {

    private static final Logger s_logger = LogManager.getLogger(ThreadLineParser4.class);

    public static final String OS_PRIO = "os_prio";
	public static final String ELAPSED_TIME = "elapsed";
	public static final String CPU = "cpu";
	public static final String ALLOCATED = "allocated";
	public static final String DEFINED_CLASSES = "defined_classes";

	public static boolean isTopLine(String currentLine) {
		return (currentLine.contains("cpu=") && currentLine.contains("elapsed=")) ? true : false;
	}
	
	public boolean isFirstLine(String currentLine) {
		return isTopLine(currentLine);
	}

	@Override
	protected FThread parseFirstLine(String currentLine, PeekingIterator<String> iterator) {
		FThread thread = new FThread();
		
		try {
			thread.setName(ParserUtil.parseThreadName(currentLine));

			//Priority
			String priority = ParserUtil.readValue(currentLine, "prio");
			thread.setPriority(priority);
			setOSpriority(thread, currentLine);

			//cpu time
			setCpuTime(thread, currentLine);
			setElapsedTime(thread, currentLine);
			setAllocatedMem(thread, currentLine);
			setDefinedClasses(thread, currentLine);
			
			// These ids and the state below may be overwritten by the look-ahead line.
			thread.setThreadId(ParserUtil.readValue(currentLine, "tid"));
			thread.setNativeId(ParserUtil.readValue(currentLine, "nid"));

			thread.setDaemon(ParserUtil.parseIsDaemon(currentLine));
			
			thread.setState(ThreadState.fromString(currentLine));
			
			// Peeking leaves a non-matching line in the iterator for stack parsing. Only a line
			// containing "socks " is consumed, and without one no further look-ahead happens.
			if(iterator.hasNext()) {
				currentLine = iterator.peek();
				if(currentLine.indexOf("socks ") != -1) {
					iterator.next();
				} else {
					//not a socks, go back
					return thread;
				}
			} else {
				//nothing left return
				return thread;
			}
			
			//look ahead for more information
			if(iterator.hasNext()) {
				currentLine = iterator.peek();
				// The line after the socks line is consumed only when it contains "tid=";
				// otherwise it stays in the iterator.
				int tIdIndex = currentLine.indexOf("tid=");
				if(tIdIndex != -1) {
					currentLine = iterator.next(); //it is valid line, consume this line
					
	                //2. java.awt.EventQueue prio=1 tid=0x0fd9d400 nid=0x5c in Object.wait() [0x119af000]

					thread.setThreadId(ParserUtil.readValue(currentLine, "tid"));
					thread.setNativeId(ParserUtil.readValue(currentLine, "nid"));
					thread.setState(ThreadState.fromString(currentLine));
				} else {
					//not a valid thread information
					return thread;
				}
			}
		} catch(Exception e) {
			// After a failure the thread keeps whatever fields were set before it and is still
			// returned.
			s_logger.error("Failed to parserFirstLine: " + currentLine 
					+ ", because: " + ExceptionUtil.getDetails(e));
		}
		
		return thread;
	}
	
	/**
	 * A missing or invalid value returns early. A non-integer throws NumberFormatException, which
	 * is logged briefly, and the priority stays unset.
	 */
	public static void setOSpriority(FThread thread, String currentLine) {
		try {
			String osPriority = ParserUtil.readValue(currentLine, OS_PRIO);
			if(!StringUtil.isValid(osPriority)) {
				return;
			}
			thread.setOsPriority(Integer.parseInt(osPriority));
		} catch(Exception e) {
			s_logger.error("Failed to retrieve " + OS_PRIO + ", because of: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	private void setDefinedClasses(FThread thread, String currentLine) {
		try {
			String definedClasses = ParserUtil.readValue(currentLine, DEFINED_CLASSES);
			if(!StringUtil.isValid(definedClasses)) {
				return;
			}
			thread.setDefinedClasses(Integer.parseInt(definedClasses));
		} catch(Exception e) {
			s_logger.error("Failed to retrieve " + DEFINED_CLASSES + ", because of: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	private void setAllocatedMem(FThread thread, String currentLine) {
		try {
			String allocated = ParserUtil.readValue(currentLine, ALLOCATED);
			if(!StringUtil.isValid(allocated)) {
				return;
			}
			
			// When extractValueBytes yields a value with its unit, that unit is converted to KB.
			// When it returns null, the raw string is converted as plain bytes.
			ValueBytes vb = BytesFormatter.extractValueBytes(allocated);
			float size =  vb != null ? BytesFormatter.convertToKB(vb.getValue(), vb.getFormat()) 
					: BytesFormatter.convertToKB(allocated, BytesFormatter.Format.b);
			
			thread.setAllocatedMem(size);
		} catch(Exception e) {
			s_logger.error("Failed to retrieve " + ALLOCATED + ", because of: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	public static void setElapsedTime(FThread thread, String currentLine) {
		try {
			String elapsedTime = ParserUtil.readValue(currentLine, ELAPSED_TIME);
			if(!StringUtil.isValid(elapsedTime)) {
				return;
			}
			//handle: elapsed=1257.407407s
			int sIndex = elapsedTime.indexOf("s");
			if(sIndex != -1) {
				elapsedTime = elapsedTime.substring(0, sIndex);
			}
			
			thread.setElapsedTime(Double.parseDouble(elapsedTime));
		} catch(Exception e) {
			s_logger.error("Failed to retrieve " + ELAPSED_TIME + ", because of: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	public static void setCpuTime(FThread thread, String currentLine) {
		try {
			String cpuTime = ParserUtil.readValue(currentLine, CPU);
			if(!StringUtil.isValid(cpuTime)) {
				return;
			}
			//handle: cpu=1257.407407ms
			
			int msIndex = cpuTime.indexOf("ms");
			if(msIndex != -1) {
				cpuTime = cpuTime.substring(0, msIndex);
			}
			
			thread.setCpuTime(Double.parseDouble(cpuTime));
		} catch(Exception e) {
			s_logger.error("Failed to retrieve " + CPU + ", because of: " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	public boolean abortProcessingThread(String currentLine) {
		// A null line never aborts.
		if(currentLine != null && currentLine.contains("Monitors:")) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
}
