/*
 * Container for error rules: a global list checked for every application and a per-application
 * list, which ErrorRuleEngine searches by app name.
 */
package io.cyrizo.entity.rule;

import java.util.List;

public class Capture360Data
{
	private List<LogErrorRule> globalSettings;
	private List<ApplicationErrorRules> appSettings;
	
	public List<LogErrorRule> getGlobalSettings() {
		return globalSettings;
	}
	
	public void setGlobalSettings(List<LogErrorRule> globalSettings) {
		this.globalSettings = globalSettings;
	}
	
	public List<ApplicationErrorRules> getAppSettings() {
		return appSettings;
	}
	
	public void setAppSettings(List<ApplicationErrorRules> appSettings) {
		this.appSettings = appSettings;
	}
}
