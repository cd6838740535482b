/*
 * Counts how often each exact message text occurs: table records are keyed by the metadata's
 * message column, list records by their whole content. If both lists are present, the list count
 * replaces the table count. The map is passed to the table analytics, then every entry whose
 * lower-cased text LogErrorFinder reports as an error pattern is removed. Any exception is logged,
 * and the map built so far is returned, or null.
 */
package io.cyrizo.analyzer;

import com.renvalor.util.ExceptionUtil;

import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;
import io.cyrizo.parser.LogErrorFinder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Counts how often each exact message text occurs in the parsed records of a CyriZo.
 */
public class DuplicateMsgAnalyzer {
	private static final Logger s_logger = LogManager.getLogger(DuplicateMsgAnalyzer.class);

	public static Map<String, Integer> findDuplicateMsgs(CyriZo cyriZo) {
		Map<String, Integer> duplicatesMap = null;
		try {
			List<MultiElementLogLine> tableViewRecords = cyriZo.getTableViewRecords();
			if (tableViewRecords != null) {
				duplicatesMap = findDuplicateMsgs(tableViewRecords, cyriZo.getMetaData().getMessageColumnIndex());
			}
			List<SingleElementLogLine> textViewRecords = cyriZo.getListViewRecords();
			if (textViewRecords != null) {
				// When both record lists are non-null this overwrites the table-view map, so only
				// list content is counted.
				duplicatesMap = findDuplicateMsgs(textViewRecords);
			}
			if (duplicatesMap != null) {
				cyriZo.getTableViewLogAnalytics().setDuplicateMessages(duplicatesMap);
				// The size is captured before filtering so the log can report removals; for
				// example 10 keys with 3 matching an error pattern logs "Eliminated 3".
				int totalRecords = duplicatesMap.size();
				String fileName = cyriZo != null && cyriZo.getMetaData() != null? cyriZo.getMetaData().getLogFileName() : null;
				Iterator<String> iterator = duplicatesMap.keySet().iterator();
				
				  while (iterator.hasNext()) { 
					  // Only the lookup text is lower-cased; the stored key keeps its original
					  // case.
					  String key = iterator.next().toLowerCase(); 
					  if (LogErrorFinder.findErrorPattern(key, null, fileName) != null) {
							  // Removing through the iterator lets entries be dropped while the
							  // key set is being traversed without a
							  // ConcurrentModificationException.
							  iterator.remove(); 
						  } 
				  }				
				 
				  s_logger.info("Eliminated " + (totalRecords - duplicatesMap.size()) + " records as they container exception|error");
				return duplicatesMap;
			}

		} catch (Exception ex) {
			s_logger.error("Failed in findDuplicateMsgs(): " + ExceptionUtil.getDetails(ex));
		}
		return duplicatesMap;
	}
	
	/**
	 * Rows with too few elements for msgIndex are skipped. A row that throws is logged and
	 * skipped, so one bad row does not lose the other rows' counts.
	 */
	private static Map<String, Integer> findDuplicateMsgs(List<MultiElementLogLine> tableViewRecords, int msgIndex) {
		Map<String, Integer> duplicatesMap = new HashMap();
		for (MultiElementLogLine meLogLine: tableViewRecords) {
			try {
				if (meLogLine.getElements().size() > msgIndex) {
					String content = meLogLine.getElements().get(msgIndex).getContent();
					duplicatesMap.put(content, duplicatesMap.getOrDefault(content, 0) + 1);
				}
			} catch (Exception ex) {
				s_logger.error("Failed in findDuplicateMsgs(): " + ExceptionUtil.getDetails(ex));
			}
		}

		return duplicatesMap;
	}
	
	/**
	 * The whole line content is the key, so two lines count as duplicates only if their text is
	 * identical.
	 */
	private static Map<String, Integer> findDuplicateMsgs(List<SingleElementLogLine> textViewRecords) {
		Map<String, Integer> duplicatesMap = new HashMap();
		for (SingleElementLogLine seLogLine: textViewRecords) {
			try {
				String content = seLogLine.getContent();
				duplicatesMap.put(content, duplicatesMap.getOrDefault(content, 0) + 1);
			} catch (Exception ex) {
				s_logger.error("Failed in findDuplicateMsgs(): " + ExceptionUtil.getDetails(ex));
			}
		}

		return duplicatesMap;
	}

}
