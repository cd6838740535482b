/*
 * Counts the occurrences of one error, identified by its stack-trace lines, and flags whether any
 * occurrence was serious. Two records describe the same error when their traces are equal line by
 * line, and mergeValues folds one into the other by adding counts and OR-ing the serious flag.
 */
package io.cyrizo.entity;

import java.util.List;

public class ErrorAnalytics {
  private List<String> stacktrace;
  private int count;
  private boolean isSerious;

  public ErrorAnalytics() {
  }

  public ErrorAnalytics(int count, List<String> stacktrace) {
    super();
    this.count = count;
    this.stacktrace = stacktrace;
  }

  public ErrorAnalytics(int count, List<String> stacktrace, boolean isSerious) {
    // Reuses the two-argument constructor; without this form the flag defaults to false.
    this(count, stacktrace);
    this.isSerious = isSerious;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public List<String> getStacktrace() {
    return stacktrace;
  }

  public void setStacktrace(List<String> stacktrace) {
    this.stacktrace = stacktrace;
  }

  public void incrementCount() {
    count++;
  }

  public boolean isSerious() {
    return isSerious;
  }

  public void setSerious(boolean isSerious) {
    this.isSerious = isSerious;
  }

  public boolean isStackTraceSame(ErrorAnalytics anotherErrorAnalytics) {
    // The argument must be non-null, since its stack trace is read before comparing.
    return isStackTraceSame(anotherErrorAnalytics.getStacktrace());
  }

  /**
   * Two null traces match and a null never matches a non-null one; otherwise List.equals compares
   * in order, so the same lines reordered differ.
   */
  public boolean isStackTraceSame(List<String> anotherStackTrace) {
    if (this.stacktrace == null && anotherStackTrace == null) {
      return true;
    }
    if (this.stacktrace != null && anotherStackTrace != null) {
      return this.stacktrace.equals(anotherStackTrace);
    }
    return false;
  }

  public void mergeValues(ErrorAnalytics anotherErrorAnalytics) {
    /*
     * there are 2 things:
     * 
     * 1. count need to be incremented by the other analytics 2. If other error
     * analytics is serious then this need to be serious
     */
    if (anotherErrorAnalytics == null) {
      return;
    }

    // Example: counts 3 and 2 give 5; the serious flag can only be turned on here, never off.
    this.count += anotherErrorAnalytics.count;
    if (anotherErrorAnalytics.isSerious) {
      this.isSerious = true;
    }
  }

  @Override
  public String toString() {
    return "ErrorAnalytics [count=" + count + ", isSerious=" + isSerious + "]";
  }

}
