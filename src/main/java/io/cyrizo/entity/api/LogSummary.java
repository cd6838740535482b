/*
 * Holds a total statement count and a map from log level name to its count; totalStatements
 * defaults to 0 and the map to null.
 */
package io.cyrizo.entity.api;

import java.util.Map;

public class LogSummary {

  private int totalStatements;
  private Map<String, Integer> logLevelStats;


  public int getTotalStatements() {
    return totalStatements;
  }

  public void setTotalStatements(int totalStatements) {
    this.totalStatements = totalStatements;
  }

  public Map<String, Integer> getLogLevelStats() {
    return logLevelStats;
  }

  public void setLogLevelStats(Map<String, Integer> logLevelStats) {
    this.logLevelStats = logLevelStats;
  }
}
