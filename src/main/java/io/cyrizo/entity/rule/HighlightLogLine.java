/*
 * Holds the same two rule lists as Capture360Data, global LogErrorRule entries and per-application
 * ApplicationErrorRules, in a distinct type kept under LogErrorSettings.
 */
package io.cyrizo.entity.rule;

import java.util.List;

public class HighlightLogLine
{
	private List<LogErrorRule> globalSettings;
	private List<ApplicationErrorRules> appSettings;
	
	public List<LogErrorRule> getGlobalSettings() {
		return globalSettings;
	}
	
	public void setGlobalSettings(List<LogErrorRule> globalRules) {
		this.globalSettings = globalRules;
	}
	
	public List<ApplicationErrorRules> getAppSettings() {
		return appSettings;
	}
	
	public void setAppSettings(List<ApplicationErrorRules> appRules) {
		this.appSettings = appRules;
	}
}
