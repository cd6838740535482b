/*
 * Groups discard configuration into rules that are not tied to any app or log, and a list of
 * DiscardAppSettings, each carrying its own rules for one app or log.
 */
package com.renvalor.ycrash.entity.discard;

import java.util.List;

public class DiscardSettings {
	private List<DiscardRule> globalSettings;
	private List<DiscardAppSettings> appSettings;
	
	/**
	 * Leaves both lists null, so readers must handle null before iterating.
	 */
	public DiscardSettings() {
		
	}
	
	public DiscardSettings(List<DiscardRule> globalSettings, List<DiscardAppSettings> appSettings) {
		this.globalSettings = globalSettings;
		this.appSettings = appSettings;
	}
	
	public List<DiscardRule> getGlobalSettings() {
		return globalSettings;
	}
	public void setGlobalSettings(List<DiscardRule> globalSettings) {
		this.globalSettings = globalSettings;
	}
	public List<DiscardAppSettings> getAppSettings() {
		return appSettings;
	}
	public void setAppSettings(List<DiscardAppSettings> appSettings) {
		this.appSettings = appSettings;
	}

}
