/*
 * Groups the error rules that apply to one application name. The list is kept by reference, so
 * edits made to it after construction show through getLogRules.
 */
package io.cyrizo.entity.rule;

import java.util.List;

public class ApplicationErrorRules {

  private String appName;
  private List<LogErrorRule> logRules;

  public ApplicationErrorRules() {
  }

  public ApplicationErrorRules(String appName, List<LogErrorRule> logRules) {
    this.appName = appName;
    this.logRules = logRules;
  }

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public List<LogErrorRule> getLogRules() {
    return logRules;
  }

  public void setLogRules(List<LogErrorRule> logRules) {
    this.logRules = logRules;
  }
}
