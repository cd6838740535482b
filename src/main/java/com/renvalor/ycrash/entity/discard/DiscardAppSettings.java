/*
 * Ties a list of discard rules to an app name or to a log name. Each constructor sets the rule
 * list and at most one of the two names, leaving the other null.
 */
package com.renvalor.ycrash.entity.discard;

import java.util.List;

public class DiscardAppSettings {
	private String appName;
	private String logName;
	private List<DiscardRule> patterns;
	
	public DiscardAppSettings(List<DiscardRule> patterns) {
		this.patterns = patterns;
	}
	
	public DiscardAppSettings(String appName, List<DiscardRule> patterns) {
		this.appName = appName;
		this.patterns = patterns;
	}
	
	/**
	 * Only the argument order tells this apart from the app-name constructor: with the rules
	 * first, the String is taken as a log name.
	 */
	public DiscardAppSettings(List<DiscardRule> patterns, String logName) {
		this.logName = logName;
		this.patterns = patterns;
	}
	
	public List<DiscardRule> getPatterns() {
		return patterns;
	}
	public void setPatterns(List<DiscardRule> patterns) {
		this.patterns = patterns;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}
	
}
