/*
 * Collects the results of one log analysis in a single object: a summary, error analytics, time
 * gaps, three lists of statement counts and a web report string. Every field stays null until its
 * setter is called, and the getters return the stored lists as given.
 */
package io.cyrizo.entity.api;

import io.cyrizo.entity.TimeGapLogLine;

import java.util.List;

public class LogAPIResponse {

  private LogSummary logSummary;
  private List<Error> errorAnalytics;
  private List<TimeGapLogLine> timeGaps;

  /**
   * These three StatementCount lists share a type but hold separate result sets, so keep each
   * setter paired with its own field.
   */
  private List<StatementCount> repeatingPatterns;
  private List<StatementCount> piiStatements;
  private List<StatementCount> myPatterns;

  private String webReport;

  public LogSummary getLogSummary() {
    return logSummary;
  }

  public void setLogSummary(LogSummary logSummary) {
    this.logSummary = logSummary;
  }

  public List<Error> getErrorAnalytics() {
    return errorAnalytics;
  }

  public void setErrorAnalytics(List<Error> errorAnalytics) {
    this.errorAnalytics = errorAnalytics;
  }

  public List<TimeGapLogLine> getTimeGaps() {
    return timeGaps;
  }

  /**
   * The parameter is named timeGap but it fills the timeGaps list.
   */
  public void setTimeGaps(List<TimeGapLogLine> timeGap) {
    this.timeGaps = timeGap;
  }

  public List<StatementCount> getRepeatingPatterns() {
    return repeatingPatterns;
  }

  public void setRepeatingPatterns(List<StatementCount> repeatingPatterns) {
    this.repeatingPatterns = repeatingPatterns;
  }

  public List<StatementCount> getPiiStatements() {
    return piiStatements;
  }

  public void setPiiStatements(List<StatementCount> piiStatements) {
    this.piiStatements = piiStatements;
  }

  public List<StatementCount> getMyPatterns() {
    return myPatterns;
  }

  public void setMyPatterns(List<StatementCount> myPatterns) {
    this.myPatterns = myPatterns;
  }

  public String getWebReport() {
    return webReport;
  }

  public void setWebReport(String webReport) {
    this.webReport = webReport;
  }
}
