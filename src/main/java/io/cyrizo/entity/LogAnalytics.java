/*
 * Collects statistics for a processed log: statement and line counters, a duration, first and last
 * timestamps, keyed counts for errors, duplicates and levels, grouped error records, time-gap
 * lines and statement counts per timestamp. merge folds another instance into this one in place,
 * summing counters and count maps, keeping timestamps already set, and combining error records
 * that share a stack trace through ErrorAnalytics.mergeValues. ErrorAnalytics objects and time-gap
 * lines taken from the other instance are added by reference, so later changes to them are visible
 * through both instances.
 */
package io.cyrizo.entity;

import io.cyrizo.util.DataFormatter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LogAnalytics {
  private long errorStatements;
  private long totalStatements;
  private long totalProcessedLines = 0;
  private String duration;
  private long durationInMillis;
  private String startTimestamp;
  private String endTimestamp;
  /**
   * Only topErrors and topErrorAnalytics start non-null; the other maps and the time-gap list stay
   * null until set or until merge creates them.
   */
  private Map<String, Integer> topErrors = new HashMap<>();
  private Map<String, List<ErrorAnalytics>> topErrorAnalytics = new ConcurrentHashMap<>();
  private List<TimeGapLogLine> timeGapLog;
  private Map<LocalDateTime, Integer> statementsByTimestamp;
  private Map<String, Integer> duplicateMessages;
  private Map<String, Integer> duplicatePatterns;
  private Map<String, Integer> logLevelStats;

  /**
   * Merges the given `another` LogAnalytics into `this` in-place.
   *
   * Semantics:
   * - statement counters accumulate (+)
   * - durationInMillis accumulates (+)
   * - human-friendly duration string recomputed via DataFormatter
   * - startTimestamp / endTimestamp taken from `another` only when blank here
   * - Maps: union of keys; int values are summed; for topErrorAnalytics, entries
   *   with the same stacktrace are merged and the others appended
   * - timeGapLog: concatenates lists (keeps order)
   */
  public void merge(LogAnalytics another) {
      // A null argument leaves everything unchanged, including the duration string.
      if (another == null) {
          return;
      }

      // simple counters
      this.errorStatements += another.errorStatements;
      this.totalStatements += another.totalStatements;
      this.totalProcessedLines += another.totalProcessedLines;

      // durations
      if (another.durationInMillis > 0) {
          // Non-positive durations are skipped, so a negative value cannot shrink the total; the
          // string below is rebuilt from the total even when nothing was added, overwriting any
          // value given to setDuration.
          this.durationInMillis += another.durationInMillis;
      }
      // recompute the human-readable duration
      this.duration = DataFormatter.prettyTime(this.durationInMillis, Boolean.FALSE);

      // timestamps: fill in only the missing ones
      if (isBlank(this.startTimestamp) && !isBlank(another.startTimestamp)) {
          // Timestamps are plain strings and are not compared as times: the first non-blank value
          // to arrive is kept, so the order of merge calls decides which start survives.
          this.startTimestamp = another.startTimestamp;
      }
      // Likewise the end kept is the one from the first instance that had one, not the latest
      // merged.
      if (isBlank(this.endTimestamp) && !isBlank(another.endTimestamp)) {
          this.endTimestamp = another.endTimestamp;
      }

      // Ensure maps are not null
      if (this.topErrors == null) {
          // Missing maps are created first because the merge helpers write into them; the other
          // side's null maps are simply skipped.
          this.topErrors = new HashMap<>();
      }
      if (this.topErrorAnalytics == null) {
          // A missing map becomes a plain HashMap, unlike the ConcurrentHashMap the field starts
          // with.
          this.topErrorAnalytics = new HashMap<>();
      }
      if (this.duplicateMessages == null) {
          this.duplicateMessages = new HashMap<>();
      }
      if (this.duplicatePatterns == null) {
          this.duplicatePatterns = new HashMap<>();
      }
      if (this.logLevelStats == null) {
          this.logLevelStats = new HashMap<>();
      }
      if (this.timeGapLog == null) {
          this.timeGapLog = new ArrayList<>();
      }
      if (this.statementsByTimestamp == null) {
          this.statementsByTimestamp = new HashMap<>();
      }

      // Merge simple integer maps by summing values
      mergeCountMapSimple(this.topErrors, another.topErrors);
      // Example: this {"X":2} and another {"X":3,"Y":null} give {"X":5,"Y":0}, since a null count
      // adds zero.
      mergeCountMapSimple(this.duplicateMessages, another.duplicateMessages);
      mergeCountMapSimple(this.duplicatePatterns, another.duplicatePatterns);
      mergeCountMapSimple(this.logLevelStats, another.logLevelStats);

      // Merge topErrorAnalytics maps
      mergeErrorAnalytics(another);

      // concatenate timeGapLog lists
      if (another.timeGapLog != null && !another.timeGapLog.isEmpty()) {
          // Entries are appended after the existing ones in the other list's order, with no
          // removal of duplicates.
          this.timeGapLog.addAll(another.timeGapLog);
      }

      // merge statementsByTimestamp: sum counts for same timestamp
      if (another.statementsByTimestamp != null && !another.statementsByTimestamp.isEmpty()) {
          // Same summing rule as the count maps, keyed by timestamp: a stored 4 plus an incoming
          // null stays 4, and a new timestamp with a null count is stored as 0.
          for (Map.Entry<LocalDateTime, Integer> e : another.statementsByTimestamp.entrySet()) {
              LocalDateTime ts = e.getKey();
              int add = defaultZero(e.getValue());
              Integer curr = this.statementsByTimestamp.get(ts);
              if (curr == null) {
                  this.statementsByTimestamp.put(ts, add);
              } else {
                  this.statementsByTimestamp.put(ts, curr + add);
              }
          }
      }
  }

  /**
   * For each key with a non-empty incoming list: a key not present here gets a new list holding
   * the incoming records; otherwise each incoming record is merged into the first stored record
   * with an equal stack trace, and the unmatched ones are appended afterwards.
   */
  private void mergeErrorAnalytics(LogAnalytics another) {
      if (another.topErrorAnalytics == null) {
          return;
      }

      for (Map.Entry<String, List<ErrorAnalytics>> e : another.topErrorAnalytics.entrySet()) {
          String anotherKey = e.getKey();
          List<ErrorAnalytics> anotherValue = e.getValue();

          // if the incoming list is null or empty - nothing to do
          if (anotherValue == null || anotherValue.isEmpty()) {
              // Skipping these means merge never creates a key with an empty list.
              continue;
          }

          List<ErrorAnalytics> thisValue = this.topErrorAnalytics.get(anotherKey);
          if (thisValue == null) {
              // copy the list (so we don't keep a reference to `another`'s internal structure)
              thisValue = new ArrayList<>();
              // The list is new but the ErrorAnalytics objects are shared, so later merges into
              // them also change what the other instance holds.
              thisValue.addAll(anotherValue);
              this.topErrorAnalytics.put(anotherKey, thisValue);
          } else {
              // Build a temporary copy of errors to append only those that don't match any existing one.
              List<ErrorAnalytics> toAppend = new ArrayList<>(anotherValue.size());

              // Example: stored [A count 2], incoming [A' count 1 with A's trace, B count 1]
              // leaves A at 3 and appends B, giving [A, B].
              for (ErrorAnalytics incoming : anotherValue) {
                  boolean merged = false;

                  // try to merge incoming into an existing ErrorAnalytics if stacktrace matches
                  for (ErrorAnalytics existing : thisValue) {
                      // Incoming records are checked only against records already stored, not
                      // against earlier unmatched incoming ones, so two incoming records with the
                      // same trace are both appended separately.
                      if (existing.isStackTraceSame(incoming)) {
                          existing.mergeValues(incoming);  // merge count and serious flag
                          merged = true;
                          break;
                      }
                  }

                  if (!merged) {
                      // no matching stacktrace found in existing list -> add incoming to final merged list
                      toAppend.add(incoming);
                  }
              }

              if (!toAppend.isEmpty()) {
                  // Appending only after the loop keeps the inner search limited to the records
                  // stored before this key was merged.
                  thisValue.addAll(toAppend);
              }
          }
      }
  }

  /**
   * Adds each source count into target, which must be non-null, as merge guarantees; a null or
   * empty source changes nothing.
   */
  private static void mergeCountMapSimple(Map<String, Integer> target, Map<String, Integer> source) {
      if (source == null || source.isEmpty()) {
          return;
      }
      for (Map.Entry<String, Integer> e : source.entrySet()) {
          String key = e.getKey();
          int add = defaultZero(e.getValue());
          Integer curr = target.get(key);
          if (curr == null) {
              target.put(key, add);
          } else {
              // This is int addition, so a sum beyond Integer.MAX_VALUE wraps to a negative value.
              target.put(key, curr + add);
          }
      }
  }

  private static int defaultZero(Integer v) {
      return v == null ? 0 : v;
  }

  private static boolean isBlank(String s) {
      // A whitespace-only string such as "  " counts as blank, so merge treats it as missing and
      // replaces it.
      return s == null || s.trim().isEmpty();
  }

  public void incrementErrorStatements() {
    errorStatements += 1;
  }

  public long getErrorStatements() {
    return errorStatements;
  }

  public void setErrorStatements(long errorStatements) {
    this.errorStatements = errorStatements;
  }

  public long getTotalStatements() {
    return totalStatements;
  }

  public void setTotalStatements(long totalStatements) {
    this.totalStatements = totalStatements;
  }

  public String getDuration() {
    return duration;
  }

  public void setDuration(String duration) {
    this.duration = duration;
  }

  public long getDurationInMillis() {
    return durationInMillis;
  }

  public void setDurationInMillis(long durationInMillis) {
    this.durationInMillis = durationInMillis;
  }

  public String getStartTimestamp() {
    return startTimestamp;
  }

  public void setStartTimestamp(String startTimestamp) {
    this.startTimestamp = startTimestamp;
  }

  public String getEndTimestamp() {
    return endTimestamp;
  }

  public void setEndTimestamp(String endTimestamp) {
    this.endTimestamp = endTimestamp;
  }

  public Map<String, Integer> getTopErrors() {
    return topErrors;
  }

  public void setTopErrors(Map<String, Integer> errorCount) {
    this.topErrors = errorCount;
  }

  public Map<String, List<ErrorAnalytics>> getTopErrorAnalytics() {
    return topErrorAnalytics;
  }

  public void setTopErrorAnalytics(Map<String, List<ErrorAnalytics>> topErrorAnalytics) {
    this.topErrorAnalytics = topErrorAnalytics;
  }

  /**
   * @return the statementsByTimestamp
   */
  public Map<LocalDateTime, Integer> getStatementsByTimestamp() {
    return statementsByTimestamp;
  }

  /**
   * @param statementsByTimestamp the statementsByTimestamp to set
   */
  public void setStatementsByTimestamp(Map<LocalDateTime, Integer> statementsByTimestamp) {
    this.statementsByTimestamp = statementsByTimestamp;
  }

  public List<TimeGapLogLine> getTimeGapLog() {
    return timeGapLog;
  }

  public void setTimeGapLog(List<TimeGapLogLine> timeGapLog) {
    this.timeGapLog = timeGapLog;
  }

  public Map<String, Integer> getDuplicateMessages() {
    return duplicateMessages;
  }

  public void setDuplicateMessages(Map<String, Integer> duplicateMessages) {
    this.duplicateMessages = duplicateMessages;
  }

  public void setDuplicatePattern(Map<String, Integer> map) {
    this.duplicatePatterns = map;
  }

  public Map<String, Integer> getDuplicatePattern() {
    return duplicatePatterns;
  }

  public Map<String, Integer> getLogLevelStats() {
    return logLevelStats;
  }

  public void setLogLevelStats(Map<String, Integer> logLevelStats) {
    this.logLevelStats = logLevelStats;
  }

  public long getTotalProcessedLines() {
    return totalProcessedLines;
  }

  public void setTotalProcessedLines(long totalProcessedLines) {
    this.totalProcessedLines = totalProcessedLines;
  }

  /**
   * Returns the new total, e.g. 9 becomes 10 and 10 is returned.
   */
  public long incProcessedLineCount() {
    totalProcessedLines += 1L;
    return totalProcessedLines;
  }

  /**
   * The int argument is widened to long and may be zero or negative; the new total is returned.
   */
  public long incProcessedLineCount(int processedLinesCount) {
    totalProcessedLines += processedLinesCount;
    return totalProcessedLines;
  }

}
