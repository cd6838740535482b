/*
 * Collects the redacted forms of log messages that contain personal data. Table records supply
 * their message column and list records their whole content. Each text is passed through every
 * PIIDetective constant's detectRedact in turn, and only texts that change are counted, keyed by
 * their redacted form. The counts are sorted by count descending and then by key, and the top 100
 * are returned in insertion order. Null is returned when there is no message column, the list is
 * null, or the scan throws.
 */
package io.cyrizo.analyzer;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;
import io.cyrizo.piidetective.PIIDetective;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PIIScanner {
	private static final Logger s_logger = LogManager.getLogger(PIIScanner.class);

	public static Map<String, Integer> scan(CyriZo cyriZo)
	{
		Map<String,Integer> result = null;
		try {
			List<MultiElementLogLine> tableViewRecords = cyriZo.getTableViewRecords();
			if (tableViewRecords != null)
			{
				// When table records exist, list records are ignored.
				result = scanTableRecords(cyriZo, tableViewRecords);
			}
			else
			{
				List<SingleElementLogLine> listViewRecords = cyriZo.getListViewRecords();
				result = scanListRecords(cyriZo, listViewRecords);
			}
		}
		catch (Exception ex)
		{
			s_logger.error("Failed in PIIScanner: " + ExceptionUtil.getDetails(ex));
		}
		
		if (result == null) return null;
		
		// The LinkedHashMap keeps the sorted order; the merge function never fires because the
		// keys are already unique.
		return result.entrySet().stream()
				.sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
						.thenComparing(Map.Entry::getKey))
				.limit(100)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
						(oldVal, newVal) -> oldVal,
						LinkedHashMap::new));
	}

	private static Map<String, Integer> scanTableRecords(CyriZo cyriZo,
			List<MultiElementLogLine> tableRecords) {
		int msgColIndex = cyriZo.getMetaData().getMessageColumnIndex();
		// A column index of -1 means no message column is known, so nothing is scanned.
		if (msgColIndex == -1) return null;
		
		Map<String, Integer> result = new HashMap();
		// The counter starts at -1 so the first record has index 0. With <=, records 0 through
		// 2,500,000 are scanned, which is 2,500,001 records.
		int records = -1;
		for (MultiElementLogLine meLogLine: tableRecords)
		{
			try {
				records++;
				if (records <= MAX_RECORDS_SCAN) {
					List<LogLineElement> logLineElements = meLogLine.getElements();
					// Rows shorter than the message column are skipped.
					if (logLineElements.size() <= msgColIndex) continue;
					LogLineElement logLineElement = logLineElements.get(msgColIndex);
					if (logLineElement == null) continue;
					redactPIIData(logLineElement.getContent(), result);
				}
				else break;
			}
			catch (Exception ex)
			{
				s_logger.error("Failed in scanTableRecords: " + ExceptionUtil.getDetails(ex));
			}
		}
		return result;
	}

	private static Map<String, Integer> scanListRecords(CyriZo cyriZo,
			List<SingleElementLogLine> listRecords) {
		if (listRecords == null) return null;
		
		Map<String, Integer> result = new HashMap();
		int records = -1;
		for (SingleElementLogLine seLogLine: listRecords)
		{
			try {
				records++;
				if (records <= MAX_RECORDS_SCAN) {
					redactPIIData(seLogLine.getContent(), result);
				}
				else break;
			}
			catch (Exception ex)
			{
				s_logger.error("Failed in scanListRecords: " + ExceptionUtil.getDetails(ex));
			}
		}
		return result;
	}
	
	public static final int MAX_RECORDS_SCAN = 2500000;

	/**
	 * Each detector receives the previous detector's output, so redactions accumulate in enum
	 * order. Text left unchanged by every detector is not counted. Two messages that differ only
	 * in a detected value and redact to the same text share one entry with a count of 2.
	 */
	public static void redactPIIData(String text, Map<String, Integer> result) {
	    if (!StringUtil.isValid(text)) return;
	    
	    String redactedText = text;
	    for (PIIDetective piiData: PIIDetective.values())
	    {
	    	redactedText = piiData.detectRedact(redactedText);
	    }
	    if (text.equals(redactedText)) return;
	    Integer count = result.get(redactedText);
	    if (count == null) result.put(redactedText, 1);
	    else
	    {
	    	result.put(redactedText, count+1);
	    }
	}
}
