/*
 * Derives problem counts and problem tags from the GC, thread-dump and heap analysis JSON and
 * records them as "KEY=value" lines in an incident's notes file. The public write methods parse
 * the first dump line or the heap JSON with Gson, count the problems, and pass the results to
 * writeProblemReasonsToNotes and writeErrorCountToNotes. These helpers resolve the notes path from
 * the storage folder and write through StoreMan. GC and thread-dump lines are appended, while the
 * heap count is rewritten in place so each notes file keeps one heap line.
 */
package com.renvalor.ycrash.util;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.framework.mock.MockHttpServletRequest;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCFinServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.discard.DiscardSettings;
import com.renvalor.ycrash.orchestrator.CalendarIncidentBuilder;
import com.renvalor.ycrash.parser.NotesParser.ErrorType;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotesUtil {
	private static final Logger s_logger = LogManager.getLogger(NotesUtil.class);

	/**
	 * Only the first line of dumpLines is parsed, as one JSON document. Problem and fatal tags go
	 * into one set, so a tag present in both lists is written once. The reasons line is written
	 * before the count line, and the count is written even when it is 0.
	 */
	public static void writeGCErrorCount(StoreMan storeMan, List<String> dumpLines, StringBuilder storageFolder) {
		try {
			if(dumpLines == null || dumpLines.isEmpty()) {
				return ;
			}
			String firstLine = dumpLines.get(0);
			GCEasyJSONResponse gcResponse= new Gson().fromJson(firstLine, GCEasyJSONResponse.class);
			int errorCount = gcResponse.getProblem() !=null ? gcResponse.getProblem().size() : 0;
			Set<String> reasons = new HashSet<>();
			if(gcResponse.getProblemTags()!=null) {
				reasons.addAll(gcResponse.getProblemTags());
			}
			if(gcResponse.getFatalTags()!=null) {
				reasons.addAll(gcResponse.getFatalTags());
			}			
			writeProblemReasonsToNotes(storeMan, ErrorType.GC_PROBLEM_REASONS, reasons, storageFolder);
			writeErrorCountToNotes(storeMan, ErrorType.GC_ERROR, errorCount, storageFolder);
		} catch (Exception e) {
			s_logger.error("Failed to write gcError in notes.txt: " + ExceptionUtil.getDetails(e));		
		}
	}
	
	/**
	 * The thread-dump tags are filtered through the discard settings loaded from the request, so
	 * hidden problems do not appear in the reasons line. The count from
	 * computeTDResponseErrorCount is not filtered.
	 */
	public static void writeTDErrorCount(StoreMan storeMan, List<String> dumpLines, StringBuilder storageFolder, HttpServletRequest request, String appName) {
		try {
			if(dumpLines == null || dumpLines.isEmpty()) {
				return ;
			}
			String firstLine = dumpLines.get(0);
			FastThreadJSONResponse tdResponse = new Gson().fromJson(firstLine, FastThreadJSONResponse.class);
			int errorCount = computeTDResponseErrorCount(tdResponse);
			DiscardSettings hideRules = DiscardRuleSettings.loadSettings(request);
			Set<String> tdProblemTags = YCFinServlet.getTDProblemTags(tdResponse, hideRules, appName);
			writeProblemReasonsToNotes(storeMan, ErrorType.TD_PROBLEM_REASONS, tdProblemTags, storageFolder);
			writeErrorCountToNotes(storeMan, ErrorType.TD_ERROR, errorCount, storageFolder);
		} catch (Exception e) {
			s_logger.error("Failed to write tdError in notes.txt: " + ExceptionUtil.getDetails(e));		
		}
	}
	
	/**
	 * Produces a single line such as "KEY=a,b," with a trailing comma after each tag. Tag order
	 * follows the set's iteration order, which for a HashSet is not fixed. A null or empty set
	 * writes nothing.
	 */
	private static void writeProblemReasonsToNotes(StoreMan storeMan, ErrorType errorType, Set<String> tags, StringBuilder storageDir) {
		if(tags ==null || tags.isEmpty()) {
			return ;
		}
		String notesFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir, YCrashDataType.NOTES);
		StringBuilder reasons = new StringBuilder();
		reasons.append(errorType.getError()).append("=");
		Stream<String> stream = tags.stream();
		stream.forEach(tag -> reasons.append(tag + ","));
		reasons.append("\n");
		storeMan.createOrAppend(notesFilePath, Arrays.asList(reasons.toString()));
	}
	
	/**
	 * Adds the top-level problem count to the problem counts of each thread-dump report. For
	 * example, 1 top-level problem plus reports with 2 and 0 problems gives 3. Any exception is
	 * logged and the total reached so far is returned.
	 */
	private static int computeTDResponseErrorCount(FastThreadJSONResponse tdResponse) {
		int errorCount = 0;
		try {
			if(tdResponse.getProblem() !=null) {
				errorCount += tdResponse.getProblem().size();
			}
			for(ThreadDumpReport tdReport : tdResponse.getThreadDumpReport()) {
				if(tdReport.getProblem() !=null) {
					errorCount += tdReport.getProblem().size();
				}
			}
		}catch (Exception e) {
			s_logger.error("Failed to compute TD Response problem count: " + ExceptionUtil.getDetails(e));
		}		
		return errorCount; 
	}
	
	/**
	 * Unlike the GC and thread-dump writers, this writes no reasons line. A count of 0 is still
	 * written.
	 */
	public static void writeHeapErrorCount(StoreMan storeMan, String heapJson, StringBuilder storageFolder) {
		try {
			if(!StringUtil.isValid(heapJson)) {
				return ;
			}
			HeapHeroJSONResponse heapResponse= new Gson().fromJson(heapJson, HeapHeroJSONResponse.class);
			int errorCount = computeHeapResponseErrorCount(heapResponse);
			writeErrorCountToNotes(storeMan, ErrorType.HEAP_ERROR, errorCount, storageFolder);
		} catch (Exception e) {
			s_logger.error("Failed to write heapError in notes.txt: " + ExceptionUtil.getDetails(e));		
		}
	}
	
	/**
	 * A zero count writes nothing. Otherwise it builds a mock request carrying the timestamp,
	 * device, app name and API key derived from the real request and the heap metadata. That mock
	 * request lets StoreMan compute the RCA storage directory of the matching incident.
	 */
	public static void writeHeapErrorCount(StoreMan storeMan, int problemsCount,HDMetaData hdMetaData, HttpServletRequest request) {
		try {
			if(problemsCount == 0) {
				return ;
			}
			
			MockHttpServletRequest childRequest = new MockHttpServletRequest();
			String tsRequest=CalendarIncidentBuilder.getTimestamp(request, hdMetaData);
			childRequest.setParameter("ts", tsRequest);
			childRequest.setParameter("de", CalendarIncidentBuilder.getDevice(request));
			childRequest.setParameter("app", StoreMan.appName(request.getParameter("app")));
			childRequest.setParameter("apiKey", YCReceiverServlet.getAPIKey(request));
			String dirPath = storeMan.computeStorageDir(childRequest,Workflow.RCA).toString();
						
			writeErrorCountToNotes(storeMan, ErrorType.HEAP_ERROR, problemsCount, new StringBuilder(dirPath));
		} catch (Exception e) {
			s_logger.error("Failed to write heap problem count in notes.txt: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * The total is the number of top-level problems plus one for each large object that carries a
	 * problem. For example, 2 problems and 3 large objects, one of which has a problem, gives 3.
	 */
	private static int computeHeapResponseErrorCount(HeapHeroJSONResponse heapResponse) {
		int errorCount = 0;
		try {
			errorCount = heapResponse.getProblems() != null ? heapResponse.getProblems().size() : 0;
			List<ObjectType> largeObjects = heapResponse.getLargeObjects();
			if(largeObjects == null) {
				return errorCount;
			}
			for(ObjectType largeObject : largeObjects) {
				errorCount += (largeObject.getProblem() != null ? 1 : 0);
			}
		}catch (Exception e) {			
			s_logger.error("Failed to computeHeapResponseErrorCount(): " + ExceptionUtil.getDetails(e));
		}		
		return errorCount; 
	}

	/**
	 * The line written has the form "KEY=count" and ends with a newline.
	 */
	public static void writeErrorCountToNotes(StoreMan storeMan, ErrorType errorType, int errorCount, StringBuilder storageFolder) {
		String errorString= errorType.getError()+"="+errorCount+"\n";
		
		String notesFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageFolder, YCrashDataType.NOTES);
		
		// Non-heap counts are appended, so repeated calls leave repeated lines.
		if(ErrorType.HEAP_ERROR != errorType) {
			storeMan.createOrAppend(notesFilePath, Arrays.asList(errorString));
			return; 
		}
		
		// Heap error count replaces an existing entry instead of being appended
		List<String> content = storeMan.read(notesFilePath);
		if(content==null) {
			content = new ArrayList<String>();
		}
		// Only the first line containing the heap key is replaced, and the iterator's add inserts
		// the new line at that same position. The whole list is then rewritten with create rather
		// than appended.
		if(isNotesContainsHeapError(content)) {
			for (ListIterator<String> iterator = content.listIterator(); iterator.hasNext();) {
				String note = iterator.next();
				if(note.contains(errorType.getError())) {
					iterator.remove();
					iterator.add(errorString);
					break;
				}
			}
		}else {
			content.add(errorString);
		}
		storeMan.create(notesFilePath, content);
	}
	
	/**
	 * The match is a substring check on each line, not an exact key comparison.
	 */
	private static boolean isNotesContainsHeapError(List<String> notes) {
		if(notes==null) {
			return Boolean.FALSE;
		}
		for(String note: notes) {
			if(note.contains(ErrorType.HEAP_ERROR.getError())) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}	

}
