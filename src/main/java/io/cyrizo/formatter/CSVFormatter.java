package io.cyrizo.formatter;

import io.cyrizo.entity.LogDictionary;
import io.cyrizo.entity.LogElementType;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.MultiElementLogLine;

import java.util.List;

/**
 * A convenient class to format the CyriZo object as a CSV
 */
public class CSVFormatter {

  public static final String DELIMITER = ", ";
  public static final String LINE_SEPARATOR = "\n";

  /**
   * Returns null when cyriZo or its header list is null. Every cell, including the last, is
   * followed by ", ", so headers A and B give "A, B, \n".
   */
  public static String format(CyriZo cyriZo) {

    if (cyriZo == null) return null;

    StringBuilder builder = new StringBuilder();
    LogDictionary logDictionary = cyriZo.getLogDictionary();

    if (cyriZo.getTableHeaderElements() == null) {
      return null;
    }

    // Header
    for (LogElementType headerElement : cyriZo.getTableHeaderElements()) {
      builder.append(headerElement).append(DELIMITER);
    }
    builder.append(LINE_SEPARATOR);

    // Records
    List<MultiElementLogLine> logLines = cyriZo.getTableViewRecords();
    // The cell count of a row follows that line's elements, not the header count.
    for (MultiElementLogLine logLine : logLines) {
      for (LogLineElement logLineElement : logLine.getElements()) {
        builder.append(getContent(logDictionary, logLineElement)).append(DELIMITER);
      }

      builder.append(LINE_SEPARATOR);
    }

    return builder.toString();
  }

  /**
   * The content comes first, then each additional statement prefixed with "-". For example,
   * content "a,b" with statement "x" gives "a b-x".
   */
  public static StringBuilder getContent(LogDictionary logDictionary, LogLineElement logLineElement) {

    StringBuilder builder = new StringBuilder();
    if (logLineElement.getContent(logDictionary) != null) {
      builder.append(cleanse(logLineElement.getContent(logDictionary)));
    }

    if (logLineElement.getAdditionalStatements() == null) return builder;
    for (String statement : logLineElement.getAdditionalStatements()) {
      builder.append("-").append(cleanse(statement));
    }

    return builder;
  }

  /**
   * Prevents a char sequence from entering/altering a file format
   */
  public static String cleanse(String text) {
    // Commas become spaces, so a value cannot add a CSV column.
    return text.replace(',', ' ');
  }
}
