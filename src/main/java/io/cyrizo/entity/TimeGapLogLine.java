/*
 * Records the number of seconds between two log lines, keeping both the earlier line (prevLine)
 * and the later one (currentLine).
 */
package io.cyrizo.entity;

public class TimeGapLogLine {

  private long gapTimeInSeconds;
  private LogLine prevLine;
  private LogLine currentLine;

  public TimeGapLogLine() {
  }

  public TimeGapLogLine(long gapTimeInSeconds) {
    this.gapTimeInSeconds = gapTimeInSeconds;
  }

  /**
   * Delegates to the single-value constructor first, then sets both lines; the no-argument form
   * leaves the gap at 0 and both lines null.
   */
  public TimeGapLogLine(LogLine prevLine, LogLine currentLine, long gapTimeInSeconds) {
    this(gapTimeInSeconds);
    this.prevLine = prevLine;
    this.currentLine = currentLine;
  }

  public long getGapTimeInSeconds() {
    return gapTimeInSeconds;
  }

  public void setGapTimeInSeconds(long gapTimeInSeconds) {
    this.gapTimeInSeconds = gapTimeInSeconds;
  }

  public LogLine getPrevLine() {
    return prevLine;
  }

  public void setPrevLine(LogLine prevLine) {
    this.prevLine = prevLine;
  }

  public LogLine getCurrentLine() {
    return currentLine;
  }

  public void setCurrentLine(LogLine currentLine) {
    this.currentLine = currentLine;
  }
}
