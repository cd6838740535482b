/*
 * Static helpers for log text: one turns square brackets into spaces, and one collects message
 * text from an analyzed CyriZo up to a record limit. readLogLines reads table-view rows through
 * the message column and list-view records through their content, using one counter across both.
 */
package io.cyrizo.util;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.detective.ColumnDetective;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CyriZoUtil {
	/**
	 * Logs under ColumnDetective's logger name, not this class's.
	 */
	private static final Logger s_logger = LogManager.getLogger(ColumnDetective.class);

	/**
	 * Brackets become spaces and the ends are trimmed, so "[INFO]" gives "INFO" and "a[b]c" gives
	 * "a b c"; text that StringUtil rejects is returned as is.
	 */
	public static String stripBrackets(String text){
		try {
			if(!StringUtil.isValid(text)) {
				return text;
			}
			text = text.replace('[', ' ');
			text = text.replace(']', ' ');
			return text.trim();
		} catch(Exception e) {
			s_logger.error("Failed to Strip the Brackets: " + ExceptionUtil.getDetails(e));
		}
		return text;
	}

	public static List<String> readLogLines(CyriZo cyriZo, int maxRecords) {
		List<String> logLines = new ArrayList<>();
		// Starts at -1 and is pre-incremented, so maxRecords + 1 records are read: maxRecords 2
		// reads three. The counter is shared, so list-view records only get what the table view
		// left.
		int recordCount = -1;

		// Determine which view type is available
		if (cyriZo.getTableViewRecords() != null) {
			// Table view case
			int msgIndex = cyriZo.getMetaData().getMessageColumnIndex();
			// With no message column the method returns empty at once, without reading list-view
			// records.
			if (msgIndex == -1) {
				return logLines;
			}
			for (MultiElementLogLine multiElementLogLine : cyriZo.getTableViewRecords()) {
				if (++recordCount > maxRecords) {
					break;
				}
				extractLogLineContent(logLines, multiElementLogLine, msgIndex);
			}
		}

		if (cyriZo.getListViewRecords() != null) {
			// List view case
			for (SingleElementLogLine singleElementLogLine : cyriZo.getListViewRecords()) {
				if (++recordCount > maxRecords) {
					break;
				}
				if (singleElementLogLine.getContent() != null) {
					logLines.add(singleElementLogLine.getContent());
				}
			}
		}

		return logLines;
	}

	/**
	 * Skips null rows, rows with no element at msgIndex, and null elements; one row can add its
	 * content plus several additional statements.
	 */
	private static void extractLogLineContent(List<String> logLines, MultiElementLogLine meLogLine, int msgIndex) {
		// Validate the log line and its elements
		if (meLogLine == null) {
			return;
		}

		if (meLogLine.getElements().size() <= msgIndex) {
			return;
		}

		LogLineElement logLineElement = meLogLine.getElements().get(msgIndex);
		if (logLineElement == null) {
			return;
		}

		// Add main content if available
		if (logLineElement.getContent() != null) {
			logLines.add(logLineElement.getContent());
		}

		// Add additional statements if available
		if (logLineElement.getAdditionalStatements() != null) {
			logLines.addAll(logLineElement.getAdditionalStatements());
		}
	}
}
