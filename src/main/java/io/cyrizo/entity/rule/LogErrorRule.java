/*
 * Describes one log error rule: the patterns to match, how to match them, and an optional count
 * within a time window. getTimeWindowInSeconds parses the window text once and caches the result,
 * and isTrendingRule reports whether a positive count is set. Equality and hashing use the four
 * configured fields, not the cached seconds.
 */
package io.cyrizo.entity.rule;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.util.StringUtil;

import io.cyrizo.search.MatchCriteria;

import java.util.List;
import java.util.Objects;

public class LogErrorRule {

  private List<String> matchPatterns;
  private MatchCriteria matchCriteria;
  private int count;
  private String timeWindow;
  /**
   * -1 marks "not yet computed"; any other value, including 0, is returned as is.
   */
  private long timeWindowInSeconds = -1;


  public LogErrorRule() {
  }

  public LogErrorRule(List<String> matchPatterns, MatchCriteria matchCriteria, int count, String timeWindow) {
    this.matchPatterns = matchPatterns;
    this.matchCriteria = matchCriteria;
    this.count = count;
    this.timeWindow = timeWindow;
  }

  /**
   * Leaves count at 0 and timeWindow null, so such a rule is not trending and its window is 0
   * seconds.
   */
  public LogErrorRule(List<String> matchPatterns, MatchCriteria matchCriteria) {
    this.matchPatterns = matchPatterns;
    this.matchCriteria = matchCriteria;
  }

  /**
   * Computes only on the first call, so set timeWindow before reading this; a later setTimeWindow
   * does not refresh the cached seconds.
   */
  public long getTimeWindowInSeconds() {
    if (timeWindowInSeconds == -1) {
      timeWindowInSeconds = computeTimeWindowInSeconds();
    }
    return timeWindowInSeconds;
  }

  private long computeTimeWindowInSeconds() {
    // An invalid window yields 0, and that 0 is then cached.
    if (!StringUtil.isValid(timeWindow)) {
      return 0;
    }

    TimeFilterInput tfInput = TimeFilterInputParser.parseBeforeEndTime(timeWindow);
    // The period and unit from the parsed input are normalized to seconds and the result is cast
    // to long.
    return (long) TimeUnitType.normalizeToSeconds(tfInput.getTimePeriod(), tfInput.getTimeUnit());
  }

  /**
   * Keeps this derived flag out of Jackson output.
   */
  @JsonIgnore
  public boolean isTrendingRule() {
    // For example, a count of 3 is trending, while 0 or a negative count is not.
    return count > 0;
  }

  public List<String> getMatchPatterns() {
    return matchPatterns;
  }

  public void setMatchPatterns(List<String> matchPatterns) {
    this.matchPatterns = matchPatterns;
  }

  public MatchCriteria getMatchCriteria() {
    return matchCriteria;
  }

  public void setMatchCriteria(MatchCriteria matchCriteria) {
    this.matchCriteria = matchCriteria;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public String getTimeWindow() {
    return timeWindow;
  }

  public void setTimeWindow(String timeWindow) {
    this.timeWindow = timeWindow;
  }

  @Override
  public int hashCode() {
    return Objects.hash(count, matchCriteria, matchPatterns, timeWindow);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    LogErrorRule other = (LogErrorRule) obj;
    // matchCriteria is compared by reference, and the other fields by value.
    return count == other.count && matchCriteria == other.matchCriteria && Objects.equals(matchPatterns, other.matchPatterns)
        && Objects.equals(timeWindow, other.timeWindow);
  }

}
