/*
 * Builds the plain-text view: each raw line becomes one SingleElementLogLine with an optional
 * timestamp, error highlighting and error analytics. When delimiter detection finds a timestamp
 * element, each line is first parsed by DynamicDelimiterParser into a temporary
 * MultiElementLogLine only to read its time. Error state carries from line to line through
 * isPrevStatementError, stackTrace and errorMsg, so indented or "at " lines after an error line
 * are highlighted with it and added to its stack trace.
 */
package io.cyrizo.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import io.cyrizo.detective.ErrorDetective;
import io.cyrizo.entity.DynamicDelimiterElementType;
import io.cyrizo.entity.Highlight;
import io.cyrizo.entity.LogAnalytics;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ListViewParser implements ILogParser {
	private static final Logger s_logger = LogManager.getLogger(ListViewParser.class);
	private CyriZo cyriZo;
	private List<String> rawLog;
	
	/**
	 * A trimmed line starting with this prefix counts as a stack frame; for example, "    at
	 * a.B.run(B.java:10)".
	 */
	public static final String AT_SPACE = "at ";

	/**
	 * Create a copy
	 */
	@Override
	public ILogParser copy() {
		// The new parser holds no lines or CyriZo until init is called.
		return new ListViewParser();
	}

	@Override
	public void init(List<String> rawLog, CyriZo cyriZo) {
		this.rawLog = rawLog;
		this.cyriZo = cyriZo;
	}

	@Override
	public void parse() {
		long startTime = System.currentTimeMillis();
		LogAnalytics la = cyriZo.getTextViewLogAnalytics();
		boolean isCurrentStatementError = Boolean.FALSE, isPrevStatementError = Boolean.FALSE;
		
		try {
			List<String> stackTrace = null;
			String errorMsg = null;
			// Delimiters are detected once over the whole log, and a single DynamicDelimiterParser
			// is reused for every line.
			List<DynamicDelimiterElementType> dynamicDelimiters = DynamicDelimiterDetector.detect(rawLog);
			DynamicDelimiterParser ddParser = new DynamicDelimiterParser(dynamicDelimiters);
			ddParser.init(rawLog, cyriZo);
			// Without a TIMESTAMP element, per-line delimiter parsing is skipped and every record
			// gets a null time.
			boolean isTimeStampDiscovered = DynamicDelimiterDetector.doesContain(dynamicDelimiters, LogElementType.TIMESTAMP);

			int counter = 0;
			for (String rawLogLine : rawLog) {
				try {
					LocalDateTime dateTime = null;
					// Incremented before use, so the first line is numbered 1.
					counter++;
					if (isTimeStampDiscovered) {
						MultiElementLogLine meLogLine = new MultiElementLogLine();
						ddParser.parseLogLine(rawLogLine, meLogLine, Boolean.TRUE, counter);
						dateTime = DynamicDelimiterParser.findAndSetTimeStamp(cyriZo, meLogLine, null, counter);
					}
					SingleElementLogLine seLogLine = new SingleElementLogLine(rawLogLine, dateTime);
					// The record is added before the validity check, so lines failing
					// StringUtil.isValid still appear in the view.
					cyriZo.addTextViewRecord(seLogLine);
					
					String fileName = (cyriZo != null && cyriZo.getMetaData() != null) ? cyriZo.getMetaData().getLogFileName() : null;
					if (!StringUtil.isValid(rawLogLine)) {
						// Skipping here bypasses the state update below, so an invalid line
						// between an error and its frames does not end the trace.
						continue;
					}
					
					// A frame line attaches only right after an error or another frame; it is
					// highlighted without an icon, is not counted as an error statement, and is
					// collected only when its error produced a message.
					if (isPrevStatementError && isStackTrace(seLogLine.getContent())) {
                        seLogLine.setHighlight(Highlight.ERROR_WITHOUT_ICON); // highlight without icon
                        isCurrentStatementError = Boolean.TRUE;
                        if (stackTrace != null) {
                            stackTrace.add(seLogLine.getContent());
                        }
                    } else if (ErrorDetective.containsError(rawLogLine)) {
                        // An error line is counted and, when LogErrorFinder finds a message,
                        // starts a new stackTrace list that is passed to addErrorAnalytics and
                        // then extended by the following frame lines.
                        isCurrentStatementError = Boolean.TRUE;
                        seLogLine.setHighlight(Highlight.ERROR);
                        la.incrementErrorStatements();
                        errorMsg = LogErrorFinder.findErrorPattern(rawLogLine, null, fileName);
                        if (errorMsg != null) {
                            stackTrace = new ArrayList<>();
                            stackTrace.add(errorMsg);
                            TableViewParserHelper.addErrorAnalytics(cyriZo.getTextViewLogAnalytics(), errorMsg, stackTrace);
                        }
                    }
					
					// Once an error block ends, its trace and message are dropped; for example, an
					// error, then "\tat x", then "INFO ok" resets on the third line.
					if (!isCurrentStatementError && isPrevStatementError) {
                        stackTrace = null;
                        errorMsg = null;
                    }
					
					isPrevStatementError = isCurrentStatementError ? Boolean.TRUE : Boolean.FALSE;
					isCurrentStatementError = Boolean.FALSE;
				} catch (Exception e) {
					// skip lines that fail to parse
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to parse: " + ExceptionUtil.getDetails(e));
		} finally {
			// Runs even after a failure; the total is the size of the list-view records, or 0 when
			// that list is null.
			long totalStatements = cyriZo.getListViewRecords() != null ? cyriZo.getListViewRecords().size() : 0;
			la.setTotalStatements(totalStatements);
			s_logger.info("TextViewParser took (ms): " + (System.currentTimeMillis() - startTime));
		}
	}
	
	/**
	 * Return true if the content is a part of stack trace
	 */
	public static boolean isStackTrace(String content) {
        // Invalid content returns false before charAt(0), which would throw on an empty string.
        if (!StringUtil.isValid(content)) {
            return Boolean.FALSE;
        }
        // A leading tab marks a frame whatever text follows; otherwise a trimmed line must start
        // with "at ", so "Caused by: x" returns false.
        if (content.charAt(0) == '\t') {
            return Boolean.TRUE;
        }
        String trimmedText = content.trim();
		if (trimmedText.startsWith(AT_SPACE)) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	@Override
	public LocalDateTime getTimeStamp(String logLine) {
		return null;
	}

	@Override
	public boolean isNewLogStatement(String rawLogLine, String prevRawLogLine) {
		return true;
	}

}
